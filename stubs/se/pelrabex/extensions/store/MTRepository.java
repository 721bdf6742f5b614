/*
 * Stand-in for the repository engine: one repository kept in a plain properties file,
 * <folder>/<id>.properties. Every read goes to the file and every change is written back to it.
 */
package se.pelrabex.extensions.store;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import se.pelrabex.extensions.type.ModelType;

public class MTRepository implements MTRepositoryHeader {

    private static final Object LOCK = new Object();

    private final File file;
    private final long id;

    public MTRepository(File file) {
        this.file = file;
        this.id = Long.parseLong(file.getName().replace(".properties", ""));
    }

    /**
     * The repositories of a folder, by id.
     */
    public static List<MTRepository> list(File folder) {
        List<MTRepository> result = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.matches("\\d+\\.properties"));
        if (files != null) {
            for (File f : files) {
                result.add(new MTRepository(f));
            }
        }
        result.sort(Comparator.comparingLong(MTRepository::getID));
        return result;
    }

    /**
     * Creates a repository with one workspace, "Default". Ids are unique within the folder.
     */
    public static MTRepository create(File folder, String title, boolean draft, boolean lite, String configuration) {
        synchronized (LOCK) {
            folder.mkdirs();
            long id = nextId(folder);
            Properties p = new Properties();
            p.setProperty("title", title);
            p.setProperty("draft", String.valueOf(draft));
            p.setProperty("lite", String.valueOf(lite));
            p.setProperty("configuration", configuration == null ? "" : configuration);
            p.setProperty("workspace." + (id + 1) + ".title", "Default");
            MTRepository repository = new MTRepository(new File(folder, id + ".properties"));
            repository.store(p);
            return repository;
        }
    }

    private static long nextId(File folder) {
        long max = 0;
        for (MTRepository repository : list(folder)) {
            max = Math.max(max, repository.id);
            for (String key : repository.read().stringPropertyNames()) {
                String[] parts = key.split("\\.");
                if (parts.length == 3 && (parts[0].equals("model") || parts[0].equals("workspace"))) {
                    max = Math.max(max, Long.parseLong(parts[1]));
                }
            }
        }
        return max + 1;
    }

    private Properties read() {
        synchronized (LOCK) {
            Properties p = new Properties();
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return p;
        }
    }

    private void store(Properties p) {
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            p.store(w, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void update(Consumer<Properties> change) {
        synchronized (LOCK) {
            Properties p = read();
            change.accept(p);
            store(p);
        }
    }

    public boolean exists() {
        return file.isFile();
    }

    public void delete() {
        synchronized (LOCK) {
            file.delete();
        }
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return read().getProperty("title");
    }

    public void setTitle(String title) {
        update(p -> p.setProperty("title", title));
    }

    @Override
    public boolean isDraft() {
        return Boolean.parseBoolean(read().getProperty("draft"));
    }

    public boolean isLite() {
        return Boolean.parseBoolean(read().getProperty("lite"));
    }

    public String getConfiguration() {
        return read().getProperty("configuration");
    }

    public String getProperty(String name) {
        return read().getProperty("property." + name);
    }

    public void setProperty(String name, String value) {
        update(p -> p.setProperty("property." + name, value));
    }

    public List<MTWorkspace> getWorkspaces() {
        Properties p = read();
        List<MTWorkspace> result = new ArrayList<>();
        for (String key : p.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("workspace") && parts[2].equals("title")) {
                result.add(new MTWorkspace(this, Long.parseLong(parts[1]), p.getProperty(key),
                        Boolean.parseBoolean(p.getProperty("workspace." + parts[1] + ".locked"))));
            }
        }
        result.sort(Comparator.comparingLong(MTWorkspace::getID));
        return result;
    }

    /**
     * The workspace with that id, else the one called "Default".
     */
    public MTWorkspace getWorkspace(long workspaceID) {
        List<MTWorkspace> workspaces = getWorkspaces();
        return workspaces.stream().filter(w -> w.getID() == workspaceID).findFirst()
                .orElse(workspaces.stream().filter(w -> "Default".equals(w.getTitle())).findFirst().orElse(null));
    }

    public List<MTModel> getModels() {
        Properties p = read();
        List<MTModel> result = new ArrayList<>();
        for (String key : p.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("model") && parts[2].equals("uuid")) {
                result.add(new MTModel(this, p, Long.parseLong(parts[1])));
            }
        }
        result.sort(Comparator.comparingLong(MTModel::getID));
        return result;
    }

    MTModel createModel(long workspaceID, ModelType type, String title, WorkflowState state, String maintainer) {
        synchronized (LOCK) {
            long modelID = nextId(file.getParentFile());
            String key = "model." + modelID + ".";
            update(p -> {
                p.setProperty(key + "uuid", UUID.randomUUID().toString());
                p.setProperty(key + "title", title);
                p.setProperty(key + "type", type.getID());
                p.setProperty(key + "workspace", String.valueOf(workspaceID));
                p.setProperty(key + "state", state.name());
                p.setProperty(key + "maintainers", maintainer);
                p.setProperty(key + "statusChanged", Instant.now().toString());
            });
            return new MTModel(this, read(), modelID);
        }
    }

    /**
     * Writes the model's state and roles back to the file.
     */
    public void saveModel(MTModelHeader model) {
        update(model::writeTo);
    }

    void removeModel(MTModelHeader model) {
        update(p -> p.keySet().removeIf(k -> k.toString().startsWith("model." + model.getID() + ".")));
    }
}
