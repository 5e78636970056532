/*
 * Checks the app's first screen on a phone and on a tablet, and the back key's two-step exit. The
 * phone build has six drawer entries and no detail pane, and the tablet build has five entries
 * with the pane present but hidden. Both open the scan dialog at start. The exit path ends in
 * System.exit, which the test turns into a SecurityException so that it can be caught.
 */
package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import standin.Meter;
import standin.Phone;

public class StartTest extends AppTestBase {
    @Test
    public void phoneOpensMainScreenWithSixMenuEntriesAndScanDialog() {
        // One advertising Meter makes the scan dialog's title count one device.
        new Meter("METER-A", "00:11:22:33:44:01").advertise();
        start(false);
        // Smart_Device_Model is 0 on a phone run and 1 on a tablet run.
        assertEquals(0, activity.mBuffer.Smart_Device_Model);
        assertNotNull(activity.findViewById(R.id.tool_bar));
        ListView menu = activity.findViewById(R.id.left_drawer);
        assertEquals(6, menu.getAdapter().getCount());
        assertTrue(latestDialog().isShowing());
        assertEquals("Device 1 Found", title(latestDialog()));
        assertNull(activity.findViewById(R.id.detail_layout));
    }

    @Test
    public void tabletHasFiveMenuEntriesAndTheDetailPaneHidden() {
        start(true);
        assertEquals(1, activity.mBuffer.Smart_Device_Model);
        ListView menu = activity.findViewById(R.id.left_drawer);
        assertEquals(5, menu.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.detail_layout).getVisibility());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void backOnceShowsTheHintAndTwiceWithinTwoSecondsExits() {
        start(false);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.exit), toast());
        // Waiting 2000 ms lets the first press expire, so the next press counts as a first one
        // again.
        Phone.idleFor(2000);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back); // the hint again: 2 s have passed
        assertTrue(!activity.isFinishing());
        SecurityManager before = System.getSecurityManager();
        // checkExit throws so that the exit status is captured instead of ending the test JVM;
        // checkPermission is empty so that installing the manager and every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is restored even when an assertion fails.
            System.setSecurityManager(before);
        }
        // The activity was already finishing before it called exit.
        assertTrue(activity.isFinishing());
    }
}
