/*
 * Makes a label act as a link: it shows a hand cursor, and a mouse click runs the assigned action
 * if one is set and enabled, passing the label's current text as the command along with the
 * click's time and modifiers.
 */
package se.pelrabex.mt.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JLabel;

/**
 * A label that runs its action when clicked; the event's source is the label.
 */
public class UIHyperlinkLabel extends JLabel {

    private Action action;

    public UIHyperlinkLabel(String text) {
        super(text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (action != null && action.isEnabled()) {
                    action.actionPerformed(new ActionEvent(UIHyperlinkLabel.this, ActionEvent.ACTION_PERFORMED,
                            getText(), e.getWhen(), e.getModifiersEx()));
                }
            }
        });
    }

    /**
     * Null makes clicks do nothing.
     */
    public void setAction(Action action) {
        this.action = action;
    }
}
