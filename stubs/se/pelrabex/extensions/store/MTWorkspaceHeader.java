/*
 * Stand-in for the repository engine: the header of a workspace.
 */
package se.pelrabex.extensions.store;

public interface MTWorkspaceHeader {

    long getID();

    String getTitle();
}
