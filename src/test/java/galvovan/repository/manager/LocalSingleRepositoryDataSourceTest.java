/*
 * Checks that connecting a LocalSingleRepositoryDataSource to its lite repository creates exactly
 * one repository in the repositories folder, connects the store to it and loads that repository's
 * allowed model types. It also checks that a second start on the same folder reuses the repository
 * rather than making a new one. Each test points galvovan.home at its own temp folder before
 * start() brings up the extension framework with a new MTStore. A connection to an unknown id is
 * checked to fail through the future it returns.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.*;

import galvovan.RepositoryConfigurationDudemeister;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;

class LocalSingleRepositoryDataSourceTest {

    @TempDir
    File home;
    File folder;

    @BeforeEach
    void setUp() {
        // Set before start(), so anything that reads the home property during startup sees this
        // test's temp folder.
        System.setProperty("galvovan.home", home.getPath());
        folder = new File(home, "repositories");
    }

    /** Starts the program's parts afresh, as a new run of the program does. */
    private LocalSingleRepositoryDataSource start() {
        ExtensionFramework.start(new MTStore());
        return new LocalSingleRepositoryDataSource(new RepositorySourceModel(folder));
    }

    @Test
    void liteRepositoryIsCreatedOnceAndReused() throws Exception {
        LocalSingleRepositoryDataSource dataSource = start();
        dataSource.connectToLiteRepositoryAsync().get(30, TimeUnit.SECONDS);

        List<MTRepository> repositories = MTRepository.list(folder);
        assertEquals(1, repositories.size());
        MTRepository lite = repositories.get(0);
        assertEquals("Lite Local Repository", lite.getTitle());
        // The stored configuration must match what the source model loads under that key, so the
        // repository was made from it.
        assertEquals(dataSource.getRepositorySourceModel().loadConfigurationContent("f486baf0-c231-11de-8a39-0800200c9a66"),
                lite.getConfiguration());
        MTStore store = ExtensionFramework.getStore();
        assertTrue(store.isLocal());
        assertEquals(lite.getID(), store.getRepositoryConnection().getRepositoryID());
        List<ModelType> types = RepositoryConfigurationDudemeister.instance().getAllowedModels();
        assertEquals(List.of("process", "organisation", "information"), types.stream().map(ModelType::getID).toList());
        assertEquals("Organisation chart", types.get(1).getTitle());

        RepositoryConfigurationDudemeister.instance().load("");
        // A second start on the same folder must find the existing lite repository: the count
        // stays 1, the connection has the same id and the same types come back.
        dataSource = start();
        dataSource.connectToLiteRepositoryAsync().get(30, TimeUnit.SECONDS);

        assertEquals(1, MTRepository.list(folder).size());
        assertEquals(lite.getID(), ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID());
        assertEquals(types, RepositoryConfigurationDudemeister.instance().getAllowedModels());
    }

    @Test
    void unknownRepositoryIdFails() {
        LocalSingleRepositoryDataSource dataSource = start();
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> dataSource.connectToRepositoryAsync(4711).get(30, TimeUnit.SECONDS));
        // get() wraps the failure in an ExecutionException, so the message is read from its cause.
        assertEquals("Could not find repository with id 4711", e.getCause().getMessage());
    }
}
