/*
 * Stand-in for the repository server: a folder of repository files and a users.properties file
 * (user=PRIVILEGE,...). The signed-in user is given by name; there is no password.
 */
package se.pelrabex.extensions.store;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.auth.Server;

public class MTServer extends Server {

    private final File folder;
    private final String url;
    private final String userName;
    private final String defaultConfiguration;

    /**
     * @param url the server's web address
     * @param userName the signed-in user
     * @param defaultConfiguration the configuration of a lite repository made by findLiteRepository
     */
    public MTServer(String name, File folder, String url, String userName, String defaultConfiguration) {
        super(name);
        this.folder = folder;
        this.url = url;
        this.userName = userName;
        this.defaultConfiguration = defaultConfiguration;
    }

    public File getFolder() {
        return folder;
    }

    public String getURL() {
        return url;
    }

    public List<MTRepository> getRepositories() {
        return MTRepository.list(folder);
    }

    /**
     * The repository marked lite; one is made when there is none.
     */
    public MTRepository findLiteRepository() {
        return getRepositories().stream().filter(MTRepository::isLite).findFirst()
                .orElseGet(() -> MTRepository.create(folder, "Lite Repository", false, true, defaultConfiguration));
    }

    public MTRepository findRepository(long id) {
        return getRepositories().stream().filter(r -> r.getID() == id).findFirst().orElse(null);
    }

    /**
     * The model with that import code, or null.
     */
    public MTModel findDraft(String code) {
        return models().stream().filter(m -> code.equals(m.getCode())).findFirst().orElse(null);
    }

    private List<MTModel> models() {
        List<MTModel> models = new ArrayList<>();
        getRepositories().forEach(r -> models.addAll(r.getModels()));
        return models;
    }

    public List<MTUserHeader> getUsers() {
        Properties p = new Properties();
        File file = new File(folder, "users.properties");
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        List<MTUserHeader> users = new ArrayList<>();
        for (String name : new java.util.TreeSet<>(p.stringPropertyNames())) {
            Set<MTUserHeader.ServerPrivilege> privileges = EnumSet.noneOf(MTUserHeader.ServerPrivilege.class);
            for (String privilege : p.getProperty(name).split(",")) {
                if (!privilege.isBlank()) {
                    privileges.add(MTUserHeader.ServerPrivilege.valueOf(privilege.trim()));
                }
            }
            users.add(new MTUserHeader(name, privileges));
        }
        return users;
    }

    /**
     * The signed-in user; one missing from users.properties holds no privileges.
     */
    public MTUserHeader getCurrentUser() {
        return getUsers().stream().filter(u -> u.getName().equals(userName)).findFirst()
                .orElse(new MTUserHeader(userName, EnumSet.noneOf(MTUserHeader.ServerPrivilege.class)));
    }

    /**
     * Gives the model the chosen maintainers, reviewers and approvers (an empty Optional leaves that
     * role as it is) and moves it to maintenance.
     */
    public void acceptDraft(long modelID, Optional<Set<MTUserHeader>> maintainers,
            Optional<Set<MTUserHeader>> reviewers, Optional<Set<MTUserHeader>> approvers) {
        MTModel model = models().stream().filter(m -> m.getID() == modelID).findFirst().orElseThrow();
        maintainers.ifPresent(users -> model.setMaintainers(names(users)));
        reviewers.ifPresent(users -> model.setReviewers(names(users)));
        approvers.ifPresent(users -> model.setApprovers(names(users)));
        model.setWorkflowState(WorkflowState.EDITABLE);
        model.getRepository().saveModel(model);
        MTWorkspace workspace = model.getRepository().getWorkspace(model.getWorkspaceID());
        MTModelStore.fireRevisionChanged(model, workspace, model.getRepository());
        MTModelStore.fireRoleChanged(workspace, "maintainer");
    }

    private static Set<String> names(Set<MTUserHeader> users) {
        return users.stream().map(MTUserHeader::getName).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
