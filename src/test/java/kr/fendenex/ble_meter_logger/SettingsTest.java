/*
 * Drives the Info and Setting menu entries and the row's on/off switch against one connected
 * Meter, then checks what the dialogs show and what the Meter received. Each test sets the Meter's
 * state first, starts the app connected to it, opens a menu entry by index and reads the newest
 * dialog or toast. Results are judged three ways: the dialog texts, the command bytes the Meter
 * recorded in order, and the fields of the app's device slot 0, which the settings test shows are
 * refilled from the Meter's 0x25 answer.
 */
package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import standin.Meter;
import standin.Phone;

public class SettingsTest extends AppTestBase {
    /**
     * Looks the field up from the root of the view that holds it and returns its text through the
     * shared text helper.
     */
    private static String info(AlertDialog dialog, int id) {
        return text(dialog.findViewById(id).getRootView(), id);
    }

    /**
     * Non-default values that the Info dialog reads back; interval 90 s and gain 1 are chosen so
     * that the interval and range texts show their conversions.
     */
    private static Meter meter() {
        Meter meter = new Meter("METER-A", "00:11:22:33:44:01");
        meter.firmware = "V2.13";
        meter.serial = "SN-77";
        meter.gain = 1;
        meter.interval = 90;
        meter.minLogTime = 59;
        meter.password = "4321";
        return meter;
    }

    @Test
    public void menuInfoShowsTheMetersInformation() {
        Meter meter = meter();
        startConnected(false, meter);
        tap(deviceList(), 0);
        // Menu entry 0 opens Info for the row tapped just above.
        menu(0);
        // The fifth and sixth frames the app wrote are the firmware request (3) and then the
        // serial request (0x13); the frames before them are not checked here.
        assertEquals(Arrays.asList(3, 0x13), meter.commands().subList(4, 6));
        AlertDialog dialog = latestDialog();
        assertEquals("Device Information", title(dialog));
        assertEquals("METER-A", info(dialog, R.id.text_info_name));
        assertEquals("00:11:22:33:44:01", info(dialog, R.id.text_info_address));
        assertEquals("V2.13", info(dialog, R.id.text_info_fw));
        assertEquals("SN-77", info(dialog, R.id.text_info_serial));
        // Gain 1 with AC/DC 0 gives the DC 40V text.
        assertEquals("DC 40V", info(dialog, R.id.text_info_range));
        assertEquals("DC", info(dialog, R.id.text_info_acdc));
        // 90 seconds shows as 1 min: the part below a whole minute is dropped.
        assertEquals("1 min", info(dialog, R.id.text_info_interval));
        assertEquals("59 sec", info(dialog, R.id.text_info_minlogtime));
        // Password checking is off by default, so the text starts with Disable and then gives the
        // stored password.
        assertEquals("Disable, 4321", info(dialog, R.id.text_info_password));
    }

    /** The range text follows AC/DC and gain (a current meter has none); intervals of a minute or more show minutes. */
    @Test
    public void infoRangeAndIntervalTexts() {
        startConnected(false, meter());
        // The test writes the app's device slot 0 directly and rebuilds the Info dialog from it,
        // so no Meter frames are involved.
        DataBuffer._Device_Info device = activity.mBuffer.Device[0];
        // Each case is type, AC/DC, gain, interval in seconds, expected range text and expected
        // interval text. For example, gain 2 reads AC 270V under AC but DC 400V under DC, 600 s
        // reads 10 min, and type 1 reads N/A.
        Object[][] cases = {{0, 1, 2, 59, "AC 270V", "59 sec"}, {0, 0, 2, 60, "DC 400V", "1 min"},
                {0, 1, 3, 600, "Auto", "10 min"}, {1, 0, 0, 1, "N/A", "1 sec"}};
        for (Object[] c : cases) {
            device.DeviceType = (int) c[0];
            device.ACDC = (int) c[1];
            device.Gain = (int) c[2];
            device.MeasInterval = (int) c[3];
            // MainCallBack(0, 0) opens a fresh Info dialog from the buffer, so each case is read
            // from the newest dialog.
            activity.MainCallBack(0, 0);
            assertEquals(c[4], info(latestDialog(), R.id.text_info_range));
            assertEquals(c[5], info(latestDialog(), R.id.text_info_interval));
        }
    }

    @Test
    public void settingIsRefusedWhileLogging() {
        Meter meter = meter();
        // start 1 makes the Meter report that it is logging, and the Setting entry refuses that
        // with the disable toast.
        meter.start = 1;
        startConnected(false, meter);
        menu(1);
        assertEquals(activity.getString(R.string.disable), toast());
    }

    /**
     * Selects a spinner position, then idles the main looper so that the spinner's selection
     * listener has run before the caller goes on.
     */
    private static void choose(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        Phone.idle();
    }

    @Test
    public void settingsDialogSendsTheChosenSettingsToTheMeter() {
        Meter meter = meter();
        startConnected(false, meter);
        menu(1);
        AlertDialog dialog = latestDialog();
        assertEquals("Setting", title(dialog));
        // The password button starts out showing the Meter's stored password.
        assertEquals("4321", ((Button) dialog.findViewById(R.id.btn_password)).getText().toString());

        // A new password: 3 characters are refused, 4 are kept and the dialog reopens.
        dialog.findViewById(R.id.btn_password).performClick();
        AlertDialog password = latestDialog();
        ((EditText) password.findViewById(R.id.device_password)).setText("567");
        // Three characters are refused: the Password_input toast appears and the password dialog
        // is shown again, so it is looked up anew.
        press(password, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.Password_input), toast());
        password = latestDialog();
        ((EditText) password.findViewById(R.id.device_password)).setText("5678");
        press(password, DialogInterface.BUTTON_POSITIVE);
        // Accepting a 4-character password closes the Setting dialog, and a new one opens with the
        // new password on its button.
        assertFalse(dialog.isShowing());

