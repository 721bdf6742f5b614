/*
 * Builds the start page tab: a white component with a logo and version header above a scrollable
 * grid of dashboard panels. The store type and feature flags pick the grid. One is a simpler local
 * layout with help, getting-started, recent models, recent publications and a news feed. The other
 * is a dashboard that adds three model lists, which refresh fills from workspace queries for the
 * current user. The constructor registers listeners on the repository connection and model store
 * that re-run refresh or rebuild the publications panel, and dispose must be called to remove
 * them. Recent models are collected as the binder opens model pages, saved as a uuid property when
 * the repository closes and read back when the panel is built.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;
import galvovan.repository.manager.ServerSingleRepositoryDashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.features.Features;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions.ActionID;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dashboard.UIDashboardPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

/**
 * Acts as its own Page component, so the binder shows this JComponent directly and getComponent
 * returns this.
 */
public class WorkspaceStartPage extends JComponent implements Page {

    /**
     * Read once when the class loads; every title, label and external URL on the page is looked up
     * in it by key, so a missing key throws MissingResourceException while the affected panel is
     * being built.
     */
    private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Used only as the right inset of the header panel; that panel's left inset is a fixed 7 px.
     */
    private final static int LEFT_RIGHT_INSET = 40;
    private final static int PREF_DASHBOARD_PANEL_HEIGHT = 100;
    /**
     * Gap in pixels between grid cells, also subtracted from each column's one-third width so
     * three columns plus gaps fit: with 15, each column is fixed at 33% minus 15 px.
     */
    private final static int GAP_SIZE = 15;

