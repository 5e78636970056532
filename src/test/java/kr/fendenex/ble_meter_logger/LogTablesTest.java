/*
 * Checks the log menu entries against a meter that holds named tables of samples: listing,
 * downloading to text files, renaming, deleting and plotting them. Tests open a menu entry and
 * wait with Phone.idleFor for the meter's replies. They then read the list dialog, the progress
 * and result dialogs, the files written under BLEMeter in external storage, or the chart that
 * GraphActivity builds from a chosen file. A saved file has nine header lines, with the sample
 * count at index 3; each later line is a 1-based index, a tab and the value.
 */
package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.steema.teechart.TChart;
import com.steema.teechart.styles.Series;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.Meter;
import standin.Phone;

public class LogTablesTest extends AppTestBase {
    /**
     * Set by meter() or graphOf and read by openList to check the commands sent.
     */
    private Meter meter;
    private GraphActivity graph;

    /** A voltage meter with three tables: DAY1 (2 samples), DAY2 (120 samples), DAY3 (1 sample). */
    private Meter meter() {
        meter = new Meter("METER-A", "00:11:22:33:44:01");
        // As the file and chart assertions show, 0x2000 | 123 reads back as 1.23 and 0xA000 | 45
        // as -0.45.
        meter.tables.add(new Meter.Table("DAY1", 0x2000 | 123, 0xA000 | 45));
        int[] many = new int[120];
        for (int i = 0; i < many.length; i++) many[i] = i;
        Meter.Table day2 = new Meter.Table("DAY2", many);
        // DAY2 gets six time values of its own, which its list entry reflects.
        day2.time = new int[] {26, 12, 16, 8, 0, 0};
        meter.tables.add(day2);
        meter.tables.add(new Meter.Table("DAY3", 0x4000 | 7));
        return meter;
    }

