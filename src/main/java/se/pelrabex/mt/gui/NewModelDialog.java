/*
 * A modal dialog that collects a name and, optionally, a type for a new model. A document listener
 * keeps OK in step with the text field, and pressing OK closes the dialog before calling the
 * handler with the trimmed name; Cancel only closes it. OK is the root pane's default button, so
 * Enter confirms once a name is typed.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.type.ModelType;

/**
 * Asks the name of a new model and, when given a list of types, its type. OK is enabled only
 * with a non-blank name; it hands the type (null without a list) and the name to the handler.
 */
public class NewModelDialog extends JDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    public NewModelDialog(Frame owner, List<ModelType> typesOrNull, BiConsumer<ModelType, String> onConfirm) {
        super(owner, langBundle.getString("New_model"), true);
        JTextField name = new JTextField(24);
        // With null there is no type row and the handler gets null as type; an empty list gives an
        // empty combo box whose selection is null as well.
        JComboBox<ModelType> types = typesOrNull == null ? null : new JComboBox<>(typesOrNull.toArray(new ModelType[0]));
        // Two columns, labels left and inputs right; 0 rows lets the grid grow to as many rows as
        // it needs.
        JPanel fields = new JPanel(new GridLayout(0, 2, 8, 8));
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        fields.add(new JLabel(langBundle.getString("NewModelDialog.name")));
        fields.add(name);
        if (types != null) {
            fields.add(new JLabel(langBundle.getString("NewModelDialog.type")));
            fields.add(types);
        }
        JButton ok = new JButton(langBundle.getString("NewModelDialog.ok"));
        JButton cancel = new JButton(langBundle.getString("NewModelDialog.cancel"));
        // Starts disabled because the field starts empty.
        ok.setEnabled(false);
        name.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                ok.setEnabled(!name.getText().isBlank());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                ok.setEnabled(!name.getText().isBlank());
            }

            // changedUpdate reports attribute changes only, which leave the text as it is, so
            // there is nothing to check.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        ok.addActionListener(e -> {
            // Disposed first, so the handler runs after the dialog is gone; the name is trimmed,
            // e.g. "  Plan " becomes "Plan".
            dispose();
            onConfirm.accept(types == null ? null : (ModelType) types.getSelectedItem(), name.getText().trim());
        });
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        // pack sizes the dialog to its rows; the caller still has to make it visible.
        pack();
    }
}
