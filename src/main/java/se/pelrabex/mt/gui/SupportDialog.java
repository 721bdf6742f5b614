/*
 * A read-only dialog listing the application version, the Java version and vendor, the system's
 * name, version and architecture, and the application home folder. Each line starts with a label
 * from the given bundle.
 */
package se.pelrabex.mt.gui;

import galvovan.Application;
import galvovan.ApplicationProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import se.pelrabex.mt.tools.Version;

/**
 * Shows what support asks for: the version, Java, the system and the application folder.
 */
public class SupportDialog extends JDialog {

    /**
     * modal goes straight to JDialog, so the caller decides whether showing the dialog blocks.
     */
    public SupportDialog(Frame owner, boolean modal, ResourceBundle langBundle) {
        super(owner, langBundle.getString("SupportDialog.title"), modal);
        Version v = Application.getVersion();
        // Only major and minor are shown, e.g. major 3 and minor 2 give "3.2"; the text is built
        // once in the constructor and does not change while the dialog exists.
        JTextArea text = new JTextArea(
                langBundle.getString("SupportDialog.version") + " " + v.getMajor() + "." + v.getMinor() + "\n"
                + langBundle.getString("SupportDialog.java") + " " + System.getProperty("java.version") + " ("
                        + System.getProperty("java.vendor") + ")\n"
                + langBundle.getString("SupportDialog.system") + " " + System.getProperty("os.name") + " "
                        + System.getProperty("os.version") + " " + System.getProperty("os.arch") + "\n"
                + langBundle.getString("SupportDialog.folder") + " " + ApplicationProperties.getHome().getAbsolutePath());
        // Not editable, but the text can still be selected and copied.
        text.setEditable(false);
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JButton close = new JButton(langBundle.getString("Dialog.close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        add(text, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }
}
