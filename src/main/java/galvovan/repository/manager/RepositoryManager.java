package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.features.Features;

/**
 * The main window: the start page and one tab per source of repositories.
 */
public class RepositoryManager extends JFrame {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<RepositorySourceView> views = new ArrayList<>();
    private final AbstractStartPage startPage;

    /**
     * @param server the server of the server view, or null for none
     */
    public RepositoryManager(RepositorySourceModel localModel, MTServer server) {
        super(langBundle.getString("RepositoryManager.title"));
        startPage = ExtensionFramework.getService(Features.class).isMultipleLocalReposEnabled() ? new MultipleLocalReposStartPage(this) : null;
        if (startPage != null) {
            tabs.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
        }
        views.add(new RepositorySourceView.Local(this, localModel));
        if (server != null) {
            views.add(new RepositorySourceView.Remote(this, ExtensionFramework.getStore(), server));
        }
        views.forEach(view -> tabs.addTab(view.getTitle(), view));
        add(tabs);
        // The open repository closes, so its pages save, and the start page saves its recent
        // list before the program exits.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                ExtensionFramework.getStore().setDataSourceConnection(null);
                if (startPage != null) {
                    startPage.dispose();
                }
            }
        });
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1100, 750);
        setLocationRelativeTo(null);
    }

    public List<RepositorySourceView> getViews() {
        return views;
    }

    /**
     * Opens the repository of that title in the view of that source ("[local]" or a server name).
     */
    public void openRepository(String source, String name) {
        for (RepositorySourceView view : views) {
            if (view.getSource().equals(source)) {
                MTRepositoryConnection connection = view.getModel().getRepositoryByName(name);
                if (connection != null) {
                    ExtensionFramework.getStore().setDataSourceConnection(connection);
                }
                return;
            }
        }
    }

    /**
     * Asks the name and creates the repository in the view's source with the default
     * configuration.
     */
    public void createRepository(RepositorySourceView view) {
        String name = JOptionPane.showInputDialog(this, langBundle.getString("RepositoryManager.newRepository"));
        if (name != null && !name.isBlank()) {
            RepositorySourceModel model = view.getModel();
            model.createRepository(model.getRootNode(), name.trim(), false, model.loadConfigurationContent(RepositorySourceModel.DEFAULT_CONFIGURATION));
            tabs.setSelectedComponent(view);
        }
    }

    void repositoryRenamed(Server source, String oldName, String newName) {
        if (startPage != null) {
            startPage.repositoryRenamed(source, oldName, newName);
        }
    }

    void repositoryRemoved(Server source, String name) {
        if (startPage != null) {
            startPage.repositoryRemoved(source, name);
        }
    }
}
