package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.pelrabex.mt.ui.internal.UIBabel;

/**
 * A popup holding arbitrary content, optionally with OK/Cancel buttons below it. Like every
 * JPopupMenu it hides when the user clicks outside it.
 */
public abstract class UIPopup extends JPopupMenu {

    private final JPanel buttons;

    /**
     * @param hideOnClickOutside documents the JPopupMenu behaviour; the popup always hides then
     */
    public UIPopup(boolean hideOnClickOutside, boolean showButtons, boolean hideOnEscape) {
        buttons = showButtons ? createButtons() : null;
        if (hideOnEscape) {
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "uiPopupHide");
            getActionMap().put("uiPopupHide", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });
        }
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                onHide();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    protected abstract void onConfirm();

    protected void onCancel() {
    }

    protected void onHide() {
    }

    @Override
    public void show(Component invoker, int x, int y) {
        if (buttons != null) {
            // Re-added so the buttons stay below any content added since.
            add(buttons);
            pack();
        }
        super.show(invoker, x, y);
        // Wrapped text knows its height only once it has a width: the content measures itself at
        // its shown width, then the popup is sized again.
        for (Component c : getComponents()) {
            c.getPreferredSize();
        }
        pack();
    }

    private JPanel createButtons() {
        JButton ok = new JButton(UIBabel.getInstance().getString("UIPopup.ok"));
        ok.addActionListener(e -> {
            onConfirm();
            setVisible(false);
        });
        JButton cancel = new JButton(UIBabel.getInstance().getString("UIPopup.cancel"));
        cancel.addActionListener(e -> {
            onCancel();
            setVisible(false);
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(ok);
        panel.add(cancel);
        return panel;
    }
}
