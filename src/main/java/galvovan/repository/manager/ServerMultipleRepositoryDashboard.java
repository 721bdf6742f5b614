/*
 * Shows a Swing dashboard of four model-reference lists: new drafts, items for review or approval,
 * items maintained by me, and items reviewed or approved by me. Each list is rebuilt whenever the
 * ServerRepositorySourceModel fires a property-change event. A sliding panel lets the user type a
 * code to import a draft. Slow server work runs through WorkChain: make runs the job, and send
 * gets the result with an Optional error, setting the shell busy before the job and clearing it in
 * send. The list fields are only assigned in createViews, so createViews has to run before any
 * model event or initDashboardUI call.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UISwitchLayout;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.Draft;
import se.pelrabex.mt.workflow.ImportDraftsPopup;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

/**
 * transX is state shared by both animations and hideCodeInput; the lists are shared by the event
 * listeners, the import callbacks and openModel.
 */
public class ServerMultipleRepositoryDashboard extends Dashboard {

    /**
     * Every title, label and popup text below comes from this bundle, which is resolved once per
     * instance.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerRepositorySourceModel model;
    /**
     * These four lists stay null until createViews builds them.
     */
    private UIDashboardEditableList<ModelReference> listDrafts;
    private UIDashboardEditableList<ModelReference> listApprove;
    private UIDashboardEditableList<ModelReference> listMeMaintainer;
    private UIDashboardEditableList<ModelReference> listMeReviewerApprover;

    /**
     * The show animation moves transX from 0 to minus the label width, and the hide animation
     * moves it back.
     */
    private final UIAnimation showInputAnimation;
    private final UIAnimation hideInputAnimation;
    private final JTextField tfCodeInput;
    private final JLabel lblCodeInput;
    private final JPanel draftByCodePanel;
    /**
     * This is the horizontal offset of the switch panel's contents: 0 means the label is showing,
     * and minus the label width means the text field has slid in.
     */
    private int transX = 0;
    /**
     * This flag is passed to the two-argument stringifyModelReference every time a list paints an
     * element.
     */
    private boolean showRepoNamesInDashboard = false;
    /**
     * Given a repository connection, this returns a future for its shell; openModel blocks on that
     * future inside a background job.
     */
    private final Function<MTRepositoryConnection, CompletableFuture<Shell>> repositoryOpener;

