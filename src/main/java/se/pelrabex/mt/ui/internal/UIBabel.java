/*
 * Serves the UI kit's texts from one resource bundle, loaded once when the class initializes and
 * shared through the single instance.
 */
package se.pelrabex.mt.ui.internal;

import java.util.ResourceBundle;

/**
 * The UI kit's own texts.
 */
public final class UIBabel {

    private static final UIBabel INSTANCE = new UIBabel();

    private final ResourceBundle bundle = ResourceBundle.getBundle("se.pelrabex.mt.ui.internal.UIBabel");

    private UIBabel() {
    }

    public static UIBabel getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        // Throws MissingResourceException when the key is absent from the bundle.
        return bundle.getString(key);
    }
}
