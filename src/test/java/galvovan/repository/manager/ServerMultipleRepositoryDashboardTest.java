/*
 * Checks the server view's multiple-repository dashboard against a server folder written into the
 * temp directory. It covers which lists the signed-in user sees and what they hold, importing a
 * draft by its code into an open local repository, the error popup for an unknown code, accepting
 * a new model through ImportDraftsPopup, and opening a model in the shell. open(user) writes
 * users.properties and two repository files, starts the program as that user and shows view 1's
 * dashboard, while close() clears the data source connection, windows and settings. Lists are told
 * apart by the translated heading each carries, and serverModel reads a model back from the folder
 * to check what was saved.
 */
package galvovan.repository.manager;

import static galvovan.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.Application;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.*;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.*;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.workflow.ImportDraftsPopup;

class ServerMultipleRepositoryDashboardTest {

    /**
     * Resource keys of the list headings and of the import-by-code label; text(key) turns each
     * into the text shown.
     */
    private static final String NEW = "ServerRepositorySourceView.dashboardNew";
    private static final String FOR_REVIEW = "ServerSingleRepositoryDashboard.forReviewApproval";
    private static final String MINE = "ServerRepositorySourceView.modeledByMe";
    private static final String REVIEWED = "ServerSingleRepositoryDashboard.reviewedApprovedByMe";
    private static final String CODE = "ServerRepositorySourceView.labelForDraftImportByCode";

    @TempDir
    Path dir;
    private File folder;
    private MTStore store;
    private ShellImpl shell;
    private ServerMultipleRepositoryDashboard dashboard;
    private RepositoryManager manager;

    /** Starts the program with a server view for the signed-in user and shows its dashboard. */
    private void open(String user) throws Exception {
        System.setProperty("galvovan.home", dir.resolve("home").toString());
        // Repository 1 holds a NEW model with code ABC123, one alice maintains and one under her
        // review. Repository 2 holds models alice approves or reviews and one only bob reviews.
        // Only alice has ACCEPT_DRAFTS.
        folder = write(dir.resolve("server").toFile(), "users.properties", "alice=ACCEPT_DRAFTS\nbob=\ncarol=\n",
                "1.properties", "title=Team models\nlite=true\nconfiguration=process=Process\nworkspace.3.title=Default\n"
                + "workspace.4.title=Archive\n" + modelLines(10, "Order handling", 3, "NEW", "code=ABC123")
                + modelLines(11, "Billing", 4, "EDITABLE", "maintainers=alice") + modelLines(12, "Plan", 3, "UNDER_REVIEW", "reviewers=alice"),
                "2.properties", "title=Other models\nconfiguration=process=Process\nworkspace.5.title=Default\n"
                + modelLines(13, "plan", 5, "UNDER_APPROVAL", "approvers=alice")
                + modelLines(14, "Budget", 5, "UNDER_APPROVAL", "reviewers=alice\napprovers=alice")
                + modelLines(15, "Pricing", 5, "UNDER_REVIEW", "reviewers=bob"));
        manager = startApplication("server.folder", folder.getPath(), "server.name", "Team", "server.user", user);
        store = ExtensionFramework.getStore();
        shell = (ShellImpl) Application.getShell().get();
        dashboard = showView(manager, 1, ServerMultipleRepositoryDashboard.class);
    }

    private MTModel serverModel(String code) {
        // A new MTServer on the same folder looks the draft up by its code, so assertions see the
        // stored state after the dashboard's changes.
        return new MTServer("Team", folder, "http://localhost:1", "alice", "").findDraft(code);
    }

    @AfterEach
    void close() throws Exception {
        // Also called directly by a test that reopens as another user, so it must undo what open
        // set up.
        store.setDataSourceConnection(null);
        disposeWindows();
        forgetSettings();
    }

    @Test
    void listsAreFilledForTheSignedInUser() throws Exception {
        open("alice");
        expect(List.of("Order handling"), () -> titles(NEW));
        // Ordered by title, with Budget before Plan and plan; Pricing is absent because only bob
        // reviews it.
        expect(List.of("Budget", "Plan", "plan"), () -> titles(FOR_REVIEW));
        expect(List.of("Billing"), () -> titles(MINE));
    }

