/*
 * One-byte command codes used in Bluetooth LE frames to and from the meter, plus the payload sizes
 * of some requests. Data_Receive_Process_WP_MEAS switches on a device's RecCmd against these
 * values.
 */
package kr.fendenex.ble_meter_logger;

public class Command
{
	public static final byte FW_INFO = 0x03;
	public static final byte TIME_SET = 0x14;
	public static final byte STARTSTOP_SET = 0x20;
	/**
	 * Written 06, an octal literal whose value is 6.
	 */
	public static final byte Time_Set_Size = 06;
	public static final byte OPERATION_SET = 0x21;
	public static final byte OP_Set_Size = 20;
	public static final byte OPERATION_QUERY = 0x25;
	public static final byte NAME_SET = 0x10;
	public static final byte NAME_QUERY = 0x11;
	public static final byte SERIAL_QUERY = 0x13;
	public static final byte TIME_QUERY = 0x15;
	public static final byte DEVICE_DISCONNECT = 0x04;
	public static final byte MEAS_RETURN = 0x24;
	public static final byte Log_Latest_Table_Query = 0x16;
	public static final byte Log_Info_Query = 0x17;
	public static final byte Log_Table_Query = 0x18;
	public static final byte Log_Table_Name_Set = 0x19;
	public static final byte Log_Table_Name_Query = 0x1a;
	public static final byte Log_Data_Clear = 0x1b;
	/**
	 * Declared int, unlike the other codes, which are bytes.
	 */
	public static final int Log_Data_Select_Clear = 0x1d;
	public static final byte Log_Data_Query = 0x40;
	public static final byte Log_Data_Query_Size = 0x01;
	public static final byte Log_Data_Meas_Query = 0x42;
	public static final byte CONFIG_SET = 0x22;
	public static final byte ZERO_SIZE = 0x00;
	public static final byte PASSWORD_CHECK = 0x27;
	public static final byte PASSWORD_QUERY = 0x28;
	/**
	 * The reply code handled on receive, distinct from the PASSWORD_QUERY request code.
	 */
	public static final byte PASSWORD_QUERY_RETURN = 0x29;
	
}
