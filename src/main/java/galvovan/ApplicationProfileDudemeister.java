package galvovan;

/**
 * The user's profile settings.
 */
public class ApplicationProfileDudemeister {

    private static final ApplicationProfileDudemeister INSTANCE = new ApplicationProfileDudemeister();

    public static ApplicationProfileDudemeister instance() {
        return INSTANCE;
    }

    /**
     * Whether texts use the platform font, which covers more scripts, instead of Verdana (setting
     * profile.internationalFont).
     */
    public boolean isInternationalFont() {
        return Boolean.parseBoolean(ApplicationProperties.getProperty("profile.internationalFont"));
    }
}
