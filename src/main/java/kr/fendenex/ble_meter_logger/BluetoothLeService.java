/*
 * Keeps Bluetooth LE links to several meters at once, one per channel index, and turns their GATT
 * callbacks into broadcasts. initialize must succeed before connect. setDataBuffer must run before
 * any link reaches the connected state, because the callbacks write the device name, MAC and
 * received frames into that buffer. Each link gets its own GattCallback that holds its channel, so
 * its events land in the right slot of the parallel address and gatt arrays. Services and
 * notifications are handled for the channel whose discovery succeeded last, so a caller should act
 * on them right after that discovery broadcast.
 */
package kr.fendenex.ble_meter_logger;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * Keeps one GATT connection per channel (DataBuffer.Max slots) and reports its events to
 * MainActivity as broadcasts, the channel carried in the intent flags as ch + 16.
 */
public class BluetoothLeService extends Service {
    /**
     * The standard Client Characteristic Configuration descriptor; writing it tells the remote
     * side to start or stop notifying.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public int mRate = 0;
    /**
     * Both arrays are indexed by channel, 0 to DataBuffer.Max - 1; connect fills a slot and a
     * disconnect report for that link empties it.
     */
    public String[] mBluetoothDeviceAddress = new String[DataBuffer.Max];
    public BluetoothGatt[] mBluetoothGatt = new BluetoothGatt[DataBuffer.Max];

    private BluetoothAdapter mBluetoothAdapter;
    private DataBuffer mBuffer;
    /**
     * Channel of the last successful service discovery; it stays 0 until a discovery succeeds.
     */
    private int mDiscoveredCh = 0;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void setDataBuffer(DataBuffer buffer, DataLoggerSet loggerSet) {
        mBuffer = buffer;
    }

    /**
     * Returns true once the request is issued, not when the link is up; the outcome arrives later
     * as a connected or disconnected broadcast. With autoConnect false this is a direct, one-off
     * attempt.
     */
    public boolean connect(String address, int ch) {
        if (mBluetoothAdapter == null || address == null) return false;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothDeviceAddress[ch] = address;
        mBluetoothGatt[ch] = device.connectGatt(this, false, new GattCallback(ch));
        return true;
    }

    /**
     * This only asks for a disconnect; onConnectionStateChange clears the slot once the
     * disconnected state is reported.
     */
    public void disconnect(int ch) {
        if (mBluetoothGatt[ch] != null) mBluetoothGatt[ch].disconnect();
    }

    /** The services of the meter whose discovery was broadcast last. */
    public List<BluetoothGattService> getSupportedGattServices() {
        BluetoothGatt gatt = mBluetoothGatt[mDiscoveredCh];
        return gatt == null ? null : gatt.getServices();
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, int ch) {
        if (mBluetoothGatt[ch] != null) mBluetoothGatt[ch].writeCharacteristic(characteristic);
    }

    /** Acts on the meter whose services were discovered last, which the characteristic comes from. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = mBluetoothGatt[mDiscoveredCh];
        // Both steps are needed: the local call lets Android pass notifications on, and the
        // descriptor write asks the meter to send them.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void broadcastUpdate(String action, int ch) {
        Intent intent = new Intent(action);
        // The channel travels in the flags offset by 16, so channel 2 is sent as 18.
        intent.setFlags(ch + 16);
        sendBroadcast(intent);
    }

    private class GattCallback extends BluetoothGattCallback {
        private final int ch;

        GattCallback(int ch) {
            this.ch = ch;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // These are stored before the broadcast so that its receiver can already read
                // them.
                mBuffer.Device[ch].Name = gatt.getDevice().getName();
                mBuffer.Device[ch].Mac = gatt.getDevice().getAddress();
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED", ch);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                // The slot is cleared only if it still holds this gatt, so a late callback from an
                // older link cannot wipe a newer one on the same channel.
                if (mBluetoothGatt[ch] == gatt) {
                    mBluetoothGatt[ch] = null;
                    mBluetoothDeviceAddress[ch] = null;
                }
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", ch);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing and leaves mDiscoveredCh pointing at the previous
            // channel.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDiscoveredCh = ch;
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", ch);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (DataLoggerSet.UUID_WP_MEAS.equals(characteristic.getUuid())) {
                // [command, size, payload...]
                DataBuffer._Device_Info device = mBuffer.Device[ch];
                device.RecCmd = data[0];
                device.RecSize = data[1];
                // The copy is capped at RecData's length; a 20-byte notification gives up to 18
                // payload bytes.
                System.arraycopy(data, 2, device.RecData, 0, Math.min(data.length - 2, device.RecData.length));
                broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_MEAS", ch);
            } else if (DataLoggerSet.UUID_WP_LOG.equals(characteristic.getUuid())) {
                // Each log packet is appended at the running offset, so after two 20-byte packets
                // the next one lands at byte 40.
                System.arraycopy(data, 0, mBuffer.LogRawData, mBuffer.LogRecByte, data.length);
                mBuffer.LogRecByte += data.length;
                mRate = mBuffer.LogRecByte * 100 / (mBuffer.LogRecPacket * 100);
                broadcastUpdate("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_LARGE", ch);
            }
        }
    }
}
