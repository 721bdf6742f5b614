package se.pelrabex.mt.shell.binder;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import galvovan.ShortcutsDialog;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.gui.SupportDialog;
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
        ExtensionFramework.start(store = new MTStore());
        ExtensionFramework.registerService(Features.class, new Features());
        ExtensionFramework.registerService(Shell.class, shell = edt(() -> new ShellImpl(store)));
    }

    @AfterEach
    void stop() throws Exception {
        store.setDataSourceConnection(null);
        run(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    }

    /**
     * Writes and opens a repository whose models (uuids u0, u1, ...) are "title STATE maintainers
     * reviewers approvers" ("-": none).
     */
    void open(boolean remote, String recentModels, boolean locked, String... models) throws Exception {
        StringBuilder f = new StringBuilder("title=Repo\nconfiguration=t1=Process\nworkspace.2.title=Default\n"
                + "workspace.2.locked=" + locked + "\nproperty.recentModels=" + recentModels + "\n");
        String[] keys = {"title", "state", "maintainers", "reviewers", "approvers"};
        for (int i = 0; i < models.length; i++) {
            String k = "model." + (10 + i) + ".";
            f.append(k + "uuid=u" + i + "\n" + k + "type=t1\n" + k + "workspace=2\n");
            for (int j = 0; j < 5; j++)
                f.append(k + keys[j] + "=" + models[i].replace("-", "").split(" ", -1)[j] + "\n");
        }
        File folder = new File(home, "server");
        folder.mkdirs();
        repo = new MTRepository(Files.writeString(new File(folder, "1.properties").toPath(), f).toFile());
        reopen(remote ? new MTServerRepositoryConnection(new MTServer("srv", folder, "http://localhost:1", "alice", ""), repo)
                : new MTRepositoryConnection(repo));
    }

    void reopen(MTRepositoryConnection conn) throws Exception {
        Object old = shell.getPages().isEmpty() ? null : page();
        store.setDataSourceConnection(conn);
        waitFor(() -> shell.getPages().size() == 1 && page() != old);
    }

    WorkspaceStartPage page() {
        return (WorkspaceStartPage) shell.getPages().get(0);
    }

    List<String> pages() {
        return shell.getPages().stream().map(p -> p.getTitle()).collect(Collectors.toList());
    }

    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    static void run(Runnable r) throws Exception {
        edt(() -> {
            r.run();
            return null;
        });
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 200 && !edt(c); i++)
            Thread.sleep(50);
        assertTrue(edt(c));
    }

    static <T> List<T> all(Component c, Class<T> type) {
        List<T> r = new ArrayList<>();
        if (type.isInstance(c))
            r.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                r.addAll(all(child, type));
        return r;
    }

    static String title(Component panel) {
        return all(panel, JLabel.class).get(0).getText();
    }

    UIDashboardPanel panel(String title) {
        return all(page(), UIDashboardPanel.class).stream().filter(p -> title(p).equals(title)).findFirst().get();
    }

    static List<String> links(Component c) {
        return all(c, UIHyperlinkLabel.class).stream().filter(Component::isVisible).map(JLabel::getText)
                .collect(Collectors.toList());
    }

    List<String> links(String panel) {
        return links(panel(panel));
    }

    static List<String> rows(UIDashboardEditableList<?> list) {
        return list.getElements().stream().map(m -> ((MTModelHeader) m).getTitle()).collect(Collectors.toList());
    }

    /** Clicks at (1, 1), in a list its first row. */
    static void click(Component c, int count) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false)));
    }

    void clickLink(String text) throws Exception {
        click(edt(() -> all(page(), UIHyperlinkLabel.class).stream().filter(l -> l.getText().equals(text)).findFirst().get()), 1);
    }

    static AbstractButton button(Component c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static <T> T await(Class<T> type) throws Exception {
        waitFor(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w.isShowing() && !all(w, type).isEmpty()));
        return edt(() -> List.of(Window.getWindows()).stream().filter(Window::isShowing)
                .flatMap(w -> all(w, type).stream()).findFirst().get());
    }

    static void choose(File file) throws Exception {
        JFileChooser fc = await(JFileChooser.class);
        run(() -> {
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Answers an input dialog with the text or choice, then OK. */
    static void answer(String value) throws Exception {
        JOptionPane pane = await(JOptionPane.class);
        run(() -> {
            all(pane, JComboBox.class).forEach(c -> {
                for (int i = 0; i < c.getItemCount(); i++)
                    if (c.getItemAt(i).toString().equals(value))
                        c.setSelectedIndex(i);
            });
            all(pane, JTextField.class).forEach(t -> t.setText(value));
            button(pane, UIManager.getString("OptionPane.okButtonText")).doClick();
        });
    }

    @Test
    void workflowListsFollowRolesStatesAndChanges() throws Exception {
        open(true, "", false, "Beta EDITABLE alice - -", "Alpha DRAFT alice - -", "Rev UNDER_REVIEW bob alice -",
                "App UNDER_APPROVAL bob - alice", "Done APPROVED bob alice alice", "Wait UNDER_REVIEW bob - alice");
        List<UIDashboardEditableList> l = edt(() -> all(page(), UIDashboardEditableList.class));
        waitFor(() -> rows(l.get(0)).equals(List.of("Alpha", "Beta")) && rows(l.get(1)).equals(List.of("App", "Rev")));
        assertEquals(List.of("App", "Done", "Rev", "Wait"), rows(l.get(2)));
        assertEquals("For review/approval", title(l.get(1)));
        assertEquals("Reviewed/approved by me", title(l.get(2)));

        store.getCurrentWorkspace().createModel(new ModelType("t1", "P"), "Gamma", WorkflowState.NEW, store.getCurrentUser());
        waitFor(() -> rows(l.get(0)).equals(List.of("Alpha", "Beta", "Gamma")));
        store.getServer().acceptDraft(11, Optional.of(Set.of(new MTUserHeader("bob", Set.of()))), Optional.empty(), Optional.empty());
        waitFor(() -> rows(l.get(0)).equals(List.of("Beta", "Gamma")));
        click(edt(() -> all(l.get(0), JList.class).get(0)), 2);
        waitFor(() -> pages().equals(List.of("Start", "Beta")));
    }

    @Test
    void recentModelsAreSavedReadBackAndReopened() throws Exception {
        open(false, "u2;", false, "A DRAFT - - -", "B DRAFT - - -", "C DRAFT - - -");
        waitFor(() -> links("Recent models").equals(List.of("C")));
        shell.open(store.getCurrentWorkspace().findModel("u0"));
        shell.open(store.getCurrentWorkspace().findModel("u1"));
        waitFor(() -> links("Recent models").equals(List.of("B", "A", "C")));

        reopen(new MTRepositoryConnection(repo));
        assertEquals("u1;u0;u2;", repo.getProperty("recentModels"));
        waitFor(() -> links("Recent models").equals(List.of("B", "A", "C")));
        store.getCurrentWorkspace().removeModel(store.getCurrentWorkspace().findModel("u0"));
        waitFor(() -> links("Recent models").equals(List.of("B", "C")));
        clickLink("C");
        waitFor(() -> pages().equals(List.of("Start", "C")));
        run(() -> all(panel("Recent models"), AbstractButton.class).get(0).doClick());
        waitFor(() -> links("Recent models").isEmpty());
    }

    @Test
    void recentModelsKeepTheSixNewestWithoutDuplicates() throws Exception {
        String[] models = new String[9];
        for (int i = 0; i < 9; i++)
            models[i] = "M" + i + " DRAFT - - -";
        open(false, "u0;u1;u2;u3;u4;u5;u6;u7;", false, models);
        waitFor(() -> links("Recent models").equals(List.of("M0", "M1", "M2", "M3", "M4", "M5")));
        shell.open(store.getCurrentWorkspace().findModel("u8"));
        shell.open(store.getCurrentWorkspace().findModel("u0"));
        waitFor(() -> shell.getPages().size() == 3);
        assertEquals(List.of("M8", "M0", "M1", "M2", "M3", "M4"), edt(() -> links("Recent models")));
    }

    @Test
    void publishingRecordsLocationsAndTheLatestThreeAreShown() throws Exception {
        open(false, "", false, "Alpha DRAFT - - -");
        for (int i = 0; i < 4; i++) {
            clickLink("Publish");
            choose(new File(home, "pub" + i));
        }
        waitFor(() -> repo.getProperty("recentPublications").split("\n").length == 4);
        waitFor(() -> links("Recent publications").size() == 3);
        assertTrue(Files.readString(new File(home, "pub0/index.html").toPath()).contains("<li>Alpha</li>"));
        run(() -> all(panel("Recent publications"), AbstractButton.class).get(0).doClick());
        waitFor(() -> links("Recent publications").isEmpty());
    }

    @Test
    void getStartedRunsItsActions() throws Exception {
        open(false, "", false, "Alpha DRAFT - - -", "Beta EDITABLE - - -");
        clickLink("Create a model");
        NewModelDialog dialog = await(NewModelDialog.class);
        AbstractButton ok = edt(() -> button(dialog, "OK"));
        JTextField name = edt(() -> all(dialog, JTextField.class).get(0));
        assertFalse(edt(() -> {
            name.setText("  ");
            return ok.isEnabled();
        }));
        run(() -> {
            name.setText("Delta");
            ok.doClick();
        });
        waitFor(() -> pages().equals(List.of("Start", "Delta")));
        assertEquals(WorkflowState.DRAFT, ((MTModelHeader) shell.getPages().get(1).getContent()).getWorkflowState());
        clickLink("Open a model");
        answer("Alpha");
        clickLink("Search");
        answer("bet");
        answer("Beta");
        waitFor(() -> pages().equals(List.of("Start", "Delta", "Alpha", "Beta")));

        File file = new File(home, "models.txt");
        clickLink("Export");
        choose(file);
        waitFor(file::isFile);
        assertEquals(List.of("t1\tAlpha", "t1\tBeta", "t1\tDelta"), Files.readAllLines(file.toPath()));
        clickLink("Import");
        choose(file);
        waitFor(() -> store.getCurrentWorkspace().getModels().size() == 6);
        assertEquals(WorkflowState.DRAFT, store.getCurrentWorkspace().getModels().get(4).getWorkflowState());
    }

    @Test
    void aLockedWorkspaceOffersNoNewModelOrImport() throws Exception {
        open(false, "", true);
        assertEquals(List.of("Open a model", "Search", "Publish", "Export"), edt(() -> links("Get started")));
    }

    @Test
    void helpPanelOpensShortcutsAndSupport() throws Exception {
        open(false, "", false);
        assertEquals(List.of("Help center", "Videos", "Courses", "FAQ", "Shortcuts", "Support"), edt(() -> links("Help and support")));
        clickLink("Shortcuts");
        ShortcutsDialog shortcuts = await(ShortcutsDialog.class);
        List<String> keys = edt(() -> all(shortcuts, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList()));
        assertTrue(keys.contains("Create a model") && keys.contains("Ctrl+N"), keys.toString());
        run(() -> button(shortcuts, "Close").doClick());
        clickLink("Support");
        SupportDialog support = await(SupportDialog.class);
        String info = edt(() -> all(support, JTextComponent.class).get(0).getText());
        assertTrue(info.contains("Version 1.0") && info.contains(home.getPath()), info);
    }

    @Test
    void newsFeedShowsItemTitlesAndAnUnreadableFeedIsEmptyAndLogged() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] rss = ("<rss version=\"2.0\"><channel><title>N</title><item><title>One</title><link>http://localhost/1</link>"
                + "</item><item><title>Two</title><link>http://localhost/2</link></item></channel></rss>").getBytes();
        server.createContext("/feed", x -> {
            x.sendResponseHeaders(200, rss.length);
            x.getResponseBody().write(rss);
            x.close();
        });
        server.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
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
            waitFor(() -> links(panel).equals(List.of("One", "Two")));
            panel.load(new URL(base + "/missing"));
            waitFor(() -> {
                handler.flush();
                return links(panel).isEmpty() && out.toString().contains(base + "/missing");
            });
        } finally {
            log.removeHandler(handler);
            server.stop(0);
        }
    }

    @Test
    void topPanelShowsTheLogoAndVersion() throws Exception {
        open(false, "", false);
        List<JLabel> labels = edt(() -> all(page(), JLabel.class));
        assertTrue(labels.stream().anyMatch(l -> l.getIcon() != null && l.getIcon().getIconWidth() == 48));
        assertTrue(labels.stream().anyMatch(l -> "Version 1.0".equals(l.getText())));
    }
}
