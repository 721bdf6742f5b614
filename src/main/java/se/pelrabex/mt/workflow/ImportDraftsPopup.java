/*
 * Shows three multi-select lists of the server's users side by side, one per role, all filled from
 * one user list fetched while the dialog is built. OK reads each list's selection, passes it with
 * the model id to the server's acceptDraft, then gives the callback the same values and disposes
 * the dialog. Cancel and closing the window only dispose. The two public constructors differ only
 * in where the model id and title come from.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;

/**
 * A modal dialog that accepts a draft on the server: the user picks its maintainers, reviewers
 * and approvers among the server's users. OK sets the chosen roles, moves the model to
 * maintenance and calls back; Cancel changes nothing.
 */
public class ImportDraftsPopup extends JDialog {

    /** Told the chosen users of each role; an empty Optional where none was chosen. */
    @FunctionalInterface
    public interface Callback {
        /**
         * Each Optional is empty when no user was chosen in that column, so it never holds an
         * empty set.
         */
        void accepted(Optional<Set<MTUserHeader>> maintainers, Optional<Set<MTUserHeader>> reviewers,
                Optional<Set<MTUserHeader>> approvers);
    }

    /**
     * Loaded once per class, so the texts follow the language bundle active when the class first
     * initialized.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public ImportDraftsPopup(JFrame parent, Draft draft, Callback callback) {
        this(parent, draft.getId(), draft.getModel().getTitle(), callback);
    }

    public ImportDraftsPopup(JFrame parent, ModelReference ref, Callback callback) {
        this(parent, ref.getID(), ref.getTitle(), callback);
    }

    private ImportDraftsPopup(JFrame parent, long modelID, String title, Callback callback) {
        super(parent, langBundle.getString("ImportDraftsPopup.title") + ": " + title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        MTServer server = ExtensionFramework.getStore().getServer();
        List<MTUserHeader> users = server.getUsers();

        // Each list gets its own array, so the three lists share the user objects but keep
        // separate selections.
        JList<MTUserHeader> maintainers = new JList<>(users.toArray(new MTUserHeader[0]));
        JList<MTUserHeader> reviewers = new JList<>(users.toArray(new MTUserHeader[0]));
        JList<MTUserHeader> approvers = new JList<>(users.toArray(new MTUserHeader[0]));
        JPanel lists = new JPanel(new GridLayout(1, 3, 10, 0));
        lists.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        lists.add(column("ImportDraftsPopup.maintainers", maintainers));
        lists.add(column("ImportDraftsPopup.reviewers", reviewers));
        lists.add(column("ImportDraftsPopup.approvers", approvers));

        JButton ok = new JButton(langBundle.getString("ImportDraftsPopup.ok"));
        ok.addActionListener(e -> {
            var chosenMaintainers = chosen(maintainers);
            var chosenReviewers = chosen(reviewers);
            var chosenApprovers = chosen(approvers);
            // The server call runs before the callback on the thread handling the click; if
            // acceptDraft throws, neither the callback nor dispose runs and the dialog stays open.
            server.acceptDraft(modelID, chosenMaintainers, chosenReviewers, chosenApprovers);
            callback.accepted(chosenMaintainers, chosenReviewers, chosenApprovers);
            dispose();
        });
        JButton cancel = new JButton(langBundle.getString("ImportDraftsPopup.cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        add(lists, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    private static JPanel column(String key, JList<MTUserHeader> list) {
        // Eight rows tall; pack sizes the dialog from this.
        list.setVisibleRowCount(8);
        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.add(new JLabel(langBundle.getString(key)), BorderLayout.NORTH);
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        return panel;
    }

    private static Optional<Set<MTUserHeader>> chosen(JList<MTUserHeader> list) {
        List<MTUserHeader> selected = list.getSelectedValuesList();
        // LinkedHashSet keeps the order of the selection as the list returns it.
        return selected.isEmpty() ? Optional.empty() : Optional.of(new LinkedHashSet<>(selected));
    }
}
