package ru.caltano.psmobile.BTDevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

@SuppressWarnings("MissingPermission")
public class BluetoothWrapper implements BondCompleteListener {
    private BluetoothAdapter mAdapter;
    private boolean active;
    private boolean connected;

    public BluetoothDevice getDevice(){
        return device;
    }

    private BluetoothDevice device;
    private String address;
    private String pin;
    private BluetoothSocket socket;

    private DataListener dataListener;
    private DataWatcher dataWatcher;
    private Thread listenerThread;
    private AsyncTask connectionTask;
    private ConnectedReceiver connectedReceiver;
    private BondCompleteListener bondCompleteListener;
    private BluetoothDiscoveryFinishedReceiver discoveryReceiver;


    private ArrayList<BaseBluetoothDevice> mArrayDevices;
    private BaseBluetoothDevice[] mRegisteredDevices;

    public static final int ERROR_NOERROR = 0;
    public static final int ERROR_CANNOT_CONNECT = 1;
    public static final int ERROR_NOT_BONDED = 2;
    public static final int ERROR_BLUETOOTH_DISABLED = 3;
    private static final int REQUEST_ENABLE_BT = 111;

    /**
     * Standard Serial Port Profile UUID for RFCOMM serial links.
     */
    public static final UUID BluetoothSerialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v("BondReceiver", action);
            switch (action) {

                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only bond changes of this wrapper's device are handled.
                    if (device.equals(BluetoothWrapper.this.device)) {
                        if (BluetoothWrapper.this.device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            Log.v("DeviceOperation", "bonded, connect socket");
                            try {
                                // The receiver unregisters itself only once bonded. On BOND_NONE
                                // it stays registered.
                                context.unregisterReceiver(this);
                            } catch (IllegalArgumentException e) {

                            }
                            // The wrapper itself implements this listener and connects in
                            // onBondComplete, so it can be passed here to connect after bonding.
                            if (bondCompleteListener != null)
                                bondCompleteListener.onBondComplete(BluetoothWrapper.this, true);

                        } else if (BluetoothWrapper.this.device.getBondState() == BluetoothDevice.BOND_NONE) {

                            Log.v("DeviceOperation", "NOT BONDED, complete false");

                            if (bondCompleteListener != null) {
                                bondCompleteListener.onBondComplete(BluetoothWrapper.this, false);
                            }
                        }
                    }
                    break;

                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    // The PIN from beginBond or setPin is sent as UTF-8 bytes.
                    byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
                    try {
                        Log.d("BondReceiver", "Try to set the PIN");
                        if (BluetoothWrapper.this.device.setPin(pinBytes))
                            Log.d("BondReceiver", "Success to add the PIN.");
                        else
                            Log.d("BondReceiver", "Fail to add the PIN");
                    } catch (Exception e) {
                        Log.e("BondReceiver", e.getMessage());
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private SimpleDateFormat _logDateFormat;
    private Calendar _discoveryStartTime;

    public BluetoothWrapper(BluetoothAdapter adapter) {
        mAdapter = adapter;
        // logcat timestamps use a 24-hour clock
        _logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public void setAddress(String value) {
        address = value;
        // An existing BluetoothDevice is kept when the address is unchanged.
        if (device == null || !device.getAddress().equals(address))
            device = mAdapter.getRemoteDevice(address);
    }

    public String getAddress() {
        return address;
    }

    public synchronized DataListener getDataListener() {
        return dataListener;
    }

    public synchronized void setDataListener(DataListener value) {
        dataListener = value;
        // Also updates the running watcher, so a new listener takes effect without reconnecting.
        if (dataWatcher != null)
            dataWatcher.listener = value;
    }

    public void connect() {
        Log.v("PSMOB", "BluetoothWrapper.connect");
        device.getBondState();
        innerConnect();
        if (device == null)
            throw new NullPointerException("Device is not set");
    }

    private void innerConnect() {
        // connectSocket runs off the main thread and onPostExecute runs on it. The receiver is
        // captured now, so setConnectedReceiver must come before connect.
        connectionTask = new ConnectSocketTask().execute(connectedReceiver);
    }


    public void disconnect() {
        // Order matters. Stop the loop, wait for the thread to exit, then close the socket, so the
        // watcher never reads from a closed stream.
        dataWatcher.setListening(false);
        try {
            listenerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.v("PSMOB", "Bluetooth disconnected");
    }

    public void setBondCompleteListener(BondCompleteListener value) {
        this.bondCompleteListener = value;
    }

    public void beginBond(Context context, String pin) {
        Log.v("PSMOB", "BluetoothWrapper.beginBond");
        this.pin = pin;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority only orders receivers of ordered broadcasts. This places it ahead of
        // lower-priority receivers.
        filter.setPriority(999);
        context.registerReceiver(mBondReceiver, filter);
        try {
            // createBond is invoked by reflection. Any failure is only logged, so no bond callback
            // follows.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setActive(boolean value) {
        // connect runs only on a change. active becomes true later, when the connect task
        // succeeds.
        if (active != value) {
            if (value)
                connect();
            else {
                disconnect();
                active = false;
            }
        } else {
            // setActive(false) while already inactive cancels a pending connect task.
            // cancel(false) does not interrupt the running attempt.
            if (!value && connectionTask != null && !connectionTask.isCancelled()) {
                connectionTask.cancel(false);
            }
        }

    }

    public boolean getActive() {
        return active;
    }

    public boolean getConnected() {return connected;}

    private boolean connectSocket() {
        Log.v("PSMOB", String.format("in connectsocket - bondstate %d",device.getBondState()));
        if(device.getBondState() == BluetoothDevice.BOND_BONDED)
            Log.v("PSMOB", "in connectsocket - bonded ");
        if(device.getBondState() == BluetoothDevice.BOND_NONE)
            Log.v("PSMOB", "in connectsocket - not bonded");
        // Up to six attempts: the first plus five retries, about 100 ms apart.
        int retries = 0;
        boolean err;
        do {
            try {
                // Cancellation is checked only between attempts. A connect already in progress is
                // not interrupted.
                if (connectionTask.isCancelled())
                    return false;
                Log.d("PSMOB", "connectSocket() - before connect");
                // If no device is set, it is re-resolved from the stored address.
                if (device == null)
                    device = mAdapter.getRemoteDevice(address);

                // The insecure variant does not require an authenticated link key.
                socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothSerialUuid);
                socket.connect();
                Log.d("PSMOB", "connectSocket() - after connect");
                err = false;
            } catch (Exception e) {
                err = true;
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (InterruptedException ee) {
                    ee.printStackTrace();
                }
            }
        } while (err && retries++ < 5);
        return !err;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String value) {
        pin = value;
    }

    public void sendRawCommand(byte[] buffer) {
        try {
            socket.getOutputStream().write(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendCommand(String command) {

        // Commands go out as ASCII terminated by a carriage return.
        final byte[] buf = EncodingUtils.getAsciiBytes( command+"\r");

        try {
            // Nothing is sent unless the socket is connected. sendRawCommand writes without this
            // check.
            if(socket.isConnected()) {
                socket.getOutputStream().write(buf);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class DataWatcher implements Runnable {
        public InputStream stream;
        public DataListener listener;
        private boolean listening;
        /**
         * Each callback delivers at most 8192 bytes.
         */
        byte[] myReadBuffer = new byte[8 * 1024];

        public synchronized void setListening(boolean value) {
            listening = value;
        }

        public synchronized boolean getListening() {
            return listening;
        }

        @Override
        public void run() {
            boolean listening = getListening();
            while (listening) {

                try {
                    // available() is polled with 10 ms sleeps instead of a blocking read. This
                    // lets the loop see setListening(false) promptly, so disconnect's join
                    // returns.
                    if (stream.available() > 0) {

                        int result = 0;

                        do {
                            try {
                                result = stream.read(myReadBuffer, 0, myReadBuffer.length);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Copied to an exact-size array so the listener may keep it while
                            // myReadBuffer is reused.
                            byte[] data = new byte[result];
                            System.arraycopy(myReadBuffer, 0, data, 0, result);
                            // The listener is read once into a local, so a concurrent change
                            // cannot swap it between the null check and the call.
                            DataListener dl = listener;
                            if (dl != null)
                                dl.onDataReceived(data);

                            listening = getListening();
                        } while (stream.available() > 0 && listening);

                    } else try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    // The link is gone: available() would only throw again.
                    e.printStackTrace();
                    break;
                }

                listening = getListening();
                if (!listening)
                    Thread.yield();

            }

            Log.v("PSMOB", "dataWatcher thread finished");
        }
    }


    private class ConnectSocketTask extends AsyncTask<ConnectedReceiver, Void, Void> {

        boolean result;
        ConnectedReceiver connectedListener;

        @Override
        protected Void doInBackground(ConnectedReceiver... params) {
            Log.d("PSMOB", "ConnectSocketTask.doInBackground");
            connectedListener = params[0];

            result = connectSocket();
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            Log.d("PSMOB", "ConnectSocketTask.onPostExecute");
            if (!result) {
                if (connectedListener != null) {
                    // Failure reports ERROR_CANNOT_CONNECT. Success below reports ERROR_NOERROR.
                    connectedListener.onConnected(device, false, ERROR_CANNOT_CONNECT);
                }
            } else {
                // Each successful connection gets a new watcher. Its stream is set before the
                // thread starts.
                dataWatcher = new DataWatcher();
                dataWatcher.listener = getDataListener();
                dataWatcher.setListening(true);
                try {
                    dataWatcher.stream = socket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                listenerThread = new Thread(dataWatcher);
                listenerThread.start();

                // active and connected become true only here. connected is cleared by the ACL
                // disconnect broadcast.
                active = true;
                connected = true;
                if (connectedListener != null) {
                    connectedListener.onConnected(device, true, ERROR_NOERROR);
                }

                Log.d("PSMOB", "ConnectSocketTask.onPostExecute returns");
            }
        }
    }

    public interface DataListener {
        void onDataReceived(byte[] buffer);
    }

    public void setDiscoveryReceiver(BluetoothDiscoveryFinishedReceiver value) {
        discoveryReceiver = value;
    }

    public void setConnectedReceiver(ConnectedReceiver connectedReceiver) {
        this.connectedReceiver = connectedReceiver;
    }

    public static IBluetooth getIBluetooth()
    {
        IBluetooth ibluetooth =null;
        try
        {
            Class sm = Class.forName("android.os.ServiceManager");
            Method method = sm.getDeclaredMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(null,"bluetooth");
            Class iBluetooth= Class.forName("android.bluetooth.IBluetooth");
            // The first nested class of IBluetooth is taken as the one declaring asInterface. Any
            // reflection failure returns null.
            Class appClass = iBluetooth.getDeclaredClasses()[0];
            method = appClass.getDeclaredMethod("asInterface", IBinder.class);
            method.setAccessible(true);
            ibluetooth = (IBluetooth) method.invoke(null, binder);
        } catch (Exception e) {

            Log.e("ExampleDev","Erroraco!!! "+e.getMessage());
        }
        return ibluetooth;
    }

    public interface ConnectedReceiver {
        void onConnected(BluetoothDevice device, boolean result, int error);
    }

    public void findDevices(Context context, BaseBluetoothDevice[] registeredDevices) {
        _discoveryStartTime = Calendar.getInstance();
        // Must not be null. An empty array means nothing is ever added.
        mRegisteredDevices = registeredDevices;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        // The list is replaced on each search, so results from an earlier search are dropped.
        mArrayDevices = new ArrayList<>();
        mAdapter.startDiscovery();
    }

    public void cancelDevicesSearch(Context context) {
        mAdapter.cancelDiscovery();
        try {
            context.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException alreadyFinished) {
            // the receiver unregistered itself when the discovery finished
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Находим устройства
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Выбираем из Intent'а искомое устройство
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.v("BroadcastReceiver", "ACTION_FOUND: " + device.getName());
                //Добавляем подходящие устройства в список, без повторов
                for (BaseBluetoothDevice registeredDevice : mRegisteredDevices) {
                    if (registeredDevice.filterDiscoveredDevice(device.getName())) {
                        boolean addDeviceFlag = true;
                        for (BaseBluetoothDevice existedDevice : mArrayDevices) {
                            if (existedDevice.getAddress().equals(device.getAddress())) {
                                addDeviceFlag = false;
                                break;
                            }
                        }
                        if (addDeviceFlag) {
                            mArrayDevices.add(registeredDevice.createDevice(device.getAddress()));
                        }
                    }
                }
            }
            //Если сработал finished и массив все еще empty, значит могут быть неизвестные устройства с Class = 0
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v("BroadcastReceiver", "ACTION_DISCOVERY_FINISHED");
                // The receiver unregisters itself here. After this, cancelDevicesSearch only cancels
                // the discovery.
                context.unregisterReceiver(this);
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // The log fallback runs only when regular discovery matched nothing.
                if (mArrayDevices.size() == 0) {
                    try {
                        SearchZeroClassDevices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (discoveryReceiver != null) {
                    discoveryReceiver.onDiscoveryFinished(BluetoothWrapper.this, mArrayDevices);
                }
            }
        }
    };

    private void SearchZeroClassDevices() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        Process process = null;
        try {
            // -d dumps the current buffer and exits, so the reading ends. *:E keeps only
            // error-level lines.
            process = Runtime.getRuntime().exec("logcat -d -v time *:E");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        //Регулярка с поиском, вытаскиваем время события и MAC устройства
        Pattern pattern = Pattern.compile("(.{18}).*\\[(.+)\\] class is 0x00 - skip it.");
        try {
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {

                    // The time-format log stamp has no year, so the discovery year is prepended to
                    // fit _logDateFormat's yyyy-MM-dd HH:mm:ss.SSS pattern.
                    String logDateString = Integer.toString(_discoveryStartTime.get(Calendar.YEAR)) + "-" + matcher.group(1);
                    _logDateFormat.setTimeZone(TimeZone.getDefault());
                    Date logDate = null;
                    try {
                        logDate = _logDateFormat.parse(logDateString);
                    } catch (ParseException e) {
                    }

                    // Only entries logged after findDevices started count, so older scans left in
                    // the log buffer are ignored. A stamp that fails to parse drops its line.
                    if (logDate != null && logDate.after(_discoveryStartTime.getTime())) {
                        String deviceMac = matcher.group(2);
                        BluetoothDevice device = mAdapter.getRemoteDevice(deviceMac);
                        Log.v("ExampleCorp", deviceMac);
                        try {
                            for (BaseBluetoothDevice registeredDevice : mRegisteredDevices) {
                                // The name comes from the adapter's cache and may be null. Such
                                // devices are skipped rather than passed to the filter.
                                String deviceName = device.getName();
                                Log.v("ExampleCorp", deviceName);
                                if (deviceName != null && registeredDevice.filterDiscoveredDevice(deviceName)) {
                                    mArrayDevices.add(registeredDevice.createDevice(device.getAddress()));
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Waited for only after its output is read, so a full pipe cannot block it.
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public interface BluetoothDiscoveryFinishedReceiver {
        void onDiscoveryFinished(BluetoothWrapper wrapper, ArrayList<BaseBluetoothDevice> devices);
    }

    @Override
    public void onBondComplete(BluetoothWrapper wrapper, boolean result) {
        // Connects whatever the result. A failed bond still leads to a connect attempt, reported
        // through ConnectedReceiver.
        innerConnect();
    }

    //Наблюдение изменений состояния подключения устройств
    public void startConnectionMonitoring(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        context.registerReceiver(mConnectionReceiver, filter);
    }

    public void stopConnectionMonitoring(Context context) {
        try {
            context.unregisterReceiver(mConnectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


            // Only this wrapper's device clears connected. ACL_CONNECTED below is only logged.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device.getAddress().equals(BluetoothWrapper.this.device.getAddress())){
                //Подключение не удалось или потеряно (подключен, но отключается -> disconnect без socket connect)
                Log.d("mConnectionReceiver","ACTION_ACL_DISCONNECTED");
                connected = false;
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && device.getAddress().equals(BluetoothWrapper.this.device.getAddress())) {
                Log.d("mConnectionReceiver","ACTION_ACL_CONNECTED");
            }
        }

    };
}
