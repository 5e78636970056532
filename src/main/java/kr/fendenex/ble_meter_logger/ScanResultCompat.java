/*
 * Holds one scan hit as the device found, its advertising record, signal strength and timestamp;
 * only the device is read back, through getDevice.
 */
package kr.fendenex.ble_meter_logger;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by the pre-21 scan (BluetoothAdapter.startLeScan).
 */
public class ScanResultCompat {
    private final BluetoothDevice mDevice;
    private final ScanRecordCompat mScanRecord;
    private final int mRssi;
    private final long mTimestampNanos;

    public ScanResultCompat(BluetoothDevice device, ScanRecordCompat scanRecord, int rssi, long timestampNanos) {
        mDevice = device;
        mScanRecord = scanRecord;
        mRssi = rssi;
        mTimestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
