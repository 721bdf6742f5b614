package se.pelrabex.extensions.ui;

/**
 * Holds the pages of the shell and tells listeners when they open, are selected or close.
 */
public interface Binder {

    void addBinderListener(BinderListener listener);

    void removeBinderListener(BinderListener listener);
}
