/*
 * Shared state for up to Max connected meters: each _Device_Info holds the last received frame,
 * its decoded settings and readings, and the list of log tables. The buffer-level fields track a
 * log download, counting received bytes against expected packets and holding the raw samples.
 * BLECmdProcess fills and reads these fields.
 */
package kr.fendenex.ble_meter_logger;

import java.io.Serializable;

public final class DataBuffer implements Serializable
{
	private static final long serialVersionUID = 21;
	
	public static class _Device_Info
	{
		/**
		 * One log table as reported by the meter; DataTime keeps the six raw date bytes and Year
		 * to Sec keep the same values split out.
		 */
		public static class _LogDataInfo
		{
			
			int DataNo;
			int Year;
			int Mon;
			int Day;
			int Hour;
			int Min;
			int Sec;
			int STS;
			int MeasInterval;
			
			int ACDC;
			int Gain;
			byte[] DataTime = new byte[6];	//6Byte
			String Name;
			String DateTimeName_str;
			
			int Table_Index;
			
		}
		boolean screen_change;

		String Name;
		String FW;
		String Serial;
		String Time;
		String Mac;
		int Conn_State;
		boolean Switch;
		int Start;				//1Byte - Start & Stop ON / OFF
		int DeviceType;		//1Byte
		int ACDC;				//1Byte
		int Gain;				//1Byte
		int OpGain;				//1Byte
		int ADV_MODE;			//1Byte
		int MeasInterval;		//2Byte
		int MinimumLogTime;	//2Byte
		String PassWord_str;
		byte[] PassWord = new byte[4];
		int PassWord_Enable;	
		int PassWord_ISOK;		//1byte
		int STS_Meas;			//1Byte
		float Meas_Value;		//4Byte
		int   PROBE_ADC_Value;	//2Byte
		float BAT_Volt;			//4Byte
		int   BAT_ADC_Value;	//2Byte
		int Bat_Percent;		//1Byte
		int BatChargingOnOff;   //1Byte
		
		/**
		 * Command code, payload size and payload of the last received frame; RecSize is a signed
		 * byte, so readers clamp it to the 20-byte RecData.
		 */
		byte RecCmd = (byte) 0x00;

        byte RecSize = (byte) 0x00;

        byte[] RecData = new byte[20];
        byte[] SendCmd = new byte[20];

        /**
         * LogData_Size slots filled in order through Table_Count during a table listing.
         */
        public _LogDataInfo[] LogTableInfor = new _LogDataInfo[DataBuffer.LogData_Size];
        public _LogDataInfo LogNowTable = new _LogDataInfo();
		
	}
	
	public boolean Smart_Device_API21 = false;
	public int Smart_Device_Model;
	/**
	 * Raw downloaded samples, two bytes each.
	 */
	public byte[] LogRawData;
	/**
	 * The download counts as finished when LogRecByte reaches LogRecPacket * 100.
	 */
	public int LogRecByte;
	public int LogRecPacket;
	
	
	public static int Max = 6;

    public static int LogData_Size = 8;

    public int Table_No = (int) 0x00;

    public int Table_Count = (int) 0x00;
    
    /**
     * Slot in LogTableInfor to save when no table is logging now.
     */
    public int Select_Table_Index = 0;

	public _Device_Info Device[] = new _Device_Info[Max];

}
