package se.pelrabex.mt.tools.graphics;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

public final class MTRenderingHints {

    private MTRenderingHints() {
    }

    /**
     * The desktop's font rendering hints, or plain text antialiasing when the desktop has none.
     */
    public static Map<?, ?> getDesktopRenderingHints() {
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints instanceof Map) {
            return (Map<?, ?>) hints;
        }
        return new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
}
