package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

import javax.swing.*;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.*;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;

/** What the Swing tests share: the component tree, the event thread, waiting and server folders. */
public final class SwingTestSupport {

    private SwingTestSupport() {
    }

    /** Starts the program as main does, on the settings (name, value, ...) over those in galvovan.home. */
    public static RepositoryManager startApplication(String... settings) throws Exception {
        forgetSettings();
        for (int i = 0; i < settings.length; i += 2) {
            ApplicationProperties.setProperty(settings[i], settings[i + 1]);
        }
        Application.start();
        return (RepositoryManager) Application.getMainFrame();
    }

    /** The settings are read again from the file on next use, as by a new start. */
    public static void forgetSettings() throws Exception {
        Field f = ApplicationProperties.class.getDeclaredField("properties");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The view of the manager's source at that index, its tab selected. */
    public static <T> T showView(RepositoryManager m, int index, Class<T> content) throws Exception {
        return onEdt(() -> {
            find(m, JTabbedPane.class).get(0).setSelectedComponent(m.getViews().get(index));
            return find(m, content).get(0);
        });
    }

    /** Starts the framework on the store with the features and a new shell, which it returns. */
    public static ShellImpl startShell(MTStore store) throws Exception {
        ExtensionFramework.start(store);
        ExtensionFramework.registerService(Features.class, new Features());
        ShellImpl shell = onEdt(() -> new ShellImpl(store));
        ExtensionFramework.registerService(Shell.class, shell);
        return shell;
    }

    /** The titles of the models open in the shell. */
    public static List<String> openedModels(ShellImpl shell) {
        return shell.getPages().stream().map(p -> p.getContent()).filter(c -> c instanceof MTModelHeader)
                .map(c -> ((MTModelHeader) c).getTitle()).toList();
    }

    /** Writes the files (name, content, name, content, ...) into the folder, made if missing, and returns it. */
    public static File write(File folder, String... namesAndContents) throws Exception {
        folder.mkdirs();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.writeString(new File(folder, namesAndContents[i]).toPath(), namesAndContents[i + 1]);
        }
        return folder;
    }

    /** The lines of a process model in a server repository file; more holds further "key=value" lines. */
    public static String modelLines(long id, String title, long workspace, String state, String more) {
        return ("uuid=uuid-" + id + "\ntitle=" + title + "\ntype=process\nworkspace=" + workspace + "\nstate=" + state + "\n" + more + "\n")
                .replaceAll("(?m)^(?=.)", "model." + id + ".");
    }

    /** The components of that type under root, root included, in tree order. */
    public static <T> List<T> find(Component root, Class<T> type) {
        return find(root, type, null);
    }

    /** The components of that type under root, in tree order, whose label or button text (if given) matches. */
    public static <T> List<T> find(Component root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (text == null || text.equals(root instanceof JLabel ? ((JLabel) root).getText()
                : root instanceof AbstractButton ? ((AbstractButton) root).getText() : null))) {
            found.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                found.addAll(find(c, type, text));
            }
        }
        return found;
    }

    /** The text of the key in the language bundle. */
    public static String text(String key) {
        return Babel.getInstance().getLanguageBundle().getString(key);
    }

    /** Dispatches a mouse event of that id at (x, y) to the component. */
    public static void dispatchMouse(Component c, int id, int x, int y, int count) {
        c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, count, false));
    }

    /** Clicks the button with that text on the event thread. */
    public static void press(Component c, String text) throws Exception {
        onEdt(() -> find(c, AbstractButton.class, text).get(0).doClick());
    }

    /** Runs the work on the event thread and waits for it. */
    public static void onEdt(Runnable work) throws Exception {
        onEdt(() -> {
            work.run();
            return null;
        });
    }

    /** Calls the work on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    /** Polls the value on the event thread for up to ten seconds, then asserts it. */
    public static void expect(Object expected, Callable<?> actual) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!expected.equals(onEdt(actual)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, onEdt(actual));
    }

    /** The first result on the event thread that is neither null nor false, within ten seconds. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        for (T t = onEdt(condition); System.currentTimeMillis() < end; t = onEdt(condition)) {
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The one showing window that is or holds a component of that type. */
    public static Window awaitWindow(Class<?> content) throws Exception {
        Callable<List<Window>> showing = () -> Stream.of(Window.getWindows())
                .filter(w -> w.isShowing() && !find(w, content).isEmpty()).toList();
        expect(1, () -> showing.call().size());
        return onEdt(showing).get(0);
    }

    /** The first component of that type in the one showing window holding one. */
    public static <T> T await(Class<T> type) throws Exception {
        Window window = awaitWindow(type);
        return onEdt(() -> find(window, type).get(0));
    }

    /** Disposes every window. */
    public static void disposeWindows() throws Exception {
        onEdt(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
    }
}
