/*
 * Callbacks a binder invokes as its pages open, get selected or close.
 */
package se.pelrabex.extensions.ui;

public interface BinderListener {

    void pageOpened(BinderEvent evt);

    void pageSelected(BinderEvent evt);

    void pageClosed(BinderEvent evt);
}
