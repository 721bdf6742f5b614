/*
 * Starts the program in a fixed order. URLS.install() runs first, then the extension framework
 * starts on a new store and the Features service is registered. Next come the local repository
 * model and, only when server.folder is set, an MTServer. The shell and the repository manager
 * window are built together on the event thread. Only after the window is showing, and only when
 * multiple local repositories are off, does the lite repository connect asynchronously. The frame,
 * the shell lookup and the version stay reachable statically.
 */
package galvovan;

import galvovan.repository.manager.LocalSingleRepositoryDataSource;
import galvovan.repository.manager.RepositoryManager;
import galvovan.repository.manager.RepositorySourceModel;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.swing.JFrame;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.concurrent.Exceptions;

/**
 * The program's start and what its parts ask of it.
 */
public class Application {

    /**
     * The empty default keeps startsWith from failing when os.name is unset; both flags are fixed
     * at class load.
     */
    public static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
    public static final boolean MAC_OS_X = System.getProperty("os.name", "").startsWith("Mac");

    /**
     * Shown by the start page as major.minor, so this reads "Version 1.0".
     */
    private static final Version VERSION = new Version(1, 0);
    /**
     * Assigned inside start() on the event thread; null before that.
     */
    private static JFrame mainFrame;

    public static void main(String[] args) throws InterruptedException, InvocationTargetException {
        start();
    }

    /**
     * Starts the framework and its services and shows the repository manager. Without multiple
     * local repositories it opens the Lite Local Repository straight away.
     */
    public static void start() throws InterruptedException, InvocationTargetException {
        URLS.install();
        MTStore store = new MTStore();
        // Started before any service is registered; Features is registered next so the
        // RepositoryManager constructor and the check below can fetch it.
        ExtensionFramework.start(store);
        Features features = new Features();
        ExtensionFramework.registerService(Features.class, features);
        // With no galvovan.home set this is ~/.galvovan/repositories.
        RepositorySourceModel localModel = new RepositorySourceModel(new File(ApplicationProperties.getHome(), "repositories"));
        MTServer server = null;
        String folder = ApplicationProperties.getProperty("server.folder");
        // The server view exists only when server.folder is set; without server.name the folder's
        // last path element is used, so a folder /data/models gives the name "models".
        if (folder != null) {
            File serverFolder = new File(folder);
            String name = ApplicationProperties.getProperty("server.name");
            server = new MTServer(name != null ? name : serverFolder.getName(), serverFolder, ApplicationProperties.getProperty("server.url"),
                    ApplicationProperties.getProperty("server.user"), localModel.loadConfigurationContent(RepositorySourceModel.DEFAULT_CONFIGURATION));
        }
        // The lambda needs an effectively final copy of the reassigned local.
        MTServer finalServer = server;
        // invokeAndWait blocks until the window is visible, so mainFrame is set before the lite
        // connection starts; an exception in the block surfaces as InvocationTargetException.
        EventQueue.invokeAndWait(() -> {
            ExtensionFramework.registerService(Shell.class, new ShellImpl(store));
            mainFrame = new RepositoryManager(localModel, finalServer);
            mainFrame.setVisible(true);
        });
        if (!features.isMultipleLocalReposEnabled()) {
            // A failed connection is rethrown on the event thread; a null exception means success
            // and nothing happens.
            new LocalSingleRepositoryDataSource(localModel).connectToLiteRepositoryAsync()
                    .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
        }
    }

    public static JFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * The shell registered with the extension framework, if any.
     */
    public static Optional<Shell> getShell() {
        // A missing Shell service gives Optional.empty() instead of null.
        return Optional.ofNullable(ExtensionFramework.getService(Shell.class));
    }

    public static Version getVersion() {
        return VERSION;
    }
}
