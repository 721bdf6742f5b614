/*
 * Connects the shared extension store either to the server's lite repository or to a repository
 * chosen by ID. The blocking connection work runs on the common pool through supplyAsync. The
 * resulting ID and the model types found for it are then stored on the event thread. Each async
 * method returns at once when the shared store already has a remote connection (to the same
 * repository ID, for the second method), leaving the stored ID and model types unchanged.
 */
package galvovan.repository.manager;

import java.awt.EventQueue;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import se.pelrabex.extender.ExtensionFramework;

public class ServerSingleRepositoryDataSource extends SingleRepositoryDataSource {
    public ServerSingleRepositoryDataSource(RepositorySourceModel repositorySourceModel) {
        super(repositorySourceModel);
    }

    /**
     * The source model's store is pointed at its own connection first so the server lookup can
     * run. The shared store then switches to a connection for the found repository, and
     * configuration is reloaded.
     */
    private long connectToLiteRepository() {
        ServerRepositorySourceModel sourceModel = (ServerRepositorySourceModel) getRepositorySourceModel();
        sourceModel.getStore()
                .setDataSourceConnection(sourceModel.getConnection());

        var repository = sourceModel.getStore().getServer().findLiteRepository();

        ExtensionFramework.getStore().setDataSourceConnection(
                sourceModel.connectTo(repository)
        );
        initConfiguration();
        return repository.getID();
    }

    private long connectToRepository(long repositoryID) {
        ServerRepositorySourceModel sourceModel = (ServerRepositorySourceModel) getRepositorySourceModel();
        sourceModel.getStore()
                .setDataSourceConnection(sourceModel.getConnection());
        var repository = sourceModel.getStore().getServer().findRepository(repositoryID);
        // A missing repository throws, which completes the future exceptionally, so the
        // event-thread step is skipped.
        if (repository == null) {
            throw new RuntimeException("Could not find repository with id " + repositoryID);
        }

        ExtensionFramework.getStore().setDataSourceConnection(
                sourceModel.connectTo(repository)
        );
        initConfiguration();
        return repository.getID();
    }

    @Override
    public CompletableFuture<Void> connectToLiteRepositoryAsync() {
        if (ExtensionFramework.getStore().getRepositoryConnection() != null
                && ExtensionFramework.getStore().isRemote()) {
            // Even when already connected, this still returns a future from the common pool,
            // completing with null.
            return CompletableFuture.supplyAsync(() -> null);
        } else {
            return CompletableFuture.supplyAsync(this::connectToLiteRepository)
                    .thenAcceptAsync(actualRepoId -> {
                        setRepositoryId(actualRepoId);
                        setModelTypes(findModelTypes());
                    }, EventQueue::invokeLater);
        }
    }

    @Override
    public CompletableFuture<Void> connectToRepositoryAsync(long repoId) {
        if (ExtensionFramework.getStore().getRepositoryConnection() != null
                && ExtensionFramework.getStore().isRemote()
                && Objects.equals(
                ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID(),
                repoId
        )) {
            return CompletableFuture.supplyAsync(() -> null);
        } else {
            return CompletableFuture.supplyAsync(() -> connectToRepository(repoId))
                    .thenAcceptAsync(actualRepoId -> {
                        setRepositoryId(actualRepoId);
                        setModelTypes(findModelTypes());
                    }, EventQueue::invokeLater);
        }
    }
}
