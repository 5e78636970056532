/*
 * Stand-in for a BLE meter probe (a device): it advertises the meter service and answers the app's
 * command frames from its own state, over Robolectric's Bluetooth shadows. Not part of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import kr.fendenex.ble_meter_logger.GattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Meter {
    public static final UUID SERVICE = UUID.fromString("00001523-0000-1000-8000-00805f9b34fb");
    private static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /** Time a log packet takes to arrive. */
    public static final long PACKET_MILLIS = 100;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // State, set by the caller and by the frames the app writes.
    public String name;
    public final String address;
    public int type, acdc, gain, advertising, interval = 1, minLogTime = 1, start;
    public boolean passwordEnabled;
    public String password = "0000";
    public String firmware = "FW1.0", serial = "SN0001";
    public float batteryVolts = 3.7f;
    /** False: the meter advertises another service. */
    public boolean advertisesService = true;
    /** False: the meter never answers a connection. */
    public boolean answersConnection = true;
    public byte[] clock;
    /** Whether this connection's password was accepted. */
    public boolean accepted;
    /** The meter's log tables, the first one the latest; at most one of them logging now. */
    public final List<Table> tables = new ArrayList<>();
    /** Every frame the app wrote, in order. */
    public final List<byte[]> frames = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Note> outbox = new ArrayDeque<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic meas, log;

    public Meter(String name, String address) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Advertises flags, the 128-bit service UUID and the name: to scans started later and running ones. */
    public void advertise() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        UUID service = advertisesService ? SERVICE : OTHER_SERVICE;
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(new byte[] {2, 0x01, 0x06, 17, 0x07}, 0, 5);
        raw.write(uuid.array(), 0, 16);
        raw.write(nameBytes.length + 1);
        raw.write(0x09);
        raw.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Stops advertising, as a meter does once a connection is under way: later scans miss it. */
    public void stopAdvertising() {
        Set<ScanResult> kept = ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        kept.removeIf(result -> result.getDevice().equals(device));
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        if (!answersConnection) return;
        accepted = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattAttributes.WP_CTL),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        meas = notifying(service, GattAttributes.WP_MEAS);
        log = notifying(service, GattAttributes.WP_LOG);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(meas);
        shadow.allowCharacteristicNotification(log);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Tap());
        main.post(() -> shadow.notifyConnection(address));
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** The frames the app wrote with this command byte. */
    public List<byte[]> framesOf(int command) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] f : frames) if ((f[0] & 0xFF) == command) found.add(f);
        return found;
    }

    /** The command bytes of the frames the app wrote, in order. */
    public List<Integer> commands() {
        List<Integer> found = new ArrayList<>();
        for (byte[] f : frames) found.add(f[0] & 0xFF);
        return found;
    }

    /** Sends one reading (0x24) of the given value, operating range and battery percent. */
    public void reading(float value, int opGain, int batteryPercent) {
        ByteBuffer p = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        p.put((byte) 0).put((byte) opGain).put((byte) 0).putFloat(value).putShort((short) 0)
                .putFloat(batteryVolts).putShort((short) 0).put((byte) batteryPercent);
        reply(0x24, p.array());
    }

    /** The meter drops the link. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** A connection that never came up fails, as when the meter is out of reach (status 133). */
    public void failConnection() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The meter announces that it disconnects (0x04). */
    public void sendDisconnect() {
        reply(0x04);
    }

    private void onFrame(byte[] f) {
        frames.add(f.clone());
        byte[] p = Arrays.copyOfRange(f, Math.min(2, f.length), f.length);
        switch (f[0] & 0xFF) {
            case 20: // clock
                clock = p;
                break;
            case 40: // password state
                reply(0x29, flag(passwordEnabled), flag(accepted));
                break;
            case 39: // password check
                accepted = new String(p, StandardCharsets.US_ASCII).equals(password);
                reply(0x29, flag(passwordEnabled), flag(accepted));
                break;
            case 37: { // operation settings
                byte[] pw = Arrays.copyOf(password.getBytes(StandardCharsets.US_ASCII), 4);
                reply(0x25, (byte) start, (byte) type, (byte) acdc, (byte) gain, (byte) advertising,
                        (byte) interval, (byte) (interval >> 8), (byte) minLogTime, (byte) (minLogTime >> 8),
                        flag(passwordEnabled), pw[0], pw[1], pw[2], pw[3]);
                break;
            }
            case 3: // firmware, then the app asks for the serial
                reply(0x03, firmware.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x13:
                reply(0x13, serial.getBytes(StandardCharsets.US_ASCII));
                break;
            case 16: // name
                name = new String(p, StandardCharsets.US_ASCII);
                reply(0x11, p);
                break;
            case 32: // start or stop logging
                start = p[0];
                break;
            case 33: // operation: AC/DC, gain
                acdc = p[0];
                gain = p[1];
                break;
            case 34: // configuration
                advertising = p[0];
                interval = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                minLogTime = (p[3] & 0xFF) | (p[4] & 0xFF) << 8;
                passwordEnabled = p[5] == 1;
                password = new String(p, 6, 4, StandardCharsets.US_ASCII);
                break;
            case 22: // table information
            case 23: // table list
                sendTables();
                break;
            case 64: // a stored table's log
                sendLog(tables.get(p[0]));
                break;
            case 66: // the running table's log
                for (Table t : tables) if (t.logging) sendLog(t);
                break;
            case 25: // rename [index, name]
                tables.get(p[0]).name = new String(p, 1, p.length - 1, StandardCharsets.US_ASCII);
                break;
            case 27: // clear all
                tables.clear();
                break;
            case 29: // delete the flagged tables [8 flags]
                for (int i = Math.min(p.length, tables.size()) - 1; i >= 0; i--) if (p[i] == 1) tables.remove(i);
                break;
            default:
                break;
        }
    }

    /** [count], then for each table [name] and [index, STS, DataNo, interval, AC/DC, gain, yy MM dd HH mm ss]. */
    private void sendTables() {
        reply(0x17, (byte) tables.size());
        for (int i = 0; i < tables.size(); i++) {
            Table t = tables.get(i);
            reply(0x1a, t.name.getBytes(StandardCharsets.US_ASCII));
            int n = t.samples.length;
            reply(0x18, (byte) i, flag(t.logging), (byte) n, (byte) (n >> 8), (byte) t.interval,
                    (byte) (t.interval >> 8), (byte) t.acdc, (byte) t.gain, (byte) t.time[0], (byte) t.time[1],
                    (byte) t.time[2], (byte) t.time[3], (byte) t.time[4], (byte) t.time[5]);
        }
    }

    /** The samples, two bytes each little-endian, padded to whole 100-byte packets, one packet a notification. */
    private void sendLog(Table t) {
        byte[] data = new byte[(t.samples.length * 2 + 99) / 100 * 100];
        for (int i = 0; i < t.samples.length; i++) {
            data[2 * i] = (byte) t.samples[i];
            data[2 * i + 1] = (byte) (t.samples[i] >> 8);
        }
        for (int at = 0; at < data.length; at += 100) {
            notifyApp(log, Arrays.copyOfRange(data, at, at + 100), PACKET_MILLIS);
        }
    }

    private static byte flag(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    /** Sends a WP_MEAS frame [command, size, payload...]. */
    void reply(int command, byte... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) command;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        notifyApp(meas, frame, 0);
    }

    /** Queues one notification; each goes out after the app has handled the one before. */
    void notifyApp(BluetoothGattCharacteristic c, byte[] value, long delayMillis) {
        boolean idle = outbox.isEmpty();
        outbox.add(new Note(c, value, delayMillis));
        if (idle) main.postDelayed(this::deliverNext, delayMillis);
    }

    private void deliverNext() {
        Note next = outbox.peek();
        if (next == null) return;
        next.characteristic.setValue(next.value);
        app.onCharacteristicChanged(gatt, next.characteristic, next.value);
        outbox.poll();
        if (!outbox.isEmpty()) main.postDelayed(this::deliverNext, outbox.peek().delayMillis);
    }

    private record Note(BluetoothGattCharacteristic characteristic, byte[] value, long delayMillis) {
    }

    /** A log table: name, start date and time (yy MM dd HH mm ss), interval, AC/DC, gain and raw sample codes. */
    public static class Table {
        public String name;
        public int[] time = {26, 12, 17, 9, 30, 5};
        public int interval = 1, acdc, gain;
        public int[] samples;
        public boolean logging;

        public Table(String name, int... samples) {
            this.name = name;
            this.samples = samples;
        }
    }

    /** Sees every frame the app writes and forwards every callback to the app. */
    private class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onFrame(c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }
}
