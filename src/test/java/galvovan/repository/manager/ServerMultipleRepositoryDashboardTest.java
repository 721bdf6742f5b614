package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.workflow.ImportDraftsPopup;

class ServerMultipleRepositoryDashboardTest {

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

    /** Builds and shows the dashboard as the server view does, for the signed-in user. */
    private void open(String user) throws Exception {
        URLS.install();
        System.setProperty("galvovan.home", dir.resolve("home").toString());
        folder = dir.resolve("server").toFile();
        folder.mkdirs();
        write("users.properties", "alice=ACCEPT_DRAFTS\nbob=\ncarol=\n");
        write("1.properties", "title=Team models\nlite=true\nconfiguration=process=Process\nworkspace.3.title=Default\n"
                + "workspace.4.title=Archive\n" + model(10, "Order handling", 3, "NEW", "code=ABC123")
                + model(11, "Billing", 4, "EDITABLE", "maintainers=alice") + model(12, "Plan", 3, "UNDER_REVIEW", "reviewers=alice"));
        write("2.properties", "title=Other models\nconfiguration=process=Process\nworkspace.5.title=Default\n"
                + model(13, "plan", 5, "UNDER_APPROVAL", "approvers=alice")
                + model(14, "Budget", 5, "UNDER_APPROVAL", "reviewers=alice\nmodel.14.approvers=alice")
                + model(15, "Pricing", 5, "UNDER_REVIEW", "reviewers=bob"));
        store = new MTStore();
        var model = new ServerRepositorySourceModel(store, new MTServer("Team", folder, "http://localhost:1", user, "process=Process"));
        store.setDataSourceConnection(model.getConnection());
        ExtensionFramework.start(store);
        ExtensionFramework.registerService(Features.class, new Features());
        SwingUtilities.invokeAndWait(() -> {
            shell = new ShellImpl(store);
            ExtensionFramework.registerService(Shell.class, shell);
            dashboard = new ServerMultipleRepositoryDashboard(model, conn -> CompletableFuture.supplyAsync(() -> {
                store.setDataSourceConnection(conn);
                return shell;
            }));
            dashboard.createViews();
            dashboard.initDashboardUI(store);
            var frame = new JFrame();
            frame.add(dashboard);
            frame.setSize(1000, 600);
            frame.setVisible(true);
        });
        model.reloadDashboard();
    }

    private static String model(long id, String title, long workspace, String state, String more) {
        String k = "\nmodel." + id + ".";
        return k + "uuid=uuid-" + id + k + "title=" + title + k + "type=process" + k + "workspace=" + workspace
                + k + "state=" + state + k + more + "\n";
    }

    private void write(String name, String content) throws Exception {
        Files.writeString(new File(folder, name).toPath(), content);
    }

    private MTModel serverModel(String code) {
        return new MTServer("Team", folder, "http://localhost:1", "alice", "").findDraft(code);
    }

