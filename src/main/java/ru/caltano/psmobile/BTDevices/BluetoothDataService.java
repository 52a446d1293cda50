/*
 * Runs as an Android service that connects a Bluetooth ECG device handed over in a start intent,
 * filters each block of decoded samples, optionally records them into in-memory curves up to a set
 * length, and passes every block on to a bound listener. Commands arrive as intents through
 * onStartCommand, and the device answers through onConnectComplete and onDataDecoded. A state
 * field moves from idle to connecting, connected and recording, with a recording-stopped state
 * after a lost device. A once-a-second timer task watches the link, and stopping runs on an
 * AsyncTask that halts the device and broadcasts the completion reason.
 */
package ru.caltano.psmobile.BTDevices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.nsmath.Filters;
import ru.caltano.nsmath.MultiChannelFilter;
import ru.caltano.nsmath.MultiStageIIRFilter;
import ru.caltano.nsmath.SingleStageIIRFilter;
import ru.caltano.psmobile.BTDevices.ECG.BaseECGBluetoothDevice;
import ru.caltano.psmobile.BTDevices.ECG.ECGProbeData;
import ru.caltano.psmobile.BluetoothTestActivity;
import ru.caltano.psmobile.R;

/**
 * Serves as both the device's decoded-data sink and its connect listener, and registers itself on
 * the device in handleCommand before activating it.
 */
public class BluetoothDataService extends Service implements BaseECGBluetoothDevice.DecodedDataReceiver, BaseECGBluetoothDevice.OnConnectCompleteListener {
    private final String TAG = BluetoothDataService.class.toString();
    public static final String ACTION_START_MONITORING = "ru.caltano.psmobile.START_MON";
    public static final String ACTION_REGISTRATION_DONE = "ru.caltano.psmobile.REG_DONE";
    public static final String ACTION_START_RECORDING = "ru.caltano.psmobile.START_RECORD";
    public static final String ACTION_CONNECTING = "ru.caltano.psmobile.CONNECTING";
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_RECORDING = 3;
    private static final int STATE_RECORDING_STOPPED = 4;
    public static final int REASON_LENGTH_ACHIEVED = 0;
    public static final int REASON_DEVICE_LOST = 1;
    public static final int REASON_REGISTRATION_STOPPED = 2;
    public static final String ACTION_STOP_REGISTRATION = "ru.caltano.psmobile.STOP_REG";
    public static final String ACTION_CONNECT_DONE = "ru.caltano.psmobile.CONNECTDONE";
    public static final String ACTION_DATA_RECEIVED = "ru.caltano.psmobile.DATA";
    public static final String EXTRA_COMPLETION_REASON = "ru.caltano.psmobile.CREASON";
    public static final String EXTRA_DEVICE = "ru.caltano.psmobile.DEVICE";
    public static final String EXTRA_CHANNEL_NUMBER = "ru.caltano.psmobile.CHNUM";
    public static final String EXTRA_CHANNEL_DATA = "ru.caltano.psmobile.CHDATA";
    public static final String EXTRA_SUCCESS = "ru.caltano.psmobile.SUCCESS";
    public static final String EXTRA_RECORDING_STOPPED = "ru.caltano.psmobile.RECORDING_STOPPED";
    public static final String EXTRA_SAMPLING_RATE = "ru.caltano.psmobile.SAMPLING_RATE";
    /**
     * Set true only after a successful connect has started measuring, so StopMonitoringTask calls
     * StopMeasuring only while measuring is running.
     */
    private boolean measuringStarted;
    /**
     * Created up front so the stop paths can call cancel() even before any connection;
     * onConnectComplete replaces it, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer checkConnectionTimer = new Timer();
    private CheckConnectionTimerTask checkConnectionTimerTask = new CheckConnectionTimerTask();
    /**
     * Counted in one-second timer ticks, so the device is treated as lost after five consecutive
     * checks that find it disconnected.
     */
    private static final int MAX_DEVICE_DISCONNECTED_TIME = 5;
    private int secondsOfDeviceDisconnected = 0;
    private NotificationManager notificationMgr;
    private BaseECGBluetoothDevice dev;
    private BaseECGBluetoothDevice.DecodedDataReceiver decodedDataReceiver;
    private int state;
    private ECGProbeData probeData;
    private CurveSet mCurveSet;
    /**
     * Compared with the duration of curve 0 in onDataDecoded; once that duration reaches this
     * value, recording ends.
     */
    private double recordingLength;

