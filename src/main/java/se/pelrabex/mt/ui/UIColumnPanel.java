/*
 * Lays out a panel as a bold title row over a vertical stack of content rows, with header buttons
 * placed to the right of the title. The buttons come from the overridable getSettingsActions hook
 * and are created once, the first time the panel gets a native peer. Rows are added either as
 * hyperlink labels wrapping actions or as arbitrary components.
 */
package se.pelrabex.mt.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

/**
 * A titled column of rows, mostly hyperlinks. The header shows one button per action of
 * {@link #getSettingsActions()}.
 */
public class UIColumnPanel extends JPanel {

    private final JPanel headerButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    private final JPanel content = new JPanel(new VerticalLayout(2));
    /**
     * Guards the hook because addNotify runs again each time the panel is re-added to a
     * displayable parent; without it the buttons would be added a second time.
     */
    private boolean headerBuilt;

    public UIColumnPanel(String title) {
        super(new BorderLayout());
        setOpaque(false);
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16f));
        headerButtons.setOpaque(false);
        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(BorderFactory.createEmptyBorder(5, 5, 8, 5));
        header.add(titleLabel, BorderLayout.CENTER);
        header.add(headerButtons, BorderLayout.EAST);
        content.setOpaque(false);
        add(header, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
    }

    /**
     * Actions shown as buttons in the header; none by default.
     */
    protected List<Action> getSettingsActions() {
        return Collections.emptyList();
    }

    @Override
    public void addNotify() {
        // Built here rather than in the constructor, so a subclass's hook sees its own fields.
        if (!headerBuilt) {
            headerBuilt = true;
            getSettingsActions().forEach(a -> headerButtons.add(UIUtil.createHeaderButton(a)));
        }
        super.addNotify();
    }

    public void addAction(Action action, Icon icon) {
        // The action's name becomes the label text and the action runs on click; the icon may be
        // null, giving a text-only row.
        UIHyperlinkLabel label = new UIHyperlinkLabel((String) action.getValue(Action.NAME));
        label.setAction(action);
        label.setIcon(icon);
        label.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 5));
        addContent(label);
    }

    public void addAction(Action action) {
        // Uses the action's own small icon, if it has one.
        addAction(action, (Icon) action.getValue(Action.SMALL_ICON));
    }

    public void addContent(Component c) {
        content.add(c);
    }

    public void removeAllContent() {
        content.removeAll();
        content.repaint();
    }
}
