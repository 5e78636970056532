package kr.fendenex.ble_meter_logger;

/**
 * UUIDs of the meter's characteristics in its service 00001523-0000-1000-8000-00805f9b34fb:
 * WP_CTL takes the command frames, WP_MEAS notifies replies and readings, WP_LOG notifies log data.
 */
public class GattAttributes {
    public static final String WP_CTL = "00001524-0000-1000-8000-00805f9b34fb";
    public static final String WP_MEAS = "00001525-0000-1000-8000-00805f9b34fb";
    public static final String WP_LOG = "00001526-0000-1000-8000-00805f9b34fb";
}
