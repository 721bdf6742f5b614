/*
 * Shows a list of elements inside a dashboard panel and routes user gestures to the callbacks held
 * by the builder that created it. The builder supplies the comparator, row texts and icons,
 * tooltips, the action consumer and the remove function, and the list reads them on each render
 * and gesture. addElement inserts each element at its sorted position. Removal waits for the
 * remove function's future and then drops the row on the event thread. A shared row renderer draws
 * the main text with an icon, a smaller workflow text and a right-hand icon.
 */
package se.pelrabex.mt.ui.list;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.concurrent.Exceptions;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dashboard.UIDashboardPanel;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A titled list kept sorted by its comparator. Double-clicking a row, or the action link below
 * the list, runs the action function on the element; the remove button runs the remove function
 * and drops the row when its future completes with true. Built by
 * {@link UIDashboardEditableListBuilder}.
 */
public class UIDashboardEditableList<T> extends UIDashboardPanel {

    /** Header and border colours. */
    public enum ColorMapPresets {
        /**
         * Each preset pairs a header colour with a border colour that is handed to the dashboard
         * panel.
         */
        TURQUOISE(new Color(0x3aaea9), new Color(0x2f8f8b)),
        ORANGE(new Color(0xf39c34), new Color(0xd98324)),
        DARK_TURQUOISE(new Color(0x1f6f6c), new Color(0x185956));

        private final Color header;
        private final Color border;

        ColorMapPresets(Color header, Color border) {
            this.header = header;
            this.border = border;
        }
    }

    private final UIDashboardEditableListBuilder<T> config;
    private final DefaultListModel<T> model = new DefaultListModel<>();
    private final JList<T> list;
    private final UIHyperlinkLabel actionLabel = new UIHyperlinkLabel("");
    private final JButton removeButton = new JButton(UIBabel.getInstance().getString("UIDashboardEditableList.remove"));
    private final JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
    private final List<Action> headerActions = new ArrayList<>();

