/*
 * Connects the shared extension store to a local repository, off the Swing thread. The target is
 * either the one named "Lite Local Repository", created if absent, or one chosen by id. Each
 * connect reloads the repository source model and waits for its tree to report a structure change.
 * It then attaches the store to the repository and records the repository id and model types on
 * the event dispatch thread. A one-permit semaphore makes connect requests run one at a time, and
 * a request is skipped when the store is already on a suitable local connection.
 */
package galvovan.repository.manager;

import java.awt.EventQueue;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

public class LocalSingleRepositoryDataSource extends SingleRepositoryDataSource {

    private static final String LITE_LOCAL_REPOSITORY = "Lite Local Repository";

    /**
     * Held for a whole connect, including the reload and the EDT update, because each task joins
     * its chain before releasing.
     */
    private final Semaphore mutex = new Semaphore(1);

    public LocalSingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
        super(repositorySourceModel);
    }

    private long connectToLiteRepository() {
        RepositorySourceModel model = getRepositorySourceModel();
        MTRepositoryConnection repositoryConnection = model.getRepositoryByName(LITE_LOCAL_REPOSITORY);
        long repoId;
        if (repositoryConnection != null) {
            ExtensionFramework.getStore().setDataSourceConnection(repositoryConnection);
            repoId = repositoryConnection.getRepositoryID();
        } else {
            // No repository with the fixed name exists, so one is created under the root node with
            // configuration content loaded by a fixed id, and the store is pointed at it.
            RepositorySourceModel.CreateRepositoryResult result = model.createRepository(model.getRootNode(), LITE_LOCAL_REPOSITORY, false, model.loadConfigurationContent("f486baf0-c231-11de-8a39-0800200c9a66"));
            ExtensionFramework.getStore().setDataSourceConnection(result.getRepository());
            repoId = result.getRepository().getRepositoryID();
        }
        initConfiguration();
        return repoId;
    }

    private long connectToRepository(long repositoryID) {
        RepositorySourceModel model = getRepositorySourceModel();
        MTRepositoryConnection repositoryConnection = model.getRepositoryById(repositoryID);
        // An unknown id fails the chain; the RuntimeException reaches the join in
        // connectToRepositoryAsync and completes its future exceptionally.
        if (repositoryConnection == null) {
            throw new RuntimeException("Could not find repository with id " + repositoryID);
        }
        ExtensionFramework.getStore().setDataSourceConnection(repositoryConnection);
        initConfiguration();
        return repositoryID;
    }

    @Override
    public CompletableFuture<Void> connectToLiteRepositoryAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                mutex.acquire();
            } catch (InterruptedException e) {
                // Interruption while waiting for the permit fails the returned future; the permit
                // was not taken, so the finally block below is never reached.
                throw new RuntimeException(e);
            }
            try {
                // Any existing local connection is good enough here, whichever repository it is
                // on.
                if (ExtensionFramework.getStore().getRepositoryConnection() == null || !ExtensionFramework.getStore().isLocal()) {
                    reloadAsync()
                            .thenApplyAsync(v -> connectToLiteRepository())
                            .thenAcceptAsync(actualRepoId -> {
                                setRepositoryId(actualRepoId);
                                setModelTypes(findModelTypes());
                            }, EventQueue::invokeLater).join();
                }
            } finally {
                // Released in finally so a failed or timed-out chain, whose join throws, does not
                // block later connects.
                mutex.release();
            }
            return null;
        });
    }

    @Override
    public CompletableFuture<Void> connectToRepositoryAsync(long repoId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                mutex.acquire();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            try {
                // Reconnects unless the store is already local and on this exact repository id.
                if (ExtensionFramework.getStore().getRepositoryConnection() == null || !ExtensionFramework.getStore().isLocal() ||
                        !Objects.equals(ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID(), repoId)) {
                    reloadAsync()
                            .thenApplyAsync(v -> connectToRepository(repoId))
                            .thenAcceptAsync(actualRepoId -> {
                                setRepositoryId(actualRepoId);
                                setModelTypes(findModelTypes());
                            }, EventQueue::invokeLater).join();
                }
            } finally {
                mutex.release();
            }
            return null;
        });
    }

    private CompletableFuture<Void> reloadAsync() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The listener is added before reload() is called, so a reload that finishes at once still
        // completes the future.
        getRepositorySourceModel().addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                //the reload is done once the tree structure has changed
                future.complete(null);
                // Removing itself means only the first structure change after this reload counts.
                getRepositorySourceModel().removeTreeModelListener(this);
            }
        });
        getRepositorySourceModel().reload();
        //give up if the reload has not finished within three minutes
        return future.orTimeout(3, TimeUnit.MINUTES);
    }

}
