/*
 * The start command (host side only, not part of the app): runs MainActivity under Robolectric as
 * on a phone, or with -Dform=tablet as on a tablet, with one meter stand-in advertising, and writes
 * a picture of the screen (main screen, side menu opened, scan dialog) to target/screen-<form>.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dform=tablet]
 */
package standin;

import kr.fendenex.ble_meter_logger.MainActivity;
import kr.fendenex.ble_meter_logger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String form = System.getProperty("form", "phone");
        Meter meter = new Meter("BLE-METER-1", "00:11:22:33:44:55");
        meter.advertise();
        MainActivity activity = Phone.start("tablet".equals(form));
        // The user presses the toolbar's Menu action, which opens the side menu.
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_info));
        Phone.idleFor(1000);
        File png = new File("target/screen-" + form + ".png");
        Phone.screenshot(activity, png);
        System.out.println("Started as a " + form + "; screen written to " + png.getAbsolutePath());
    }
}
