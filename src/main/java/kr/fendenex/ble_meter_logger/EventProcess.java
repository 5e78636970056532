/*
 * Drives the dialogs and spinners through which the user configures a BLE meter, renames it and
 * its log tables, enters or changes its password, opens saved log files, and downloads or deletes
 * log tables stored on the device. State is shared through static fields: the DataBuffer whose
 * Device[] records hold each channel's settings, the DataLoggerSet that sends commands, the
 * EventListener, and sharing_ch, which most dialogs index after calling mlistener.SharingCh().
 * setBuffer must run before anything else, because every dialog and adapter reads mBuffer,
 * mLoggerSet, mlistener or mContext. User choices are first written into Device[ch] fields, then
 * packed into SendCmd by the *_Command methods and sent with BLE_Data_Send, often with
 * Utils.ms_delay pauses between sends. Three inner adapters render the saved-file list, the table
 * list with info and download buttons, and the table list with rows marked for deletion.
 */
package kr.fendenex.ble_meter_logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * One instance keeps the dialog, layout and adapter it built most recently. A new list dialog
 * replaces these references, and mFileArr is reused by all three list dialogs.
 */
public class EventProcess {

	/**
	 * Gates the single debug log in LogClearListClickEvent; the other Log.d calls in this class
	 * are not gated by it.
	 */
	private static final boolean D = true;
	private static final String TAG = "Event";

	/**
	 * Static, so every EventProcess instance shares the logger set by the latest setBuffer call.
	 */
	public static DataLoggerSet mLoggerSet;
	/**
	 * Static and shared like mLoggerSet. Device[] is indexed by channel, and Table_No,
	 * Select_Table_Index and the LogRec* fields describe the table list and the current download.
	 */
	public static DataBuffer mBuffer;
	// FileLoad & Write
	private FileManager mFileManager = new FileManager();
	/**
	 * Rows of whichever list dialog was opened last: file names from FileManager.File_List in
	 * getLogDataLoad, or numbered table labels in setSelectDeviceLogStart and setDeleteFile.
	 * LogDownListClickEvent indexes it by the clicked position, so its order must match the order
	 * the rows were added to the adapter.
	 */
	private String[] mFileArr;

	/**
	 * Static, so the listener from the latest setBuffer call receives SharingCh and MainCallBack
	 * calls from every instance.
	 */
	private static EventListener mlistener;
	/**
	 * Holds the dialog built by setSetting. setChangeName dismisses it after sending NAME_SET.
	 * setChangePassWord dismisses it and then calls setSetting again, so the settings dialog is
	 * rebuilt with the new password.
	 */
	private AlertDialog mSetting_Dialog;
	/**
	 * Shared by the file-load and table-download dialogs; opening either one overwrites the
	 * reference to the other.
	 */
	private AlertDialog mItem_Dialog;
	/**
	 * Kept so the confirm dialogs in setDeleteFile can dismiss the list dialog after a clear-all,
	 * or after a cancel.
	 */
	private AlertDialog mItem_Clear_Dialog;

	/**
	 * Data-point count of the table chosen for download, copied from LogTableInfor[...].DataNo in
	 * the download button handler and used to size the receive buffer.
	 */
	private int mLogDataNum = 0;

	/**
	 * One flag per table row, where 1 means the row is marked for deletion. LogClearListClickEvent
	 * toggles it, ItemSelListAdapter shades marked rows, and the selective-delete confirm sends
	 * all eight flags and then resets them to 0.
	 */
	private int[] mDeleteFileArr = new int[8]; // Table Size

	// Arraylist Adapter
	private ItemListAdapter mItemListAdapter;
	/**
	 * Built fresh by each setSelectDeviceLogStart call. Its rows carry the info and download
	 * buttons, which act on table index pos of device sharing_ch.
	 */
	private DownListAdapter mDownloadAdapter;
	/**
	 * Built fresh by each setDeleteFile call. Its getView reads mDeleteFileArr, so a row's shading
	 * follows its flag.
	 */
	private ItemSelListAdapter mItemClearListAdapter;

	// Linear
	private LinearLayout mlinear;
	/**
	 * A separate layout field from mlinear, so the delete dialog's view does not replace the one
	 * used by the load and download dialogs.
	 */
	private LinearLayout mlinear_sel;

	// list
	private ListView mItemList;
	private ListView mDownloadList;
	private ListView mItemClearList;

	/**
	 * All three adapters cast this to Activity to get a LayoutInflater, so setBuffer must be
	 * passed an Activity before any list dialog opens.
	 */
	private Context mContext;

	/**
	 * Channel index used by the password, range, table-listing and download code as a direct index
	 * into mBuffer.Device. Methods call mlistener.SharingCh() before reading it.
	 */
	public static int sharing_ch = 111111;

