package kr.fendenex.ble_meter_logger;

/**
 * Advertising data of one scan result on the pre-21 scan path.
 */
public class ScanRecordCompat {
    private final byte[] mBytes;

    private ScanRecordCompat(byte[] bytes) {
        mBytes = bytes;
    }

    public static ScanRecordCompat parseFromBytes(byte[] scanRecord) {
        return new ScanRecordCompat(scanRecord);
    }
}
