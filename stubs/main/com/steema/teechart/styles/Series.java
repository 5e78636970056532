/*
 * Stand-in for the TeeChart charting library (com.steema.teechart): a series of points plotted on
 * its chart's left and bottom axes. Not the library's code.
 */
package com.steema.teechart.styles;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.Color;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class Series {
    private TChart chart;
    private Color color = Color.red;
    private String title = "";
    private final List<double[]> points = new ArrayList<>();

    /** A new series of the given type on the chart; it shows once added with TChart.addSeries. */
    public static Series createNewSeries(TChart chart, Class<? extends Series> type, Object options)
            throws InstantiationException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        Series series = type.getConstructor().newInstance();
        series.chart = chart;
        return series;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TChart.Axis getHorizAxis() {
        return chart.getAxes().getBottom();
    }

    public TChart.Axis getVertAxis() {
        return chart.getAxes().getLeft();
    }

    public void add(double x, double y, String label, Color color) {
        points.add(new double[] {x, y});
        chart.invalidate();
    }

    public void clear() {
        points.clear();
        chart.invalidate();
    }

    public int getCount() {
        return points.size();
    }

    public double getXValue(int index) {
        return points.get(index)[0];
    }

    public double getYValue(int index) {
        return points.get(index)[1];
    }
}
