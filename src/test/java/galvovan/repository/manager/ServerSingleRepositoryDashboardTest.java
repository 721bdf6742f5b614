/*
 * Checks the server view's single-repository dashboard, shown when remote repositories are off. It
 * covers the five lists filled for alice, the urgent mark on review items, creating and importing
 * models into the lite repository, removing drafts, and opening a model in the shell or sending
 * its approve address. open(liteTypes) writes a server folder with the Team repository and a lite
 * repository whose allowed types are given, starts the program and waits until My models shows
 * Plan. Lists are found by their heading text and read through their cell renderer, and lite()
 * reads the lite repository back to check what was stored. close() drops the data source
 * connection, windows and settings between tests.
 */
package galvovan.repository.manager;

import static galvovan.SwingTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import galvovan.Application;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.logging.*;
import java.util.stream.IntStream;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.*;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

class ServerSingleRepositoryDashboardTest {

    /**
     * Goes into a properties file, where the escaped \n becomes the line break between the two
     * type entries.
     */
    private static final String TYPES = "process=Process\\ninformation=Information model";
    private static final String MINE = "ServerSingleRepositoryDashboard.myModels";
    private static final String REVIEW = "ServerSingleRepositoryDashboard.forReviewApproval";

    @TempDir
    Path dir;
    private ServerRepositorySourceModel model;
    private ShellImpl shell;
    private ServerSingleRepositoryDashboard dashboard;

    /** Writes a server folder for alice and starts the program with a single-repository server view. */
    private void open(String liteTypes) throws Exception {
        System.setProperty("galvovan.home", dir.resolve("home").toString());
        File folder = write(dir.resolve("server").toFile(), "users.properties", "alice=ACCEPT_DRAFTS\nbob=\n",
                "1.properties", "title=Team\nconfiguration=process=Process\nworkspace.2.title=Default\nworkspace.3.title=Ws\n"
                + modelLines(10, "Kept", 3, "EDITABLE", "maintainers=alice")
                + modelLines(11, "Recent", 2, "UNDER_REVIEW", "reviewers=alice\nstatusChanged=" + Instant.now().minus(Duration.ofDays(2)))
                + modelLines(12, "Old", 2, "UNDER_APPROVAL", "approvers=alice\nstatusChanged=" + Instant.now().minus(Duration.ofDays(10)))
                + modelLines(13, "Undated", 2, "UNDER_REVIEW", "reviewers=alice")
                + modelLines(14, "Other", 2, "DRAFT", "maintainers=bob"),
                "4.properties", "title=Lite\nlite=true\nconfiguration=" + liteTypes + "\nworkspace.5.title=Default\n"
                + modelLines(20, "Plan", 5, "DRAFT", "maintainers=alice") + modelLines(21, "Fresh", 5, "NEW", "maintainers=bob"));
        RepositoryManager manager = startApplication("server.folder", folder.getPath(), "server.name", "Team server",
                "server.url", "http://localhost:1", "server.user", "alice", "features.remoteRepos", "false");
        model = (ServerRepositorySourceModel) manager.getViews().get(1).getModel();
        shell = (ShellImpl) Application.getShell().get();
        dashboard = showView(manager, 1, ServerSingleRepositoryDashboard.class);
        // Waits for the first reload; Plan is alice's only draft in the lite repository.
        expect(List.of("Plan"), () -> cells(MINE, 0));
    }

    @AfterEach
    void close() throws Exception {
        ExtensionFramework.getStore().setDataSourceConnection(null);
        disposeWindows();
        forgetSettings();
    }

    @Test
    void reloadFillsTheFiveListsForTheSignedInUser() throws Exception {
        open(TYPES);
        // Fresh, the NEW lite model maintained by bob, is the one listed under sent for
        // maintenance.
        expect(List.of("Fresh"), () -> cells("ServerSingleRepositoryDashboard.sentForMaintenance", 0));
        // Kept sits in workspace 3, titled Ws, and shows that title in brackets.
        expect(List.of("Kept [Ws]"), () -> cells("ServerRepositorySourceView.modeledByMe", 0));
        // Undated comes first, then Recent (two days) before Old (ten days); only Recent is within
        // seven days and carries the right icon.
        expect(List.of("Undated", "Recent", "Old"), () -> cells(REVIEW, 0));
        expect(List.of(false, true, false), () -> cells(REVIEW, 2));
        expect("Under review", () -> cells(REVIEW, 1).get(1));
        // The reviewed-and-approved list is ordered by title instead: Old, Recent, Undated.
        expect(List.of("Old", "Recent", "Undated"), () -> cells("ServerSingleRepositoryDashboard.reviewedApprovedByMe", 0));
        // With repository names on, each entry gets @ and its repository's title.
        onEdt(() -> dashboard.setShowRepoNamesInDashboard(true));
        expect(List.of("Plan @ Lite"), () -> cells(MINE, 0));
    }

