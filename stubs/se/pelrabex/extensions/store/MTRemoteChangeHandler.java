/*
 * Stand-in for the repository engine: handles changes made by others to an open model.
 */
package se.pelrabex.extensions.store;

public interface MTRemoteChangeHandler {
}
