package se.pelrabex.mt.ui.laf;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * An icon named by an {@code icon:} URL. No art ships, so it paints nothing; its size is the
 * number in the URL ({@code icon:t24/home.png} is 24 pixels, {@code icon:model/24/x} too).
 */
public class HiDpiIcon implements Icon {

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private int size = 16;

    public HiDpiIcon(URL url) {
        String spec = url.toString();
        for (String segment : spec.substring(spec.indexOf(':') + 1).split("/")) {
            Matcher m = DIGITS.matcher(segment);
            if (m.find()) {
                size = Integer.parseInt(m.group());
                break;
            }
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