    @Test
    void urgentAtExactlySevenDaysAndNeverWithoutDate() throws Exception {
        open(TYPES);
        onEdt(() -> {
            @SuppressWarnings("unchecked")
            var list = (UIDashboardEditableList<ModelReference>) list(REVIEW);
            list.clear();
            // Exactly seven days still counts as urgent, seven days and one millisecond does not,
            // and a missing time never does.
            list.addElement(reference("Week", Duration.ofDays(7)));
            list.addElement(reference("Later", Duration.ofDays(7).plusMillis(1)));
            list.addElement(reference("None", null));
        });
        expect(List.of("None", "Week", "Later"), () -> cells(REVIEW, 0));
        expect(List.of(false, true, false), () -> cells(REVIEW, 2));
    }

    @Test
    void newModelOffersTheTypesThenCreatesOpensAndReloads() throws Exception {
        Window dialog = newModel(TYPES);
        onEdt(() -> {
            JComboBox<?> types = find(dialog, JComboBox.class).get(0);
            assertEquals("Information model", types.getItemAt(1).toString());
            types.setSelectedIndex(1);
            confirm(dialog, "Budget");
        });
        expect(List.of("Budget"), () -> openedModels(shell));
        expect(List.of("Budget", "Plan"), () -> cells(MINE, 0));
        // Budget is stored in the lite repository after Plan and Fresh, with the chosen
        // information type.
        expect("[Plan, Fresh, Budget] [process, process, information]", this::lite);
    }

    @Test
    void newModelWithOneTypeOffersNoChoice() throws Exception {
        Window dialog = newModel("process=Process");
        onEdt(() -> {
            // With a single allowed type, the dialog has no combo box and the model takes that
            // type.
            assertTrue(find(dialog, JComboBox.class).isEmpty());
            confirm(dialog, "Solo");
        });
        expect("[Plan, Fresh, Solo] [process, process, process]", this::lite);
    }

    @Test
    void importedModelsLandInMyDraftsAfterTheRemoveQuestion() throws Exception {
        open(TYPES);
        // One tab-separated type and title per line.
        Path file = Files.writeString(dir.resolve("export.txt"), "process\tPlan\ninformation\tCustomers\n");
        // Queued so the file chooser, which waits for an answer while open, can be filled in from
        // the test thread.
        SwingUtilities.invokeLater(() -> find(list(MINE), AbstractButton.class, text("Import")).get(0).doClick());
        JFileChooser chooser = await(JFileChooser.class);
        onEdt(() -> {
            find(chooser, JTextField.class).get(0).setText(file.toString());
            // The approve button is found by the text the chooser's UI reports for it.
            find(chooser, AbstractButton.class, chooser.getUI().getApproveButtonText(chooser)).get(0).doClick();
        });
        answerRemove("Remove");
        expect(List.of("Customers", "Plan"), () -> cells(MINE, 0));
        // After Remove, the lite repository lists Fresh, Plan, Customers, with Plan now after
        // Fresh and Customers stored as information.
        expect("[Fresh, Plan, Customers] [process, process, information]", this::lite);
    }

    @Test
    void removeFromMyDraftsKeepsOnCancelAndDropsOnRemove() throws Exception {
        open(TYPES);
        // Cancel keeps Plan in both the list and the lite repository; Remove later drops it from
        // both.
        removePlan("Cancel");
        expect(List.of("Plan"), () -> cells(MINE, 0));
        expect("[Plan, Fresh] [process, process]", this::lite);
        removePlan("Remove");
        expect(List.of(), () -> cells(MINE, 0));
        expect("[Fresh] [process]", this::lite);
    }

