/*
 * Keeps, for each channel index, the GATT characteristics a meter exposes, and drives the first
 * exchange with that meter through a bound BluetoothLeService. Once services are discovered,
 * displayGattServices picks out the measurement, control and log characteristics by UUID for one
 * channel and then calls Start_Process. Start_Process enables notifications, sends the clock and
 * asks for the password, pausing between steps. Every command goes out through a BLE_Data_Send
 * overload, which frames it and writes it to that channel's control characteristic.
 * mServiceConnection must have delivered the service, and ch must be a valid index into the
 * per-channel arrays, before any of this runs.
 */
package kr.fendenex.ble_meter_logger;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DataLoggerSet extends Activity{
    private final static String TAG = "LoggerSet";
    private static final boolean D = false;

    /**
     * UUIDs that displayGattServices matches: the control characteristic receives writes, and
     * Start_Process turns on notifications for the measurement and log characteristics.
     */
    public final static UUID UUID_WP_CTL = UUID.fromString(GattAttributes.WP_CTL);
    public final static UUID UUID_WP_MEAS = UUID.fromString(GattAttributes.WP_MEAS);
    public final static UUID UUID_WP_LOG = UUID.fromString(GattAttributes.WP_LOG);
    /////////////////////////////////////////////////////////////////////////////////////

    public String mDeviceAddress;
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_CHANNEL = "DEVICE_CHANNEL";

    public int ch = 0;
    public BluetoothLeService mBluetoothLeService = null;

    /**
     * Replaced on every displayGattServices call with one list per service, each holding that
     * service's characteristics in the order they were discovered.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private final String LIST_UUID = "UUID";

    public boolean mUser_Disconn = false;

    /**
     * Each array is indexed by channel, so ch must be from 0 to DataBuffer.Max - 1; the
     * measurement, control and log slots stay null until displayGattServices finds the matching
     * UUID on that channel.
     */
    public BluetoothGattCharacteristic[] mNotifyCharacteristic = new BluetoothGattCharacteristic[DataBuffer.Max];
    public BluetoothGattCharacteristic[] mMeasCharacteristic = new  BluetoothGattCharacteristic[DataBuffer.Max];
    public BluetoothGattCharacteristic[] mWriteCharacteristic = new BluetoothGattCharacteristic[DataBuffer.Max];
    public BluetoothGattCharacteristic[] mLargeDataCharacteristic = new BluetoothGattCharacteristic[DataBuffer.Max];

    /**
     * If initialize fails, the activity finishes. mBluetoothLeService is null before the
     * connection and after a disconnect, yet Start_Process and every send call methods on it.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * A null list returns before anything is stored or sent. Matching is by characteristic UUID
     * across all services, so if two characteristics share a UUID the later one is kept. For a
     * non-null list, Start_Process runs at the end even if a wanted characteristic was not found.
     */
    public void displayGattServices(List<BluetoothGattService> gattServices, int ch) {
        if (gattServices == null) return;
        String uuid = null;
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for(BluetoothGattService gattService: gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
                if(UUID_WP_MEAS.equals(gattCharacteristic.getUuid())){
                    mMeasCharacteristic[ch] = gattCharacteristic;
                }
                if(UUID_WP_CTL.equals(gattCharacteristic.getUuid())){
                    mWriteCharacteristic[ch] = gattCharacteristic;
                }
                if(UUID_WP_LOG.equals(gattCharacteristic.getUuid())){
                    mLargeDataCharacteristic[ch] = gattCharacteristic;
                }
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
        Start_Process(ch);
    }

    /**
     * Frames a single data byte as [CMD, size, data] in a buffer of size + 2 bytes and writes it
     * to channel ch's control characteristic; with size 1 the frame is exactly three bytes, and
     * with a larger size the bytes after data stay zero.
     */
    public void BLE_Data_Send(int CMD,byte size,byte data,int ch){
        int add=0;
        byte[] buffer = new byte[size+2];
        buffer[add++] = (byte)CMD;
        buffer[add++] = size;
        buffer[add++] = data;
        mWriteCharacteristic[ch].setValue(buffer);
        mBluetoothLeService.writeCharacteristic(mWriteCharacteristic[ch],ch);
    }
    /**
     * The frame is [CMD, size, data[0..size-1]], size + 2 bytes long, so data needs at least size
     * elements; because size is a signed byte, at most 127 data bytes fit.
     */
    public void BLE_Data_Send(int CMD,byte size,byte[] data,int ch){
        int add=0;
        byte[] buffer = new byte[size+2];
        buffer[add++] = (byte)CMD;
        buffer[add++] = size;
        for(int i=0;i<size;i++){
            buffer[add++] = data[i];
        }
        mWriteCharacteristic[ch].setValue(buffer);
        mBluetoothLeService.writeCharacteristic(mWriteCharacteristic[ch],ch);
    }

    /**
     * Writes only the CMD byte, with no length field, to channel ch's control characteristic.
     */
    public void BLE_Data_Send(byte CMD,int size,int ch){
        int add=0;
        byte[] buffer = new byte[1];
        buffer[add++] = CMD;
        mWriteCharacteristic[ch].setValue(buffer);
        mBluetoothLeService.writeCharacteristic(mWriteCharacteristic[ch],ch);
    }
    /**
     * Enables notifications on the log characteristic, then on the measurement characteristic,
     * then sets the clock, then sends PASSWORD_QUERY. The delays space out the GATT requests,
     * because Android's BluetoothGatt accepts one outstanding operation at a time and back-to-back
     * requests may be rejected.
     */
    public  void Start_Process(int ch){
        Utils.ms_delay();
        mBluetoothLeService.setCharacteristicNotification(mLargeDataCharacteristic[ch], true);
        Utils.ms_delay();
        mBluetoothLeService.setCharacteristicNotification(mMeasCharacteristic[ch], true);
        Utils.ms_delay();
        Time_Set(ch);
        Utils.ms_delay();
        Utils.ms_delay();
        Utils.ms_delay();
        Utils.ms_delay();
        // Raised before PASSWORD_QUERY goes out, so it is already set when any reply to that command
        // arrives.
        Struct.Pass_Demand_Flag = true;
        // Command.PASSWORD_QUERY and the int 0 select the byte-command overload, so the query goes
        // out as one byte.
        BLE_Data_Send(Command.PASSWORD_QUERY,0,ch);
    }
    /**
     * Sends the current local date and time as six bytes, each parsed from two-digit text: year
     * within the century, month, day, 24-hour hour, minute and second. At 14:05:09, for example,
     * the frame is TIME_SET, 6, yy, MM, dd, 14, 5, 9.
     */
    public void Time_Set(int ch){
        byte[] inDat = new byte[6];
        Date now = new Date(); // every field from the same instant
        SimpleDateFormat format = new SimpleDateFormat("yy");//<yy 두글자 년도>
        String year = format.format(now);
        SimpleDateFormat format1 = new SimpleDateFormat("MM");
        String month = format1.format(now);
        SimpleDateFormat format2 = new SimpleDateFormat("dd");
        String date = format2.format(now);
        SimpleDateFormat format3 = new SimpleDateFormat("HH");
        String hour = format3.format(now);
        SimpleDateFormat format4 = new SimpleDateFormat("mm");
        String min = format4.format(now);
        SimpleDateFormat format5 = new SimpleDateFormat("ss");
        String sec = format5.format(now);
        // Starts at 1 because index 0 takes the year; after five increments it is 6, which is
        // passed as the data length.
        byte cnt=1;
        inDat[0] = (byte)Integer.parseInt(year);
        inDat[cnt++] = (byte)Integer.parseInt(month);
        inDat[cnt++] = (byte)Integer.parseInt(date);
        inDat[cnt++] = (byte)Integer.parseInt(hour);
        inDat[cnt++] = (byte)Integer.parseInt(min);
        inDat[cnt++] = (byte)Integer.parseInt(sec);
        BLE_Data_Send(Command.TIME_SET,cnt,inDat,ch);
    }
}
