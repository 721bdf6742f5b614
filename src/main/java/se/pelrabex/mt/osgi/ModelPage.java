/*
 * A simple shell page for one model header, laid out as a large title above the type id and
 * workflow state. It always reports itself closable and saved, has nothing to save or dispose, and
 * ignores change listeners and language changes. The page is tagged with the model's UUID, and the
 * header itself is the page content, which ShellImpl compares to decide whether a model is already
 * open.
 */
package se.pelrabex.mt.osgi;

import galvovan.language.Babel;

import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A plain page standing in for the model editor: it shows the model's title, type and state.
 */
class ModelPage extends JPanel implements Page {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTModelHeader model;

    ModelPage(MTModelHeader model) {
        // VerticalLayout stacks the labels with 8 pixels between them.
        super(new VerticalLayout(8));
        this.model = model;
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        JLabel title = new JLabel(model.getTitle());
        // Only the size changes, to 18 points; the font family and style are kept.
        title.setFont(title.getFont().deriveFont(18f));
        add(title);
        add(new JLabel(langBundle.getString("ModelPage.type") + " " + model.getTypeID()));
        add(new JLabel(langBundle.getString("ModelPage.state") + " " + model.getWorkflowState()));
    }

    @Override
    public Optional<?> getTag() {
        // Optional.of throws when the UUID is null.
        return Optional.of(model.getUUID());
    }

    @Override
    public boolean canClose() {
        return true;
    }

    @Override
    public void dispose() {
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    @Override
    public Callable<?> getSaveCallable() {
        return null;
    }

    @Override
    public String getTitle() {
        return model.getTitle();
    }

    @Override
    public Icon getIcon(int dimension) {
        // Sizes snap to two icon sets: 32 asks for 24, 20 asks for 16; the last path part is the
        // model's type id.
        return new HiDpiIcon(URLS.createURL("icon:model/" + (dimension >= 24 ? 24 : 16) + "/" + model.getTypeID()));
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
    }

    @Override
    public Object getContent() {
        // The header is returned itself, so ShellImpl.open can find this page with equals.
        return model;
    }

    @Override
    public void setLanguage(MTLanguage language) {
    }
}
