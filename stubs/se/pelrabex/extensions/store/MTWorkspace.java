/*
 * Stand-in for the repository engine: a workspace of a repository and the models in it.
 */
package se.pelrabex.extensions.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;

public class MTWorkspace implements MTWorkspaceHeader {

    private final MTRepository repository;
    private final long id;
    private final String title;
    private final boolean locked;

    MTWorkspace(MTRepository repository, long id, String title, boolean locked) {
        this.repository = repository;
        this.id = id;
        this.title = title;
        this.locked = locked;
    }

    public MTRepository getRepository() {
        return repository;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public boolean isLocked() {
        return locked;
    }

    public MTQuery createQuery() {
        return new MTQuery(this);
    }

    public List<MTModel> getModels() {
        List<MTModel> result = new ArrayList<>(repository.getModels());
        result.removeIf(m -> m.getWorkspaceID() != id);
        return result;
    }

    /**
     * The headers of the models with these UUIDs that still exist, in the order given.
     */
    public List<MTModelHeader> findModelHeadersByUUID(List<String> uuids) {
        List<MTModel> models = getModels();
        List<MTModelHeader> result = new ArrayList<>();
        for (String uuid : uuids) {
            models.stream().filter(m -> m.getUUID().equals(uuid)).findFirst().ifPresent(result::add);
        }
        return result;
    }

    public MTModel findModel(String uuid) {
        return getModels().stream().filter(m -> m.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public MTModel createModel(ModelType type, String title, WorkflowState state, MTUserHeader maintainer) {
        MTModel model = repository.createModel(id, type, title, state, maintainer.getName());
        MTModelStore.fireRevisionCreated(model, this, repository);
        return model;
    }

    public void removeModel(MTModelHeader model) {
        repository.removeModel(model);
        MTModelStore.fireModelRemoved(model.getUUID(), new ModelType(model.getTypeID(), model.getTypeID()), this, repository);
    }
}
