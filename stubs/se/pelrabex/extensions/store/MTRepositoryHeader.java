/*
 * Stand-in for the repository engine: the header of a repository.
 */
package se.pelrabex.extensions.store;

public interface MTRepositoryHeader {

    long getID();

    String getTitle();

    boolean isDraft();
}
