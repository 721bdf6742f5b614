package se.pelrabex.mt.workflow;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;

/**
 * A draft found on the server by its import code.
 */
public class Draft {

    private final MTModel model;

    /**
     * @param language the language the draft was looked up in; the model's texts have no other
     */
    public Draft(MTModel draft, MTLanguage language) {
        this.model = draft;
    }

    /**
     * The id of the draft's model on the server.
     */
    public long getId() {
        return model.getID();
    }

    public MTModel getModel() {
        return model;
    }
}
