package kr.fendenex.ble_meter_logger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Meter;
import standin.Phone;

/** Starts the app in its host and drives it as a user does: taps, types and presses. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;

    @Before
    public void freshProcess() {
        // A new process starts with these statics at their initial values.
        Struct.Pass_Rec_Flag = false;
        Struct.Pass_Demand_Flag = false;
        Struct.Pass_ISOK_Flag = false;
        Struct.DEVICE_SELECT_INDEX = 0;
        EventProcess.sharing_ch = 111111;
    }

    protected MainActivity start(boolean tablet) {
        activity = Phone.start(tablet);
        return activity;
    }

    protected static String title(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getTitle().toString();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The list of the scan dialog that is open. */
    protected static ListView scanList() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            ListView list = shown.get(i).findViewById(R.id.ProbeView_);
            if (list != null && shown.get(i).isShowing()) return list;
        }
        throw new AssertionError("no scan dialog open");
    }

    protected ListView deviceList() {
        return activity.findViewById(R.id.ProbeView1);
    }

    /** Taps a row of a list. */
    protected static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Phone.idle();
    }

    /** Taps the scanned meter with this name and lets it connect. */
    protected void connect(Meter meter) {
        ListView list = scanList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (meter.name.equals(text(list.getAdapter().getView(i, null, list), R.id.device_name))) {
                tap(list, i);
                Phone.idle();
                return;
            }
        }
        throw new AssertionError(meter.name + " is not in the scan list");
    }

    /** The row of the connected list as it is drawn now. */
    protected View row(int position) {
        ListView list = deviceList();
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        Phone.idle();
    }

    /** Taps an entry of the side menu. */
    protected void menu(int position) {
        tap((ListView) activity.findViewById(R.id.left_drawer), position);
    }

    /** The row of the connected list as the screen shows it. */
    protected View shownRow(int position) {
        Phone.idle();
        ListView list = deviceList();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The drawable resource a view's background was made from. */
    protected static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Starts on a phone or tablet with the meter advertising, and connects it. */
    protected Meter startConnected(boolean tablet, Meter meter) {
        meter.advertise();
        start(tablet);
        connect(meter);
        return meter;
    }
}
