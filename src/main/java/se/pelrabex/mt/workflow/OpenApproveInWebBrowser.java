/*
 * Builds a query address from the server URL and the repository, workspace and model ids, then
 * asks the desktop to open it in the default browser.
 */
package se.pelrabex.mt.workflow;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTServer;

/**
 * Opens a model in the server's web application, Approve, in the browser.
 */
public class OpenApproveInWebBrowser {

    public static void open(long repositoryID, long modelID, long workspaceID, MTServer server) {
        String address = server.getURL() + "?repository=" + repositoryID + "&workspace=" + workspaceID
                + "&model=" + modelID;
        try {
            Desktop.getDesktop().browse(new URI(address));
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            // An I/O failure, a malformed address or a desktop without browse support is logged as
            // a warning with the address instead of being thrown to the caller.
            Logger.getLogger(OpenApproveInWebBrowser.class.getName()).log(Level.WARNING, address, e);
        }
    }
}
