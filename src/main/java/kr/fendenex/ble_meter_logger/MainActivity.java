/*
 * Runs the main screen of a Bluetooth LE meter logger. It scans for meters advertising one service
 * UUID and connects a picked meter on the lowest free channel of BluetoothLeService. It lists live
 * readings per channel, and on tablets adds a detail pane with a TChart line chart. GATT
 * broadcasts reach mGattUpdateReceiver, which passes payloads to BLECmdProcess and redraws the
 * list; commands leave through DataLoggerSet.BLE_Data_Send. Log download, memory clear, connection
 * timeout and double-back exit are sequenced by delayed messages on mHandler_MSG. Per-channel
 * state lives in mBuffer, and sharing_ch names the meter that menu actions and delayed messages
 * act on.
 */
package kr.fendenex.ble_meter_logger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.steema.teechart.TChart;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.Series;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MainActivity extends AppCompatActivity implements EventListener {

    //  Log
    private final static boolean D = true;
    private static final String TAG = "Main";

    // Button
    private Button mLatestLogName;
    private Button mLatestLogDateTime;
    /**
     * Its checked state drives chart_move, which makes ChartCall scroll the time axis to the last
     * 10 points instead of showing the whole run.
     */
    private CheckBox mLiveChart;
    /**
     * Tablet detail-pane switch. Its click listener is set in ConnDeviceListAdapter.getView and
     * toggles logging on sharing_ch, not on the row being drawn.
     */
    private Button mDeviceOnoff;

    //sliding MenuList
    private DrawerLayout mDrawerLayout;
    private ListView mMenuList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer menu entries. MenuListAdapter.getCount reads this field, so its size fixes how many
     * rows the drawer shows: six on phones and five on tablets.
     */
    ArrayList<MenuList> mList;

    /**
     * Set once a pending connection has answered and cleared on each new connect and on
     * disconnect; the PROGRESS_ERR watchdog tears a connection down only while this is false.
     */
    private boolean progress_flag = false;

    // Toast
    private boolean m_close_flag = false;

    // Animation
    Animation translateLeftAnim;     //In Animation
    Animation translateRightAnim;   //Out Animation

    private BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Styled spinner text for the log-load dialog. It is rebuilt on each download or clear request
     * at twice the normal size in a grey colour.
     */
    SpannableString ss;

    //Global Variable
    int sharing_ch = 100;
    /**
     * Set by LogFile_Find to the log folder it last checked.
     */
    File file = null;

    ////////////////////////////  Call-Class Object   ////////////////////////////
    private static final long SCAN_PERIOD = 6000;
    /**
     * Both helpers get the same mBuffer and mLoggerSet in onCreate, so a value written by one is
     * seen by the other and by this activity.
     */
    EventProcess mEvent = new EventProcess();
    BLECmdProcess mBLECmd = new BLECmdProcess();

    /**
     * One dialog reused for connecting, log loading and clearing. Each user resets title, message,
     * style and cancelability before show, and several paths dismiss it.
     */
    ProgressDialog progress;

    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    private Handler mHandler;
    private boolean mScanning;

    /**
     * Rebuilt by scan_dialog on every scan start. The scan adapters retitle it with their result
     * count on each change, so it must exist before the first result arrives; scanLeDevice builds
     * it before starting the scan.
     */
    AlertDialog Scan_Dialog;
    private ListView ScanList;
    /**
     * Only one of the two scan adapters is used, chosen by mBuffer.Smart_Device_API21. scan_dialog
     * replaces each one with a fresh, empty instance.
     */
    private ScanResultAdapter mAdapter;
    private ScanResultCompatAdapter mAdapterCompat;
    private LinearLayout linear;

    ////////////////////////////  Si201x Var  ////////////////////////////
    // Table Define
    private static final int DC = 0;
    /**
     * Compared with mBuffer.Device[ch].ACDC. The info dialog tests ACDC == 0 directly, so DC has
     * to stay 0.
     */
    private static final int AC = 1;

    // Voltage / Current Mode
    private static final int TYPE_VOLT = 0;
    /**
     * Values of mBuffer.Device[ch].DeviceType. The info dialog shows a voltage range only for type
     * 0 and shows "N/A" for any type above it.
     */
    private static final int TYPE_CURR_400mA = 1;
    private static final int TYPE_CURR_10A = 2;

    //Gain Mode
    private static final int GAIN_VOLT4 = 0; // 4V
    /**
     * Values of Device.Gain and OpGain, in the same order that the info dialog maps 0 to 3 onto
     * its range labels. When Gain is GAIN_AUTO, the list formats readings by OpGain.
     */
    private static final int GAIN_VOLT40 = 1;    // 40V
    private static final int GAIN_VOLT270_400 = 2; // 270V(AC) / 400V(DC)
    private static final int GAIN_AUTO = 3;

    //create DataBuffer Object
    DataBuffer mBuffer = new DataBuffer();
    /**
     * mBuffer and this object are the shared state handed to EventProcess, BLECmdProcess and the
     * service. onCreate replaces this instance before passing it on.
     */
    DataLoggerSet mLoggerSet = new DataLoggerSet();

    ////////////////////  Chart View  ////////////////////
    private Series series;
    /**
     * Created and added to layout_chart only on tablets. ChartCall, ChartInit and VarInit assume
     * that chart and series exist.
     */
    private TChart chart;
    private LinearLayout ChartLayout;
    /**
     * Number of points in the current series, used as the x value of the next point. A value of 0
     * makes ChartCall and ChartInit start a new series.
     */
    private int Graph_inc = 0;
    /**
     * When true and at least 10 points exist, ChartCall shows only the last 10. It follows the
     * live checkbox and goes back to false whenever the chart resets.
     */
    private static boolean chart_move = false;
    /**
     * The slide-in detail pane and the layer shown in its place. Both are looked up only on
     * tablets, and ScreenOpen and ScreenClose swap their visibility.
     */
    private LinearLayout mDetailLayout;
    private LinearLayout mTransparentLayout;

    /////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //phone size check
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The shorter side is used so the result does not depend on the current orientation.
        int portrait_width_pixel = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        int dots_per_virtual_inch = getResources().getDisplayMetrics().densityDpi;
        // Both operands are int, so the quotient is truncated before it becomes a float. For
        // example, 1080 px at 420 dpi gives 2 and counts as a phone, so any width under 3 virtual
        // inches is treated as a phone.
        float virtual_width_inch = portrait_width_pixel / dots_per_virtual_inch;

        // The chosen model fixes the orientation and is stored in mBuffer. There it decides the
        // tablet-only views, the extra phone menu row and whether chart code runs.
        if (virtual_width_inch <= 2.0f) { // phone screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mBuffer.Smart_Device_Model = Struct.PHONE;
        } else { // Tab Screen
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mBuffer.Smart_Device_Model = Struct.TABLET;
        }

        //Tool Bar Setting at Main Screen
        android.support.v7.widget.Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Initializes list view adapter.
        mDeviceListAdapter = new ConnDeviceListAdapter();
        DeviceList = findViewById(R.id.ProbeView1);
        DeviceList.setAdapter(mDeviceListAdapter);
        // A tap selects a meter, and on tablets also toggles its detail pane; a long press
        // disconnects it.
        DeviceList.setOnItemClickListener(DeviceListClickEvent);
        DeviceList.setOnItemLongClickListener(DeviceListLongClickEvent);

        //Detail View
        mLatestLogName = findViewById(R.id.data_latest_log);
        mLatestLogDateTime = findViewById(R.id.data_latest_log_date);
        mLiveChart = findViewById(R.id.chk_gprah_live);
        mDeviceOnoff = findViewById(R.id.button_onoff);

        // The detail pane, chart and series are only looked up or built on tablets. On phones they
        // stay null, and callers check Smart_Device_Model == Struct.TABLET before touching them.
        if (mBuffer.Smart_Device_Model == Struct.TABLET) {
            mDetailLayout = findViewById(R.id.detail_layout);
            mTransparentLayout = findViewById(R.id.transparent_layout);
            mDetailLayout.setVisibility(View.GONE);
        }

        mHandler = new Handler();

        mLoggerSet = new DataLoggerSet();
        /////   Device Information & Table Information Initialize
        for (int i = 0; i < DataBuffer.Max; i++) {
            // Every one of the DataBuffer.Max channel slots gets fresh device info and log-table
            // objects before any callback can index them. Conn_State -1 marks a slot unused, the
            // same value List_Update writes on disconnect.
            mBuffer.Device[i] = new DataBuffer._Device_Info();
            mBuffer.Device[i].LogNowTable = new DataBuffer._Device_Info._LogDataInfo();
            Struct.Now_Table_Enable[i] = false;
            for (int j = 0; j < DataBuffer.LogData_Size; j++) // Info from Data Loggers, struct of Log Info
                mBuffer.Device[i].LogTableInfor[j] = new DataBuffer._Device_Info._LogDataInfo();
            mBuffer.Device[i].Conn_State = -1;
        }

        // Both helpers share mBuffer and mLoggerSet with this activity and receive it as their
        // EventListener.
        mEvent.setBuffer(mBuffer, mLoggerSet, this, this);

        mBLECmd.setBuffer(mBuffer, mLoggerSet, this, this);

        // Progress Bar Setting
        progress = new ProgressDialog(this);

        // Animation Setting
        translateLeftAnim = AnimationUtils.loadAnimation(this, R.anim.translate_left);
        translateRightAnim = AnimationUtils.loadAnimation(this, R.anim.translate_right);

        // Side Menu List
        mMenuList = findViewById(R.id.left_drawer);
        // Row positions must match the Struct.MENU_* values that selectItem and MenuListAdapter
        // switch on. The measured-table download row is added last and only on phones.
        mList = new ArrayList<MenuList>();
        mList.add(new MenuList(0, getString(R.string.menu_info)));

        mList.add(new MenuList(0, getString(R.string.menu_setting)));

        mList.add(new MenuList(0, getString(R.string.menu_log_download)));

        mList.add(new MenuList(0, getString(R.string.menu_log_clear)));

        mList.add(new MenuList(0, getString(R.string.menu_log_graph)));

        if (mBuffer.Smart_Device_Model == Struct.PHONE) {
            mList.add(new MenuList(0, getString(R.string.menu_meas_down)));
        }

        MenuListAdapter my_adapter = new MenuListAdapter(this, R.layout.menu_item, mList);

        mMenuList.setAdapter(my_adapter);
        mMenuList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerLayout = findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                                     /* host Activity */
                mDrawerLayout,                   /* DrawerLayout object */
                R.string.app_name,                  /* "open drawer" description */
                R.string.app_name                     /* "close drawer" description */
        );
        // The toggle is the drawer listener, so its indicator follows the drawer state;
        // onPostCreate and onConfigurationChanged keep it in sync.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Check if the phone support BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        // Initializes a Bluetooth adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Picks the scanner API for the whole session: BluetoothLeScanner with a ScanFilter
            // from API 21, and the adapter's startLeScan before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuffer.Smart_Device_API21 = true;
            } else {
                mBuffer.Smart_Device_API21 = false;
            }

            ////////////////////////////////////////////////////////////////////////////
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // mLoggerSet.mServiceConnection receives the binding, and code below reaches the
            // service through mLoggerSet.mBluetoothLeService. The binding is undone in onDestroy.
            bindService(gattServiceIntent, mLoggerSet.mServiceConnection, BIND_AUTO_CREATE);

            if (mBuffer.Smart_Device_Model == Struct.TABLET) {
                ChartLayout = findViewById(R.id.layout_chart);
                chart = new TChart(this);
                ChartLayout.addView(chart);

                chart.getPanel().setBorderRound(2);
                chart.getHeader().setText(" ");
                chart.setBackground(com.steema.teechart.drawing.Color.fromArgb(234, 234, 234));
                chart.getAspect().setView3D(false);
                chart.getLegend().setVisible(false);

                try {
                    // A first, empty smoothed line series. ChartCall and ChartInit replace it with
                    // a new one whenever Graph_inc is 0.
                    series = Series.createNewSeries(chart.getChart(), Line.class, null);
                    ((Line) series).setSmoothed(true);
                    ((Line) series).setStacked(null);
                    ((Line) series).setTitle("");
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                // Axis titles start as volts over seconds. Only the current-meter cases in
                // ChartCall and ChartInit change the left title, to mA or A.
                chart.getAxes().getLeft().getTitle().setAngle(360);
                chart.getAxes().getLeft().getTitle().setText("V");
                chart.getAxes().getLeft().getTitle().setBottom(0);
                chart.getAxes().getLeft().getTitle().getFont().setSize(25);
                chart.getAxes().getBottom().getTitle().setText("sec");
                chart.getAxes().getBottom().getTitle().setLeft(0);
                chart.getAxes().getBottom().getTitle().getFont().setSize(25);
                chart.getZoom().setAllow(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (D) Log.i(TAG, "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main, menu);
        // Adds a menu_info action item, always shown with the text "Menu". onOptionsItemSelected
        // turns it into a toggle for the right-hand drawer.
        MenuItem options = menu.add(0, R.id.menu_info, 0, "");
        options.setTitle("Menu");
        options.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (D) Log.i(TAG, "onOptionsItemSelected");
        // Handle your other action bar items...
        switch (item.getItemId()) {
            case R.id.menu_info:
                if (item == null) return true;
                else {
                    if (item.getItemId() == R.id.menu_info) {
                        // The action item opens or closes the right-side drawer. Returning false
                        // here leaves the event unconsumed, while every other path returns true.
                        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                            mDrawerLayout.closeDrawer(Gravity.RIGHT);
                        else
                            mDrawerLayout.openDrawer(Gravity.RIGHT);
                        return false;
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        if (D) Log.i(TAG, "onResume");
        super.onResume();

        // If Bluetooth is off, the system enable dialog is shown. onActivityResult finishes the
        // activity on cancel and rescans otherwise.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // The scanner and a callback are fetched on every resume, but only on API 21 and later.
        // The older path scans through mBluetoothAdapter directly.
        if (mBuffer.Smart_Device_API21) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            mScanCallback = new SampleScanCallback();
        }
        // Registered here and unregistered in onPause, so GATT broadcasts are handled only while
        // the activity is in the foreground.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // Start scanning for devices.
        scanLeDevice(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (D) Log.i(TAG, "onActivityResult");
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Any other result, including other request codes, restarts the scan with a new
            // dialog.
            scanLeDevice(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Log.i(TAG, "onDestroy");
        // Pairs with bindService in onCreate.
        unbindService(mLoggerSet.mServiceConnection);
    }

    @Override
    protected void onPause() {
        if (D) Log.i(TAG, "onPause");
        super.onPause();
        // Undoes onResume: the scan dialog closes, scanning stops, the scan list empties and GATT
        // broadcasts stop reaching this activity. Scan_Dialog exists by now because the scan
        // started in onResume built it.
        Scan_Dialog.dismiss();
        scanLeDevice(false);
        if (mBuffer.Smart_Device_API21) {
            mAdapter.clear();
        } else {
            mAdapterCompat.clear();
        }
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Sync the toggle state after onRestoreInstanceState has occurred.
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Each string must match, character for character, both the action the service sends and the
     * case label in mGattUpdateReceiver. A POWER broadcast is received but falls to the default
     * case.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.examplse.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_MEAS");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_LARGE");
        return intentFilter;
    }

    /**
     * Connects the device at address to channel ch, which it keeps while connected, and hands the
     * service the shared buffers.
     */
    private void ConnectDeviceView(final int ch, String Device_address) {
        try {
            // Blocks the calling thread for 300 ms before connecting; from a scan-list click, that
            // is the UI thread.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // On tablets, the chart restarts empty for the new connection.
        if (mBuffer.Smart_Device_Model == Struct.TABLET)
            VarInit();

        // The channel indexes the service's slots and mBuffer.Device.
        mLoggerSet.mBluetoothLeService.connect(Device_address, ch);
        // setDataBuffer follows connect and gives the service the same mBuffer and mLoggerSet that
        // the activity and helpers use.
        mLoggerSet.mBluetoothLeService.setDataBuffer(mBuffer, mLoggerSet);
    }

    /**
     * true shows a new scan dialog with an empty result list and starts a scan; false only stops
     * scanning and leaves the dialog open. The API level found in onCreate picks
     * BluetoothLeScanner or the older startLeScan.
     */
    private void scanLeDevice(final boolean enable) {
        if (D) Log.i(TAG, "scanLeDevice");
        if (enable) {
            scan_dialog();
            if (mBuffer.Smart_Device_API21) {
                // startScanning only starts when mScanCallback is null, and stopScanning stops the
                // current scan and nulls it. Calling them in this order therefore restarts a
                // running scan instead of leaving it untouched.
                stopScanning();
                startScanning();
            } else {
                UUID[] mScanUUID = new UUID[1];
                // This is the same service UUID as in buildScanFilters, so both paths list only
                // meters that advertise it.
                mScanUUID[0] = UUID.fromString("00001523-0000-1000-8000-00805f9b34fb");
                mBluetoothAdapter.startLeScan(mScanUUID, mLeScanCallback);
            }
        } else {
            mScanning = false;
            if (mBuffer.Smart_Device_API21) {
                stopScanning();
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Pressing back twice within 2 seconds exits. The first press shows a hint and arms
            // m_close_flag, and BACK_KEY disarms it after 2000 ms.
            if (!m_close_flag) {
                Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();
                m_close_flag = true;
                mHandler_MSG.sendEmptyMessageDelayed(Struct.BACK_KEY, 2000);
            } else {
                finish();
                // System.exit ends the whole process after finish, not just this activity.
                System.exit(0);
            }
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public void SharingCh() {
        // Copies the channel this activity currently acts on into EventProcess.
        mEvent.sharing_ch = sharing_ch;
    }

    /**
     * Frees channel ch and removes the row of its meter. Rows after it move up one position; each
     * row still finds its meter's channel by address.
     */
    public void List_Update(int ch) {
        mBuffer.Device[ch].Conn_State = -1;
        if (D) Log.i(TAG, "remove : " + ch);
        // This must run before Mac is cleared. ConnDeviceListAdapter.remove finds the row by
        // mBuffer.Device[ch].Mac, so nulling it first would leave the row in the list.
        mDeviceListAdapter.remove(ch);
        mBuffer.Device[ch].Mac = null; // a later failed connection on ch matches no row
        mDeviceListAdapter.notifyDataSetChanged();
    }

    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.button_scan: {
                scanLeDevice(true);
                break;
            }
            case R.id.data_latest_log: {
                // Both detail-pane log buttons act on sharing_ch, the meter last selected.
                mEvent.setChangeTableName(this, sharing_ch, 0);
                break;
            }
            case R.id.data_latest_log_date: {
                Meas_LogTable_Download_Process();
                break;
            }
            case R.id.chk_gprah_live: {
                if (mLiveChart.isChecked()) {
                    chart_move = true;
                } else
                    chart_move = false;

                break;
            }
            case R.id.btn_gprah_clear: {
                Graph_inc = 0;
                chart_move = false;
                // The same reset as VarInit: the chart starts over at x 0 and stops scrolling.
                series.clear();
                break;
            }
            default:
                break;
        }
    }

    private void selectItem(int position) {
        Fragment fragment = new MenuFragment();
        Bundle args = new Bundle();

        args.putInt(MenuFragment.MENU_NUMBER, position);
        fragment.setArguments(args);

        // sharing_ch 100 means no meter is selected. Then every item except the saved-log graph,
        // which reads local files rather than a meter, only shows a toast, and the drawer stays
        // open.
        if ((sharing_ch == 100) && (Struct.MENU_DATA_LOAD != position)) {
            Toast.makeText(this, R.string.label_disconn_click, Toast.LENGTH_SHORT).show();
        } else {
            switch (position) {
                case Struct.MENU_DEVICE_INFO: {  // Info
                    // The device items act on Struct.DEVICE_SELECT_INDEX, the meter last tapped in
                    // the device list.
                    mLoggerSet.BLE_Data_Send(Command.FW_INFO, 0, Struct.DEVICE_SELECT_INDEX); // System Info
                }
                break;

                case Struct.MENU_CONFIG: {    // Setting
                    // Settings and memory clear are refused while the meter is logging, that is,
                    // while Start is not 0.
                    if (mBuffer.Device[Struct.DEVICE_SELECT_INDEX].Start == 0) {
                        mEvent.setSetting(this, Struct.DEVICE_SELECT_INDEX);
                    } else
                        Toast.makeText(this, R.string.disable, Toast.LENGTH_SHORT).show();
                }
                break;

                // Download and clear both go through MainCallBack, which queries the log info and
                // posts the follow-up step 3 seconds later.
                case Struct.MENU_LOG_DOWN: { // log download
                    MainCallBack(Struct.DOWNLOAD_VIEW, Struct.DEVICE_SELECT_INDEX);
                }
                break;

                case Struct.MENU_LOG_CLEAR: { // Memory Clear
                    if (mBuffer.Device[Struct.DEVICE_SELECT_INDEX].Start == 0)
                        MainCallBack(Struct.LOG_CLEAR, Struct.DEVICE_SELECT_INDEX);
                    else
                        Toast.makeText(this, R.string.disable, Toast.LENGTH_SHORT).show();
                }
                break;

                case Struct.MENU_DATA_LOAD: { // Graph
                    if (!LogFile_Find())
                        Toast.makeText(this, R.string.not_file, Toast.LENGTH_SHORT).show();
                    else
                        mEvent.getLogDataLoad(this);
                }
                break;

                case Struct.MENU_MEAS_DATA_LOAD: { // Meas Table Download
                    if (mBuffer.Smart_Device_Model == Struct.PHONE)
                        Meas_LogTable_Download_Process();
                }
                break;

                default:
                    break;
            }

            // update selected item and title, then close the drawer
            mMenuList.setItemChecked(position, false);
            mDrawerLayout.closeDrawer(mMenuList);
        }
    }

    /**
     * Adds one reading to the tablet chart. It sets the vertical range from device type, gain and
     * AC/DC, appends the point at x = Graph_inc with a min:sec label, then moves the horizontal
     * window. The receiver calls it for each MEAS_RETURN of the meter open in the detail pane
     * while that meter logs.
     */
    public void ChartCall(int DeviceType, float meas_value, int gain, int ACDC) {
        float value;

        try {
            // Graph_inc is 0 after VarInit, the clear button or a device tap. A new series with a
            // 0..60 axis is then created, and later calls append to it.
            if (Graph_inc == 0) {
                series = Series.createNewSeries(chart.getChart(), Line.class, null);
                series.getHorizAxis().setMinMax(0, 60);
                series.getVertAxis().setIncrement(3);
                series.getHorizAxis().setIncrement(3);
                series.getHorizAxis().getLabels().getFont().setSize(15);
                series.getVertAxis().getLabels().getFont().setSize(25);
            }

            switch (DeviceType) {
                case TYPE_VOLT: { // Voltage
                    if (ACDC == DC) { // DC Mode
                        switch (gain) {
                            case GAIN_VOLT4: { // Gain DC 4V
                                series.getVertAxis().setMinMax(-6.0, 6.0);
                                series.getVertAxis().setIncrement(3);
                            }
                            break;

                            case GAIN_VOLT40: { // Gain DC 40V
                                series.getVertAxis().setMinMax(-60.0, 60.0);
                                series.getVertAxis().setIncrement(30);
                            }
                            break;

                            case GAIN_VOLT270_400: { // Gain DC 400V
                                series.getVertAxis().setMinMax(-600.0, 600.0);
                                series.getVertAxis().setIncrement(300);
                            }
                            break;

                            case GAIN_AUTO: { // Gain Auto
                                value = meas_value;
                                // Auto range follows the current reading. For example, 12.5 V
                                // fails the ±4 test and passes ±40, giving -60..60 in steps of 30.
                                // At 400 V or beyond no branch matches, and the previous range
                                // stays.
                                if (value < 4.0f && value > -4.0f) {
                                    series.getVertAxis().setMinMax(-6.0, 6.0);
                                    series.getVertAxis().setIncrement(3);
                                } else if (value < 40.0f && value > -40.0f) {
                                    series.getVertAxis().setMinMax(-60.0, 60.0);
                                    series.getVertAxis().setIncrement(30);
                                } else if (value < 400.0f && value > -400.0f) {
                                    series.getVertAxis().setMinMax(-600.0, 600.0);
                                    series.getVertAxis().setIncrement(300);
                                }
                            }
                            break;

                            default:
                                break;
                        }
                    } else { // AC Mode
                        switch (gain) {
                            case GAIN_VOLT4: { // Gain AC 4V
                                series.getVertAxis().setMinMax(-1.0, 5.0);
                                series.getVertAxis().setIncrement(1);
                            }
                            break;

                            case GAIN_VOLT40: { // Gain AC 40V
                                series.getVertAxis().setMinMax(-1.0, 50.0);
                                series.getVertAxis().setIncrement(10);
                            }
                            break;

                            case GAIN_VOLT270_400: { // Gain AC 270V
                                series.getVertAxis().setMinMax(-1.0, 500.0);
                                series.getVertAxis().setIncrement(100);
                            }
                            break;

                            case GAIN_AUTO: { // Gain Auto
                                value = meas_value;
                                // Each AC threshold sits below its range top: 3 of 5, 30 of 50,
                                // 300 of 500. For example, 25 V is under 30 and gets -1..50 in
                                // steps of 10; 300 V and above keep the previous range.
                                if (value < 3.0f) {
                                    series.getVertAxis().setMinMax(-1.0, 5.0);
                                    series.getVertAxis().setIncrement(1);
                                } else if (value < 30.0f) {
                                    series.getVertAxis().setMinMax(-1.0, 50.0);
                                    series.getVertAxis().setIncrement(10);
                                } else if (value < 300.0f) {
                                    series.getVertAxis().setMinMax(-1.0, 500.0);
                                    series.getVertAxis().setIncrement(100);
                                }
                            }
                            break;

                            default:
                                break;
                        }
                        break;
                    }
                }
                break;

                case TYPE_CURR_400mA: { // Current 400mA
                    chart.getAxes().getLeft().getTitle().setText("mA");

                    if (ACDC == DC) { // DC mode
                        series.getVertAxis().setMinMax(-450.0, 450.0);
                        series.getVertAxis().setIncrement(50);
                    } else {    // AC mode
                        series.getVertAxis().setMinMax(-10.0, 450.0);
                        series.getVertAxis().setIncrement(50);
                    }
                }
                break;

                case TYPE_CURR_10A: { // Current 10A
                    chart.getAxes().getLeft().getTitle().setText("A");

                    if (ACDC == DC) { // DC mode
                        series.getVertAxis().setMinMax(-11.0, 11.0);
                        series.getVertAxis().setIncrement(1);
                    } else {    // AC mode
                        series.getVertAxis().setMinMax(-1.0, 11.0);
                        series.getVertAxis().setIncrement(1);
                    }
                }
                break;

                default:
                    break;
            }

            // The x label is minutes and seconds of the point index. Graph_inc 75 gives 1 and 15,
            // labelled "1:15"; seconds are not zero-padded, so 61 reads "1:1".
            int min = Graph_inc / 60;
            int sec = Graph_inc % 60;

            String HoriStr = String.format("%d", min) + ":" + String.format("%d", sec);//to get axis label
            series.add(Graph_inc, meas_value, HoriStr, com.steema.teechart.drawing.Color.red);

            // With live scrolling on and at least 10 points, the window shows the last 10; at
            // Graph_inc 25 the axis spans 15 to 25. Otherwise it stretches from 0 to the newest
            // point, replacing the 0..60 set for a new series.
            if (Graph_inc >= 10 && chart_move) {
                series.getHorizAxis().setMinMax(Graph_inc - 10, Graph_inc);
            } else {
                series.getHorizAxis().setMinMax(0, Graph_inc);
            }
            Graph_inc++;
            chart.addSeries(series);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the vertical range of the new or current series for a meter without adding a point, so
     * the detail pane opens at the right scale. Auto gain starts at the lowest range, ±6 for DC
     * and -1..5 for AC, until ChartCall sees a reading.
     */
    public void ChartInit(int DeviceType, int gain, int ACDC) {
        try {
            if (Graph_inc == 0) {
                series = Series.createNewSeries(chart.getChart(), Line.class, null);
                series.getHorizAxis().setMinMax(0, 60);
                series.getVertAxis().setIncrement(3);
                series.getHorizAxis().setIncrement(3);
                series.getHorizAxis().getLabels().getFont().setSize(15);
                series.getVertAxis().getLabels().getFont().setSize(25);
            }

            switch (DeviceType) {
                case TYPE_VOLT: { // Voltage
                    if (ACDC == DC) { // DC Mode
                        switch (gain) {
                            case GAIN_VOLT4: { // Gain DC 4V
                                series.getVertAxis().setMinMax(-6.0, 6.0);
                                series.getVertAxis().setIncrement(3);
                            }
                            break;

                            case GAIN_VOLT40: { // Gain DC 40V
                                series.getVertAxis().setMinMax(-60.0, 60.0);
                                series.getVertAxis().setIncrement(30);
                            }
                            break;

                            case GAIN_VOLT270_400: { // Gain DC 400V
                                series.getVertAxis().setMinMax(-600.0, 600.0);
                                series.getVertAxis().setIncrement(300);
                            }
                            break;

                            case GAIN_AUTO: { // Gain Auto
                                series.getVertAxis().setMinMax(-6.0, 6.0);
                                series.getVertAxis().setIncrement(3);
                            }
                            break;

                            default:
                                break;
                        }
                    } else { // AC Mode
                        switch (gain) {
                            case GAIN_VOLT4: { // Gain AC 4V
                                series.getVertAxis().setMinMax(-1.0, 5.0);
                                series.getVertAxis().setIncrement(1);
                            }
                            break;

                            case GAIN_VOLT40: { // Gain AC 40V
                                series.getVertAxis().setMinMax(-1.0, 50.0);
                                series.getVertAxis().setIncrement(10);
                            }
                            break;

                            case GAIN_VOLT270_400: { // Gain AC 270V
                                series.getVertAxis().setMinMax(-1.0, 500.0);
                                series.getVertAxis().setIncrement(100);
                            }
                            break;

                            case GAIN_AUTO: { // Gain Auto
                                series.getVertAxis().setMinMax(-1.0, 5.0);
                                series.getVertAxis().setIncrement(1);
                            }
                            break;

                            default:
                                break;
                        }
                        break;
                    }
                }
                break;

                case TYPE_CURR_400mA: { // Current 400mA
                    chart.getAxes().getLeft().getTitle().setText("mA");

                    if (ACDC == DC) { // DC mode
                        series.getVertAxis().setMinMax(-450.0, 450.0);
                        series.getVertAxis().setIncrement(50);
                    } else {    // AC mode
                        series.getVertAxis().setMinMax(-10.0, 450.0);
                        series.getVertAxis().setIncrement(50);
                    }
                }
                break;

                case TYPE_CURR_10A: { // Current 10A
                    chart.getAxes().getLeft().getTitle().setText("A");

                    if (ACDC == DC) { // DC mode
                        series.getVertAxis().setMinMax(-11.0, 11.0);
                        series.getVertAxis().setIncrement(1);
                    } else {    // AC mode
                        series.getVertAxis().setMinMax(-1.0, 11.0);
                        series.getVertAxis().setIncrement(1);
                    }
                }
                break;

                default:
                    break;
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the tablet chart: the point counter goes to 0, scrolling turns off and the series is
     * emptied. It needs the chart set up in onCreate, so callers run it only when
     * Smart_Device_Model is TABLET.
     */
    public void VarInit() {
        Graph_inc = 0;
        chart_move = false;
        series.clear();
    }

    ///////////////////////////////////////////////////////////////////
    public void ScreenOpen(int ch) {
        // Slides the detail pane in for channel ch, hides the transparent layer and scales the
        // chart to that meter's type, gain and AC/DC.
        SlidingPageAnimationListener animListener = new SlidingPageAnimationListener();
        translateLeftAnim.setAnimationListener(animListener);
        mDetailLayout.setVisibility(View.VISIBLE);
        mDetailLayout.startAnimation(translateLeftAnim);

        mTransparentLayout.setVisibility(View.GONE);
        ChartInit(mBuffer.Device[ch].DeviceType, mBuffer.Device[ch].Gain, mBuffer.Device[ch].ACDC);
    }

    /**
     * Shows the transparent layer again and hides the pane; the pane is set GONE right after its
     * slide-out animation starts.
     */
    public void ScreenClose() {
        SlidingPageAnimationListener animListener = new SlidingPageAnimationListener();
        translateRightAnim.setAnimationListener(animListener);
        mTransparentLayout.setVisibility(View.VISIBLE);
        mDetailLayout.startAnimation(translateRightAnim);
        mDetailLayout.setVisibility(View.GONE);
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void MainCallBack(int no, int ch) {
        // EventListener callback, also called directly by this class from menu items, list clicks
        // and disconnects. no picks the action and ch the channel it concerns.
        TextView mText;
        String Pass_enable = "";

        switch (no) {
            /////////////////////////     Info     /////////////////////////
            case Struct.DEVICE_INFO_VIEW: {
                LinearLayout linear = (LinearLayout) View.inflate(this, R.layout.dialog_info, null);
                mText = linear.findViewById(R.id.text_info_name);
                mText.setText("" + mBuffer.Device[ch].Name);

                mText = linear.findViewById(R.id.text_info_address);
                mText.setText("" + mBuffer.Device[ch].Mac);

                mText = linear.findViewById(R.id.text_info_fw);
                mText.setText("" + mBuffer.Device[ch].FW);

                mText = linear.findViewById(R.id.text_info_serial);
                mText.setText("" + mBuffer.Device[ch].Serial);

                mText = linear.findViewById(R.id.text_info_range);
                // A type above 0, one of the current meters, has no voltage range to show.
                if (mBuffer.Device[ch].DeviceType > 0) {
                    mText.setText("N/A");
                } else {
                    // Gains 0 to 3 follow the GAIN_* constants, and the top range reads 400V for
                    // DC and 270V for AC. Any other gain leaves the layout's own text.
                    if (mBuffer.Device[ch].ACDC == 0) { // DC
                        switch (mBuffer.Device[ch].Gain) {
                            case 0:
                                mText.setText("DC 4V");
                                break;
                            case 1:
                                mText.setText("DC 40V");
                                break;
                            case 2:
                                mText.setText("DC 400V");
                                break;
                            case 3:
                                mText.setText("Auto");
                                break;
                            default:
                                break;
                        }
                    } else {  // AC
                        switch (mBuffer.Device[ch].Gain) {
                            case 0:
                                mText.setText("AC 4V");
                                break;
                            case 1:
                                mText.setText("AC 40V");
                                break;
                            case 2:
                                mText.setText("AC 270V");
                                break;
                            case 3:
                                mText.setText("Auto");
                                break;
                            default:
                                break;
                        }
                    }
                }

                mText = linear.findViewById(R.id.text_info_acdc);
                if (mBuffer.Device[ch].ACDC == 0)
                    mText.setText("DC");
                else
                    mText.setText("AC");

                mText = linear.findViewById(R.id.text_info_interval);
                // Values of 60 seconds or more show in whole minutes by integer division, so 90 s
                // shows as "1 min".
                if (mBuffer.Device[ch].MeasInterval >= 60)
                    mText.setText((mBuffer.Device[ch].MeasInterval / 60) + " min");
                else
                    mText.setText(mBuffer.Device[ch].MeasInterval + " sec");

                mText = linear.findViewById(R.id.text_info_minlogtime);
                if (mBuffer.Device[ch].MinimumLogTime >= 60)
                    mText.setText((mBuffer.Device[ch].MinimumLogTime / 60) + " min");
                else
                    mText.setText(mBuffer.Device[ch].MinimumLogTime + " sec");

                if (mBuffer.Device[ch].PassWord_Enable == 0) {
                    Pass_enable = "Disable, ";
                } else {
                    Pass_enable = "Enable, ";
                }
                // PassWord_str is refreshed from PassWord each time the dialog opens and shown
                // after the enable state.
                mBuffer.Device[ch].PassWord_str = Utils.Array_to_String(4, mBuffer.Device[ch].PassWord);
                mText = linear.findViewById(R.id.text_info_password);
                mText.setText(Pass_enable + mBuffer.Device[ch].PassWord_str);

                new AlertDialog.Builder(this).setTitle("Device Information").setView(linear)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
            }
            break;

            ////////////////////////      Log Graph       ////////////////////////
            case Struct.DATA_LOAD_VIEW: {
                // Reads the log that EventProcess loaded and hands its device type, samples, file
                // name and the screen model to GraphActivity.
                int type = mEvent.getLogData_DeviceType();
                float[] logData = mEvent.getLogData();
                String FileName = mEvent.getFileName();

                Intent intent = new Intent(this, GraphActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("log", logData);
                intent.putExtra("name", FileName);
                intent.putExtra("model", mBuffer.Smart_Device_Model);

                startActivity(intent);
            }
            break;

            ////////////////////////    Meas Table Download and Clear   ////////////////////////
            case Struct.DOWNLOAD_VIEW:
            case Struct.LOG_CLEAR: {
                // The query goes out first, and the delayed step posted below runs 3 seconds later
                // whether or not the reply has come.
                mLoggerSet.BLE_Data_Send(Command.Log_Info_Query, 0, ch); // Meas Table Num of Log Request
                ss = new SpannableString(getString(R.string.log_load));
                ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
                ss.setSpan(new ForegroundColorSpan(android.graphics.Color.parseColor("#5D5D5D")), 0, ss.length(), 0);

                progress.setTitle(null);
                progress.setMessage(ss);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                progress.show();

                sharing_ch = ch;
                // Both requests send Log_Info_Query first. After 3 seconds, DOWNLOAD_BTN_CLICK starts
                // the download or LOG_CLEAR clears memory. sharing_ch is set just before posting, so
                // the delayed handler acts on this channel.
                if (no == Struct.DOWNLOAD_VIEW) {
                    mHandler_MSG.sendEmptyMessageDelayed(Struct.DOWNLOAD_BTN_CLICK, 3000);

                } else
                    mHandler_MSG.sendEmptyMessageDelayed(Struct.LOG_CLEAR, 3000);

            }
            break;

            ////////////////////////      Log Download Complete      ////////////////////////
            case Struct.DOWNLOAD_COMPLETE_VIEW: {
                // Ends the spinner started for the download.
                progress.dismiss();
                new AlertDialog.Builder(this).setMessage(getString(R.string.log_down_comp))
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();

            }
            break;

            ////////////////////////      Button Switch       ////////////////////////
            case Struct.START_STOP: {
                // Switch asks the list to refresh this meter's on/off image on its next draw,
                // which notifyDataSetChanged below triggers.
                mBuffer.Device[ch].Switch = true;
                // Table_Count is zeroed before each table information request, as it also is in
                // Meas_LogTable_Download_Process, the device click handler and setStartStop.
                mBuffer.Table_Count = 0;
                mLoggerSet.BLE_Data_Send(Command.Log_Latest_Table_Query, 0, ch); //Table Information Request
                mDeviceListAdapter.notifyDataSetChanged();
            }
            break;

            ////////////////////////    Device Disconnect       ////////////////////////
            case Struct.DISCONNECT: {
                Disconnect_Process(ch);
            }
            break;

            ////////////////////////    Dismiss Progress Bar    ////////////////////////
            case Struct.PROGRESS_DISMISS: {
                if (D) Log.i(TAG, "PROGRESS_DISMISS");
                progress_flag = true;
                // The connection watchdog is cancelled here, so PROGRESS_ERR cannot tear down a
                // connection that already answered.
                mHandler_MSG.removeMessages(Struct.PROGRESS_ERR);
                progress.dismiss();
            }
            break;

            /////////////////////////////////////////////////////////////////////
            case Struct.MAX_CH_CONNECTED: {
                // Shown instead of connecting when every channel is in use.
                Toast.makeText(getApplicationContext(), "더 이상 연결이 불가능합니다.", Toast.LENGTH_SHORT).show();
            }
            break;

            case Struct.LOG_SAVE_FAIL: { // the downloaded log could not be written to its file
                progress.dismiss();
                new AlertDialog.Builder(this).setMessage(getString(R.string.log_save_fail))
                        .setPositiveButton("확인", null).show();
            }
            break;

            default:
                break;
        }
    }

    ////////////////////////      Discovery BLE Devices       ////////////////////////
    public void scan_dialog() {
        if (Scan_Dialog != null) Scan_Dialog.dismiss(); // the new dialog replaces the one open
        linear = (LinearLayout) View.inflate(this, R.layout.dialog_scan, null);

        // Each dialog gets a new adapter for the current API path. Results from an earlier scan
        // are therefore dropped, and later results go only to this list.
        ScanList = linear.findViewById(R.id.ProbeView_);
        if (mBuffer.Smart_Device_API21) {
            mAdapter = new ScanResultAdapter(getApplicationContext(), LayoutInflater.from(this));
            ScanList.setAdapter(mAdapter);
        } else {
            mAdapterCompat = new ScanResultCompatAdapter(getApplicationContext(), LayoutInflater.from(this));
            ScanList.setAdapter(mAdapterCompat);
        }
        ScanList.setOnItemClickListener(ScanListClickEvent);
        // The close button stops scanning. The scan button restarts it, which rebuilds this dialog
        // through scan_dialog.
        Scan_Dialog = new AlertDialog.Builder(this).setTitle("Scan Table").setView(linear)
                .setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        scanLeDevice(false);
                    }
                })
                .setNeutralButton("스캔", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        scanLeDevice(true);
                    }
                }).show();

        //set size of dialog
        WindowManager.LayoutParams params = Scan_Dialog.getWindow().getAttributes();
        Scan_Dialog.getWindow().setAttributes(params);
    }

    ///////////////////////////    get file list    //////////////////////////
    public boolean LogFile_Find() {
        // True when the BLEMeter folder exists in external storage; the folder's contents are not
        // checked.
        boolean ret = false;

        String mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        mSdPath += "/BLEMeter";
        file = new File(mSdPath);
        if (!file.exists())
            ret = false;
        else
            ret = true;

        return ret;
    }

    ////////////////////////////    Disconnect BLE   ///////////////////////////
    public void Disconnect_Process(int ch) {
        // Drops a meter the user chose to disconnect. It moves the selection off the meter, asks
        // the service to disconnect, and sets mUser_Disconn so the coming disconnect broadcast
        // skips its own cleanup. Then it removes the row.
        progress.dismiss();
        // Selected DeviceList Index Change
        if (mDeviceListAdapter.getCount() == 1) {
            // With a single row, the one being removed, the selection falls back to channel 0 and
            // sharing_ch is left as it is.
            Struct.DEVICE_SELECT_INDEX = 0;
        } else {
            // The meter of the first row that stays is selected.
            int first = mDeviceListAdapter.getChannel(mDeviceListAdapter.getChannel(0) == ch ? 1 : 0);
            // For example, with rows on channels 3 and 1 and ch 3 dropped, row 0 is ch 3, so row
            // 1's channel 1 becomes both the selection and sharing_ch.
            if (Struct.DEVICE_SELECT_INDEX != first) {
                Struct.DEVICE_SELECT_INDEX = first;
                sharing_ch = first;
            }
        }
        mLoggerSet.mBluetoothLeService.disconnect(ch);
        mLoggerSet.mUser_Disconn = true;
        Toast.makeText(getApplicationContext(), R.string.msg_disconnect, Toast.LENGTH_SHORT).show();
        List_Update(ch);
        if (mBuffer.Smart_Device_Model == Struct.TABLET)
            ScreenClose();
    }

    /////////////////////////////   Log Table Download Process  /////////////////////
    public void Meas_LogTable_Download_Process() {
        if (mBuffer.Device[sharing_ch].Start == 1) { // logging running: refresh the table first
            mBuffer.Table_Count = 0;
            mLoggerSet.BLE_Data_Send(Command.Log_Latest_Table_Query, 0, sharing_ch); //Table Information Request

            // This gives the table information request 500 ms before MEAS_LOG_DATA_DOWN sizes the buffer
            // from LogNowTable.
            mHandler_MSG.sendEmptyMessageDelayed(Struct.MEAS_LOG_DATA_DOWN, 500);
        } else {
            // With logging stopped, the first stored table is read: the table list is asked for
            // first, and STORED_LOG_DATA_DOWN sizes the buffer from it 500 ms later.
            mBuffer.Table_Count = 0;
            mLoggerSet.BLE_Data_Send(Command.Log_Latest_Table_Query, 0, sharing_ch); //Table Information Request
            mHandler_MSG.sendEmptyMessageDelayed(Struct.STORED_LOG_DATA_DOWN, 500);
        }
    }

    /**
     * Starts a filtered, low-power scan only when no callback is held. Results reach processResult
     * through SampleScanCallback.
     */
    public void startScanning() {
        if (D) Log.i(TAG, "startScanning()");
        if (mScanCallback == null) {
            mScanCallback = new SampleScanCallback();
            mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanCallback);
        }
    }

    /**
     * Stops the scan tied to the held callback and drops the callback, which lets the next
     * startScanning run.
     */
    public void stopScanning() {
        if (D) Log.i(TAG, "Stopping Scanning");
        if((mBluetoothLeScanner != null) && (mScanCallback != null)) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            mScanCallback = null;
        }
    }

    /**
     * Adds or refreshes a result in the current API 21 scan adapter. SampleScanCallback calls it
     * for single results and for each entry of a batch.
     */
    private void processResult(ScanResult result) {
        if (D) Log.i(TAG, "New LE Device: " + result.getDevice().getName() + " @ " + result.getRssi());

        mAdapter.add(result);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A single filter on the meters' service UUID, so only devices advertising it are reported.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        builder.setServiceUuid(ParcelUuid.fromString("00001523-0000-1000-8000-00805f9b34fb"));
        scanFilters.add(builder.build());
        return scanFilters;
    }

    /**
     * Low-power mode trades discovery speed for battery use, so meters can take a while to appear.
     */
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        return builder.build();
    }

    /**
     * selectItem builds one with the picked position under MENU_NUMBER, and its view inflates the
     * main activity layout.
     */
    public static class MenuFragment extends Fragment {
        public static final String MENU_NUMBER = "menu_number";

        public MenuFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.activity_main, container, false);
            return rootView;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////   Inside Class Object   ////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private ConnDeviceListAdapter mDeviceListAdapter;
    private ListView DeviceList;
    /**
     * Scan callback for the pre-API 21 path. It hops to the UI thread before touching
     * mAdapterCompat, which backs a ListView.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (D) Log.i(TAG, "BluetoothAdapter call back");

                    // Wraps the raw advertisement in a ScanResultCompat so the compat adapter can
                    // treat it like an API 21 ScanResult.
                    ScanResultCompat result = new ScanResultCompat(device, ScanRecordCompat.parseFromBytes(scanRecord), rssi, SystemClock.elapsedRealtimeNanos());
                    mAdapterCompat.add(result);
                    mAdapterCompat.notifyDataSetChanged();
                }
            });
        }
    };

    ////////////////////////      GATT Events from BluetoothLeService       ////////////////////////
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Handles each GATT broadcast from BluetoothLeService on the main thread and dispatches by
        // action. ch picks both the mBuffer.Device slot and the service slot the event concerns.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            int ch = intent.getFlags() - 16; // channel index is carried in the intent flags
            // The flags are offset by 16, so flags 18 give channel 2.
            if (D) Log.i(TAG, "BroadcastReceiver action : " + action + "  ch : " + ch);

            switch (action) {
                case "com.example.bluetooth.le.ACTION_GATT_CONNECTED": {
                    if (D) Log.i(TAG, "conn Callback : " + String.format("%d", ch));
                    BluetoothDevice device;
                    // Move the device from the scan list to the connected list
                    if (mBuffer.Smart_Device_API21) {
                        // The device is the one the service connected on this channel. Its scan
                        // entry, found by address, is removed; a scan list built after a pause or
                        // a rescan may not hold it.
                        int pos = mAdapter.getPosition(mBuffer.Device[ch].Mac);
                        device = mBluetoothAdapter.getRemoteDevice(mBuffer.Device[ch].Mac);
                        if (pos >= 0) mAdapter.remove(pos);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        int pos = mAdapterCompat.getPosition(mBuffer.Device[ch].Mac);
                        device = mBluetoothAdapter.getRemoteDevice(mBuffer.Device[ch].Mac);
                        if (pos >= 0) mAdapterCompat.remove(pos);
                        mAdapterCompat.notifyDataSetChanged();
                    }
                    // addDevice skips a device already listed, so a repeated connected broadcast
                    // adds no second row.
                    mDeviceListAdapter.addDevice(device);
                    mDeviceListAdapter.notifyDataSetChanged();
                    progress_flag = true;
                    if (mBuffer.Smart_Device_Model == Struct.TABLET)
                        VarInit();
                }
                break;

                case "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED": {
                    // sharing_ch moves to the disconnected channel even when other meters stay. It
                    // is reset to 100 below only when none are left.
                    sharing_ch = ch;
                    if (D) Log.i(TAG, "screen_change : " + mBuffer.Device[ch].screen_change);
                    progress_flag = false;
                    if (!mLoggerSet.mUser_Disconn) { // disconnected by the device side
                        if (mBuffer.Device[ch].screen_change && mBuffer.Smart_Device_Model == Struct.TABLET)
                            ScreenClose();
                        // On a device-side loss, the pane closes if it showed this meter, the
                        // service slot is disconnected, the chart resets and the row is removed.
                        // This mirrors Disconnect_Process without the selection change.
                        mLoggerSet.mBluetoothLeService.disconnect(ch);
                        if (mBuffer.Smart_Device_Model == Struct.TABLET)
                            VarInit();
                        Toast.makeText(getApplicationContext(), R.string.msg_disconnect, Toast.LENGTH_SHORT).show();
                        List_Update(ch);
                        mBuffer.Device[ch].screen_change = false;
                    }
                    // Cleared on every disconnect, so a user disconnect marks only the one
                    // broadcast that follows it.
                    mLoggerSet.mUser_Disconn = false;
                    // With no meter left, the menu asks for one again.
                    if (mDeviceListAdapter.getCount() == 0)
                        sharing_ch = 100;
                }
                break;

                case "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED": {
                    sharing_ch = ch;
                    if (D) Log.i(TAG, "action gatt service ch : " + String.format("%d", ch));
                    // Once services are found, DataLoggerSet sets up the meter on channel ch and
                    // scanning stops; the scan dialog stays open.
                    mLoggerSet.displayGattServices(mLoggerSet.mBluetoothLeService.getSupportedGattServices(), ch);
                    scanLeDevice(false);
                }
                break;

                case "com.examplse.bluetooth.le.ACTION_DATA_AVAILABLE": {
                    // Only logged here.
                    if (D) Log.i(TAG, "ACTION_DATA_AVAILABLE ch : " + String.format("%d", ch));
                }
                break;

                case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE_MEAS": {
                    // BLECmdProcess parses the packet into mBuffer.Device[ch] first, so the chart
                    // and list below read the new values.
                    mBLECmd.Data_Receive_Process_WP_MEAS(ch);
                    // Each reading of the device open in the detail pane adds one chart point
                    // while it is logging.
                    if (mBuffer.Smart_Device_Model == Struct.TABLET && mBuffer.Device[ch].screen_change
                            && mBuffer.Device[ch].Start == 1 && mBuffer.Device[ch].RecCmd == Command.MEAS_RETURN)
                        ChartCall(mBuffer.Device[ch].DeviceType, mBuffer.Device[ch].Meas_Value, mBuffer.Device[ch].Gain, mBuffer.Device[ch].ACDC);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
                break;

                case "com.example.bluetooth.le.ACTION_DATA_AVAILABLE_LARGE": {
                    // Log-data packets for channel ch go to BLECmdProcess; no screen update
                    // follows here.
                    mBLECmd.Data_Receive_Process_WP_LOG(ch);
                }
                break;

                default:
                    break;
            }
        }
    };

    ////////////////////////      Delayed Messages       ////////////////////////
    public final Handler mHandler_MSG = new Handler() {
        // This handler is created on the main thread, so the delayed messages posted in this class
        // run there too.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Struct.MEAS_LOG_DATA_DOWN: { // read the log of the running table
                    // Uses LogNowTable.DataNo as the entry count. Meas_LogTable_Download_Process
                    // sent the table query 500 ms before this runs.
                    int mLogDataNum = mBuffer.Device[sharing_ch].LogNowTable.DataNo;
                    mBuffer.LogRecByte = 0;
                    // Same sizing as STORED_LOG_DATA_DOWN. For example, 50 entries are exactly 100
                    // bytes, so one packet and no extra packet.
                    mBuffer.LogRecPacket = (mLogDataNum * 2) / 100;
                    if (((mLogDataNum * 2) % 100) != 0)
                        mBuffer.LogRecPacket++;
                    mBuffer.LogRawData = new byte[mBuffer.LogRecPacket * 100];
                    mLoggerSet.BLE_Data_Send(Command.Log_Data_Meas_Query, 0, sharing_ch);
                }
                break;

                case Struct.STORED_LOG_DATA_DOWN: { // read the log of the first stored table
                    mBuffer.Select_Table_Index = 0;

                    int mLogDataNum = mBuffer.Device[sharing_ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo;
                    mBuffer.LogRecByte = 0;
                    // Two bytes per entry in 100-byte packets, rounded up. For example, 51 entries
                    // are 102 bytes: 1 packet plus 1 for the 2-byte remainder, giving a 200-byte
                    // buffer. LogRecByte restarts at 0 for the new transfer.
                    mBuffer.LogRecPacket = (mLogDataNum * 2) / 100;
                    if (((mLogDataNum * 2) % 100) != 0)
                        mBuffer.LogRecPacket++;
                    mBuffer.LogRawData = new byte[mBuffer.LogRecPacket * 100];

                    byte[] no = {0};
                    // This query carries a one-byte payload of 0, while MEAS_LOG_DATA_DOWN sends
                    // its query without one.
                    mLoggerSet.BLE_Data_Send(Command.Log_Data_Query, Command.Log_Data_Query_Size, no, sharing_ch); // Real Data acquisition
                }
                break;

                case Struct.LOG_CLEAR: { // Memory Clear
                    // Runs 3 seconds after MainCallBack LOG_CLEAR sent its log info query;
                    // EventProcess.setDeleteFile takes over from here.
                    progress.dismiss();
                    mEvent.setDeleteFile(MainActivity.this);
                }
                break;

                case Struct.BACK_KEY: { // back key timeout
                    m_close_flag = false;
                }
                break;

                case Struct.PROGRESS_ERR: { // connection timeout
                    if (D) Log.i(TAG, "Progress Bar Error Check  , progress_flag : " + progress_flag + "   sharing_ch : " + sharing_ch);
                    // progress_flag is set by ACTION_GATT_CONNECTED and by MainCallBack
                    // PROGRESS_DISMISS. Only when neither has arrived is the slot's GATT client
                    // closed and its address and GATT entry cleared, so the channel can be used
                    // again.
                    if (!progress_flag) {
                        if (mLoggerSet.mBluetoothLeService.mBluetoothGatt[sharing_ch] != null)
                            mLoggerSet.mBluetoothLeService.mBluetoothGatt[sharing_ch].close();
                        mLoggerSet.mBluetoothLeService.mBluetoothDeviceAddress[sharing_ch] = null;
                        mLoggerSet.mBluetoothLeService.mBluetoothGatt[sharing_ch] = null;
                        progress.dismiss();
                        Scan_Dialog.dismiss();
                        // The scan restarts with a new dialog, so another meter can be picked.
                        scanLeDevice(true);
                    }
                }
                break;

                case Struct.DOWNLOAD_BTN_CLICK: { // log download
                    // The spinner from MainCallBack ends before EventProcess starts the download
                    // for this device name and channel.
                    progress.dismiss();
                    // The device is looked up in the connected list by the address of sharing_ch's
                    // meter; MainCallBack set sharing_ch before posting.
                    BluetoothDevice device = mDeviceListAdapter.getDevice(mDeviceListAdapter.getPosition(mBuffer.Device[sharing_ch].Mac));
                    String deviceName = device.getName();
                    mEvent.setSelectDeviceLogStart(MainActivity.this, deviceName, sharing_ch);
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Backs the scan dialog on API 21 and later. It holds one entry per device address, keeps the
     * newest result for it, and retitles Scan_Dialog with the count on every add or remove.
     */
    private class ScanResultAdapter extends BaseAdapter {//inside class
        private ArrayList<ScanResult> mArrayList;
        private Context mContext;
        private LayoutInflater mInflater;

        ScanResultAdapter(Context context, LayoutInflater inflater) {
            mContext = context;
            mInflater = inflater;
            mArrayList = new ArrayList<>();
        }

        public ScanResult getDevice(int position) {
            return mArrayList.get(position);
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The address hash serves as the id, so an entry keeps its id when its result is
            // replaced.
            return mArrayList.get(position).getDevice().getAddress().hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_scan_device, null);
                viewHolder = new ViewHolder();
                viewHolder.mDeviceName = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ScanResult scan_result = mArrayList.get(position);
            String deviceName = scan_result.getDevice().getName();
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.mDeviceName.setText(deviceName);
            } else {
                viewHolder.mDeviceName.setText(R.string.unknown_device);
            }
            return view;
        }

        /**
         * Linear search by address that returns -1 when the address is absent; callers test for -1
         * before removing.
         */
        private int getPosition(String address) {
            int position = -1;
            for (int i = 0; i < mArrayList.size(); i++) {
                if (mArrayList.get(i).getDevice().getAddress().equals(address)) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        public void add(ScanResult result) {
            int position = getPosition(result.getDevice().getAddress());
            if (position >= 0) {
                mArrayList.set(position, result);
            } else {
                mArrayList.add(result);
            }
            Scan_Dialog.setTitle("Device " + mArrayList.size() + " Found");
        }

        public void clear() {
            mArrayList.clear();
        }

        /**
         * ch here is a list position, as returned by getPosition.
         */
        public void remove(int ch) {
            mArrayList.remove(ch);
            Scan_Dialog.setTitle("Device " + mArrayList.size() + " Found");
        }
    }


    /**
     * Behaves like ScanResultAdapter but serves the pre-API 21 path, holding the ScanResultCompat
     * entries built in mLeScanCallback.
     */
    private class ScanResultCompatAdapter extends BaseAdapter {//inside class
        private ArrayList<ScanResultCompat> mArrayList;
        private Context mContext;
        private LayoutInflater mInflater;

        ScanResultCompatAdapter(Context context, LayoutInflater inflater) {
            mContext = context;
            mInflater = inflater;
            mArrayList = new ArrayList<>();
        }

        public ScanResultCompat getDevice(int position) {
            return mArrayList.get(position);
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mArrayList.get(position).getDevice().getAddress().hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_scan_device, null);
                viewHolder = new ViewHolder();
                viewHolder.mDeviceName = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            ScanResultCompat scan_result = mArrayList.get(position);
            String deviceName = scan_result.getDevice().getName();
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.mDeviceName.setText(deviceName);
            } else {
                viewHolder.mDeviceName.setText(R.string.unknown_device);
            }
            return view;
        }

        private int getPosition(String address) {
            int position = -1;
            for (int i = 0; i < mArrayList.size(); i++) {
                if (mArrayList.get(i).getDevice().getAddress().equals(address)) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        public void add(ScanResultCompat result) {
            int position = getPosition(result.getDevice().getAddress());
            if (position >= 0) {
                mArrayList.set(position, result);
            } else {
                mArrayList.add(result);
            }
            Scan_Dialog.setTitle("Device " + mArrayList.size() + " Found");
        }

        public void clear() {
            mArrayList.clear();
        }

        public void remove(int ch) {
            mArrayList.remove(ch);
            Scan_Dialog.setTitle("Device " + mArrayList.size() + " Found");
        }
    }

    /**
     * Feeds each single or batched result to processResult. A failed scan is only logged, and the
     * dialog keeps its current list.
     */
    private class SampleScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (D) Log.i(TAG, "onScanFailed .errorCode=" + errorCode);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Drawer taps go straight to selectItem by row position.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * row is the list position. getChannel turns it into the channel whose mBuffer slot holds that
     * meter's address, because rows shift up when a meter leaves but channels do not.
     */
    AdapterView.OnItemClickListener DeviceListClickEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
            if (D) Log.i(TAG, "list click : " + row);
            BluetoothDevice device = null;
            int position = mDeviceListAdapter.getChannel(row); // the channel of the row's meter
            sharing_ch = position;
            // sharing_ch and DEVICE_SELECT_INDEX both follow the tapped row's meter.
            Struct.DEVICE_SELECT_INDEX = position; // Selected DeviceList Index

            if(mBuffer.Smart_Device_Model == Struct.TABLET) { // Device List Display
                device = mDeviceListAdapter.getDevice(row);
                // The pane is toggled only while the service still holds an address for the
                // channel, that is, while its connection slot is in use.
                if (mLoggerSet.mBluetoothLeService.mBluetoothDeviceAddress[position] != null) {
                    if (device == null) return;
                    // Opening a meter closes any open pane and clears screen_change on channels 0
                    // to 5, so this becomes the only channel marked. It then scales the chart,
                    // asks for the latest table and resets the chart. Tapping the open meter again
                    // just closes the pane.
                    if (!mBuffer.Device[position].screen_change) {
                        ScreenClose();
                        for (int index = 0; index < 6; index++)
                            mBuffer.Device[index].screen_change = false;
                        mBuffer.Device[position].screen_change = true;
                        ScreenOpen(position);
                        mBuffer.Table_Count = 0;
                        mLoggerSet.BLE_Data_Send(Command.Log_Latest_Table_Query, 0, position); //Table Information Request
                        Graph_inc = 0;
                        chart_move = false;
                        series.clear();
                        mEvent.setDetailRange(MainActivity.this); //Min,Max Range Setting
                    } else {
                        ScreenClose();
                        mBuffer.Device[position].screen_change = false;
                    }
                }
            }
            else{ // using on_click button at device view
                // On phones, a tap only selects the meter and asks for its latest table, followed
                // by two Utils.ms_delay calls.
                mLoggerSet.BLE_Data_Send(Command.Log_Latest_Table_Query, 0, sharing_ch); //Table Information Request
                Utils.ms_delay();
                Utils.ms_delay();
            }
            mDeviceListAdapter.notifyDataSetChanged();
        }
    };

    AdapterView.OnItemLongClickListener DeviceListLongClickEvent = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press drops the meter of that row; returning true keeps the tap listener from
            // also firing.
            Disconnect_Process(mDeviceListAdapter.getChannel(position));
            return true;
        }
    };

    AdapterView.OnItemClickListener ScanListClickEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            BluetoothDevice device = null;
            // When the connected list already holds DataBuffer.Max meters, MAX_CH_CONNECTED shows a
            // toast and no connection is attempted.
            if (mDeviceListAdapter.getCount() >= DataBuffer.Max) {
                MainCallBack(Struct.MAX_CH_CONNECTED, 0);
            } else {
                // The new connection takes the lowest free channel; the others keep theirs.
                sharing_ch = 0;
                // For example, with slots 0 and 2 in use and slot 1 free, the loop stops at 1.
                while (mLoggerSet.mBluetoothLeService.mBluetoothDeviceAddress[sharing_ch] != null)
                    sharing_ch++;
                if (mBuffer.Smart_Device_API21)
                    device = mAdapter.getDevice(position).getDevice();
                else
                    device = mAdapterCompat.getDevice(position).getDevice();

                progress.setTitle(null);
                progress.setMessage(getString(R.string.msg_connecting));
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setCancelable(false);
                progress.show();
                // Cleared here; it is set again by the connected broadcast or by MainCallBack
                // PROGRESS_DISMISS.
                progress_flag = false;
                // Connection watchdog. If neither the connected broadcast nor MainCallBack
                // PROGRESS_DISMISS sets progress_flag within 8 seconds, PROGRESS_ERR frees this slot
                // and restarts the scan.
                mHandler_MSG.sendEmptyMessageDelayed(Struct.PROGRESS_ERR, 8000);
                // The picked device comes from the active scan adapter by row, and its address is
                // connected on the chosen channel.
                ConnectDeviceView(sharing_ch, device.getAddress());
            }
        }
    };

    /**
     * Shared by the scan lists, which use only the name, and the connected list, which uses all
     * fields; the connected list's on/off button exists only on phones.
     */
    static class ViewHolder {
        TextView mDeviceName;
        TextView mDeviceBat;
        TextView mDeviceMeasData;
        TextView mDeviceUnit;
        Button mDeviceOnOff;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private class ConnDeviceListAdapter extends BaseAdapter {
        /**
         * Connected meters in connection order, one BluetoothDevice per row. Rows are tied to
         * channels through mBuffer.Device[ch].Mac, so each row's channel is looked up again on
         * every draw.
         */
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;

        public ConnDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflater = MainActivity.this.getLayoutInflater();
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Swaps the device at pos with the one in row 1, so it needs at least two rows.
         */
        public void swapPos(int pos) {
            BluetoothDevice s_temp = mLeDevices.get(pos);
            mLeDevices.set(pos, mLeDevices.get(1));
            mLeDevices.set(1, s_temp);
        }

        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        /** The row of the meter with this address, or -1. */
        public int getPosition(String address) {
            for (int i = 0; i < mLeDevices.size(); i++)
                if (mLeDevices.get(i).getAddress().equals(address)) return i;
            return -1;
        }

        /** The channel of the meter in this row: the lowest one that its address was stored for. */
        public int getChannel(int position) {
            // For example, with rows for meters on channels 2 and 0, row 0 tests channels 0, 1 and
            // 2 and returns 2.
            int ch = 0;
            while (!mLeDevices.get(position).getAddress().equals(mBuffer.Device[ch].Mac)) ch++;
            return ch;
        }

        public void remove(int ch) {
            // The row of channel ch's meter is removed. With no such row (a connection that failed
            // before it came up), the list is left alone.
            int row = getPosition(mBuffer.Device[ch].Mac);
            if (row >= 0)
                mLeDevices.remove(row);
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

       /**
        * Stores the new Start value and sends the start/stop command through EventProcess. It then
        * waits with two ms_delay calls and asks for the latest table with Table_Count zeroed.
        */
       public void setStartStop(int pos, int val) {
            mBuffer.Device[pos].Start = (byte)val;
            mEvent.StartStop_Set_Command(pos);
            Utils.ms_delay();
            Utils.ms_delay();
            mBuffer.Table_Count = 0;
            mLoggerSet.BLE_Data_Send(Command.Log_Latest_Table_Query, 0, pos); //Table Information Request
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public View getView(final int row, View view, ViewGroup parent) {
            // pos is the channel and row indexes mLeDevices; every mBuffer read in this view goes
            // through pos.
            final int pos = getChannel(row); // the channel of this row's meter
            ViewHolder viewHolder;
            final ViewHolder holder;
            String for_ = "";
            String unit_ = "";

            if (view == null) {
                    view = mInflater.inflate(R.layout.listitem_device, null);
                    viewHolder = new ViewHolder();
                    viewHolder.mDeviceName = view.findViewById(R.id.device_name);
                    viewHolder.mDeviceBat = view.findViewById(R.id.device_bat);
                    viewHolder.mDeviceMeasData = view.findViewById(R.id.device_value);
                    viewHolder.mDeviceUnit = view.findViewById(R.id.device_unit);
                    if(mBuffer.Smart_Device_Model == Struct.PHONE)
                        viewHolder.mDeviceOnOff = view.findViewById(R.id.button_onoff);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                BluetoothDevice device = mLeDevices.get(row);
                final String deviceName = device.getName();
                if (deviceName != null && deviceName.length() > 0) {
                    viewHolder.mDeviceName.setText(deviceName);
                } else {
                    viewHolder.mDeviceName.setText(R.string.unknown_device);
                }

                //connect list작성, meas value작성
                if (Struct.DEVICE_SELECT_INDEX == pos) {
                    // The row of the selected channel is drawn grey and every other row
                    // transparent.
                    view.setBackgroundColor(0xFFCCCCCC);
                } else {
                    view.setBackgroundColor(0);
                }

                // Values show only while the meter logs, with Start 1. Otherwise value and unit
                // are blanked, but the battery keeps its last text.
                if (mBuffer.Device[pos].Start == 1) {
                    switch (mBuffer.Device[pos].DeviceType) {
                        case TYPE_VOLT: { // Voltages
                            if (mBuffer.Device[pos].ACDC == DC) {
                                unit_ = " VDC";
                                switch (mBuffer.Device[pos].Gain) {
                                    case GAIN_VOLT4: { // DC 4V
                                        // Decimals shrink as the range grows. DC 4 V keeps three,
                                        // so 1.23456 shows as 1.235, while DC 400 V keeps one.
                                        for_ = "%3.3f";
                                    }
                                    break;
                                    case GAIN_VOLT40: { // DC 40V
                                        for_ = "%3.2f";
                                    }
                                    break;
                                    case GAIN_VOLT270_400: {  // DC 400V
                                        for_ = "%3.1f";
                                    }
                                    break;
                                    case GAIN_AUTO: {
                                        // With auto gain, the format follows OpGain instead of
                                        // Gain.
                                        switch (mBuffer.Device[pos].OpGain) {
                                            case GAIN_VOLT4: {
                                                for_ = "%3.3f";
                                            }
                                            break;
                                            case GAIN_VOLT40: {
                                                for_ = "%3.2f";
                                            }
                                            break;
                                            case GAIN_VOLT270_400: {
                                                for_ = "%3.1f";
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } // DC Mode
                            else { // AC Mode
                                // AC formats keep one decimal fewer than DC at the same gain, down
                                // to none for the 270 V range.
                                unit_ = " VAC";
                                switch (mBuffer.Device[pos].Gain) {
                                    case GAIN_VOLT4: { // AC 4v
                                        for_ = "%3.2f";
                                    }
                                    break;
                                    case GAIN_VOLT40: { // AC 40V
                                        for_ = "%3.1f";
                                    }
                                    break;
                                    case GAIN_VOLT270_400: {  // AC 270V
                                        for_ = "%3.0f";
                                    }
                                    break;
                                    case GAIN_AUTO: {
                                        switch (mBuffer.Device[pos].OpGain) {
                                            case GAIN_VOLT4: {
                                                for_ = "%3.2f";
                                            }
                                            break;
                                            case GAIN_VOLT40: {
                                                for_ = "%3.1f";
                                            }
                                            break;
                                            case GAIN_VOLT270_400: {
                                                for_ = "%3.0f";
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } // AC Mode
                        }
                        break;

                        case TYPE_CURR_400mA: { // 400mAAC, 400mADC
                            if (mBuffer.Device[pos].ACDC == DC) {
                                unit_ = " mADC";
                                for_ = "%3.1f";
                            } else {
                                unit_ = " mAAC";
                                for_ = "%3.0f";
                            }
                        }
                        break;

                        case TYPE_CURR_10A: { // Current 10A
                            if (mBuffer.Device[pos].ACDC == DC) {
                                unit_ = " ADC";
                                for_ = "%3.2f";
                            } else {
                                unit_ = " AAC";
                                for_ = "%3.1f";
                            }
                        }
                        break;

                        default:
                            break;
                    }
                    // If no case matched the type or gain, for_ stays empty and so does the value
                    // text.
                    viewHolder.mDeviceMeasData.setText(String.format(for_, mBuffer.Device[pos].Meas_Value));
                    viewHolder.mDeviceUnit.setText(unit_);
                    viewHolder.mDeviceBat.setText(String.format("%d", mBuffer.Device[pos].Bat_Percent) + "%");
                } else {
                    viewHolder.mDeviceMeasData.setText("");
                    viewHolder.mDeviceUnit.setText("");
               }

               if(mBuffer.Smart_Device_Model == Struct.TABLET) { // Tablet
                   if(mBuffer.Device[pos].screen_change) {
                       if (D) Log.i(TAG, "Detail View : " + pos);
                       String[] name = mEvent.getLatestLog(pos); // For NULL exception handling
                       // Shows the latest log name and time when EventProcess returns a name and
                       // the first received byte is not 0x09. A name containing "0-" shows the
                       // no-data text instead.
                       if (name[0] != null && mBuffer.Device[pos].RecData[0] != 0x09) {
                           if (name[0].contains("0-"))
                               mLatestLogName.setText(R.string.no_data1);
                           else {
                               mLatestLogName.setText(name[0]);
                               mLatestLogDateTime.setText(name[1]);
                           }
                       } else {
                           mLatestLogName.setText("No Data");
                           mLatestLogDateTime.setText("No Data");
                       }
                       if (mBuffer.Device[pos].Start == 1)
                           mDeviceOnoff.setBackgroundResource(R.drawable.sw_on);
                       else
                           mDeviceOnoff.setBackgroundResource(R.drawable.sw_off);

                       holder = viewHolder;
                       // This listener acts on sharing_ch, the meter open in the pane, not on the
                       // row being drawn. It is set again each time that row is drawn.
                       mDeviceOnoff.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               if (mBuffer.Device[sharing_ch].Start == 0) {
                                   mDeviceOnoff.setBackgroundResource(R.drawable.sw_on);
                                   setStartStop(sharing_ch, 1);
                               } else {
                                   mDeviceOnoff.setBackgroundResource(R.drawable.sw_off);
                                   setStartStop(sharing_ch, 0);
                                   holder.mDeviceMeasData.setText("");
                               }
                               mEvent.setDetailRange(MainActivity.this); //Min,Max Range Setting
                           }
                       });
                   }
               } // Tab Mode
               else { // Phone
                   holder = viewHolder;
                   //onoff btn setting
                   viewHolder.mDeviceOnOff.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if (mBuffer.Device[pos].Start == 0) { // OFF BUTTON
                               holder.mDeviceOnOff.setBackgroundResource(R.drawable.sw_on);
                               setStartStop(pos, 1);
                           } else {
                               holder.mDeviceMeasData.setText("");
                               holder.mDeviceUnit.setText("");
                               holder.mDeviceBat.setText("");
                               holder.mDeviceOnOff.setBackgroundResource(R.drawable.sw_off);
                               setStartStop(pos, 0);
                           }
                       }
                   });
                   // Switch is a one-shot flag raised by MainCallBack START_STOP. It is cleared on the
                   // first draw, which refreshes the button image.
                   if (mBuffer.Device[pos].Switch){
                       mBuffer.Device[pos].Switch = false;
                       if (mBuffer.Device[pos].Start == 1)
                           viewHolder.mDeviceOnOff.setBackgroundResource(R.drawable.sw_on);
                       else {
                           viewHolder.mDeviceMeasData.setText("");
                           viewHolder.mDeviceBat.setText("");
                           viewHolder.mDeviceOnOff.setBackgroundResource(R.drawable.sw_off);
                       }
                   }
               }
               return view;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ///////Animation Listener
    private class SlidingPageAnimationListener implements Animation.AnimationListener {

        /**
         * All three callbacks do nothing, so ScreenOpen and ScreenClose set visibility themselves.
         */
        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////// Side Menu List Object //////////
    class MenuListAdapter extends ArrayAdapter<MenuList> {

        Context mContext = null;
        ArrayList<MenuList> list = null;
        int mLayout;

        public MenuListAdapter(Context context, int textViewResourceId,  ArrayList<MenuList> objects) {
            super(context, textViewResourceId, objects);
            mContext = context;
            list = objects;
            mLayout = textViewResourceId;
        }

        @Override
        public int getCount() {
            // Counts the activity's mList, the same list passed in as objects, so both refer to
            // the same rows.
            return mList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int nPosition, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.drawer_list_item, null);

                // The holder is stored as the tag only when a row view is first inflated.
                MenuListView listViewItem = new MenuListView(view);
                view.setTag(listViewItem);
            }

            // Setting ListView Menu Item
            MenuList mList = list.get(nPosition);
            // This local mList is a single row and hides the field of the same name.
            if (mList != null) {
                TextView tv = view.findViewById(R.id.textMenu);

                if (tv != null) {
                    tv.setText(mList.getMenu());
                }

                ImageView menu_img = view.findViewById(R.id.menuIcon);
                // Icons are chosen by position, so the order of adds in onCreate must match the
                // Struct.MENU_* values. The measured-table icon is set only on phones, where that
                // row exists.
                switch (nPosition) {
                    case Struct.MENU_DEVICE_INFO:
                        menu_img.setImageResource(R.drawable.ic_menu_info);
                        break;
                    case Struct.MENU_CONFIG:
                        menu_img.setImageResource(R.drawable.ic_menu_config);
                        break;
                    case Struct.MENU_LOG_DOWN:
                        menu_img.setImageResource(R.drawable.ic_menu_down);
                        break;
                    case Struct.MENU_LOG_CLEAR:
                        menu_img.setImageResource(R.drawable.ic_menu_clear);
                        break;
                    case Struct.MENU_DATA_LOAD:
                        menu_img.setImageResource(R.drawable.ic_menu_open);
                        break;
                    case Struct.MENU_MEAS_DATA_LOAD:
                        if(mBuffer.Smart_Device_Model == Struct.PHONE)
                            menu_img.setImageResource(R.drawable.ic_menu_save);
                        break;
                }
            }
            return view;
        }
    }

    /////////// Side Menu List Inside Class
    private class MenuListView {

        /**
         * Row holder that looks up its icon and title views on first request and caches them.
         */
        View m_view = null;
        ImageView icon = null;
        TextView title = null;

        public MenuListView(View view) {
            m_view = view;
        }

        public ImageView GetIconView() {
            if (icon == null) {
                icon = m_view.findViewById(R.id.menuIcon);
            }
            return icon;
        }

        public TextView GetTitleView() {
            if (title == null) {
                title = m_view.findViewById(R.id.textMenu);
            }
            return title;
        }

    }

}
