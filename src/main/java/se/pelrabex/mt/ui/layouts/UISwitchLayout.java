/*
 * Places every child at the container's full inner size in one horizontal strip that starts at a
 * stored offset, so the child lying over the visible area is the one seen. Children are ordered
 * with the one given the "true" constraint first, then the rest in the order they were added.
 * translate changes the offset and lays out again at once. Preferred and minimum sizes are the
 * largest width and height found among the children, plus the insets.
 */
package se.pelrabex.mt.ui.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays the components side by side, each as large as the container: the one added with the
 * constraint "true" first, the others after it, all shifted by the offset set with
 * {@link #translate(int, Container)}. Sliding the offset switches the visible component.
 */
public class UISwitchLayout implements LayoutManager2 {

    private Component first;
    private final List<Component> others = new ArrayList<>();
    /**
     * Horizontal shift of the strip in pixels; the child at index k fills the view when x is minus
     * k times the inner width.
     */
    private int x;

    /**
     * Stores the horizontal offset and lays the container out again.
     */
    public void translate(int x, Container parent) {
        this.x = x;
        // Lays out directly rather than revalidating, so the new offset takes effect without
        // waiting for a validation pass.
        layoutContainer(parent);
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        if ("true".equals(constraints)) {
            // Only one component holds the first place; a later "true" component takes it over,
            // and the earlier one is in neither list, so it is no longer laid out.
            first = comp;
        } else {
            others.add(comp);
        }
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // String-based adds ignore the name and always go after the first component.
        others.add(comp);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        if (comp == first) {
            first = null;
        }
        // Removing from both places is harmless when comp is held in only one of them.
        others.remove(comp);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        int left = in.left + x;
        // With an inner width of 300 and x = -300, the first child lands at in.left - 300 and the
        // second at in.left, so the second one fills the view.
        for (Component c : components()) {
            c.setBounds(left, in.top, w, h);
            left += w;
        }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    /**
     * Nothing is cached between layouts, so there is nothing to drop.
     */
    @Override
    public void invalidateLayout(Container target) {
    }

    /**
     * Builds a fresh list on each call, the first component before the others.
     */
    private List<Component> components() {
        List<Component> all = new ArrayList<>();
        if (first != null) {
            all.add(first);
        }
        all.addAll(others);
        return all;
    }

    /**
     * Width and height are maxed separately, so the result may fit no single child: children of
     * 200x50 and 100x80 give 200x80, plus the insets.
     */
    private Dimension size(Container parent, boolean preferred) {
        Dimension d = new Dimension();
        for (Component c : components()) {
            Dimension s = preferred ? c.getPreferredSize() : c.getMinimumSize();
            d.width = Math.max(d.width, s.width);
            d.height = Math.max(d.height, s.height);
        }
        Insets in = parent.getInsets();
        d.width += in.left + in.right;
        d.height += in.top + in.bottom;
        return d;
    }
}
