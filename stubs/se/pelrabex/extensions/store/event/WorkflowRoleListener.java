/*
 * Stand-in for the repository engine: listens to changes of who maintains, reviews or approves.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTWorkspace;

@FunctionalInterface
public interface WorkflowRoleListener {

    void workflowRoleChanged(MTWorkspace workspace, String role);
}
