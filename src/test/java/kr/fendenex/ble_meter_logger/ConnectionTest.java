/*
 * Checks how the app finds, connects, authenticates, shows and drops meters, driving it through
 * AppTestBase's taps and presses against Meter objects that advertise and answer commands. Each
 * test sets up its meters before start, so the scan dialog that opens at launch sees them. It then
 * lets queued work run with Phone.idle or Phone.idleFor before asserting. Commands are checked as
 * the code numbers the Meter recorded, in order.
 */
package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.Meter;
import standin.Phone;

public class ConnectionTest extends AppTestBase {
    @Test
    public void scanListsMetersAdvertisingTheServiceAndRescans() {
        new Meter("METER-A", "00:11:22:33:44:01").advertise();
        Meter other = new Meter("OTHER", "00:11:22:33:44:02");
        // Only meters that advertise the service count, so OTHER stays out of the list and the
        // title reads Device 1 Found.
        other.advertisesService = false;
        other.advertise();
        start(false);
        assertEquals("Device 1 Found", title(latestDialog()));
        assertEquals(1, scanList().getCount());

        new Meter("METER-B", "00:11:22:33:44:03").advertise(); // seen by the running scan
        assertEquals("Device 2 Found", title(latestDialog()));

        press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // Close stops the scan
        Dialog closed = latestDialog();
        assertFalse(closed.isShowing());
        // An empty set of active scans on the LE scanner shows that the Close button really
        // stopped scanning.
        assertTrue(shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());

        activity.findViewById(R.id.button_scan).performClick(); // the toolbar's scan button
        Phone.idle();
        // The toolbar button opens a new dialog rather than reshowing the closed one, and it still
        // counts both advertising meters.
        assertNotSame(closed, latestDialog());
        assertEquals("Device 2 Found", title(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL); // the dialog's Scan button
        // Rescanning from the dialog keeps the count at 2 and leaves the dialog open.
        assertEquals("Device 2 Found", title(latestDialog()));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void tappingAMeterConnectsItWithTheSpinnerAndTheStartFrames() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.advertise();
        start(false);
        ListView list = scanList();
        // performItemClick is called without Phone.idle, so the spinner can be checked while the
        // connection is still pending.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog);
        assertTrue(spinner.isShowing());
        Phone.idle();
        assertEquals(1, deviceList().getCount());
        assertEquals("METER-A", text(row(0), R.id.device_name));
        // The Meter records the start commands in the order they arrived; clock holds the six
        // values the app sent with them.
        assertEquals(Arrays.asList(20, 40, 37), meter.commands());
        assertEquals(6, meter.clock.length);
        assertFalse(spinner.isShowing());
        assertEquals("00:11:22:33:44:01", activity.mBuffer.Device[0].Mac);
    }

    @Test
    public void aMeterThatNeverAnswersIsFreedAfterEightSeconds() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.answersConnection = false;
        meter.advertise();
        start(false);
        Dialog scan = latestDialog();
        tap(scanList(), 0);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        BluetoothGatt gatt = activity.mLoggerSet.mBluetoothLeService.mBluetoothGatt[0];
        // At 7900 ms the spinner is still up; the next 100 ms reach 8000 ms, where the app gives
        // up on the link.
        Phone.idleFor(7900);
        assertTrue(spinner.isShowing());
        Phone.idleFor(100);
        assertFalse(spinner.isShowing());
        // Giving up empties both slots of channel 0, closes the gatt captured earlier and opens a
        // fresh scan dialog.
        assertNull(activity.mLoggerSet.mBluetoothLeService.mBluetoothGatt[0]);
        assertNull(activity.mLoggerSet.mBluetoothLeService.mBluetoothDeviceAddress[0]);
        assertTrue(shadowOf(gatt).isClosed());
        assertNotSame(scan, latestDialog());
        assertTrue(latestDialog().isShowing());
        assertEquals(0, deviceList().getCount());
    }

