package se.pelrabex.mt.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * URL helpers. Loading this class registers the handler of the {@code icon:} protocol, so
 * {@code new URL("icon:...")} works everywhere afterwards.
 */
public final class URLS {

    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "icon".equals(protocol) ? new IconHandler() : null);
        } catch (Error e) {
            // Another factory was set first in this JVM.
            Logger.getLogger(URLS.class.getName()).log(Level.WARNING, "icon: URL handler not registered", e);
        }
    }

    private URLS() {
    }

    /**
     * Forces the class to load, which registers the {@code icon:} handler.
     */
    public static void install() {
    }

    public static URL createURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * No art ships, so an icon URL names an icon but has no content.
     */
    private static class IconHandler extends URLStreamHandler {

        @Override
        protected URLConnection openConnection(URL u) {
            return new URLConnection(u) {
                @Override
                public void connect() throws IOException {
                    throw new IOException("no art ships");
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    connect();
                    return null;
                }
            };
        }
    }
}
