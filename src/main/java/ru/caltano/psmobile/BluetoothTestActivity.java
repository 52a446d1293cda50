/*
 * Runs the ECG screen: it connects an ECG device through BluetoothDataService after a license
 * token check, shows the live or recorded leads in a CurveViewer, and loads, saves, prints and
 * shares PS8 records with their analysis results. The int field state drives the flow. The
 * monitoring button moves IDLE to STARTING_MONITORING. A worker thread checks the token, then
 * starts and binds the service. The service's CONNECT_DONE broadcast moves to MONITORING, the
 * record button to RECORDING, and REGISTRATION_DONE or a file load to VIEW_CURVES, with
 * updateButtons following each step. After a recording, the patient form returns through
 * onActivityResult, which saves the record on a background thread. Patient fields,
 * currentFileHeader, currentCurveSet and currentLoadedFilePath are shared by the UI thread and
 * these worker threads, and saving, sending and the reports all read them.
 */
package ru.caltano.psmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.CurveViewer;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.psmobile.BTDevices.BluetoothDataService;
import ru.caltano.psmobile.BTDevices.ECG.BaseECGBluetoothDevice;
import ru.caltano.psmobile.BTDevices.ECG.ECGProbeData;
import ru.caltano.psmobile.BTDevices.printers.BasePrinterDevice;
import ru.caltano.psmobile.analysis.AnalysisResult;
import ru.caltano.psmobile.analysis.PSAController;
import ru.caltano.psmobile.examinations.Examination;
import ru.caltano.psmobile.examinations.ExaminationDAO;
import ru.caltano.psmobile.examinations.PS8File;
import ru.caltano.psmobile.examinations.PS8FileHeader;
import ru.caltano.psmobile.utils.DevicePreferencesHelper;
import ru.caltano.psmobile.utils.ECGPrintAdapter;
import ru.caltano.psmobile.utils.PdfFile;
import ru.caltano.psmobile.utils.PermissionUtils;
import ru.caltano.psmobile.utils.RemoteKeyChecker;
import ru.caltano.psmobile.utils.SntpClient;
import ru.caltano.psmobile.utils.TxtFile;
import ru.caltano.psmobile.utils.WebHelper;

public class BluetoothTestActivity extends AppCompatActivity implements BaseECGBluetoothDevice.DecodedDataReceiver, BaseECGBluetoothDevice.OnConnectCompleteListener {

	/**
	 * True between onStart and onStop; read from outside through isActivityStarted.
	 */
	private boolean mActivityStarted;
	private void setActivityStarted( boolean value)
	{
		mActivityStarted = value;
	}

	public boolean isActivityStarted()
	{
		return mActivityStarted;
	}

	/**
	 * Request codes matched in onActivityResult. Preferences and About are launched by startIntent
	 * with code 0, which matches none of these cases but still reaches updateChannelsNumber.
	 */
	private static final int REQUEST_ENABLE_BT = 111;
	private static final int REQUEST_PATIENT_DATA = 112;
	private static final int REQUEST_LOAD_ECG_FILE = 113;
	private static final int ABOUT_PROGRAM = 114;

	/**
	 * Message.what value that PSAResponseHandler accepts; it ignores other messages.
	 */
	public static final int ANALYSIS_RESPONSE = 29829;

	private static final int MAX_DEVICE_DISCONNECTED_TIME = 5;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	final private static String KEY_STATE = "state";
	final private static String KEY_DEVICE = "device";
	final private static String KEY_IS_SERVICE_BOUND = "isServiceBound";
	final private static String KEY_STARTTIME = "startTime";
	final private static String KEY_STARTCURVE = "firstCurveOnPage";
	final private static String KEY_PATIENT_NAME = "patientName";
	final private static String KEY_PATIENT_BIRTHDATE = "patientBirthDate";
	final private static String KEY_PATIENT_GENDER = "patientGender";
	final private static String KEY_LOADED_FILE_PATH = "loadedFilePath";
	final private static String KEY_CURVE_VALID = "curveIsValid";

	/**
	 * Screen states held in state. updateButtons maps each one to the monitoring, record and stop
	 * buttons it enables. onPause, onResume, onSaveInstanceState and
	 * onRetainCustomNonConfigurationInstance also branch on it.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_STARTING_MONITORING = 1;
	private static final int STATE_MONITORING = 2;
	private static final int STATE_RECORDING = 3;
	private static final int STATE_VIEW_CURVES = 4;

	private final static String TAG = "MainActivity";

	/**
	 * Every preference read and write in this class uses this file. That covers the option keys
	 * such as record_duration, channels_number and printer_type as well as the PREF_ keys below.
	 */
	private final static String PREFS_NAME = "ru.caltano.psmobile_preferences";
	/**
	 * Indexes into scaleXvalues and scaleYvalues, saved in onPause and read in onCreate with
	 * default 2.
	 */
	private final static String PREF_SCALE_X_INDEX = "main_scaleXindex";
	private final static String PREF_SCALE_Y_INDEX = "main_scaleYindex";
	/**
	 * License token kept between runs; checkRemoteKey reads it, replaces it or resets it to an
	 * empty string.
	 */
	private final static String PREF_SAVED_TOKEN = "main_savedToken";

	/**
	 * Registered by registerBroadcastReceiver and unregistered in onPause. Its filter also lists
	 * ACTION_DATA_RECEIVED and ACTION_CONNECTING, but onReceive acts only on ACTION_CONNECT_DONE
	 * and ACTION_REGISTRATION_DONE.
	 */
	public class DataReceivedFromServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d("PSMOB","DataReceivedFromServiceReceiver onReceive");
			if (intent.getAction().equals(BluetoothDataService.ACTION_CONNECT_DONE))
			{
				Log.d("PSMOB","ACTION_CONNECT_DONE");
				// Ends the wait shown while a lost device is reconnected. connectionProgressDialog
				// is only created in innerStartMonitoring, so it is null when this activity
				// instance never started the connection itself, for example after recreation.
				checkConnectionProgressDialog.dismiss();
				if (connectionProgressDialog != null)
					connectionProgressDialog.dismiss();
				boolean connectSuccessful = intent.getBooleanExtra(BluetoothDataService.EXTRA_SUCCESS,false);
				boolean recordingStopped = intent.getBooleanExtra(BluetoothDataService.EXTRA_RECORDING_STOPPED,false);
				if (connectSuccessful)
				{
					// A successful connect flagged with EXTRA_RECORDING_STOPPED puts the screen
					// back into recording and skips resending the probe settings below. Any other
					// successful connect enters monitoring.
					if (recordingStopped)
						state = STATE_RECORDING;
					else
						state = STATE_MONITORING;
					// Runs only with a bound service. It registers this activity for decoded
					// samples and sends the probe settings. Duration is record_duration in
					// seconds, default 10, parsed with Double.parseDouble, so a non-numeric value
					// throws here. The high-pass and notch filters are always on; low-pass follows
					// lp_filter_enable. connectedDevice must be set, because its channel count is
					// read.
					if (mIsBound && mBoundService != null && !recordingStopped)
					{
						mBoundService.setDecodedDataReceiver(BluetoothTestActivity.this);
						SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						ECGProbeData data = new ECGProbeData();
						data.setDuration(Double.parseDouble(prefs.getString("record_duration","10")));
						data.setEnable_HP_filter(true);
						data.setEnable_LP_filter(prefs.getBoolean("lp_filter_enable",true));
						data.setEnable_notch_filter(true);

						data.setChannelsCount(connectedDevice.getChannelsCount());
						mBoundService.setProbeData(data);
					}
				}
				else
				{
					Toast.makeText(BluetoothTestActivity.this,getString(R.string.str_cannot_connect), Toast.LENGTH_LONG).show();
					state = STATE_IDLE;
				}
				updateButtons();
			}

