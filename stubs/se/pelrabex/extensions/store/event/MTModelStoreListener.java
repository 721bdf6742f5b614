/*
 * Stand-in for the repository engine: listens to model changes.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

public interface MTModelStoreListener {

    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);

    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);
}
