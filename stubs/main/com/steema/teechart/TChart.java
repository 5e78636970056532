/*
 * Stand-in for the TeeChart charting library (com.steema.teechart), which no registry here serves:
 * a plain renderer with only the members the app calls. It keeps each series' points and the axis
 * ranges, and draws the series as lines clipped to the axis box. Not the library's code.
 */
package com.steema.teechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.styles.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each series' points and the two axis ranges, and draws every series as a polyline with
 * dots, clipped to a box set by fixed pixel margins, with the axis titles and min/max labels
 * around it. In this stub the border rounding, 3D aspect, legend visibility, zoom flag, font
 * sizes, title angle and offsets and axis increment are only stored: onDraw never reads them. The
 * library applies these settings when it draws the chart.
 */
public class TChart extends View {
    private final List<Series> series = new ArrayList<>();
    private final Axes axes = new Axes();
    private final Panel panel = new Panel();
    private final Text header = new Text();
    private final Aspect aspect = new Aspect();
    private final Legend legend = new Legend();
    private final Zoom zoom = new Zoom();
    private int background = 0xFFFFFFFF;

    public TChart(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public TChart getChart() {
        return this;
    }

    public Panel getPanel() {
        return panel;
    }

    public Text getHeader() {
        return header;
    }

    public Aspect getAspect() {
        return aspect;
    }

    public Legend getLegend() {
        return legend;
    }

    public Zoom getZoom() {
        return zoom;
    }

    public Axes getAxes() {
        return axes;
    }

    public void setBackground(Color color) {
        background = color.getArgb();
        invalidate();
    }

    /** Adds the series once; adding it again keeps one copy. */
    public void addSeries(Series s) {
        if (!series.contains(s)) series.add(s);
        invalidate();
    }

    public int getSeriesCount() {
        return series.size();
    }

    public Series getSeries(int index) {
        return series.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        float left = 80, top = 40, right = getWidth() - 20, bottom = getHeight() - 50;
        if (right <= left || bottom <= top) return;
        paint.setColor(0xFF000000);
        canvas.drawText(header.text, left, 30, paint);
        canvas.drawText(axes.left.title.getText(), 5, top + 20, paint);
        canvas.drawText(axes.bottom.title.getText(), right - 60, getHeight() - 10, paint);
        canvas.drawText(label(axes.left.max), 5, top + 50, paint);
        canvas.drawText(label(axes.left.min), 5, bottom, paint);
        canvas.drawText(label(axes.bottom.min), left, bottom + 30, paint);
        canvas.drawText(label(axes.bottom.max), right - 120, bottom + 30, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStrokeWidth(4);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (Series s : series) {
            paint.setColor(s.getColor().getArgb());
            for (int i = 0; i < s.getCount(); i++) {
                float x = axes.bottom.position(s.getXValue(i), left, right);
                float y = axes.left.position(s.getYValue(i), bottom, top);
                if (i > 0) {
                    canvas.drawLine(axes.bottom.position(s.getXValue(i - 1), left, right),
                            axes.left.position(s.getYValue(i - 1), bottom, top), x, y, paint);
                }
                canvas.drawCircle(x, y, 3, paint);
            }
        }
        canvas.restore();
    }

    private static String label(double value) {
        return String.format("%.4g", value);
    }

    public static class Panel {
        private int borderRound;

        public void setBorderRound(int borderRound) {
            this.borderRound = borderRound;
        }
    }

    public static class Aspect {
        private boolean view3D = true;

        public void setView3D(boolean view3D) {
            this.view3D = view3D;
        }
    }

    public static class Legend {
        private boolean visible = true;

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    public static class Zoom {
        private boolean allow = true;

        public void setAllow(boolean allow) {
            this.allow = allow;
        }
    }

    public static class Font {
        private int size = 12;

        public void setSize(int size) {
            this.size = size;
        }
    }

    public static class Text {
        private String text = "";
        private final Font font = new Font();

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public Font getFont() {
            return font;
        }
    }

    /** An axis title: its text, font, angle and offsets. */
    public static class Title extends Text {
        private int angle, left, bottom;

        public void setAngle(int angle) {
            this.angle = angle;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }
    }

    public static class Labels {
        private final Font font = new Font();

        public Font getFont() {
            return font;
        }
    }

    public static class Axis {
        private double min = 0, max = 1, increment;
        private final Title title = new Title();
        private final Labels labels = new Labels();

        public void setMinMax(double min, double max) {
            this.min = min;
            this.max = max;
        }

        public double getMinimum() {
            return min;
        }

        public double getMaximum() {
            return max;
        }

        public void setIncrement(double increment) {
            this.increment = increment;
        }

        public Title getTitle() {
            return title;
        }

        public Labels getLabels() {
            return labels;
        }

        float position(double value, float from, float to) {
            double span = max == min ? 1 : max - min;
            return (float) (from + (value - min) / span * (to - from));
        }
    }

    public static class Axes {
        private final Axis left = new Axis();
        private final Axis bottom = new Axis();

        public Axis getLeft() {
            return left;
        }

        public Axis getBottom() {
            return bottom;
        }
    }
}
