/*
 * A shell action that saves the models of the store's current workspace as tab-separated lines,
 * the format both importers read back. It is offered only while the store has a connection with an
 * open repository.
 */
package se.pelrabex.mt.exp;

import java.awt.Component;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ShellAction;

/**
 * Writes the current workspace's models to a chosen UTF-8 text file, one model a line:
 * {@code <typeID>\t<title>}.
 */
public class ExportServiceImpl implements ShellAction {

    private final MTStore store;
    private final Component parent;

    public ExportServiceImpl(MTStore store, Component parent) {
        this.store = store;
        this.parent = parent;
    }

    @Override
    public boolean isRunnable() {
        // The connection is checked before its repository, so a missing connection yields false
        // instead of throwing.
        return store.getRepositoryConnection() != null && store.getRepositoryConnection().getRepository() != null;
    }

    @Override
    public void run() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        // try-with-resources closes the writer on failure too; Files.newBufferedWriter creates the
        // file or truncates an existing one.
        try (Writer w = Files.newBufferedWriter(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8)) {
            for (MTModel model : store.getCurrentWorkspace().getModels())
                w.write(model.getTypeID() + "\t" + model.getTitle() + "\n");
        } catch (IOException e) {
            // A write failure is logged at WARNING and not rethrown, so run returns normally.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, e);
        }
    }
}