        dialog = latestDialog();
        assertEquals("5678", ((Button) dialog.findViewById(R.id.btn_password)).getText().toString());
        choose(dialog, R.id.spinner_acdc_sel, 1); // AC
        choose(dialog, R.id.spinner_gain_logsetup, 2); // 40 V
        choose(dialog, R.id.spinner_interval_logsetup, 7); // 10 min
        choose(dialog, R.id.spinner_interval_savetime, 3); // 3 min
        ((CheckBox) dialog.findViewById(R.id.checkbox_adv)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chk_password)).setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Spinner position 2 became gain code 1, position 7 became 600 s and position 3 became 180
        // s, as the Meter's stored fields show.
        assertEquals(1, meter.acdc);
        assertEquals(1, meter.gain);
        assertEquals(600, meter.interval);
        assertEquals(180, meter.minLogTime);
        assertEquals(1, meter.advertising);
        assertTrue(meter.passwordEnabled);
        assertEquals("5678", meter.password);
        List<Integer> sent = meter.commands();
        // Confirming ends with the configuration frame (34), then the AC/DC and gain frame (33),
        // then the request for operation settings (37), in that order.
        assertEquals(Arrays.asList(34, 33, 37), sent.subList(sent.size() - 3, sent.size()));
        // Slot 0 is compared after the Meter has answered 37, so these values prove the whole
        // round trip and not just what the dialog held.
        DataBuffer._Device_Info device = activity.mBuffer.Device[0];
        assertEquals(600, device.MeasInterval); // read back from the meter's 0x25
        assertEquals(180, device.MinimumLogTime);
        assertEquals(1, device.ACDC);
    }

    @Test
    public void changingTheNameChecksItsLengthAndReachesTheMeter() {
        Meter meter = meter();
        startConnected(false, meter);
        menu(1);
        AlertDialog setting = latestDialog();
        // The name button shows the name the Meter advertised.
        assertEquals("METER-A", ((Button) setting.findViewById(R.id.button_device_name)).getText().toString());
        setting.findViewById(R.id.button_device_name).performClick();
        AlertDialog name = latestDialog();
        ((EditText) name.findViewById(R.id.probe_device)).setText("ABCDEFGHIJKLMNOPQ");
        // Seventeen characters are refused with the devicename_input toast, and no name frame (16)
        // reaches the Meter.
        press(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.devicename_input), toast());
        assertTrue(meter.framesOf(16).isEmpty());
        name = latestDialog();
        ((EditText) name.findViewById(R.id.probe_device)).setText("KITCHEN-16-CHARS");
        // Exactly 16 characters are accepted: the Meter stores the name from the 16 frame, and the
        // app's slot 0 shows it as well.
        press(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("KITCHEN-16-CHARS", meter.name);
        assertEquals("KITCHEN-16-CHARS", activity.mBuffer.Device[0].Name);
        // Renaming also closes the Setting dialog.
        assertFalse(setting.isShowing());
    }

    /** Gain codes and spinner positions: positions 0..3 are Auto, 4 V, 40 V, 400 V (gain 3, 0, 1, 2). */
    @Test
    public void gainSpinnerPositionsMapToGainCodesBothWays() {
        Meter meter = meter();
        meter.gain = 2;
        startConnected(false, meter);
        menu(1);
        AlertDialog dialog = latestDialog();
        Spinner gain = dialog.findViewById(R.id.spinner_gain_logsetup);
        // Gain code 2 opens the spinner on position 3.
        assertEquals(3, gain.getSelectedItemPosition()); // 400 V
        int[] codes = {3, 0, 1, 2};
        for (int position = 0; position < 4; position++) {
            choose(dialog, R.id.spinner_gain_logsetup, position);
            // Each selection writes its code into slot 0 at once, before the dialog is confirmed.
            assertEquals(codes[position], activity.mBuffer.Device[0].Gain);
        }
    }

    @Test
    public void theRowSwitchStartsAndStopsLogging() {
        Meter meter = meter();
        startConnected(false, meter);
        Button onoff = shownRow(0).findViewById(R.id.button_onoff);
        onoff.performClick();
        Phone.idle();
        // The Meter's start field is taken from the payload of frame 32.
        assertEquals(1, meter.start);
        assertEquals(R.drawable.sw_on, background(onoff));
        List<Integer> sent = meter.commands();
        // Starting sends 32 and then asks for table information (22).
        assertEquals(Arrays.asList(32, 22), sent.subList(sent.size() - 2, sent.size()));
        // Index 2 is the first payload byte, after the command and size bytes; 1 means start.
        assertEquals(1, meter.framesOf(32).get(0)[2]);

        onoff.performClick();
        Phone.idle();
        assertEquals(0, meter.start);
        assertEquals(R.drawable.sw_off, background(onoff));
        // The second 32 frame carries 0, which stops logging.
        assertEquals(0, meter.framesOf(32).get(1)[2]);
    }
}
