package se.pelrabex.extensions.ui;

import se.pelrabex.extensions.store.MTModelHeader;

/**
 * The workspace window that shows pages.
 */
public interface Shell {

    void setBusy(boolean busy);

    /**
     * Opens the model in a page, or selects its page when it is already open.
     */
    void open(MTModelHeader model);
}
