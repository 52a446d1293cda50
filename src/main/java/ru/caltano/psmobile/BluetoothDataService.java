/*
 * Runs ECG acquisition from a Bluetooth device as an Android service that is both started by
 * intents and bound by clients. A START_MONITORING intent puts the service in the foreground and
 * activates the device passed in the intent. The device reports the connection result to
 * onConnectComplete and then streams blocks into onDataDecoded. Bound clients must call
 * setProbeData first, since it builds the filters and the curve set; until then incoming blocks
 * are dropped. Each block is filtered, written to the curves while recording, and passed to the
 * receiver set by setDecodedDataReceiver, with progress announced by broadcasts.
 */
package ru.caltano.psmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.nsmath.Filters;
import ru.caltano.nsmath.MultiChannelFilter;
import ru.caltano.nsmath.MultiStageIIRFilter;
import ru.caltano.nsmath.SingleStageIIRFilter;

public class BluetoothDataService extends Service implements BaseECGBluetoothDevice.DecodedDataReceiver,
		BaseECGBluetoothDevice.OnConnectCompleteListener {

	//========= notifications ==========
    public static final String ACTION_DATA_RECEIVED = "ru.caltano.psmobile.DATA";
    public static final String ACTION_CONNECTING = "ru.caltano.psmobile.CONNECTING";
	public static final String ACTION_CONNECT_DONE = "ru.caltano.psmobile.CONNECTDONE";
	public static final String	ACTION_REGISTRATION_DONE = "ru.caltano.psmobile.REG_DONE";

	public static final String ACTION_START_MONITORING = "ru.caltano.psmobile.START_MON";	
	public static final String ACTION_STOP_REGISTRATION = "ru.caltano.psmobile.STOP_REG";
	public static final String ACTION_START_RECORDING = "ru.caltano.psmobile.START_RECORD";
    
    public static final String EXTRA_CHANNEL_DATA = "ru.caltano.psmobile.CHDATA";
    public static final String EXTRA_CHANNEL_NUMBER = "ru.caltano.psmobile.CHNUM";
    public static final String	EXTRA_DEVICE = "ru.caltano.psmobile.DEVICE";
    public static final String	EXTRA_SUCCESS = "ru.caltano.psmobile.SUCCESS";
	public static final String	EXTRA_COMPLETION_REASON = "ru.caltano.psmobile.CREASON";
    
    /**
     * Values sent in EXTRA_COMPLETION_REASON of the REG_DONE broadcast; onDataDecoded sends
     * REASON_LENGTH_ACHIEVED and the stop command sends REASON_REGISTRATION_STOPPED.
     */
    public static final int REASON_LENGTH_ACHIEVED = 0;	
    public static final int REASON_DEVICE_LOST = 1;    
    public static final int REASON_REGISTRATION_STOPPED = 2;  

    private NotificationManager  notificationMgr;	

    // состояния сервиса
    private static final int STATE_IDLE = 0;
    /**
     * The state moves IDLE to CONNECTING on start, then to CONNECTED or back to IDLE on the
     * connect result, then to RECORDING on command, and back to IDLE when stopped or when the
     * length is reached.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int	STATE_CONNECTED = 2;
    private static final int STATE_RECORDING = 3;

    /**
     * Target recording duration, compared in onDataDecoded with the duration of curve 0.
     */
    private double recordingLength;
    private CurveSet mCurveSet;
    
    private int state;
    
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
 
    /**
     * Built in setProbeData with one channel per probe channel, so they are null until that call.
     */
    private MultiChannelFilter hp_filter;
    private MultiChannelFilter lp_filter;
    private MultiChannelFilter rejector_filter;
    
    @Override
    public void onCreate() {    	
        super.onCreate();
        notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
        state = STATE_IDLE;
    }
    
    /*
     * Действия в ответ на команду {@link startService()}
     */
    @Override    
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d("PSMOB", "Service.onStartCommand");
        handleCommand(intent);

        return START_STICKY;
    }

    protected void handleCommand(Intent intent) {

        if(intent == null)
           return;
        
        String action = intent.getAction();
        
        // A repeated start is ignored unless the state is IDLE, so a running connection is not
        // opened twice.
        if (action.equals(ACTION_START_MONITORING)) {
        	
        	if(state == STATE_IDLE) {
        		// ставим сервис в foreground и показываем нотификацию
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {      
        			// NotificationChannel exists only from API 26, so older versions fall back to
        			// an empty notification.
        			startRecordingForeground();
        		}
        		else
        			startForeground(1, new Notification());  
            
        		dev = intent.getParcelableExtra(EXTRA_DEVICE);
        		// ловим поток данных и события соединения
        		dev.setDataReceiver(this);
        		dev.setConnectCompleteListener(this);
            
        		// сообщаем о процессе подключения
        		Intent connectingIntent = new Intent(BluetoothDataService.ACTION_CONNECTING);
        		sendBroadcast(connectingIntent);
            
        		// The state is set before setActive, so a connect callback fired during that call
        		// keeps the state it sets.
        		state = STATE_CONNECTING;
        		// откроем устройство
        		dev.setActive(true); 	
        	}              
        }     
        
        // Stop is honoured in every state: the device is deactivated and the async task sends
        // REG_DONE with reason 2 before the service stops itself and removes its notification.
        if(action.equals(ACTION_STOP_REGISTRATION)) {
        	if(dev != null)
        		dev.setActive(false);
       	
        	state = STATE_IDLE;
        	new StopMonitoringTask().execute(REASON_REGISTRATION_STOPPED);
        	        	
        	stopSelf();
        	stopForeground(true);        	
        	        	
        	Log.v("PSMOB", "Bluetooth Data Service stopped");
        }		                        	         
        
        if(action.equals(ACTION_START_RECORDING)) {
            // Recording can start only after a successful connection has set STATE_CONNECTED.
            if (state == STATE_CONNECTED) 
            	startRecording();         	
        }	        
    }
    
    private void startRecording() {
    	state = STATE_RECORDING;
    }
    
	@Override    
    public void onDestroy() {

        if(dev != null)
        	dev.setActive(false);
        
        super.onDestroy();
    }
    
	/**
	 * Replacing the probe data rebuilds all three filters and creates a new curve set, discarding
	 * anything recorded so far.
	 */
	public void setProbeData(ECGProbeData probeData) {
		this.probeData = probeData;		
		
		this.hp_filter		=	getIIR_HP_Filter(probeData.getChannelsCount());
		this.lp_filter		=	getIIR_LP_Filter(probeData.getChannelsCount());
		this.rejector_filter	=	getIIR_Rejector_Filter	(probeData.getChannelsCount());

		setCurveToWrite(	probeData.getChannelsCount(), 
							probeData.getDuration() );
	}
	
			
	/*
	 * Binder, клиенты получают через него интерфейс сервиса
	 */ 
	public class LocalBinder extends Binder {
		
		/**
		 * Bound clients in the same process get the service object itself and call its public
		 * methods directly.
		 */
		BluetoothDataService getService() {
			return BluetoothDataService.this;
		}	
	}
	
	/*
	 * точка подключения к сервису
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	//================================================

	// Signal Processing
    
    private MultiChannelFilter getIIR_HP_Filter(int nChannels)
    {	    	    	
    	return new SingleStageIIRFilter (nChannels,  
    									-0.9987441518272663,   			0.0,
                    					0.9993720759136331,  
                    					-0.9993720759136331, 			0.0 );    	   	
    }
    
    
    /**
     * Builds a single stage with a fixed count of 12 channels, whatever the probe reports.
     */
    private MultiChannelFilter getIIR_HP_Filter_old()
    {
    	double[] a = {-1.9861141124570896, 0.9862098589230338};
    	double[] b = {0.9930809928456117, -1.9861619856912234, 0.9930809928456117};
    	return new SingleStageIIRFilter (12,  
				a[0],   a[1],
				b[0],  b[1], b[2] );
    }    
    

    
    private SingleStageIIRFilter getIIR_LP_Filter	(int nChannels) {
    	return new SingleStageIIRFilter (nChannels,  
    						0.3695273773512413,   0.19581571265583314,
                        	0.3913357725017686,  0.7826715450035372, 0.3913357725017686   ); 
    }
    
    private SingleStageIIRFilter getIIR_Rejector_Filter	(int nChannels)    {    	    	
    	return new SingleStageIIRFilter (nChannels,
    							-0.5096949769491107,  0.6494075931975107,
    							0.8247037965987554,     -0.5096949769491107, 0.8247037965987554 ); 
    }    
    /**
     * The arrays hold two a-values and three b-values per stage for the 3 stages passed, giving 6
     * and 9 entries, with a fixed count of 12 channels.
     */
    private MultiStageIIRFilter getIIR_LP_Filter_old() {

		    double a[] = {
			     -1.0348146404597391, 	0.7794599263379766,
			     -1.1078176113233178, 	0.4709380540227366,
			     -0.5954130834340887, 	0.0
		    };
		    
		    double b[] = {
			     0.1506447496341119, 0.3012894992682238,  0.1506447496341119,
			     0.1506447496341119, 0.1506447496341119,  0.0,
			     0.1506447496341119, 0.3012894992682238,  0.1506447496341119
		    };
		return  new MultiStageIIRFilter (12, 3, a, b);    	
    }
	
	/*
	 * =========================== work with device =========================================
	 */
	
    /*
     * работа с Bluetooth-устройством
     */
    private	BaseECGBluetoothDevice	dev;
    private ECGProbeData			probeData;

    /*
     * что делать с данными при регистрации
     */
    private BaseECGBluetoothDevice.DecodedDataReceiver decodedDataReceiver;    

    @Override
    public void onConnectComplete(BaseECGBluetoothDevice dev, boolean success, int error) {
		Log.d("psmob", String.format("onConnectComplete f2i93, success = %b", success));
		
		
		// сообщить состояние соединения
    	final Intent intent = new Intent(BluetoothDataService.ACTION_CONNECT_DONE);
    	intent.putExtra(BluetoothDataService.EXTRA_SUCCESS, success);
    	sendBroadcast(intent);
    	
		// On success the device starts streaming and the service waits for START_RECORDING; on
		// failure it returns to IDLE so a new start command is accepted.
		if (success) {
			dev.StartMeasuring();
			state = STATE_CONNECTED;
		}
		else {
			state = STATE_IDLE;
		}
	}
    
    /*
     * задать метод обработки принимаемых данных
     */
    public synchronized void setDecodedDataReceiver(BaseECGBluetoothDevice.DecodedDataReceiver receiver) {
    	decodedDataReceiver = receiver;
    }  
    
    /*
     * прием обработанных данных
     * 
     */
    @Override    
    public void onDataDecoded(float[][] data)    {

    	// Blocks that arrive before setProbeData are dropped, because the filters and curves do
    	// not exist yet.
    	if(probeData == null)
    		return;
    	
		// Stages run in a fixed order, HP then LP then notch, and each enabled stage filters the
		// output of the previous one.
		if (probeData.isEnable_HP_filter ())
			data 	= 	Filters.doFilter(this.hp_filter, data);

		if (probeData.isEnable_LP_filter ())
			data 	= 	Filters.doFilter(this.lp_filter, data);
		
		if (probeData.isEnable_notch_filter ())
			data 	= 	Filters.doFilter(this.rejector_filter, data);
             
    	if (state == STATE_RECORDING) {        	
    		if (mCurveSet != null) {
        		mCurveSet.Write(data,null);
        	
    			// With recordingLength 10, the block that brings curve 0 to 10 or more is still
    			// written, and recording then ends; the state is set to IDLE at once, so no more
    			// blocks are written while the task stops the device.
    			if (mCurveSet.getCurve(0).getDuration() >= this.recordingLength ) {	
    				// полную запись стоить остановить
    				state = STATE_IDLE;
    				new StopMonitoringTask().execute(REASON_LENGTH_ACHIEVED);
    			}
    		}	 
    	}      
        
    	// пересылаем выше
    	if (decodedDataReceiver != null) {
    		decodedDataReceiver.onDataDecoded(data);    		
    	}    
    }

	public double getRecordedTime() {
		// Needs a curve set, so setProbeData or setCurveToWrite must have been called first.
		return mCurveSet.getCurve(0).getDuration();	
	}
	
	
    // запуск сервиса как foreground
	private void startRecordingForeground()    {
	     String NOTIFICATION_CHANNEL_ID = "com.example.simpleapp";
	     String channelName = "Recording Service";
	     // IMPORTANCE_NONE keeps the channel silent while the foreground notification still
	     // exists.
	     NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
	     chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	     NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	 
	     Intent notificationIntent = new Intent(this, BluetoothTestActivity.class);
	     // These flags bring an existing BluetoothTestActivity to the front instead of stacking a
	     // new copy.
	     notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	             Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     
	     PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	     manager.createNotificationChannel(chan);
	     
	     NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
	     Notification notification = notificationBuilder.setOngoing(true)
	             .setSmallIcon(R.drawable.ecg_launcher_icon)
	             .setContentTitle(getString(R.string.ecg_is_recording))
	             .setPriority(NotificationCompat.PRIORITY_HIGH)
	             .setCategory(Notification.CATEGORY_SERVICE)
	             .setContentIntent(pendingIntent)
	             .build();
	     notification.flags |= Notification.FLAG_AUTO_CANCEL;
	     // Uses id 2, while the pre-O branch in handleCommand uses id 1.
	     startForeground(2, notification);	    
	}    

	 /**
	  * Runs the device shutdown off the main thread and then tells listeners why registration
	  * ended.
	  */
	 private class StopMonitoringTask extends AsyncTask<Integer, Void, Integer> {

		    @Override
		    protected Integer doInBackground(Integer... reason) {
		    	
		    	if (dev != null) {
		    		// Measuring stops before the device is deactivated.
		    		dev.StopMeasuring();
		    		dev.setActive(false);
		    	}
		    	state = STATE_IDLE;
		    		
		    	    // обозначение окончания регистрации
		    	    Intent intent = new Intent(BluetoothDataService.ACTION_REGISTRATION_DONE);
	                // Only the first argument is read as the completion reason.
	                intent.putExtra(BluetoothDataService.EXTRA_COMPLETION_REASON, reason[0]);
	                sendBroadcast(intent);	                    
	                
		            return 0;
		    	
		    }
		 
	 }			
	 
	 public void setCurveToWrite(int nChannels, double duration) {
		 
		this.recordingLength = duration;
								
		mCurveSet = new CurveSet();		
			
		
		for	(int j = 0; j < nChannels; j++) {
            // One curve per channel, each sized for the recording length; the third argument
            // evaluates to 250.0f. Names come from BluetoothTestActivity.leadNames[j], so
            // nChannels must not exceed that array's length.
            MemoryCurve c = new MemoryCurve(
            				this.recordingLength,
                            CurveUnits.Volt,
                            2500 / 10.0f,
                            BluetoothTestActivity.leadNames[j]);
            
            // Channel j of the incoming block maps to curve j, the same index that onDataDecoded
            // and getRecordedTime use.
            c.setHardwareChannel(j);
            c.setRoundBuffer(false);            
            mCurveSet.Add(c);
		}	
	 }
	 
	 public CurveSet getCurves() {
		 // Returns null before setProbeData or setCurveToWrite has run.
		 return mCurveSet;
	 }
}