    /** The list that the menu entry opens after the meter's table list arrived. */
    private ListView openList(int menuEntry) {
        menu(menuEntry);
        // The entry must have sent code 23 last; the 3000 ms wait then lets the table list arrive
        // before the dialog is read.
        assertEquals(23, (int) last(meter.commands()));
        Phone.idleFor(3000);
        return latestDialog().findViewById(R.id.dialog_item_list);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static File[] savedFiles() {
        // listFiles returns null when the folder is missing or is a plain file, which counts here
        // as no saved files.
        File[] files = new File(Environment.getExternalStorageDirectory(), "BLEMeter").listFiles();
        return files == null ? new File[0] : files;
    }

    private static List<String> lines(File file) throws IOException {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void logDownloadListsTheTablesAndWritesTheChosenOne() throws IOException {
        startConnected(false, meter());
        tap(deviceList(), 0);
        ListView list = openList(2);
        assertEquals(3, list.getCount());
        assertEquals("1. DAY1     2026.12.17 09:30:05", list.getAdapter().getItem(0));
        assertEquals("2. DAY2     2026.12.16 08:00:00", list.getAdapter().getItem(1));

        // The download button of row 1 sends a frame ending in 1, while the table-zero test below
        // sees 0.
        list.getAdapter().getView(1, null, list).findViewById(R.id.button_down).performClick();
        assertArrayEquals(new byte[] {64, 1, 1}, last(meter.frames));
        // The 120 samples come in three packets; after two, 2 * 100 / 3 truncates to the 66%
        // shown.
        Phone.idleFor(2 * Meter.PACKET_MILLIS + 50); // the second of three packets is in
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Downloading 66%", shadowOf(progress).getMessage().toString());
        Phone.idleFor(2000);
        assertEquals(activity.getString(R.string.log_down_comp), shadowOf(latestDialog()).getMessage().toString());

        File[] files = savedFiles();
        assertEquals(1, files.length);
        // The name joins the meter name, a date and time stamp, and the table name.
        assertTrue(files[0].getName(), files[0].getName().matches("METER-A_20\\d{6}_\\d{6}_DAY2\\.txt"));
        List<String> lines = lines(files[0]);
        assertEquals("Data No :\t120", lines.get(3));
        assertEquals(9 + 120, lines.size());
        // Sample i was stored as plain i, so the first reads 0.000 and the 120th, stored as 119,
        // reads 0.119.
        assertEquals("1\t0.000", lines.get(9));
        assertEquals("120\t0.119", lines.get(128));
    }

    @Test
    public void aTableIsRenamedFromItsInfo() {
        startConnected(false, meter());
        tap(deviceList(), 0);
        ListView list = openList(2);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_info).performClick();
        AlertDialog info = latestDialog();
        assertEquals("Name : DAY1\nDateTime : 2026.12.17 09:30:05\nData NO : 2", text(info.getWindow().getDecorView(), R.id.text_table_info));

        info.findViewById(R.id.button_table_info).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.probe_device)).setText("NAME-OF-17-CHARS!");
        // A 17-character name is refused with a toast, and the rename dialog is shown again.
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.tablename_input), toast());
        rename = latestDialog();
        ((EditText) rename.findViewById(R.id.probe_device)).setText("KITCHEN");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("KITCHEN", meter.tables.get(0).name);
        // The rename sends code 25, and the app asks for the list again with 23, so the new name
        // appears when it reopens.
        assertEquals(Arrays.asList(25, 23), meter.commands().subList(meter.commands().size() - 2, meter.commands().size()));

        list = openList(2);
        assertEquals("1. KITCHEN     2026.12.17 09:30:05", list.getAdapter().getItem(0));
    }

    @Test
    public void measuredTableDownloadTakesTheRunningTableWhileLogging() throws IOException {
        meter();
        meter.start = 1;
        // With start 1 and DAY2 marked as logging, the measured-table entry must pick DAY2.
        meter.tables.get(1).logging = true; // DAY2 is logging now
        startConnected(false, meter);
        menu(5);
        // Code 22 goes first; after 500 ms the app has sent 66, and the download follows.
        assertEquals(22, (int) last(meter.commands()));
        Phone.idleFor(500);
        assertEquals(66, (int) last(meter.commands()));
        Phone.idleFor(3000);
        File[] files = savedFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_DAY2.txt"));
        assertEquals(9 + 120, lines(files[0]).size());
    }

    @Test
    public void measuredTableDownloadTakesTableZeroWhenStoppedRightAfterConnecting() throws IOException {
        startConnected(false, meter());
        // With nothing logging, table zero, DAY1, is downloaded, and its file holds 1.230 and
        // -0.450 from its two samples.
        menu(5); // no row tapped: the table list is asked for first
        assertEquals(22, (int) last(meter.commands()));
        Phone.idleFor(500);
        assertArrayEquals(new byte[] {64, 1, 0}, last(meter.frames));
        Phone.idleFor(3000);
        assertEquals(activity.getString(R.string.log_down_comp), shadowOf(latestDialog()).getMessage().toString());
        File[] files = savedFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_DAY1.txt"));
        List<String> lines = lines(files[0]);
        assertEquals(Arrays.asList("1\t1.230", "2\t-0.450"), lines.subList(9, 11));
    }

    @Test
    public void aDownloadThatCannotBeSavedSaysSo() throws IOException {
        startConnected(false, meter());
        Environment.getExternalStorageDirectory().mkdirs();
        // A plain file named BLEMeter keeps the folder from being made, so saving fails and the
        // dialog says so.
        new File(Environment.getExternalStorageDirectory(), "BLEMeter").createNewFile(); // a file, not a folder
        menu(5);
        Phone.idleFor(3500);
        assertEquals(activity.getString(R.string.log_save_fail), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void logClearDeletesTheMarkedTablesOrAll() {
        startConnected(false, meter());
        tap(deviceList(), 0);
        ListView list = openList(3);
        // Tapping rows 0 and 2 marks them light grey; row 1 stays transparent and survives the
        // delete.
        tap(list, 0);
        tap(list, 2);
        assertEquals(Color.LTGRAY, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL); // Delete
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // confirm
        // The delete frame is compared byte for byte with what the meter recorded, and the meter
        // keeps only the unmarked DAY2.
        assertArrayEquals(new byte[] {29, 8, 1, 0, 1, 0, 0, 0, 0, 0}, last(meter.frames));
        assertEquals(1, meter.tables.size());
        assertEquals("DAY2", meter.tables.get(0).name);

        openList(3);
        // Delete all sends code 27 and empties the meter's tables without any rows being marked.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE); // Delete all
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // confirm
        assertEquals(27, (int) last(meter.commands()));
        assertTrue(meter.tables.isEmpty());
    }

    @Test
    public void logClearIsRefusedWhileLogging() {
        meter();
        meter.start = 1;
        startConnected(false, meter);
        // With start 1, clearing is refused with the disable toast.
        menu(3);
        assertEquals(activity.getString(R.string.disable), toast());
    }

    @Test
    public void logGraphWithoutSavedLogsSaysSo() {
        startConnected(false, meter());
        // Nothing has been downloaded yet, so the graph entry finds no file.
        menu(4);
        assertEquals(activity.getString(R.string.not_file), toast());
    }

    /** Plots a downloaded table of a meter of the given type; returns the graph's series. */
    private Series graphOf(int type, String table, String unit, int... samples) {
        // Downloads the only table through menu entry 5, picks its file from the graph entry's
        // list and builds GraphActivity from the intent the app started, since Robolectric records
        // that intent rather than launching it.
        meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.type = type;
        meter.tables.add(new Meter.Table(table, samples));
        startConnected(false, meter);
        tap(deviceList(), 0);
        menu(5);
        Phone.idleFor(3000);
        menu(4);
        ListView files = latestDialog().findViewById(R.id.dialog_item_list);
        assertEquals(1, files.getCount());
        tap(files, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), intent.getComponent().getClassName());
        graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        assertTrue(text(graph.getWindow().getDecorView(), R.id.text_graph_date).endsWith("_" + table + ".txt"));
        TChart chart = (TChart) ((LinearLayout) graph.findViewById(R.id.layout_chart)).getChildAt(0);
        // The left axis title carries the unit expected for the meter type.
        assertEquals(unit, chart.getAxes().getLeft().getTitle().getText());
        assertEquals(1, chart.getSeriesCount());
        return chart.getSeries(0);
    }

    /** Where the decimal separator is a comma, the file still reads back. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void logGraphPlotsEachSampleOfTheChosenFile() {
        // The de-DE qualifier sets the locale for the whole test, including writing the file that
        // is read back here.
        Series series = graphOf(0, "T0", "V", 0x2000 | 123, 0xA000 | 45, 0x4000 | 7);
        assertEquals("T0.txt", text(graph.getWindow().getDecorView(), R.id.text_graph_tablename));
        assertEquals(3, series.getCount());
        assertEquals(1.23, series.getYValue(0), 1e-6);
        assertEquals(-0.45, series.getYValue(1), 1e-6);
        assertEquals(0.7, series.getYValue(2), 1e-6);
    }

    /** Current meters' samples are scaled by their type: 0.1 mA and 0.01 A a step. */
    @Test
    public void samplesAreScaledByTheMetersType() {
        // For type 1, 1234 becomes 123.4 mA and 0x8000 | 56 becomes -5.6.
        Series series = graphOf(1, "T1", "mA", 1234, 0x8000 | 56);
        assertEquals(123.4, series.getYValue(0), 1e-4);
        assertEquals(-5.6, series.getYValue(1), 1e-4);
    }

    @Test
    public void tenAmpereSamplesAreHundredths() {
        // A table name with several underscores must still give a file the graph can read; 250
        // becomes 2.5 A.
        Series series = graphOf(2, "LAB_RUN_2_A", "A", 250); // more "_" tokens than the name parser keeps
        assertEquals(2.5, series.getYValue(0), 1e-4);
    }
}
