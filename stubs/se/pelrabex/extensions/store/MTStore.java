/*
 * Stand-in for the repository engine: the store's current repository connection, its user,
 * language and workspace, and the listeners of repositories opening and closing.
 */
package se.pelrabex.extensions.store;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

public class MTStore {

    private final List<MTRepositoryStateListener> listeners = new CopyOnWriteArrayList<>();
    private final MTModelStore modelStore = new MTModelStore();
    private volatile MTRepositoryConnection connection;
    private volatile MTServer server;

    /**
     * Tells the listeners that the old repository is closing while it is still current, switches,
     * then tells them that the new one opened. A connection without a repository (the base server
     * connection) opens nothing. The server of a server connection stays the store's server.
     */
    public synchronized void setDataSourceConnection(MTRepositoryConnection newConnection) {
        MTRepositoryConnection old = connection;
        if (old != null && old.getRepository() != null) {
            MTWorkspace workspace = old.getWorkspace();
            listeners.forEach(l -> l.repositoryClosing(old.getRepository(), workspace));
        }
        connection = newConnection;
        if (newConnection instanceof MTServerRepositoryConnection) {
            server = ((MTServerRepositoryConnection) newConnection).getServer();
        }
        if (newConnection != null && newConnection.getRepository() != null) {
            MTWorkspace workspace = newConnection.getWorkspace();
            listeners.forEach(l -> l.repositoryOpened(newConnection.getRepository(), workspace));
        }
    }

    public MTRepositoryConnection getRepositoryConnection() {
        return connection;
    }

    /**
     * Whether a repository on a server is open.
     */
    public boolean isRemote() {
        return connection instanceof MTServerRepositoryConnection && connection.getRepository() != null;
    }

    /**
     * Whether a local repository is open.
     */
    public boolean isLocal() {
        return connection != null && connection.getRepository() != null && !isRemote();
    }

    /**
     * The server of the last server connection given, whatever repository is open, or null.
     */
    public MTServer getServer() {
        return server;
    }

    /**
     * The signed-in user of the store's server, else the user of the operating system.
     */
    public MTUserHeader getCurrentUser() {
        if (server != null) {
            return server.getCurrentUser();
        }
        return new MTUserHeader(System.getProperty("user.name"), EnumSet.noneOf(MTUserHeader.ServerPrivilege.class));
    }

    public MTLanguage getCurrentLanguage() {
        return new MTLanguage();
    }

    public MTWorkspace getCurrentWorkspace() {
        return connection.getWorkspace();
    }

    public MTModelStore getModelStore() {
        return modelStore;
    }

    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        listeners.add(listener);
    }

    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        listeners.remove(listener);
    }
}