    private final ShellActions shellActions;
    private final Binder binder;
    /**
     * Created only by a layout with a slot for recent publications and stays null otherwise, which
     * is why publicationsListener checks it before use.
     */
    private RecentPublicationsPanel recentPublications;
    private PropertyChangeListener publicationsListener;
    /**
     * The three lists are created in the constructor before createCenterPanel runs, because the
     * dashboard grid adds these same instances and refresh later fills them in place.
     */
    private final UIDashboardEditableList<MTModelHeader> maintainedByMe;
    private final UIDashboardEditableList<MTModelHeader> forReviewApproval;
    private final UIDashboardEditableList<MTModelHeader> reviewedApprovedByMe;
    /**
     * Each of the three revision events schedules a full refresh; invokeLater puts the refresh on
     * the event dispatch thread whatever thread delivered the event. The event arguments are not
     * used.
     */
    private final MTModelStoreListener revisionListener = new MTModelStoreAdapter() {
        public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
            SwingUtilities.invokeLater(() -> refresh(getStore()));
        }
        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
            SwingUtilities.invokeLater(() -> refresh(getStore()));
        }
        public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
            SwingUtilities.invokeLater(() -> refresh(getStore()));
        }
    };
    private final WorkflowRoleListener workflowRoleListener;

    /**
     * Builds the lists, then the panels, then registers listeners; the order matters because
     * createCenterPanel adds the lists and may create recentPublications, which the publications
     * listener reads. Requires a started extension framework, since getStore returns null
     * otherwise and the store is dereferenced here.
     */
    public WorkspaceStartPage(ShellActions shellActions, Binder binder) {
        this.shellActions = shellActions;
        this.binder = binder;
        // One title comparator is shared by all three lists; the maintained-models query in
        // refresh also sorts by title.
        Comparator<MTModelHeader> cmp = Comparator.comparing(MTModelHeader::getTitle);

        setLayout(new BorderLayout());
        // The pending list's action opens the model in the web approval view instead of the shell,
        // and it is the only list given an action label, from the "openInApprove" key.
        forReviewApproval = UIDashboardEditableListBuilder
                .<MTModelHeader>listOf(new ArrayList<>())
                .setElementPainter(MTModelHeader::getTitle)
                .setOnActionFunction(this::openApproveInBrowser)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setComparator(cmp)
                .setLblActionText(langBundle.getString("openInApprove"))
                .build();
        forReviewApproval.setTitle(langBundle
            .getString("ServerSingleRepositoryDashboard.forReviewApproval"));
        forReviewApproval.setColorMap(UIDashboardEditableList.ColorMapPresets.ORANGE);

        // Maintained and reviewed/approved lists both open the chosen model in the shell through
        // openModel.
        maintainedByMe = UIDashboardEditableListBuilder
                .<MTModelHeader>listOf(new ArrayList<>())
                .setElementPainter(MTModelHeader::getTitle)
                .setOnActionFunction(this::openModel)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setComparator(cmp)
                .build();
        maintainedByMe.setTitle(langBundle
            .getString("ServerSingleRepositoryDashboard.myModels"));
        maintainedByMe.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);

        reviewedApprovedByMe = UIDashboardEditableListBuilder
                .<MTModelHeader>listOf(new ArrayList<>())
                .setElementPainter(MTModelHeader::getTitle)
                .setOnActionFunction(this::openModel)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setComparator(cmp)
                .build();
        reviewedApprovedByMe.setTitle(langBundle
                .getString("ServerSingleRepositoryDashboard.reviewedApprovedByMe"));
        reviewedApprovedByMe.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);

        // A zero preferred size keeps each list's content from widening its grid cell, so only the
        // MigLayout column and row constraints size the three lists.
        forReviewApproval.setPreferredSize(new Dimension(0, 0));
        maintainedByMe.setPreferredSize(new Dimension(0, 0));
        reviewedApprovedByMe.setPreferredSize(new Dimension(0, 0));

        // Any workflow role change triggers the same full refresh; the workspace and role
        // arguments are not inspected.
        workflowRoleListener = (workspace, role) -> {
            SwingUtilities.invokeLater(() -> refresh(getStore()));
        };

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        add(pnl, BorderLayout.CENTER);
        // Rebuilds the recent publications panel on every "recentPublications" property change; a
        // no-op in layouts without that panel.
        publicationsListener = evt -> {
            if (recentPublications != null)
                recentPublications.rebuildFromProperties();
        };
        // Every registration here is undone in dispose with the same listener instances, so these
        // fields must not be replaced after construction.
        getStore().getRepositoryConnection().addPropertyChangeListener(
                "recentPublications", publicationsListener);
        getStore().getModelStore().addMTModelStoreListener(revisionListener);
        getStore().getModelStore().addWorkflowRoleListener(workflowRoleListener);
    }

    @Override
    public Optional getTag() {
        return Optional.of("start-page");
    }

    @Override
    public boolean canClose() {
        return true;
    }

    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    /**
     * Removes exactly the three listeners the constructor added; the recent-models panel removes
     * its own listeners in its repositoryClosing handler instead.
     */
    @Override
    public void dispose() {
        getStore().getRepositoryConnection().removePropertyChangeListener(
                "recentPublications", publicationsListener);
        getStore().getModelStore().removeMTModelStoreListener(revisionListener);
        getStore().getModelStore().removeWorkflowRoleListener(workflowRoleListener);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * The page holds nothing to save, so it always reports itself saved and offers no save
     * callable.
     */
    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable getSaveCallable() {
        return null;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("WorkspaceStartPage.title");
    }

    /**
     * Any requested size of 24 or more gets the 24 px home icon and anything smaller the 16 px
     * one: 20 gives 16 px, 32 gives 24 px.
     */
    @Override
    public Icon getIcon(int dimension) {
        if (dimension >= 24)
            return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
        return new HiDpiIcon(URLS.createURL("icon:t16/home.png"));
    }

    /**
     * Maps each workflow state to a localized label; EDITABLE uses the "maintenance" key and
     * UNDER_REVISION the "rejected" key. As a switch expression over an enum with no default, it
     * must list every WorkflowState constant to compile, so a new state needs a case here.
     */
    protected String getWorkflowStateTitle(MTModelHeader model) {
        return switch (model.getWorkflowState()) {
            case APPROVED -> langBundle.getString("WorkflowState.approved");
            case ARCHIVED -> langBundle.getString("WorkflowState.archived");
            case DRAFT -> langBundle.getString("WorkflowState.draft");
            case EDITABLE -> langBundle.getString("WorkflowState.maintenance");
            case NEW -> langBundle.getString("WorkflowState.new");
            case UNDER_REVIEW -> langBundle.getString("WorkflowState.underReview");
            case UNDER_APPROVAL -> langBundle.getString("WorkflowState.underApproval");
            case UNDER_REVISION -> langBundle.getString("WorkflowState.rejected");
        };
    }

    /**
     * Builds an icon URL tinted with the text colour in both colour slots, of the form
     * icon:o16/color1=RRGGBB&color2=RRGGBB/ followed by the state's small icon name. A malformed
     * URL is logged and null is handed back to the list's icon function.
     */
    private Icon getWorkflowIcon(WorkflowState state) {
        try {
            Color color = UIColorScheme.PELRABEX_TEXT_COLOR;
            String iconColors = "color1=" + toHex(color) + "&color2=" + toHex(color);
            String url = String.format("icon:o16/%s/%s", iconColors, state.getSmallIconName());
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(ServerSingleRepositoryDashboard.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Masks off the alpha byte and left-pads to six digits because toHexString drops leading
     * zeros. Example: opaque blue has getRGB 0xFF0000FF, masking gives 0xFF, toHexString gives
     * "ff" and padding gives "0000ff".
     */
    private String toHex(Color c) {
        String hex = Integer.toHexString(c.getRGB() & 0xffffff);
        // Pad to six hex digits
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    @Override
    public void addChangeListener(ChangeListener cl) {
    }

    @Override
    public void removeChangeListener(ChangeListener cl) {
    }

    /**
     * Returns a plain string, not a model header, so RecentModelsPanel.pageOpened, which records
     * only pages whose content is an MTModelHeader, never adds the start page.
     */
    @Override
    public Object getContent() {
        return "Welcome";
    }


    @Override
    public void setLanguage(MTLanguage language) {
    }

    /**
     * Fills the whole area white without calling super, giving an opaque white background behind
     * the white content panel.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * 24 px icons from the t24 set, used by the getting-started and help links.
     */
    private Icon getSmallIcon(String name) {
        return new HiDpiIcon(URLS.createURL("icon:t24/" + name));
    }

    /**
     * Shell actions are found by string ID; built-in ones use the enum constant's name.
     */
    private void runShellAction(ActionID id) {
        runShellAction(id.name());
    }
    
    /**
     * A missing or non-runnable action is skipped silently, so a link for an unavailable feature
     * does nothing when clicked.
     */
    private void runShellAction(String id) {
        ShellAction action = shellActions.getAction(id);
        if (action != null && action.isRunnable()) {
            action.run();
        }
    }
    
    /**
     * Header with the product variant logo from the Features service, left aligned, and a version
     * label below it. Only major and minor are shown: major 7 and minor 3 give "Version 7.3".
     */
    private JPanel createTopPanel() {
        Features f = ExtensionFramework.getService(Features.class);
        HiDpiIcon logo = f.getProductVariantLogo();
        JPanel logoPanel = new JPanel(new BorderLayout());
        logoPanel.setOpaque(false);
        JLabel logoLabel = new JLabel(logo);
        logoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        logoPanel.add(logoLabel, BorderLayout.CENTER);
        JPanel versionPanel = new JPanel(new VerticalLayout());
        versionPanel.setOpaque(false);

        Version v = Application.getVersion();
        String version = v.getMajor() +  "." + v.getMinor();
        JLabel versionLabel = new JLabel("Version " + version);
        versionLabel.setFont(versionLabel.getFont().deriveFont(16f));
        versionLabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        versionPanel.add(versionLabel);
        JPanel panel = new JPanel(new BorderLayout());
        // Border of 16 px at the top, 7 px on the left, none at the bottom and LEFT_RIGHT_INSET on
        // the right.
        panel.setBorder(BorderFactory.createEmptyBorder(16, 7, 0, LEFT_RIGHT_INSET));
        panel.add(logoPanel, BorderLayout.NORTH);
        panel.add(versionPanel, BorderLayout.CENTER);
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Viewport view for both center layouts, so the grid follows the viewport's width and scrolls
     * vertically only when it needs more height.
     */
    private static class ScrollableJPanel extends JPanel implements Scrollable{

        public ScrollableJPanel(LayoutManager m) {
            super(m);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Both unit and block steps are 20 px in either direction, matching the unit increment
            // set on the scroll bars.
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        /**
         * Tracking the width makes the viewport resize the panel to its own width, so the grid is
         * never wider than the visible area.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * Stretches to the viewport height only while the viewport is taller than the preferred
         * height. With a 600 px viewport and a 480 px preferred height the panel fills 600 px;
         * with a 400 px viewport it keeps 480 px and scrolls vertically.
         */
        @Override
        public boolean getScrollableTracksViewportHeight() {
            if (getParent() instanceof JViewport)
                return ((JViewport)getParent()).getHeight() > getPreferredSize().getHeight();
            return false;
        }
        
    }
    
    /**
     * A local store, or a remote store with remote repositories disabled, gets the local grid.
     * Every other case gets the three-column dashboard with the model lists, and only that branch
     * calls refresh, since only it shows those lists.
     */
    private JComponent createCenterPanel() {
        final Features features = ExtensionFramework.getService(Features.class);
        final boolean isPublishEnabled = features.isPublishEnabled();

        if (getStore().isLocal() || (getStore().isRemote() && !features.isRemoteReposEnabled()))
            return createCenterPanelLocal(
                    (getStore().isLocal() && features.isMultipleLocalReposEnabled()) ||
                        (getStore().isRemote() && features.isRemoteReposEnabled()),
                        isPublishEnabled);

        // Three columns, each fixed by the trailing ! at 33% minus GAP_SIZE px, so the string is
        // "[fill, 33%-15px!]" three times.
        String colConstraints = IntStream.range(0, 3)
                .mapToObj(i -> "[fill, 33%-" + GAP_SIZE + "px!]")
                .collect(Collectors.joining(""));

        // rangeClosed(0, 3) yields four rows, each with a minimum and preferred height of 100 px
        // and no maximum; these are the rows 0 to 3 that the cells below address.
        String rowConstraints = IntStream.rangeClosed(0, 3)
                .mapToObj(i -> "[fill, 100px:100px:]")
                .collect(Collectors.joining(""));

        final ScrollableJPanel center = new ScrollableJPanel(new MigLayout("fill, gap " + GAP_SIZE + "px " + GAP_SIZE + "px",
                colConstraints, rowConstraints));
        // The maintained list fills column 0 across all four rows. Column 1 splits into two rows
        // for pending review or approval and two rows for the reviewed/approved history. Column 2
        // starts with recent models.
        center.add(maintainedByMe, "cell 0 0, span 0 4");
        center.add(forReviewApproval, "cell 1 0, span 0 2");
        center.add(reviewedApprovedByMe, "cell 1 2, span 0 2");
        center.add(new RecentModelsPanel(), "cell 2 0, span 0 2");
        // With publishing, rows 2 and 3 of column 2 hold recent publications and the news feed;
        // without it the feed spans both rows.
        if (isPublishEnabled) {
            center.add(recentPublications = new RecentPublicationsPanel(), "cell 2 2");
            loadRSSPanels(center, "cell 2 3");
        }
        else
            loadRSSPanels(center, "cell 2 2, span 0 2");
        
        // No border and a 20 px wheel step on both bars; making the panel the viewport view lets
        // its Scrollable methods take effect.
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(center);
        // Fills the three lists once now; later fills come from the store listeners registered in
        // the constructor.
        refresh(getStore());
        return sp;
    }

    /**
     * Local grid of three fixed columns and two rows, each row 100 px minimum and preferred and at
     * most 50%. Column 0 holds help, column 1 recent models and column 2 the news feed across both
     * rows.
     */
    private JComponent createCenterPanelLocal(boolean isMultipleRepoMode, boolean isPublishEnabled) {

        String colConstraints = IntStream.rangeClosed(0, 2)
                .mapToObj(i -> "[fill, 33%-" + GAP_SIZE + "px!]")
                .collect(Collectors.joining(""));

        String rowConstraints = IntStream.rangeClosed(0, 1)
                .mapToObj(i -> "[fill, 100px: 100px:50%]")
                .collect(Collectors.joining(""));

        final ScrollableJPanel center = new ScrollableJPanel(new MigLayout("fillx, filly, gap " + GAP_SIZE + "px " + GAP_SIZE + "px",

                colConstraints, rowConstraints));

        JComponent helpPanel = createHelpPanel();

        // Both branches use the same test, so the getting-started and recent publications panels
        // appear together or not at all; otherwise help and recent models each span both rows.
        if (isMultipleRepoMode && isPublishEnabled) {
            JComponent getStartedPanel = createGetStartedPanel();
            center.add(getStartedPanel, "cell 0 0");
            center.add(helpPanel, "cell 0 1");

        } else {
            center.add(helpPanel, "cell 0 0, span 0 2");
        }

        if (isMultipleRepoMode && isPublishEnabled) {
            center.add(new RecentModelsPanel(), "cell 1 0");
            center.add(recentPublications = new RecentPublicationsPanel(), "cell 1 1");
        } else {
            center.add(new RecentModelsPanel(), "cell 1 0, span 0 2");
        }

        loadRSSPanels(center, "cell 2 0, span 0 2");
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(center);
        return sp;
    }

    /**
     * Builds the feed list in a make step and adds the panels in the send step. The list holds one
     * entry, a localized title plus the feed URL from "StartPage.rss", so the grid has a single
     * row. On error the warning is logged and the cell stays empty.
     */
    private void loadRSSPanels(JPanel container, String layoutConstraints) {
        WorkChain.start()
        .make(() -> {
            List<Map.Entry<String, String>> feeds = new ArrayList<>();
            feeds.add(new AbstractMap.SimpleEntry<>(langBundle.getString("StartPage.news"), langBundle.getString("StartPage.rss")));
            return feeds;
        })
        .send((feeds, err) -> {
            if (err.isPresent())
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, err.get());
            else {
                JPanel feedsPanel = new JPanel(new GridLayout(feeds.size(), 1));
                feedsPanel.setOpaque(false);
                for (Map.Entry<String, String> entry : feeds) {
                    feedsPanel.add(new RSSContentPanel(entry.getKey(), entry.getValue()));
                }
                // revalidate is needed because the feed panel is added after the container may
                // already have been laid out.
                container.add(feedsPanel, layoutConstraints);
                container.revalidate();
            }
        })
        .done();
    }

    /**
     * Create-model and import links appear only when the current workspace is not locked; open,
     * search, publish and export appear always. Export and import are found by fully qualified
     * string ID, so if no action with that ID is registered their links do nothing.
     */
    private JComponent createGetStartedPanel() {
        UIDashboardPanel panel = new UIDashboardPanel(langBundle.getString("StartPage.getStarted"), true,
                UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                UIColorScheme.DASHBOARD_DEFAULT_BORDER, Arrays.asList(), null);
        List<Action> actions = new ArrayList<>();
        if (!getStore().getCurrentWorkspace().isLocked()) {
            Action newModel = new AbstractAction(langBundle.getString("StartPage.createModel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction(ActionID.NEW_MODEL);
                }
            };
            newModel.putValue(Action.SMALL_ICON, getSmallIcon("document_empty_landscape_add.png"));
            actions.add(newModel);
        }
        Action openModel = new AbstractAction(langBundle.getString("StartPage.openModel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(ActionID.OPEN_MODEL);
            }
        };
        openModel.putValue(Action.SMALL_ICON, getSmallIcon("document_empty_landscape_view.png"));
        actions.add(openModel);

        Action search = new AbstractAction(langBundle.getString("StartPage.search")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(ActionID.SEARCH);
            }
        };
        search.putValue(Action.SMALL_ICON, getSmallIcon("binocular.png"));
        actions.add(search);

        Action publish = new AbstractAction(langBundle.getString("StartPage.publish")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(ActionID.PUBLISH);
            }
        };
        publish.putValue(Action.SMALL_ICON, getSmallIcon("newspaper.png"));
        actions.add(publish);

        Action export = new AbstractAction(langBundle.getString("StartPage.export")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction("se.pelrabex.mt.exp.ExportServiceImpl");
            }
        };
        export.putValue(Action.SMALL_ICON, getSmallIcon("box_out.png"));
        actions.add(export);

        if (!getStore().getCurrentWorkspace().isLocked()) {
            Action importAction = new AbstractAction(langBundle.getString("StartPage.import")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction("se.pelrabex.mt.imp.ImportServiceImpl");
                }
            };
            importAction.putValue(Action.SMALL_ICON, getSmallIcon("box_into.png"));
            actions.add(importAction);
        }
        final ActionContentPanel acp = new ActionContentPanel(actions);
        panel.setContent(acp);

        // Let the layout constraints decide the panel's size.
        panel.setPreferredSize(new Dimension(0, 0));
        return panel;
    }

    /**
     * Four links open localized URLs in the default browser, and the shortcuts and support links
     * run shell actions. A malformed URL or a failed browse is logged as a warning and nothing
     * else happens.
     */
    private JComponent createHelpPanel() {
        UIDashboardPanel panel = new UIDashboardPanel(langBundle.getString("StartPage.helpAndSupport"), true,
                UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);
        final ActionContentPanel acp = new ActionContentPanel();
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.helpCenter"),
                getSmallIcon("book2.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.helpCenterURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.movies"),
                getSmallIcon("movie.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.courses"),
                new HiDpiIcon(URLS.createURL("icon:24/academy.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.coursesURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.FAQ"),
                getSmallIcon("question.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.FAQURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts"),
                getSmallIcon("keyboard_key_a.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(ActionID.SHORTCUTS);
            }
        });
        acp.addAction(new AbstractAction(langBundle.getString("StartPage.support"),
                getSmallIcon("user_message.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(ActionID.SUPPORT_INFO);
            }
        });
        panel.setContent(acp);

        // Let the layout constraints decide the panel's size.
        panel.setPreferredSize(new Dimension(0, 0));
        return panel;
    }


    /**
     * Returns null when the extension framework has not started; callers here dereference the
     * result, so they must run only after start.
     */
    private ShellImpl getShell() {
        if (ExtensionFramework.isStarted())
            return (ShellImpl)ExtensionFramework.getService(Shell.class);
        return null;
    }

    /**
     * Same null rule as getShell; callers ask for the store each time rather than caching it.
     */
    private MTStore getStore() {
        if (ExtensionFramework.isStarted())
            return ExtensionFramework.getStore();
        return null;
    }

    /**
     * Finds the model by going two parents up from the clicked button to a UIDashboardPanel and
     * reading the selected value of its content when that content is a JList. The casts require
     * exactly that nesting, and no selection means no action.
     */
    private Action openApproveInBrowserAction() {
        return new AbstractAction(langBundle.getString("openInApprove")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JComponent content = ((UIDashboardPanel)((JButton)e.getSource()).getParent().getParent()).getContent();
                if (content instanceof JList) {
                    MTModelHeader model = (MTModelHeader)((JList)content).getSelectedValue();
                    if (model != null)
                        openApproveInBrowser(model);
                }
            }
        };
    }

    private void openModel(MTModelHeader model) {
        getShell().open(model);
    }

    /**
     * Opens the model in the approval web view using its repository, model and workspace IDs; does
     * nothing when the store has no server.
     */
    private void openApproveInBrowser(MTModelHeader model) {
        MTServer server = getStore().getServer();
        if (server != null)
            OpenApproveInWebBrowser.open(model.getRepositoryID(), model.getID(), model.getWorkspaceID(), server);
    }
 
    /**
     * Runs three queries for the current user in the current workspace. The first loads models the
     * user maintains, sorted by title in the current language and default locale, and replaces the
     * maintained list. The next step ignores that result and queries the models the user reviews
     * and those the user approves, passing both on as a key/value pair.
     */
    private void refresh(MTStore store) {
        WorkChain.start()
            .make(() -> store.getCurrentWorkspace()
                    .createQuery()
                        .models()
                        .selectAll()
                        .withMaintainers(false, store.getCurrentUser())
                        .sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(),
                                Locale.getDefault())
                        .execute()
                    .getHeaderIterator(MTModelHeader.class)
                    .stream()
                    .collect(Collectors.toList()))
            .send(models -> {
                // Clearing first makes each refresh replace the list instead of appending, so
                // repeated events do not duplicate entries.
                maintainedByMe.clear();
                models.forEach(m -> maintainedByMe.addElement(m));
            })
            .thenMake(m -> {
                List<MTModelHeader> reviewed = store.getCurrentWorkspace()
                    .createQuery()
                        .models()
                        .selectAll()
                        .withReviewers(false, store.getCurrentUser())
                        .execute()
                    .getHeaderIterator(MTModelHeader.class)
                    .stream()
                    .collect(Collectors.toList());
        
                List<MTModelHeader> approved = store.getCurrentWorkspace()
                    .createQuery()
                        .models()
                        .selectAll()
                        .withApprovers(false, store.getCurrentUser())
                        .execute()
                    .getHeaderIterator(MTModelHeader.class)
                    .stream()
                    .collect(Collectors.toList());

                return new AbstractMap.SimpleEntry<>(reviewed, approved);
            })
            .send(entry -> {
                // The pending list takes reviewer models that are UNDER_REVIEW plus approver
                // models that are UNDER_APPROVAL. A model the user both reviews and approves that
                // is UNDER_REVIEW enters only from the reviewer side, since the approver side
                // keeps only UNDER_APPROVAL. Titles sort case-insensitively.
                forReviewApproval.clear();
                reviewedApprovedByMe.clear();
                Stream.concat(
                        entry.getKey().stream().filter(m -> m.getWorkflowState() == WorkflowState.UNDER_REVIEW),
                        entry.getValue().stream().filter(m -> m.getWorkflowState() == WorkflowState.UNDER_APPROVAL))
                    .distinct()
                    .sorted((m1, m2) -> m1.getTitle().compareToIgnoreCase(m2.getTitle()))
                    .forEach(forReviewApproval::addElement);
                // The history list takes every model from either query regardless of state;
                // distinct drops a model found by both queries only when MTModelHeader equality
                // matches the two headers.
                Stream.concat(entry.getKey().stream(), entry.getValue().stream())
                    .distinct()
                    .sorted((m1, m2) -> m1.getTitle().compareToIgnoreCase(m2.getTitle()))
                    .forEach(reviewedApprovedByMe::addElement);
                })
            .done();
    }

    /**
     * Keeps up to six entries, newest first. It adds an entry each time the binder opens a model
     * page and drops entries for removed models. When the repository closes it saves the list as a
     * repository property.
     */
    private class RecentModelsPanel extends UIDashboardPanel implements BinderListener, MTRepositoryStateListener {

        private final int MAX_COUNT = 6;
        private final List<Entry> models = new ArrayList<>();
        private MTModelStoreListener modelRemovedListener;

        /**
         * Snapshot of a model: the title and icon are captured when the entry is created and are
         * not updated afterwards.
         */
        class Entry {
            String uuid;
            String title;
            Icon icon;

            Entry(MTModelHeader model) {
                uuid = model.getUUID();
                title = model.getTitle();
                icon = new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID()));
            }

            /**
             * Hash and equality use only the uuid, so two entries for the same model with
             * different titles are equal; the contains check in pageOpened relies on this.
             */
            @Override
            public int hashCode() {
                int hash = 5;
                hash = 89 * hash + Objects.hashCode(this.uuid);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final Entry other = (Entry) obj;
                if (!Objects.equals(this.uuid, other.uuid)) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Registers for repository state and model removal, then starts loading the saved list;
         * the binder listener is added only when that load reports back.
         */
        public RecentModelsPanel() {
            super(langBundle.getString("StartPage.recentModels"), true, UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);
            setHeaderActions(getSettingsActions());
            setContent(new ActionContentPanel());
            getStore().addRepositoryStateListener(this);

            // Kept in a field so repositoryClosing can remove the same instance; removal handling
            // moves to the event dispatch thread through invokeLater.
            getStore().getModelStore().addMTModelStoreListener(modelRemovedListener = new MTModelStoreAdapter() {
                public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
                    SwingUtilities.invokeLater(() -> RecentModelsPanel.this.modelRemoved(modelUUID));
                }
            });

            rebuildFromProperties();
            setPreferredSize(new Dimension(0, 0));
        }

        /**
         * Clears only the in-memory list; on repository close the property is overwritten with
         * that list, so the cleared state is then saved.
         */
        private List<Action> getSettingsActions() {
            return Arrays.asList(
                new AbstractAction(langBundle.getString("StartPage.clearList"),
                    new HiDpiIcon(URLS.createURL("icon:t24/trash.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        models.clear();
                        rebuildContent();
                        repaint();
                    }
                }
            );
        }

        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            // The panel stops listening for repository state and removed models once its
            // repository closes. After that, it only saves its list.
            getStore().removeRepositoryStateListener(this);
            getStore().getModelStore().removeMTModelStoreListener(modelRemovedListener);

            // Each uuid is followed by ";", so entries a and b give "a;b;". String.split drops the
            // trailing empty piece, so rebuildFromProperties reads back [a, b].
            MTRepositoryConnection conn = getStore().getRepositoryConnection();
            StringBuilder sb = new StringBuilder();
            models.forEach(model -> sb.append(model.uuid).append(";"));
            conn.setStringProperty("recentModels", sb.toString());
            SwingUtilities.invokeLater(() -> binder.removeBinderListener(this));
        }

        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }


        /**
         * Records only pages whose content is a model header, inserts at the front and skips a
         * uuid already listed, so a model that is already listed keeps its place. With six
         * entries, a new seventh one pushes the oldest off the end.
         */
        @Override
        public void pageOpened(BinderEvent evt) {
            Page page = evt.getPage();
            if (page.getContent() instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader)page.getContent();
                Entry entry = new Entry(model);

                if (!models.contains(entry)) {
                    models.add(0, entry);
                    if (models.size() > MAX_COUNT)
                        models.remove(models.size() - 1);
                    rebuildContent();
                }
            }
        }

        @Override
        public void pageSelected(BinderEvent evt) {
        }

        @Override
        public void pageClosed(BinderEvent evt) {
        }

        /**
         * Removes every entry with the given uuid and rebuilds after each removal; since entries
         * compare by uuid and pageOpened rejects duplicates, normally at most one matches.
         */
        private void modelRemoved(String model) {
            Iterator<Entry> it = models.iterator();
            while (it.hasNext()) {
                if (it.next().uuid.equals(model)) {
                    it.remove();
                    rebuildContent();
                    repaint();
                }
            }
        }

        /**
         * Reads the saved uuids, looks up their headers in the current workspace and keeps the
         * first six returned. A missing or empty property gives an empty list. On error the
         * in-memory list is left as it was, but the panel still registers with the binder and
         * rebuilds.
         */
        private void rebuildFromProperties() {
            WorkChain.start()
                .make(() -> {
                    List<MTModelHeader> result = new ArrayList<>();
                    MTRepositoryConnection conn = getStore().getRepositoryConnection();
                    String s = conn.getStringProperty("recentModels");
                    int count = 0;
                    if (s != null && !s.isEmpty()) {
                        List<String> uuids = new ArrayList<String>(Arrays.asList(s.split(";")));
                        for (MTModelHeader model : getStore().getCurrentWorkspace().findModelHeadersByUUID(uuids)) {
                            // count rises for every header, so headers after the sixth are walked
                            // but dropped; the order is whatever findModelHeadersByUUID returns.
                            if (++ count <= MAX_COUNT)
                                result.add(model);
                        }
                    }
                    return result;
                })
                .send((modelHeaders, err) -> {
                    if (!err.isPresent()) {
                        models.clear();
                        modelHeaders.forEach(model -> models.add(new Entry(model)));
                    }
                    
                    binder.addBinderListener(this);
                    rebuildContent();
                })
                .done();
        }

        /**
         * Replaces the whole content panel rather than removing links, then adds one link per
         * entry in list order. Each click looks the model up again by uuid: an error is logged,
         * and a model that can no longer be found opens nothing.
         */
        private void rebuildContent() {
            setContent(new ActionContentPanel());
            for (Entry model : models) {
                String title = model.title;
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        WorkChain.start()
                            .make(() -> getStore().getCurrentWorkspace().findModel(model.uuid))
                            .send((foundModel, err) -> {
                                if (err.isPresent())
                                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, err.get());
                                else if (foundModel != null)
                                    getShell().open(foundModel);
                            })
                            .done();
                    }
                };
                action.putValue(Action.SMALL_ICON, model.icon);
                ((ActionContentPanel) getContent()).addAction(action);
            }
            revalidate();
        }
    }

    /**
     * Shows up to three recent publication locations from RecentPublications, rebuilt in full by
     * the page's publicationsListener on each "recentPublications" property change.
     */
    private class RecentPublicationsPanel extends UIDashboardPanel {

        private final int MAX_COUNT = 3;
        private List<RecentPublications.PublicationLocation> locations;

        public RecentPublicationsPanel() {
            super(langBundle.getString("WorkspaceStartPage.recentPublications"), true,
                    UIColorScheme.DASHBOARD_DEFAULT_HEADER, UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);

            rebuildFromProperties();
            setHeaderActions(getSettingsActions());
            setContent(new ActionContentPanel());
            setPreferredSize(new Dimension(0, 0));
        }

        /**
         * Clears the stored locations through a short-lived RecentPublications that is disposed
         * right away; this action does not touch the panel's links itself.
         */
        private List<Action> getSettingsActions() {
            return Arrays.asList(
                new AbstractAction(langBundle.getString("StartPage.clearList"),
                    new HiDpiIcon(URLS.createURL("icon:t16/trash.png"))) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        RecentPublications pub = new RecentPublications();
                        pub.clearLocations();
                        pub.dispose();
                    }
                }
            );
        }
        
        /**
         * Copies the locations from a fresh RecentPublications, disposes it and keeps the first
         * three, so five stored locations become subList(0, 3). An error is logged and leaves an
         * empty list, so the panel shows no links.
         */
        public final void rebuildFromProperties() {
            WorkChain.start()
                .make(() -> {
                    RecentPublications pub = new RecentPublications();
                    List<RecentPublications.PublicationLocation> result = new ArrayList<>(pub.getLocations());
                    pub.dispose();
                    if (result.size() > MAX_COUNT) {
                        result = result.subList(0, MAX_COUNT);
                    }
                    return result;
                })
                .send((pubLocations, err) -> {
                    if (err.isPresent()) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, err.get());
                        locations = new ArrayList<>();
                    }
                    else
                        locations = pubLocations;

                    rebuildContent();
                }).done();
        }

        /**
         * One link per location, each with the newspaper icon; if that icon URL cannot be built
         * the link has no icon.
         */
        private void rebuildContent() {
            setContent(new ActionContentPanel());
            for (RecentPublications.PublicationLocation location : locations) {
                String title = location.getTitle();
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            // The browser URL is preferred; the file URL is used only when there
                            // is no browser URL.
                            URI uri;
                            if (location.getBrowserURL() != null)
                                uri= location.getBrowserURL().toURI();
                            else
                                uri = location.getFileURL().toURI();
                            // On macOS, non-web locations are opened with the system "open" command.
                            if (Application.WINDOWS && uri.toString().startsWith("file:////")) {
                                String path = uri.toString().replace("file:////", "file://");
                                uri = new URI(path);
                            } else if (Application.MAC_OS_X) {
                                // Any URI that is not http or https is passed by path to the open
                                // command, and the method returns without calling browse; an
                                // IOException from start is logged like a failed browse.
                                if (!uri.toString().startsWith("http://") && !uri.toString().startsWith("https://")) {
                                    ProcessBuilder pb = new ProcessBuilder("open", uri.getPath());
                                    pb.start();
                                    return;
                                }
                            }
                            Desktop.getDesktop().browse(uri);

                        } catch (IOException | URISyntaxException ex) {
                            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                        }
                    }
                };
                Icon icon = null;
                try {
                    icon = new HiDpiIcon(new URL("icon:t24/newspaper.png"));
                } catch (MalformedURLException ignored) {
                }
                action.putValue(Action.SMALL_ICON, icon);
                ((ActionContentPanel) getContent()).addAction(action);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Dashboard panel titled with the feed name and holding an RSSPanel loaded from the feed URL;
     * a malformed URL leaves the RSS panel unloaded and logs nothing.
     */
    private class RSSContentPanel extends UIDashboardPanel {

        public RSSContentPanel(String title, String feed) {
            super(title, true, UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER, Collections.EMPTY_LIST, null);
            RSSPanel rss = new RSSPanel(() -> {});
            setContent(rss);
            try{
                rss.load(new URL(feed));
            }catch(MalformedURLException e){
            }
        }
    }

    /**
     * Vertical column of hyperlink labels, one per Action, used for every link list on the page.
     */
    private class ActionContentPanel extends JPanel {

        public ActionContentPanel() {
            setLayout(new VerticalLayout());
        }

        public ActionContentPanel(List<Action> actions) {
            setLayout(new VerticalLayout());
            actions.forEach(a -> addAction(a));
        }

        /**
         * The label text comes from the action's NAME and its icon from SMALL_ICON. Revalidating
         * after each add lets links added after the panel is shown appear without further calls.
         */
        public final void addAction(Action action) {
            UIHyperlinkLabel label = new UIHyperlinkLabel((String) action.getValue(Action.NAME));
            label.setAction(action);
            label.setIcon((Icon) action.getValue(Action.SMALL_ICON));
            label.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 10));
            label.setFont(label.getFont().deriveFont(14f));
            add(label);
            revalidate();
        }
    }    
}
