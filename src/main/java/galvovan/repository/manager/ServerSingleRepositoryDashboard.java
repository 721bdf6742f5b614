/*
 * Shows a server repository as a dashboard of five lists: the user's own models, models sent for
 * maintenance, models they modeled, models awaiting review or approval, and models they reviewed
 * or approved. The constructor subscribes to the source model's property events and rebuilds the
 * matching list on each event. So createViews must have assigned the list fields before the model
 * fires any event, and before initDashboardUI places them. Creating, opening and removing models
 * run as futures on the data source, and their follow-up steps are sent to the event thread. While
 * that work runs, setBusy shows the ticker label, starts its icon and marks the shell busy.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.ui.colors.UIColorTool;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

public class ServerSingleRepositoryDashboard extends Dashboard {

    private static final Logger LOG = Logger.getLogger(ServerSingleRepositoryDashboard.class.getName());

    /**
     * Localised strings for titles, dialog text and action labels, read once when the dashboard is
     * constructed.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerRepositorySourceModel model;
    private final ServerSingleRepositoryDataSource dataSource;
    /**
     * Load indicator beside the new-model label; only setBusy starts and stops it.
     */
    private final UIBarsLoadIcon tickerIcon = new UIBarsLoadIcon(new Dimension(48, 48), 3);
    private final JLabel tickerContainer = new JLabel(tickerIcon);
    private final JLabel newDraftLabel;
    /**
     * The five list fields stay null until createViews assigns them, yet clear, repaintLists,
     * initDashboardUI and the property handlers all dereference them.
     */
    private UIDashboardEditableList<ModelReference> listMyModels;
    private UIDashboardEditableList<ModelReference> listSentForMaintenance;
    private UIDashboardEditableList<ModelReference> listModeledByMe;
    private UIDashboardEditableList<ModelReference> listForReviewApproval;
    private UIDashboardEditableList<ModelReference> listReviewedApprovedByMe;
    /**
     * Read on every element paint through the one-argument stringifyModelReference, so a change
     * shows on the next repaint.
     */
    private boolean showRepoNamesInDashboard = false;
    /**
     * Models whose time since their last status change is at most this long get the urgent icon in
     * the review/approval list.
     */
    private final Duration urgencyThreshold = Duration.ofDays(7);

    public ServerSingleRepositoryDashboard(ServerRepositorySourceModel model) {
        this.model = model;
        this.dataSource = new ServerSingleRepositoryDataSource(model);

        // Each handler clears its list and refills it from the model's current collection, so a
        // repeated event never duplicates entries.
        model.addPropertyChangeListener("draft", evt -> {
            listMyModels.clear();
            model.getDrafts().forEach(listMyModels::addElement);
        });
        // Both the review and approve events rebuild the same list from both collections, approval
        // items first, so a change to either leaves the list complete.
        model.addPropertyChangeListener("review", evt -> {
            listForReviewApproval.clear();
            model.getApprove().forEach(listForReviewApproval::addElement);
            model.getReview().forEach(listForReviewApproval::addElement);
        });
        model.addPropertyChangeListener("approve", evt -> {
            listForReviewApproval.clear();
            model.getApprove().forEach(listForReviewApproval::addElement);
            model.getReview().forEach(listForReviewApproval::addElement);
        });
        model.addPropertyChangeListener("new", evt -> {
            listSentForMaintenance.clear();
            model.getNewModels().forEach(listSentForMaintenance::addElement);
        });
        model.addPropertyChangeListener("meMaintainer", evt -> {
            listModeledByMe.clear();
            model.getMeMaintainer().forEach(listModeledByMe::addElement);
        });
        // As with review and approve, either event rebuilds the combined list from the approver
        // collection and then the reviewer collection.
        model.addPropertyChangeListener("meReviewer", evt -> {
            listReviewedApprovedByMe.clear();
            model.getMeApprover().forEach(listReviewedApprovedByMe::addElement);
            model.getMeReview().forEach(listReviewedApprovedByMe::addElement);
        });
        model.addPropertyChangeListener("meApprover", evt -> {
            listReviewedApprovedByMe.clear();
            model.getMeApprover().forEach(listReviewedApprovedByMe::addElement);
            model.getMeReview().forEach(listReviewedApprovedByMe::addElement);
        });
        // Stays hidden until setBusy(true) shows it.
        tickerContainer.setVisible(false);


        newDraftLabel = new JLabel(langBundle.getString("New_model"));
        newDraftLabel.setFont(getDashboardFont(newDraftLabel, true, 24));
        newDraftLabel.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        // Both colours are inserted into the icon URL as hex strings.
        var gray = UIColorTool.hex(UIColorScheme.PELRABEX_GRAY_DARK);
        var orange = UIColorTool.hex(UIColorScheme.PELRABEX_ORANGE_LIGHT);
        newDraftLabel.setIcon(new HiDpiIcon(URLS.createURL(String.format("icon:o48/color1=%s&color2=%s/add.png", gray, orange))));
        newDraftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // On release: mark busy, connect to the lite repository in the background, then, on the
        // event thread, choose the dialog form from the allowed model types.
        newDraftLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                setBusy(true);
                dataSource.connectToLiteRepositoryAsync().thenRunAsync(() -> {
                    List<ModelType> modelTypes = RepositoryConfigurationDudemeister.instance().getAllowedModels();
                    // With exactly one allowed type, the dialog gets null instead of a list, and
                    // the confirm handler always creates that single type, ignoring the type the
                    // dialog passes back.
                    if (modelTypes.size() == 1) {
                        BiConsumer<ModelType, String> onConfirm = (modelType, modelName) -> {
                            // Create the model, open it by its new UUID, then reload the dashboard
                            // on the event thread; a failure anywhere in the chain is rethrown on
                            // the event thread.
                            dataSource.createModelAsync(modelTypes.get(0), modelName)
                                    .thenComposeAsync(m -> dataSource.openModelAsync(m.getUUID()))
                                    .thenRunAsync(model::reloadDashboard, EventQueue::invokeLater)
                                    .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
                        };
                        // Busy is cleared before the dialog is shown, and the creation chain
                        // started from the dialog does not set it again.
                        setBusy(false);
                        NewModelDialog dlg = new NewModelDialog(
                                Application.getMainFrame(),
                                null,
                                onConfirm
                        );
                        dlg.setLocationRelativeTo(Application.getMainFrame());
                        dlg.setVisible(true);
                    } else {
                        // With zero or several allowed types, the list goes to the dialog and the
                        // type chosen there is the one created.
                        BiConsumer<ModelType, String> onConfirm = (modelType, modelName) -> {
                            dataSource.createModelAsync(modelType, modelName)
                                    .thenComposeAsync(m -> dataSource.openModelAsync(m.getUUID()))
                                    .thenRunAsync(model::reloadDashboard, EventQueue::invokeLater)
                                    .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
                        };
                        setBusy(false);
                        NewModelDialog dlg = new NewModelDialog(
                                Application.getMainFrame(),
                                modelTypes,
                                onConfirm
                        );
                        dlg.setLocationRelativeTo(Application.getMainFrame());
                        dlg.setVisible(true);
                    }
                }, EventQueue::invokeLater).whenComplete((Object result, Throwable ex) -> {
                    // Only a failure clears busy here; on success, the dialog branch has already
                    // cleared it.
                    if (ex != null) {
                        setBusy(false);
                        Exceptions.rethrowExceptionOnEDTIfNonNull(ex);
                    }
                });
            }
        });
    }

    @Override
    public void initDashboardUI(MTStore store) {
        // Three equal-width columns share size group g1. The first row does not grow and holds the
        // new-model label and the ticker; the four filling rows below hold the lists.
        setLayout(new MigLayout(
                "fill, ins 5 5 5 5",
                "10[fill, sg g1]10[fill, sg g1]10[fill, sg g1]10",
                "[growprio 0]10[fill]10[fill]10[fill]10[fill]10"
        ));
        add(newDraftLabel, "cell 0 0, grow 0");
        add(tickerContainer, "cell 1 0, grow 0, align center");
        // The left and right columns start with a list covering rows 1–2, while the middle list
        // spans rows 1–4.
        add(listMyModels, "cell 0 1, span 1 2");
        add(listModeledByMe, "cell 1 1, span 1 4");
        add(listForReviewApproval, "cell 2 1, span 1 2");
        // The lower lists start at row 3, beneath the upper list in their column.
        add(listSentForMaintenance, "cell 0 3, span 1 2");
        add(listReviewedApprovedByMe, "cell 2 3, span 1 4");
    }

    @Override
    public void createViews() {
        // Orders entries by title; the editable lists other than review/approval use this order
        // alone.
        var titleComparator = Comparator.<ModelReference, String>comparing(ModelReference::getTitle);
        // Sorts by time since status change, shortest first, with null counted as zero; ties fall
        // back to title. Example: durations of 2 days, null and 5 days sort as null, 2 days, 5
        // days.
        Comparator<ModelReference> changesComparator = Comparator.comparing(m -> {
            if (m.getTimeSinceStatusChange() == null) {
                return Duration.ZERO;
            }
            return m.getTimeSinceStatusChange();
        });
        var urgencyComparator = changesComparator.thenComparing(titleComparator);

        // Models for modification
        listMyModels = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setRemoveFunction(this::removeModelAsync)
                .setOnActionFunction(this::openModel)
                .setElementPainter(this::stringifyModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setComparator(titleComparator)
                .build();
        // Only this list gets a remove function (in the builder above) and an import action.
        listMyModels.setColorMap(UIDashboardEditableList.ColorMapPresets.TURQUOISE);
        listMyModels.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.myModels"));
        // The import receives removeModel and reloadDashboard as callbacks, with an empty handler
        // between them.
        listMyModels.addAction(() -> {
            new SingleRepositoryImport(
                    dataSource,
                    model.getShell(),
                    this,
                    false,
                    m -> removeModel(m),
                    m -> {
                    },
                    model::reloadDashboard
            ).importModels();
        }, langBundle.getString("Import"));

        // Models for review/approval
        listForReviewApproval = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setOnActionFunction(this::openApproveInBrowser)
                .setElementPainter(this::stringifyModelReference)
                .setTooltipFunction(this::tooltipModelReference)
                .setComparator(urgencyComparator)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
                .setLblActionText(langBundle.getString("openInApprove"))
                .build();
        // This list alone opens entries in the web browser instead of the editor, and alone marks
        // urgent entries with a right-side icon.
        listForReviewApproval.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.forReviewApproval"));
        listForReviewApproval.setColorMap(UIDashboardEditableList.ColorMapPresets.ORANGE);

        // Models modeled by me
        listModeledByMe = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setTooltipFunction(this::tooltipModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setComparator(titleComparator)
                .build();
        listModeledByMe.setTitle(langBundle.getString("ServerRepositorySourceView.modeledByMe"));
        listModeledByMe.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);

        // Models reviewed/approved by me
        listReviewedApprovedByMe = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setTooltipFunction(this::tooltipModelReference)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .setComparator(titleComparator)
                .build();
        listReviewedApprovedByMe.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.reviewedApprovedByMe"));
        listReviewedApprovedByMe.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);

        // Models sent for maintenance
        listSentForMaintenance = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::openModel)
                .setComparator(titleComparator)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .build();
        listSentForMaintenance.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.sentForMaintenance"));
        listSentForMaintenance.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);
    }

    @Override
    public void clear() {
        // Empties all five lists; they refill only when the model fires the matching property
        // events.
        listMyModels.clear();
        listSentForMaintenance.clear();
        listModeledByMe.clear();
        listForReviewApproval.clear();
        listReviewedApprovedByMe.clear();
    }

    @Override
    public void repaintLists() {
        // Repaints without reloading data, so painters pick up state such as a changed
        // showRepoNamesInDashboard.
        listMyModels.repaint();
        listSentForMaintenance.repaint();
        listModeledByMe.repaint();
        listForReviewApproval.repaint();
        listReviewedApprovedByMe.repaint();
    }

    @Override
    protected void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {
        // Takes effect only when the lists next repaint.
        this.showRepoNamesInDashboard = showRepoNamesInDashboard;
    }

    /**
     * Under the international-font profile, the component's own font is restyled. Otherwise a
     * Verdana font is decoded by name, with the size truncated to an int. Example: bold at 24
     * gives verdana-bold-24.
     */
    private Font getDashboardFont(Component c, boolean bold, float size) {
        if (ApplicationProfileDudemeister
                .instance()
                .isInternationalFont()) {
            return c.getFont()
                    .deriveFont(
                            bold ? Font.BOLD : Font.PLAIN,
                            size
                    );
        } else {
            return Font.decode("verdana-" + (bold ? "bold-" : "plain-") + ((int) size));
        }

    }

    private Icon getIcon(ModelType modelType) {
        // Builds the icon URL from the model type's ID.
        return new HiDpiIcon(URLS.createURL("icon:model/24/" + modelType.getID()));
    }

    private String stringifyModelReference(ModelReference ref) {
        // Delegates to the two-argument overload, passing the current repository-name flag.
        return stringifyModelReference(ref, showRepoNamesInDashboard);
    }

    private void openApproveInBrowser(ModelReference model) {
        // When the store has no server, nothing happens and no error is shown.
        MTServer server = this.model.getStore().getServer();
        if (server != null) {
            OpenApproveInWebBrowser.open(
                    model.getRepositoryID(),
                    model.getID(),
                    model.getWorkspaceID(),
                    server
            );
        }
    }

    private void openModel(ModelReference ref) {
        // Busy is cleared on both outcomes, before any failure is rethrown on the event thread.
        setBusy(true);
        dataSource.openModelAsync(
                ref.getRepositoryID(),
                ref.getUUID()
        ).whenComplete((uuid, ex) -> {
            setBusy(false);
            if (ex != null) {
                Exceptions.rethrowExceptionOnEDT(ex);
            }
        });
    }

    /**
     * Remove the model from the server without block on EDT in background
     */
    private void removeModel(MTCompleteModel modelToRemove) {
        // Dialog result 0 cancels, and 2 asks to also remove unused objects. Drafts hide that
        // option and always remove unused objects. Unlike removeModelAsync, this does not touch
        // the busy indicator.
        var parent = SwingUtilities.getWindowAncestor(this);

        boolean isDraft = modelToRemove.getWorkflowState() == WorkflowState.DRAFT;
        boolean showRemoveUnUsedObjectsOption = !isDraft;
        int dialogResult = RemoveDialog.showDialog(
                parent,
                langBundle.getString("Remove_Model"),
                langBundle.getString("Remove_Model") + " \"" + modelToRemove.getTitle() + "\"?",
                showRemoveUnUsedObjectsOption
        );

        if (dialogResult == 0) {
            return; // cancel
        }

        // Example: a draft with result 1 still removes unused objects; a non-draft with result 1
        // does not.
        boolean removeUnUsedObjects = (dialogResult == 2 || isDraft);

        // The reload runs on the event thread after removal, and failures are rethrown there.
        dataSource.removeModelAsync(modelToRemove, removeUnUsedObjects, parent)
                .thenRunAsync(() -> model.reloadDashboard(), EventQueue::invokeLater)
                .whenComplete(Exceptions::rethrowExceptionOnEDTIfNonNull);
    }

    /**
     * Serves as the editable list's remove function. It completes with false on cancel without
     * going busy. Otherwise it completes with the data source's result once the dashboard has
     * reloaded on the event thread.
     */
    private CompletableFuture<Boolean> removeModelAsync(ModelReference modelReference) {
        var parent = SwingUtilities.getWindowAncestor(this);

        boolean isDraft = modelReference.getWorkflowState() == WorkflowState.DRAFT;
        boolean showRemoveUnUsedObjectsOption = !isDraft;
        int dialogResult = RemoveDialog.showDialog(
                parent,
                langBundle.getString("Remove_Model"),
                langBundle.getString("Remove_Model") + " \"" + modelReference.getTitle() + "\"?",
                showRemoveUnUsedObjectsOption
        );

        if (dialogResult == 0) {
            return CompletableFuture.completedFuture(false); // cancel
        }

        boolean removeUnUsedObjects = (dialogResult == 2 || isDraft);

        // The whenComplete below clears busy whether the removal and reload succeed or fail.
        setBusy(true);
        return dataSource.removeModelAsync(modelReference, removeUnUsedObjects, parent)
                .thenApplyAsync(removed -> {
                    model.reloadDashboard();
                    return removed;
                }, EventQueue::invokeLater)
                .whenComplete((res, e) -> setBusy(false));
    }

    /**
     * Shows the repository title, plus the workspace title unless it is exactly "Default".
     * Example: repository Sales and workspace Q3 give "Repository: Sales - Q3".
     */
    private String tooltipModelReference(ModelReference ref) {
        StringBuilder sb = new StringBuilder();
        String repo = ref.getRepositoryTitle();
        String ws = ref.getWorkspaceTitle();
        sb.append("Repository: ").append(repo);
        if (!"Default".equals(ws)) {
            sb.append(" - ").append(ws);
        }
        return sb.toString();
    }

    private Icon getWorkflowIcon(WorkflowState state) {
        try {
            // Both icon colours use the text colour. A malformed URL is logged and the method
            // returns null.
            var color = UIColorScheme.PELRABEX_TEXT_COLOR;
            String iconColors = "color1=" + toHex(color) + "&color2=" + toHex(color);
            String url = String.format("icon:o16/%s/%s", iconColors, state.getSmallIconName());
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(ServerSingleRepositoryDashboard.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    private boolean isUrgent(ModelReference ref) {
        var duration = ref.getTimeSinceStatusChange();
        // Urgent means a known duration of at most the threshold. Example: 3 days leaves 4 days,
        // not negative, so urgent; exactly 7 leaves zero, so urgent; 8 leaves minus 1, so not
        // urgent. A null duration is never urgent.
        return duration != null && !urgencyThreshold.minus(duration).isNegative();
    }

    private Icon getUrgentIcon() {
        return new HiDpiIcon(URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/exclamation.png"));
    }

    private String toHex(Color c) {
        // Masking drops the alpha byte, and left-padding keeps six digits. Example: RGB 0x00ff00
        // gives "ff00", padded to "00ff00".
        String hex = Integer.toHexString(c.getRGB() & 0x00ffffff);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }

        return hex;
    }

    private void setBusy(boolean busy) {
        // The running check stops repeated busy calls from restarting the ticker or marking the
        // shell busy again.
        if (busy && !tickerIcon.isRunning()) {
            model.getShell().setBusy(true);
            tickerContainer.setVisible(true);
            tickerIcon.start(new Component[]{tickerContainer});
        } else if (!busy) {
            // Stop is requested even when the ticker is not running; the ticker is hidden and the
            // shell's busy flag cleared only inside the callback given to stop.
            tickerIcon.stop(
                    400,
                    evt -> {
                        tickerContainer.setVisible(false);
                        model.getShell().setBusy(false);
                    }
            );
        }
    }

}
