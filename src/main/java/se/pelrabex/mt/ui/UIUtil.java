package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public final class UIUtil {

    private UIUtil() {
    }

    /**
     * The mouse position in the component's coordinates, or null when the mouse is not over it
     * or the position is unknown.
     */
    public static Point getMousePosition(Component c) {
        if (GraphicsEnvironment.isHeadless() || !c.isShowing()) {
            return null;
        }
        PointerInfo info = MouseInfo.getPointerInfo();
        if (info == null) {
            return null;
        }
        Point p = info.getLocation();
        SwingUtilities.convertPointFromScreen(p, c);
        return c.contains(p) ? p : null;
    }

    /**
     * A small flat button for a panel header; an action with an icon shows only the icon and
     * has its name as tooltip.
     */
    public static JButton createHeaderButton(Action action) {
        JButton button = new JButton(action);
        if (action.getValue(Action.SMALL_ICON) != null) {
            button.setHideActionText(true);
            button.setToolTipText((String) action.getValue(Action.NAME));
        }
        button.setMargin(new Insets(0, 2, 0, 2));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        return button;
    }
}
