/*
 * Drives the shell's start page through Swing: each test writes a repository properties file under
 * the temporary home, opens it through the store and then reads or clicks the page's panels, lists
 * and dialogs. open builds the file and reopen swaps the store's connection and waits for a new
 * start page. The small finders read panel titles, visible link texts and list rows from the
 * component tree. Component work runs through onEdt, clicks are posted to the event thread, and
 * results are awaited with waitFor and expect rather than asserted at once. After each test the
 * connection is dropped and all windows are disposed, so the next test starts empty.
 */
package se.pelrabex.mt.shell.binder;

import static galvovan.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import galvovan.ShortcutsDialog;
import se.pelrabex.extensions.store.*;
import se.pelrabex.extensions.store.connection.*;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.gui.*;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dashboard.UIDashboardPanel;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;

/**
 * The start page as the shell shows it when the store opens a repository written here.
 */
class WorkspaceStartPageTest {

    @TempDir
    File home;
    MTStore store;
    ShellImpl shell;
    MTRepository repo;

    @BeforeEach
    void start() throws Exception {
        System.setProperty("galvovan.home", home.getPath());
        // store is assigned inline so stop can clear its connection after the test.
        shell = startShell(store = new MTStore());
    }

    @AfterEach
    void stop() throws Exception {
        // The connection is closed first, then the windows the test left open are disposed.
        store.setDataSourceConnection(null);
        disposeWindows();
    }

    /**
     * Writes and opens a repository whose models (uuids u0, u1, ...) are "title STATE maintainers
     * reviewers approvers" ("-": none).
     */
    void open(boolean remote, String recentModels, boolean locked, String... models) throws Exception {
        // All models go into workspace 2 (Default, optionally locked); workspace 3 (Archive) stays
        // empty; the recent-models list is stored as property.2.recentModels.
        StringBuilder f = new StringBuilder("title=Repo\nconfiguration=t1=Process\nworkspace.2.title=Default\n"
                + "workspace.2.locked=" + locked + "\nworkspace.3.title=Archive\nproperty.2.recentModels=" + recentModels + "\n");
        String[] keys = {"title", "state", "maintainers", "reviewers", "approvers"};
        for (int i = 0; i < models.length; i++) {
            // Model ids start at 10, so the i-th argument becomes model.(10+i) with uuid u(i); for
            // example the second argument is model.11 with uuid u1.
            String k = "model." + (10 + i) + ".";
            f.append(k + "uuid=u" + i + "\n" + k + "type=t1\n" + k + "workspace=2\n");
            // Every '-' is removed before splitting on single spaces with limit -1, so "Rev
            // UNDER_REVIEW bob alice -" gives title Rev, state UNDER_REVIEW, maintainers bob,
            // reviewers alice and an empty approvers field; each model string needs exactly five
            // fields, and titles can hold neither spaces nor '-'.
            for (int j = 0; j < 5; j++)
                f.append(k + keys[j] + "=" + models[i].replace("-", "").split(" ", -1)[j] + "\n");
        }
        File folder = write(new File(home, "server"), "1.properties", f.toString());
        repo = new MTRepository(new File(folder, "1.properties"));
        // The remote case wraps the same repository in a server connection for alice at an address
        // nothing listens on; otherwise it uses a plain local connection.
        reopen(remote ? new MTServerRepositoryConnection(new MTServer("srv", folder, "http://localhost:1", "alice", ""), repo)
                : new MTRepositoryConnection(repo));
    }

    void reopen(MTRepositoryConnection conn) throws Exception {
        // The current page is remembered so the wait ends only when a new start page replaces it,
        // not on the page left from the previous connection.
        Object old = shell.getPages().isEmpty() ? null : page();
        store.setDataSourceConnection(conn);
        waitFor(() -> shell.getPages().size() == 1 && page() != old);
    }

    WorkspaceStartPage page() {
        return (WorkspaceStartPage) shell.getPages().get(0);
    }

    List<String> pages() {
        return shell.getPages().stream().map(p -> p.getTitle()).toList();
    }

    static String title(Component panel) {
        // A panel's title is taken as the text of the first JLabel that find returns for it.
        return find(panel, JLabel.class).get(0).getText();
    }

    UIDashboardPanel panel(String title) {
        // get throws NoSuchElementException when no panel has that title.
        return find(page(), UIDashboardPanel.class).stream().filter(p -> title(p).equals(title)).findFirst().get();
    }

    static List<String> links(Component c) {
        // Hidden links are left out, so a link the page hides counts as absent.
        return find(c, UIHyperlinkLabel.class).stream().filter(Component::isVisible).map(JLabel::getText).toList();
    }