	// File List Click Events
	AdapterView.OnItemClickListener LogDownListClickEvent = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView,
				int position, long id) {
			// Sets the path first, so that the callback's handler can read the chosen file through
			// getLogData, getLogData_DeviceType and getFileName.
			mFileManager.setFilePath(mFileArr[position]);

			// DATA_LOAD_VIEW tells the main screen to load the file just selected. position is passed
			// along unchanged.
			mlistener.MainCallBack(Struct.DATA_LOAD_VIEW, position); // Load Callback
		}
	};

	// Table List Delete Click Events
	AdapterView.OnItemClickListener LogClearListClickEvent = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View clickedView,
				int position, long id) {

			if (D)
				Log.d(TAG, "LOG DELETE CLICK EVENT : " + position);

			// Each tap flips the flag for that row. Tapping a row twice leaves it unmarked, and
			// the flags are not sent until the 삭제 confirm.
			if (mDeleteFileArr[position] == 0) {
				mDeleteFileArr[position] = 1;
			} else {
				mDeleteFileArr[position] = 0;
			}
			// Makes the list call getView again, so ItemSelListAdapter redraws the row's
			// background from the flag that was just flipped.
			mItemClearListAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * Must be called before any other method here. The buffer, logger and listener go into static
	 * fields, so a later call on any instance replaces them for all instances.
	 */
	public void setBuffer(DataBuffer buff, DataLoggerSet LoggerSet,
			EventListener listener, Context context) {
		mBuffer = buff;
		mLoggerSet = LoggerSet;
		mlistener = listener;
		mContext = context;
	}

	/**
	 * Asks for a new name for log table tIndex on channel ch. It sends Log_Table_Name_Set with the
	 * payload [tIndex, name bytes...]. For example, tIndex 2 with the name "ABC" gives
	 * {2,'A','B','C'} and a length of 4. Names longer than 16 characters show a toast and open the
	 * dialog again.
	 */
	public void setChangeTableName(final Context context, final int ch,
			final int tIndex) {
		final LinearLayout linear = (LinearLayout) View.inflate(context,
				R.layout.order, null);

		new AlertDialog.Builder(context)
				.setTitle("change table name")
				.setView(linear)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						EditText name = linear
								.findViewById(R.id.probe_device);

						// The 16-character limit keeps the payload at most 17 bytes, and keeps the
						// (byte) length cast below unchanged.
						if (name.length() <= 16) {

							// One extra byte at index 0 for the table index. A length of at most
							// 16 survives the byte cast, so the array has name.length()+1 slots.
							byte[] buffer = new byte[(byte) (name.length()) + 1];
							// Write position, starting just after the index byte. After the loop
							// it equals the buffer length and is passed as the send length.
							byte add = 1;

							buffer[0] = (byte) tIndex;

							for (int i = 0; i < name.length(); i++) {
								// Each char is cast to byte, keeping only its low eight bits.
								buffer[(add++)] = ((byte) name.getText().charAt(
										i));
							}
							// Log_Table_Name_Set carries the table rename. After the three pauses,
							// Log_Info_Query follows with an empty payload.
							mLoggerSet.BLE_Data_Send(Command.Log_Table_Name_Set, add, buffer, ch);
							Utils.ms_delay();
							Utils.ms_delay();
							Utils.ms_delay();

							mLoggerSet.BLE_Data_Send(Command.Log_Info_Query, 0, ch);

						} else {
							Toast.makeText(context, R.string.tablename_input,
									Toast.LENGTH_SHORT).show();
							// The positive button has already closed this dialog, so a new one is
							// opened for another try, and the same context, channel and table are
							// kept.
							setChangeTableName(context, ch, tIndex);
						}

					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Runs the password handshake when a response flag is pending, then, on tablets, binds the
	 * ACDC and Gain spinners in the activity layout. When a password is required, enabled on the
	 * device and not yet accepted, a password dialog opens. Otherwise OPERATION_QUERY is sent
	 * after three pauses. On a later call after PassWord_Dialog_View set Pass_ISOK_Flag, it either
	 * clears both flags and queries, or shows an error toast.
	 */
	public void setDetailRange(final Context context) {

		mlistener.SharingCh();
		// Cleared at once, so the handshake below runs only once each time Pass_Rec_Flag is set.
		if (Struct.Pass_Rec_Flag) {
			Struct.Pass_Rec_Flag = false;

			if (Struct.Pass_Demand_Flag) {
				// Each of the three paths that does not need a password sends the same
				// OPERATION_QUERY after three pauses.
				if (mBuffer.Device[sharing_ch].PassWord_Enable == 1) {
					if (mBuffer.Device[sharing_ch].PassWord_ISOK == 0) {
						PassWord_Dialog_View(context);
					} else {
						Utils.ms_delay();
						Utils.ms_delay();
						Utils.ms_delay();
						Operation_Query_Command(sharing_ch);
					}
				} else {
					Utils.ms_delay();
					Utils.ms_delay();
					Utils.ms_delay();
					Operation_Query_Command(sharing_ch);
				}
			} else {
				Utils.ms_delay();
				Utils.ms_delay();
				Utils.ms_delay();
				Operation_Query_Command(sharing_ch);
			}

			// Nested inside the Pass_Rec_Flag block, so the password result is only checked on a
			// call that also has a pending response.
			if (Struct.Pass_ISOK_Flag) {

				// PassWord_ISOK is read from the device record. Only 1 counts as accepted; any
				// other value leaves both flags set and shows the toast.
				if (mBuffer.Device[sharing_ch].PassWord_ISOK == 1) {
					Struct.Pass_Demand_Flag = false;
					Struct.Pass_ISOK_Flag = false;
					Utils.ms_delay();
					Utils.ms_delay();
					Utils.ms_delay();

					Operation_Query_Command(sharing_ch);
				} else {
					Toast.makeText(context, "PassWord incorrect",
							Toast.LENGTH_SHORT).show();

				}
			}
		}

		// On a tablet the spinners are in the activity's own layout (found through ((Activity)
		// context).findViewById), so context must be the Activity showing them. Phones get them
		// inside setSetting's dialog instead.
		if (mBuffer.Smart_Device_Model == Struct.TABLET) {

			final Spinner spinner_ACDC_OP = ((Activity) context)
					.findViewById(R.id.spinner_gain_acdc);
			ArrayAdapter<CharSequence> adapter_acdc_op = ArrayAdapter
					.createFromResource(context, R.array.acdc_array,
							R.layout.spinner_text);
			adapter_acdc_op.setDropDownViewResource(R.layout.spinner_text);
			spinner_ACDC_OP.setAdapter(adapter_acdc_op);

			final Spinner spinner_Gain_OP = ((Activity) context)
					.findViewById(R.id.spinner_gain);
			ArrayAdapter<CharSequence> adapter_gain_op = ArrayAdapter
					.createFromResource(context, R.array.gain_array,
							R.layout.spinner_text);
			adapter_gain_op.setDropDownViewResource(R.layout.spinner_text);
			spinner_Gain_OP.setAdapter(adapter_gain_op);

			// The stored ACDC value is used directly as the spinner position: 0 for DC and 1 for
			// AC, matching the case labels in the listener below.
			spinner_ACDC_OP.setSelection(mBuffer.Device[sharing_ch].ACDC);
			
			// Any DeviceType above 0 hides the gain spinner. INVISIBLE still keeps its space in
			// the layout.
			if(mBuffer.Device[sharing_ch].DeviceType > 0)
			{
				spinner_Gain_OP.setVisibility(View.INVISIBLE);
			}
			else
			{
				spinner_Gain_OP.setVisibility(View.VISIBLE);
			}
			
			// While Start is 1, both spinners are disabled, so ACDC and Gain cannot change. Start
			// is the same field StartStop_Set_Command sends.
			if (mBuffer.Device[sharing_ch].Start == 1) {
				spinner_ACDC_OP.setEnabled(false);
				spinner_Gain_OP.setEnabled(false);
			} else {
				spinner_ACDC_OP.setEnabled(true);
				spinner_Gain_OP.setEnabled(true);
			}

			spinner_ACDC_OP
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The gain list depends on the mode: DC shows dc_gain_array and AC
							// shows ac_gain_array. After the adapter is swapped, the selection is
							// set again from the stored Gain.
							switch (position) {
							case 0: // DC
							{
								ArrayAdapter<CharSequence> adapter_DCgain_op = ArrayAdapter
										.createFromResource(context,
												R.array.dc_gain_array,
												R.layout.spinner_text);
								adapter_DCgain_op
										.setDropDownViewResource(R.layout.spinner_text);
								spinner_Gain_OP.setAdapter(adapter_DCgain_op);
								break;
							}
							case 1: // AC
							{
								ArrayAdapter<CharSequence> adapter_ACgain_op = ArrayAdapter
										.createFromResource(context,
												R.array.ac_gain_array,
												R.layout.spinner_text);
								adapter_ACgain_op
										.setDropDownViewResource(R.layout.spinner_text);
								spinner_Gain_OP.setAdapter(adapter_ACgain_op);
								break;
							}
							}

							// Gain code to spinner position: 0→1, 1→2, 2→3 and 3→0. For example, a
							// stored Gain of 3 selects position 0. Other codes leave the selection
							// untouched.
							switch (mBuffer.Device[sharing_ch].Gain) {
							case 0:
								spinner_Gain_OP.setSelection(1);
								break;
							case 1:
								spinner_Gain_OP.setSelection(2);
								break;
							case 2:
								spinner_Gain_OP.setSelection(3);
								break;
							case 3:
								spinner_Gain_OP.setSelection(0);
								break;
							}

							// Every ACDC selection is stored and sent immediately as
							// OPERATION_SET, together with the current Gain.
							mBuffer.Device[sharing_ch].ACDC = position;
							Operation_Set_Command(sharing_ch);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});

			spinner_Gain_OP
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							// Reads both spinners rather than only the position argument, so each
							// gain change also resends the current AC/DC choice.
							int Item_Gain = spinner_Gain_OP
									.getSelectedItemPosition();
							int ACDC = spinner_ACDC_OP
									.getSelectedItemPosition();
							int Gain = 0;

							// Spinner position and device Gain code are offset by one with
							// wraparound: positions 0,1,2,3 map to Gain 3,0,1,2. The Gain switch in
							// the ACDC listener above is the inverse mapping, and the two must be
							// changed together.
							switch (Item_Gain) {
							case 0:
								Gain = 3;
								break;
							case 1:
								Gain = 0;
								break;
							case 2:
								Gain = 1;
								break;
							case 3:
								Gain = 2;
								break;
							}

							// Both fields are written before Operation_Set_Command, because it
							// packs them from Device[sharing_ch] into SendCmd.
							mBuffer.Device[sharing_ch].ACDC = ACDC;
							mBuffer.Device[sharing_ch].Gain = Gain;
							Operation_Set_Command(sharing_ch);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});

		}
	}

	/**
	 * Opens a rename dialog filled with the current name of device DEVICE_SELECT_INDEX, not
	 * sharing_ch. Names of 16 characters or fewer are sent as NAME_SET, and longer names show a
	 * toast and open the dialog again.
	 */
	public void setChangeName(final Context context) {

		mlistener.SharingCh();

		final LinearLayout linear = (LinearLayout) View.inflate(context,
				R.layout.order, null);

		EditText device_name = linear
				.findViewById(R.id.probe_device);
		device_name
				.setText(mBuffer.Device[Struct.DEVICE_SELECT_INDEX].Name);
		// Puts the cursor after the existing name, so typing appends to it.
		device_name.setSelection(device_name.length());

		new AlertDialog.Builder(context)
				.setTitle("Change BLE Meter Name")
				.setView(linear)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						EditText name = linear
								.findViewById(R.id.probe_device);

						if (name.length() <= 16) {
							// No leading index byte here: NAME_SET takes the bare name, with its
							// length as the length argument.
							byte[] buffer = new byte[(byte) (name.length())];

							for (int i = 0; i < name.length(); i++) {
								// Each char is cast to byte, keeping only its low eight bits.
								buffer[(i)] = ((byte) name.getText().charAt(i));
							}
							mLoggerSet.BLE_Data_Send(Command.NAME_SET,
									(byte) (name.length()), buffer,
									Struct.DEVICE_SELECT_INDEX);
							// Closes the settings dialog without rebuilding it, unlike
							// setChangePassWord, which reopens setSetting.
							mSetting_Dialog.dismiss();
						} else {
							Toast.makeText(context, R.string.devicename_input,
									Toast.LENGTH_SHORT).show();
							setChangeName(context);
						}

					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Accepts exactly four characters and stores them in the PassWord bytes of device
	 * DEVICE_SELECT_INDEX in memory only. Nothing is sent here. The settings dialog is rebuilt, so
	 * its button shows the new value, and CONFIG_SET sends it when that dialog's OK is pressed.
	 */
	public void setChangePassWord(final Context context) {
		mlistener.SharingCh();

		final LinearLayout linear = (LinearLayout) View.inflate(context,
				R.layout.dialog_password, null);

		new AlertDialog.Builder(context)
				.setTitle("Change PassWord")
				.setView(linear)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						EditText name = linear
								.findViewById(R.id.device_password);
						// Any length other than 4, including 0, is rejected with a toast and a new
						// dialog.
						if (name.length() == 4) {
							for (int i = 0; i < 4; i++) {
								mBuffer.Device[Struct.DEVICE_SELECT_INDEX].PassWord[i] = ((byte) name
										.getText().charAt(i));
							}
							mSetting_Dialog.dismiss();
							// Rebuilding the dialog makes setSetting convert PassWord to
							// PassWord_str again, so the password button shows the new four
							// characters.
							setSetting(context, Struct.DEVICE_SELECT_INDEX);

						} else {
							Toast.makeText(context, R.string.Password_input,
									Toast.LENGTH_SHORT).show();
							setChangePassWord(context);
						}

					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	/**
	 * Lists the file names from FileManager.File_List in a dialog. Tapping one goes through
	 * LogDownListClickEvent, which selects that file and reports DATA_LOAD_VIEW to the main
	 * screen.
	 */
	public void getLogDataLoad(Context context) { // 안드로이드 폰에 저장된 파일 Load

		mFileArr = mFileManager.File_List();

		mlinear = (LinearLayout) View.inflate(context, R.layout.dialog_item,
				null);

		mItemList = mlinear.findViewById(R.id.dialog_item_list);
		mItemListAdapter = new ItemListAdapter();
		mItemList.setAdapter(mItemListAdapter);
		mItemList.setOnItemClickListener(LogDownListClickEvent);

		mItem_Dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.save_data_load)
				.setView(mlinear)
				.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

		// The rows are added in mFileArr order, so a list position equals the mFileArr index that
		// LogDownListClickEvent reads.
		for (int i = 0; i < mFileArr.length; i++) {
			mItemListAdapter.addItem(mFileArr[i]);
		}

		WindowManager.LayoutParams params = mItem_Dialog.getWindow()
				.getAttributes();

		mItem_Dialog.getWindow().setAttributes(params);

	}

	/**
	 * Reads from the path last given to setFilePath, so it belongs after a file is picked in
	 * LogDownListClickEvent.
	 */
	public int getLogData_DeviceType() {

		return mFileManager.File_Read_DeviceType();
	}

	/**
	 * Reads from the same selected path as getLogData_DeviceType, so it also belongs after a file
	 * has been picked.
	 */
	public float[] getLogData() {

		return mFileManager.File_Read();
	}

	/**
	 * Returns FileManager's name for the currently selected file path.
	 */
	public String getFileName() {

		return mFileManager.getFileName();
	}

	/**
	 * Shows the tables of device sharing_ch with info and download buttons. str becomes
	 * FileManager's path, so a following download is tied to it. Each row reads "n. Name" + five
	 * spaces + DateTimeName_str, numbered from 1. For example, table index 0 named T1 starts with
	 * "1. T1". The ch parameter is not read.
	 */
	public void setSelectDeviceLogStart(Context context, String str, int ch) {

		mlistener.SharingCh();

		mFileManager.setFilePath(str);
		// Table_No sets the row count. Each index up to Table_No-1 must exist in
		// Device[sharing_ch].LogTableInfor.
		String[] table_name = new String[mBuffer.Table_No];

		for (int i = 0; i < mBuffer.Table_No; i++) {

			table_name[i] = String.format("%d", i + 1) + ". "
					+ mBuffer.Device[sharing_ch].LogTableInfor[i].Name;
			table_name[i] = table_name[i] + "     "
					+ mBuffer.Device[sharing_ch].LogTableInfor[i].DateTimeName_str;
		}

		mFileArr = table_name;

		mlinear = (LinearLayout) View.inflate(context, R.layout.dialog_item,
				null);

		mDownloadList = mlinear.findViewById(R.id.dialog_item_list);
		mDownloadAdapter = new DownListAdapter();
		mDownloadList.setAdapter(mDownloadAdapter);

		mItem_Dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.device_data_down)
				.setView(mlinear)
				.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();

		for (int i = 0; i < mFileArr.length; i++) {
			mDownloadAdapter.addItem(mFileArr[i]);
		}

		WindowManager.LayoutParams params = mItem_Dialog.getWindow()
				.getAttributes();

		mItem_Dialog.getWindow().setAttributes(params);

	}

	/**
	 * Builds the settings dialog for channel ch from its Device[ch] values. On phones the ACDC and
	 * Gain spinners are in this dialog and only update memory. OK writes the interval, minimum log
	 * time, advertising mode and password flag back, then sends CONFIG_SET, OPERATION_SET (phone
	 * only) and OPERATION_QUERY, with pauses between them.
	 */
	public void setSetting(final Context context, final int ch) {

		LinearLayout linear = (LinearLayout) View.inflate(context,
				R.layout.dialog_setting, null);

		final Button button_device_name = linear
				.findViewById(R.id.button_device_name);
		button_device_name.setText(mBuffer.Device[ch].Name);

		// Spinner : ACDC, Gain 설정
		if (mBuffer.Smart_Device_Model == Struct.PHONE) {
			final Spinner spinner_ACDC_OP = linear
					.findViewById(R.id.spinner_acdc_sel);
			ArrayAdapter<CharSequence> adapter_acdc_op = ArrayAdapter
					.createFromResource(context, R.array.acdc_array,
							android.R.layout.simple_spinner_item);
			adapter_acdc_op
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_ACDC_OP.setAdapter(adapter_acdc_op);

			final Spinner spinner_Gain_OP = linear
					.findViewById(R.id.spinner_gain_logsetup);
			ArrayAdapter<CharSequence> adapter_gain_op = ArrayAdapter
					.createFromResource(context, R.array.gain_array,
							android.R.layout.simple_spinner_item);
			adapter_gain_op
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_Gain_OP.setAdapter(adapter_gain_op);

			// The layout is inflated fresh on each call, so when DeviceType is 0 the spinner keeps
			// its layout default visibility.
			if(mBuffer.Device[ch].DeviceType > 0)
			{
				spinner_Gain_OP.setVisibility(View.INVISIBLE);
			}
			
			// Any ACDC value other than 0 or 1 leaves the spinner at its initial position.
			switch (mBuffer.Device[ch].ACDC) {
			case 0:
				spinner_ACDC_OP.setSelection(0);
				break; // DC
			case 1:
				spinner_ACDC_OP.setSelection(1);
				break; // AC
			}

			switch (mBuffer.Device[ch].Gain) {
			case 0:
				spinner_Gain_OP.setSelection(1);
				break;
			case 1:
				spinner_Gain_OP.setSelection(2);
				break;
			case 2:
				spinner_Gain_OP.setSelection(3);
				break;
			case 3:
				spinner_Gain_OP.setSelection(0);
				break;
			}

			spinner_ACDC_OP
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							// Unlike the tablet listener in setDetailRange, a mode change here
							// only swaps the gain list, restores the gain selection and stores
							// ACDC. Nothing is sent until OK.
							switch (position) {
							case 0: // DC
							{
								ArrayAdapter<CharSequence> adapter_dgain_op = ArrayAdapter
										.createFromResource(context,
												R.array.dc_gain_array,
												android.R.layout.simple_spinner_item);
								adapter_dgain_op
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner_Gain_OP.setAdapter(adapter_dgain_op);

								switch (mBuffer.Device[ch].Gain) {
								case 0:
									spinner_Gain_OP.setSelection(1);
									break;
								case 1:
									spinner_Gain_OP.setSelection(2);
									break;
								case 2:
									spinner_Gain_OP.setSelection(3);
									break;
								case 3:
									spinner_Gain_OP.setSelection(0);
									break;
								}

								mBuffer.Device[ch].ACDC = 0;
								break;
							}
							case 1: // AC
							{
								ArrayAdapter<CharSequence> adapter_again_op = ArrayAdapter
										.createFromResource(context,
												R.array.ac_gain_array,
												android.R.layout.simple_spinner_item);
								adapter_again_op
										.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner_Gain_OP.setAdapter(adapter_again_op);
								switch (mBuffer.Device[ch].Gain) {
								case 0:
									spinner_Gain_OP.setSelection(1);
									break;
								case 1:
									spinner_Gain_OP.setSelection(2);
									break;
								case 2:
									spinner_Gain_OP.setSelection(3);
									break;
								case 3:
									spinner_Gain_OP.setSelection(0);
									break;
								}
								mBuffer.Device[ch].ACDC = 1;
								break;
							}
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});

			spinner_Gain_OP
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							int Gain = 0;

							switch (position) {
							case 0:
								Gain = 3;
								break;
							case 1:
								Gain = 0;
								break;
							case 2:
								Gain = 1;
								break;
							case 3:
								Gain = 2;
								break;
							}

							// Stored in memory only. It reaches the device through
							// Operation_Set_Command when OK is pressed on a phone.
							mBuffer.Device[ch].Gain = Gain;
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}

					});

		}

		// Interval set
		final Spinner spinner_Interval_OP = linear
				.findViewById(R.id.spinner_interval_logsetup);
		ArrayAdapter<CharSequence> adapter_interval_op = ArrayAdapter
				.createFromResource(context, R.array.interval_array,
						R.layout.spinner_text);
		adapter_interval_op.setDropDownViewResource(R.layout.spinner_text);
		spinner_Interval_OP.setAdapter(adapter_interval_op);

		// Save Time
		final Spinner spinner_Save_Time = linear
				.findViewById(R.id.spinner_interval_savetime);
		ArrayAdapter<CharSequence> adapter_save_time = ArrayAdapter
				.createFromResource(context, R.array.save_time_array,
						R.layout.spinner_text);
		adapter_save_time.setDropDownViewResource(R.layout.spinner_text);
		spinner_Save_Time.setAdapter(adapter_save_time);

		final CheckBox CheckBox_Adv = linear
				.findViewById(R.id.checkbox_adv);

		// PassWord 설정
		final CheckBox CheckBox_PassWord = linear
				.findViewById(R.id.chk_password);
		final Button Text_PassWord = linear
				.findViewById(R.id.btn_password);

		// OK버튼이 클릭이 되면 Setting 정보가 저장 된다.
		switch (mBuffer.Device[ch].MeasInterval) {
		case 1:
			spinner_Interval_OP.setSelection(0);
			break;
		case 5:
			spinner_Interval_OP.setSelection(1);
			break;
		case 10:
			spinner_Interval_OP.setSelection(2);
			break;
		case 30:
			spinner_Interval_OP.setSelection(3);
			break;
		case 60:
			spinner_Interval_OP.setSelection(4);
			break;
		case 180:
			spinner_Interval_OP.setSelection(5);
			break;
		case 300:
			spinner_Interval_OP.setSelection(6);
			break;
		case 600:
			spinner_Interval_OP.setSelection(7);
			break;
		}

		// The same rule holds for MinimumLogTime values outside 1, 30, 60, 180 and 300.
		switch (mBuffer.Device[ch].MinimumLogTime) {
		case 1:
			spinner_Save_Time.setSelection(0);
			break;
		case 30:
			spinner_Save_Time.setSelection(1);
			break;
		case 60:
			spinner_Save_Time.setSelection(2);
			break;
		case 180:
			spinner_Save_Time.setSelection(3);
			break;
		case 300:
			spinner_Save_Time.setSelection(4);
			break;
		}

		if (mBuffer.Device[ch].ADV_MODE == 1)
		{
			CheckBox_Adv.setChecked(true);
		} else {
			CheckBox_Adv.setChecked(false);
		}

		if (mBuffer.Device[ch].PassWord_Enable == 1) {
			CheckBox_PassWord.setChecked(true);
		} else {
			CheckBox_PassWord.setChecked(false);
		}
		// Rebuilt from the four PassWord bytes each time the dialog opens, so it shows any value
		// stored by setChangePassWord.
		mBuffer.Device[ch].PassWord_str = Utils
				.Array_to_String(4, mBuffer.Device[ch].PassWord);
		Text_PassWord.setText(mBuffer.Device[ch].PassWord_str);

		mSetting_Dialog = new AlertDialog.Builder(context)
				.setTitle("Setting")
				.setView(linear)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						if (CheckBox_Adv.isChecked()) {
							mBuffer.Device[ch].ADV_MODE = 1;
						} else {
							mBuffer.Device[ch].ADV_MODE = 0;
						}

						// Measure_interval 값 지정
						int Interval_Pos = spinner_Interval_OP
								.getSelectedItemPosition();

						// Positions 0..7 map to 1, 5, 10, 30, 60, 180, 300, 600 and must match the
						// order of R.array.interval_array and the MeasInterval switch above.
						switch (Interval_Pos) {
						case 0:
							mBuffer.Device[ch].MeasInterval = 1;
							break;
						case 1:
							mBuffer.Device[ch].MeasInterval = 5;
							break;
						case 2:
							mBuffer.Device[ch].MeasInterval = 10;
							break;
						case 3:
							mBuffer.Device[ch].MeasInterval = 30;
							break;
						case 4:
							mBuffer.Device[ch].MeasInterval = 60;
							break;
						case 5:
							mBuffer.Device[ch].MeasInterval = 180;
							break;
						case 6:
							mBuffer.Device[ch].MeasInterval = 300;
							break;
						case 7:
							mBuffer.Device[ch].MeasInterval = 600;
							break;
						}

						int SaveTime_Pos = spinner_Save_Time
								.getSelectedItemPosition();
						// Positions 0..4 map to 1, 30, 60, 180, 300 and must match
						// R.array.save_time_array and the MinimumLogTime switch above.
						switch (SaveTime_Pos) {
						case 0:
							mBuffer.Device[ch].MinimumLogTime = 1;
							break;
						case 1:
							mBuffer.Device[ch].MinimumLogTime = 30;
							break;
						case 2:
							mBuffer.Device[ch].MinimumLogTime = 60;
							break;
						case 3:
							mBuffer.Device[ch].MinimumLogTime = 180;
							break;
						case 4:
							mBuffer.Device[ch].MinimumLogTime = 300;
							break;
						}

						if (CheckBox_PassWord.isChecked()) {
							mBuffer.Device[ch].PassWord_Enable = 1;
						} else {
							mBuffer.Device[ch].PassWord_Enable = 0;
						}

						if (Text_PassWord.getText().length() == 4) {
							for (int i = 0; i < Text_PassWord.getText()
									.length(); i++) {
								mBuffer.Device[ch].SendCmd[i] = (byte) Text_PassWord
										.getText().charAt(i);
							}

						}

						// Order matters: CONFIG_SET, then OPERATION_SET on phones, then
						// OPERATION_QUERY, which asks the device for its operation settings after
						// the sets. The pauses separate consecutive sends.
						Config_Set_Command(ch);
						Utils.ms_delay();
						Utils.ms_delay();

						if (mBuffer.Smart_Device_Model == Struct.PHONE) {
							Operation_Set_Command(ch);
							Utils.ms_delay();
						}
						Operation_Query_Command(ch);
					}
				})
				.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

		// The listeners are attached after show(). Each opens a sub-dialog that either dismisses
		// this one, or dismisses it and rebuilds it.
		button_device_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setChangeName(context);
			}
		});

		Text_PassWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setChangePassWord(context);
			}
		});

	}

	/**
	 * Returns {name, date-time text} for channel ch. When Now_Table_Enable[ch] is set it uses
	 * LogNowTable; otherwise it uses the first entry, LogTableInfor[0].
	 */
	public String[] getLatestLog(int ch) { // 가장 최신의 Log파일의 정보를 return하는 함수

		String[] ret = new String[2];
		if (Struct.Now_Table_Enable[ch]) {
			ret[0] = mBuffer.Device[ch].LogNowTable.Name;
			ret[1] = mBuffer.Device[ch].LogNowTable.DateTimeName_str;
			Log.d(TAG, "Log_Table  : " + mBuffer.Device[ch].LogNowTable.DateTimeName_str);
		} else {
			ret[0] = mBuffer.Device[ch].LogTableInfor[0].Name;
			ret[1] = mBuffer.Device[ch].LogTableInfor[0].DateTimeName_str;
			Log.d(TAG, "Log_Table  : " + mBuffer.Device[ch].LogTableInfor[0].Name + ", "
							+ mBuffer.Device[ch].LogTableInfor[0].DateTimeName_str);
		}
		return ret;
	}

	/**
	 * Lists the tables of device sharing_ch for deletion. Tapping a row toggles its flag in
	 * mDeleteFileArr. 모두삭제 asks for confirmation and sends Log_Data_Clear. 삭제 asks for
	 * confirmation and sends the eight flags as Log_Data_Select_Clear. Both confirms send to
	 * DEVICE_SELECT_INDEX, while the labels come from sharing_ch.
	 */
	public void setDeleteFile(final Context context) {

		mlistener.SharingCh();
		String[] table_name = new String[mBuffer.Table_No];

		for (int i = 0; i < mBuffer.Table_No; i++) {

			table_name[i] = String.format("%d", i + 1) + ". "
					+ mBuffer.Device[sharing_ch].LogTableInfor[i].Name;
			table_name[i] = table_name[i] + "     "
					+ mBuffer.Device[sharing_ch].LogTableInfor[i].DateTimeName_str;
		}

		mFileArr = table_name;

		mlinear_sel = (LinearLayout) View.inflate(context, R.layout.dialog_item,
				null);

		mItemClearList = mlinear_sel
				.findViewById(R.id.dialog_item_list);
		mItemClearListAdapter = new ItemSelListAdapter();
		mItemClearList.setAdapter(mItemClearListAdapter);
		mItemClearList.setOnItemClickListener(LogClearListClickEvent);

		mItem_Clear_Dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.device_data_delete)
				.setView(mlinear_sel)
				.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.setNegativeButton("모두삭제",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// setCancelable(false) means the confirm can only be left through
								// its two buttons, and each of them dismisses the table list.
								AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
										context);
								alert_confirm
										.setMessage("모두 삭제하시겠습니까?")
										.setCancelable(false)
										.setPositiveButton(
												"확인",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Log_Data_Clear with an empty payload clears all tables
														// on the selected device. The list dialog is then
														// dismissed because its entries are stale.
														mLoggerSet
																.BLE_Data_Send(
																		Command.Log_Data_Clear,
																		0,
																		Struct.DEVICE_SELECT_INDEX);
														mItem_Clear_Dialog
																.dismiss();
													}
												})
										.setNegativeButton(
												"취소",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														mItem_Clear_Dialog
																.dismiss();
													}
												});
								AlertDialog alert = alert_confirm.create();
								alert.show();
							}
						})
				.setNeutralButton("삭제", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						AlertDialog.Builder alert_confirm = new AlertDialog.Builder(
								context);
						alert_confirm
								.setMessage("선택 항목을 삭제하시겠습니까?")
								.setCancelable(false)
								.setPositiveButton("확인",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// add counts every slot, not only marked ones, so
												// Log_Data_Select_Clear always carries all 8 flags. Flags are
												// cleared after the send so the next dialog starts
												// unmarked.
												byte add = 0;
												// Index i of the payload is row i of the list, so
												// the flag order follows the numbered labels.
												byte[] SData = new byte[8];
												for (int i = 0; i < mDeleteFileArr.length; i++) {
													if (mDeleteFileArr[i] == 1) {
														SData[i] = 1;
													} else {
														SData[i] = 0;
													}
													add++;
												}
												// add is 8 here, the length of mDeleteFileArr, so
												// the length argument always covers the whole array.
												mLoggerSet.BLE_Data_Send(
														Command.Log_Data_Select_Clear, add, SData,
														Struct.DEVICE_SELECT_INDEX);
												Utils.ms_delay();
												Utils.ms_delay();

												for (int i = 0; i < mDeleteFileArr.length; i++) {
													mDeleteFileArr[i] = 0;
												}

											}
										})
								.setNegativeButton("취소",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mItem_Clear_Dialog.dismiss();
											}
										});
						AlertDialog alert = alert_confirm.create();
						alert.show();
					}
				}).show();

		for (int i = 0; i < mFileArr.length; i++) {
			mItemClearListAdapter.addItem(mFileArr[i]);
		}

		WindowManager.LayoutParams params = mItem_Clear_Dialog.getWindow()
				.getAttributes();
		mItem_Clear_Dialog.getWindow().setAttributes(params);
	}

	/**
	 * Shared by all three adapters, and each fills only the fields its row layout has.
	 * ItemListAdapter uses fileName, ItemSelListAdapter uses fileName_Btn, and DownListAdapter
	 * uses fileName plus both buttons.
	 */
	static class ViewItemHolder { // List Item struct
		TextView fileName;
		TextView fileName_Btn;
		Button button_info;
		Button button_down;
	}

	/**
	 * Asks for the four-character password of device sharing_ch and stores its bytes in PassWord.
	 * It then sets Pass_ISOK_Flag and, after three pauses, sends PASSWORD_CHECK. setDetailRange
	 * checks the result on a later call. A wrong length shows a toast and opens the dialog again.
	 */
	public void PassWord_Dialog_View(final Context context) {

		mlistener.SharingCh();

		final LinearLayout linear = (LinearLayout) View.inflate(context,
				R.layout.dialog_password, null);

		new AlertDialog.Builder(context)
				.setTitle("Enter PassWord")
				.setView(linear)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						EditText password = linear
								.findViewById(R.id.device_password);
						if (password.length() == 4) {

							for (int i = 0; i < password.length(); i++) {
								mBuffer.Device[sharing_ch].PassWord[i] = (byte) password
										.getText().charAt(i);
							}
							// Set before the check is sent, so the next setDetailRange pass with a
							// pending response reads PassWord_ISOK instead of asking again.
							Struct.Pass_ISOK_Flag = true;
							Utils.ms_delay();
							Utils.ms_delay();
							Utils.ms_delay();
							PassWord_Query_Command(sharing_ch);

						} else {
							Toast.makeText(context, R.string.Password_input,
									Toast.LENGTH_SHORT).show();
							PassWord_Dialog_View(context);
						}

					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling reports DISCONNECT with the channel to the main screen instead of
						// querying the device.
						mlistener.MainCallBack(Struct.DISCONNECT, sharing_ch);
					}
				}).show();
	}

	/**
	 * Plain list of strings, where each row is one TextView from listitem_file. Rows are added
	 * with addItem, and getView reads them by position.
	 */
	private class ItemListAdapter extends BaseAdapter {
		private ArrayList<String> mItem;
		private LayoutInflater mInflater;

		public ItemListAdapter() { // 생성자
			super();
			mItem = new ArrayList<String>();
			// mContext must be an Activity here, and the adapter uses whatever context setBuffer
			// stored last.
			mInflater = ((Activity) mContext).getLayoutInflater();
		}

		public String getFileName(int position) {
			return mItem.get(position);
		}

		public void addItem(String item) { // arraylist에 항목 추가
			mItem.add(item);
		}

		public void clear() {
			mItem.clear();
		}

		public void remove(int ch) {
			mItem.remove(ch);
		}

		@Override
		public int getCount() {
			return mItem.size();
		}

		@Override
		public Object getItem(int i) {
			return mItem.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses the recycled row and its holder from the view tag, so findViewById runs only when
		 * a row is first inflated.
		 */
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewItemHolder ItemHolder; // 각 view 당 생성자

			// General ListView optimization code.
			if (view == null) // List Item이 생성이 안됐을경우 생성.
			{
				// View Inflate
				view = mInflater.inflate(R.layout.listitem_file, null);
				// item 생성자 생성
				ItemHolder = new ViewItemHolder();

				ItemHolder.fileName = view
						.findViewById(R.id.file_name);

				view.setTag(ItemHolder);
			} else // 이미 생성되어 있는경우.
			{
				ItemHolder = (ViewItemHolder) view.getTag();
			}
			String Name = mItem.get(pos); // pos를 이용하여 item 아이디 extract
			ItemHolder.fileName.setText(Name); // 각 item 별 text 저장

			return view;
		}
	}

	/**
	 * Same list as ItemListAdapter, but each row's background also shows its mDeleteFileArr flag.
	 */
	private class ItemSelListAdapter extends BaseAdapter {
		private ArrayList<String> mItem;
		private LayoutInflater mInflater;

		public ItemSelListAdapter() { // 생성자
			super();
			mItem = new ArrayList<String>();
			mInflater = ((Activity) mContext).getLayoutInflater();
		}

		public String getFileName(int position) {
			return mItem.get(position);
		}

		public void addItem(String item) { // arraylist에 항목 추가
			mItem.add(item);
		}

		public void clear() {
			mItem.clear();
		}

		public void remove(int ch) {
			mItem.remove(ch);
		}

		@Override
		public int getCount() {
			return mItem.size();
		}

		@Override
		public Object getItem(int i) {
			return mItem.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewItemHolder ItemHolder; // 각 view 당 생성자

			// General ListView optimization code.
			if (view == null) // List Item이 생성이 안됐을경우 생성.
			{
				// View Inflate
				view = mInflater.inflate(R.layout.listitem_file, null);
				// item 생성자 생성
				ItemHolder = new ViewItemHolder();

				ItemHolder.fileName_Btn = view
						.findViewById(R.id.file_name);

				view.setTag(ItemHolder);
			} else // 이미 생성되어 있는경우.
			{
				ItemHolder = (ViewItemHolder) view.getTag();
			}
			String Name = mItem.get(pos); // pos를 이용하여 item 아이디 extract
			ItemHolder.fileName_Btn.setText(Name); // 각 item 별 text 저장

			// Default View Color
			if (mDeleteFileArr[pos] == 1) {
				view.setBackgroundColor(Color.LTGRAY);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			return view;
		}
	}

	/**
	 * Table list for download. Each row shows a label and has an info button and a download
	 * button, both bound to table index pos of device sharing_ch.
	 */
	private class DownListAdapter extends BaseAdapter {
		private ArrayList<String> mItem;
		private LayoutInflater mInflater;

		public DownListAdapter() { // 생성자
			super();
			mItem = new ArrayList<String>();
			mInflater = ((Activity) mContext).getLayoutInflater();
		}

		public String getFileName(int position) {
			return mItem.get(position);
		}

		public void addItem(String item) { // arraylist에 항목 추가
			mItem.add(item);
		}

		public void clear() {
			mItem.clear();
		}

		public void remove(int ch) {
			mItem.remove(ch);
		}

		@Override
		public int getCount() {
			return mItem.size();
		}

		@Override
		public Object getItem(int i) {
			return mItem.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			ViewItemHolder ItemHolder; // 각 view 당 생성자

			// General ListView optimization code.
			if (view == null) // List Item이 생성이 안됐을경우 생성.
			{
				// View Inflate
				view = mInflater.inflate(R.layout.listitem_download, null);
				// item 생성자 생성
				ItemHolder = new ViewItemHolder();

				ItemHolder.fileName = view
						.findViewById(R.id.table_name);
				ItemHolder.button_info = view
						.findViewById(R.id.button_info);
				ItemHolder.button_down = view
						.findViewById(R.id.button_down);

				view.setTag(ItemHolder);
			} else // 이미 생성되어 있는경우.
			{
				ItemHolder = (ViewItemHolder) view.getTag();
			}
			String Name = mItem.get(pos); // pos를 이용하여 item 아이디 extract
			ItemHolder.fileName.setText(Name); // 각 item 별 text 저장

			// The listeners are set again on every getView, because a recycled row may now show a
			// different pos. The final pos is captured by each listener.
			ItemHolder.button_info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinearLayout linear = (LinearLayout) View.inflate(
							mContext, R.layout.dialog_table_info, null);
					TextView table_info_text = linear
							.findViewById(R.id.text_table_info);
					Button table_info_btn = linear
							.findViewById(R.id.button_table_info);
					
					// Three lines: the table's name, its date-time text and its DataNo count, all
					// read from LogTableInfor[pos].
					String ret = "Name : " + mBuffer.Device[sharing_ch].LogTableInfor[pos].Name
							+ "\nDateTime : " + mBuffer.Device[sharing_ch].LogTableInfor[pos].DateTimeName_str
							+ "\nData NO : " + mBuffer.Device[sharing_ch].LogTableInfor[pos].DataNo;
					
					table_info_text.setText(ret);
					table_info_btn.setText(mBuffer.Device[sharing_ch].LogTableInfor[pos].Name);
					table_info_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Select Spinner : " + pos);
							// Renames table pos on sharing_ch via setChangeTableName. The open
							// info dialog keeps showing the old text.
							setChangeTableName(mContext, sharing_ch, pos);
						}
					});
					
					new AlertDialog.Builder(mContext).setTitle("Table Info").setView(linear)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							}).show();

				}
			});

			ItemHolder.button_down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Records which table is being downloaded in the shared buffer, so the receive
					// side can refer to it through Select_Table_Index.
					mBuffer.Select_Table_Index = pos; // Table Index
					mLogDataNum = mBuffer.Device[sharing_ch].LogTableInfor[mBuffer.Select_Table_Index].DataNo;
					// The receive counter is reset before Log_Data_Query goes out, so incoming bytes
					// fill LogRawData from index 0.
					mBuffer.LogRecByte = 0;
					// Each data point takes 2 bytes and a packet holds 100 bytes, rounded up. For
					// example, DataNo 120 gives 240 bytes, which is 2 full packets with 40 left
					// over, so 3 packets. DataNo 0 gives 0 packets.
					mBuffer.LogRecPacket = ((mLogDataNum * 2) / 100);
					if (((mLogDataNum * 2) % 100) != 0) {
						mBuffer.LogRecPacket++;
					}
					// Sized to whole packets, so with DataNo 120 it holds 300 bytes even though
					// only 240 carry data.
					mBuffer.LogRawData = new byte[mBuffer.LogRecPacket * 100];

					byte no[] = new byte[1];
					no[0] = (byte) mBuffer.Select_Table_Index;
					// Log_Data_Query carries one byte, the table index. Indexes above 127 wrap when
					// cast to byte.
					mLoggerSet.BLE_Data_Send(Command.Log_Data_Query, Command.Log_Data_Query_Size, no, sharing_ch);

				}
			});

			return view;
		}
	}

	/**
	 * Sends STARTSTOP_SET with a one-byte payload holding Device[ch].Start. It uses the channel's
	 * shared SendCmd array as scratch space.
	 */
	public void StartStop_Set_Command(int ch) { // Start Stop
		int add = 0;

		mBuffer.Device[ch].SendCmd[add++] = (byte) mBuffer.Device[ch].Start; // Start Stop
																				
		mLoggerSet.BLE_Data_Send(Command.STARTSTOP_SET, (byte) (add), mBuffer.Device[ch].SendCmd,ch);
	}

	/**
	 * Sends OPERATION_SET with the payload [ACDC, Gain], each as a single byte. The setDetailRange
	 * listeners and setSetting's OK on phones call it after updating those fields.
	 */
	public void Operation_Set_Command(int ch) { // ADT_SET_OPERATION
		int add = 0;
		mBuffer.Device[ch].SendCmd[add++] = (byte) mBuffer.Device[ch].ACDC; // ACDC
		mBuffer.Device[ch].SendCmd[add++] = (byte) mBuffer.Device[ch].Gain; // Gain
																				
		mLoggerSet.BLE_Data_Send(Command.OPERATION_SET, (byte) (add),
				mBuffer.Device[ch].SendCmd,ch);
	}

	/**
	 * Packs a 10-byte CONFIG_SET payload: ADV_MODE, MeasInterval low and high bytes,
	 * MinimumLogTime low and high bytes, PassWord_Enable, then the four PassWord bytes. For
	 * example, MeasInterval 600 gives 600 % 256 = 88 and 600 / 256 = 2.
	 */
	public void Config_Set_Command(int ch) { // ADT_SET_CONFIG
		int add = 0;

		mBuffer.Device[ch].SendCmd[add++] = (byte) mBuffer.Device[ch].ADV_MODE; 
		mBuffer.Device[ch].SendCmd[add++] = (byte) (mBuffer.Device[ch].MeasInterval % 256);
		mBuffer.Device[ch].SendCmd[add++] = (byte) (mBuffer.Device[ch].MeasInterval / 256);
		mBuffer.Device[ch].SendCmd[add++] = (byte) (mBuffer.Device[ch].MinimumLogTime % 256);
		mBuffer.Device[ch].SendCmd[add++] = (byte) (mBuffer.Device[ch].MinimumLogTime / 256);
		mBuffer.Device[ch].SendCmd[add++] = (byte) mBuffer.Device[ch].PassWord_Enable; 

		// The password bytes come from PassWord, so a change made through setChangePassWord is
		// sent here.
		for(int i=0;i<4;i++) mBuffer.Device[ch].SendCmd[add++] = mBuffer.Device[ch].PassWord[i]; // PassWord
		
		mLoggerSet.BLE_Data_Send(Command.CONFIG_SET, (byte) (add),
				mBuffer.Device[ch].SendCmd,ch);
	}
	
	/**
	 * Sends PASSWORD_CHECK with a 4-byte payload. The bytes are copied from
	 * Device[sharing_ch].PassWord into the SendCmd array of channel ch, and the command is sent on
	 * ch.
	 */
	public void PassWord_Query_Command(int ch) { // ADT_QUERY_Password
		int add = 0;

		for (int i = 0; i < 4; i++)
			mBuffer.Device[ch].SendCmd[add++] = mBuffer.Device[sharing_ch].PassWord[i];

		mLoggerSet.BLE_Data_Send(Command.PASSWORD_CHECK, (byte) (add),
				mBuffer.Device[ch].SendCmd,ch);
	}

	/**
	 * OPERATION_QUERY is sent with a zero-length payload; SendCmd is passed only to satisfy the
	 * signature.
	 */
	public void Operation_Query_Command(int ch) { // ADT_QUERY_OPERATION

		int add = 0;

		mLoggerSet.BLE_Data_Send(Command.OPERATION_QUERY, (byte) (add),
				mBuffer.Device[ch].SendCmd,ch);
	}

}