    @Test
    void reviewedApprovedByMeShowsOneEntryPerTitle() throws Exception {
        open("alice");
        // Budget is both reviewed and approved by alice and still appears once. Plan (12,
        // reviewed) and plan (13, approved) count as one title, so only plan remains.
        expect(List.of("Budget", "plan"), () -> titles(REVIEWED));
        // The approver entry comes after the reviewer entry of the same title and replaces it.
        assertEquals(13L, onEdt(() -> ((ModelReference) list(REVIEWED).getElements().toArray()[1]).getID()));
    }

    @Test
    void onlyUsersWhoAcceptDraftsGetTheNewListAndOthersTheImportRow() throws Exception {
        open("alice");
        // alice accepts drafts, so she gets the New list and no import-by-code label; bob gets the
        // label and no New list.
        assertEquals(List.of(NEW, MINE, FOR_REVIEW, REVIEWED), onEdt(this::listKeys));
        assertEquals(List.of(), onEdt(() -> find(dashboard, JLabel.class, text(CODE))));
        // Closed between users so the second open starts from a fresh store and window set.
        close();
        open("bob");
        assertEquals(List.of(MINE, FOR_REVIEW, REVIEWED), onEdt(this::listKeys));
        assertEquals(1, onEdt(() -> find(dashboard, JLabel.class, text(CODE))).size());
    }

    @Test
    void draftIsImportedByCodeWithALocalRepositoryOpenAndEscapeHidesTheField() throws Exception {
        open("bob");
        // A local repository must be open to import into; store.isLocal confirms it before the
        // code is entered.
        MTRepository.create(dir.resolve("home/repositories").toFile(), "Mine", false, false, "");
        onEdt(() -> manager.openRepository("[local]", "Mine"));
        assertTrue(store.isLocal());
        JLabel label = showCodeField();
        // Escape hides the field again, which shows as the label sliding back to x 0.
        key(KeyEvent.VK_ESCAPE, null);
        expect(0, label::getX);
        showCodeField();
        key(KeyEvent.VK_ENTER, "ABC123");
        var dialog = await(ImportDraftsPopup.class);
        assertTrue(dialog.getTitle().contains("Order handling"));
        // bob is chosen as maintainer, so the stored draft names only him and it appears under his
        // own models.
        answer(dialog, "ImportDraftsPopup.ok", "bob");
        assertEquals(List.of("bob"), new ArrayList<>(serverModel("ABC123").getMaintainers()));
        expect(List.of("Order handling"), () -> titles(MINE));
        expect(0, label::getX);
    }

