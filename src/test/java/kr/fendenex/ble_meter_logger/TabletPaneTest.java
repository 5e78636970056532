/*
 * Exercises the tablet's detail pane for a tapped Meter: its latest-table buttons, its AC/DC and
 * gain spinners, the live chart of readings and the on/off switch. The chart is the first child of
 * the chart layout, and the series checked is its last one. The pane's table texts follow the
 * Meter's answers to the table information request (22), and spinner or switch changes show up as
 * frames the Meter records. A table-driven test calls ChartCall directly to pin how the vertical
 * axis picks its span from type, gain, AC/DC and, in auto range, the value.
 */
package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.steema.teechart.TChart;
import com.steema.teechart.styles.Series;

import org.junit.Test;

import java.util.List;

import standin.Meter;
import standin.Phone;

public class TabletPaneTest extends AppTestBase {
    /**
     * Takes the first child of the chart layout as the chart.
     */
    private TChart chart() {
        return (TChart) ((LinearLayout) activity.findViewById(R.id.layout_chart)).getChildAt(0);
    }

    /**
     * The newest series, which holds the plotted readings.
     */
    private Series plotted() {
        TChart chart = chart();
        return chart.getSeries(chart.getSeriesCount() - 1);
    }

    private String button(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The last frame written, used to check the newest command together with its size and payload.
     */
    private static byte[] last(List<byte[]> frames) {
        return frames.get(frames.size() - 1);
    }

    @Test
    public void tappingTheMeterOpensThePaneAndItsSpinnersSetTheRange() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        // One table with two samples and its default start time, which the date button shows
        // formatted.
        meter.tables.add(new Meter.Table("LATEST", 1, 2));
        meter.acdc = 1;
        meter.gain = 1;
        startConnected(true, meter);
        View pane = activity.findViewById(R.id.detail_layout);
        tap(deviceList(), 0);
        assertEquals(View.VISIBLE, pane.getVisibility());
        // Opening the pane hides the transparent layer.
        assertEquals(View.GONE, activity.findViewById(R.id.transparent_layout).getVisibility());
        // The tap also asks the Meter for table information (22).
        assertTrue(meter.commands().contains(22));
        assertEquals("LATEST", button(R.id.data_latest_log));
        assertEquals("2026.12.17 09:30:05", button(R.id.data_latest_log_date));
        Spinner acdc = activity.findViewById(R.id.spinner_gain_acdc);
        Spinner gain = activity.findViewById(R.id.spinner_gain);
        assertEquals(1, acdc.getSelectedItemPosition());
        assertEquals(2, gain.getSelectedItemPosition()); // 40 V
        // The Meter does not log, so both spinners can be changed.
        assertTrue(acdc.isEnabled() && gain.isEnabled());
        assertEquals(View.VISIBLE, gain.getVisibility());

        acdc.setSelection(0); // DC
        Phone.idle();
        gain.setSelection(3); // 400 V
        Phone.idle();
        // Only the frame written after the gain change is checked: command 33, payload size 2,
        // AC/DC 0 from the first change, and gain code 2 for position 3.
        assertArrayEquals(new byte[] {33, 2, 0, 2}, last(meter.frames));
        assertEquals(0, meter.acdc);
        assertEquals(2, meter.gain);

        // A second tap on the same row closes the pane and brings the transparent layer back.
        tap(deviceList(), 0);
        assertEquals(View.GONE, pane.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transparent_layout).getVisibility());
    }

    @Test
    public void aCurrentMeterWithoutTablesShowsNoDataAndNoGain() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        // Type 2 with no tables: both latest-log buttons read No Data, and the gain spinner is
        // hidden but keeps its space (INVISIBLE).
        meter.type = 2;
        startConnected(true, meter);
        tap(deviceList(), 0);
        assertEquals("No Data", button(R.id.data_latest_log));
        assertEquals("No Data", button(R.id.data_latest_log_date));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner_gain).getVisibility());
    }

    @Test
    public void whileLoggingReadingsDrawTheLiveChartAndThePaneControlsWork() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.start = 1;
        meter.tables.add(new Meter.Table("RUN", 1, 2));
        // The only table is marked logging, so it is the running table that the download uses
        // later.
        meter.tables.get(0).logging = true;
        startConnected(true, meter);
        tap(deviceList(), 0);
        // While the Meter logs, both range spinners are disabled.
        assertFalse(activity.findViewById(R.id.spinner_gain_acdc).isEnabled());
        assertFalse(activity.findViewById(R.id.spinner_gain).isEnabled());
        assertEquals("RUN", button(R.id.data_latest_log));

        for (int i = 1; i <= 12; i++) {
            meter.reading(i / 10f, 0, 50);
            Phone.idle();
            // Each reading adds one point whose Y value is the reading.
            assertEquals(i / 10f, plotted().getYValue(plotted().getCount() - 1), 1e-6);
        }
        shownRow(0); // drawing the row again adds no point
        assertEquals(12, plotted().getCount());
        // A type 0 DC reading at gain 0 spans the axis from -6 to 6, as in the first case of the
        // axis test.
        assertEquals(-6, chart().getAxes().getLeft().getMinimum(), 0);
        assertEquals(6, chart().getAxes().getLeft().getMaximum(), 0);
        double last = plotted().getXValue(plotted().getCount() - 1);
        // Without Live, the bottom axis runs from 0 to the X of the newest point.
        assertEquals(0, chart().getAxes().getBottom().getMinimum(), 0);
        assertEquals(last, chart().getAxes().getBottom().getMaximum(), 0);

        activity.findViewById(R.id.chk_gprah_live).performClick(); // Live: the last 10 points
        meter.reading(2f, 0, 50);
        Phone.idle();
        last = plotted().getXValue(plotted().getCount() - 1);
        // Live shows the last 10 X units, so the minimum is the newest X minus 10.
        assertEquals(last - 10, chart().getAxes().getBottom().getMinimum(), 0);
        assertEquals(last, chart().getAxes().getBottom().getMaximum(), 0);

        activity.findViewById(R.id.btn_gprah_clear).performClick();
        assertEquals(0, plotted().getCount());

        activity.findViewById(R.id.data_latest_log).performClick(); // rename the latest table
        ((EditText) latestDialog().findViewById(R.id.probe_device)).setText("RUN2");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The new name reached the Meter as a rename of table 0.
        assertEquals("RUN2", meter.tables.get(0).name);

        activity.findViewById(R.id.data_latest_log_date).performClick(); // download the running table
        // 500 ms after the tap, the request for the running table's log (66) is the last frame.
        // Its two samples make 4 bytes, padded to one 100-byte packet that arrives after
        // PACKET_MILLIS.
        Phone.idleFor(500);
        assertEquals(66, (int) meter.commands().get(meter.commands().size() - 1));
        Phone.idleFor(2000);
        String[] saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "BLEMeter").list();
        // The file saved in BLEMeter ends with the renamed table's name.
        assertTrue(saved[0].endsWith("_RUN2.txt"));

        View onoff = activity.findViewById(R.id.button_onoff);
        assertEquals(R.drawable.sw_on, background(onoff));
        onoff.performClick();
        Phone.idle();
        assertEquals(0, meter.start);
        assertEquals(R.drawable.sw_off, background(onoff));
        // The stop frame carries 0, and the app follows it with a table information request (22).
        assertEquals(0, meter.framesOf(32).get(0)[2]);
        List<Integer> sent = meter.commands();
        assertEquals(22, (int) sent.get(sent.lastIndexOf(32) + 1));
    }

    /** The vertical axis follows type, range and AC/DC, and in auto range the value. */
    @Test
    public void chartAxisFollowsTypeRangeAndValue() {
        start(true);
        CheckBox live = activity.findViewById(R.id.chk_gprah_live);
        live.setChecked(false);
        // Calls the click handler directly so that the unchecked Live box takes effect.
        activity.mOnClick(live);
        // Each case adds one point. For type 0 with a fixed gain, the span depends only on gain
        // and AC/DC, while gain 3 picks a span from the value: 2.5 gets -6..6, -12 gets -60..60,
        // and 500 fits no span, so the previous one stays.
        Object[][] cases = {
                // type, value, gain, AC/DC, minimum, maximum
                {0, 1f, 0, 0, -6.0, 6.0},
                {0, 10f, 1, 1, -1.0, 50.0},
                {0, 100f, 2, 0, -600.0, 600.0},
                {1, 100f, 0, 1, -10.0, 450.0},
                {2, 1f, 0, 0, -11.0, 11.0},
                {0, 2.5f, 3, 0, -6.0, 6.0},
                {0, -12f, 3, 0, -60.0, 60.0},
                {0, 500f, 3, 0, -60.0, 60.0}, // out of every auto range: the axis stays
                {0, -20f, 3, 1, -1.0, 5.0},
                {0, 250f, 3, 1, -1.0, 500.0},
        };
        for (Object[] c : cases) {
            // X starts at 0 and grows by one with each ChartCall, so the ten cases end at X 9.
            activity.ChartCall((int) c[0], (float) c[1], (int) c[2], (int) c[3]);
            assertEquals(java.util.Arrays.toString(c), (double) c[4], chart().getAxes().getLeft().getMinimum(), 0);
            assertEquals(java.util.Arrays.toString(c), (double) c[5], chart().getAxes().getLeft().getMaximum(), 0);
        }
        assertEquals("A", chart().getAxes().getLeft().getTitle().getText());
        assertEquals(0, chart().getAxes().getBottom().getMinimum(), 0);
        // Live is off, so the bottom axis runs from 0 to the last X, which is 9.
        assertEquals(cases.length - 1, chart().getAxes().getBottom().getMaximum(), 0);

        live.setChecked(true);
        activity.mOnClick(live);
        activity.ChartCall(0, 1f, 0, 0);
        // With Live on, an eleventh point at X 10 makes the axis run from 0 to 10.
        assertEquals(cases.length - 10, chart().getAxes().getBottom().getMinimum(), 0);
        assertEquals(cases.length, chart().getAxes().getBottom().getMaximum(), 0);
    }
}
