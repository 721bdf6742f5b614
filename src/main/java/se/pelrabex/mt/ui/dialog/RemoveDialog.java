package se.pelrabex.mt.ui.dialog;

import java.awt.Window;

import javax.swing.JOptionPane;

import se.pelrabex.mt.ui.internal.UIBabel;

/**
 * Asks whether to remove something.
 */
public final class RemoveDialog {

    private RemoveDialog() {
    }

    /**
     * Shows the modal question.
     *
     * @return 0 for cancel (or closed), 1 for remove, 2 for remove with unused objects
     */
    public static int showDialog(Window parent, String title, String message, boolean showRemoveUnusedObjectsOption) {
        UIBabel babel = UIBabel.getInstance();
        String cancel = babel.getString("RemoveDialog.cancel");
        String remove = babel.getString("RemoveDialog.remove");
        Object[] options = showRemoveUnusedObjectsOption
                ? new Object[]{cancel, remove, babel.getString("RemoveDialog.removeWithUnusedObjects")}
                : new Object[]{cancel, remove};
        int result = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, remove);
        // The option index is the answer; closing the dialog gives -1, which counts as cancel.
        return Math.max(result, 0);
    }
}
