/*
 * Fills a two-column grid with one row per binding in the shell root pane's WHEN_IN_FOCUSED_WINDOW
 * input map. Each row shows the bound action's name and the key text. The shell is fetched from
 * the extension framework and cast to ShellImpl to reach its root pane. When no shell is
 * registered the grid stays empty and only the close button shows.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * Lists the key strokes the shell binds to its actions.
 */
public class ShortcutsDialog extends JDialog {

    public ShortcutsDialog(Frame owner, boolean modal) {
        super(owner, Babel.getInstance().getLanguageBundle().getString("StartPage.shortcuts"), modal);
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // Zero rows with two columns lets the grid grow one row per label pair added.
        JPanel list = new JPanel(new GridLayout(0, 2, 24, 6));
        list.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        ShellImpl shell = (ShellImpl) ExtensionFramework.getService(Shell.class);
        if (shell != null) {
            InputMap keys = shell.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            // keys() returns only this map's own bindings, not those of a parent input map.
            for (KeyStroke key : keys.keys()) {
                Action action = shell.getRootPane().getActionMap().get(keys.get(key));
                String modifiers = InputEvent.getModifiersExText(key.getModifiers());
                list.add(new JLabel((String) action.getValue(Action.NAME)));
                // With modifiers the text is modifiers, a plus and the key, as in Ctrl+S; without
                // modifiers only the key text is shown, as in F1.
                list.add(new JLabel((modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(key.getKeyCode())));
            }
        }
        JButton close = new JButton(langBundle.getString("Dialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        add(list, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Sized to the finished grid, so it must come after every row is added.
        pack();
    }
}
