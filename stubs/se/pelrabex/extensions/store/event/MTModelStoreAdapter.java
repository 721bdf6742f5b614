/*
 * Stand-in for the repository engine: a model listener that ignores every change.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

public class MTModelStoreAdapter implements MTModelStoreListener {

    public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository) {
    }
}