    public ServerMultipleRepositoryDashboard(ServerRepositorySourceModel model, Function<MTRepositoryConnection, CompletableFuture<Shell>> repositoryOpener) {
        this.model = model;
        this.repositoryOpener = repositoryOpener;

        // Each event rebuilds the list from scratch, so clearing first keeps earlier entries from
        // being duplicated.
        model.addPropertyChangeListener("new", evt -> {
            listDrafts.clear();
            model.getNewModels().forEach(modelRef -> listDrafts.addElement(modelRef));
        });
        // Both the "review" and "approve" events rebuild the list from both collections, so
        // whichever one fires, the list holds review items followed by approve items.
        model.addPropertyChangeListener("review", evt -> {
            listApprove.clear();
            model.getReview().forEach(modelRef -> listApprove.addElement(modelRef));
            model.getApprove().forEach(modelRef -> listApprove.addElement(modelRef));
        });
        model.addPropertyChangeListener("approve", evt -> {
            listApprove.clear();
            model.getReview().forEach(modelRef -> listApprove.addElement(modelRef));
            model.getApprove().forEach(modelRef -> listApprove.addElement(modelRef));
        });
        model.addPropertyChangeListener("meMaintainer", evt -> {
            listMeMaintainer.clear();
            model.getMeMaintainer().forEach(modelRef -> listMeMaintainer.addElement(modelRef));
        });
        // Entries are merged into a map keyed by lowercased title, so titles differing only in
        // case collapse to one entry. Approver entries come later in the concat and overwrite
        // review entries: review "Order" plus approver "order" leaves only the approver's
        // reference.
        model.addPropertyChangeListener("meReviewer", evt -> {
            listMeReviewerApprover.clear();
            Map<String, ModelReference> meApprove = new HashMap<>();
            Stream.concat(model.getMeReview().stream(), model.getMeApprover().stream()).forEach(modelReference -> meApprove.put(modelReference.getTitle().toLowerCase(), modelReference));
            meApprove.values().forEach(modelRef -> listMeReviewerApprover.addElement(modelRef));
        });
        // This handler is the same rebuild as the "meReviewer" one, so either event gives the same
        // merged result.
        model.addPropertyChangeListener("meApprover", evt -> {
            listMeReviewerApprover.clear();
            Map<String, ModelReference> meApprove = new HashMap<>();
            Stream.concat(model.getMeReview().stream(), model.getMeApprover().stream()).forEach(modelReference -> meApprove.put(modelReference.getTitle().toLowerCase(), modelReference));
            meApprove.values().forEach(modelRef -> listMeReviewerApprover.addElement(modelRef));
        });

        lblCodeInput = new JLabel(langBundle.getString("ServerRepositorySourceView.labelForDraftImportByCode"));
        tfCodeInput = new JTextField();
        // The switch layout holds the label and the text field, and translate shifts them
        // together, which produces the slide.
        var animLayout = new UISwitchLayout();
        draftByCodePanel = new JPanel(animLayout);
        draftByCodePanel.setBackground(UIColorScheme.PELRABEX_GRAY_DARK);

        // A click on the label starts the slide that reveals the code field.
        lblCodeInput.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                showCodeInput();
            }
        });

        lblCodeInput.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblCodeInput.setForeground(Color.WHITE);
        lblCodeInput.setFont(Font.decode("Verdana-bold-12"));

        lblCodeInput.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        // This becomes true only when the show animation reports done, and the hide animation sets
        // it false on every step. Enter is therefore ignored while the field is still sliding in
        // or out.
        var codeInputShowing = new AtomicBoolean(false);
        // The callback gets the current value and a done flag; it stores the value in transX,
        // shifts the panel and repaints.
        showInputAnimation = new UIAnimation((val, done) -> {
            transX = val;
            animLayout.translate(transX, draftByCodePanel);
            draftByCodePanel.repaint();
            codeInputShowing.set(done);
        });

        hideInputAnimation = new UIAnimation((val, done) -> {
            transX = val;
            animLayout.translate(transX, draftByCodePanel);
            draftByCodePanel.repaint();
            codeInputShowing.set(false);
        });

        tfCodeInput.setFont(Font.decode("Verdana-bold-12"));
        // The field's existing border is kept as the outer part of a compound border, so the
        // placeholder painter is added without losing the normal look.
        var outer = tfCodeInput.getBorder();

        var shadowText = langBundle.getString("ServerRepositorySourceView.shadowTextForDraftImportByCode");

        // Paints the placeholder text while the field is empty
        tfCodeInput.setBorder(BorderFactory.createCompoundBorder(outer, new Border() {

            @Override
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                // The placeholder is drawn only while the field is empty. Its baseline is y plus
                // the top inset plus the max ascent plus 1: with y 0, top 3 and ascent 12, the
                // text sits at 16.
                if (tfCodeInput.getText().isEmpty()) {
                    var g2 = (Graphics2D) g;
                    g2.setFont(tfCodeInput.getFont());
                    g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
                    int top = tfCodeInput.getInsets().top;
                    g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
                    g2.drawString(shadowText, x, 1 + y + top + g.getFontMetrics().getMaxAscent());
                }
            }

            @Override
            public Insets getBorderInsets(Component c) {
                // Zero insets mean the inner border changes neither the field's size nor where
                // typed text starts.
                return new Insets(0, 0, 0, 0);
            }

            @Override
            public boolean isBorderOpaque() {
                return false;
            }
        }));

        tfCodeInput.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Enter imports only once the field has fully slid in; Escape slides it back out
                // whatever its state.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && codeInputShowing.get()) {
                    var code = tfCodeInput.getText();
                    importByCode(model, code);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    hideCodeInput();
                }
            }

        });

        tfCodeInput.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Losing focus while the field is visible slides it back out, the same as pressing
                // Escape.
                if (tfCodeInput.isVisible()) {
                    hideCodeInput();
                }
            }
        });

        // The label and the field are the two children the switch layout moves.
        draftByCodePanel.add(lblCodeInput, "true");
        draftByCodePanel.add("", tfCodeInput);

    }

    @Override
    public void initDashboardUI(MTStore store) {

        // The ACCEPT_DRAFTS privilege decides which layout is built and whether the drafts list or
        // the code panel is shown.
        boolean canAcceptDrafts = store.getCurrentUser().hasServerPrivileges(MTUserHeader.ServerPrivilege.ACCEPT_DRAFTS);

        if (canAcceptDrafts) {

            // This builds three equal columns (size group g1). The drafts and maintainer lists
            // span both rows, and the third column stacks the approve list over the reviewer list;
            // the code-import panel is not added.
            setLayout(new MigLayout("fill, ins 5 5 5 5", "10[fill, sg g1]10[fill, sg g1]10[fill, sg g1]10", "[fill]10[fill]10"));

            add(listDrafts, "cell 0 0, span 1 2");
            add(listMeMaintainer, "cell 1 0, span 1 2");
            add(listApprove, "cell 2 0");
            add(listMeReviewerApprover, "cell 2 1");

        } else {

            // Without the privilege there are two columns and no drafts list. A fixed 30-pixel
            // third row holds the code panel across both columns.
            setLayout(new MigLayout("fill, ins 5 5 5 5", "10[fill, sg g1]10[fill, sg g1]10", "[fill]10[fill]10[30!]10"));
            add(listMeMaintainer, "cell 0 0, span 1 2");
            add(listApprove, "cell 1 0");
            add(listMeReviewerApprover, "cell 1 1");
            add(draftByCodePanel, "cell 0 2, span 2 0, h 30!");
        }

    }

    @Override
    public void createViews() {

        // In all four lists elements sort by title and show a workflow-state icon; only the action
        // differs. Here the action opens the import popup.
        listDrafts = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setOnActionFunction(this::importModel)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setComparator(Comparator.comparing(ModelReference::getTitle))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .build();
        listDrafts.setTitle(langBundle.getString("ServerRepositorySourceView.dashboardNew"));
        listDrafts.setActionText(langBundle.getString("ServerRepositorySourceView.dashboardNewAction"));
        listDrafts.setColorMap(UIDashboardEditableList.ColorMapPresets.ORANGE);

        // The action on this list opens the item in a web browser rather than in the application.
        listApprove = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setComparator(Comparator.comparing(ModelReference::getTitle))
                .setLblActionText(UIBabel.getInstance().getString("UIDashboardEditableList.openInApprove"))
                .setOnActionFunction(this::openApproveInBrowser)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .build();
        listApprove.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.forReviewApproval"));
        listApprove.setColorMap(UIDashboardEditableList.ColorMapPresets.ORANGE);

        // The action on this list and the next one opens the model in its repository shell.
        listMeMaintainer = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setComparator(Comparator.comparing(ModelReference::getTitle))
                .setOnActionFunction(this::openModel)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .build();
        listMeMaintainer.setTitle(langBundle.getString("ServerRepositorySourceView.modeledByMe"));
        listMeMaintainer.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);

        listMeReviewerApprover = UIDashboardEditableListBuilder.listOf(new ArrayList<ModelReference>())
                .setElementPainter(this::stringifyModelReference)
                .setComparator(Comparator.comparing(ModelReference::getTitle))
                .setOnActionFunction(this::openModel)
                .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
                .setWorkflowStringer(this::getWorkflowStateTitle)
                .build();
        listMeReviewerApprover.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.reviewedApprovedByMe"));
        listMeReviewerApprover.setColorMap(UIDashboardEditableList.ColorMapPresets.DARK_TURQUOISE);

    }

    /**
     * Builds an icon URL such as "icon:o16/color1=RRGGBB&color2=RRGGBB/name", with both colors set
     * to the theme text color. If the URL is malformed, the error is logged and null is returned.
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
     * The mask drops alpha, and the loop left-pads to six digits: green 0x00FF00 gives "ff00",
     * padded to "00ff00".
     */
    private String toHex(Color c) {
        String hex = Integer.toHexString(c.getRGB() & 0xFFFFFF);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * All four lists are emptied, including the drafts list when it is not laid out.
     */
    @Override
    public void clear() {
        listDrafts.clear();
        listApprove.clear();
        listMeMaintainer.clear();
        listMeReviewerApprover.clear();
    }

    @Override
    public void repaintLists() {
        listMeReviewerApprover.repaint();
        listMeMaintainer.repaint();
        listApprove.repaint();
        listDrafts.repaint();
    }

    /**
     * Clears the field, slides the panel left by the label width over 250 (label 120 wide: 0 to
     * -120), and asks for focus so typing and the Escape/focus-loss handlers apply at once.
     */
    private void showCodeInput() {
        tfCodeInput.setText("");
        showInputAnimation.start(0, -lblCodeInput.getWidth(), 250);
        tfCodeInput.requestFocusInWindow();
    }

    private void hideCodeInput() {
        // Nothing happens while the show animation runs, so the focus loss during slide-in cannot
        // reverse it. Nothing happens either when transX is already 0, meaning the field is
        // already hidden.
        if (!showInputAnimation.isRunning() && transX != 0) {
            hideInputAnimation.start(-lblCodeInput.getWidth(), 0, 250);
        }
    }

    private void importByCode(ServerRepositorySourceModel model, String code) {

        // The background job opens a connection to the server's lite repository just for the
        // lookup. It returns null when no draft matches the code or there is no current language.
        Application.getShell().get().setBusy(true);
        WorkChain.start().make(() -> {
            var store = model.getStore();
            var liteRepo = store.getServer().findLiteRepository();
            var conn = model.connectTo(liteRepo);
            conn.open();
            try {
                var m = store.getServer().findDraft(code);
                var lang = store.getCurrentLanguage();
                Draft draft = null;
                if (m != null && lang != null) {
                    draft = new Draft(m, lang);
                }
                return draft;
            } finally {
                // Closed also when the lookup above throws.
                conn.close();
            }
        }).send((draft, err) -> {
            // Busy is cleared before anything else, so the shell is released on every path.
            Application.getShell().get().setBusy(false);
            if (err.isPresent()) {
                // Rethrowing skips the hideCodeInput call at the end, so the field stays shown
                // after an error.
                throw new RuntimeException(err.get());
            } else if (draft == null) {
                // A null draft means a bad code, so a message popup with no actions is shown
                // instead of the import dialog.
                var errorPopup = new UIPopup(true, false, true) {
                    @Override
                    protected void onConfirm() {
                    }

                    protected void onCancel() {
                    }

                    protected void onHide() {
                    }
                };
                var lblErrorTitle = new JLabel(langBundle.getString("ServerRepositorySourceView.erroneousDraftImportCode.title"));
                var taErrorMessage = new JTextArea(langBundle.getString("ServerRepositorySourceView.erroneousDraftImportCode.message"));
                lblErrorTitle.setFont(Font.decode("Verdana-bold-12"));
                taErrorMessage.setFont(Font.decode("Verdana-plain-12"));
                taErrorMessage.setEditable(false);
                taErrorMessage.setColumns(20);
                taErrorMessage.setLineWrap(true);
                taErrorMessage.setWrapStyleWord(true);
                var errorPane = new JPanel(new BorderLayout());
                errorPane.add(lblErrorTitle, BorderLayout.NORTH);
                errorPane.add(taErrorMessage, BorderLayout.CENTER);
                errorPopup.add(errorPane);
                errorPopup.pack();
                // The popup is centred on the field horizontally and starts at its middle
                // vertically: field width 200 and popup width 120 give x 40.
                errorPopup.show(tfCodeInput, tfCodeInput.getWidth() / 2 - errorPopup.getWidth() / 2, tfCodeInput.getHeight() / 2);
            } else {

                // On confirm, the drafts-list entry with the same ID is moved. If the draft is not
                // in that list, as when the drafts list is not laid out, nothing moves.
                var draftUI = new ImportDraftsPopup(getParentFrame(), draft, (maintainer, reviewer, approver) -> {
                    listDrafts.getElements().stream()
                            .filter(ref -> draft.getId() == ref.getID())
                            .findAny()
                            .ifPresent(ref -> moveModelFromDraftToMaintenance(ref, maintainer, reviewer, approver));
                });
                draftUI.setLocationRelativeTo(getParentFrame());
                draftUI.setVisible(true);
            }
            // The field slides back out after both the bad-code popup and the import dialog.
            hideCodeInput();
        }).done();

    }

    @Override
    protected void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {
        this.showRepoNamesInDashboard = showRepoNamesInDashboard;
    }

    JFrame getParentFrame() {
        // This expects the dashboard to sit inside a JFrame; inside any other window type the cast
        // throws.
        return (JFrame) SwingUtilities.getWindowAncestor(this);
    }

    private String stringifyModelReference(ModelReference ref) {
        return stringifyModelReference(ref, showRepoNamesInDashboard);
    }

    /**
     * Opens the import dialog for a clicked draft; confirming moves it out of the drafts list.
     */
    private void importModel(ModelReference ref) {
        JFrame parent = getParentFrame();
        var ui = new ImportDraftsPopup(parent, ref, (maintainer, reviewer, approver) -> moveModelFromDraftToMaintenance(ref, maintainer, reviewer, approver));
        ui.setLocationRelativeTo(parent);
        ui.setVisible(true);
    }

    /**
     * Removes the draft, then adds it to "maintained by me" if the current user is among the
     * maintainers. It is added once to the reviewer/approver list if the user is a reviewer, or
     * else an approver; the else-if keeps a user in both sets from adding it twice. Empty
     * Optionals add nothing.
     */
    private void moveModelFromDraftToMaintenance(ModelReference ref, Optional<Set<MTUserHeader>> maintainer, Optional<Set<MTUserHeader>> reviewer, Optional<Set<MTUserHeader>> approver) {
        listDrafts.removeElement(ref);
        var currentUser = model.getStore().getCurrentUser();
        maintainer.ifPresent(m -> {
            if (m.contains(currentUser)) {
                listMeMaintainer.addElement(ref);
            }
        });
        if (reviewer.isPresent() && reviewer.get().contains(currentUser)) {
            listMeReviewerApprover.addElement(ref);
        } else if (approver.isPresent() && approver.get().contains(currentUser)) {
            listMeReviewerApprover.addElement(ref);

        }

    }

    private void openApproveInBrowser(ModelReference model) {
        // The parameter shadows the model field, so the field is reached through this; with no
        // server, nothing opens.
        var server = this.model.getStore().getServer();
        if (server != null) {
            OpenApproveInWebBrowser.open(model.getRepositoryID(), model.getID(),
                    model.getWorkspaceID(), server);
        }
    }

    /**
     * Finds the repository whose ID matches the reference, and does nothing if none matches. In
     * the background it sets the workspace, blocks until the shell opens, then queries the store's
     * current workspace for the header with this model ID.
     */
    private void openModel(ModelReference ref) {
        long repoID = ref.getRepositoryID();
        model.getAllRepositories().stream()
                .filter(repo -> repoID == repo.getRepositoryID())
                .findAny()
                .ifPresent(repo -> {
                    Application.getShell().get().setBusy(true);
                    WorkChain.start().make(() -> {
                        // The workspace ID is set before the opener runs, so the connection opens
                        // on the reference's workspace.
                        repo.setWorkspaceID(ref.getWorkspaceID());

                        var cf = repositoryOpener.apply(repo);
                        var shell = cf.get();
                        var it = this.model.getStore().getCurrentWorkspace().createQuery()
                                .models()
                                .select(Arrays.asList(ref.getID()))
                                .execute()
                                .getHeaderIterator(MTModelHeader.class);
                        // This local shadows the model field; it is null when the query finds no
                        // header, and then the runnable does nothing.
                        MTModelHeader model = it.hasNext() ? it.next() : null;
                        // Opening the model is wrapped in a runnable so it happens in the send
                        // handler rather than inside the background job.
                        return () -> {
                            if (model != null) {
                                shell.open(model);

                            }
                        };
                    }).send((runner, err) -> {
                        // Busy is cleared first; an error is rethrown before the runnable, so the
                        // model is opened only after a clean run.
                        Application.getShell().get().setBusy(false);
                        if (err.isPresent()) {
                            throw new RuntimeException(err.get());
                        }
                        runner.run();
                    }).done();
                });

    }

}
