/*
 * Stand-in for the TeeChart charting library (com.steema.teechart), which no registry here serves:
 * a plain renderer with only the members the app calls. Not the library's code.
 */
package com.steema.teechart.drawing;

/** An ARGB colour. */
public class Color {
    public static final Color red = new Color(0xFFFF0000);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    public static Color fromArgb(int r, int g, int b) {
        return new Color(0xFF000000 | (r << 16) | (g << 8) | b);
    }

    /** "#RRGGBB" or "#AARRGGBB" as an Android colour int. */
    public static int parseColor(String text) {
        return android.graphics.Color.parseColor(text);
    }

    public int getArgb() {
        return argb;
    }
}
