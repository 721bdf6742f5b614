package galvovan.repository.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The repositories of a folder as a tree: the children of the root hold the repositories. The tree
 * is empty until the first reload.
 */
public class RepositorySourceModel extends DefaultTreeModel {

    /**
     * The id of the configuration that new repositories get.
     */
    public static final String DEFAULT_CONFIGURATION = "f486baf0-c231-11de-8a39-0800200c9a66";

    private final File folder;

    public RepositorySourceModel(File folder) {
        super(new DefaultMutableTreeNode());
        this.folder = folder;
    }

    public static class CreateRepositoryResult {

        private final MTRepositoryConnection repository;

        CreateRepositoryResult(MTRepositoryConnection repository) {
            this.repository = repository;
        }

        public MTRepositoryConnection getRepository() {
            return repository;
        }
    }

    protected List<MTRepository> listRepositories() {
        return MTRepository.list(folder);
    }

    protected MTRepositoryConnection connectTo(MTRepository repository) {
        return new MTRepositoryConnection(repository);
    }

    /**
     * Re-reads the repositories, then rebuilds the tree and fires treeStructureChanged on the
     * event thread.
     */
    @Override
    public void reload() {
        List<MTRepository> repositories = listRepositories();
        onEventThread(() -> {
            DefaultMutableTreeNode root = getRootNode();
            root.removeAllChildren();
            repositories.forEach(r -> root.add(new DefaultMutableTreeNode(r, false)));
            super.reload();
        });
    }

    static void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) getRoot();
    }

    public MTRepositoryConnection getRepositoryByName(String name) {
        return listRepositories().stream().filter(r -> name.equals(r.getTitle())).findFirst()
                .map(this::connectTo).orElse(null);
    }

    public MTRepositoryConnection getRepositoryById(long id) {
        return listRepositories().stream().filter(r -> r.getID() == id).findFirst()
                .map(this::connectTo).orElse(null);
    }

    /**
     * Creates the repository in the folder and reloads the tree, whose root is the only parent.
     */
    public CreateRepositoryResult createRepository(DefaultMutableTreeNode parent, String name, boolean draft, String configuration) {
        MTRepository repository = MTRepository.create(folder, name, draft, false, configuration);
        reload();
        return new CreateRepositoryResult(connectTo(repository));
    }

    /**
     * The content of the configuration shipped under that id.
     */
    public String loadConfigurationContent(String uuid) {
        try (InputStream in = RepositorySourceModel.class.getResourceAsStream("/galvovan/configuration/" + uuid + ".properties")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void renameRepository(MTRepository repository, String newName) {
        repository.setTitle(newName);
        reload();
    }

    public void removeRepository(MTRepository repository) {
        repository.delete();
        reload();
    }
}
