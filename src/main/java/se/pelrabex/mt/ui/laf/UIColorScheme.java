/*
 * Holds the shared colour constants of the UI kit; the private constructor keeps the class from
 * being instantiated.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

public final class UIColorScheme {

    public static final Color PELRABEX_GRAY_DARK = new Color(0x4a4d52);
    public static final Color PELRABEX_GRAY_MEDIUM = new Color(0x9a9ea4);
    /**
     * Fill colour of the bars drawn by the busy indicator icon.
     */
    public static final Color PELRABEX_ORANGE_LIGHT = new Color(0xf6a54a);
    public static final Color PELRABEX_TEXT_COLOR = new Color(0x333333);
    public static final Color DASHBOARD_DEFAULT_HEADER = new Color(0xeef0f2);
    public static final Color DASHBOARD_DEFAULT_BORDER = new Color(0xd4d8dc);

    private UIColorScheme() {
    }
}
