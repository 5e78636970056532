/*
 * Connects several Meters to one phone and checks that each row, reading and menu action stays
 * bound to its own Meter, including after rows are removed and channels are reused. A helper makes
 * each Meter logging and advertising; the tests then connect them one by one and drive them with
 * readings, taps, long presses and disconnections. Rows keep connection order, while the app's
 * device slots and GATT array are indexed by channel: A, B and C take channels 0, 1 and 2, and a
 * later Meter can take the freed channel 0 yet be drawn last. Six Meters fit, and a seventh is
 * refused.
 */
package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Meter;
import standin.Phone;

public class SeveralMetersTest extends AppTestBase {
    /**
     * Creates a Meter that reports logging (start 1) and makes it visible to scans, both those
     * already running and later ones.
     */
    private static Meter logging(String name, String address) {
        Meter meter = new Meter(name, address);
        meter.start = 1;
        meter.advertise();
        return meter;
    }

    /**
     * Calls the list's long-click listener directly for the given row, which disconnects that
     * Meter, then idles so the resulting callbacks run.
     */
    private void longPress(int position) {
        ListView list = deviceList();
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        Phone.idle();
    }

    /** Connects logging meters A, B and C on a phone and long-presses A's row; returns B and C. */
    private Meter[] threeMetersAfterTheFirstRowIsDisconnected() {
        Meter a = logging("METER-A", "00:11:22:33:44:01");
        Meter b = logging("METER-B", "00:11:22:33:44:02");
        Meter c = logging("METER-C", "00:11:22:33:44:03");
        start(false);
        connect(a);
        connect(b);
        connect(c);
        // A's row goes, which leaves B in row 0 and C in row 1.
        longPress(0);
        return new Meter[] {b, c};
    }

    private void assertRow(int position, String name, String value) {
        assertEquals(name, text(row(position), R.id.device_name));
        assertEquals(value, text(row(position), R.id.device_value));
    }

    @Test
    public void eachMeterKeepsItsOwnRowReadingsAndMenuActions() {
        Meter a = logging("METER-A", "00:11:22:33:44:01");
        Meter b = logging("METER-B", "00:11:22:33:44:02");
        start(false);
        connect(b); // second in the scan list
        // Values are drawn with three decimals, so 2.5 shows as 2.500.
        b.reading(2.5f, 0, 40);
        Phone.idle();
        assertEquals("METER-B", text(row(0), R.id.device_name));
        assertEquals("2.500", text(row(0), R.id.device_value));

        // A was first in the scan list but lands in row 1: rows follow connection order.
        connect(a);
        a.reading(1.0f, 0, 90);
        b.reading(3.0f, 0, 41);
        Phone.idle();
        assertEquals("METER-B", text(row(0), R.id.device_name));
        assertEquals("3.000", text(row(0), R.id.device_value));
        assertEquals("METER-A", text(row(1), R.id.device_name));
        assertEquals("1.000", text(row(1), R.id.device_value));
        // The battery column shows the reading's percent byte, so 90 shows as 90%.
        assertEquals("90%", text(row(1), R.id.device_bat));

        // B's frame count is saved so the test can show that the Info request reaches only A, the
        // tapped row.
        int framesOfB = b.frames.size();
        tap(deviceList(), 1);
        menu(0);
        assertEquals(framesOfB, b.frames.size());
        // A receives exactly one firmware request (3).
        assertEquals(1, a.framesOf(3).size());
        assertEquals("METER-A", text(latestDialog().getWindow().getDecorView(), R.id.text_info_name));
    }

    @Test
    public void sixMetersConnectAndASeventhGetsTheToast() {
        List<Meter> meters = new ArrayList<>();
        // Seven logging Meters, numbered 1 to 7 both in the name and in the last address digit.
        for (int i = 1; i <= 7; i++) meters.add(logging("METER-" + i, "00:11:22:33:44:0" + i));
        start(false);
        for (int i = 0; i < 6; i++) connect(meters.get(i));
        assertEquals(6, deviceList().getCount());
        for (int i = 0; i < 6; i++) assertEquals("METER-" + (i + 1), text(row(i), R.id.device_name));

        // The seventh connection is refused with a fixed Korean message, checked as a literal
        // rather than as a resource.
        connect(meters.get(6));
        assertEquals("더 이상 연결이 불가능합니다.", toast());
        assertEquals(6, deviceList().getCount());
        // The refused Meter receives no frame at all.
        assertTrue(meters.get(6).frames.isEmpty());
        menu(0); // the menu still reaches the selected meter
        // Nothing is tapped, so Info goes to the Meter in the first row.
        assertEquals(1, meters.get(0).framesOf(3).size());
    }

