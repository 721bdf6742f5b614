/*
 * An event whose source is the binder that fired it, carrying the page it concerns.
 */
package se.pelrabex.extensions.ui;

import java.util.EventObject;

public class BinderEvent extends EventObject {

    private final Page page;

    public BinderEvent(Binder source, Page page) {
        super(source);
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
