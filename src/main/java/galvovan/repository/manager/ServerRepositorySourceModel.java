/*
 * Extends the folder model to a server. Listing still reads the server's folder, but every
 * connection it hands out is an MTServerRepositoryConnection bound to the server. One base
 * connection without a repository is made up front for the store. reloadDashboard gathers every
 * model of every listed repository and splits them into seven lists by workflow state and the
 * current user's roles. It then replaces the volatile fields and fires one property change per
 * list on the event thread, so listeners registered by name can read the getters.
 */
package galvovan.repository.manager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;

/**
 * The repositories of a server, and the dashboard lists of the signed-in user over all of them.
 */
public class ServerRepositorySourceModel extends RepositorySourceModel {

    private final MTStore store;
    private final MTServer server;
    private final MTServerRepositoryConnection connection;
    /**
     * Listeners register per property name; events carry this model as their source.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * Each list is replaced whole, never changed in place; they start empty, so getters before the
     * first reload return empty lists, not null.
     */
    private volatile List<ModelReference> drafts = List.of();
    private volatile List<ModelReference> newModels = List.of();
    private volatile List<ModelReference> review = List.of();
    private volatile List<ModelReference> approve = List.of();
    private volatile List<ModelReference> meMaintainer = List.of();
    private volatile List<ModelReference> meReview = List.of();
    private volatile List<ModelReference> meApprover = List.of();

    public ServerRepositorySourceModel(MTStore store, MTServer server) {
        super(server.getFolder());
        this.store = store;
        this.server = server;
        // The null repository makes this the server-wide connection that Remote hands to the
        // store.
        this.connection = new MTServerRepositoryConnection(server, null);
    }

    public MTStore getStore() {
        return store;
    }

    public MTServer getServer() {
        return server;
    }

    /**
     * The base connection to the server, without a repository.
     */
    public MTServerRepositoryConnection getConnection() {
        return connection;
    }

    @Override
    public MTServerRepositoryConnection connectTo(MTRepository repository) {
        return new MTServerRepositoryConnection(server, repository);
    }

    public List<MTServerRepositoryConnection> getAllRepositories() {
        // Makes a new connection for each repository on every call.
        return listRepositories().stream().map(this::connectTo).collect(Collectors.toList());
    }

    public Shell getShell() {
        return ExtensionFramework.getService(Shell.class);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Reads the models of every server repository for the signed-in user, then fires each list's
     * name on the event thread.
     */
    public void reloadDashboard() {
        // Needs a signed-in user, since getCurrentUser() is dereferenced; roles are matched by
        // this name string.
        String me = server.getCurrentUser().getName();
        // Models of all repositories go into one list, so each dashboard list mixes repositories.
        List<MTModel> models = listRepositories().stream().flatMap(r -> r.getModels().stream()).collect(Collectors.toList());
        Predicate<MTModelHeader> maintains = m -> m.getMaintainers().contains(me);
        Predicate<MTModelHeader> reviews = m -> m.getReviewers().contains(me);
        Predicate<MTModelHeader> approves = m -> m.getApprovers().contains(me);
        drafts = select(models, maintains.and(inState(WorkflowState.DRAFT)));
        // New models are listed for everyone, whatever the user's role.
        newModels = select(models, inState(WorkflowState.NEW));
        review = select(models, reviews.and(inState(WorkflowState.UNDER_REVIEW)));
        approve = select(models, approves.and(inState(WorkflowState.UNDER_APPROVAL)));
        // The negation covers the whole or, so this keeps maintained models in any state but DRAFT
        // and NEW; a maintained model under review lands here and, if the user also reviews it, in
        // review and meReview too.
        meMaintainer = select(models, maintains.and(inState(WorkflowState.DRAFT).or(inState(WorkflowState.NEW)).negate()));
        // Both role lists keep models in every state, unlike review and approve.
        meReview = select(models, reviews);
        meApprover = select(models, approves);
        // The fields are assigned before firing, so a listener reading a getter sees the new list.
        onEventThread(() -> {
            // Listeners must use these names; getMeReview's list is announced as "meReviewer".
            for (String name : List.of("draft", "new", "review", "approve", "meMaintainer", "meReviewer", "meApprover")) {
                // With old and new both null, PropertyChangeSupport fires the event every time
                // instead of skipping it as unchanged.
                changes.firePropertyChange(new PropertyChangeEvent(this, name, null, null));
            }
        });
    }

    private static Predicate<MTModelHeader> inState(WorkflowState state) {
        return m -> m.getWorkflowState() == state;
    }

    private static List<ModelReference> select(List<MTModel> models, Predicate<MTModelHeader> filter) {
        // Returns a new list on each call, so the earlier list held by a reader is unaffected.
        return models.stream().filter(filter).collect(Collectors.toList());
    }

    public List<ModelReference> getDrafts() {
        return drafts;
    }

    public List<ModelReference> getNewModels() {
        return newModels;
    }

    public List<ModelReference> getReview() {
        return review;
    }

    public List<ModelReference> getApprove() {
        return approve;
    }

    public List<ModelReference> getMeMaintainer() {
        return meMaintainer;
    }

    public List<ModelReference> getMeReview() {
        return meReview;
    }

    public List<ModelReference> getMeApprover() {
        return meApprover;
    }
}
