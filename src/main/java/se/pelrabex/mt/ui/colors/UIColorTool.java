package se.pelrabex.mt.ui.colors;

import java.awt.Color;

public final class UIColorTool {

    private UIColorTool() {
    }

    /**
     * The RGB of the color as six lower-case hex digits, e.g. "00ff00".
     */
    public static String hex(Color c) {
        return String.format("%06x", c.getRGB() & 0xffffff);
    }
}
