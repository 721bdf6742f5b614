/*
 * Loads the settings file on the first get or set into one shared Properties object, reading it as
 * UTF-8. A missing file gives empty settings; a read error is logged and leaves what was read so
 * far. setProperty changes only that object in memory until storeProperties writes the whole set
 * back, creating the home folder first.
 */
package galvovan;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings in application.properties of the application folder: the system property
 * galvovan.home, else ~/.galvovan. They are read on first use.
 */
public class ApplicationProperties {

    private static final Logger LOG = Logger.getLogger(ApplicationProperties.class.getName());
    private static Properties properties;

    public static File getHome() {
        // Evaluated on each call, so it decides where storeProperties writes even after the file
        // was loaded.
        return new File(System.getProperty("galvovan.home", System.getProperty("user.home") + File.separator + ".galvovan"));
    }

    private static File getFile() {
        return new File(getHome(), "application.properties");
    }

    /**
     * Synchronized so two first callers cannot both create and fill the Properties object.
     */
    private static synchronized Properties load() {
        if (properties == null) {
            properties = new Properties();
            if (getFile().isFile()) {
                try (Reader r = Files.newBufferedReader(getFile().toPath(), StandardCharsets.UTF_8)) {
                    properties.load(r);
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Could not read " + getFile(), e);
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key) {
        return load().getProperty(key);
    }

    public static void setProperty(String key, String value) {
        load().setProperty(key, value);
    }

    public static synchronized void storeProperties() {
        // If mkdirs fails, opening the writer throws and the failure is only logged.
        getHome().mkdirs();
        try (Writer w = Files.newBufferedWriter(getFile().toPath(), StandardCharsets.UTF_8)) {
            // A null comment still leaves the timestamp line that Properties.store writes.
            load().store(w, null);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not write " + getFile(), e);
        }
    }
}