    @Test
    void unknownCodeShowsTheErrorPopup() throws Exception {
        open("bob");
        showCodeField();
        key(KeyEvent.VK_ENTER, "NOPE");
        // Searches every showing window for a showing UIPopup and takes the first text area inside
        // it.
        JTextArea message = waitFor(() -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> find(w, UIPopup.class).stream()).filter(Component::isShowing)
                .flatMap(p -> find(p, JTextArea.class).stream()).findFirst().orElse(null));
        assertEquals(text("ServerRepositorySourceView.erroneousDraftImportCode.message"), message.getText());
        // The whole wrapped message shows in the popup.
        assertTrue(onEdt(() -> message.modelToView2D(message.getDocument().getLength()).getMaxY() <= message.getVisibleRect().getMaxY()));
    }

    @Test
    void newModelIsAcceptedFromTheNewList() throws Exception {
        open("alice");
        expect(List.of("Order handling"), () -> titles(NEW));
        doubleClick(NEW, "Order handling");
        // Cancel must leave the model in the NEW state on the server.
        answer(await(ImportDraftsPopup.class), "ImportDraftsPopup.cancel", "alice");
        assertEquals("NEW", serverModel("ABC123").getWorkflowState().name());
        doubleClick(NEW, "Order handling");
        // alice is picked as maintainer and reviewer and carol as approver, so the model leaves
        // New, becomes EDITABLE, joins alice's own and reviewed lists, and names carol as its only
        // approver.
        answer(await(ImportDraftsPopup.class), "ImportDraftsPopup.ok", "alice", "alice", "carol");
        assertEquals(List.of(), onEdt(() -> titles(NEW)));
        assertEquals(List.of("Billing", "Order handling"), onEdt(() -> titles(MINE)));
        assertEquals(List.of("Budget", "Order handling", "plan"), onEdt(() -> titles(REVIEWED)));
        MTModel accepted = serverModel("ABC123");
        assertEquals("EDITABLE", accepted.getWorkflowState().name());
        assertEquals(List.of("carol"), new ArrayList<>(accepted.getApprovers()));
    }

    @Test
    void modelOpensInItsRepositoryAndWorkspaceInTheShell() throws Exception {
        open("alice");
        expect(List.of("Billing"), () -> titles(MINE));
        doubleClick(MINE, "Billing");
        expect(List.of("Billing"), () -> openedModels(shell));
        // Billing lives in workspace 4, titled Archive, so opening it switches the store to that
        // workspace.
        assertEquals("Archive", store.getCurrentWorkspace().getTitle());
        assertTrue(onEdt(shell::isShowing));
    }

    // Helpers: events, the dialog and the lists.

    private JLabel showCodeField() throws Exception {
        JLabel label = onEdt(() -> find(dashboard, JLabel.class, text(CODE)).get(0));
        onEdt(() -> dispatchMouse(label, MouseEvent.MOUSE_RELEASED, 5, 5, 1));
        // Clicking the label slides it left by its own width, so x equals minus the width once the
        // field shows; the width check stops a zero-size label from passing early.
        expect(true, () -> label.getWidth() > 0 && label.getX() == -label.getWidth());
        return label;
    }

    /** Types the text, if any, and releases the key in the code field. */
    private void key(int code, String text) throws Exception {
        onEdt(() -> {
            var field = find(dashboard, JTextField.class).get(0);
            if (text != null) {
                field.setText(text);
            }
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Double-clicks the row later, as the dialog it opens is modal. */
    private void doubleClick(String listKey, String title) throws Exception {
        // The list and row are read on the event thread first; only the click is queued, so the
        // test thread is not held by the dialog it opens.
        JList<?> list = onEdt(() -> find(list(listKey), JList.class).get(0));
        int row = onEdt(() -> titles(listKey).indexOf(title));
        SwingUtilities.invokeLater(() -> {
            var cell = list.getCellBounds(row, row);
            // A double click two pixels inside the row's cell.
            dispatchMouse(list, MouseEvent.MOUSE_CLICKED, cell.x + 2, cell.y + 2, 2);
        });
    }

    /** Picks one user for each role (maintainers, reviewers, approvers), then clicks the button. */
    private static void answer(ImportDraftsPopup dialog, String buttonKey, String... users) throws Exception {
        onEdt(() -> {
            List<JList> lists = find(dialog, JList.class);
            // User i goes to the i-th list of the dialog, so when fewer users are given, the later
            // lists are left untouched.
            for (int i = 0; i < users.length; i++) {
                lists.get(i).setSelectedValue(new MTUserHeader(users[i], Set.of()), false);
            }
            find(dialog, AbstractButton.class, text(buttonKey)).get(0).doClick();
        });
        // Waits until the dialog is gone, so the next assertion sees the result of the button.
        expect(false, dialog::isShowing);
    }

    private UIDashboardEditableList<?> list(String key) {
        // A list's position among the dashboard's lists matches the position of its key in
        // listKeys().
        return find(dashboard, UIDashboardEditableList.class).get(listKeys().indexOf(key));
    }

    private List<String> listKeys() {
        // Each list is named by the first heading key whose text appears in one of its labels, or
        // by ? if none does.
        return find(dashboard, UIDashboardEditableList.class).stream().map(l -> Stream.of(NEW, MINE, FOR_REVIEW, REVIEWED)
                .filter(k -> !find(l, JLabel.class, text(k)).isEmpty()).findFirst().orElse("?")).toList();
    }

    private List<String> titles(String key) {
        return list(key).getElements().stream().map(e -> ((ModelReference) e).getTitle()).toList();
    }
}
