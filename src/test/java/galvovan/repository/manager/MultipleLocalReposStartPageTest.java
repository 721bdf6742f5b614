/*
 * Drives the whole program through Swing, started by startApplication with optional key/value
 * settings, and checks the repository manager window. It covers the start page, the local and
 * server views, the recent-repositories list, creating, renaming and removing local repositories,
 * and the single-local-repository mode. Each test points galvovan.home at a fresh temp folder, so
 * repositories, application.properties and server files all live there. tearDown disposes windows
 * and forgets settings so one test cannot leak into the next. Actions that open dialogs are
 * answered from a separate thread (answer) or queued with invokeLater, so the test thread stays
 * free to find and work the dialog.
 */
package galvovan.repository.manager;

import static galvovan.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.*;
import java.io.*;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.*;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.shell.binder.WorkspaceStartPage;
import se.pelrabex.mt.ui.UIHyperlinkLabel;

/**
 * The program as Application starts it: the repository manager, its start page and views.
 */
class MultipleLocalReposStartPageTest {

    @TempDir
    File home;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("galvovan.home", home.getPath());
    }

    @AfterEach
    void tearDown() throws Exception {
        disposeWindows();
        forgetSettings();
    }

    @Test
    void startsWithStartPageAndLocalView() throws Exception {
        RepositoryManager m = startApplication();
        assertTrue(onEdt(m::isShowing));
        assertEquals("Local", m.getViews().get(0).getTitle());
        assertEquals(1, find(m, MultipleLocalReposStartPage.class).size());
        assertTrue(texts(m, JLabel.class).containsAll(List.of("Version 1.0", "News", "Recent repositories")));
    }

    @Test
    void serverViewShowsTheChosenDashboardAndCreateOffersAMenu() throws Exception {
        File server = write(new File(home, "server"), "users.properties", "alice=ACCEPT_DRAFTS\n");
        // Settings go as key/value pairs, and index 7 is the value of features.remoteRepos, which
        // is flipped to false later for the second start.
        String[] settings = {"server.folder", server.getPath(), "server.name", "Team", "server.user", "alice", "features.remoteRepos", "true"};
        RepositoryManager m = startApplication(settings);
        assertEquals("Team", m.getViews().get(1).getTitle());
        assertEquals(1, find(m, ServerMultipleRepositoryDashboard.class).size());
        recent(m);
        click(m, "Create repository");
        // Create repository shows a menu here, so the code waits for a showing button labelled
        // Local in any window before choosing it.
        AbstractButton local = waitFor(() -> Arrays.stream(Window.getWindows())
                .flatMap(w -> find(w, AbstractButton.class, "Local").stream()).filter(AbstractButton::isShowing).findFirst().orElse(null));
        // The answering thread starts before the click, so it is already waiting when the name
        // dialog opens.
        answer("Made", "OK");
        onEdt(() -> local.doClick());
        assertEquals(List.of("Made"), localTitles());
        settings[7] = "false";
        // With remote repositories off, the server view shows the single-repository dashboard
        // instead.
        m = startApplication(settings);
        assertEquals(1, find(m, ServerSingleRepositoryDashboard.class).size());
    }

    @Test
    void recentListKeepsThreeNewestWithoutRepeatsOrDrafts() throws Exception {
        // Four plain repositories and one draft, E, which must never enter the recent list.
        List.of("A", "B", "C", "D").forEach(t -> repository(t, false));
        repository("E", true);
        RepositoryManager m = startApplication();
        recent(m);
        // Opening A a second time moves it to the front instead of adding it twice, so the list
        // reads C, B, A, newest first.
        for (String name : List.of("A", "B", "C", "A")) {
            open(m, name);
        }
        assertEquals(List.of("C", "B", "A"), recent(m));
        open(m, "D");
        // D pushes out the oldest entry to keep three, and opening the draft E leaves the list
        // unchanged.
        open(m, "E");
        assertEquals(List.of("D", "C", "B"), recent(m));
    }

    @Test
    void recentListIsSavedOnCloseReopensAndClears() throws Exception {
        repository("A", false);
        repository("B", false);
        RepositoryManager m = startApplication();
        recent(m);
        open(m, "A");
        open(m, "B");
        MTStore store = ExtensionFramework.getStore();
        MTRepositoryConnection conn = store.getRepositoryConnection();
        // Waits until the shell shows the workspace start page of B, the last repository opened,
        // before a model is created in it.
        waitFor(() -> find((Window) Application.getShell().get(), WorkspaceStartPage.class).size() == 1);
        MTModel model = store.getCurrentWorkspace().createModel(new ModelType("process", "P"), "M", WorkflowState.DRAFT, store.getCurrentUser());
        onEdt(() -> Application.getShell().get().open(model));
        // Sends WINDOW_CLOSING directly to every listener of the manager, as closing the window
        // would.
        onEdt(() -> Arrays.stream(m.getWindowListeners()).forEach(l -> l.windowClosing(new WindowEvent(m, WindowEvent.WINDOW_CLOSING))));
        // The open repository closed first, so its start page saved its recent models.
        assertEquals(model.getUUID() + ";", conn.getStringProperty("recentModels"));
        Properties saved = new Properties();
        try (FileReader r = new FileReader(new File(home, "application.properties"))) {
            saved.load(r);
        }
        // Entries are saved newest first, each as source, a semicolon and the title, ended by #.
        assertEquals("[local];B#[local];A#", saved.getProperty("recentRepositories"));

        RepositoryManager restarted = startApplication();
        assertEquals(List.of("B", "A"), recent(restarted));
        // Clicking a recent entry after the restart opens that repository in the store.
        click(restarted, "A");
        assertEquals("A", ExtensionFramework.getStore().getRepositoryConnection().getRepository().getTitle());
        waitFor(() -> ((Window) Application.getShell().get()).isShowing());
        // Clear list is matched by the name of the button's action, not by its text.
        onEdt(() -> find(restarted, AbstractButton.class).stream().filter(b -> b.getAction() != null
                && "Clear list".equals(b.getAction().getValue(Action.NAME))).forEach(AbstractButton::doClick));
        assertEquals(List.of(), recent(restarted));
    }

    @Test
    void renameAndRemoveInLocalViewUpdateTheList() throws Exception {
        repository("A", false);
        repository("B", false);
        RepositoryManager m = startApplication();
        recent(m);
        open(m, "A");
        open(m, "B");
        RepositorySourceView view = m.getViews().get(0);
        JTree tree = find(view, JTree.class).get(0);
        // Row 0 holds A here, so the rename turns the A entry into Z in place while B stays first.
        onEdt(() -> tree.setSelectionRow(0));
        answer("Z", "OK");
        press(view, "Rename");
        assertEquals(List.of("B", "Z"), recent(m));
        // Row 1 now holds B, whose removal takes it out of both the recent list and the
        // repositories folder.
        onEdt(() -> tree.setSelectionRow(1));
        // A null text only presses the button, here the confirmation of the removal.
        answer(null, "Remove");
        press(view, "Remove");
        assertEquals(List.of("Z"), recent(m));
        assertEquals(List.of("Z"), localTitles());
    }

    @Test
    void createRepositoryWithOneViewAsksTheName() throws Exception {
        RepositoryManager m = startApplication();
        recent(m);
        answer("New", "OK");
        click(m, "Create repository");
        assertEquals(List.of("New"), localTitles());
    }

    @Test
    void shortcutsAndSupportOpenTheirDialogs() throws Exception {
        RepositoryManager m = startApplication();
        recent(m);
        // Queued rather than run through onEdt, so the test thread does not wait on the click and
        // can find and dispose the dialog it opens.
        SwingUtilities.invokeLater(() -> clickNow(m, "Shortcuts"));
        onEdt(awaitWindow(ShortcutsDialog.class)::dispose);
        click(m, "Support");
        assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SupportDialog && w.isShowing())));
    }

    @Test
    void singleLocalRepositoryModeOpensTheLiteRepository() throws Exception {
        // Two runs: the first creates the lite repository, and the second must open that same one
        // and still leave exactly one repository in the folder.
        for (int run = 0; run < 2; run++) {
            RepositoryManager m = startApplication("features.multipleLocalRepos", "false");
            assertTrue(find(m, MultipleLocalReposStartPage.class).isEmpty());
            // The connection is made after startup, so the code waits for it before reading the
            // title.
            waitFor(() -> ExtensionFramework.getStore().getRepositoryConnection() != null);
            assertEquals("Lite Local Repository", ExtensionFramework.getStore().getRepositoryConnection().getRepository().getTitle());
            assertEquals(List.of("Lite Local Repository"), localTitles());
        }
    }

    private void repository(String title, boolean draft) {
        MTRepository.create(new File(home, "repositories"), title, draft, false, "");
    }

    private List<String> localTitles() {
        return MTRepository.list(new File(home, "repositories")).stream().map(MTRepository::getTitle).toList();
    }

    private static void open(RepositoryManager m, String name) throws Exception {
        onEdt(() -> m.openRepository("[local]", name));
    }

    /** The entries of the start page's recent list, once it has loaded. */
    private static List<String> recent(RepositoryManager m) throws Exception {
        return waitFor(() -> {
            List<String> texts = texts(m, UIHyperlinkLabel.class);
            // The recent entries are the hyperlink labels between Create repository and Help
            // center; returning null until Create repository shows keeps waitFor polling.
            int first = texts.indexOf("Create repository");
            return first < 0 ? null : texts.subList(first + 1, texts.indexOf("Help center"));
        });
    }

    private static void click(Container c, String text) throws Exception {
        onEdt(() -> clickNow(c, text));
    }

    private static void clickNow(Container c, String text) {
        // One click at (1, 1) on the first hyperlink label with that text.
        dispatchMouse(find(c, UIHyperlinkLabel.class, text).get(0), MouseEvent.MOUSE_CLICKED, 1, 1, 1);
    }

    /** Answers the next dialog: types the text, if any, and presses the button. */
    private static void answer(String text, String button) {
        // Runs off the test thread, so it can wait for the dialog that the caller's next action
        // opens while that action holds the event thread.
        new Thread(() -> {
            try {
                Window dialog = awaitWindow(JDialog.class);
                if (text != null) {
                    onEdt(() -> find(dialog, JTextField.class).get(0).setText(text));
                }
                press(dialog, button);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    private static List<String> texts(Container c, Class<? extends JLabel> type) {
        return find(c, type).stream().map(JLabel::getText).toList();
    }
}
