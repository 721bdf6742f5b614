/*
 * Collects the initial elements and the optional callbacks that the list reads. The fields are
 * package-private, so the list reads them directly. build creates the list and adds each initial
 * element through the list's sorted insert, so the shown order follows the comparator, not the
 * given list. Unset callbacks stay null, and the list checks each one for null, except
 * elementPainter, which has a default, and removeFunction, which the list calls only from its
 * remove button.
 */
package se.pelrabex.mt.ui.list;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;

/**
 * Builds a {@link UIDashboardEditableList}; every setter is optional.
 */
public class UIDashboardEditableListBuilder<T> {

    /**
     * The given list is kept by reference, not copied; its contents are read only when build runs.
     */
    final List<T> elements;
    Function<T, CompletableFuture<Boolean>> removeFunction;
    Consumer<T> onActionFunction;
    /**
     * Default row text is String.valueOf of the element.
     */
    Function<T, String> elementPainter = String::valueOf;
    Function<T, Icon> iconFunction;
    Function<T, Icon> rightIconFunction;
    Function<T, String> workflowStringer;
    Function<T, String> tooltipFunction;
    Comparator<T> comparator;
    /**
     * Null hides the action link below the list.
     */
    String lblActionText;

    private UIDashboardEditableListBuilder(List<T> elements) {
        this.elements = elements;
    }

    public static <T> UIDashboardEditableListBuilder<T> listOf(List<T> elements) {
        return new UIDashboardEditableListBuilder<>(elements);
    }

    public UIDashboardEditableListBuilder<T> setRemoveFunction(Function<T, CompletableFuture<Boolean>> f) {
        removeFunction = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setOnActionFunction(Consumer<T> f) {
        onActionFunction = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setElementPainter(Function<T, String> f) {
        elementPainter = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setIconFunction(Function<T, Icon> f) {
        iconFunction = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setRightIconFunction(Function<T, Icon> f) {
        rightIconFunction = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setWorkflowStringer(Function<T, String> f) {
        workflowStringer = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setTooltipFunction(Function<T, String> f) {
        tooltipFunction = f;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setLblActionText(String text) {
        lblActionText = text;
        return this;
    }

    public UIDashboardEditableList<T> build() {
        UIDashboardEditableList<T> list = new UIDashboardEditableList<>(this);
        // Each insert scans the model, so building n elements with a comparator costs up to
        // n*(n-1)/2 comparisons.
        elements.forEach(list::addElement);
        return list;
    }
}
