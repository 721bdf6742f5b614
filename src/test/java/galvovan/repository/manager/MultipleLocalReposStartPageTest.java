package galvovan.repository.manager;

import static galvovan.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.gui.SupportDialog;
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
        forgetSettings();
    }

    @AfterEach
    void tearDown() throws Exception {
        disposeWindows();
        forgetSettings();
    }

    /** The settings are read again from the file on next use, as by a new start. */
    private static void forgetSettings() throws Exception {
        Field f = ApplicationProperties.class.getDeclaredField("properties");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    void startsWithStartPageAndLocalView() throws Exception {
        RepositoryManager m = start();
        assertTrue(onEdt(m::isShowing));
        assertEquals("Local", m.getViews().get(0).getTitle());
        assertEquals(1, find(m, MultipleLocalReposStartPage.class).size());
        assertTrue(texts(m, JLabel.class).containsAll(List.of("Version 1.0", "News", "Recent repositories")));
    }

    @Test
    void serverViewShowsTheChosenDashboardAndCreateOffersAMenu() throws Exception {
        File server = write(new File(home, "server"), "users.properties", "alice=ACCEPT_DRAFTS\n");
        RepositoryManager m = start("server.folder", server.getPath(), "server.name", "Team", "server.user", "alice");
        assertEquals("Team", m.getViews().get(1).getTitle());
        assertEquals(1, find(m, ServerMultipleRepositoryDashboard.class).size());
        recent(m);
        click(m, "Create repository");
        AbstractButton local = waitFor(() -> Arrays.stream(Window.getWindows())
                .flatMap(w -> find(w, AbstractButton.class, "Local").stream()).filter(AbstractButton::isShowing).findFirst().orElse(null));
        answer("Made", "OK");
        onEdt(() -> local.doClick());
        assertEquals(List.of("Made"), localTitles());
        m = start("features.remoteRepos", "false");
        assertEquals(1, find(m, ServerSingleRepositoryDashboard.class).size());
    }

    @Test
    void recentListKeepsThreeNewestWithoutRepeatsOrDrafts() throws Exception {
        List.of("A", "B", "C", "D").forEach(t -> repository(t, false));
        repository("E", true);
        RepositoryManager m = start();
        recent(m);
        for (String name : List.of("A", "B", "C", "A")) {
            open(m, name);
        }
        assertEquals(List.of("C", "B", "A"), recent(m));
        open(m, "D");
        open(m, "E");
        assertEquals(List.of("D", "C", "B"), recent(m));
    }

    @Test
    void recentListIsSavedOnCloseReopensAndClears() throws Exception {
        repository("A", false);
        repository("B", false);
        RepositoryManager m = start();
        recent(m);
        open(m, "A");
        open(m, "B");
        onEdt(() -> Arrays.stream(m.getWindowListeners()).forEach(l -> l.windowClosing(new WindowEvent(m, WindowEvent.WINDOW_CLOSING))));
        Properties saved = new Properties();
        try (FileReader r = new FileReader(new File(home, "application.properties"))) {
            saved.load(r);
        }
        assertEquals("[local];B#[local];A#", saved.getProperty("recentRepositories"));

        forgetSettings();
        RepositoryManager restarted = start();
        assertEquals(List.of("B", "A"), recent(restarted));
        click(restarted, "A");
        assertEquals("A", ExtensionFramework.getStore().getRepositoryConnection().getRepository().getTitle());
        waitFor(() -> ((Window) Application.getShell().get()).isShowing());
        onEdt(() -> find(restarted, AbstractButton.class).stream().filter(b -> b.getAction() != null
                && "Clear list".equals(b.getAction().getValue(Action.NAME))).forEach(AbstractButton::doClick));
        assertEquals(List.of(), recent(restarted));
    }

    @Test
    void renameAndRemoveInLocalViewUpdateTheList() throws Exception {
        repository("A", false);
        repository("B", false);
        RepositoryManager m = start();
        recent(m);
        open(m, "A");
        open(m, "B");
        RepositorySourceView view = m.getViews().get(0);
        JTree tree = find(view, JTree.class).get(0);
        onEdt(() -> tree.setSelectionRow(0));
        answer("Z", "OK");
        press(view, "Rename");
        assertEquals(List.of("B", "Z"), recent(m));
        onEdt(() -> tree.setSelectionRow(1));
        answer(null, "Remove");
        press(view, "Remove");
        assertEquals(List.of("Z"), recent(m));
        assertEquals(List.of("Z"), localTitles());
    }

    @Test
    void createRepositoryWithOneViewAsksTheName() throws Exception {
        RepositoryManager m = start();
        recent(m);
        answer("New", "OK");
        click(m, "Create repository");
        assertEquals(List.of("New"), localTitles());
    }

    @Test
    void shortcutsAndSupportOpenTheirDialogs() throws Exception {
        RepositoryManager m = start();
        recent(m);
        SwingUtilities.invokeLater(() -> clickNow(m, "Shortcuts"));
        onEdt(awaitWindow(ShortcutsDialog.class)::dispose);
        click(m, "Support");
        assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof SupportDialog && w.isShowing())));
    }

    @Test
    void singleLocalRepositoryModeOpensTheLiteRepository() throws Exception {
        for (int run = 0; run < 2; run++) {
            forgetSettings();
            RepositoryManager m = start("features.multipleLocalRepos", "false");
            assertTrue(find(m, MultipleLocalReposStartPage.class).isEmpty());
            waitFor(() -> ExtensionFramework.getStore().getRepositoryConnection() != null);
            assertEquals("Lite Local Repository", ExtensionFramework.getStore().getRepositoryConnection().getRepository().getTitle());
            assertEquals(List.of("Lite Local Repository"), localTitles());
        }
    }

    private RepositoryManager start(String... settings) throws Exception {
        for (int i = 0; i < settings.length; i += 2) {
            ApplicationProperties.setProperty(settings[i], settings[i + 1]);
        }
        Application.start();
        return (RepositoryManager) Application.getMainFrame();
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
            int first = texts.indexOf("Create repository");
            return first < 0 ? null : texts.subList(first + 1, texts.indexOf("Help center"));
        });
    }

    private static void click(Container c, String text) throws Exception {
        onEdt(() -> clickNow(c, text));
    }

    private static void clickNow(Container c, String text) {
        dispatchMouse(find(c, UIHyperlinkLabel.class, text).get(0), MouseEvent.MOUSE_CLICKED, 1, 1, 1);
    }

    /** Answers the next dialog: types the text, if any, and presses the button. */
    private static void answer(String text, String button) {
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
