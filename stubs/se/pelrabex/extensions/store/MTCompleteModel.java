/*
 * Stand-in for the repository engine: a model with its content.
 */
package se.pelrabex.extensions.store;

public interface MTCompleteModel {

    WorkflowState getWorkflowState();

    String getTitle();

    String getUUID();
}
