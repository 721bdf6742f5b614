/*
 * Stand-in for the repository engine: the language model texts are shown in.
 */
package se.pelrabex.extensions.store;

import java.util.Locale;

public class MTLanguage {

    private final Locale locale;

    public MTLanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
