package kr.fendenex.ble_meter_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.Meter;
import standin.Phone;

public class SeveralMetersTest extends AppTestBase {
    private static Meter logging(String name, String address) {
        Meter meter = new Meter(name, address);
        meter.start = 1;
        meter.advertise();
        return meter;
    }

    @Test
    public void eachMeterKeepsItsOwnRowReadingsAndMenuActions() {
        Meter a = logging("METER-A", "00:11:22:33:44:01");
        Meter b = logging("METER-B", "00:11:22:33:44:02");
        start(false);
        connect(b); // second in the scan list
        b.reading(2.5f, 0, 40);
        Phone.idle();
        assertEquals("METER-B", text(row(0), R.id.device_name));
        assertEquals("2.500", text(row(0), R.id.device_value));

        connect(a);
        a.reading(1.0f, 0, 90);
        b.reading(3.0f, 0, 41);
        Phone.idle();
        assertEquals("METER-B", text(row(0), R.id.device_name));
        assertEquals("3.000", text(row(0), R.id.device_value));
        assertEquals("METER-A", text(row(1), R.id.device_name));
        assertEquals("1.000", text(row(1), R.id.device_value));
        assertEquals("90%", text(row(1), R.id.device_bat));

        int framesOfB = b.frames.size();
        tap(deviceList(), 1);
        menu(0);
        assertEquals(framesOfB, b.frames.size());
        assertEquals(1, a.framesOf(3).size());
        assertEquals("METER-A", text(latestDialog().getWindow().getDecorView(), R.id.text_info_name));
    }

    @Test
    public void sixMetersConnectAndASeventhGetsTheToast() {
        List<Meter> meters = new ArrayList<>();
        for (int i = 1; i <= 7; i++) meters.add(logging("METER-" + i, "00:11:22:33:44:0" + i));
        start(false);
        for (int i = 0; i < 6; i++) connect(meters.get(i));
        assertEquals(6, deviceList().getCount());
        for (int i = 0; i < 6; i++) assertEquals("METER-" + (i + 1), text(row(i), R.id.device_name));

        connect(meters.get(6));
        assertEquals("더 이상 연결이 불가능합니다.", toast());
        assertEquals(6, deviceList().getCount());
        assertTrue(meters.get(6).frames.isEmpty());
        menu(0); // the menu still reaches the selected meter
        assertEquals(1, meters.get(0).framesOf(3).size());
    }
}