    @Test
    public void aConnectionThatCompletesAfterAPauseStillListsTheMeter() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.advertise();
        start(false);
        ListView list = scanList();
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // The meter stops advertising and the activity pauses and resumes before the connection
        // finishes, yet the meter must still be listed.
        meter.stopAdvertising();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Phone.idle();
        assertEquals(1, deviceList().getCount());
        assertEquals("METER-A", text(row(0), R.id.device_name));
    }

    /**
     * Types into the password dialog and confirms it; the title check fails the test if another
     * dialog is on top.
     */
    private static void typePassword(String password) {
        AlertDialog dialog = latestDialog();
        assertEquals("Enter PassWord", title(dialog));
        ((EditText) dialog.findViewById(R.id.device_password)).setText(password);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aPasswordIsAskedForUntilItIsRight() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.passwordEnabled = true;
        meter.password = "1234";
        meter.advertise();
        start(false);
        connect(meter);
        // With a password set, code 37 is held back and only follows once the password is
        // accepted.
        assertEquals(Arrays.asList(20, 40), meter.commands());

        // A three-digit entry is refused with a prompt toast, and no frame with code 39 reaches
        // the meter.
        typePassword("123");
        assertEquals(activity.getString(R.string.Password_input), toast());
        assertTrue(meter.framesOf(39).isEmpty());

        // A wrong four-digit entry is rejected with a toast, and the dialog stays open for another
        // try.
        typePassword("9999");
        assertEquals("PassWord incorrect", toast());
        assertFalse(meter.accepted);
        assertTrue(latestDialog().isShowing());

        typePassword("1234");
        assertTrue(meter.accepted);
        assertEquals(37, (int) meter.commands().get(meter.commands().size() - 1));
        assertEquals(1, deviceList().getCount());
    }

    @Test
    public void cancellingThePasswordDisconnects() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.passwordEnabled = true;
        meter.advertise();
        start(false);
        connect(meter);
        // The negative button cancels the password entry and drops the link, leaving the list
        // empty.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, deviceList().getCount());
        assertEquals(activity.getString(R.string.msg_disconnect), toast());
    }

    @Test
    public void aReadingShowsInTheMetersRow() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.start = 1;
        meter.advertise();
        start(false);
        connect(meter);
        meter.reading(1.23456f, 0, 87);
        Phone.idle();
        // The reading 1.23456 is shown with three decimals as 1.235 VDC, and the battery value 87
        // is shown as 87%.
        assertEquals("1.235", text(row(0), R.id.device_value));
        assertEquals("VDC", text(row(0), R.id.device_unit).trim());
        assertEquals("87%", text(row(0), R.id.device_bat));
    }

    /** The decimals and unit follow the meter's type, range and AC/DC. */
    @Test
    public void unitsAndDecimalsFollowTypeRangeAndAcDc() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.start = 1;
        meter.advertise();
        start(false);
        connect(meter);
        DataBuffer._Device_Info device = activity.mBuffer.Device[0];
        // Each case sets the device fields directly and then sends a reading. For example, type 0,
        // DC and gain 2 show 123.456 as 123.5 VDC, while type 0, AC, gain 3 and operating gain 2
        // show it as 123 VAC.
        Object[][] cases = {
                // type, AC/DC, gain, operating gain, value, shown, unit
                {0, 0, 1, 0, 12.3456f, "12.35", "VDC"},
                {0, 0, 2, 0, 123.456f, "123.5", "VDC"},
                {0, 0, 3, 1, 12.3456f, "12.35", "VDC"},
                {0, 1, 0, 0, 1.23456f, "1.23", "VAC"},
                {0, 1, 3, 2, 123.456f, "123", "VAC"},
                {1, 1, 0, 0, 123.4f, "123", "mAAC"},
                {1, 0, 0, 0, 123.46f, "123.5", "mADC"},
                {2, 0, 0, 0, 1.2345f, "1.23", "ADC"},
                {2, 1, 0, 0, 1.2345f, "1.2", "AAC"},
        };
        for (Object[] c : cases) {
            device.DeviceType = (int) c[0];
            device.ACDC = (int) c[1];
            device.Gain = (int) c[2];
            meter.reading((float) c[4], (int) c[3], 50);
            Phone.idle();
            // Arrays.toString(c) names the failing case in the assertion message.
            assertEquals(Arrays.toString(c), c[5], text(row(0), R.id.device_value));
            assertEquals(Arrays.toString(c), c[6], text(row(0), R.id.device_unit).trim());
        }
    }

    @Test
    public void aLongPressDisconnects() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.advertise();
        start(false);
        connect(meter);
        ListView list = deviceList();
        // The long-press listener is invoked directly on row 0; it must disconnect the meter and
        // empty channel 0's gatt slot.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        Phone.idle();
        assertEquals(activity.getString(R.string.msg_disconnect), toast());
        assertEquals(0, list.getCount());
        assertNull(activity.mLoggerSet.mBluetoothLeService.mBluetoothGatt[0]);
    }

    @Test
    public void aMeterThatDropsOrSaysGoodbyeIsRemoved() {
        Meter a = new Meter("METER-A", "00:11:22:33:44:01");
        a.advertise();
        start(false);
        connect(a);
        // An unexpected drop and a goodbye message from the meter both remove it; in between, the
        // meter is scanned and connected again to show that the list recovers.
        a.drop();
        Phone.idle();
        assertEquals(0, deviceList().getCount());
        assertEquals(activity.getString(R.string.msg_disconnect), toast());

        activity.findViewById(R.id.button_scan).performClick();
        Phone.idle();
        connect(a);
        assertEquals(1, deviceList().getCount());
        a.sendDisconnect();
        Phone.idle();
        assertEquals(0, deviceList().getCount());
    }
}
