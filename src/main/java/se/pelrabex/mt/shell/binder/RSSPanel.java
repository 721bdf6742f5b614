/*
 * Fetches an RSS feed on a background thread and, on the event thread, turns each item element
 * into a clickable label that opens the item's link in the desktop browser. load drives the flow
 * through WorkChain: read parses the feed, then the callback replaces the panel's children and
 * reports completion through onLoaded only when reading succeeded.
 */
package se.pelrabex.mt.shell.binder;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdesktop.swingx.VerticalLayout;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIHyperlinkLabel;

/**
 * Shows the items of an RSS 2.0 feed as links that open them in the browser. The feed is read
 * off the event thread; a feed that cannot be read leaves the panel empty and is logged.
 */
public class RSSPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(RSSPanel.class.getName());
    /**
     * Runs only after a successful read, never after a failed one.
     */
    private final Runnable onLoaded;

    /**
     * @param onLoaded runs on the event thread after the items were added
     */
    public RSSPanel(Runnable onLoaded) {
        super(new VerticalLayout());
        this.onLoaded = onLoaded;
        setOpaque(false);
    }

    public void load(URL feed) {
        WorkChain.start()
            .make(() -> read(feed))
            .send((items, err) -> {
                // Cleared on both outcomes, so a second load replaces earlier links and a failed
                // one leaves the panel empty.
                removeAll();
                if (err.isPresent())
                    LOG.log(Level.WARNING, "Could not read the feed " + feed, err.get());
                else {
                    items.forEach(item -> add(link(item.getKey(), item.getValue())));
                    onLoaded.run();
                }
                // Needed because children were changed after the panel may already have been laid
                // out and shown.
                revalidate();
                repaint();
            })
            .done();
    }

    /**
     * The title and link of each item.
     */
    private static List<Map.Entry<String, String>> read(URL feed) throws Exception {
        List<Map.Entry<String, String>> items = new ArrayList<>();
        try (InputStream in = feed.openStream()) {
            // Takes every item element anywhere in the document, in document order.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("item");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element item = (Element) nodes.item(i);
                items.add(new AbstractMap.SimpleEntry<>(text(item, "title"), text(item, "link")));
            }
        }
        return items;
    }

    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        // Uses the first matching descendant, trimmed; a missing tag gives an empty string rather
        // than null.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static UIHyperlinkLabel link(String title, String link) {
        UIHyperlinkLabel label = new UIHyperlinkLabel(title);
        // The 20-pixel left inset indents the links.
        label.setBorder(BorderFactory.createEmptyBorder(4, 20, 4, 10));
        label.setAction(new AbstractAction(title) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(link));
                } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
                    LOG.log(Level.WARNING, link, ex);
                }
            }
        });
        return label;
    }
}
