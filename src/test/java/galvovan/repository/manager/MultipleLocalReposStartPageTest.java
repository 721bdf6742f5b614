package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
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
        onEdt(() -> { Arrays.stream(Window.getWindows()).forEach(Window::dispose); return null; });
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
        File server = new File(home, "server");
        server.mkdirs();
        Files.writeString(new File(server, "users.properties").toPath(), "alice=ACCEPT_DRAFTS\n");
        RepositoryManager m = start("server.folder", server.getPath(), "server.name", "Team", "server.user", "alice");
        assertEquals("Team", m.getViews().get(1).getTitle());
        assertEquals(1, find(m, ServerMultipleRepositoryDashboard.class).size());
        recent(m);
        click(m, "Create repository");
        AbstractButton local = waitFor(() -> onEdt(() -> Arrays.stream(Window.getWindows())
                .flatMap(w -> find(w, AbstractButton.class).stream())
                .filter(b -> b.isShowing() && b.getText().equals("Local")).findFirst().orElse(null)));
        answer("Made", "OK");
        onEdt(() -> { local.doClick(); return null; });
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
        onEdt(() -> { Arrays.stream(m.getWindowListeners()).forEach(l -> l.windowClosing(new WindowEvent(m, WindowEvent.WINDOW_CLOSING))); return null; });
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
        waitFor(() -> onEdt(() -> ((Window) Application.getShell().get()).isShowing()));
        onEdt(() -> { find(restarted, AbstractButton.class).stream().filter(b -> b.getAction() != null
                && "Clear list".equals(b.getAction().getValue(Action.NAME))).forEach(AbstractButton::doClick); return null; });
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
        onEdt(() -> { tree.setSelectionRow(0); return null; });
        answer("Z", "OK");
        press(view, "Rename");
        assertEquals(List.of("B", "Z"), recent(m));
        onEdt(() -> { tree.setSelectionRow(1); return null; });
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
        Window shortcuts = waitFor(() -> onEdt(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof ShortcutsDialog && w.isShowing()).findFirst().orElse(null)));
        onEdt(() -> { shortcuts.dispose(); return null; });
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
        return MTRepository.list(new File(home, "repositories")).stream().map(MTRepository::getTitle).collect(Collectors.toList());
    }

    private static void open(RepositoryManager m, String name) throws Exception {
        onEdt(() -> { m.openRepository("[local]", name); return null; });
    }

    /** The entries of the start page's recent list, once it has loaded. */
    private static List<String> recent(RepositoryManager m) throws Exception {
        return waitFor(() -> onEdt(() -> {
            List<String> texts = texts(m, UIHyperlinkLabel.class);
            int first = texts.indexOf("Create repository");
            return first < 0 ? null : texts.subList(first + 1, texts.indexOf("Help center"));
        }));
    }

    private static void click(Container c, String text) throws Exception {
        onEdt(() -> { clickNow(c, text); return null; });
    }

    private static void clickNow(Container c, String text) {
        UIHyperlinkLabel label = find(c, UIHyperlinkLabel.class).stream().filter(l -> l.getText().equals(text)).findFirst().orElseThrow();
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    private static void press(Container c, String text) throws Exception {
        onEdt(() -> { find(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow().doClick(); return null; });
    }

    /** Answers the next dialog: types the text, if any, and presses the button. */
    private static void answer(String text, String button) {
        new Thread(() -> {
            try {
                JDialog dialog = waitFor(() -> onEdt(() -> Arrays.stream(Window.getWindows())
                        .filter(w -> w instanceof JDialog && w.isShowing()).map(w -> (JDialog) w).findFirst().orElse(null)));
                if (text != null) {
                    onEdt(() -> { find(dialog, JTextField.class).get(0).setText(text); return null; });
                }
                press(dialog, button);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    private static List<String> texts(Container c, Class<? extends JLabel> type) {
        return find(c, type).stream().map(JLabel::getText).collect(Collectors.toList());
    }

    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    /** The first result neither null nor false, within ten seconds. */
    private static <T> T waitFor(Callable<T> c) throws Exception {
        for (int i = 0; i < 100; i++) {
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
