/*
 * Stand-in for the TeeChart charting library (com.steema.teechart): a line series. Not the
 * library's code.
 */
package com.steema.teechart.styles;

/** A series drawn as straight segments between its points. */
public class Line extends Series {
    private boolean smoothed;
    private Object stacked;

    public void setSmoothed(boolean smoothed) {
        this.smoothed = smoothed;
    }

    public void setStacked(Object stacked) {
        this.stacked = stacked;
    }
}