    List<String> links(String panel) {
        return links(panel(panel));
    }

    static List<String> rows(UIDashboardEditableList<?> list) {
        // The rows keep the list's own order, so the tests also check how each list is sorted.
        return list.getElements().stream().map(m -> ((MTModelHeader) m).getTitle()).toList();
    }

    /** Clicks at (1, 1), in a list its first row. */
    static void click(Component c, int count) {
        // Posted and not awaited, so callers must wait for the click's effect; a count of 2 makes
        // it a double click.
        SwingUtilities.invokeLater(() -> dispatchMouse(c, MouseEvent.MOUSE_CLICKED, 1, 1, count));
    }

    void clickLink(String text) throws Exception {
        // The label is looked up on the event thread by its exact text and then clicked
        // asynchronously.
        click(onEdt(() -> find(page(), UIHyperlinkLabel.class, text).get(0)), 1);
    }

    static AbstractButton button(Component c, String text) {
        return find(c, AbstractButton.class, text).get(0);
    }

    static void choose(File file) throws Exception {
        // Waits for the file chooser the previous click opened; approving it hands the file to the
        // page.
        JFileChooser fc = await(JFileChooser.class);
        onEdt(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Answers an input dialog with the text or choice, then OK. */
    static void answer(String value) throws Exception {
        JOptionPane pane = await(JOptionPane.class);
        onEdt(() -> {
            // Every combo box gets the item whose toString equals the value and every text field
            // gets the value, so one call answers either kind of input dialog.
            find(pane, JComboBox.class).forEach(c -> {
                for (int i = 0; i < c.getItemCount(); i++)
                    if (c.getItemAt(i).toString().equals(value))
                        c.setSelectedIndex(i);
            });
            find(pane, JTextField.class).forEach(t -> t.setText(value));
            // The OK button is found by the look and feel's own OK text, not a fixed string.
            button(pane, UIManager.getString("OptionPane.okButtonText")).doClick();
        });
    }

    @Test
    void workflowListsFollowRolesStatesAndChanges() throws Exception {
        // Seen as alice: she maintains Beta and Alpha, reviews Rev, approves App and Wait, and
        // both reviews and approves Done.
        open(true, "", false, "Beta EDITABLE alice - -", "Alpha DRAFT alice - -", "Rev UNDER_REVIEW bob alice -",
                "App UNDER_APPROVAL bob - alice", "Done APPROVED bob alice alice", "Wait UNDER_REVIEW bob - alice");
        List<UIDashboardEditableList> l = onEdt(() -> find(page(), UIDashboardEditableList.class));
        // The first list holds her own models sorted by title (Alpha ahead of Beta although
        // written after it). The second holds models waiting for her in their current state: App
        // (approver) and Rev (reviewer). Wait is under review without her as reviewer, so it is
        // absent.
        waitFor(() -> rows(l.get(0)).equals(List.of("Alpha", "Beta")) && rows(l.get(1)).equals(List.of("App", "Rev")));
        // The third list holds every model she reviews or approves, whatever its state.
        assertEquals(List.of("App", "Done", "Rev", "Wait"), rows(l.get(2)));
        assertEquals("For review/approval", title(l.get(1)));
        assertEquals("Reviewed/approved by me", title(l.get(2)));

        store.getCurrentWorkspace().createModel(new ModelType("t1", "P"), "Gamma", WorkflowState.NEW, store.getCurrentUser());
        waitFor(() -> rows(l.get(0)).equals(List.of("Alpha", "Beta", "Gamma")));
        // Model 11 is Alpha; accepting its draft through the server, with a user set holding only
        // bob, takes it out of alice's list.
        store.getServer().acceptDraft(11, Optional.of(Set.of(new MTUserHeader("bob", Set.of()))), Optional.empty(), Optional.empty());
        waitFor(() -> rows(l.get(0)).equals(List.of("Beta", "Gamma")));
        // Double-clicking the first row, now Beta, opens Beta as a second page.
        click(onEdt(() -> find(l.get(0), JList.class).get(0)), 2);
        expect(List.of("Start", "Beta"), this::pages);
    }

    @Test
    void recentModelsAreSavedReadBackAndReopened() throws Exception {
        open(false, "u2;", false, "A DRAFT - - -", "B DRAFT - - -", "C DRAFT - - -");
        // Only u2, model C, is saved as recent at the start.
        expect(List.of("C"), () -> links("Recent models"));
        shell.open(store.getCurrentWorkspace().findModel("u0"));
        shell.open(store.getCurrentWorkspace().findModel("u1"));
        // Each opened model goes to the front: opening A and then B gives B, A, C.
        expect(List.of("B", "A", "C"), () -> links("Recent models"));

        // The listener count is taken before switching workspaces, so the check below shows that
        // reopening leaves no extra listener registered.
        int listeners = modelStoreListeners();
        MTRepositoryConnection archive = new MTRepositoryConnection(repo);
        // Archive holds no models, so its page is expected to show no recent models.
        archive.setWorkspaceID(3);
        reopen(archive);
        expect(List.of(), () -> links("Recent models"));
        reopen(new MTRepositoryConnection(repo));
        // Back in workspace 2, the saved list is newest first, with each uuid followed by ';'.
        assertEquals("u1;u0;u2;", repo.getProperty("2.recentModels"));
        assertEquals(listeners, modelStoreListeners());
        expect(List.of("B", "A", "C"), () -> links("Recent models"));
        // The store tells of the removal on this thread; the page repaints on the event thread only.
        Set<Thread> painters = Collections.synchronizedSet(new HashSet<>());
        // Records every thread that marks a region dirty while the removal below is handled.
        RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                painters.add(Thread.currentThread());
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        store.getCurrentWorkspace().removeModel(store.getCurrentWorkspace().findModel("u0"));
        expect(List.of("B", "C"), () -> links("Recent models"));
        // The default manager is restored before asserting, so a failing assertion cannot leave
        // the recorder installed.
        RepaintManager.setCurrentManager(null);
        assertFalse(painters.contains(Thread.currentThread()));
        clickLink("C");
        expect(List.of("Start", "C"), this::pages);
        // The panel's first button clears the recent list.
        onEdt(() -> find(panel("Recent models"), AbstractButton.class).get(0).doClick());
        waitFor(() -> links("Recent models").isEmpty());
    }

    static int modelStoreListeners() throws Exception {
        // f.get(null) works because the field is static, so the count covers listeners from every
        // store in the JVM.
        Field f = MTModelStore.class.getDeclaredField("LISTENERS");
        f.setAccessible(true);
        return ((List<?>) f.get(null)).size();
    }

    @Test
    void recentModelsKeepTheSixNewestWithoutDuplicates() throws Exception {
        String[] models = new String[9];
        for (int i = 0; i < 9; i++)
            models[i] = "M" + i + " DRAFT - - -";
        open(false, "u0;u1;u2;u3;u4;u5;u6;u7;", false, models);
        // Eight uuids are saved, but only the first six are shown.
        expect(List.of("M0", "M1", "M2", "M3", "M4", "M5"), () -> links("Recent models"));
        shell.open(store.getCurrentWorkspace().findModel("u8"));
        shell.open(store.getCurrentWorkspace().findModel("u0"));
        // Both model pages must be open beside the start page before the links are read.
        waitFor(() -> shell.getPages().size() == 3);
        // Still six entries, with M0 listed only once although it was already saved as recent.
        assertEquals(List.of("M8", "M0", "M1", "M2", "M3", "M4"), onEdt(() -> links("Recent models")));
    }

    @Test
    void publishingRecordsLocationsAndTheLatestThreeAreShown() throws Exception {
        open(false, "", false, "Alpha DRAFT - - -");
        // Four publications go to home/pub0 to pub3, each chosen in the chooser the Publish link
        // opens.
        for (int i = 0; i < 4; i++) {
            clickLink("Publish");
            choose(new File(home, "pub" + i));
        }
        // All four are recorded, one per line, while the panel shows only three.
        waitFor(() -> repo.getProperty("2.recentPublications").split("\n").length == 4);
        waitFor(() -> links("Recent publications").size() == 3);
        // The published index page lists the model's title.
        assertTrue(Files.readString(new File(home, "pub0/index.html").toPath()).contains("<li>Alpha</li>"));
        onEdt(() -> find(panel("Recent publications"), AbstractButton.class).get(0).doClick());
        waitFor(() -> links("Recent publications").isEmpty());
    }

    @Test
    void getStartedRunsItsActions() throws Exception {
        open(false, "", false, "Alpha DRAFT - - -", "Beta EDITABLE - - -");
        clickLink("Create a model");
        NewModelDialog dialog = await(NewModelDialog.class);
        AbstractButton ok = onEdt(() -> button(dialog, "OK"));
        JTextField name = onEdt(() -> find(dialog, JTextField.class).get(0));
        // A name of only spaces keeps OK disabled.
        assertFalse(onEdt(() -> {
            name.setText("  ");
            return ok.isEnabled();
        }));
        onEdt(() -> {
            name.setText("Delta");
            ok.doClick();
        });
        expect(List.of("Start", "Delta"), this::pages);
        // The new model's page content is a header in DRAFT state.
        assertEquals(WorkflowState.DRAFT, ((MTModelHeader) shell.getPages().get(1).getContent()).getWorkflowState());
        clickLink("Open a model");
        answer("Alpha");
        // Search takes two answers: the search text "bet", then the model Beta to open.
        clickLink("Search");
        answer("bet");
        answer("Beta");
        expect(List.of("Start", "Delta", "Alpha", "Beta"), this::pages);

        File file = new File(home, "models.txt");
        clickLink("Export");
        choose(file);
        waitFor(file::isFile);
        // Export writes one line per model: the type id and the title, separated by a tab.
        assertEquals(List.of("t1\tAlpha", "t1\tBeta", "t1\tDelta"), Files.readAllLines(file.toPath()));
        clickLink("Import");
        choose(file);
        // Importing the three lines adds three models, six in all.
        waitFor(() -> store.getCurrentWorkspace().getModels().size() == 6);
        assertEquals(WorkflowState.DRAFT, store.getCurrentWorkspace().getModels().get(4).getWorkflowState());
    }

    @Test
    void aLockedWorkspaceOffersNoNewModelOrImport() throws Exception {
        // No models; only the locked flag of workspace 2 is set.
        open(false, "", true);
        assertEquals(List.of("Open a model", "Search", "Publish", "Export"), onEdt(() -> links("Get started")));
    }

    @Test
    void helpPanelOpensShortcutsAndSupport() throws Exception {
        open(false, "", false);
        assertEquals(List.of("Help center", "Videos", "Courses", "FAQ", "Shortcuts", "Support"), onEdt(() -> links("Help and support")));
        clickLink("Shortcuts");
        ShortcutsDialog shortcuts = await(ShortcutsDialog.class);
        List<String> keys = onEdt(() -> find(shortcuts, JLabel.class).stream().map(JLabel::getText).toList());
        assertTrue(keys.contains("Create a model") && keys.contains("Ctrl+N"), keys.toString());
        press(shortcuts, "Close");
        clickLink("Support");
        SupportDialog support = await(SupportDialog.class);
        String info = onEdt(() -> find(support, JTextComponent.class).get(0).getText());
        // The support text must name the version and this test's home folder.
        assertTrue(info.contains("Version 1.0") && info.contains(home.getPath()), info);
    }

    @Test
    void newsFeedShowsItemTitlesAndAnUnreadableFeedIsEmptyAndLogged() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] rss = ("<rss version=\"2.0\"><channel><title>N</title><item><title>One</title><link>http://localhost/1</link>"
                + "</item><item><title>Two</title><link>http://localhost/2</link></item></channel></rss>").getBytes();
        // Serves a fixed two-item RSS document; any other path gets the server's default 404.
        server.createContext("/feed", x -> {
            x.sendResponseHeaders(200, rss.length);
            x.getResponseBody().write(rss);
            x.close();
        });
        server.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // RSSPanel's log records are captured in out; StreamHandler buffers, so each check flushes
        // before reading.
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        Logger log = Logger.getLogger(RSSPanel.class.getName());
        log.addHandler(handler);
        try {
            open(false, "", false);
            RSSPanel panel = await(RSSPanel.class);
            // The bundle's feed address has no server here: wait until that load has failed.
            waitFor(() -> {
                handler.flush();
                return out.toString().contains("/news/rss.xml");
            });
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            panel.load(new URL(base + "/feed"));
            expect(List.of("One", "Two"), () -> links(panel));
            // A missing feed must clear the earlier items and log the failing address.
            panel.load(new URL(base + "/missing"));
            waitFor(() -> {
                handler.flush();
                return links(panel).isEmpty() && out.toString().contains(base + "/missing");
            });
        } finally {
            // Runs even when the test fails, so neither the handler nor the server carries over
            // into later tests.
            log.removeHandler(handler);
            server.stop(0);
        }
    }

    @Test
    void topPanelShowsTheLogoAndVersion() throws Exception {
        open(false, "", false);
        List<JLabel> labels = onEdt(() -> find(page(), JLabel.class));
        // The logo is recognised as a label whose icon is 48 pixels wide.
        assertTrue(labels.stream().anyMatch(l -> l.getIcon() != null && l.getIcon().getIconWidth() == 48));
        assertTrue(labels.stream().anyMatch(l -> "Version 1.0".equals(l.getText())));
    }
}