			// The service finished or lost the registration.
			if (intent.getAction().equals(BluetoothDataService.ACTION_REGISTRATION_DONE))
			{
				Log.v("PSMOB", String.format("Registration done, state == %d",state));
				// A missing extra yields -1, which is neither accepted reason and so is handled as
				// a lost device.
				int regStopReason = intent.getIntExtra(BluetoothDataService.EXTRA_COMPLETION_REASON, -1);

				// any other stop reason means the device was lost, so reconnect
				if (regStopReason != BluetoothDataService.REASON_LENGTH_ACHIEVED && regStopReason != BluetoothDataService.REASON_REGISTRATION_STOPPED)
				{
					// Shows the check dialog unless it is already up, then restarts monitoring
					// with the same device; the next ACTION_CONNECT_DONE dismisses the dialog.
					if (!checkConnectionProgressDialog.isShowing())
						checkConnectionProgressDialog.show();
					continueMonitoringAfterDisconnect();
				}
				else
				{
					// Normal end. The viewer switches to the service's curve set and leaves live
					// mode, and curveValid unlocks print, edit and send in the menu.
					frameBattery.setVisibility(View.GONE);
					state = STATE_VIEW_CURVES;
					CurveViewer cv = findViewById(R.id.ecgCurveViewer);
					cv.setCurves(mBoundService.getCurves());

					cv.setMonitoring(false);
					curveValid = true;
					hideTimer();
					updateButtons();

					// The patient form opens once per recording: updateButtons clears
					// patientDataWasShown on entering STATE_RECORDING, and it is set again here. A
					// recorded time of zero skips the form. The form's answer is handled under
					// REQUEST_PATIENT_DATA in onActivityResult, which saves the record.
					if (mBoundService.getRecordedTime() > 0 && !patientDataWasShown)
					{
						Intent startPatientDataActivityIntent = new Intent().setClass(BluetoothTestActivity.this, PatientDataActivity.class);
						// Known patient details are prefilled; the birth date is sent as a
						// GregorianCalendar built from the Timestamp's milliseconds.
						if (patientName != null && patientName.length() > 0)
						{
							startPatientDataActivityIntent.putExtra(PatientDataActivity.EXTRA_NAME, patientName);
							startPatientDataActivityIntent.putExtra(PatientDataActivity.EXTRA_ID, patientID);

							GregorianCalendar pbd = new GregorianCalendar();
							pbd.setTimeInMillis(patientBirthDate.getTime());
							startPatientDataActivityIntent.putExtra(PatientDataActivity.EXTRA_BIRTHDATE, pbd);
							startPatientDataActivityIntent.putExtra(PatientDataActivity.EXTRA_GENDER, patientSex);
						}

						startActivityForResult(startPatientDataActivityIntent, REQUEST_PATIENT_DATA);
						patientDataWasShown = true;
					}
				}

			}
		}
	}

	/**
	 * Non-null exactly while registered. registerBroadcastReceiver checks it so the receiver is
	 * registered at most once, and onPause sets it back to null after unregistering.
	 */
	private DataReceivedFromServiceReceiver broadcastReceiver;
	/**
	 * Live CurveSet rebuilt by prepareCurves and filled by onDataDecoded.
	 */
	private CurveSet curves;
	/**
	 * Curves that saveChangesToFile writes; set by LoadFile and by a successful saveCurveToFile.
	 */
	private CurveSet currentCurveSet;
	/**
	 * Header of the loaded or last saved file, null after the monitoring button is pressed. When
	 * set, saveCurveToFile keeps its DateTime and, unless the service's curves are shown, its
	 * sizes.
	 */
	private PS8FileHeader currentFileHeader;
	/**
	 * Serial stored in saved files as "#SN:" plus this value; taken from the device when
	 * monitoring starts or parsed back in LoadFile.
	 */
	private String currentDeviceSerialNumber;
	private int state = STATE_IDLE;
	/**
	 * Path of the shown record on disk, null for a recording not yet saved; menu_send saves first
	 * when it is null.
	 */
	private String currentLoadedFilePath;

	private String batteryValue;
	/**
	 * Counts onDataDecoded calls since the last battery read. The level is read when the counter
	 * reaches batteryTimeUpdate or when no value is known. Starting at 0, the counter climbs to
	 * 100 over 100 calls, and the 101st call reads and resets it, so a reading happens about every
	 * 101 data blocks.
	 */
	private int batteryTimeWithoutUpdate = 0;
	private final int batteryTimeUpdate = 100;

	/**
	 * Parallel tables indexed by scaleXindex and scaleYindex; the default index 2 gives 25 and 10.
	 * The Y value is multiplied by 100 before it reaches the viewer.
	 */
	private static final float[] scaleXvalues = { 5,10,25,50};
	private static final float[] scaleYvalues = { 2.5f,5,10,20};

	private static final int[] scaleXimages = {R.drawable.scalex_5, R.drawable.scalex_10,R.drawable.scalex_25,R.drawable.scalex_50};
	private static final int[] scaleYimages = {R.drawable.scaley_2p5, R.drawable.scaley_5,R.drawable.scaley_10,R.drawable.scaley_20};

	private int scaleXindex;
	private int scaleYindex;

	/**
	 * Set once a registration ends or a file loads, cleared by the monitoring button. The print,
	 * edit and send menu items refuse to run without it.
	 */
	private boolean curveValid = false;
	/**
	 * Keeps the patient form from reopening for the same recording.
	 */
	private boolean patientDataWasShown = false;

	/**
	 * Fetched on the monitoring click; onActivityResult checks it again after the Bluetooth enable
	 * request.
	 */
	protected BluetoothAdapter mBluetoothAdapter;

	private String patientName;
	private int patientID;
	/**
	 * Stored shifted by the default time zone offset in onActivityResult; saveCurveToFile applies
	 * the same shift to a new file's DateTime.
	 */
	private Timestamp patientBirthDate;
	/**
	 * Gender as saved: the form's gender index plus one, so a missing extra (-1) becomes 0.
	 */
	private byte patientSex;
	private AnalysisResult analysisResult;
	/**
	 * Curves per page in the viewer, from channels_number (default 6). innerStartMonitoring lowers
	 * it for devices with fewer than 3 channels.
	 */
	private int channelsNumberToShow;
	/**
	 * Bound in onCreate and unbound in onDestroy. It carries analysis requests whose answers come
	 * back to PSAResponseHandler.
	 */
	private PSAController psaController = null;

	EditText analysisText;

	Button saveChangesBtn;

	TextView textHR;
	TextView textMinRR;
	TextView textMaxRR;
	TextView textAvgRR;
	TextView textP;
	TextView textPR;
	TextView textQRS;
	TextView textQT;
	TextView textQTc;
	TextView textAFQRS;

	/**
	 * Enables saveChangesBtn after any change to analysisText, including text set by code.
	 */
	TextWatcher textWatcher;

	TabHost tabHost;

	ProgressDialog progressDialog;

	/**
	 * Set by onConfigurationChanged when the new configuration reports landscape or portrait, so
	 * the next onPause keeps the service bound; onPause then clears it.
	 */
	private boolean screenOrientationWasChanged = false;

	/*
	*
	* Работа с bluetooth и сервисом
	*
	*/

	private boolean mIsBound;
	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected; doUnbindService does
	 * not clear it.
	 */
	private BluetoothDataService mBoundService;
	/**
	 * Device being monitored; also saved as a Parcelable so a recreated activity can keep
	 * monitoring it.
	 */
	private BaseECGBluetoothDevice connectedDevice;
	/**
	 * Shown while the first connection is made; dismissed by ACTION_CONNECT_DONE,
	 * onConnectComplete or onResume.
	 */
	private ProgressDialog connectionProgressDialog;
	/**
	 * Created in onCreate and shown while a lost device is being reconnected.
	 */
	private ProgressDialog checkConnectionProgressDialog;
	FrameLayout frameBattery;
	TextView textBattery;

	// методы работы с bluetooth
	@Override
	public void onDataDecoded(float [][] data)
	{
		// Handles each block of decoded samples from the service. The battery and timer helpers
		// post their work with runOnUiThread. The samples go straight into the curves field, which
		// innerStartMonitoring gave to the viewer.
		if (batteryTimeWithoutUpdate == batteryTimeUpdate || batteryValue == null)
		{
			// When the device gives no value, the counter is not reset. Because batteryValue is
			// now null, the next call tries again.
			batteryValue = connectedDevice.getBatteryValue();
			if (batteryValue != null)
			{
				setBattery(batteryValue);
				batteryTimeWithoutUpdate = 0;
			}
		}
		else
			batteryTimeWithoutUpdate++;

		// The countdown only runs while recording; monitoring just collects samples.
		if (state == STATE_RECORDING)
			updateTimeRecording();
		this.curves.Write(data,null);
	}

	LinearLayout tabResults;
	/**
	 * Sets up the viewer, scales, tabs and result cells, and binds the analysis service. It then
	 * restores either a running session or a viewed record from savedInstanceState. Last, it opens
	 * a .ps8 file passed with ACTION_VIEW.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Enable Firebase Crashlytics
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

		setContentView(R.layout.main);

		CurveViewer cv = findViewById(R.id.ecgCurveViewer);
		Rect dest = new Rect();
		cv.getDrawingRect(dest);
		// Placeholder scales; updateScales below replaces them with the saved scale indexes.
		cv.setYScale(100);
		cv.setXScale(20);
		cv.setGraphPaperColor(Color.rgb(234,236,236));
		cv.setGraphPaperLinesColor(Color.rgb(202, 199, 202));
		cv.setMarkerColor(Color.rgb(254, 254, 253));

		cv.setTextTypeface(Typeface.SANS_SERIF);
		cv.setEnableTextboxes(true);
		cv.setDrawNinePatchScrollBar(true);
		// Builds an empty 12-channel set, since no device is connected yet.
		prepareCurves();

		cv.setCurves(curves);
		// With readAgain false, the ecgoptions defaults are written only if they have never been
		// applied.
		PreferenceManager.setDefaultValues(this, R.xml.ecgoptions, false);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		scaleXindex = prefs.getInt(PREF_SCALE_X_INDEX,2);
		scaleYindex = prefs.getInt(PREF_SCALE_Y_INDEX,2);

		// channels_number is stored as a string; Integer.parseInt throws if it is not a number.
		channelsNumberToShow = Integer.parseInt(prefs.getString("channels_number","6"));
		cv.setCurvesPerPage(channelsNumberToShow);

		psaController = new PSAController(this);
		psaController.BindService();
		analysisResult = new AnalysisResult();

		updateScales();
		if (savedInstanceState != null)
		{
			patientName = savedInstanceState.getString(KEY_PATIENT_NAME);
			patientSex = savedInstanceState.getByte(KEY_PATIENT_GENDER);
			// If no birth date was saved, getLong returns 0 and the date becomes the epoch instead
			// of null.
			patientBirthDate = new Timestamp(savedInstanceState.getLong(KEY_PATIENT_BIRTHDATE));
			currentLoadedFilePath = savedInstanceState.getString(KEY_LOADED_FILE_PATH);
			state = savedInstanceState.getInt(KEY_STATE);
			curveValid = savedInstanceState.getBoolean(KEY_CURVE_VALID);
			// A session that was monitoring or recording goes on: the device comes back from the
			// bundle, the service is bound again if needed, and the receiver is registered again.
			if (state == STATE_MONITORING || state == STATE_RECORDING)
			{
				connectedDevice = savedInstanceState.getParcelable(KEY_DEVICE);
				if (!mIsBound)
					doBindService();
				continueMonitoring();
			}
			else
			{
				// Curves survive only through onRetainCustomNonConfigurationInstance, which
				// returns them only in STATE_VIEW_CURVES. Otherwise this is null and the empty set
				// stays. The scroll position is restored either way.
				CurveSet curves = (CurveSet) getLastCustomNonConfigurationInstance();
				if (curves != null)
					cv.setCurves(curves);
				getCurveViewer().setStartTime(savedInstanceState.getDouble(KEY_STARTTIME));
				getCurveViewer().setFirstCurveOnPage(savedInstanceState.getInt(KEY_STARTCURVE));
			}
		}
		updateButtons();

		tabHost = findViewById(R.id.tabHost);
		tabHost.setup();

		TabHost.TabSpec ecgTab = tabHost.newTabSpec(getString(R.string.tabECGTitle));
		ecgTab.setContent(R.id.ecgTab);
		ecgTab.setIndicator(getString(R.string.tabECGTitle));
		tabHost.addTab(ecgTab);

		TabHost.TabSpec resultsTab = tabHost.newTabSpec(getString(R.string.tabResultsTitle));
		resultsTab.setContent(R.id.tabResults);
		resultsTab.setIndicator(getString(R.string.tabResultsTitle));
		tabHost.addTab(resultsTab);

		// A long press on the results tab (index 1) fills an empty interpretation box with the
		// analysis text. updateResults installs the same fallback on non-Russian systems.
		tabHost.getTabWidget().getChildTabViewAt(1)
				.setOnLongClickListener(v -> {
					if (TextUtils.isEmpty(analysisText.getText()))
						analysisText.setText(analysisResult.getInterpretationText());
					return true;
		});

		tabHost.setCurrentTab(0);
		saveChangesBtn = findViewById(R.id.btnSaveChanges);
		// Rewrites the loaded file with the edited analysis; currentFileHeader must be set.
		saveChangesBtn.setOnClickListener(v -> saveChangesToFile(currentLoadedFilePath));

		analysisText = findViewById(R.id.editTextIntepretation);

		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				saveChangesBtn.setEnabled(true);
			}
		};
		analysisText.addTextChangedListener(textWatcher);

		textHR = findViewById(R.id.cellHR);
		textMinRR = findViewById(R.id.cellMinRR);
		textMaxRR = findViewById(R.id.cellMaxRR);
		textAvgRR = findViewById(R.id.cellAvgRR);
		textP = findViewById(R.id.cellP);
		textPR = findViewById(R.id.cellPR);
		textQRS = findViewById(R.id.cellQRS);
		textQT = findViewById(R.id.cellQT);
		textQTc = findViewById(R.id.cellQTc);
		textAFQRS = findViewById(R.id.cellAFQRS);

		frameBattery = findViewById(R.id.batteryFrame);
		textBattery = findViewById(R.id.batteryText);

		tabResults = findViewById(R.id.tabResults);

		// Created once here so the receiver can show and dismiss it repeatedly.
		checkConnectionProgressDialog = new ProgressDialog(this);
		checkConnectionProgressDialog.setTitle("");
		checkConnectionProgressDialog.setMessage(getString( R.string.check_device));

		// Only ACTION_VIEW with a .ps8 path loads a file; other actions or extensions are ignored.
		Intent callingIntent = getIntent();
		if (callingIntent != null)
		{
			String action = callingIntent.getAction();
			Uri data = callingIntent.getData();
			if ( data != null)
			{
				String fileName = data.getPath();
				// Files opened from other apps are copied into the app's ECG folder first. If the
				// copy fails, the original path is loaded instead.
				if ( Intent.ACTION_VIEW.equals(action) && fileName.endsWith(".ps8"))
				{
					try
					{
						String copiedFileName = PS8File.CopyFileToPS8Folder(data,getContentResolver());
						if (copiedFileName != null)
							fileName = copiedFileName;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					LoadFile(fileName);
				}
			}
		}
	}

	/**
	 * Looks the viewer up on every call instead of caching it.
	 */
	private CurveViewer getCurveViewer()
	{
		return findViewById(R.id.ecgCurveViewer);
	}

	/**
	 * Applies the current scale indexes to the button images and to the viewer. For example,
	 * scaleYindex 2 gives 10, which reaches the viewer as 1000; printing divides by 100 again for
	 * the footer. Only in the idle and viewing states is the viewer redrawn here.
	 */
	private void updateScales()
	{

		ImageView scaleXBtn = findViewById(R.id.btnScaleX);
		ImageView scaleYBtn = findViewById(R.id.btnScaleY);

		scaleXBtn.setImageResource(scaleXimages[scaleXindex]);
		scaleYBtn.setImageResource(scaleYimages[scaleYindex]);

		CurveViewer cv = findViewById(R.id.ecgCurveViewer);

		cv.setXScale(scaleXvalues[scaleXindex]);
		cv.setYScale(scaleYvalues[scaleYindex] * 100);

		if (state == STATE_VIEW_CURVES || state == STATE_IDLE)
			cv.invalidate();
	}

	public void onScaleXClick(View v)
	{
		// Cycles through 0 to 3 and wraps: from index 3 the increment reaches 4, the array length,
		// and resets to 0.
		scaleXindex++;
		if (scaleXindex == scaleXvalues.length)
			scaleXindex = 0;

		updateScales();

	}

	/**
	 * Same wrap-around as onScaleXClick, over the Y table.
	 */
	public void onScaleYClick(View v)
	{
		scaleYindex++;
		if (scaleYindex == scaleYvalues.length)
			scaleYindex = 0;
		updateScales();

	}

	/**
	 * At most one of start monitoring and record is enabled at a time, and stop is enabled only
	 * while monitoring or recording. This touches views, so worker threads post it to the UI
	 * thread.
	 */
	private void updateButtons()
	{
		ImageView btnMonitoring = findViewById(R.id.btnMonitoring);
		ImageView btnRecord = findViewById(R.id.btnRecord);
		ImageView btnStop = findViewById(R.id.buttonStop);
		switch(state)
		{
			case STATE_IDLE:
				btnRecord.setImageResource(R.drawable.record);
				btnMonitoring.setEnabled(true);
				btnRecord.setEnabled(false);
				btnStop.setEnabled(false);
				break;
			case STATE_STARTING_MONITORING:
				btnRecord.setImageResource(R.drawable.record);
				btnMonitoring.setEnabled(false);
				btnRecord.setEnabled(false);
				btnStop.setEnabled(false);
				break;
			case STATE_MONITORING:
				btnRecord.setImageResource(R.drawable.record);
				btnMonitoring.setEnabled(false);
				btnRecord.setEnabled(true);
				btnStop.setEnabled(true);
				break;
			case STATE_RECORDING:
				btnRecord.setImageResource(R.drawable.record_inprogess);
				btnMonitoring.setEnabled(false);
				btnRecord.setEnabled(false);
				btnStop.setEnabled(true);
				// Entering recording rearms the patient form for the registration-done handler.
				patientDataWasShown = false;
				break;
			case STATE_VIEW_CURVES:
				btnRecord.setImageResource(R.drawable.record);
				btnMonitoring.setEnabled(true);
				btnRecord.setEnabled(false);
				btnStop.setEnabled(false);
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Marks the activity as started for isActivityStarted.
		setActivityStarted(true);
	}

	@Override
	protected void onStop()
	{
	    setActivityStarted( false );
	    // The recording countdown is hidden whenever the screen stops; onDataDecoded shows it
	    // again while recording continues.
	    hideTimer();
		super.onStop();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			screenOrientationWasChanged = true;
		}
	}

	/**
	 * Releases the analysis service bound in onCreate.
	 */
	@Override
	protected void onDestroy()
	{
		if ( psaController != null )
		{
			psaController.UnbindService();
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putInt(KEY_STATE, state);
		// The device is saved even when null; onCreate reads it back only in the monitoring and
		// recording states.
		outState.putParcelable(KEY_DEVICE, connectedDevice);
		outState.putBoolean(KEY_IS_SERVICE_BOUND, mIsBound);
		outState.putDouble(KEY_STARTTIME, getCurveViewer().getStartTime());
		outState.putInt(KEY_STARTCURVE, getCurveViewer().getFirstCurveOnPage());
		outState.putString(KEY_PATIENT_NAME,patientName);
		// Without a birth date the key is absent, and onCreate falls back to the epoch.
		if ( patientBirthDate != null )
			outState.putLong(KEY_PATIENT_BIRTHDATE, patientBirthDate.getTime());
		outState.putByte(KEY_PATIENT_GENDER, patientSex);
		outState.putString(KEY_LOADED_FILE_PATH,currentLoadedFilePath);
		outState.putBoolean(KEY_CURVE_VALID,curveValid);
	}

	/**
	 * Replaces the curves field with one round-buffer MemoryCurve per channel, named from
	 * leadNames. Without a device it makes 12 channels; with one it uses the device's channel
	 * count, which must not exceed the 12 names. Every channel uses the sampling rate of the
	 * device chosen in preferences.
	 */
	private void prepareCurves()
	{
		curves = new CurveSet();
		int channelsCount = 12;
		if (connectedDevice!=null)
			channelsCount = connectedDevice.getChannelsCount();
		for (int i=0;i<channelsCount;i++)
		{
			int outputRate = DevicePreferencesHelper.getCurrentDeviceSamplingRate();
			MemoryCurve mc = new MemoryCurve(15.0, CurveUnits.Volt,outputRate,leadNames[i] );
			mc.setHardwareChannel(i);
			mc.setRoundBuffer(true);
			curves.Add(mc);
		}
	}

	public static final String[] leadNames = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6" };
	/**
	 * Non-cancelable alert whose single button finishes the activity.
	 */
	protected void showAlertDialogAndFinish(CharSequence message, CharSequence button)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void showNoBluetoothDialog()
	{
		CharSequence message = getResources().getText(R.string.str_no_bluetooth);
		CharSequence button = getResources().getText(R.string.str_close_app);

		showAlertDialogAndFinish(message, button);
	}

	/**
	 * Reads the chosen device from scan_for_devices, a "#"-separated string. Its second field is
	 * passed to createDevice, so the string needs at least two fields. DevicePreferencesHelper
	 * supplies the device class. With no device chosen, the screen returns to idle and offers the
	 * preferences screen.
	 */
	private void prepareDevice()
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String deviceID =  prefs.getString("scan_for_devices", "");
		if ( deviceID.length() > 0 )
		{
			// The limit of 3 keeps any further '#' inside the third field.
			String[] deviceParams = deviceID.split("#",3);
			BaseECGBluetoothDevice registeredDevice = DevicePreferencesHelper.getDeviceByPreferences();
			if (registeredDevice != null) {
				// startMonitoring runs the license check on a worker thread, so this call returns
				// at once.
				startMonitoring((BaseECGBluetoothDevice)registeredDevice.createDevice(deviceParams[1]));
			} else {
				Toast.makeText(this,"No such class in registered devices",Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			state = STATE_IDLE;
			updateButtons();
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setMessage(R.string.no_device_in_preferences);
			ad.setPositiveButton(R.string.yes, (dialog,arg1) -> {
				startPreferences();
			});
			ad.setNegativeButton(R.string.no, (dialog,arg1) -> {
				dialog.cancel();
			});
			ad.create().show();
		}
	}

	/**
	 * Handles only the monitoring button. It discards the shown record, patient and analysis. Then
	 * it either reports that Bluetooth is missing, asks for Bluetooth to be switched on
	 * (continuing in onActivityResult), requests Bluetooth permissions, or starts connecting right
	 * away.
	 */
	public void myClickHandler( View view )
	{
		switch (view.getId())
		{
			case R.id.btnMonitoring:

				currentLoadedFilePath = null;
				currentFileHeader = null;
				patientName = null;
				patientID = 0;
				clearResults();
				curveValid = false;

				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter == null)
				{
					showNoBluetoothDialog();
				}
				else
				{
					if (!mBluetoothAdapter.isEnabled())
					{
						if (PermissionUtils.checkBTPermission(this))
						{
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
						}
						else
						{
							PermissionUtils.requestBTPermissions(this,null);
						}
					}
					else
					{
						state = STATE_STARTING_MONITORING;
						updateButtons();
						prepareDevice();
					}
				}
				break;
		}
	}

	/**
	 * Does nothing when idle. Otherwise it tells the service to stop registering, sets idle before
	 * unbinding, and drops the keep-screen-on flag set in startMonitoring.
	 */
	private void stopMonitoring()
	{
		if (state != STATE_IDLE)
		{
			hideBattery();
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Intent intent = new Intent(this,BluetoothDataService.class);
			intent.setAction(BluetoothDataService.ACTION_STOP_REGISTRATION);
			// The stop command goes through startService, separate from the binding that
			// doUnbindService drops next.
			startService(intent);
			state = STATE_IDLE;
			doUnbindService();
			updateButtons();
		}
	}

	public void onStopClick(View view)
	{
		stopMonitoring();
	}

	/**
	 * Ignored when idle. Before TIRAMISU, storage permission is checked first. If a request had to
	 * be made, recording starts from onRequestPermissionsResult once it is granted.
	 */
	public void onStartRecordClick(View view)
	{
		if (state != STATE_IDLE)
		{
			if (requestForPermission(SAVE_FILES_PERM_REQUEST))
			{
				runRecording();
			}
		}
	}

	/**
	 * Asks the service to start recording and shows the recording state; the service's
	 * REGISTRATION_DONE later ends it.
	 */
	private void runRecording()
	{
		Intent intent = new Intent(this,BluetoothDataService.class);
		intent.setAction(BluetoothDataService.ACTION_START_RECORDING);
		startService(intent);
		state = STATE_RECORDING;
		updateButtons();
	}

	/**
	 * Leaving while monitoring or recording needs a confirmation, which stops the session before
	 * finishing.
	 */
	@Override
	public void onBackPressed()
	{
		if (state == STATE_MONITORING || state == STATE_RECORDING)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder
					.setMessage(getString(R.string.str_registering_now))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes), (dialog, id) -> {
						stopMonitoring();
						finish();
					})
					.setNegativeButton(getString(R.string.no), null);

			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
		else
			finish();
	}

	/**
	 * Handles the three request codes, then always re-reads channels_number. A change made in
	 * preferences (request code 0) therefore takes effect on return.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case REQUEST_ENABLE_BT:
				// Bluetooth is still off, so the attempt is dropped; the return also skips the
				// channel update at the end.
				if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
				{
					state = STATE_IDLE;
					updateButtons();
					return;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.toast_bt_was_enabled), Toast.LENGTH_SHORT).show();
					// This path reaches prepareDevice without first entering
					// STATE_STARTING_MONITORING.
					prepareDevice();
				}
				break;
			// A cancelled form leaves the recording unsaved.
			case REQUEST_PATIENT_DATA:
				if ( resultCode == RESULT_OK )
				{
					patientName = data.getStringExtra(PatientDataActivity.EXTRA_NAME);
					patientID = data.getIntExtra(PatientDataActivity.EXTRA_ID, 0);
					Calendar pbd = (Calendar) data.getSerializableExtra(PatientDataActivity.EXTRA_BIRTHDATE);

					// The calendar's instant is moved by the default zone offset at that instant.
					// For example, +3 hours adds 10800000 ms, so the stored Timestamp carries
					// local wall-clock time.
					patientBirthDate = new Timestamp(pbd.getTimeInMillis() + TimeZone.getDefault().getOffset(pbd.getTimeInMillis()));
					// EXTRA_GENDER index plus one; the -1 default becomes 0.
					patientSex = (byte)(data.getIntExtra(PatientDataActivity.EXTRA_GENDER, -1) + 1);

					// When an existing record is edited, its old path is kept so that file can be
					// deleted once the new save has started.
					boolean editing = data.getBooleanExtra(PatientDataActivity.EXTRA_EDITING, false);
					String previousFilePath = "";
					if( editing )
					{
						previousFilePath = currentLoadedFilePath;
					}

					// The save runs off the UI thread. saveChangesToFile then rewrites the new
					// file with the analysis fields, using the header set by saveCurveToFile. A
					// Send that opened the editor goes on once the record is saved.
					boolean forceSend = data.getBooleanExtra(PatientDataActivity.EXTRA_FORCE_SEND_EMAIL, false);
					Thread t = new Thread(() -> {
						File saveToFile = saveCurveToFile(currentDeviceSerialNumber);
								if ( analysisResult != null ) saveChangesToFile(saveToFile.getPath());
						if ( forceSend ) runOnUiThread( this::sendRecord );
					} );
					t.start();

					// Printing starts on the UI thread at once and does not wait for the save
					// thread.
					boolean forcePrint = data.getBooleanExtra(PatientDataActivity.EXTRA_FORCE_PRINT, false);
					if (forcePrint) printCurve();
					// Removes the replaced file; the result of delete is ignored.
					if( editing && previousFilePath != null )
					{
						File f = new File( previousFilePath );
						f.delete();
					}
				}

				break;
			case REQUEST_LOAD_ECG_FILE:
				if (resultCode == RESULT_OK)
				{
					LoadFile(data.getStringExtra(LoadECGActivity.EXTRA_FILENAME));
				}
				break;
		}
		updateChannelsNumber();
	}

	/**
	 * Builds a version 3 header from the patient fields, preferences and current analysis, then
	 * writes the viewer's curves under a free name in the ECG folder. It runs on the UI thread
	 * from menu_send and on a worker thread after the patient form. On success the new file
	 * becomes the current one. The File is returned even if writing failed.
	 */
	private File saveCurveToFile(String deviceSerialNumber)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String emailAddressSender = prefs.getString("email_address_sender", "");
		String telephoneNumberSender = prefs.getString("telephone", "");

		PS8FileHeader fh = new PS8FileHeader();
		long curTime = System.currentTimeMillis();
		{

			fh.Version = 3;
			fh.FIO = patientName;
			fh.ID = patientID;
			fh.BirthDate = patientBirthDate;
			fh.Sex = patientSex;
			// A new record is stamped with the current time shifted to local time, like the birth
			// date; a re-saved record keeps its original time.
			fh.DateTime = currentFileHeader == null ? new Timestamp( curTime + TimeZone.getDefault().getOffset( curTime ) ) : currentFileHeader.DateTime;
			// Sizes come from the service when its curves are the ones shown. Otherwise
			// currentFileHeader, from a loaded file, must be set.
			if ( mBoundService != null && mBoundService.getCurves() == getCurveViewer().getCurves() )
			{
				fh.Ticks = mBoundService.getCurves().getCurve(0).getLength();
				fh.Frequency = (int)mBoundService.getCurves().getCurve(0).getFrequency();
				fh.NumLeads = mBoundService.getCurves().getCount();
			}
			else
			{
				fh.Ticks = currentFileHeader.Ticks;
				fh.Frequency = currentFileHeader.Frequency;
				fh.NumLeads = currentFileHeader.NumLeads;
			}

			// LoadFile strips the "#SN:" prefix, and anything from the next '#' on, when reading
			// this back.
			fh.FileName = "#SN:" + deviceSerialNumber;

			fh.Conclusion = analysisResult.getInterpretationText();

			// Contact details go into Notes as tagged entries, such as "#email:x;#phone:y;". Each
			// is added only when its preference is longer than one character.
			if ( emailAddressSender.length() > 1 )
			{
				if( fh.Notes == null)
				{
					fh.Notes = "";
				}
				fh.Notes += "#email:" + emailAddressSender + ";";
			}

			if (telephoneNumberSender.length() > 1)
			{
				if ( fh.Notes == null)
				{
					fh.Notes = "";
				}
				fh.Notes += "#phone:" + telephoneNumberSender + ";";
			}
		}
		// For example, ID 12 with an empty name first tries 12_noname.ps8, then 12_noname_(1).ps8,
		// 12_noname_(2).ps8 and so on until a name is free.
		File dir = getECGFilesDirectory();
		String lastSavedFileName = getFilename( fh.FIO, fh.ID );
		File file = new File( dir, lastSavedFileName );
		int fileIndex = 1;
		boolean res = false;
		try
		{
			while ( file.exists() )
			{
				lastSavedFileName = getFilename( fh.FIO, fh.ID, fileIndex );
				file = new File( dir, lastSavedFileName );
				fileIndex++;
			}
			res = PS8File.WriteFile( fh, getCurveViewer().getCurves(), file.getPath() );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		// Only a successful write moves the current header, curves and path to the new file.
		if( res )
		{
			currentFileHeader = fh;
			currentCurveSet = getCurveViewer().getCurves();
			currentLoadedFilePath = file.getPath();
		}
		return file;
	}

	/**
	 * Builds the base file name. An empty name becomes noname, spaces become underscores, and a
	 * positive ID is put in front. For example, "A B" with ID 7 gives 7_A_B.ps8, and with ID 0
	 * gives A_B.ps8. FIO must not be null.
	 */
	public static String getFilename( String FIO, int ID)
	{
		String fn = FIO.isEmpty() ? "noname" : FIO;
		fn = fn.replace(' ', '_');
		fn = fn + ".ps8";
		fn = ID > 0 ? ID + "_" + fn : fn;
		return fn;
	}

	/**
	 * Same as the two-argument form, with a collision number before the extension; "A B", ID 7 and
	 * num 2 give 7_A_B_(2).ps8.
	 */
	public static String getFilename(String FIO, int ID, int num)
	{
		String fn = FIO.isEmpty() ? "noname" : FIO;
		fn = fn.replace(' ', '_');
		fn = String.format("%s_(%d).ps8", fn, num);
		fn = ID > 0 ? ID + "_" + fn : fn;
		return fn;
	}

	/**
	 * Loads a PS8 file on a maximum-priority worker thread behind a progress dialog. On success
	 * the UI thread shows the curves, takes the header's patient data and path, enters
	 * STATE_VIEW_CURVES, and refills the analysis for headers newer than version 2. After an
	 * IOException nothing changes except that the dialog closes.
	 */
	private Thread LoadFile(final String fileName)
	{

		// Posted so it works from any thread; from the UI thread it runs at once, so the dialog
		// exists before the worker starts.
		runOnUiThread(() -> progressDialog = ProgressDialog.show(this, "", getString(R.string.str_loading_file)));
		Thread t = new Thread(() -> {
		    final String filePath = fileName;

			final PS8FileHeader fileHeader = new PS8FileHeader();
			CurveSet curves = null;
			boolean result = false;
			try {
				curves = PS8File.LoadFromFile(filePath, fileHeader);
				// Set on the worker thread, before the UI update below runs.
				currentCurveSet = curves;
				result = true;
			} catch (IOException e) {
				e.printStackTrace();

				result = false;
			}
			if (result) {
				final CurveSet loadedCurves = curves;
				runOnUiThread(() -> {
					CurveViewer cv = findViewById(R.id.ecgCurveViewer);
					cv.setCurves(loadedCurves);

					currentFileHeader = fileHeader;
					state = STATE_VIEW_CURVES;

					patientName = fileHeader.FIO;
					patientID = fileHeader.ID;
					patientBirthDate = fileHeader.BirthDate;
					patientSex = fileHeader.Sex;
					currentLoadedFilePath = filePath;

					// Results are cleared first, so an older header without analysis fields leaves
					// the cells empty.
					clearResults();
					if (fileHeader.Version > 2) {
						updateAnalysisResultFromPS8Header(fileHeader);
					}
					curveValid = true;
					// For example, "#SN:ABC#x" gives ABC. A file without the prefix keeps the
					// previous serial.
					if (fileHeader.FileName.startsWith("#SN:")) {
						currentDeviceSerialNumber = fileHeader.FileName.substring(4);
						if (currentDeviceSerialNumber.contains("#"))
							currentDeviceSerialNumber = currentDeviceSerialNumber.substring(0, currentDeviceSerialNumber.indexOf("#"));
					}
				});
			}
			// Posted after the success runnable, so the dialog closes after the curves are shown.
			runOnUiThread(() -> progressDialog.dismiss());
		});
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		return t;
	}

	/**
	 * Replaces analysisResult with the values stored in the header and shows them.
	 */
	private void updateAnalysisResultFromPS8Header(PS8FileHeader psfh)
	{
		analysisResult = fillAnalysisResultFromPS8Header(psfh);
		updateResults();
	}

	/**
	 * Packs the header's stored analysis into a Bundle under named keys and marks the result
	 * RESULT_OK. It is static so the PDF and text reports can reuse it without an activity.
	 */
	public static AnalysisResult fillAnalysisResultFromPS8Header(PS8FileHeader psfh)
	{
		Bundle data = new Bundle();
		data.putString("InterpretationText",psfh.Conclusion);
		data.putFloat("HR",psfh.HR);
		data.putFloat("MinRR",psfh.MinRR);
		data.putFloat("MaxRR",psfh.MaxRR);
		data.putFloat("AvgRR",psfh.AvgRR);
		data.putDouble("P", psfh.P);
		data.putDouble("PR",psfh.PR);
		data.putDouble("QRS",psfh.QRS);
		data.putDouble("QT",psfh.QT);
		data.putDouble("QTc",psfh.QTc);
		data.putInt("AFQRS",psfh.AFQRS);
		return new AnalysisResult(AnalysisResult.RESULT_OK,data);
	}

	/**
	 * Resets analysisResult and every result view. The save button is disabled last, because
	 * setting the text fires textWatcher, which enables it.
	 */
	private void clearResults()
	{
		analysisResult = new AnalysisResult();
		analysisText.setText("");
		textHR.setText("");
		textMinRR.setText("");
		textMaxRR.setText("");
		textAvgRR.setText("");
		textP.setText("");
		textPR.setText("");
		textQRS.setText("");
		textQT.setText("");
		textQTc.setText("");
		textAFQRS.setText("");
		saveChangesBtn.setEnabled(false);
	}


	/**
	 * Shows analysisResult in the cells. The interpretation text is filled in only when the system
	 * language is Russian. Otherwise the box starts empty, and a long press on it or on the
	 * results tab fills it.
	 */
	private void updateResults()
	{
		Locale locale = new Locale("ru");
		if (locale.getLanguage().equals(Resources.getSystem().getConfiguration().locale.getLanguage()))
			analysisText.setText(analysisResult.getInterpretationText());
		else
		{
			analysisText.setText("");
			analysisText.setOnLongClickListener( view -> {
				if (analysisText.getText().toString().length() < 1)
					analysisText.setText(analysisResult.getInterpretationText());
				return true;
			});
			tabResults.setOnLongClickListener( view -> {
				if (analysisText.getText().toString().length() < 1)
					analysisText.setText(analysisResult.getInterpretationText());
				return true;
			});
		}
		textHR.setText(analysisResult.getHRStr());
		textMinRR.setText(analysisResult.getMinRRStr());
		textMaxRR.setText(analysisResult.getMaxRRStr());
		textAvgRR.setText(analysisResult.getAvgRRStr());
		textP.setText(analysisResult.getPStr());
		textPR.setText(analysisResult.getPRStr());
		textQRS.setText(analysisResult.getQRSStr());
		textQT.setText(analysisResult.getQTStr());
		textQTc.setText(analysisResult.getQTcStr());
		textAFQRS.setText(analysisResult.getAFQRSStr());
	}

	private RemoteKeyChecker.RemoteCheckResult remoteCheckResult;
	private Thread remoteKeyCheckThread;

	/**
	 * False when there is no active network.
	 */
	private Boolean isNetworkConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		Boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		return isConnected;
	}

	/**
	 * Turns a failed license result into a toast. Code 0 means the device is not enabled, code 1
	 * is a network error worded by current connectivity, and any other code is a connection
	 * failure. Enabled results show nothing. The toasts are posted because this runs on the
	 * license worker thread.
	 */
	private void reportRemoteCheck(RemoteKeyChecker.RemoteCheckResult res)
	{
		if (!res.Enabled)
		{
			if (res.ErrorCode == 0)
				runOnUiThread(() -> Toast.makeText(this, R.string.device_not_enabled, Toast.LENGTH_LONG).show());
			else if (res.ErrorCode == 1)
			{
				if (isNetworkConnected())
					runOnUiThread(() -> Toast.makeText(this, String.format(getText(R.string.remotecheck_network_error).toString(), res.ErrorMessage), Toast.LENGTH_LONG).show());
				else
					runOnUiThread(() -> Toast.makeText(this, String.format(getText(R.string.remotecheck_network_unreachable).toString(), res.ErrorMessage), Toast.LENGTH_LONG).show());
			}
			else
				runOnUiThread(() -> Toast.makeText(this, String.format(getText(R.string.remotecheck_cant_connect).toString(), res.ErrorMessage), Toast.LENGTH_LONG).show());
		}
	}

	/**
	 * Blocking license check run on remoteKeyCheckThread; true lets monitoring start. Without a
	 * saved token it asks for one and stores it on success. With a token it verifies it, and asks
	 * for a new one when the serial does not match, the token is not enabled, or the clock is off.
	 * A refused renewal clears the saved token. remoteCheckResult keeps the last answer for
	 * reporting.
	 */
	public Boolean checkRemoteKey(BaseECGBluetoothDevice dev)
	{
		boolean tmpRes;
		Boolean allowStart = false;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String savedToken = prefs.getString(PREF_SAVED_TOKEN,"");
		if (savedToken.equals(""))
		{
			// This branch shows the dialog created in startMonitoring; the renewal branch below
			// replaces it with a new one.
			runOnUiThread(() -> progressDialog.show());
			remoteCheckResult = RemoteKeyChecker.getRemoteToken(dev.getName(),dev.getSerialNumber());
			runOnUiThread(() -> progressDialog.dismiss());
			if (remoteCheckResult.Enabled)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREF_SAVED_TOKEN, remoteCheckResult.Token);
				editor.apply();
			}
			else
				return allowStart;

		}
		else
		{
			remoteCheckResult = RemoteKeyChecker.checkRemoteToken(savedToken);
			// True when the verified token carries no serial or another device's serial.
			tmpRes = remoteCheckResult.SerialNumber == null || !remoteCheckResult.SerialNumber.equals(dev.getSerialNumber());
			double diff = 0;

			// The clock is compared only for a matching, enabled token while a network is up. If
			// the time query throws, diff stays 0 and no renewal follows.
			if (!tmpRes && remoteCheckResult.Enabled && isNetworkConnected())
			{
				try
				{
					diff = SntpClient.getLocalOffset();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				// local clock off by more than 12 hours forces a new token
				tmpRes = diff > 43200;
			}
			if (tmpRes || !remoteCheckResult.Enabled)
			{
				runOnUiThread(() -> progressDialog = ProgressDialog.show(this, "", getString(R.string.str_connect_to_license_server)));
				remoteCheckResult = RemoteKeyChecker.getRemoteToken(dev.getName(), dev.getSerialNumber());
				runOnUiThread(() -> progressDialog.dismiss());
				SharedPreferences.Editor editor = prefs.edit();
				if (remoteCheckResult.Enabled)
				{
					editor.putString(PREF_SAVED_TOKEN, remoteCheckResult.Token);
					editor.apply();
				}
				else
				{
					editor.putString(PREF_SAVED_TOKEN, "");
					editor.apply();
					return allowStart;
				}
			}
		}
		allowStart = true;
		return allowStart;
	}

	/**
	 * Runs on the license thread. A successful check continues into innerStartMonitoring on the
	 * same thread. A failure returns to idle, reports the reason and posts the button update.
	 * remoteCheckResult is cleared either way.
	 */
	protected void doRemoteKeyChecking(BaseECGBluetoothDevice dev)
	{
		if (checkRemoteKey(dev))
			innerStartMonitoring(dev);
		else
		{
			// The result is copied to a local before remoteCheckResult is nulled below.
			RemoteKeyChecker.RemoteCheckResult result = remoteCheckResult;
			state = STATE_IDLE;
			reportRemoteCheck(result);
			runOnUiThread(this::updateButtons);
		}
		remoteCheckResult = null;
	}

	/**
	 * Keeps the screen on for the session and runs the blocking license check off the UI thread.
	 */
	private void startMonitoring(BaseECGBluetoothDevice dev)
	{
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.str_connect_to_license_server));
		remoteKeyCheckThread = new Thread(() -> doRemoteKeyChecking(dev));
		remoteKeyCheckThread.start();
	}

	/**
	 * Re-reads channels_number into the viewer.
	 */
	private void updateChannelsNumber()
	{
		CurveViewer cv = findViewById(R.id.ecgCurveViewer);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		channelsNumberToShow = Integer.parseInt(prefs.getString("channels_number","6"));
		cv.setCurvesPerPage(channelsNumberToShow);
	}

	/**
	 * Shows the remaining recording time as mm:ss. Duration 10 with 3.4 s recorded leaves 6.6, cut
	 * to 6 and shown as 00:06; 125.7 left gives 02:05. When the whole seconds left reach 0 or
	 * less, the timer is hidden. mBoundService must be set.
	 */
	private void updateTimeRecording()
	{
		runOnUiThread(() -> {
			SharedPreferences prefs;
			prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			TextView tvTimeToEnd = findViewById(R.id.timeToEndRecording);

			double remainingTime = Double.parseDouble(prefs.getString("record_duration","10")) - mBoundService.getRecordedTime();
			int minutes = (int)remainingTime/60;
			int seconds = (int)remainingTime%60;
			String m,s;
			if ( (int)remainingTime > 0 )
			{
				tvTimeToEnd.setVisibility( View.VISIBLE );
				m = "" + minutes;
				s = "" + seconds;
				s = ( minutes < 10 ? "0" + minutes : m ) + ":" + ( seconds < 10 ? "0" + seconds : s );
				tvTimeToEnd.setText( s );
			}
			else
			{
				tvTimeToEnd.setVisibility( View.INVISIBLE );
			}
		});
	}

	private void hideTimer()
	{
		runOnUiThread(() -> {
			TextView tvTimeToEnd = findViewById(R.id.timeToEndRecording);
			tvTimeToEnd.setVisibility( View.INVISIBLE );
		});
	}

	/**
	 * val must parse as an integer. 20 or less is shown in red, anything higher in blue, followed
	 * by a percent sign.
	 */
	private void setBattery(final String val)
	{
		runOnUiThread(() -> {

			int value = Integer.parseInt(val);
			frameBattery.setVisibility(View.VISIBLE);
			if (value <= 20)
				textBattery.setTextColor(getResources().getColor(R.color.red, null));
			else
				textBattery.setTextColor(getResources().getColor(R.color.blue, null));
			textBattery.setText(value + "%");
		});
	}

	/**
	 * Hidden but still taking its space, unlike the GONE used when a registration ends.
	 */
	private void hideBattery()
	{
		runOnUiThread(() -> {

			frameBattery.setVisibility(View.INVISIBLE);
		});
	}

	/**
	 * Runs on the license worker thread. It rebuilds the curves for the device's channel count and
	 * posts them to the viewer in live mode, putting all of them on one page when there are fewer
	 * than 3. The receiver is registered before the service starts, so it is in place when the
	 * service answers. Then the service is told to connect, and the activity binds to it.
	 */
	private void innerStartMonitoring(BaseECGBluetoothDevice dev)
	{
		CurveViewer cv = findViewById(R.id.ecgCurveViewer);

		connectedDevice = dev;
		prepareCurves();

		runOnUiThread(() -> {
			cv.setCurves(curves);
			if (curves.getCount()<3)
				cv.setCurvesPerPage(curves.getCount());
			cv.setMonitoring(true);
		});
		currentDeviceSerialNumber = dev.getSerialNumber();

		registerBroadcastReceiver();
		Intent serviceIntent = new Intent(this,BluetoothDataService.class);
		serviceIntent.setAction(BluetoothDataService.ACTION_START_MONITORING);
		serviceIntent.putExtra(BluetoothDataService.EXTRA_DEVICE, dev);
		int outputRate = DevicePreferencesHelper.getCurrentDeviceSamplingRate();
		serviceIntent.putExtra(BluetoothDataService.EXTRA_SAMPLING_RATE, outputRate);
		startService(serviceIntent);
		runOnUiThread(() -> connectionProgressDialog = ProgressDialog.show(this, "", getString(R.string.str_connection_in_progress)));
		Log.d("PSMOB", "doBindService");
		doBindService();
	}

	/**
	 * Restarts the service's monitoring with the saved device and sampling rate; the curves,
	 * receiver and binding are reused.
	 */
	private void continueMonitoringAfterDisconnect()
	{
		Intent serviceIntent = new Intent(this, BluetoothDataService.class);
		serviceIntent.setAction(BluetoothDataService.ACTION_START_MONITORING);
		serviceIntent.putExtra(BluetoothDataService.EXTRA_DEVICE, connectedDevice);
		int outputRate = DevicePreferencesHelper.getCurrentDeviceSamplingRate();
		serviceIntent.putExtra(BluetoothDataService.EXTRA_SAMPLING_RATE, outputRate);
		startService(serviceIntent);
	}

	/**
	 * RECEIVER_NOT_EXPORTED limits the receiver to this app's own broadcasts.
	 */
	private void registerBroadcastReceiver()
	{
		if ( broadcastReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(BluetoothDataService.ACTION_DATA_RECEIVED);
			intentFilter.addAction(BluetoothDataService.ACTION_CONNECTING);
			intentFilter.addAction(BluetoothDataService.ACTION_CONNECT_DONE);
			intentFilter.addAction(BluetoothDataService.ACTION_REGISTRATION_DONE);
			broadcastReceiver = new DataReceivedFromServiceReceiver();
			ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

	}

	/**
	 * Used when a recreated activity takes over a running session; data flows again once
	 * onServiceConnected sets the data receiver.
	 */
	private void continueMonitoring()
	{
		registerBroadcastReceiver();
		CurveViewer cv = findViewById(R.id.ecgCurveViewer);
		cv.setMonitoring(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d( "PSMOB", "Main activity resumed");
		// onPause unregistered the receiver, so it is registered again; this branch does not renew
		// the binding.
		if (state == STATE_RECORDING || state == STATE_MONITORING) {

			registerBroadcastReceiver();

		}
		else if (state == STATE_STARTING_MONITORING) {
			// Resuming during a connection attempt moves the state to monitoring and resends probe
			// settings. Here the notch filter is off and the low-pass filter is always on, unlike
			// the CONNECTDONE path. onPause unbound and unregistered, so both are done again.
			registerBroadcastReceiver();
			if (!mIsBound)
				doBindService();
			if (connectionProgressDialog != null)
				connectionProgressDialog.dismiss();
			state = STATE_MONITORING;
			// mBoundService is only assigned in onServiceConnected, which runs after bindService
			// returns. The settings are sent only if a service reference is already held.
			if (mIsBound && mBoundService != null) {
				mBoundService.setDecodedDataReceiver(BluetoothTestActivity.this);

				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				ECGProbeData data = new ECGProbeData();
				data.setDuration(Double.parseDouble(prefs.getString("record_duration","10")));
				data.setEnable_HP_filter(true);
				data.setEnable_LP_filter(true);
				data.setEnable_notch_filter(false);
				mBoundService.setProbeData(data);
				updateButtons();
			}
		}
	}


	/**
	 * Saves the scale indexes and unregisters the receiver. Unless the pause follows an
	 * orientation change, it also unbinds from the service while a session is active; onCreate or
	 * onResume may bind again.
	 */
	@Override
	public void onPause()
	{

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( PREF_SCALE_X_INDEX, scaleXindex );
		editor.putInt( PREF_SCALE_Y_INDEX, scaleYindex );
		editor.apply();

		if ( broadcastReceiver != null )
		{
			Log.d( "PSMOB", "unregisterReceiver" );
			unregisterReceiver( broadcastReceiver );
			broadcastReceiver = null;
		}

		if( screenOrientationWasChanged )
			screenOrientationWasChanged = false;
		else
		{
			if( state == STATE_MONITORING || state == STATE_RECORDING || state == STATE_STARTING_MONITORING )
			{
				doUnbindService();
			}

			Log.d( "PSMOB", String.format( "Main activity paused, state == %d", state ) );
		}
		super.onPause();
	}

	/**
	 * Hands the shown curves to the recreated activity only while a record is viewed; onCreate
	 * picks them up with getLastCustomNonConfigurationInstance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if ( state == STATE_VIEW_CURVES )
		{
			return getCurveViewer().getCurves();
		}
		else
			return null;
	}

	/**
	 * Chooses the menu. A POS printer with paper wider than 100 gets the menu with two print
	 * layouts; anything else gets the plain menu.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		String printerType = prefs.getString( "printer_type", "" );

		if ( printerType.contentEquals( "pos" ) )
		{
			String devID = prefs.getString( "scan_for_printers", "" );
			if ( devID.length() > 0 )
			{
				// The stored printer string is split like the device one: field 1 goes to
				// createDevice, and field 2 names the printer class.
				String[] printerParams = devID.split( "#", 3 );
				// Using length as the index means "no registered printer class matches printerParams[2]".
				int devIndex = PSApplication.registeredPrinters.length;
				for ( int i = 0; i < PSApplication.registeredPrinters.length; i++ )
				{
					if ( PSApplication.registeredPrinters[i].getClass().getName().equals( printerParams[2] ) )
					{
						devIndex = i;
						break;
					}
				}
				if ( devIndex < PSApplication.registeredPrinters.length )
				{
					BasePrinterDevice printer = (BasePrinterDevice) PSApplication.registeredPrinters[devIndex].createDevice( printerParams[1] );
					if ( printer.getPrinterParam().paperWide > 100 )
					{
						inflater.inflate( R.menu.optionsmenu_two_print_options, menu );
						return true;
					}
				}
			}
		}

		inflater.inflate( R.menu.optionsmenu, menu );
		return true;
	}

	/**
	 * Print, edit and send need a shown record. Print and send also need a patient name; without
	 * one the patient form opens with the matching flag, and onActivityResult prints or sends
	 * after saving. Every item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case R.id.menu_about:
				startAbout();
				break;
			case R.id.menu_prefs:
			{
				startPreferences();
				break;
			}
			case R.id.menu_quit:
			{
				this.finishAndRemoveTask();
				break;
			}
			case R.id.menu_load:
			{
				// Loading needs mounted external storage and, before TIRAMISU, storage permission.
				if ( ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) )
				{
					if ( requestForPermission( LOAD_FILES_PERM_REQUEST ) )
					{
						runLoadECGActivity();
					}
				}
				else
				{
					Toast.makeText( this, R.string.str_no_sd_card, Toast.LENGTH_LONG ).show();
				}
				break;
			}
			case R.id.menu_print:
			{
				if( !curveValid )
				{
					ShowNoUploadedRecords();
					return true;
				}

				if( patientName == null || patientName.equals( "" ) )
				{
					showPatientInfoEditor( false, true );
					return true;
				}
				// enable_12_leads selects the layout in printToBluetoothPrinter: one strip of 12
				// on wide paper when true, four strips of 3 otherwise.
				enable_12_leads = true;
				printCurve();
				break;
			}
			case R.id.menu_print_4x3:
			{
				if( !curveValid )
				{
					ShowNoUploadedRecords();
					return true;
				}

				if( patientName == null || patientName.isEmpty() )
				{
					showPatientInfoEditor( false, true );
					return true;
				}
				// The 4x3 layout always uses the four-strip output.
				enable_12_leads = false;
				printCurve();
				break;
			}
			case R.id.menu_print_1x12:
			{
				if( !curveValid )
				{
					ShowNoUploadedRecords();
					return true;
				}

				if( patientName == null || patientName.isEmpty() )
				{
					showPatientInfoEditor( false, true );
					return true;
				}
				enable_12_leads = true;
				printCurve();
				break;
			}
			case R.id.menu_edit:
			{
				if( !curveValid )
				{
					ShowNoUploadedRecords();
					return true;
				}

				showPatientInfoEditor( false, false );
				break;
			}
			case R.id.menu_send:
			{
				if( !curveValid )
				{
					ShowNoUploadedRecords();
					return true;
				}

				// A recording not yet saved is written first, on this thread, so sendRecord has a
				// path and a header.
				if( currentLoadedFilePath == null )
				{
					if( patientName == null || patientName.equals( "" ) )
					{
						showPatientInfoEditor( true, false );
						return true;
					}
					else
					{
						saveCurveToFile( currentDeviceSerialNumber );
					}
				}

				sendRecord();
				break;
			}
		}
		return true;
	}

	/**
	 * Writes the PDF and TXT reports of the saved record and offers them with it for sending.
	 */
	private void sendRecord()
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		String emailTo = prefs.getString( "email_address", "" );
		String emailText = prefs.getString( "email_text", getResources().getText( R.string.email_body ).toString() );
		if( emailText.length() < 1 )
			emailText = getResources().getText( R.string.email_body ).toString();
		String[] reportFilePaths = new String[2];
		File f = new File( currentLoadedFilePath );
		// The reports share the record's base name; 12_noname.ps8 gives 12_noname.
		String reportFileName = f.getName().substring( 0, f.getName().lastIndexOf( "." ) );
		String pdfFileName = CreateResultPdfFile( this, getCurveViewer().getCurves(), getCurveViewer().getXScale(), getCurveViewer().getYScale(), currentFileHeader, reportFileName );
		String txtFileName = CreateResultTxtFile( this, currentFileHeader, reportFileName );
		reportFilePaths[0] = pdfFileName;
		reportFilePaths[1] = txtFileName;

		sendEmail( this, emailTo, getResources().getText( R.string.email_subject ).toString(), emailText, new String[]{ currentLoadedFilePath }, reportFilePaths );
	}

	/**
	 * Opens the patient form prefilled with what is known. It is always flagged as editing, so
	 * after saving, onActivityResult deletes the previous file.
	 */
	private void showPatientInfoEditor( boolean sendEmail, boolean printResults )
	{
		Intent startPatientDataActivityIntent = new Intent().setClass( BluetoothTestActivity.this, PatientDataActivity.class );
		if( patientID > 0 )
			startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_ID, patientID );

		if( patientName != null && !patientName.isEmpty() )
			startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_NAME, patientName );
		if( patientBirthDate != null )
		{
			GregorianCalendar pbd = new GregorianCalendar();
			pbd.setTimeInMillis( patientBirthDate.getTime() );
			startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_BIRTHDATE, pbd );
		}
		startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_GENDER, patientSex );
		startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_EDITING, true );
		startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_FORCE_SEND_EMAIL, sendEmail );
		startPatientDataActivityIntent.putExtra( PatientDataActivity.EXTRA_FORCE_PRINT, printResults );
		startActivityForResult( startPatientDataActivityIntent, REQUEST_PATIENT_DATA );
	}

	private void runLoadECGActivity()
	{
		startActivityForResult( new Intent().setClass( this, LoadECGActivity.class ), REQUEST_LOAD_ECG_FILE );
	}

	/**
	 * Storage permissions requested before TIRAMISU. The LOAD and SAVE codes tell
	 * onRequestPermissionsResult which action to continue.
	 */
	public final String[] SD_PERMS = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	public final int LOAD_FILES_PERM_REQUEST = 138;
	public final int SAVE_FILES_PERM_REQUEST = 139;

	/**
	 * Returns true when storage can be used now: always from TIRAMISU on, and before that only
	 * when both permissions are held. Otherwise it requests them, after a rationale dialog if the
	 * platform asks for one, and returns false; the action then continues in
	 * onRequestPermissionsResult.
	 */
	public boolean requestForPermission(final int permReqType)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !canAccessExternalSd())
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale( this, SD_PERMS[0] ) && !ActivityCompat.shouldShowRequestPermissionRationale( this, SD_PERMS[1] ))
			{
				requestPermissions( SD_PERMS, permReqType );
			}
			else
			{
				AlertDialog.Builder ad = new AlertDialog.Builder( this );
				ad.setMessage( R.string.sd_perm_rationale );
				ad.setPositiveButton( "OK", (dialog , arg1) -> {
					dialog.dismiss();
					requestPermissions( SD_PERMS, permReqType );
				} );

				ad.show();
			}
			return false;
		}

		return true;
	}

	public boolean canAccessExternalSd()
	{
		return ContextCompat.checkSelfPermission( this, SD_PERMS[0] ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( this, SD_PERMS[1] ) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only the first grant result, the write permission, decides whether loading or recording
	 * continues; a denial shows a message.
	 */
	@Override
	public void onRequestPermissionsResult( int permReqType, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( permReqType, permissions, grantResults );

		if (permReqType == LOAD_FILES_PERM_REQUEST || permReqType == SAVE_FILES_PERM_REQUEST)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if (permReqType == LOAD_FILES_PERM_REQUEST)
					runLoadECGActivity();
				else
					runRecording();
			}
			else
			{
				AlertDialog.Builder ad = new AlertDialog.Builder( this );
				ad.setMessage( R.string.sd_access_denied );
				ad.setPositiveButton( "OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int arg1 )
					{
						dialog.dismiss();
					}
				} );

				ad.show();
			}
		}
	}

	/**
	 * Formats with one decimal and drops a trailing zero: 25 becomes 25.0 and then 25, while 2.5
	 * stays 2.5. The separator comes from the default number format, so a comma locale gives 2,5.
	 */
	private static String floatToStrWithoutZero( float value )
	{
		String s = String.format( "%.1f", value );
		char separator = '.';
		NumberFormat nf = NumberFormat.getInstance();
		if( nf instanceof DecimalFormat )
		{
			separator = ( (DecimalFormat) nf ).getDecimalFormatSymbols().getDecimalSeparator();
		}
		int idx = s.indexOf( separator );

		if( idx >= 0 )
		{
			String f = s.substring( idx );
			if( f.equals( separator + "0" ) )
			{
				s = s.substring( 0, idx );
			}
		}
		return s;
	}

	/**
	 * Shown during POS printing and dismissed by BluetoothPrintTask; PSAResponseHandler and
	 * PostDataTask also dismiss it.
	 */
	ProgressDialog printProgressDialog;
	boolean enable_12_leads = false;

	/**
	 * Prints through a POS Bluetooth printer when printer_type is pos, otherwise through the
	 * Android print framework. The POS path runs in BluetoothPrintTask behind a progress dialog.
	 * The other path hands ECGPrintAdapter an off-screen CurveViewer styled for paper with 12
	 * curves per page.
	 */
	private void printCurve()
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		String printerType = prefs.getString( "printer_type", "" );

		if( printerType.contentEquals( "pos" ) )
		{
			String deviceID = prefs.getString( "scan_for_printers", "" );
			String[] printerParams;
			if( !deviceID.isEmpty() )
			{
				printerParams = deviceID.split( "#", 3 );
				int devIndex = PSApplication.registeredPrinters.length;
				for( int i = 0; i < PSApplication.registeredPrinters.length; i++ )
				{
					if( PSApplication.registeredPrinters[i].getClass().getName().equals( printerParams[2] ) )
					{
						devIndex = i;
						break;
					}
				}

				if( devIndex < PSApplication.registeredPrinters.length )
				{
					BasePrinterDevice printer = (BasePrinterDevice) PSApplication.registeredPrinters[devIndex].createDevice( printerParams[1] );
					printProgressDialog = new ProgressDialog( this );
					printProgressDialog.setTitle( R.string.str_printing_in_progress );
					printProgressDialog.show();
					new BluetoothPrintTask().execute( printer );
				}
				else
				{
					Toast.makeText( this, "No such class in registered devices", Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, getText( R.string.str_pos_printer_not_set ), Toast.LENGTH_LONG ).show();
				return;
			}
		}
		else
		{
			PrintManager printManager = (PrintManager) getSystemService( Context.PRINT_SERVICE );
			CurveViewer printCV = new CurveViewer( this );
			printCV.setCurves( getCurveViewer().getCurves() );
			printCV.setYScale( getCurveViewer().getYScale() );
			printCV.setXScale( getCurveViewer().getXScale() );
			printCV.setCurvesPerPage( 12 );
			printCV.setGraphPaperColor( Color.WHITE );
			printCV.setGraphPaperLinesColor( Color.DKGRAY );
			printCV.setMarkerColor( Color.BLACK );
			printCV.setTextTypeface( Typeface.SANS_SERIF );
			printCV.setEnableTextboxes( false );
			printCV.setTextSize( 12 );
			printCV.setCurvePenWidth( 0.5f );
			printCV.setDrawNinePatchScrollBar( true );
			printCV.setDrawScrollBar( false );
			DateFormat df = DateFormat.getDateInstance();
			DateFormat dtf = DateFormat.getDateTimeInstance();
			// The title arguments are patient ID, name, birth date and the current time.
			printCV.setTitle( String.format( getText( R.string.print_curve_title ).toString(), patientID, patientName, df.format( patientBirthDate ), dtf.format( new Timestamp( System.currentTimeMillis() ) ) ) );
			// The Y scale is divided by 100 to undo updateScales, so 1000 prints as 10.
			String footer = String.format( getText( R.string.print_curve_footer ).toString(), floatToStrWithoutZero( printCV.getXScale() ), floatToStrWithoutZero( printCV.getYScale() / 100 ) );
			printCV.setFooter( footer );
			printManager.print( "ECG Print Job", new ECGPrintAdapter( this, printCV, footer ), null );
		}
	}

	/**
	 * Runs printToBluetoothPrinter off the UI thread. A result of -1, meaning an exception, shows
	 * a connection error. Other non-zero printer results close the dialog without a message.
	 */
	private class BluetoothPrintTask extends AsyncTask<BasePrinterDevice, Void, Void>
	{

		private int result;

		@Override
		protected Void doInBackground( BasePrinterDevice... pr )
		{
			result = printToBluetoothPrinter( pr[0] );
			return null;
		}

		@Override
		protected void onPostExecute( Void aVoid )
		{
			super.onPostExecute( aVoid );
			printProgressDialog.dismiss();

			if( result == -1 )
			{
				runOnUiThread( () -> {
					AlertDialog.Builder builder = new AlertDialog.Builder( BluetoothTestActivity.this );
					builder.setMessage( R.string.str_pos_printer_cannot_connect );
					builder.setPositiveButton( R.string.ok, null );
					AlertDialog alert = builder.create();
					alert.show();
				} );
			}
		}
	}

	/**
	 * Renders the report as bitmaps and sends them to the POS printer one by one: the text block
	 * first, then the curve strips, then a blank 150-pixel spacer on paper wider than 100. Each
	 * bitmap is drawn on its side and rotated 90 degrees, so the printer width maxWide becomes its
	 * height. A non-zero printer result stops at once and is returned; any exception returns -1.
	 */
	private int printToBluetoothPrinter( BasePrinterDevice pr )
	{
		Paint imagePaint;
		Bitmap imageBitmap;
		Canvas printImage;
		try
		{
			// Alpha 2 black is used for ink and a fully transparent fill for the paper.
			int controlDotColor = Color.argb( 2, 0, 0, 0 );
			int backgroundColor = Color.argb( 0, 100, 100, 100 );

			CurveViewer printCV = new CurveViewer( this );
			printCV.setCurves( getCurveViewer().getCurves() );
			printCV.setYScale( getCurveViewer().getYScale() );
			printCV.setXScale( getCurveViewer().getXScale() );
			/////////ГРАФИК В 3 СТРОКИ///////////////////////////////////////////////////////////////////////////////////
			if( enable_12_leads && pr.getPrinterParam().paperWide > 100 )
			{
				printCV.setCurvesPerPage( 12 );
			}
			else
			{
				printCV.setCurvesPerPage( 3 );
			}
			printCV.setGraphPaperColor( backgroundColor );
			SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
			if( prefs.getBoolean( "print_grid", false ) )
			{
				printCV.setGraphPaperLinesColor( controlDotColor );
			}
			else
			{
				printCV.setGraphPaperLinesColor( backgroundColor );
			}
			printCV.setMarkerColor( controlDotColor );
			printCV.setTextTypeface( Typeface.SANS_SERIF );
			printCV.setEnableTextboxes( false );
			printCV.setTextSize( 24 );
			if( pr.getPrinterParam().paperWide > 100 )
			{
				printCV.setCurvePenWidth( 1.5f );
			}
			else
			{
				printCV.setCurvePenWidth( 2f );
			}
			printCV.setCurvePenColor( controlDotColor );
			printCV.setDrawNinePatchScrollBar( true );
			printCV.setDrawScrollBar( false );
			printCV.setLeftSpacer( 45 );
			printCV.setRemoveCurveOffset( true );
			String footer = String.format( getText( R.string.print_curve_footer ).toString(), floatToStrWithoutZero( printCV.getXScale() ), floatToStrWithoutZero( printCV.getYScale() / 100 ) );
			printCV.setFooter( footer );

			// Scales the viewer to printer pixels; maxWide 576 on paper 80 gives 72.
			float pageKoeff = pr.getPrinterParam().maxWide * 10 / pr.getPrinterParam().paperWide;

			//////////////////////////////////////////////////////////////////////////////////////////////////////////////
			Bitmap tempBitmap;
			Rect bm;
			Matrix matrix;
			// On wide paper, 12 leads fit in one strip. Otherwise there are 4 strips of 3 curves
			// each, starting at curves 0, 3, 6 and 9.
			int stripsCount = ( enable_12_leads && pr.getPrinterParam().paperWide > 100 ) ? 1 : 4;
			int stripHeight = pr.getPrinterParam().maxWide;
			double recordLengthS = printCV.getCurves().getCurve( 0 ).getDuration();
			SharedPreferences sp = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
			boolean curveReduce = sp.getBoolean( "change_record_duration_for_print", true );
			double maxCurveLength = Double.parseDouble( sp.getString( "print_record_duration", "10" ) );

			// Strip length in pixels. X scale 25, a 10 s record and factor 72 give 25*10*0.1*72 =
			// 1800, plus 90 for the watermark area.
			int curveAreaLength = (int) Math.round( printCV.getXScale() * recordLengthS * 0.1 * pageKoeff );
			int watermarkWidth = 90;
			int imageWidth = 700;
			int stripsWidth = curveAreaLength + watermarkWidth;

			imageBitmap = Bitmap.createBitmap( imageWidth, stripHeight, Bitmap.Config.ARGB_8888 );
			printImage = new Canvas( imageBitmap );
			imagePaint = new Paint();
			imagePaint.setColor( backgroundColor );
			imagePaint.setStyle( Paint.Style.FILL );
			printImage.drawRect( 0, 0, imageWidth, stripHeight, imagePaint );

			Paint tp = new Paint();
			tp.setColor( controlDotColor );
			tp.setStyle( Paint.Style.FILL );
			tp.setTextAlign( Paint.Align.LEFT );
			tp.setTextSize( 24 );
			tp.setSubpixelText( false );
			tp.setTypeface( Typeface.MONOSPACE );
			// Row height is 29 for 24-point text. The 15-row table plus a 25 margin puts the
			// interpretation at 25 + 29*15 = 460.
			int textRowHeight = (int) ( tp.getTextSize() + 5 );
			int textColumnWidth = drawTable( printImage, getResultTable( this, patientName, patientBirthDate, analysisResult ), tp, textRowHeight, 1, imageWidth );
			int diagnoseTop = 25 + textRowHeight * 15;
			drawMultilineText( analysisText.getText().toString(), 1, diagnoseTop, tp, printImage, 24, textColumnWidth );
			matrix = new Matrix();
			matrix.postRotate( 90 );
			// Only the table's width plus 5 is cut out and rotated, so the text block is as long
			// as the table is wide.
			tempBitmap = Bitmap.createBitmap( imageBitmap, 0, 0, textColumnWidth + 5, imageBitmap.getHeight(), matrix, true );
			int result = pr.print( tempBitmap );
			if( result != 0 )
				return result;
			////////ОТРИСОВКА ОСНОВНОЙ ТАБЛИЦЫ С РИТМОГРАММОЙ
			for( int strip = 0; strip < stripsCount; strip++ )
			{
				// Each strip draws its own group of curves on a fresh bitmap, with 45 extra pixels
				// for the left spacer.
				printCV.setFirstCurveOnPage( printCV.getCurvesPerPage() * strip );
				imageBitmap = Bitmap.createBitmap( curveAreaLength + watermarkWidth + 45, stripHeight, Bitmap.Config.ARGB_8888 );
				printImage = new Canvas( imageBitmap );
				printImage.drawRect( 0, 0, curveAreaLength + watermarkWidth + 45, stripHeight, imagePaint );
				// Long records are cut to print_record_duration when
				// change_record_duration_for_print is on. With the numbers above, a 20 s record
				// and a limit of 10 keep the first 1890 of 3735 columns.
				if( curveReduce && recordLengthS > maxCurveLength )
				{
					int curveLengthAdapted = (int) ( Math.round( printCV.getXScale() * maxCurveLength * 0.1 * pageKoeff ) + watermarkWidth );
					bm = new Rect( 0, 0, curveLengthAdapted, stripHeight );
					printCV.drawToCanvas( printImage, bm, pageKoeff, 0.0 );
					tempBitmap = Bitmap.createBitmap( imageBitmap, 0, 0, curveLengthAdapted, imageBitmap.getHeight(), matrix, true );
				}
				else
				{
					bm = new Rect( 0, 0, stripsWidth, stripHeight );
					printCV.drawToCanvas( printImage, bm, pageKoeff, 0.0 );
					tempBitmap = Bitmap.createBitmap( imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true );
				}
				result = pr.print( tempBitmap );
				if( result != 0 )
					return result;
			}

			// полоса между графиком ритма и сеткой представления курсоров
			if( pr.getPrinterParam().paperWide > 100 )
			{
				// Blank strip printed only on wide paper; its result becomes the return value.
				imageBitmap = Bitmap.createBitmap( 150, stripHeight, Bitmap.Config.ARGB_8888 );
				printImage = new Canvas( imageBitmap );
				printImage.drawRect( 0, 0, 150, stripHeight, imagePaint );
				tempBitmap = Bitmap.createBitmap( imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true );
				result = pr.print( tempBitmap );
			}

			return result;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Fifteen label and value rows: name, birth date, print time, a blank line, ten analysis
	 * values and a trailing blank. The print time is the moment of the call.
	 */
	private static String[][] getResultTable( Context con, String FIO, Timestamp birthDate, AnalysisResult analysisResult )
	{
		DateFormat df = DateFormat.getDateInstance();
		DateFormat dtf = DateFormat.getDateTimeInstance();

		return new String[][]{
				{ con.getString( R.string.print_title_name ), FIO },
				{ con.getString( R.string.print_title_bday ), df.format( birthDate ) },
				{ con.getString( R.string.print_title_print_time ), dtf.format( new Timestamp( System.currentTimeMillis() ) ) },
				{ "", "" }
				, { con.getString( R.string.paramHR ), analysisResult.getHRStr() }
				, { con.getString( R.string.paramMinRR ), analysisResult.getMinRRStr() }
				, { con.getString( R.string.paramMaxRR ), analysisResult.getMaxRRStr() }
				, { con.getString( R.string.paramAvgRR ), analysisResult.getAvgRRStr() }
				, { con.getString( R.string.paramP ), analysisResult.getPStr() }
				, { con.getString( R.string.paramPR ), analysisResult.getPRStr() }
				, { con.getString( R.string.paramQRS ), analysisResult.getQRSStr() }
				, { con.getString( R.string.paramQT ), analysisResult.getQTStr() }
				, { con.getString( R.string.paramQTc ), analysisResult.getQTcStr() }
				, { con.getString( R.string.paramAFQRS ), analysisResult.getAFQRSStr() }
				, { "", "" }
		};
	}

	/**
	 * Wraps str at spaces into lines no wider than maxWidth, starting the first baseline at top.
	 * Line spacing is 1.2 times the bounds height of the whole string at text_size. The first line
	 * starts with a space, and a word wider than maxWidth gets a line of its own and overflows it.
	 */
	public static void drawMultilineText( String str, int left, int top, Paint paint, Canvas canvas, int text_size, int maxWidth )
	{

		int y = top;

		String[] strArray = str.split( " " );
		StringBuilder builder = new StringBuilder();

		int lineHeight = (int) ( calculateHeightFromFontSize( str, text_size ) * 1.2 );

		int i;
		for( i = 0; i < strArray.length; i++ )
		{
			if( (int) Math.floor( paint.measureText( builder + " " + strArray[i] ) ) <= maxWidth )
			{
				builder.append( " " + strArray[i] );
			}
			else
			{
				canvas.drawText( builder.toString(), left, y, paint );
				y += lineHeight;
				builder = new StringBuilder( strArray[i] );
			}
		}
		canvas.drawText( builder.toString(), left, y, paint );
	}

	/**
	 * Height of the actual glyph bounds of s, so it depends on the characters; an empty string
	 * gives 0.
	 */
	public static int calculateHeightFromFontSize( String s, int textSize )
	{
		Rect r = new Rect();
		Paint p = new Paint();
		p.setTextSize( textSize );
		p.getTextBounds( s, 0, s.length(), r );
		return (int) Math.ceil( r.height() );
	}

	/**
	 * Draws a text table with left-aligned columns and returns the table's right edge plus 5. Each
	 * column starts 5 pixels past the widest cell of the one before: widths 100 and 60 give starts
	 * 0 and 105 and a return of 170. top is the first baseline. When the table is wider than
	 * widthLimit, last-column cells wrap within the remaining width, and their row grows by the
	 * extra lines.
	 */
	public static int drawTable( Canvas c, String[][] table, Paint paint, int top, int left, int widthLimit )
	{
		int maxColumnCount = 0;
		for( String[] row: table )
			if( row.length > maxColumnCount )
				maxColumnCount = row.length;
		int[] columnStartPoint = new int[maxColumnCount];
		int col = 0;

		float cellWidth;
		int lastColumnStart = 0;
		for( col = 0; col < maxColumnCount; col++ )
		{
			cellWidth = 0;
			for( String[] subrow: table )
			{
				if( col < subrow.length )
				{
					float twidth = paint.measureText( subrow[col] );
					if( twidth > cellWidth )
						cellWidth = twidth;
				}
			}
			if( col == 0 )
			{
				columnStartPoint[col] = 0;
			}
			else
			{
				columnStartPoint[col] = lastColumnStart;
			}
			lastColumnStart = (int) ( columnStartPoint[col] + cellWidth + 5 );
		}
		// the last column is wrapped into several lines when the table is wider than the limit
		boolean convertToTwoColums = lastColumnStart - 5 > widthLimit;
		int rowOffset = 0;
		int draftOffset = 0;

		for( String[] row: table )
		{
			int wrappedHeight = 0;
			for( col = 0; col < row.length; col++ )
			{
				if( col == maxColumnCount - 1 && convertToTwoColums )
				{
					String s = row[col];
					while( s.length() > 0 )
					{
						// breakText counts the characters that fit. When not all of them fit, the
						// cut moves back to the last space at or before that point, if one exists
						// after the first character.
						int l = paint.breakText( s, true, widthLimit - columnStartPoint[col], null );
						if( l == s.length() )
						{
							c.drawText( s, left + columnStartPoint[col], top + rowOffset + draftOffset, paint );
							s = "";
						}
						else
						{
							int sl = s.lastIndexOf( " ", l );
							if( sl > 0 )
							{
								l = sl;
							}

							c.drawText( s.substring( 0, l ), left + columnStartPoint[col], top + rowOffset + draftOffset, paint );
							// Each wrapped line moves the rest of this cell down by text size plus
							// 5; leading spaces of the remainder are trimmed.
							draftOffset += paint.getTextSize() + 5;
							s = s.substring( l );
							while( s.charAt( 0 ) == ' ' )
								s = s.substring( 1 );
						}
					}
					wrappedHeight = draftOffset;
				}
				else
				{
					c.drawText( row[col], left + columnStartPoint[col], top + rowOffset, paint );
				}
				draftOffset = 0;
			}
			// Rows advance by text size plus 5, plus the height of any wrapped lines in the row.
			rowOffset += paint.getTextSize() + 5 + wrappedHeight;
			draftOffset = 0;
		}
		return lastColumnStart;
	}

	/**
	 * Encodes the viewer's curves with the patient data as XML and sends it to the analysis
	 * service; the answer arrives in PSAResponseHandler. The last argument is half the first
	 * curve's length.
	 */
	private void postAnalysisRequest()
	{
		String xml = WebHelper.encodeCurveToXML( getCurveViewer().getCurves(), patientName, patientBirthDate, patientSex, getCurveViewer().getCurves().getCurve( 0 ).getLength() / 2 );
		psaController.SendAnalysisRequest( xml, new PSAResponseHandler() );
	}

	/**
	 * A disabled service shows a dialog that links to the analysis app's store page. Any other
	 * result becomes analysisResult, is shown on the results tab, and is written into the loaded
	 * file. A null result is ignored.
	 */
	public void onAnalysisDone( AnalysisResult analysisResult )
	{
		Log.d( TAG, "onAnalysisDone" );

		if( analysisResult != null )
		{
			if( analysisResult.getResultCode() == AnalysisResult.RESULT_DISABLED )
			{
				String serviceAccDen = getString( R.string.service_access_denied );
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
				builder.setMessage( serviceAccDen );
				builder.setPositiveButton( getString( R.string.download ), ( dlg, id ) -> {
					try
					{
						startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.caltano.PSAnalyzerService" ) ) );
					}
					catch ( ActivityNotFoundException anfe )
					{
						startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=com.caltano.PSAnalyzerService" ) ) );
					}
				} );
				builder.show();
			}
			else
			{
				this.analysisResult = analysisResult;
				updateResults();
				tabHost.setCurrentTab( 1 );
				saveChangesToFile( currentLoadedFilePath );
			}
		}
	}

    /**
     * Copies the interpretation text and analysisResult's values into currentFileHeader on the
     * calling thread. It then writes the header and currentCurveSet to path f on a new thread. The
     * save button is disabled afterwards, even when the write fails. currentFileHeader must be
     * set.
     */
    private void saveChangesToFile( String f )
    {
		currentFileHeader.Version = 3;
		currentFileHeader.Conclusion = analysisText.getText().toString();
		currentFileHeader.HR = analysisResult.getHR();
		currentFileHeader.MinRR = analysisResult.getMinRR();
		currentFileHeader.MaxRR = analysisResult.getMaxRR();
		currentFileHeader.AvgRR = analysisResult.getAvgRR();
		currentFileHeader.P = analysisResult.getP();
		currentFileHeader.PR = analysisResult.getPR();
		currentFileHeader.QRS = analysisResult.getQRS();
		currentFileHeader.QT = analysisResult.getQT();
		currentFileHeader.QTc = analysisResult.getQTc();
		currentFileHeader.AFQRS = analysisResult.getAFQRS();

		new Thread( () -> {
			try
			{
				PS8File.WriteFile( currentFileHeader, currentCurveSet, f );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			runOnUiThread( () -> saveChangesBtn.setEnabled( false ) );
		} ).start();
	}

	/**
	 * Stores the result and shows its status; a code other than OK, network error or disabled
	 * gives an empty message.
	 */
	public void onPostDataDone( AnalysisResult analysisResult )
	{
		Log.d( TAG, "onPostDataDone" );
		if( analysisResult != null )
		{
			this.analysisResult = analysisResult;
			String text = analysisResult.getResultCode() == AnalysisResult.RESULT_OK ? getString( R.string.sending_completed ) : analysisResult.getResultCode() == AnalysisResult.RESULT_NETWORK_ERROR ? getString( R.string.network_error ) : analysisResult.getResultCode() == AnalysisResult.RESULT_DISABLED ? getString( R.string.service_access_denied ) : "";
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( text );
			builder.setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int arg1 )
				{
					dialog.dismiss();
				}
			} );
			builder.show();
		}
	}

	private void startPreferences()
	{
        startIntent( PreferencesActivity.class );
	}

	private void startAbout()
	{
		startIntent( AboutProgram.class );
	}

	/**
	 * Request code 0 matches no case in onActivityResult.
	 */
	private void startIntent( Class clazz )
	{
		startActivityForResult( new Intent().setClass( this, clazz ), 0 );
	}

	/**
	 * Folder nsecg inside the app's internal files directory, created if missing; the result of
	 * mkdir is not checked.
	 */
	public static File getECGFilesDirectory()
	{
		File sp = PSApplication.getAppContext().getFilesDir();

		File dir = new File( sp, "nsecg" );
		if( !dir.exists() )
			dir.mkdir();
		return dir;
	}

	/**
	 * Shares the exam files and reports through a chooser as FileProvider URIs under the app's
	 * .fileprovider authority, with read permission granted. Any exception, such as no app taking
	 * the intent, shows a dialog suggesting a mail app. Once the chooser opens, each exam file is
	 * marked sent in the database by file name, whether or not anything is sent.
	 */
	public static void sendEmail( Context con, String to, String subject, String text, String[] examFilesPath, String[] additionalFilesPath )
	{
		try
		{
			Intent i = new Intent( Intent.ACTION_SEND_MULTIPLE );
			i.putExtra( Intent.EXTRA_EMAIL, new String[]{ to } );
			i.putExtra( Intent.EXTRA_SUBJECT, subject );
			i.putExtra( Intent.EXTRA_TEXT, text );
			i.setType( "application/pdf" );

			File[] files = new File[examFilesPath.length];
			for ( int j = 0; j < examFilesPath.length; j++ )
				files[j] = new File( examFilesPath[j] );

			ArrayList<Uri> uris = new ArrayList<>();
			for ( File file: files )
			{
				uris.add( FileProvider.getUriForFile( con, con.getApplicationContext().getPackageName() + ".fileprovider", file ) );
			}
			for ( String note: additionalFilesPath )
			{
				File file = new File( note );
				uris.add( FileProvider.getUriForFile( con, con.getApplicationContext().getPackageName() + ".fileprovider", file ) );
			}
			i.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			i.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
			con.startActivity( Intent.createChooser( i, null ) );

			ExaminationDAO mDAO = PSApplication.getAppDB().examinationDAO();

			// mark the sent examinations in the database
			for ( int j = 0; j < examFilesPath.length; j++ )
			{
				// Matched by file name only: an existing row is updated, otherwise a new row is
				// inserted already marked sent.
				String filename = files[j].getName();
				Examination exam = mDAO.getByFilename( filename );
				if( exam == null )
				{
					exam = new Examination();
					exam.filename = filename;
					exam.sent = true;
					mDAO.insertAll( exam );
				}
				else
				{
					exam.sent = true;
					mDAO.update( exam );
				}
			}

		}
		catch ( Exception e )
		{
			String msg = con.getString( R.string.no_email );
			AlertDialog.Builder builder = new AlertDialog.Builder( con );
			builder.setMessage( msg );
			builder.setPositiveButton( con.getString( R.string.download ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int arg1 )
				{
					try
					{
						con.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.microsoft.office.outlook" ) ) );

					}
					catch ( ActivityNotFoundException anfe )
					{
						con.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=com.microsoft.office.outlook" ) ) );
					}
				}
			} );
			builder.show();

		}
	}

	/**
	 * Renders the PDF report from an off-screen viewer styled like the system print, with the
	 * results table and conclusion taken from the header. The print length limit is passed only
	 * when change_record_duration_for_print is on; otherwise 0 is passed.
	 */
	public static String CreateResultPdfFile( Context context, CurveSet cs, float xScale, float yScale, PS8FileHeader fh, String reportFileName )
	{
		CurveViewer cv = new CurveViewer( context );
		cv.setCurves( cs );
		cv.setYScale( yScale );
		cv.setXScale( xScale );
		cv.setCurvesPerPage( 12 );

		cv.setGraphPaperColor( Color.WHITE );
		cv.setGraphPaperLinesColor( Color.DKGRAY );
		cv.setMarkerColor( Color.BLACK );
		cv.setTextTypeface( Typeface.SANS_SERIF );
		cv.setEnableTextboxes( false );
		cv.setTextSize( 12 );
		cv.setCurvePenWidth( 0.5f );
		cv.setDrawNinePatchScrollBar( true );
		cv.setDrawScrollBar( false );

		DateFormat df = DateFormat.getDateInstance();
		DateFormat dtf = DateFormat.getDateTimeInstance();
		cv.setTitle( String.format( context.getText( R.string.print_curve_title ).toString(), fh.ID, fh.FIO, df.format( fh.BirthDate ), dtf.format( new Timestamp( System.currentTimeMillis() ) ) ) );

		// footer
		String footer = String.format( context.getText( R.string.print_curve_footer ).toString(), floatToStrWithoutZero( cv.getXScale() ), floatToStrWithoutZero( cv.getYScale() / 100 ) );
		cv.setFooter( footer );

		SharedPreferences sp = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		boolean curveReduce = sp.getBoolean( "change_record_duration_for_print", true );
		double maxCurveLength = Double.parseDouble( sp.getString( "print_record_duration", "10" ) );

		return PdfFile.CreateDependedOnCurveViewer( context, cv, reportFileName, footer, getResultTable( context, fh.FIO, fh.BirthDate, fillAnalysisResultFromPS8Header( fh ) ), fh.Conclusion, curveReduce ? maxCurveLength : 0 );
	}

	/**
	 * Writes the text report from the header's results table and conclusion.
	 */
	public static String CreateResultTxtFile( Context context, PS8FileHeader fh, String reportFileName )
	{
		return TxtFile.CreateTxtResultFile( context, reportFileName, getResultTable( context, fh.FIO, fh.BirthDate, fillAnalysisResultFromPS8Header( fh ) ), fh.Conclusion );
	}

	/**
	 * Callback for a direct device connection: it dismisses the connection dialog and starts
	 * measuring on success.
	 */
	@Override
	public void onConnectComplete( BaseECGBluetoothDevice dev, boolean success, int res )
	{
		connectionProgressDialog.dismiss();
		if( success )
			dev.StartMeasuring();
		else
			Toast.makeText( this, getString( R.string.str_cannot_connect ), Toast.LENGTH_LONG ).show();
	}

	/**
	 * Shows a finished recording without live mode.
	 */
	private void viewCurves( CurveSet cs )
	{
		CurveViewer cv = findViewById( R.id.ecgCurveViewer );
		cv.setCurves( cs );
		cv.setMonitoring( false );
	}

	/**
	 * Turns an ANALYSIS_RESPONSE message into an AnalysisResult from arg1 and the message data,
	 * closes any print dialog, and passes the result to onAnalysisDone.
	 */
	private class PSAResponseHandler extends Handler
	{
		@Override
		public void handleMessage( Message message )
		{
			if( message.what == ANALYSIS_RESPONSE )
			{
				AnalysisResult ar = new AnalysisResult( message.arg1, message.getData() );
				if( printProgressDialog != null )
				{
					printProgressDialog.dismiss();
					printProgressDialog.hide();
				}
				onAnalysisDone( ar );
			}
		}
	}

	/**
	 * Posts XML bytes with the cloud_access_code preference and passes the answer to
	 * onPostDataDone. Any exception leaves rc null, which onPostDataDone ignores, and the return
	 * in finally delivers that null.
	 */
	private class PostDataTask extends AsyncTask<byte[], Void, AnalysisResult>
	{

		@Override
		protected AnalysisResult doInBackground( byte[]... xmls )
		{
			AnalysisResult rc = null;
			try
			{

				byte[] xml = xmls[0];
				SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
				String accessCode = prefs.getString( "cloud_access_code", "no_code" );
				rc = WebHelper.postData( accessCode, xml );
				Log.d( "postData res", String.valueOf( rc ) );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				return rc;
			}
		}

		@Override
		protected void onPostExecute( AnalysisResult analysisResult )
		{
			// printProgressDialog must exist before this task finishes.
			printProgressDialog.dismiss();
			printProgressDialog.hide();
			onPostDataDone( analysisResult );
		}
	}

	/**
	 * Shown when print, edit or send is chosen without a valid record.
	 */
	private void ShowNoUploadedRecords()
	{
		String msg = getString( R.string.no_uploaded_records );
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage( msg );
		builder.setPositiveButton( getString( R.string.ok ), null );
		builder.show();
	}

	/**
	 * mIsBound is the result of bindService; the service reference arrives later in mConnection's
	 * onServiceConnected.
	 */
	void doBindService()
	{
		mIsBound = bindService( new Intent( BluetoothTestActivity.this, BluetoothDataService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.d(TAG, "BindService result = " + mIsBound);
	}

	/**
	 * If unbindService throws, mIsBound stays true.
	 */
	void doUnbindService()
	{
		if (mIsBound)
		{
			try
			{
				unbindService(mConnection);
				mIsBound = false;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * On connect it registers the activity for decoded data and, if a record is already being
	 * viewed, shows the service's curves.
	 */
	private final ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mBoundService = ((BluetoothDataService.LocalBinder)service).getService();
			mBoundService.setDecodedDataReceiver(BluetoothTestActivity.this);
			if(mIsBound)
			{
				if(state == STATE_VIEW_CURVES)
				{
					viewCurves(mBoundService.getCurves());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};


}
