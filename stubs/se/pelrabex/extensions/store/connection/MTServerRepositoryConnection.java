/*
 * Stand-in for the repository server: a connection to a repository on a server. Without a
 * repository it is the base connection to the server itself.
 */
package se.pelrabex.extensions.store.connection;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;

public class MTServerRepositoryConnection extends MTRepositoryConnection {

    public interface ServerConnection {
        Server getServer();
    }

    private final MTServer server;

    public MTServerRepositoryConnection(MTServer server, MTRepository repository) {
        super(repository);
        this.server = server;
    }

    public MTServer getServer() {
        return server;
    }

    public ServerConnection getServerConnection() {
        return () -> server;
    }
}
