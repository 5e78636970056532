/*
 * Decodes reply frames from Bluetooth LE meters into the shared DataBuffer and turns a finished
 * log download into a saved file. The receive code fills a device's RecCmd, RecSize and RecData
 * and then calls Data_Receive_Process_WP_MEAS, which switches on RecCmd and copies fields into
 * that device's entry, sometimes sending a follow-up query or notifying the listener.
 * Data_Receive_Process_WP_LOG is called as log bytes arrive; once LogRecByte reaches LogRecPacket
 * * 100 it decodes LogRawData and writes the file. A handler refreshes a spinner dialog until the
 * save sets mSaveRate to 100. setBuffer must run before either process method.
 */
package kr.fendenex.ble_meter_logger;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.steema.teechart.drawing.Color;

public class BLECmdProcess
{
	/**
	 * Static, so every instance reads and writes the buffer and logger set given to the most
	 * recent setBuffer call.
	 */
	public static DataBuffer mBuffer;
	public static DataLoggerSet mLoggerSet;
	private static EventListener mlistener;
	
	private Context mContext;
	
	EventProcess mEvent = new EventProcess();
	FileManager mFileManager = new FileManager();
	private ProgressDialog mProgress;
	
	private static final String TAG = "BLECMDProcess";
	private static final boolean D = true;
	
	/**
	 * True while a download's progress dialog exists; stops each later log packet from making a
	 * new dialog.
	 */
	private boolean mDialogFlag = false;
	
	/**
	 * Stays 0 during a download and is set to 100 after the file is written, which makes the next
	 * handler tick dismiss the dialog.
	 */
	private int mSaveRate = 0;

	private static int testcnt = 0;

	public final Handler mHandler_MSG = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Reschedules itself every 300 ms with the service's current percentage. After the
			// save sets mSaveRate to 100 it dismisses the dialog and clears both fields, so the
			// next download starts a new dialog.
			case 0:
				if(mSaveRate < 95)
				{
					mHandler_MSG.sendEmptyMessageDelayed(0, 300);
					
					SpannableString ss = new SpannableString("Downloading " + mLoggerSet.mBluetoothLeService.mRate + "%");
					ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
					ss.setSpan(new ForegroundColorSpan(Color.parseColor("#5D5D5D")), 0, ss.length(), 0);
					
					mProgress.setTitle(null);
					mProgress.setMessage(ss);
					mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgress.setCancelable(false);
					mProgress.show();
					
				}
				else
				{
					mProgress.dismiss();
					mDialogFlag = false;
					mSaveRate = 0;
				}
				
