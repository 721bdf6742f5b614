/*
 * Stand-in for the repository engine's model type: an id and a title, read from a repository's
 * configuration.
 */
package se.pelrabex.extensions.type;

import java.util.Objects;

public class ModelType {

    private final String id;
    private final String title;

    public ModelType(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelType && id.equals(((ModelType) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