    @AfterEach
    void close() throws Exception {
        store.setDataSourceConnection(null);
        SwingUtilities.invokeAndWait(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
    }

    @Test
    void listsAreFilledForTheSignedInUser() throws Exception {
        open("alice");
        eventually(List.of("Order handling"), () -> titles(NEW));
        eventually(List.of("Budget", "Plan", "plan"), () -> titles(FOR_REVIEW));
        eventually(List.of("Billing"), () -> titles(MINE));
    }

    @Test
    void reviewedApprovedByMeShowsOneEntryPerTitle() throws Exception {
        open("alice");
        eventually(List.of("Budget", "plan"), () -> titles(REVIEWED));
        // The approver entry comes after the reviewer entry of the same title and replaces it.
        assertEquals(13L, onEdt(() -> ((ModelReference) list(REVIEWED).getElements().toArray()[1]).getID()));
    }

    @Test
    void onlyUsersWhoAcceptDraftsGetTheNewListAndOthersTheImportRow() throws Exception {
        open("alice");
        assertEquals(List.of(NEW, MINE, FOR_REVIEW, REVIEWED), onEdt(this::listKeys));
        assertEquals(List.of(), onEdt(() -> find(dashboard, JLabel.class, CODE)));
        close();
        open("bob");
        assertEquals(List.of(MINE, FOR_REVIEW, REVIEWED), onEdt(this::listKeys));
        assertEquals(1, onEdt(() -> find(dashboard, JLabel.class, CODE)).size());
    }

    @Test
    void draftIsImportedByCodeAndEscapeHidesTheField() throws Exception {
        open("bob");
        JLabel label = showCodeField();
        key(KeyEvent.VK_ESCAPE, null);
        eventually(0, label::getX);
        showCodeField();
        key(KeyEvent.VK_ENTER, "ABC123");
        var dialog = awaitDialog();
        assertTrue(dialog.getTitle().contains("Order handling"));
        answer(dialog, "ImportDraftsPopup.ok", "bob");
        assertEquals(List.of("bob"), new ArrayList<>(serverModel("ABC123").getMaintainers()));
        eventually(List.of("Order handling"), () -> titles(MINE));
        eventually(0, label::getX);
    }

    @Test
    void unknownCodeShowsTheErrorPopup() throws Exception {
        open("bob");
        showCodeField();
        key(KeyEvent.VK_ENTER, "NOPE");
        eventually(true, () -> Stream.of(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> find(w, UIPopup.class, null).stream()).filter(Component::isShowing)
                .anyMatch(p -> !find(p, JLabel.class, "ServerRepositorySourceView.erroneousDraftImportCode.title").isEmpty()));
    }

    @Test
    void newModelIsAcceptedFromTheNewList() throws Exception {
        open("alice");
        eventually(List.of("Order handling"), () -> titles(NEW));
        doubleClick(NEW, "Order handling");
        answer(awaitDialog(), "ImportDraftsPopup.cancel", "alice");
        assertEquals("NEW", serverModel("ABC123").getWorkflowState().name());
        doubleClick(NEW, "Order handling");
        answer(awaitDialog(), "ImportDraftsPopup.ok", "alice", "alice", "carol");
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
        eventually(List.of("Billing"), () -> titles(MINE));
        doubleClick(MINE, "Billing");
        eventually(List.of("Billing"), () -> shell.getPages().stream().map(p -> p.getContent())
                .filter(c -> c instanceof MTModelHeader).map(c -> ((MTModelHeader) c).getTitle()).toList());
        assertEquals("Archive", store.getCurrentWorkspace().getTitle());
        assertTrue(onEdt(shell::isShowing));
    }

    // Helpers: events, the Swing tree and waiting.

    private JLabel showCodeField() throws Exception {
        JLabel label = onEdt(() -> find(dashboard, JLabel.class, CODE).get(0));
        SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false)));
        eventually(true, () -> label.getWidth() > 0 && label.getX() == -label.getWidth());
        return label;
    }

    /** Types the text, if any, and releases the key in the code field. */
    private void key(int code, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            var field = find(dashboard, JTextField.class, null).get(0);
            if (text != null) {
                field.setText(text);
            }
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Double-clicks the row later, as the dialog it opens is modal. */
    private void doubleClick(String listKey, String title) throws Exception {
        JList<?> list = onEdt(() -> find(list(listKey), JList.class, null).get(0));
        int row = onEdt(() -> titles(listKey).indexOf(title));
        SwingUtilities.invokeLater(() -> {
            var cell = list.getCellBounds(row, row);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
        });
    }

    private static ImportDraftsPopup awaitDialog() throws Exception {
        Callable<List<Window>> showing = () -> Stream.of(Window.getWindows())
                .filter(w -> w instanceof ImportDraftsPopup && w.isShowing()).toList();
        eventually(1, () -> showing.call().size());
        return (ImportDraftsPopup) onEdt(showing).get(0);
    }

    /** Picks one user for each role (maintainers, reviewers, approvers), then clicks the button. */
    private static void answer(ImportDraftsPopup dialog, String buttonKey, String... users) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            List<JList> lists = find(dialog, JList.class, null);
            for (int i = 0; i < users.length; i++) {
                lists.get(i).setSelectedValue(new MTUserHeader(users[i], Set.of()), false);
            }
            find(dialog, AbstractButton.class, buttonKey).get(0).doClick();
        });
        eventually(false, dialog::isShowing);
    }

    private UIDashboardEditableList<?> list(String key) {
        return find(dashboard, UIDashboardEditableList.class, null).get(listKeys().indexOf(key));
    }

    private List<String> listKeys() {
        return find(dashboard, UIDashboardEditableList.class, null).stream().map(l -> Stream.of(NEW, MINE, FOR_REVIEW, REVIEWED)
                .filter(k -> !find(l, JLabel.class, k).isEmpty()).findFirst().orElse("?")).toList();
    }

    private List<String> titles(String key) {
        return list(key).getElements().stream().map(e -> ((ModelReference) e).getTitle()).toList();
    }

    /** The components of that type under root, in tree order, showing the key's text if one is given. */
    private static <T> List<T> find(Component root, Class<T> type, String key) {
        List<T> found = new ArrayList<>();
        String text = root instanceof JLabel ? ((JLabel) root).getText() : root instanceof AbstractButton ? ((AbstractButton) root).getText() : null;
        if (type.isInstance(root) && (key == null || Babel.getInstance().getLanguageBundle().getString(key).equals(text))) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(find(c, type, key));
            }
        }
        return found;
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        var task = new FutureTask<>(work);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Polls the value on the event thread for up to ten seconds, then asserts it. */
    private static <T> void eventually(T expected, Callable<T> actual) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!expected.equals(onEdt(actual)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, onEdt(actual));
    }
}
