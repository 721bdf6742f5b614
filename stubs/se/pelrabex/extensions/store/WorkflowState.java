/*
 * Stand-in for the repository engine: the workflow states a model goes through.
 */
package se.pelrabex.extensions.store;

public enum WorkflowState {
    APPROVED, ARCHIVED, DRAFT, EDITABLE, NEW, UNDER_REVIEW, UNDER_APPROVAL, UNDER_REVISION;

    /**
     * The file name of the state's small icon, e.g. "workflow_under_review.png".
     */
    public String getSmallIconName() {
        return "workflow_" + name().toLowerCase() + ".png";
    }
}
