package se.pelrabex.mt.shell;

import se.pelrabex.extensions.ui.ShellAction;

/**
 * The actions the shell offers, by id.
 */
public interface ShellActions {

    /**
     * The action with that id, or null.
     */
    ShellAction getAction(String id);
}
