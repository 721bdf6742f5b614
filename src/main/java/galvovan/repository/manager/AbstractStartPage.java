/*
 * Shared base of the start pages. Subclasses supply the title and icon, handle dispose when the
 * manager closes, and follow repository renames and removals that RepositoryManager forwards. The
 * base builds the top panel from the Features service's product logo and Application's version. It
 * also builds a news column that loads the RSS address given in the language bundle. Icons load as
 * HiDpiIcon from the icon:t24/ URL path.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.features.Features;
import se.pelrabex.mt.shell.binder.RSSPanel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Base of the repository manager's start pages: the texts, the icons, the top panel with logo and
 * version, and the news feed column.
 */
public abstract class AbstractStartPage extends JPanel {

    /**
     * Looked up once at class load, so every start page uses the bundle of that moment.
     */
    protected static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    protected static Icon getIcon(String fileName) {
        // getIcon("open.png") loads "icon:t24/open.png".
        return new HiDpiIcon(URLS.createURL("icon:t24/" + fileName));
    }

    public abstract String getTitle();

    public abstract Icon getIcon();

    /**
     * Called when the repository manager closes.
     */
    public abstract void dispose();

    /**
     * The source is null for local repositories, as RepositorySourceView.Local passes it.
     */
    public abstract void repositoryRemoved(Server source, String name);

    public abstract void repositoryRenamed(Server source, String oldName, String newName);

    /**
     * The product logo above the version.
     */
    protected JComponent createTopPanel() {
        // Needs the Features service registered first, which Application.start does before any
        // window is built.
        JLabel logo = new JLabel(ExtensionFramework.getService(Features.class).getProductVariantLogo());
        logo.setHorizontalAlignment(SwingConstants.LEFT);
        Version v = Application.getVersion();
        // The label text comes from Version's numbers, not from the language bundle.
        JLabel version = new JLabel("Version " + v.getMajor() + "." + v.getMinor());
        version.setFont(version.getFont().deriveFont(16f));
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(16, 47, 16, 40));
        panel.add(logo, BorderLayout.NORTH);
        panel.add(version, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Adds a column with the news feed to the container.
     */
    protected void loadRSSPanels(JPanel container) {
        UIColumnPanel news = new UIColumnPanel(langBundle.getString("StartPage.news"));
        // Given a callback that does nothing.
        RSSPanel rss = new RSSPanel(() -> {
        });
        news.addContent(rss);
        // The column is added before loading, so it stays in place even when the feed address is
        // malformed.
        container.add(news);
        try {
            rss.load(new URL(langBundle.getString("StartPage.rss")));
        } catch (MalformedURLException e) {
            // A malformed StartPage.rss value is only logged, leaving the feed unloaded.
            Logger.getLogger(AbstractStartPage.class.getName()).log(Level.WARNING, null, e);
        }
    }
}
