/*
 * Stand-in for the repository engine: what a dashboard shows of a model on the server.
 */
package se.pelrabex.extensions.store;

import java.time.Duration;

public interface ModelReference {

    String getTitle();

    String getWorkspaceTitle();

    String getRepositoryTitle();

    WorkflowState getWorkflowState();

    /**
     * The time since the workflow state last changed, or null when that is not known.
     */
    Duration getTimeSinceStatusChange();

    long getRepositoryID();

    long getID();

    long getWorkspaceID();

    String getUUID();
}
