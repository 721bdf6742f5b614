/*
 * Builds the shell's actions once, in the constructor, into a map that getAction reads by id, so
 * an id that was never registered gives null. put wraps each ActionID in a ShellAction whose
 * isRunnable asks a condition and whose run calls a handler; most conditions need an open
 * repository, and creating a model also needs an unlocked workspace. Opening and searching both
 * end in choose, which shows a pick list and opens the chosen model in the shell, while publishing
 * writes a static page and records where it went.
 */
package se.pelrabex.mt.shell;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.ShortcutsDialog;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.exp.ExportServiceImpl;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.imp.ImportServiceImpl;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * The shell's actions, registered under the names of {@link ActionID} and, for export and
 * import, under their services' class names.
 */
public class DefaultShellActions implements ShellActions {

    /**
     * The actions with the bundle key of their title and the key stroke the shell binds to them.
     */
    public enum ActionID {
        /**
         * The key stroke strings use the form that KeyStroke.getKeyStroke(String) parses, e.g.
         * "ctrl N" is N with the Control modifier.
         */
        NEW_MODEL("StartPage.createModel", "ctrl N"),
        OPEN_MODEL("StartPage.openModel", "ctrl O"),
        SEARCH("StartPage.search", "ctrl F"),
        PUBLISH("StartPage.publish", "ctrl P"),
        SHORTCUTS("StartPage.shortcuts", "F1"),
        SUPPORT_INFO("StartPage.support", null);

        private final String titleKey;
        private final String keyStroke;

        ActionID(String titleKey, String keyStroke) {
            this.titleKey = titleKey;
            this.keyStroke = keyStroke;
        }

        public String getTitleKey() {
            return titleKey;
        }

        /**
         * The key stroke, or null when the action has none.
         */
        public KeyStroke getKeyStroke() {
            return keyStroke == null ? null : KeyStroke.getKeyStroke(keyStroke);
        }
    }

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Keyed by ActionID.name() for the built-in actions and by class name for export and import.
     */
    private final Map<String, ShellAction> actions = new HashMap<>();
    private final MTStore store;
    private final ShellImpl shell;

    public DefaultShellActions(MTStore store, ShellImpl shell) {
        this.store = store;
        this.shell = shell;
        // True only when the store has a connection and that connection has a repository;
        // evaluated on each isRunnable call, not once here.
        BooleanSupplier open = () -> store.getRepositoryConnection() != null
                && store.getRepositoryConnection().getRepository() != null;
        // The repository test comes first, so a missing connection short-circuits before the
        // workspace is asked whether it is locked.
        put(ActionID.NEW_MODEL, () -> open.getAsBoolean() && !store.getCurrentWorkspace().isLocked(), this::newModel);
        put(ActionID.OPEN_MODEL, open, () -> choose(store.getCurrentWorkspace().getModels()));
        put(ActionID.SEARCH, open, this::search);
        put(ActionID.PUBLISH, open, this::publish);
        put(ActionID.SHORTCUTS, () -> true, () -> {
            ShortcutsDialog dialog = new ShortcutsDialog(shell, true);
            dialog.setLocationRelativeTo(shell);
            dialog.setVisible(true);
        });
        put(ActionID.SUPPORT_INFO, () -> true, () -> {
            SupportDialog dialog = new SupportDialog(shell, true, langBundle);
            dialog.pack();
            dialog.setLocationRelativeTo(shell);
            dialog.setVisible(true);
        });
        // These are ShellActions themselves, stored under their fully qualified class names.
        actions.put(ExportServiceImpl.class.getName(), new ExportServiceImpl(store, shell));
        actions.put(ImportServiceImpl.class.getName(), new ImportServiceImpl(store, shell));
    }

    @Override
    public ShellAction getAction(String id) {
        return actions.get(id);
    }

    /**
     * A second put for the same constant would replace the first entry.
     */
    private void put(ActionID id, BooleanSupplier runnable, Runnable run) {
        actions.put(id.name(), new ShellAction() {
            @Override
            public boolean isRunnable() {
                return runnable.getAsBoolean();
            }

            @Override
            public void run() {
                run.run();
            }
        });
    }

    private void newModel() {
        RepositoryConfigurationDudemeister types = RepositoryConfigurationDudemeister.instance();
        // Loaded into the shared instance before the allowed models are asked for, so the list
        // matches this repository's configuration.
        types.load(store.getRepositoryConnection().getRepository().getConfiguration());
        // The callback creates a draft owned by the current user in the current workspace and
        // opens it at once.
        NewModelDialog dialog = new NewModelDialog(shell, types.getAllowedModels(), (type, name) ->
                shell.open(store.getCurrentWorkspace().createModel(type, name, WorkflowState.DRAFT, store.getCurrentUser())));
        dialog.setLocationRelativeTo(shell);
        dialog.setVisible(true);
    }

    private void search() {
        String text = JOptionPane.showInputDialog(shell, langBundle.getString("DefaultShellActions.searchText"),
                langBundle.getString(ActionID.SEARCH.getTitleKey()), JOptionPane.QUESTION_MESSAGE);
        // A cancelled prompt gives null and stops here; titles match case-insensitively, e.g.
        // "plan" matches "Sales Plan", and no match leads to the no-models message.
        if (text != null)
            choose(store.getCurrentWorkspace().getModels().stream()
                    .filter(m -> m.getTitle().toLowerCase().contains(text.toLowerCase()))
                    .collect(Collectors.toList()));
    }

    /**
     * Lets the user pick one of the models and opens it.
     */
    private void choose(List<MTModel> models) {
        if (models.isEmpty()) {
            JOptionPane.showMessageDialog(shell, langBundle.getString("DefaultShellActions.noModels"));
            return;
        }
        // The models themselves are the options, shown by their toString with the first
        // preselected; the result is one of them, which makes the cast below valid, or null on
        // cancel.
        Object model = JOptionPane.showInputDialog(shell, langBundle.getString("DefaultShellActions.chooseModel"),
                langBundle.getString(ActionID.OPEN_MODEL.getTitleKey()), JOptionPane.QUESTION_MESSAGE, null,
                models.toArray(), models.get(0));
        if (model != null)
            shell.open((MTModel) model);
    }

    /**
     * Writes an HTML page listing the workspace's models into a chosen folder and records it.
     */
    private void publish() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showSaveDialog(shell) != JFileChooser.APPROVE_OPTION)
            return;
        MTWorkspace workspace = store.getCurrentWorkspace();
        // E.g. repository "Main" and workspace "Q3" give "Main - Q3", used as page title, heading
        // and publication name.
        String title = workspace.getRepository().getTitle() + " - " + workspace.getTitle();
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(title)).append("</title></head><body><h1>").append(escape(title)).append("</h1><ul>\n");
        workspace.getModels().forEach(m -> html.append("<li>").append(escape(m.getTitle())).append("</li>\n"));
        html.append("</ul></body></html>\n");
        File page = new File(chooser.getSelectedFile(), "index.html");
        try {
            // Creates the selected folder in case that path does not exist yet, so the write below
            // has a parent directory.
            Files.createDirectories(page.getParentFile().toPath());
            Files.writeString(page.toPath(), html, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write is logged and the publication is not recorded.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, e);
            return;
        }
        RecentPublications publications = new RecentPublications();
        publications.addLocation(new RecentPublications.PublicationLocation(title, null, page.toURI().toString()));
        publications.dispose();
    }

    private static String escape(String s) {
        // Ampersands go first so the entities added for < and > are not escaped again: "A<B & C"
        // becomes "A&lt;B &amp; C".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
