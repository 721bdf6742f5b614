/*
 * Abstract Swing panel for dashboards. Subclasses build their views, fill them from an MTStore,
 * clear them and repaint their lists. The base class turns model references into display text,
 * using the language bundle fetched once per instance.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.util.ResourceBundle;

import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;

public abstract class Dashboard extends JPanel {

    private final ResourceBundle langBundle;

    {
        // Runs in an instance initializer, so the bundle is set before any subclass constructor
        // body runs and can be used there.
        langBundle = Babel.getInstance().getLanguageBundle();
    }

    abstract void createViews();

    abstract void initDashboardUI(MTStore store);

    abstract void clear();

    abstract void repaintLists();

    protected void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {
    }

    /**
     * Builds the title first, then the repository after " @ " only when the flag is on, then the
     * workspace in brackets unless it is exactly "Default"; e.g. title Orders, repository Main and
     * workspace Dev with the flag on give "Orders @ Main [Dev]".
     */
    protected String stringifyModelReference(ModelReference ref, boolean showRepoNamesInDashboard) {
        StringBuilder sb = new StringBuilder();
        sb.append(ref.getTitle());
        String ws = ref.getWorkspaceTitle();
        if (showRepoNamesInDashboard) {
            sb.append(" @ ").append(ref.getRepositoryTitle());
        }
        if (!"Default".equals(ws)) {
            sb.append(" [").append(ws).append("]");
        }
        return sb.toString();
    }

    protected String getWorkflowStateTitle(ModelReference ref) {
        String string;
        // The keys do not all mirror the enum names: EDITABLE reads the maintenance key and
        // UNDER_REVISION reads the rejected key.
        switch (ref.getWorkflowState()) {
            case APPROVED:
                string = langBundle.getString("WorkflowState.approved");
                break;
            case ARCHIVED:
                string = langBundle.getString("WorkflowState.archived");
                break;
            case DRAFT:
                string = langBundle.getString("WorkflowState.draft");
                break;
            case EDITABLE:
                string = langBundle.getString("WorkflowState.maintenance");
                break;
            case NEW:
                string = langBundle.getString("WorkflowState.new");
                break;
            case UNDER_REVIEW:
                string = langBundle.getString("WorkflowState.underReview");
                break;
            case UNDER_APPROVAL:
                string = langBundle.getString("WorkflowState.underApproval");
                break;
            case UNDER_REVISION:
                string = langBundle.getString("WorkflowState.rejected");
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return string;
    }
}
