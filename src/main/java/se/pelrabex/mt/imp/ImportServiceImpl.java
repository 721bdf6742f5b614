/*
 * A shell action that reads a tab-separated model list chosen by the user and creates each entry
 * directly in the store's current workspace on the calling thread. It is offered only when a
 * repository is open and the current workspace is not locked.
 */
package se.pelrabex.mt.imp;

import java.awt.Component;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.ShellAction;

/**
 * Reads a file written by Export into the current workspace: each line becomes a new draft model
 * that the current user maintains.
 */
public class ImportServiceImpl implements ShellAction {

    private final MTStore store;
    private final Component parent;

    public ImportServiceImpl(MTStore store, Component parent) {
        this.store = store;
        this.parent = parent;
    }

    @Override
    public boolean isRunnable() {
        // The lock check comes last, after the connection and its repository are known to exist.
        return store.getRepositoryConnection() != null && store.getRepositoryConnection().getRepository() != null
                && !store.getCurrentWorkspace().isLocked();
    }

    @Override
    public void run() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            for (String line : Files.readAllLines(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8)) {
                // The limit 2 keeps further tabs in the title; a line with no tab, a blank line
                // included, gives one part.
                String[] parts = line.split("\t", 2);
                // Only lines with a tab create a model; the type uses the id for both ModelType
                // arguments without looking it up among the allowed models.
                if (parts.length == 2)
                    store.getCurrentWorkspace().createModel(new ModelType(parts[0], parts[0]), parts[1],
                            WorkflowState.DRAFT, store.getCurrentUser());
            }
        } catch (IOException e) {
            // readAllLines fails before any line is handled, so an IOException leaves the
            // workspace unchanged; it is logged and not rethrown.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, e);
        }
    }
}
