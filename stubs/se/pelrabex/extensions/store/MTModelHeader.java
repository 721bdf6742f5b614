/*
 * Stand-in for the repository engine: the header of a model, read from its repository file.
 */
package se.pelrabex.extensions.store;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public class MTModelHeader implements ModelReference {

    private final MTRepository repository;
    private final String repositoryTitle;
    private final String workspaceTitle;
    private final long id;
    private final String uuid;
    private final String title;
    private final String typeID;
    private final long workspaceID;
    private final String code;
    private WorkflowState state;
    private Instant statusChanged;
    private Set<String> maintainers;
    private Set<String> reviewers;
    private Set<String> approvers;

    MTModelHeader(MTRepository repository, Properties p, long id) {
        String key = "model." + id + ".";
        this.repository = repository;
        this.id = id;
        repositoryTitle = p.getProperty("title");
        workspaceID = Long.parseLong(p.getProperty(key + "workspace"));
        workspaceTitle = p.getProperty("workspace." + workspaceID + ".title");
        uuid = p.getProperty(key + "uuid");
        title = p.getProperty(key + "title");
        typeID = p.getProperty(key + "type");
        code = p.getProperty(key + "code");
        state = WorkflowState.valueOf(p.getProperty(key + "state", "DRAFT"));
        String changed = p.getProperty(key + "statusChanged");
        statusChanged = changed == null ? null : Instant.parse(changed);
        maintainers = users(p.getProperty(key + "maintainers"));
        reviewers = users(p.getProperty(key + "reviewers"));
        approvers = users(p.getProperty(key + "approvers"));
    }

    private static Set<String> users(String names) {
        Set<String> set = new LinkedHashSet<>();
        if (names != null && !names.isBlank()) {
            set.addAll(Arrays.asList(names.split(",")));
        }
        return set;
    }

    /**
     * Writes the fields that can change back into the repository's properties.
     */
    void writeTo(Properties p) {
        String key = "model." + id + ".";
        p.setProperty(key + "state", state.name());
        if (statusChanged != null) {
            p.setProperty(key + "statusChanged", statusChanged.toString());
        }
        p.setProperty(key + "maintainers", String.join(",", maintainers));
        p.setProperty(key + "reviewers", String.join(",", reviewers));
        p.setProperty(key + "approvers", String.join(",", approvers));
    }

    public MTRepository getRepository() {
        return repository;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getWorkspaceTitle() {
        return workspaceTitle;
    }

    @Override
    public String getRepositoryTitle() {
        return repositoryTitle;
    }

    @Override
    public WorkflowState getWorkflowState() {
        return state;
    }

    public void setWorkflowState(WorkflowState state) {
        this.state = state;
        statusChanged = Instant.now();
    }

    @Override
    public Duration getTimeSinceStatusChange() {
        return statusChanged == null ? null : Duration.between(statusChanged, Instant.now());
    }

    @Override
    public long getRepositoryID() {
        return repository.getID();
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public long getWorkspaceID() {
        return workspaceID;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    public String getTypeID() {
        return typeID;
    }

    public String getCode() {
        return code;
    }

    public Set<String> getMaintainers() {
        return maintainers;
    }

    public Set<String> getReviewers() {
        return reviewers;
    }

    public Set<String> getApprovers() {
        return approvers;
    }

    public void setMaintainers(Set<String> maintainers) {
        this.maintainers = maintainers;
    }

    public void setReviewers(Set<String> reviewers) {
        this.reviewers = reviewers;
    }

    public void setApprovers(Set<String> approvers) {
        this.approvers = approvers;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MTModelHeader && uuid.equals(((MTModelHeader) obj).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return title;
    }
}
