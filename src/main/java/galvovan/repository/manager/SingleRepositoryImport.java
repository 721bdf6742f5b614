/*
 * Lets the user pick an exported model list and recreates each listed model in the lite
 * repository. importModels shows the file dialog on the calling thread, marks the shell busy,
 * connects to the lite repository, then reads and handles the file on a pool thread. The caller's
 * callbacks run on the event thread through onEventThread while the background thread waits, so a
 * callback that asks the user holds back the next line. Each model is created, and optionally
 * opened, by joining its future, so lines are handled strictly in file order.
 */
package galvovan.repository.manager;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.concurrent.Exceptions;

/**
 * Imports the models of a file written by Export (UTF-8, one model a line: type id, a tab, the
 * title) into the lite repository as new models. Models of the current workspace with the same
 * title are handed to onExisting first.
 */
public class SingleRepositoryImport {

    private final SingleRepositoryDataSource dataSource;
    private final Shell shell;
    private final Component parent;
    /**
     * When true, each created model is opened in the shell before the next line is handled.
     */
    private final boolean openImported;
    /**
     * Gets each model of the current workspace whose title equals an imported title; the import of
     * that line still goes ahead afterwards.
     */
    private final Consumer<MTCompleteModel> onExisting;
    private final Consumer<MTCompleteModel> onImported;
    /**
     * Runs on the event thread after every import that got past the file dialog, failed or not; a
     * cancelled dialog never reaches it.
     */
    private final Runnable onDone;

    public SingleRepositoryImport(SingleRepositoryDataSource dataSource, Shell shell, Component parent,
            boolean openImported, Consumer<MTCompleteModel> onExisting, Consumer<MTCompleteModel> onImported,
            Runnable onDone) {
        this.dataSource = dataSource;
        this.shell = shell;
        this.parent = parent;
        this.openImported = openImported;
        this.onExisting = onExisting;
        this.onImported = onImported;
        this.onDone = onDone;
    }

    /**
     * Asks for the file on the event thread, then imports it in the background.
     */
    public void importModels() {
        JFileChooser chooser = new JFileChooser();
        // Cancelling returns before setBusy, so neither the busy state nor onDone is touched.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        shell.setBusy(true);
        // importFile starts only after the connection succeeds; a failed connection skips the
        // import and goes straight to whenComplete with the exception.
        dataSource.connectToLiteRepositoryAsync()
                .thenRunAsync(() -> importFile(file))
                .whenComplete((result, ex) -> EventQueue.invokeLater(() -> {
                    // Busy is cleared and onDone runs before any failure is passed to
                    // Exceptions.rethrowExceptionOnEDTIfNonNull, so the cleanup happens on failure
                    // too.
                    shell.setBusy(false);
                    onDone.run();
                    Exceptions.rethrowExceptionOnEDTIfNonNull(ex);
                }));
    }

    private void importFile(File file) {
        List<String> lines;
        try {
            // The whole file is read before any model is created, so an unreadable file fails
            // before the store changes; wrapping the IOException lets it leave the Runnable and
            // fail the future.
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            // Blank lines, such as a trailing empty line, are skipped.
            if (line.isBlank()) {
                continue;
            }
            // The limit 2 keeps further tabs in the title: "T1\tA\tB" gives type "T1" and title
            // "A\tB".
            String[] parts = line.split("\t", 2);
            String title = parts[1];
            // Every same-titled model gets its own callback; the check does not stop the import,
            // and the new model is still created below.
            for (MTModel existing : ExtensionFramework.getStore().getCurrentWorkspace().getModels()) {
                if (existing.getTitle().equals(title)) {
                    onEventThread(() -> onExisting.accept(existing));
                }
            }
            // join blocks this background thread until the model exists; a failure surfaces here
            // as a CompletionException and stops the remaining lines.
            MTModel model = dataSource.createModelAsync(findType(parts[0]), title).join();
            onEventThread(() -> onImported.accept(model));
            if (openImported) {
                // Waiting for the open keeps each model's page opening in file order before the
                // next line is read.
                dataSource.openModelAsync(model.getUUID()).join();
            }
        }
    }

    /**
     * An id not among the allowed models becomes a new ModelType with the id as both arguments,
     * e.g. "X" gives new ModelType("X", "X"); the orElse value is built even when a match exists.
     */
    private static ModelType findType(String id) {
        return RepositoryConfigurationDudemeister.instance().getAllowedModels().stream()
                .filter(t -> t.getID().equals(id))
                .findFirst()
                .orElse(new ModelType(id, id));
    }

    /**
     * Runs the callback on the event thread and waits for it, since it may ask the user.
     */
    private static void onEventThread(Runnable callback) {
        try {
            EventQueue.invokeAndWait(callback);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so code further up can still see it.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        } catch (InvocationTargetException e) {
            // The callback's own exception is unwrapped, so the future fails with it rather than
            // with the reflection wrapper.
            throw new CompletionException(e.getCause());
        }
    }
}
