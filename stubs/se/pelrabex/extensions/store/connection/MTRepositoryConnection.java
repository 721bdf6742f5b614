/*
 * Stand-in for the repository engine: a connection to one repository and one of its workspaces.
 */
package se.pelrabex.extensions.store.connection;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileNotFoundException;
import java.io.IOException;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;

public class MTRepositoryConnection {

    private final MTRepository repository;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private long workspaceID;

    public MTRepositoryConnection(MTRepository repository) {
        this.repository = repository;
    }

    /**
     * The repository, or null for a connection that has none.
     */
    public MTRepository getRepository() {
        return repository;
    }

    public long getRepositoryID() {
        return repository.getID();
    }

    public void setWorkspaceID(long workspaceID) {
        this.workspaceID = workspaceID;
    }

    /**
     * The workspace chosen with setWorkspaceID, else "Default".
     */
    public MTWorkspace getWorkspace() {
        return repository.getWorkspace(workspaceID);
    }

    public void open() throws IOException {
        if (!repository.exists()) {
            throw new FileNotFoundException("Repository " + repository.getID() + " no longer exists");
        }
    }

    public void close() throws IOException {
    }

    public String getStringProperty(String name) {
        return repository.getProperty(propertyKey(name));
    }

    /**
     * Saves the property with the repository and tells the listeners of that name.
     */
    public void setStringProperty(String name, String value) {
        String key = propertyKey(name);
        String old = repository.getProperty(key);
        repository.setProperty(key, value);
        changes.firePropertyChange(name, old, value);
    }

    /**
     * String properties are kept per workspace.
     */
    private String propertyKey(String name) {
        return getWorkspace().getID() + "." + name;
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(name, listener);
    }
}