    @Test
    public void afterTheFirstRowIsDisconnectedEachRowStillReachesItsOwnMeter() {
        Meter[] left = threeMetersAfterTheFirstRowIsDisconnected();
        Meter b = left[0], c = left[1];
        // Long-pressing row 0 showed the msg_disconnect toast.
        assertEquals(activity.getString(R.string.msg_disconnect), toast());
        b.reading(2f, 0, 40);
        c.reading(3f, 0, 50);
        Phone.idle();
        assertRow(0, "METER-B", "2.000");
        assertRow(1, "METER-C", "3.000");

        tap(deviceList(), 1); // C: Info and Setting reach it
        menu(0);
        assertEquals(1, c.framesOf(3).size());
        // B, in row 0, gets no firmware request.
        assertTrue(b.framesOf(3).isEmpty());
        assertEquals("METER-C", text(latestDialog().getWindow().getDecorView(), R.id.text_info_name));
        shownRow(1).findViewById(R.id.button_onoff).performClick(); // C stops logging
        Phone.idle();
        assertEquals(0, c.start);
        // Stopping C leaves B logging.
        assertEquals(1, b.start);
        menu(1);
        // The Setting dialog opens for C, which no longer logs, and confirming it unchanged still
        // sends 34, 33 and 37 to C only.
        assertEquals("METER-C", text(latestDialog().getWindow().getDecorView(), R.id.button_device_name));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(34, 33, 37), c.commands().subList(c.commands().size() - 3, c.commands().size()));
        assertTrue(b.framesOf(34).isEmpty());

        Meter d = logging("METER-D", "00:11:22:33:44:04");
        // A new scan is needed before D can be found.
        activity.findViewById(R.id.button_scan).performClick();
        Phone.idle();
        connect(d); // takes A's freed channel 0
        // Device slot 0 now holds D's address, yet D is drawn in row 2, after B and C.
        assertEquals(d.address, activity.mBuffer.Device[0].Mac);
        b.reading(2.5f, 0, 40);
        d.reading(4f, 0, 60);
        Phone.idle();
        assertRow(0, "METER-B", "2.500");
        assertEquals("METER-C", text(row(1), R.id.device_name));
        assertRow(2, "METER-D", "4.000");

        longPress(1); // C's row
        // Disconnecting C clears GATT channel 2 and keeps B's channel 1, and D moves up to row 1.
        assertNull(activity.mLoggerSet.mBluetoothLeService.mBluetoothGatt[2]);
        assertNotNull(activity.mLoggerSet.mBluetoothLeService.mBluetoothGatt[1]);
        assertEquals("METER-B", text(row(0), R.id.device_name));
        assertEquals("METER-D", text(row(1), R.id.device_name));
    }

    @Test
    public void theMetersLeftCanSayGoodbyeOrDropAndThenTheMenuAsksForAMeter() {
        Meter[] left = threeMetersAfterTheFirstRowIsDisconnected();
        Meter b = left[0], c = left[1];
        // A 0x04 frame from B makes the app remove B's row, which leaves C alone.
        b.sendDisconnect();
        Phone.idle();
        assertEquals(1, deviceList().getCount());
        assertEquals("METER-C", text(row(0), R.id.device_name));
        // A dropped link removes C's row too, so the list ends up empty.
        c.drop();
        Phone.idle();
        assertEquals(0, deviceList().getCount());

        menu(0);
        // With no Meter connected, Info asks the user to connect one (label_disconn_click).
        assertEquals(activity.getString(R.string.label_disconn_click), toast());
    }

    @Test
    public void aConnectionThatFailsLeavesTheRowsOfTheMetersLeft() {
        threeMetersAfterTheFirstRowIsDisconnected();
        Meter e = logging("METER-E", "00:11:22:33:44:05");
        // E takes the connection attempt but never offers its services and never reports itself
        // connected.
        e.answersConnection = false;
        activity.findViewById(R.id.button_scan).performClick();
        Phone.idle();
        connect(e); // tries A's freed channel 0
        // The attempt then fails with status 133, and the rows of B and C must survive it.
        e.failConnection();
        Phone.idle();
        assertEquals(2, deviceList().getCount());
        assertEquals("METER-B", text(row(0), R.id.device_name));
        assertEquals("METER-C", text(row(1), R.id.device_name));
    }

    /** With no row tapped, the first row is selected while the meter connected last was set up last. */
    @Test
    public void menuActionsShowAndGuardTheSelectedMeter() {
        // Neither Meter logs here, so both menu entries are allowed at first.
        Meter a = new Meter("METER-A", "00:11:22:33:44:01");
        a.password = "1111";
        a.advertise();
        Meter b = new Meter("METER-B", "00:11:22:33:44:02");
        b.password = "2222";
        b.advertise();
        start(false);
        connect(a);
        connect(b);
        menu(0);
        // Info shows A's password, so the first row is the selection.
        assertEquals("Disable, 1111", text(latestDialog().getWindow().getDecorView(), R.id.text_info_password));
        menu(1);
        assertEquals("1111", text(latestDialog().getWindow().getDecorView(), R.id.btn_password));
        // Cancelling leaves the settings of both Meters untouched.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        shownRow(0).findViewById(R.id.button_onoff).performClick(); // A starts logging
        Phone.idle();
        assertEquals(1, a.start);
        int framesOfA = a.frames.size();
        menu(1);
        // Once A logs, entries 1 and 3 are both refused with the disable toast, and neither writes
        // anything to A.
        assertEquals(activity.getString(R.string.disable), toast());
        menu(3);
        assertEquals(activity.getString(R.string.disable), toast());
        assertEquals(framesOfA, a.frames.size());
    }
}
