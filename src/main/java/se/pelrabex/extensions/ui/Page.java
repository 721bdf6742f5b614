package se.pelrabex.extensions.ui;

import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A page of the shell, shown in its own tab.
 */
public interface Page {

    Optional<?> getTag();

    boolean canClose();

    void dispose();

    JComponent getComponent();

    boolean isSaved();

    Callable<?> getSaveCallable();

    String getTitle();

    Icon getIcon(int dimension);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    /**
     * What the page shows, e.g. the header of its model.
     */
    Object getContent();

    void setLanguage(MTLanguage language);
}
