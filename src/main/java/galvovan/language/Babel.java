package galvovan.language;

import java.util.ResourceBundle;

/**
 * Gives the program's texts in the user's language.
 */
public class Babel {

    private static final Babel INSTANCE = new Babel();

    public static Babel getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getLanguageBundle() {
        return ResourceBundle.getBundle("galvovan.language.Language");
    }
}
