/*
 * Stand-in for the repository server: a server known by its name. Not the real server.
 */
package se.pelrabex.extensions.auth;

public class Server {

    private final String name;

    public Server(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