    @Test
    void modelOpensInTheShellAndApproveGetsItsAddress() throws Exception {
        open(TYPES);
        onEdt(() -> {
            JList<Object> reviewed = jList("ServerSingleRepositoryDashboard.reviewedApprovedByMe");
            // Double-clicking the first row of the reviewed list, Old, opens it from repository 1.
            dispatchMouse(reviewed, MouseEvent.MOUSE_CLICKED, 2, reviewed.getCellBounds(0, 0).y + 2, 2);
        });
        expect(List.of("Old"), () -> openedModels(shell));
        assertEquals(1L, ExtensionFramework.getStore().getRepositoryConnection().getRepositoryID());

        // No browser runs here: the address reaches OpenApproveInWebBrowser, which logs it.
        List<String> addresses = new ArrayList<>();
        Logger.getLogger(OpenApproveInWebBrowser.class.getName()).addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord r) {
                addresses.add(r.getMessage());
            }
        });
        onEdt(() -> {
            // Row 1 of the review list is Recent, model 11 in workspace 2 of repository 1, which
            // gives the address checked below.
            jList(REVIEW).setSelectedIndex(1);
            dispatchMouse(find(list(REVIEW), JLabel.class, text("openInApprove")).get(0), MouseEvent.MOUSE_CLICKED, 2, 1, 1);
        });
        assertEquals(List.of("http://localhost:1?repository=1&workspace=2&model=11"), addresses);
    }

    // --- helpers

    /** The titles and types of the lite repository's models, by id. */
    private String lite() {
        List<MTModel> models = model.getServer().findLiteRepository().getModels();
        return models.stream().map(MTModel::getTitle).toList() + " " + models.stream().map(MTModel::getTypeID).toList();
    }

    private static ModelReference reference(String title, Duration sinceChange) {
        // A proxy answers four getters with fixed values and any other call with null.
        return (ModelReference) Proxy.newProxyInstance(ModelReference.class.getClassLoader(), new Class<?>[]{ModelReference.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getTitle" -> title;
                    case "getWorkspaceTitle" -> "Default";
                    case "getWorkflowState" -> WorkflowState.UNDER_REVIEW;
                    case "getTimeSinceStatusChange" -> sinceChange;
                    default -> null;
                });
    }

    /** Releases the mouse on "New model": the ticker runs and the shell is busy until the dialog shows. */
    private Window newModel(String liteTypes) throws Exception {
        open(liteTypes);
        assertTrue(onEdt(() -> {
            // The busy ticker must show right after the release and before the dialog opens, so
            // both happen in one event-thread task.
            dispatchMouse(find(dashboard, JLabel.class, text("New_model")).get(0), MouseEvent.MOUSE_RELEASED, 2, 1, 1);
            return find(dashboard, JLabel.class).stream().anyMatch(l -> l.getIcon() instanceof UIBarsLoadIcon && l.isVisible());
        }));
        return awaitWindow(NewModelDialog.class);
    }

    private static void confirm(Window dialog, String name) {
        find(dialog, JTextField.class).get(0).setText(name);
        find(dialog, AbstractButton.class, text("NewModelDialog.ok")).get(0).doClick();
    }

    /** Presses the remove button of my drafts with Plan selected, then answers the question. */
    private void removePlan(String answer) throws Exception {
        // Queued because the remove question holds the event thread; answerRemove presses the
        // answer from the test thread.
        SwingUtilities.invokeLater(() -> {
            jList(MINE).setSelectedIndex(0);
            find(list(MINE), AbstractButton.class, "Remove").get(0).doClick();
        });
        answerRemove(answer);
    }

    private static void answerRemove(String answer) throws Exception {
        Window question = awaitWindow(JOptionPane.class);
        press(question, answer);
        // Waits until the question closes, so the lists are read after the answer took effect.
        expect(false, question::isShowing);
    }

    private UIDashboardEditableList<?> list(String key) {
        // Throws when no list carries that heading.
        return find(dashboard, UIDashboardEditableList.class).stream()
                .filter(l -> !find(l, JLabel.class, text(key)).isEmpty()).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private JList<Object> jList(String key) {
        return find(list(key), JList.class).get(0);
    }

    /** Column i of the rendered rows: 0 the text, 1 the workflow text, 2 whether a right icon shows. */
    private List<?> cells(String key, int i) {
        JList<Object> l = jList(key);
        // Renders each row as an unselected, unfocused cell and takes the i-th label inside it;
        // for column 2, only whether the label has an icon counts.
        return IntStream.range(0, l.getModel().getSize()).mapToObj(r -> find(l.getCellRenderer()
                .getListCellRendererComponent(l, l.getModel().getElementAt(r), r, false, false), JLabel.class).get(i))
                .map(c -> i == 2 ? c.getIcon() != null : c.getText()).toList();
    }
}
