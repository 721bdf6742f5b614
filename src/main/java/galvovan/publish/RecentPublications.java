package galvovan.publish;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.tools.URLS;

/**
 * The places the current repository was published to, newest first. They are kept in the
 * connection's "recentPublications" property, one a line: title, browser URL (may be empty) and
 * file URL, separated by tabs. {@link #dispose()} writes changes back.
 */
public class RecentPublications {

    private static final String PROPERTY = "recentPublications";

    public static class PublicationLocation {

        private final String title;
        private final String browserURL;
        private final String fileURL;

        public PublicationLocation(String title, String browserURLOrNull, String fileURL) {
            this.title = title;
            this.browserURL = browserURLOrNull == null ? "" : browserURLOrNull;
            this.fileURL = fileURL;
        }

        public String getTitle() {
            return title;
        }

        /**
         * The web address, or null when it was published to a folder only.
         */
        public URL getBrowserURL() {
            return browserURL.isEmpty() ? null : URLS.createURL(browserURL);
        }

        public URL getFileURL() {
            return URLS.createURL(fileURL);
        }
    }

    private final MTRepositoryConnection connection;
    private final List<PublicationLocation> locations = new ArrayList<>();
    private boolean changed;

    public RecentPublications() {
        connection = ExtensionFramework.getStore().getRepositoryConnection();
        String s = connection.getStringProperty(PROPERTY);
        if (s != null) {
            for (String line : s.split("\n")) {
                String[] parts = line.split("\t", -1);
                if (parts.length == 3)
                    locations.add(new PublicationLocation(parts[0], parts[1], parts[2]));
            }
        }
    }

    public List<PublicationLocation> getLocations() {
        return locations;
    }

    /**
     * Puts the location first; an older entry with the same file URL goes.
     */
    public void addLocation(PublicationLocation location) {
        locations.removeIf(l -> l.fileURL.equals(location.fileURL));
        locations.add(0, location);
        changed = true;
    }

    public void clearLocations() {
        locations.clear();
        changed = true;
    }

    public void dispose() {
        if (changed) {
            StringBuilder sb = new StringBuilder();
            locations.forEach(l -> sb.append(l.title).append('\t').append(l.browserURL).append('\t')
                    .append(l.fileURL).append('\n'));
            connection.setStringProperty(PROPERTY, sb.toString());
            changed = false;
        }
    }
}
