/*
 * Stand-in for the repository server: a user and the server privileges it holds.
 */
package se.pelrabex.extensions.store;

import java.util.Set;

public class MTUserHeader {

    public enum ServerPrivilege {
        ACCEPT_DRAFTS
    }

    private final String name;
    private final Set<ServerPrivilege> privileges;

    public MTUserHeader(String name, Set<ServerPrivilege> privileges) {
        this.name = name;
        this.privileges = privileges;
    }

    public String getName() {
        return name;
    }

    public boolean hasServerPrivileges(ServerPrivilege privilege) {
        return privileges.contains(privilege);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTUserHeader && name.equals(((MTUserHeader) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
