package galvovan.repository.manager;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;

/**
 * Connects the store to one repository at a time and works on the models of its current
 * workspace. The work runs off the event thread; the shell is only called on it.
 */
public abstract class SingleRepositoryDataSource {

    private final RepositorySourceModel repositorySourceModel;
    private volatile long repositoryId;
    private volatile List<ModelType> modelTypes = List.of();

    protected SingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
        this.repositorySourceModel = repositorySourceModel;
    }

    public RepositorySourceModel getRepositorySourceModel() {
        return repositorySourceModel;
    }

    /**
     * Loads the configuration of the store's current repository.
     */
    public void initConfiguration() {
        RepositoryConfigurationDudemeister.instance()
                .load(store().getRepositoryConnection().getRepository().getConfiguration());
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public List<ModelType> findModelTypes() {
        return RepositoryConfigurationDudemeister.instance().getAllowedModels();
    }

    public void setModelTypes(List<ModelType> modelTypes) {
        this.modelTypes = modelTypes;
    }

    public abstract CompletableFuture<Void> connectToLiteRepositoryAsync();

    public abstract CompletableFuture<Void> connectToRepositoryAsync(long repositoryId);

    /**
     * A new draft in the current workspace, maintained by the current user.
     */
    public CompletableFuture<MTModel> createModelAsync(ModelType type, String name) {
        return CompletableFuture.supplyAsync(() -> store().getCurrentWorkspace()
                .createModel(type, name, WorkflowState.DRAFT, store().getCurrentUser()));
    }

    /**
     * Opens the model of the current repository in the shell; fails when there is no such model.
     */
    public CompletableFuture<Void> openModelAsync(String uuid) {
        return CompletableFuture.supplyAsync(() -> store().getRepositoryConnection().getRepository().getModels().stream()
                        .filter(m -> m.getUUID().equals(uuid)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No model " + uuid)))
                .thenAcceptAsync(model -> ExtensionFramework.getService(Shell.class).open(model), EventQueue::invokeLater);
    }

    public CompletableFuture<Void> openModelAsync(long repositoryId, String uuid) {
        return connectToRepositoryAsync(repositoryId).thenCompose(v -> openModelAsync(uuid));
    }

    /**
     * Removes the model from the current workspace. The stand-in keeps no objects apart from
     * models, so removeUnusedObjects has nothing more to remove.
     */
    public CompletableFuture<Boolean> removeModelAsync(MTCompleteModel model, boolean removeUnusedObjects, Window parent) {
        return CompletableFuture.supplyAsync(() -> remove(store().getCurrentWorkspace(), model.getUUID()));
    }

    /**
     * Connects to the model's repository and removes the model from its workspace.
     */
    public CompletableFuture<Boolean> removeModelAsync(ModelReference model, boolean removeUnusedObjects, Window parent) {
        return connectToRepositoryAsync(model.getRepositoryID()).thenApplyAsync(v -> remove(
                store().getRepositoryConnection().getRepository().getWorkspace(model.getWorkspaceID()), model.getUUID()));
    }

    private static boolean remove(MTWorkspace workspace, String uuid) {
        workspace.removeModel(find(workspace, uuid));
        return true;
    }

    private static MTModel find(MTWorkspace workspace, String uuid) {
        MTModel model = workspace.findModel(uuid);
        if (model == null) {
            throw new IllegalArgumentException("No model " + uuid + " in workspace " + workspace.getTitle());
        }
        return model;
    }

    private static MTStore store() {
        return ExtensionFramework.getStore();
    }
}
