/*
 * Checks that the server data source first connects the store to a lite repository and then
 * switches it to a repository chosen by id, and that each connection puts that repository's
 * allowed model types into the configuration singleton. It also checks that asking for an unknown
 * id makes the returned future fail. Each test gets its own temporary home and server folders and
 * a store started through the extension framework.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.*;

import galvovan.RepositoryConfigurationDudemeister;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;

class ServerSingleRepositoryDataSourceTest {

    /**
     * Two separate temporary folders: home is published through the galvovan.home system property,
     * and serverFolder holds the user list and the repository files the MTServer points at.
     */
    @TempDir
    File home;
    @TempDir
    File serverFolder;
    MTStore store;
    MTRepository team;
    ServerSingleRepositoryDataSource dataSource;

    @BeforeEach
    void setUp() throws Exception {
        // The property is JVM-wide, so each test points it at its own fresh temporary folder.
        System.setProperty("galvovan.home", home.getPath());
        // alice gets ACCEPT_DRAFTS and bob an empty value; alice is also the user the MTServer
        // below logs in as.
        Files.writeString(new File(serverFolder, "users.properties").toPath(), "alice=ACCEPT_DRAFTS\nbob=\n");
        // team is created before the data source exists, so connectToRepositoryAsync can later be
        // given its id; its configuration text allows the single type process.
        team = MTRepository.create(serverFolder, "Team models", false, false, "process=Process\n");
        store = new MTStore();
        ExtensionFramework.start(store);
        // The server's own configuration text allows only organisation, which is what the lite
        // connection is expected to report.
        ServerRepositorySourceModel model = new ServerRepositorySourceModel(store,
                new MTServer("Server", serverFolder, "http://localhost/", "alice", "organisation=Organisation chart\n"));
        dataSource = new ServerSingleRepositoryDataSource(model);
    }

    @Test
    void connectsToLiteRepositoryAndToRepositoryById() throws Exception {
        // get waits at most 30 seconds; a timeout or a failed future throws here and fails the
        // test.
        dataSource.connectToLiteRepositoryAsync().get(30, TimeUnit.SECONDS);

        assertTrue(store.isRemote());
        MTRepository lite = store.getRepositoryConnection().getRepository();
        assertTrue(lite.isLite());
        assertEquals(List.of(new ModelType("organisation", "Organisation chart")),
                RepositoryConfigurationDudemeister.instance().getAllowedModels());

        // The same store switches connections: afterwards it must report team's id, and process
        // replaces organisation as the allowed type.
        dataSource.connectToRepositoryAsync(team.getID()).get(30, TimeUnit.SECONDS);

        assertTrue(store.isRemote());
        assertEquals(team.getID(), store.getRepositoryConnection().getRepositoryID());
        assertEquals(List.of(new ModelType("process", "Process")),
                RepositoryConfigurationDudemeister.instance().getAllowedModels());
        // Two files: team and the one the lite connection is expected to have added; the switch to
        // team must not add a third.
        assertEquals(2, MTRepository.list(serverFolder).size());
    }

    @Test
    void unknownRepositoryIdFails() {
        // No repository with id 4711 was created; get wraps the failure in ExecutionException, and
        // its cause carries the message checked below.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> dataSource.connectToRepositoryAsync(4711).get(30, TimeUnit.SECONDS));
        assertEquals("Could not find repository with id 4711", e.getCause().getMessage());
    }
}
