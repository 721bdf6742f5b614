/*
 * Stand-in for the repository engine: tells listeners of model and workflow role changes.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;
import se.pelrabex.extensions.type.ModelType;

public class MTModelStore {

    private static final List<MTModelStoreListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<WorkflowRoleListener> ROLE_LISTENERS = new CopyOnWriteArrayList<>();

    public void addMTModelStoreListener(MTModelStoreListener listener) {
        LISTENERS.add(listener);
    }

    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        LISTENERS.remove(listener);
    }

    public void addWorkflowRoleListener(WorkflowRoleListener listener) {
        ROLE_LISTENERS.add(listener);
    }

    public void removeWorkflowRoleListener(WorkflowRoleListener listener) {
        ROLE_LISTENERS.remove(listener);
    }

    static void fireRevisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
        LISTENERS.forEach(l -> l.revisionCreated(model, workspace, repository));
    }

    static void fireRevisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
        LISTENERS.forEach(l -> l.revisionChanged(model, workspace, repository));
    }

    static void fireModelRemoved(String uuid, ModelType type, MTWorkspace workspace, MTRepository repository) {
        LISTENERS.forEach(l -> l.modelRemoved(uuid, type, workspace, repository));
    }

    static void fireRoleChanged(MTWorkspace workspace, String role) {
        ROLE_LISTENERS.forEach(l -> l.workflowRoleChanged(workspace, role));
    }
}
