/*
 * Builds the repository manager's start page: a scrollable white panel with the top panel above a
 * two-column center. The center's left column lists recent repositories above help and support
 * links. The recent list listens to the shared store for opened repositories and receives removals
 * and renames forwarded from the page. It loads its entries from application properties in the
 * background when built and writes them back on dispose. Clicking an entry asks the manager to
 * open that repository by source and name; the create entry asks it to create one in a chosen
 * repository source view.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class MultipleLocalReposStartPage extends AbstractStartPage {

    private final RepositoryManager manager;
    private RecentRepositoriesPanel recentRepositories;

    /**
     * Wraps all content in a scroll pane so the page scrolls when the window is smaller than the
     * layout.
     */
    public MultipleLocalReposStartPage(RepositoryManager manager) {
        this.manager = manager;
        setLayout(new BorderLayout());
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        // Each unit scroll step moves 20 pixels, in either direction.
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(pnl);
        add(sp, BorderLayout.CENTER);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
    }

    @Override
    public void dispose() {
        // dispose must be called for the recent list to be saved and its store listener removed;
        // it relies on the constructor having created recentRepositories.
        recentRepositories.dispose();
    }

    @Override
    public void repositoryRemoved(Server source, String name) {
        // Forwarded so the recent list can drop the entry keyed by this source and name.
        recentRepositories.repositoryRemoved(source, name);
    }

    @Override
    public void repositoryRenamed(Server source, String oldName, String newName) {
        recentRepositories.repositoryRenamed(source, oldName, newName);
    }

    private JComponent createCenterPanel() {
        // One row, two columns: the left column holds recent repositories and help. loadRSSPanels
        // receives the grid after the left column is in it, so anything it adds takes later cells.
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(1, 400));
        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        // The field is assigned here, inside the constructor's call chain, which is what dispose
        // and the forwarding methods depend on.
        left.add(recentRepositories = new RecentRepositoriesPanel(), BorderLayout.CENTER);
        JComponent helpPanel = createHelpPanel();
        helpPanel.setPreferredSize(new Dimension(1, 300));
        left.add(helpPanel, BorderLayout.SOUTH);
        panel.add(left);
        loadRSSPanels(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 40, 0, 40));
        return panel;
    }

    private JComponent createHelpPanel() {
        // Each link opens a URL taken from the language bundle in the system browser; a bad URI or
        // a browser failure is only logged at WARNING.
        UIColumnPanel panel = new UIColumnPanel(langBundle.getString("StartPage.helpAndSupport"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.helpCenter")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.helpCenterURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("book2.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.movies")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("movie.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.courses")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.coursesURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, new HiDpiIcon(URLS.createURL("icon:24/academy.png")));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.FAQ")) {
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.FAQURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        }, getIcon("question.png"));
        // The last two entries open dialogs over the manager window instead of a browser.
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts")) {
            public void actionPerformed(ActionEvent e) {
                ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        }, getIcon("keyboard_key_a.png"));
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.support")) {
            public void actionPerformed(ActionEvent e) {
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        }, getIcon("user_message.png"));
        return panel;
    }

    /**
     * Keeps up to MAX_COUNT recent repositories, newest first. sources and names are parallel
     * lists that share the same indices. uniqueNames holds source and name for each entry, so
     * duplicates are caught quickly.
     */
    private class RecentRepositoriesPanel extends UIColumnPanel implements MTRepositoryStateListener {

        /**
         * Applies both to entries recorded while running and to entries read back from properties.
         */
        private final int MAX_COUNT = 3;

        private final MTStore store;
        /**
         * Kept aligned by index with names: every add, remove and clear touches both lists and
         * uniqueNames together.
         */
        private final List<String> sources = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final Set<List<String>> uniqueNames = new HashSet<>();

        public RecentRepositoriesPanel() {
            super(AbstractStartPage.langBundle.getString("StartPage.recentRepositories"));
            store = ExtensionFramework.getStore();
            // Registered for the panel's lifetime; dispose removes it.
            store.addRepositoryStateListener(this);
            // Asynchronous: the lists are filled later on the event dispatch thread, so they start
            // empty.
            rebuildFromProperties();
        }

        protected List<Action> getSettingsActions() {
            return List.of(new AbstractAction(AbstractStartPage.langBundle.getString("StartPage.clearList"), new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clears the in-memory list only; the properties change when dispose saves the
                    // now empty list.
                    sources.clear();
                    names.clear();
                    uniqueNames.clear();
                    rebuildContent();
                    repaint();
                }
            });
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            // Draft repositories are never recorded.
            if (repository.isDraft()) {
                return;
            }
            // Server repositories are keyed by their server's name; any other connection counts as
            // local and uses "[local]".
            Server source = null;
            MTRepositoryConnection conn = store.getRepositoryConnection();
            if (conn instanceof MTServerRepositoryConnection) {
                source = ((MTServerRepositoryConnection) conn).getServerConnection().getServer();
            }
            String sourceName = sourceString(source);
            List<String> uniqueName = List.of(sourceName, repository.getTitle());
            // A repository already in the list is left where it is rather than moved to the front.
            if (!uniqueNames.contains(uniqueName)) {
                uniqueNames.add(uniqueName);
                sources.add(0, sourceName);
                names.add(0, repository.getTitle());
                // The newest entry goes to index 0 and the oldest falls off the end; with [C, B,
                // A] full, opening D gives [D, C, B], and A leaves uniqueNames too.
                if (names.size() > MAX_COUNT) {
                    sourceName = sources.remove(sources.size() - 1);
                    String name = names.remove(names.size() - 1);
                    uniqueNames.remove(List.of(sourceName, name));
                }
                rebuildContent();
            }
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }

        public void repositoryRemoved(Server source, String name) {
            for (int i = 0; i < sources.size(); i++) {
                // Stops at the first entry matching both source string and name.
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i)) && name.equals(names.get(i))) {
                    sources.remove(i);
                    names.remove(i);
                    uniqueNames.remove(List.of(sourceName, name));
                    rebuildContent();
                    break;
                }
            }
        }

        public void repositoryRenamed(Server source, String oldName, String newName) {
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i)) && oldName.equals(names.get(i))) {
                    // The entry keeps its position; only its name and its key in uniqueNames
                    // change.
                    names.set(i, newName);
                    uniqueNames.remove(List.of(sourceName, oldName));
                    uniqueNames.add(List.of(sourceName, newName));
                    rebuildContent();
                    break;
                }
            }
        }

        /**
         * Saved format is "source;name#" for each entry, newest first. '%', ';' and '#' in a source
         * or name are saved escaped.
         */
        public void dispose() {
            store.removeRepositoryStateListener(this);
            StringBuilder sb = new StringBuilder();
            // Example: entries ([local], A;B) and (srv, X) save as "[local];A%3B#srv;X#".
            for (int i = 0; i < names.size(); i++) {
                sb.append(escape(sources.get(i))).append(";").append(escape(names.get(i))).append("#");
            }
            ApplicationProperties.setProperty("recentRepositories", sb.toString());
            // Persists the properties after updating the value.
            ApplicationProperties.storeProperties();
        }

        private String sourceString(Server server) {
            // A null server means a local repository; the "[local]" marker is also what
            // rebuildContent checks to leave off the " @ source" suffix.
            return server == null ? "[local]" : server.getName();
        }

        private String escape(String s) {
            // '%' is escaped first and unescaped last, so literal escape text survives: "%3B"
            // saves as "%253B" and reads back as "%3B", not ';'.
            return s.replace("%", "%25").replace(";", "%3B").replace("#", "%23");
        }

        private String unescape(String s) {
            return s.replace("%23", "#").replace("%3B", ";").replace("%25", "%");
        }

        private void rebuildFromProperties() {
            new SwingWorker<List<? extends List<String>>, Void>() {
                @Override
                protected List<? extends List<String>> doInBackground() {
                    // Index 0 collects sources and index 1 collects names, kept parallel like the
                    // fields.
                    List<? extends List<String>> result = Arrays.asList(new ArrayList<>(), new ArrayList<>());
                    String s = ApplicationProperties.getProperty("recentRepositories");
                    if (s != null) {
                        for (String piece : s.split("#")) {
                            // Empty pieces are skipped and at most MAX_COUNT entries are read;
                            // extras are the oldest, since the string is saved newest first.
                            if (!piece.isEmpty() && result.get(0).size() < MAX_COUNT) {
                                String[] parts = piece.split(";");
                                // Splitting on raw ';' and '#' works because escape removed both
                                // from the saved text.
                                result.get(0).add(unescape(parts[0]));
                                result.get(1).add(unescape(parts[1]));
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void done() {
                    // Runs on the event dispatch thread, replacing whatever the lists held with
                    // the loaded entries and rebuilding uniqueNames from them.
                    try {
                        sources.clear();
                        names.clear();
                        uniqueNames.clear();
                        List<? extends List<String>> result = get();
                        sources.addAll(result.get(0));
                        names.addAll(result.get(1));
                        for (int i = 0; i < sources.size(); i++) {
                            uniqueNames.add(List.of(sources.get(i), names.get(i)));
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // Runs in finally so the panel shows at least the create action even when
                        // loading failed.
                        rebuildContent();
                    }
                }
            }.execute();
        }

        private void rebuildContent() {
            // Rebuilds from scratch: the create action, a separator, then one open action per
            // entry in list order, newest first.
            removeAllContent();
            addAction(new AbstractAction(AbstractStartPage.langBundle.getString("StartPage.createRepository")) {
                public void actionPerformed(ActionEvent e) {
                    createNewRepository((JComponent) e.getSource());
                }
            }, AbstractStartPage.getIcon("object_cube_add.png"));
            addContent(new JSeparator(SwingConstants.HORIZONTAL));
            for (int i = 0; i < names.size(); i++) {
                String source = sources.get(i);
                String name = names.get(i);
                String actionTitle = name;
                // Local entries show the bare name; others read "name @ source", e.g. "Sales @
                // Central".
                if (!"[local]".equals(source)) {
                    actionTitle += " @ " + source;
                }
                Action action = new AbstractAction(actionTitle) {
                    public void actionPerformed(ActionEvent e) {
                        // source and name are captured per entry, so each action opens its own
                        // repository even after the lists change.
                        manager.openRepository(source, name);
                    }
                };
                action.putValue(Action.SMALL_ICON, AbstractStartPage.getIcon("object_cube.png"));
                addAction(action);
            }
            // revalidate lays out the replaced content again.
            revalidate();
        }

        private void createNewRepository(JComponent source) {
            List<RepositorySourceView> views = manager.getViews();
            // One view creates directly, several views offer a popup of view titles, and no views
            // does nothing.
            if (views.size() == 1) {
                manager.createRepository(views.get(0));
            } else if (views.size() > 1) {
                JPopupMenu menu = new JPopupMenu();
                for (RepositorySourceView view : views) {
                    menu.add(new AbstractAction(view.getTitle()) {
                        public void actionPerformed(ActionEvent e) {
                            manager.createRepository(view);
                        }
                    });
                }
                // The popup appears at the mouse inside this panel. When the mouse position is
                // unavailable, it appears at the clicked component's top-left corner, converted to
                // this panel's coordinates.
                Point p = UIUtil.getMousePosition(this);
                if (p == null) {
                    p = SwingUtilities.convertPoint(source, 0, 0, this);
                }
                menu.show(this, p.x, p.y);
            }
        }
    }

}
