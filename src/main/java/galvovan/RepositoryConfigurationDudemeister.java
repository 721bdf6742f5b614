package galvovan;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.type.ModelType;

/**
 * Holds the configuration of the current repository: the model types it allows. A configuration
 * has one line `id=Title` for each allowed model type.
 */
public class RepositoryConfigurationDudemeister {

    private static final RepositoryConfigurationDudemeister INSTANCE = new RepositoryConfigurationDudemeister();

    private volatile List<ModelType> allowedModels = List.of();

    public static RepositoryConfigurationDudemeister instance() {
        return INSTANCE;
    }

    /**
     * Replaces the allowed model types with those of the configuration, in the order given.
     */
    public void load(String configurationContent) {
        List<ModelType> types = new ArrayList<>();
        for (String line : configurationContent.split("\\R")) {
            int split = line.indexOf('=');
            if (split > 0 && !line.startsWith("#")) {
                types.add(new ModelType(line.substring(0, split).trim(), line.substring(split + 1).trim()));
            }
        }
        allowedModels = List.copyOf(types);
    }

    public List<ModelType> getAllowedModels() {
        return allowedModels;
    }
}