				break;
			}
		}
	};
	
	
	public void setBuffer(DataBuffer buff, DataLoggerSet LoggerSet, EventListener listener, Context context)
	{
		mBuffer = buff;
		mLoggerSet = LoggerSet;
		mlistener = listener;
		mContext = context;
	}
	
	public void Data_Receive_Process_WP_MEAS(int ch)
	{
		int i;
		String data = "";
		
		
		// Each case reads RecData at fixed offsets for that command, so these layouts must match
		// the meter's frames.
		switch (mBuffer.Device[ch].RecCmd)  // Measurement Command Process
		{
		case Command.FW_INFO:	//FW Version Receive Process
			mBuffer.Device[ch].FW = Utils.Array_to_String(mBuffer.Device[ch].RecSize, mBuffer.Device[ch].RecData);
			
			// Asks for the serial number of the selected device rather than channel ch; the reply
			// lands in the SERIAL_QUERY case.
			mLoggerSet.BLE_Data_Send(Command.SERIAL_QUERY, 0, Struct.DEVICE_SELECT_INDEX);
			break;
		case Command.NAME_QUERY:
			mBuffer.Device[ch].Name = Utils.Array_to_String(mBuffer.Device[ch].RecSize, mBuffer.Device[ch].RecData);
			break;
		case Command.SERIAL_QUERY: //Serial No Process
			mBuffer.Device[ch].Serial = Utils.Array_to_String(mBuffer.Device[ch].RecSize, mBuffer.Device[ch].RecData);
			mlistener.MainCallBack(Struct.DEVICE_INFO_VIEW, ch);
			break;
		// Layout: status 0, gain 1, charging 2, measured float 3-6, probe ADC 7-8, battery volts
		// 9-12, battery ADC 13-14, percent 15; z walks these offsets.
		case Command.MEAS_RETURN:
		{
			byte[] inB = new byte[4];
			
			int z = 0;
			
			mBuffer.Device[ch].STS_Meas = mBuffer.Device[ch].RecData[z++];
			mBuffer.Device[ch].OpGain = mBuffer.Device[ch].RecData[z++];
			mBuffer.Device[ch].BatChargingOnOff = mBuffer.Device[ch].RecData[z++];
			
			for (int k=0;	k<4;	k++)
			{
				inB[k] = mBuffer.Device[ch].RecData[z++];
			}
			
			mBuffer.Device[ch].Meas_Value = Utils.arr2float(inB, 0);
			
			for (int k=0;	k<2;	k++)
			{
				inB[k] = mBuffer.Device[ch].RecData[z++];
			}
			mBuffer.Device[ch].PROBE_ADC_Value = Utils.arr2int(inB, 0);

			for (int k=0;	k<4;	k++)
			{
				inB[k] = mBuffer.Device[ch].RecData[z++];
			}
			
			mBuffer.Device[ch].BAT_Volt = Utils.arr2float(inB, 0);
			
			for (int k=0;	k<2;	k++)
			{
				inB[k] = mBuffer.Device[ch].RecData[z++];
			}
			
			mBuffer.Device[ch].BAT_ADC_Value = Utils.arr2int(inB, 0);
			
			
			mBuffer.Device[ch].Bat_Percent = mBuffer.Device[ch].RecData[z++];
			
			
			break;
		}
 
		case Command.DEVICE_DISCONNECT:
			mlistener.MainCallBack(Struct.DISCONNECT, ch);
			break;
		
		case Command.TIME_QUERY:  //TIME Query Return Process
		{
			// RecSize is a signed byte, so it is clamped to 0..RecData.length; a size of -1
			// becomes 0 and 25 becomes 20.
			int recSize = Math.max(0, Math.min(mBuffer.Device[ch].RecSize, mBuffer.Device[ch].RecData.length));
			byte[] inB = new byte[recSize];
		
			for(i=0;	i < recSize;	i++)
			{
				inB[i] = mBuffer.Device[ch].RecData[i];
				// Joins the decimal value of each signed byte with no separator, so bytes 24, 5
				// and 3 give "2453".
				data += String.format("%s", inB[i]);
			}
			
			mBuffer.Device[ch].Time = data;
			
			break;
		}
			
		// Layout: start 0, type 1, AC/DC 2, gain 3, advertising mode 4, interval 5-6 and minimum
		// log time 7-8 (low byte first), password flag 9, password 10-13.
		case Command.OPERATION_QUERY: // Device Setting Query Return Process
			
			int start_temp = mBuffer.Device[ch].RecData[0];
			
			mBuffer.Device[ch].DeviceType = mBuffer.Device[ch].RecData[1];
			mBuffer.Device[ch].ACDC = mBuffer.Device[ch].RecData[2];
			mBuffer.Device[ch].Gain = mBuffer.Device[ch].RecData[3];
			mBuffer.Device[ch].ADV_MODE = mBuffer.Device[ch].RecData[4];
			
			mBuffer.Device[ch].MeasInterval = mBuffer.Device[ch].RecData[5];
			mBuffer.Device[ch].MeasInterval += (mBuffer.Device[ch].RecData[6] * 256);
			
			mBuffer.Device[ch].MinimumLogTime = mBuffer.Device[ch].RecData[7];
			mBuffer.Device[ch].MinimumLogTime += (mBuffer.Device[ch].RecData[8] * 256);
			
			mBuffer.Device[ch].PassWord_Enable = mBuffer.Device[ch].RecData[9];
			
			for (int k=0;	k<4;	k++)
			{
				mBuffer.Device[ch].PassWord[k] = mBuffer.Device[ch].RecData[10+k];
			}
			
			
			// The listener is told only when the start state changes, not on every repeated query
			// reply.
			if(mBuffer.Device[ch].Start != start_temp)
			{
				mBuffer.Device[ch].Start = start_temp;
				mlistener.MainCallBack(Struct.START_STOP, ch);
			}
			
			mBuffer.Device[ch].MeasInterval = Utils.byte_negative_data_convert(mBuffer.Device[ch].MeasInterval); 
			mBuffer.Device[ch].MinimumLogTime = Utils.byte_negative_data_convert(mBuffer.Device[ch].MinimumLogTime); 
			
			mEvent.setDetailRange(mContext);
			break;
		
		case Command.PASSWORD_QUERY_RETURN: // Password Query Return Process
			mBuffer.Device[ch].PassWord_Enable = mBuffer.Device[ch].RecData[0];
			mBuffer.Device[ch].PassWord_ISOK = mBuffer.Device[ch].RecData[1];
			
			Struct.Pass_Rec_Flag = true;
			
			mEvent.setDetailRange(mContext);
			mlistener.MainCallBack(Struct.PROGRESS_DISMISS, ch);
			
			break;

		// The meter answers Log_Latest_Table_Query and Log_Info_Query with its table list, one frame
		// each (20 bytes at most):
		//   Log_Info_Query       [count]          the number of tables; one name and one table frame
		//                                         follow for each
		//   Log_Table_Name_Query [name]           the next table's name, up to 16 characters
		//   Log_Table_Query      [index, STS, DataNo low, high, interval low, high, ACDC, Gain,
		//                         yy, MM, dd, HH, mm, ss]   that table; STS 1: it is logging now
		case Command.Log_Info_Query:
			mBuffer.Table_No = mBuffer.Device[ch].RecData[0];
			// Resets the slot counter so the following name and table frames fill LogTableInfor
			// from slot 0, and clears the logging-now flag until a table with STS 1 arrives.
			mBuffer.Table_Count = 0;
			Struct.Now_Table_Enable[ch] = false;
			break;

		case Command.Log_Table_Name_Query:
			// Writes the name into the current slot without advancing; the Log_Table_Query frame
			// that follows advances Table_Count, so each name must come before its table.
			mBuffer.Device[ch].LogTableInfor[mBuffer.Table_Count].Name = Utils.Array_to_String(mBuffer.Device[ch].RecSize, mBuffer.Device[ch].RecData);
			break;

		case Command.Log_Table_Query:
		{
			DataBuffer._Device_Info._LogDataInfo table = mBuffer.Device[ch].LogTableInfor[mBuffer.Table_Count++];
			byte[] rec = mBuffer.Device[ch].RecData;
			
			table.Table_Index = rec[0];
			table.STS = rec[1];
			// Counts are little-endian: low byte plus 256 times the high byte, each byte first
			// passed through byte_negative_data_convert.
			table.DataNo = Utils.byte_negative_data_convert(rec[2]) + Utils.byte_negative_data_convert(rec[3]) * 256;
			table.MeasInterval = Utils.byte_negative_data_convert(rec[4]) + Utils.byte_negative_data_convert(rec[5]) * 256;
			table.ACDC = rec[6];
			table.Gain = rec[7];
			
			for (int k=0;	k<6;	k++)
			{
				table.DataTime[k] = rec[8+k];
			}
			table.Year = rec[8];
			table.Mon = rec[9];
			table.Day = rec[10];
			table.Hour = rec[11];
			table.Min = rec[12];
			table.Sec = rec[13];
			table.DateTimeName_str = Utils.DataTime_Convert_To_String(1, table.DataTime);
			
			if(table.STS == 1)
			{
				// Holds the same object as the slot, not a copy, so the download uses this table
				// in place of Select_Table_Index.
				mBuffer.Device[ch].LogNowTable = table;
				Struct.Now_Table_Enable[ch] = true;
			}
			break;
		}
		}
		
		
	}
	
	/**
	 * Synchronized because packets and the save share the buffer counters and the dialog fields.
	 */
	public synchronized void Data_Receive_Process_WP_LOG(int ch)
	{
		float[] log_ret;
		
		byte[] inB = new byte[2];
		boolean saved = true; // false when the log file could not be made
	
		testcnt++;
		Log.v(TAG, "TESTCNT" + testcnt + "  REC Byte:" + mBuffer.LogRecByte + "  RecPacket:" + mBuffer.LogRecPacket);
  		// The first call of a download creates the dialog and starts the handler 100 ms later.
  		if(!mDialogFlag)
  		{
  			mDialogFlag =true;
  			mHandler_MSG.sendEmptyMessageDelayed(0, 100);
  			
  			mProgress = new ProgressDialog(mContext);
  		}
  		
  		
		// The download is complete once the byte count reaches 100 per expected packet; with
		// LogRecPacket 5 that is 500 bytes. Earlier calls only start the dialog.
		if(mBuffer.LogRecByte >= mBuffer.LogRecPacket * 100)
		{
			// Small downloads of at most 100 bytes wait through six ms_delay calls before being
			// decoded.
			if(mBuffer.LogRecByte <= 100)
			{
				Utils.ms_delay();
				Utils.ms_delay();
				Utils.ms_delay();
				Utils.ms_delay();
				Utils.ms_delay();
				Utils.ms_delay();
			}
			
			// Reset before saving so the next download starts counting from zero.
			mBuffer.LogRecByte = 0;
			Log.v(TAG, "SAVE DATA : " + mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo );

			// A table that is logging now takes precedence; otherwise the table the user selected
			// through Select_Table_Index is saved.
			if(Struct.Now_Table_Enable[ch])
			{
				
				
				if(mBuffer.Device[ch].LogNowTable.DataNo != 0)
				{
					
					
					mFileManager.setFileSize(mBuffer.Device[ch].LogNowTable.DataNo);
	
					
					String Data_str = Utils.DataTime_Convert_To_String(0, mBuffer.Device[ch].LogNowTable.DataTime);
					
					saved = null != mFileManager.LogFile_Make(mBuffer.Device[ch].Name,
							   					mBuffer.Device[ch].DeviceType,
												mBuffer.Device[ch].LogNowTable.Name,
												mBuffer.Device[ch].LogNowTable.DataNo,
												mBuffer.Device[ch].LogNowTable.MeasInterval,
												mBuffer.Device[ch].LogNowTable.ACDC,
												mBuffer.Device[ch].LogNowTable.Gain,
												Data_str);
					
					
					// Each sample is two bytes in LogRawData: sample i uses bytes 2i and 2i+1, so
					// DataNo 3 reads bytes 0 to 5.
					int z=0;
					
					inB = new byte[2];
					
					log_ret = new float[mBuffer.Device[ch].LogNowTable.DataNo];
					
					for (int i=0;	i<mBuffer.Device[ch].LogNowTable.DataNo;	i++)
					{
						for (int k=0;	k<2;	k++)
						{
							inB[k] = mBuffer.LogRawData[z++];
						}
						log_ret[i] = Utils.BLE_Log_Data_Convert_to_Float(mBuffer.Device[ch].DeviceType, inB);
					}
					
					// Data is written only if LogFile_Make returned a file; otherwise the listener
					// gets LOG_SAVE_FAIL.
					if (saved)
						mFileManager.LogFile_DataWrite(mBuffer.Device[ch].LogNowTable.DataNo, log_ret);
				}
			}
			else
			{
				if(mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo != 0)
				{
					mFileManager.setFileSize(mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo);
					
					String Data_str = Utils.DataTime_Convert_To_String(0, 
																	   mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataTime);
					
					saved = null != mFileManager.LogFile_Make(mBuffer.Device[ch].Name,
											  mBuffer.Device[ch].DeviceType, 
											  mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].Name,
											  mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo,
											  mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].MeasInterval,
											  mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].ACDC,
									 		  mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].Gain,
											  Data_str);

					
							
					
					int z=0;
					
					inB = new byte[2];
					
					log_ret = new float[mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo];
					
					for (int i=0;	i<mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo;	i++)
					{
						for (int k=0;	k<2;	k++)
						{
							inB[k] = mBuffer.LogRawData[z++];
						}
						log_ret[i] = Utils.BLE_Log_Data_Convert_to_Float(mBuffer.Device[ch].DeviceType, inB);
					}
					
					Log.v(TAG, "Data No : " + mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo );
					Log.v(TAG, "Rate : " + mSaveRate );
					
					if (saved)
						mFileManager.LogFile_DataWrite(mBuffer.Device[ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo, 
													   log_ret);
					
				}
				
			}
		
	  		
	  		// Signals the progress handler to dismiss the dialog on its next tick.
	  		mSaveRate = 100;
	  				
			
			Log.v(TAG, "Complete");
			Log.v(TAG, ""+ mBuffer.LogRecByte + "  "+mBuffer.LogRecPacket);
			
			// Sent with channel 0 whatever ch was; saved stays true when DataNo is 0 and no file
			// was made.
			mlistener.MainCallBack(saved ? Struct.DOWNLOAD_COMPLETE_VIEW : Struct.LOG_SAVE_FAIL, 0);
	  		
			
		} 
		else if(mBuffer.LogRecByte == 0)
		{
		} 
			
	}

}
