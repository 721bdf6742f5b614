/*
 * Each tab pairs a RepositorySourceModel with the RepositoryManager. Local shows the model's tree
 * with buttons acting on the selected repository. Remote shows a server dashboard over a
 * ServerRepositorySourceModel. A repository opens when its connection goes to the store's
 * setDataSourceConnection. Rename and remove change the model, which re-lists the folder, and then
 * notify the manager so the start page can follow. getSource is the key
 * RepositoryManager.openRepository matches views by.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.features.Features;
import se.pelrabex.mt.ui.dialog.RemoveDialog;

/**
 * A tab of the repository manager showing one source of repositories: the local folder or a
 * server.
 */
public abstract class RepositorySourceView extends JPanel {

    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    protected final RepositoryManager manager;
    /**
     * Private, so subclasses reach it through getModel; Remote casts it back to
     * ServerRepositorySourceModel.
     */
    private final RepositorySourceModel model;

    RepositorySourceView(RepositoryManager manager, RepositorySourceModel model) {
        super(new BorderLayout());
        this.manager = manager;
        this.model = model;
    }

    public abstract String getTitle();

    /**
     * "[local]", or the name of the server.
     */
    abstract String getSource();

    RepositorySourceModel getModel() {
        return model;
    }

    /**
     * The local repositories as a tree, with open, create, rename and remove.
     */
    static class Local extends RepositorySourceView {

        private final JTree tree;

        Local(RepositoryManager manager, RepositorySourceModel model) {
            super(manager, model);
            // The tree shares the model, so each reload's treeStructureChanged redraws it.
            tree = new JTree(model);
            // With the root hidden, the repositories, which are the root's children, show as the
            // top rows.
            tree.setRootVisible(false);
            tree.setShowsRootHandles(false);
            tree.setCellRenderer(new DefaultTreeCellRenderer() {
                @Override
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    // Repository nodes show their title; the root node keeps the default
                    // rendering.
                    Object o = ((DefaultMutableTreeNode) value).getUserObject();
                    return super.getTreeCellRendererComponent(tree, o instanceof MTRepository ? ((MTRepository) o).getTitle() : value,
                            selected, expanded, leaf, row, hasFocus);
                }
            });
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
            // Opening finds the repository by id in a fresh listing and connects through the
            // model, so it goes through the model's connectTo.
            buttons.add(button("open", r -> ExtensionFramework.getStore().setDataSourceConnection(model.getRepositoryById(r.getID()))));
            JButton create = new JButton(langBundle.getString("RepositorySourceView.create"));
            // Create is not built with button(), so it works with nothing selected.
            create.addActionListener(e -> manager.createRepository(this));
            buttons.add(create);
            buttons.add(button("rename", this::rename));
            buttons.add(button("remove", this::remove));
            add(new JScrollPane(tree), BorderLayout.CENTER);
            add(buttons, BorderLayout.SOUTH);
            // Fills the tree, which is empty until this first reload; off the event thread the
            // rebuild is deferred.
            model.reload();
        }

        /**
         * A button that runs the action on the selected repository, if one is selected.
         */
        private JButton button(String key, Consumer<MTRepository> action) {
            JButton button = new JButton(langBundle.getString("RepositorySourceView." + key));
            button.addActionListener(e -> {
                // getLastSelectedPathComponent is null with no selection, so the instanceof check
                // makes the click do nothing.
                if (tree.getLastSelectedPathComponent() instanceof DefaultMutableTreeNode) {
                    Object o = ((DefaultMutableTreeNode) tree.getLastSelectedPathComponent()).getUserObject();
                    if (o instanceof MTRepository) {
                        action.accept((MTRepository) o);
                    }
                }
            });
            return button;
        }

        private void rename(MTRepository repository) {
            String oldName = repository.getTitle();
            String newName = JOptionPane.showInputDialog(this, langBundle.getString("RepositorySourceView.newName"), oldName);
            // Cancel gives null; blank or unchanged names leave the repository as it is.
            if (newName != null && !newName.isBlank() && !newName.equals(oldName)) {
                getModel().renameRepository(repository, newName);
                // A null source marks a local repository for the start page.
                manager.repositoryRenamed(null, oldName, newName);
            }
        }

        private void remove(MTRepository repository) {
            String name = repository.getTitle();
            String message = MessageFormat.format(langBundle.getString("RepositorySourceView.removeQuestion"), name);
            // Any dialog result other than 1 leaves the repository in place.
            if (RemoveDialog.showDialog(SwingUtilities.getWindowAncestor(this), langBundle.getString("RepositorySourceView.remove"), message, false) == 1) {
                getModel().removeRepository(repository);
                manager.repositoryRemoved(null, name);
            }
        }

        @Override
        public String getTitle() {
            return langBundle.getString("RepositorySourceView.local");
        }

        @Override
        String getSource() {
            // Must equal the "[local]" key that RepositoryManager.openRepository is called with
            // for local repositories.
            return "[local]";
        }
    }

    /**
     * The dashboard of a server: all its repositories when remote repositories are on, else the
     * single repository dashboard.
     */
    static class Remote extends RepositorySourceView {

        private final MTServer server;

        Remote(RepositoryManager manager, MTStore store, MTServer server) {
            // The server model reads the server's folder but hands out server-bound connections.
            super(manager, new ServerRepositorySourceModel(store, server));
            this.server = server;
            ServerRepositorySourceModel model = (ServerRepositorySourceModel) getModel();
            // The dashboards ask the store for the server and its user.
            store.setDataSourceConnection(model.getConnection());
            // Only the multi-repository dashboard receives the open callback; the single one gets
            // just the model.
            Dashboard dashboard = ExtensionFramework.getService(Features.class).isRemoteReposEnabled()
                    ? new ServerMultipleRepositoryDashboard(model, this::open)
                    : new ServerSingleRepositoryDashboard(model);
            // Both setup calls run before the lists are filled by reloadDashboard at the end.
            dashboard.createViews();
            dashboard.initDashboardUI(store);
            JCheckBox showNames = new JCheckBox(langBundle.getString("RepositorySourceView.showRepositoryNames"));
            // Toggling only repaints; the lists are not reloaded.
            showNames.addActionListener(e -> {
                dashboard.setShowRepoNamesInDashboard(showNames.isSelected());
                dashboard.repaintLists();
            });
            add(showNames, BorderLayout.NORTH);
            add(dashboard, BorderLayout.CENTER);
            // RepositoryManager is built inside invokeAndWait, so this reads every server model
            // synchronously on the event thread.
            model.reloadDashboard();
        }

        /**
         * Opens the repository in the store on the event thread; completes with the shell.
         */
        private CompletableFuture<Shell> open(MTRepositoryConnection connection) {
            // Using EventQueue::invokeLater as the executor runs setDataSourceConnection on the
            // event thread; the shell is fetched after it finishes and may be null if none is
            // registered.
            return CompletableFuture.runAsync(() -> ExtensionFramework.getStore().setDataSourceConnection(connection), EventQueue::invokeLater)
                    .thenApply(v -> ExtensionFramework.getService(Shell.class));
        }

        @Override
        public String getTitle() {
            return server.getName();
        }

        @Override
        String getSource() {
            // Same as the title, so openRepository with the server name reaches this view.
            return server.getName();
        }
    }
}
