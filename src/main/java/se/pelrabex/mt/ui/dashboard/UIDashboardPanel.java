/*
 * Builds a framed panel whose optional header row holds an icon-and-title label, then glue, then
 * action buttons, with a single replaceable content component in the centre. setColors picks a
 * title colour from the header's brightness and applies it to the buttons too. setHeaderActions
 * gives new buttons the title's current colour, so header text stays uniform whichever of the two
 * is called last.
 */
package se.pelrabex.mt.ui.dashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A bordered panel with a coloured header (title and action buttons) and one content component.
 * The action buttons are children of the header panel, which is a child of this panel.
 */
public class UIDashboardPanel extends JComponent {

    private final JPanel header = new JPanel();
    private final JLabel titleLabel;
    /**
     * Kept separately so setHeaderActions can remove exactly these buttons from the header,
     * leaving the title and glue in place.
     */
    private final List<JButton> headerButtons = new ArrayList<>();
    private JComponent content;

    public UIDashboardPanel(String title, boolean showHeader, Color headerColor, Color borderColor,
            List<Action> headerActions, Icon icon) {
        setLayout(new BorderLayout());
        titleLabel = new JLabel(title, icon, JLabel.LEADING);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 14f));
        header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
        header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 4));
        header.add(titleLabel);
        header.add(Box.createHorizontalGlue());
        header.setVisible(showHeader);
        add(header, BorderLayout.NORTH);
        // Called while headerButtons is still empty; the buttons made next take the title colour
        // set here.
        setColors(headerColor, borderColor);
        setHeaderActions(headerActions);
    }

    /**
     * Colours of the header and of the border; the title is white on dark headers.
     */
    protected void setColors(Color headerColor, Color borderColor) {
        header.setBackground(headerColor);
        // Weighted brightness in integer arithmetic: e.g. blue (0,0,255) gives 29070/1000 = 29,
        // below 150, so white text; yellow (255,255,0) gives 225, so the scheme's text colour.
        boolean dark = (headerColor.getRed() * 299 + headerColor.getGreen() * 587 + headerColor.getBlue() * 114) / 1000 < 150;
        titleLabel.setForeground(dark ? Color.WHITE : UIColorScheme.PELRABEX_TEXT_COLOR);
        headerButtons.forEach(b -> b.setForeground(titleLabel.getForeground()));
        setBorder(BorderFactory.createLineBorder(borderColor));
        repaint();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Replaces the header's action buttons.
     */
    public void setHeaderActions(List<Action> actions) {
        headerButtons.forEach(header::remove);
        headerButtons.clear();
        for (Action action : actions) {
            JButton button = UIUtil.createHeaderButton(action);
            button.setForeground(titleLabel.getForeground());
            headerButtons.add(button);
            // Added after the glue, so the buttons sit at the right end in list order.
            header.add(button);
        }
        header.revalidate();
        header.repaint();
    }

    public void setContent(JComponent content) {
        // Null clears the content; the old component is removed first so it is detached from this
        // panel.
        if (this.content != null) {
            remove(this.content);
        }
        this.content = content;
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    public JComponent getContent() {
        return content;
    }
}
