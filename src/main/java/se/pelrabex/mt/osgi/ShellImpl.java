/*
 * A window that keeps pages as tabs, each with a title label and a close button, and tells binder
 * listeners when pages open, get selected and close. The store's repository events drive it: on
 * open it sets its title, adds a start page and shows itself; on closing it disposes every page
 * and drops their tabs. Model pages come from open, which moves to the event thread and reuses a
 * page whose content equals the model. addPage and removePage keep the pages list and the tabs in
 * step, and key strokes run the matching default shell actions.
 */
package se.pelrabex.mt.osgi;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.DefaultShellActions.ActionID;
import se.pelrabex.mt.shell.binder.WorkspaceStartPage;

/**
 * The workspace window. Its tabs are its pages: the start page of the repository the store
 * opened, and one page per opened model.
 */
public class ShellImpl extends JFrame implements Shell, Binder, MTRepositoryStateListener {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Copy-on-write, so getPages and the loops here can iterate while pages are added or removed,
     * including from repositoryClosing, which may run off the event thread.
     */
    private final List<Page> pages = new CopyOnWriteArrayList<>();
    private final List<BinderListener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultShellActions shellActions;

    public ShellImpl(MTStore store) {
        shellActions = new DefaultShellActions(store, this);
        add(tabs, BorderLayout.CENTER);
        setSize(1200, 800);
        tabs.addChangeListener(e -> {
            Page page = pageOf(tabs.getSelectedComponent());
            // Fires only when the selected component belongs to a tracked page; an empty pane
            // gives null and fires nothing.
            if (page != null)
                fire(BinderListener::pageSelected, page);
        });
        for (ActionID id : ActionID.values()) {
            // Only actions with a key stroke are bound; the action's name is the key shared by the
            // input map and the action map.
            if (id.getKeyStroke() != null) {
                getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(id.getKeyStroke(), id.name());
                getRootPane().getActionMap().put(id.name(), new AbstractAction(langBundle.getString(id.getTitleKey())) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The action is looked up when the key is pressed and runs only if it is
                        // runnable at that moment.
                        ShellAction action = shellActions.getAction(id.name());
                        if (action.isRunnable())
                            action.run();
                    }
                });
            }
        }
        // Registered at the end of construction, once the tabs and shortcuts are set up.
        store.addRepositoryStateListener(this);
    }

    public List<Page> getPages() {
        // A copy, so callers can change it without touching the shell's own list.
        return new ArrayList<>(pages);
    }

    @Override
    public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        // Moved to the event thread because the store may call this from another thread; each open
        // adds another start page.
        SwingUtilities.invokeLater(() -> {
            setTitle(repository.getTitle() + " - " + workspace.getTitle());
            addPage(new WorkspaceStartPage(shellActions, this));
            setVisible(true);
        });
    }

    /**
     * Disposes the pages at once, while the closing repository is still current, and removes
     * their tabs on the event thread.
     */
    @Override
    public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        // The snapshot is taken now, so the later removal handles exactly the pages that were
        // disposed here.
        List<Page> closing = getPages();
        closing.forEach(Page::dispose);
        SwingUtilities.invokeLater(() -> closing.forEach(this::removePage));
    }

    /**
     * Opens a page for the model, or selects its page when it is open.
     */
    @Override
    public void open(MTModelHeader model) {
        // Calls from other threads post themselves again to the event thread with the same model.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> open(model));
            return;
        }
        for (Page page : pages) {
            // Matching uses the header's equals, so another header object for the same model
            // matches only if its equals says so.
            if (model.equals(page.getContent())) {
                tabs.setSelectedComponent(page.getComponent());
                return;
            }
        }
        addPage(new ModelPage(model));
    }

    /**
     * Closes the page's tab when the page allows it.
     */
    public void close(Page page) {
        // A page that refuses keeps its tab and its place in the list; dispose runs before the tab
        // is removed.
        if (page.canClose()) {
            page.dispose();
            removePage(page);
        }
    }

    @Override
    public void setBusy(boolean busy) {
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    @Override
    public void addBinderListener(BinderListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeBinderListener(BinderListener listener) {
        listeners.remove(listener);
    }

    private void addPage(Page page) {
        // The page is listed before its tab exists, so the selection listener can already find it
        // when the tab gets selected.
        pages.add(page);
        tabs.addTab(page.getTitle(), page.getComponent());
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tab.setOpaque(false);
        tab.add(new JLabel(page.getTitle(), page.getIcon(16), JLabel.LEADING));
        // A button with neither border nor fill, showing a multiplication sign, closes this page
        // through close.
        JButton close = new JButton("\u00d7");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.addActionListener(e -> close(page));
        tab.add(close);
        // The custom tab component replaces the plain title at the index the new component got.
        tabs.setTabComponentAt(tabs.indexOfComponent(page.getComponent()), tab);
        fire(BinderListener::pageOpened, page);
        tabs.setSelectedComponent(page.getComponent());
    }

    private void removePage(Page page) {
        // Only a page still listed is removed and announced, so a page closed by its button and
        // again by repositoryClosing fires pageClosed once.
        if (pages.remove(page)) {
            tabs.remove(page.getComponent());
            fire(BinderListener::pageClosed, page);
        }
    }

    private Page pageOf(Object component) {
        // Compares by identity: the selected component must be the page's own component object.
        return pages.stream().filter(p -> p.getComponent() == component).findFirst().orElse(null);
    }

    private void fire(BiConsumer<BinderListener, BinderEvent> event, Page page) {
        BinderEvent evt = new BinderEvent(this, page);
        // All listeners share one event object; the copy-on-write list lets a listener remove
        // itself while it is being notified.
        listeners.forEach(l -> event.accept(l, evt));
    }
}