    private MultiChannelFilter hp_filter;
    private MultiChannelFilter lp_filter;
    private MultiChannelFilter rejector_filter;
    /**
     * The default of 250 is kept when the start intent carries no rate. setCurveToWrite reads it,
     * so setProbeData should follow START_MONITORING if the curves are to use the intent's rate.
     */
    private int samplingRate=250;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        state = STATE_IDLE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PSMOB", "Service.onStartCommand");
        handleCommand(intent);
        // With START_STICKY the system may restart the service with a null intent, which
        // handleCommand ignores.
        return START_STICKY;
    }

    protected void handleCommand(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action.equals(ACTION_START_MONITORING)) {
            // A start while connecting, connected or recording is ignored. From recording-stopped
            // the state is kept, so the reconnect in onConnectComplete resumes recording into the
            // same curves.
            if (state == STATE_IDLE || state == STATE_RECORDING_STOPPED) {
                // On O and later, startRecordingForeground posts a real notification under id 2;
                // older versions use an empty notification under id 1.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startRecordingForeground();
                } else {
                    startForeground(1, new Notification());
                }

                dev = intent.getParcelableExtra(EXTRA_DEVICE);
                dev.setDataReceiver(this);
                dev.setConnectCompleteListener(this);
                samplingRate=intent.getIntExtra(EXTRA_SAMPLING_RATE,250);
                dev.setSamplingRate(samplingRate);

                sendBroadcast(new Intent(BluetoothDataService.ACTION_CONNECTING));
                if (state == STATE_IDLE)
                    state = STATE_CONNECTING;
                // Activating the device begins the connection; the outcome arrives later in
                // onConnectComplete.
                dev.setActive(true);
            }
        }

        if (action.equals(ACTION_STOP_REGISTRATION)) {
            // The watchdog is cancelled first so it cannot queue a second StopMonitoringTask with
            // a device-lost reason.
            checkConnectionTimer.cancel();
            state=STATE_IDLE;
            new StopMonitoringTask().execute(REASON_REGISTRATION_STOPPED);
            stopSelf();
            stopForeground(true);
            Log.v("PSMOB", "Bluetooth Data Service stopped");
        }

        // A record request takes effect only once connected; in any other state it is dropped.
        if (action.equals(ACTION_START_RECORDING))
            if (state == STATE_CONNECTED)
                startRecording();
    }

    private void startRecording() {
        state = STATE_RECORDING;
    }

    /**
     * Builds filters sized to the probe's channel count and allocates fresh curves, so calling it
     * again discards anything already recorded.
     */
    public void setProbeData(ECGProbeData value){
        probeData=value;
        hp_filter=getIIR_HP_Filter(probeData.getChannelsCount());
        lp_filter=getIIR_LP_Filter(probeData.getChannelsCount());
        rejector_filter=getIIR_Rejector_Filter(probeData.getChannelsCount());
        setCurveToWrite(probeData.getChannelsCount(),probeData.getDuration());
    }


    @Override
    public void onDestroy() {
        if (dev != null)
            dev.setActive(false);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public BluetoothDataService getService() {
            return BluetoothDataService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    private MultiChannelFilter getIIR_HP_Filter(int channelsCount){
        return new SingleStageIIRFilter(channelsCount,
                -0.9987441518272663,0,0.9993720759136331, -0.9993720759136331,0);
    }

    private MultiChannelFilter getIIR_HP_Filter_old(){
        double[] a=new double[] {-1.9861141124570896,0.9862098589230338};
        double[] b=new double[] {0.9930809928456117, -1.9861619856912234, 0.9930809928456117};
        return new SingleStageIIRFilter(12,a[0],a[1],b[0],b[1],b[2]);
    }

    private SingleStageIIRFilter getIIR_LP_Filter(int channelsCount){
        return new SingleStageIIRFilter(channelsCount,
                0.3695273773512413,0.19581571265583314,0.3913357725017686,
                0.7826715450035372,0.3913357725017686 );
    }
    private SingleStageIIRFilter getIIR_Rejector_Filter(int channelsCount){
        return new SingleStageIIRFilter(channelsCount,
                -0.5096949769491107, 0.6494075931975107,0.8247037965987554,
                -0.5096949769491107,0.8247037965987554);
    }

    private MultiStageIIRFilter getIIR_LP_Filter_old(){
        double[] a=new double[] {-1.0348146404597391, 0.7794599263379766, -1.1078176113233178, 0.4709380540227366, -0.5954130834340887, 0};
        double[] b=new double[] {0.1506447496341119, 0.3012894992682238, 0.1506447496341119,
                0.1506447496341119, 0.1506447496341119, 0,
                0.1506447496341119, 0.3012894992682238, 0.1506447496341119 };
        return  new MultiStageIIRFilter(12,3,a,b);
    }



    @Override
    public void onConnectComplete(BaseECGBluetoothDevice dev, boolean success, int errorCode) {
        Log.d("psmob", String.format("onConnectComplete f2i93, success = %b",success));
        Intent i = new Intent(ACTION_CONNECT_DONE);
        i.putExtra(EXTRA_SUCCESS, success);
        // Lets receivers tell a reconnect in the middle of a recording from a first connect.
        if (state == STATE_RECORDING_STOPPED)
            i.putExtra(EXTRA_RECORDING_STOPPED, true);
        sendBroadcast(i);

        if (success) {
            dev.StartMeasuring();
            measuringStarted = true;

            checkConnectionTimer = new Timer();
            checkConnectionTimerTask = new CheckConnectionTimerTask();
            // each connection starts its count of disconnected checks afresh
            secondsOfDeviceDisconnected = 0;
            // The first check runs after one second, then once every second.
            checkConnectionTimer.schedule(checkConnectionTimerTask, 1000, 1000);
            if (state == STATE_RECORDING_STOPPED)
                state = STATE_RECORDING;
            else
                state = STATE_CONNECTED;
        } else
            state = STATE_IDLE;
    }

    /**
     * Synchronized setter; onDataDecoded copies the field into a local before the null check, so
     * clearing it concurrently cannot cause a null call.
     */
    public  synchronized  void setDecodedDataReceiver(BaseECGBluetoothDevice.DecodedDataReceiver value)
    {
        decodedDataReceiver=value;
    }

    @Override
    public void onDataDecoded(float[][] decodedData) {
        // Blocks that arrive before setProbeData are dropped entirely, including for the bound
        // receiver.
        if (probeData==null)
            return;

        // Filters run in a fixed order (high-pass, then low-pass, then notch), each enabled
        // separately by the probe settings, and each replaces the block passed to the next step.
        if (probeData.isEnable_HP_filter())
           decodedData= Filters.doFilter(hp_filter,decodedData);
        if (probeData.isEnable_LP_filter())
            decodedData=Filters.doFilter(lp_filter,decodedData);
        if (probeData.isEnable_notch_filter())
            decodedData=Filters.doFilter(rejector_filter,decodedData);

        if (state == STATE_RECORDING && mCurveSet!=null) {
            mCurveSet.Write(decodedData, null);
            // Only curve 0 is checked, since all curves receive the same block in one Write call.
            if (mCurveSet.getCurve(0).getDuration()>=recordingLength) {
                checkConnectionTimer.cancel();
                state = STATE_IDLE;
                new BluetoothDataService.StopMonitoringTask().execute(REASON_LENGTH_ACHIEVED);
                stopSelf();
                stopForeground(true);
            }
        }

        // Even the block that ends a recording is still forwarded to the receiver.
        BaseECGBluetoothDevice.DecodedDataReceiver receiver = decodedDataReceiver;
        if (receiver!=null)
            receiver.onDataDecoded(decodedData);
    }

    /**
     * Requires curves to exist, meaning setProbeData must have run first.
     */
    public double getRecordedTime(){
        return mCurveSet.getCurve(0).getDuration();
    }

    private void startRecordingForeground()
    {
        String notificationChannel="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The channel uses importance NONE and private lockscreen visibility.
            NotificationChannel channel=new NotificationChannel("RECORD_CHANNEL","Recording Service",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent restartIntent=new Intent(this,BluetoothTestActivity.class);
            restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification brings back the test activity; CLEAR_TOP with SINGLE_TOP
            // reuses an instance that is already on the stack.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, restartIntent, PendingIntent.FLAG_IMMUTABLE);
            service.createNotificationChannel(channel);
            notificationChannel="RECORD_CHANNEL";
            Notification notification = new NotificationCompat.Builder(this, notificationChannel)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ecg_launcher_icon)
                    .setContentTitle(getString(R.string.ecg_is_recording))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .build();
            notification.flags|=Notification.FLAG_AUTO_CANCEL;
            startForeground(2,notification);
        }
    }

    /**
     * Creates one MemoryCurve per channel, named by index from BluetoothTestActivity.leadNames, so
     * ch must not exceed that array's length. Round buffering is turned off, and the current
     * samplingRate is used.
     */
    public void setCurveToWrite(int ch, double recLen){
        this.recordingLength=recLen;
        mCurveSet=new CurveSet();
        for (int i=0;i<ch; i++) {
            MemoryCurve curve=new MemoryCurve(recordingLength, CurveUnits.Volt,samplingRate, BluetoothTestActivity.leadNames[i]);
            curve.setHardwareChannel(i);
            curve.setRoundBuffer(false);
            mCurveSet.Add(curve);
        }

    }

    public CurveSet getCurves(){return mCurveSet;}

    //region stop monitoring

    private class StopMonitoringTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer ... reason) {
            if (measuringStarted) {
                dev.StopMeasuring();
                measuringStarted = false;
            }

            if (dev != null)
                dev.setActive(false);

            // After a lost device during recording the state stays STATE_RECORDING_STOPPED instead
            // of going idle, so a later START_MONITORING and reconnect resume recording into the
            // same curves.
            if (!(state == STATE_RECORDING_STOPPED && reason[0].equals(REASON_DEVICE_LOST)))
                state = STATE_IDLE;

            Intent i = new Intent(ACTION_REGISTRATION_DONE);
            i.putExtra(EXTRA_COMPLETION_REASON, reason[0]);
            sendBroadcast(i);
            return 0;
        }
    }
    //endregion

    //region check connection timer task

    class CheckConnectionTimerTask extends TimerTask {
        @Override
        public void run() {
            if (state == STATE_CONNECTED || state == STATE_RECORDING)
                if (dev != null)
                    if (!dev.getConnected()) {
                        secondsOfDeviceDisconnected++;
                        if (secondsOfDeviceDisconnected >= MAX_DEVICE_DISCONNECTED_TIME) {
                            // Marking the recording as stopped makes StopMonitoringTask keep that
                            // state instead of going idle.
                            if (state == STATE_RECORDING)
                                state = STATE_RECORDING_STOPPED;
                            // Cancels only this task, so no further ticks arrive after the
                            // device-lost stop.
                            cancel();
                            new BluetoothDataService.StopMonitoringTask().execute(REASON_DEVICE_LOST);
                        }
                    } else
                        secondsOfDeviceDisconnected = 0;
        }
    }
    //endregion
}