    UIDashboardEditableList(UIDashboardEditableListBuilder<T> config) {
        // Starts with an empty title and the turquoise colours; setColorMap can change the colours
        // later.
        super("", true, ColorMapPresets.TURQUOISE.header, ColorMapPresets.TURQUOISE.border, Collections.emptyList(), null);
        this.config = config;
        list = new JList<>(model) {
            @Override
            public String getToolTipText(MouseEvent e) {
                // Gives a tooltip for the row under the mouse, and none below the last row or when
                // no tooltip function is set.
                T element = elementAt(e);
                return element == null || config.tooltipFunction == null ? null : config.tooltipFunction.apply(element);
            }
        };
        list.setCellRenderer(new RowRenderer());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                T element = elementAt(e);
                // Only a click count of exactly 2 on an actual row runs the action; single clicks
                // just select.
                if (e.getClickCount() == 2 && element != null) {
                    runAction(element);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(null);
        setContent(scroll);

        actionLabel.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
        actionLabel.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The link acts on the current selection and does nothing when no row is selected.
                T element = list.getSelectedValue();
                if (element != null) {
                    runAction(element);
                }
            }
        });
        removeButton.addActionListener(e -> removeSelected());
        bottom.setOpaque(false);
        bottom.add(actionLabel);
        bottom.add(removeButton);
        add(bottom, BorderLayout.SOUTH);
        // Besides the link text, this sets the visibility of the remove button and of the bottom
        // bar, which depends on whether a remove function was given.
        setActionText(config.lblActionText);
    }

    public void setColorMap(ColorMapPresets preset) {
        setColors(preset.header, preset.border);
    }

    /**
     * Text of the action link below the list; null hides the link.
     */
    public void setActionText(String text) {
        actionLabel.setText(text);
        actionLabel.setVisible(text != null);
        // Recomputed on each call so the bar hides entirely when neither the link nor the remove
        // button would show.
        removeButton.setVisible(config.removeFunction != null);
        bottom.setVisible(actionLabel.isVisible() || removeButton.isVisible());
        // Revalidates because the visibility changes alter the panel's layout.
        revalidate();
    }

    /**
     * Adds a header button that runs the action.
     */
    public void addAction(Runnable action, String label) {
        headerActions.add(new AbstractAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
        // The whole list of actions so far is passed again each time, so the header gets every
        // added action in the order they were added.
        setHeaderActions(headerActions);
    }

    public void clear() {
        model.clear();
    }

    /**
     * Inserts the element after all elements that do not sort after it.
     */
    public void addElement(T element) {
        // Without a comparator the element is appended at the end.
        int i = model.size();
        if (config.comparator != null) {
            i = 0;
            // Using <= keeps equal elements in insertion order: with a natural-order comparator
            // and a model of [1, 2, 2, 5], adding 2 scans past both 2s and inserts at index 3. The
            // scan does one comparison per element before the insertion point.
            while (i < model.size() && config.comparator.compare(model.get(i), element) <= 0) {
                i++;
            }
        }
        model.add(i, element);
    }

    public void removeElement(T element) {
        // Removes only the first element equal to the argument by equals.
        model.removeElement(element);
    }

    public Collection<T> getElements() {
        // Collections.list returns a new list, so changes to the result do not touch the model.
        return Collections.list(model.elements());
    }

    private T elementAt(MouseEvent e) {
        int i = list.locationToIndex(e.getPoint());
        // locationToIndex returns the nearest row even for points below the last row; the cell
        // bounds check keeps clicks on empty space from hitting the last element.
        return i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()) ? model.get(i) : null;
    }

    private void runAction(T element) {
        if (config.onActionFunction != null) {
            config.onActionFunction.accept(element);
        }
    }

    private void removeSelected() {
        T element = list.getSelectedValue();
        if (element != null) {
            // The remove button shows only when a remove function is set. The future may complete
            // on another thread, so the model change is posted to the event thread below.
            config.removeFunction.apply(element).whenComplete((removed, ex) -> {
                // When the future failed, removed is null, so the row stays.
                Exceptions.rethrowExceptionOnEDTIfNonNull(ex);
                // Boolean.TRUE.equals treats null and false alike, and in both cases the row
                // stays.
                if (Boolean.TRUE.equals(removed)) {
                    SwingUtilities.invokeLater(() -> removeElement(element));
                }
            });
        }
    }

    /**
     * One renderer instance paints every row, so each label is set on every call to avoid showing
     * leftovers from the previous row.
     */
    private class RowRenderer extends JPanel implements ListCellRenderer<T> {

        private final JLabel main = new JLabel();
        private final JLabel workflow = new JLabel();
        private final JLabel right = new JLabel();

        RowRenderer() {
            super(new BorderLayout(6, 0));
            setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            // The workflow text is two points smaller than the default label font.
            workflow.setFont(workflow.getFont().deriveFont(workflow.getFont().getSize2D() - 2f));
            JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            east.setOpaque(false);
            east.add(workflow);
            east.add(right);
            add(main, BorderLayout.CENTER);
            add(east, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends T> l, T value, int index,
                boolean selected, boolean focused) {
            // The builder's default painter is String.valueOf, so a null element shows as "null"
            // unless a painter is set.
            main.setText(config.elementPainter.apply(value));
            main.setIcon(config.iconFunction == null ? null : config.iconFunction.apply(value));
            workflow.setText(config.workflowStringer == null ? null : config.workflowStringer.apply(value));
            right.setIcon(config.rightIconFunction == null ? null : config.rightIconFunction.apply(value));
            setBackground(selected ? l.getSelectionBackground() : l.getBackground());
            main.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
            // The workflow text follows the selection colour when its row is selected and is gray
            // otherwise.
            workflow.setForeground(selected ? l.getSelectionForeground() : Color.GRAY);
            return this;
        }
    }
}
