/*
 * Wraps one remote Bluetooth device: it discovers matching devices, pairs with a PIN, opens an
 * RFCOMM socket, passes incoming bytes to a listener and writes commands. In the usual flow,
 * findDevices reports candidates through BluetoothDiscoveryFinishedReceiver and setAddress picks
 * one. beginBond then pairs it, and if this wrapper is its own BondCompleteListener, a finished
 * bond leads into a connection. connect opens the socket on an AsyncTask and, on success, starts a
 * DataWatcher thread that polls the input stream. The fields device, socket, dataWatcher and
 * listenerThread are shared by these steps, so disconnect and sendRawCommand rely on an earlier
 * successful connect.
 */
package ru.caltano.psmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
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

public class BluetoothWrapper implements BondCompleteListener {
    /**
     * Handed to every ConnectSocketTask by innerConnect, so it must be set before connect for the
     * caller to learn the outcome; null is allowed.
     */
    private ConnectedReceiver connectedReceiver;
    private BluetoothAdapter mAdapter;
    /**
     * Service record UUID passed to createInsecureRfcommSocketToServiceRecord for every socket
     * that connectSocket opens.
     */
    public final static UUID BluetoothSerialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Told by mBondReceiver when a bond reaches BOND_BONDED (true) or BOND_NONE (false); it may be
     * this wrapper itself.
     */
    private BondCompleteListener bondCompleteListener;

    /**
     * Set by setAddress, or on demand in connectSocket from address when still null.
     */
    private BluetoothDevice device;
    /**
     * Replaced on every attempt in connectSocket; sendCommand, sendRawCommand and disconnect use
     * whichever socket was created last.
     */
    private BluetoothSocket socket;
    /**
     * Becomes true only in ConnectSocketTask.onPostExecute after a successful connect, and false
     * only through setActive(false).
     */
    private boolean active;

    public BluetoothWrapper(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    private String address; // in case that set after device

    /**
     * Stored by beginBond or setPin and read by mBondReceiver when it answers a pairing request
     * below API level 17.
     */
    private String pin;

    public void setAddress(String value)
    {
        address = value;
        // Keeps the same BluetoothDevice when the address is unchanged; getRemoteDevice is called
        // only for a new address or a null device, and it throws IllegalArgumentException for a
        // malformed address.
        if (device == null || !device.getAddress().equals(address))
            device = mAdapter.getRemoteDevice(address);
    }

    public String getAddress() {return address;}

    public synchronized DataListener getDataListener() {
        return dataListener;
    }

    /**
     * Also updates a running watcher, so a new listener takes effect on the open connection
     * without reconnecting.
     */
    public synchronized void setDataListener(DataListener value) {
        dataListener = value;
        if (dataWatcher != null)
            dataWatcher.listener = value;
    }

    private DataListener dataListener;

    /**
     * Runs dataWatcher; disconnect joins it before closing the socket.
     */
    private Thread listenerThread;

    /**
     * Runs the blocking connectSocket off the UI thread, then finishes setup and reports the
     * result in onPostExecute on the UI thread.
     */
    private class ConnectSocketTask extends AsyncTask<ConnectedReceiver, Void, Void>
    {
        ConnectedReceiver connectedListener;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these two in that
         * order.
         */
        boolean result;

        @Override
        protected Void doInBackground(ConnectedReceiver... params) {
            Log.d("PSMOB", "ConnectSocketTask.doInBackground");
            connectedListener = params[0];
            result = connectSocket();
            return null;
        }

        protected void onPostExecute(final Void voida) {
            Log.d("PSMOB", "ConnectSocketTask.onPostExecute");
            // On failure no watcher is started and active stays as it was; the receiver gets
            // ERROR_CANNOT_CONNECT.
            if (!result) {
                if (connectedListener != null) connectedListener.onConnected(device, false, ERROR_CANNOT_CONNECT);
                return;
            }
            // listening is set to true before the thread starts, because run reads the flag once
            // before its loop and would otherwise exit at once.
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
            // Set only after the reading thread is running, so getActive being true means data can
            // already be delivered.
            active = true;
            if (connectedListener != null) connectedListener.onConnected(device, true, ERROR_NOERROR);
            Log.d("PSMOB", "ConnectSocketTask.onPostExecute returns");
        }

    }

    /**
     * Returns as soon as the task is launched; the outcome arrives later through
     * connectedReceiver.
     */
    public void connect() {
        int verSdk = Build.VERSION.SDK_INT;
        Log.v("PSMOB", "BluetoothWrapper.connect");
        device.getBondState();
        // Below API level 17, the same threshold mBondReceiver uses, this blocks the calling
        // thread for 500 ms before the connection task starts.
        if (verSdk < 17) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        innerConnect();
        if (device == null) throw new NullPointerException("Device is not set");
    }

    private void innerConnect()
    {
        // A fresh task on each call, because an AsyncTask instance can be executed only once.
        ConnectSocketTask connectSocketTask = new ConnectSocketTask();
        connectSocketTask.execute(connectedReceiver);
    }

    //#region DataWatcher
    private DataWatcher dataWatcher;

    /**
     * Polls the socket input stream on its own thread and hands each read to the listener as a new
     * array; it stops when listening is cleared or the stream throws.
     */
    private class DataWatcher implements Runnable {

        public DataListener listener;

        /**
         * Synchronized so that the flag cleared by disconnect on another thread is seen by the
         * polling loop.
         */
        synchronized public void setListening(boolean listening) {
            this.listening = listening;
        }

        synchronized public boolean getListening() {
            return listening;
        }

        public InputStream stream;
        private boolean listening;

        /**
         * Reused for every read, so one call to onDataReceived carries at most 8192 bytes.
         */
        byte[] myReadBuffer = new byte[8192];

        @Override
        public void run() {
            boolean listen = getListening();
            while (listen) {
                try {
                    // Reading only when bytes are available keeps read from blocking, so a cleared
                    // flag is noticed within about one 10 ms sleep when the line is quiet.
                    if (stream.available() > 0) {
                        int bytesRead = 0;
                        boolean doListen;
                        // Drains everything already buffered before going back to polling, and
                        // checks the flag after each chunk.
                        do {
                            try {
                                bytesRead = stream.read(myReadBuffer, 0, myReadBuffer.length);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The copy is sized to the read and survives the next overwrite of
                            // myReadBuffer; for example, a 20-byte read delivers a 20-byte array,
                            // not 8192.
                            byte[] data = new byte[bytesRead];
                            System.arraycopy(myReadBuffer, 0, data, 0, bytesRead);
                            if (listener != null) listener.onDataReceived(data);
                            doListen = getListening();
                        }  while ((stream.available() > 0) && doListen );
                    }
                    else
                    {
                        try {
                            Thread.sleep(10, 0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // The link is gone: available() would only throw again.
                    e.printStackTrace();
                    break;
                }
                // Read again after each pass, so once disconnect clears the flag the loop ends
                // after the chunk in progress.
                listen = getListening();
                if (!listen) {
                    Thread.yield();
                }
            }
            Log.v("PSMOB", "dataWatcher thread finished");
        }

    }

    //#endregion

    public void disconnect() {
        // Needs an earlier successful connect, since dataWatcher and listenerThread are created
        // only there. Stopping and joining the reader first means no read is running when the
        // socket closes; active is left unchanged here.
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
        bondCompleteListener = value;
    }

    /**
     * Starts a connection attempt without looking at result; passing this wrapper to
     * setBondCompleteListener makes a finished pairing go straight into connecting.
     */
    @Override
    public void onBondComplete(BluetoothWrapper sender, boolean result) {
        innerConnect();
    }


    public void beginBond(Context context, String pin) {
        Log.v("PSMOB", "BluetoothWrapper.beginBond");
        this.pin = pin;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // Registered before createBond so the first broadcasts are not missed; mBondReceiver
        // unregisters itself only when the bond reaches BOND_BONDED.
        context.registerReceiver(mBondReceiver, filter);
        getIBluetooth();
        try {
            // createBond is called by reflection; any failure, a missing method included, is only
            // printed, and beginBond returns normally.
            final Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on a change. true starts the asynchronous connect, so getActive turns true later
     * and only on success; false disconnects and clears the flag at once.
     */
    public void setActive(boolean value) { if (active != value) { if (value) connect(); else { disconnect(); active = false;} } }

    public boolean getActive() { return active; }

    /**
     * Blocking; ConnectSocketTask calls it off the UI thread.
     */
    private boolean connectSocket() {

        Log.v("PSMOB", String.format("in connectsocket - bondstate %d", device.getBondState()));
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            Log.v("PSMOB", "in connectsocket - bonded ");
        if (device.getBondState() == BluetoothDevice.BOND_NONE)
            Log.v("PSMOB", "in connectsocket - not bonded");

        // Up to six attempts: errorCount is compared before it is incremented, so failures at
        // counts 0 to 4 retry and the sixth failure, at 5, ends the loop, with a 100 ms pause
        // after each failure.
        boolean error = true;
        final byte maxError = 5;
        byte errorCount = 0;
        do {
            try {
                Log.d("PSMOB", "connectSocket() - before connect");
                if (device == null)
                    device = mAdapter.getRemoteDevice(address);
                // A new socket on each attempt, since a socket whose connect failed is not reused.
                socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothSerialUuid);
                socket.connect();
                Log.d("PSMOB", "connectSocket() - after connect");
                error = false;
            } catch (Exception e) {
                error = true;
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        } while (error && errorCount++ < maxError);
        // true only if some attempt's connect returned without an exception.
        return !error;
    }

    /**
     * errorCode values for ConnectedReceiver.onConnected; this class itself passes only
     * ERROR_NOERROR and ERROR_CANNOT_CONNECT.
     */
    public static final int ERROR_NOERROR = 0;
    public static final int ERROR_CANNOT_CONNECT = 1;
    public static final int ERROR_NOT_BONDED = 2;

    public String getPin() {
        return pin;
    }

    public void setPin(String value) {
        pin = value;
    }

    public boolean getConnected() throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Writes the bytes exactly as given, with no terminator; it expects connect to have created
     * socket, and an IOException is printed and dropped.
     */
    public void sendRawCommand(final byte[] command) {
        try {
            socket.getOutputStream().write(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendCommand(final String command)
    {
        // A carriage return ends each command, and the text is ASCII-encoded; for example, "AB"
        // goes out as 0x41 0x42 0x0D.
        String rawcommand = command + '\r';
        byte[] data = EncodingUtils.getAsciiBytes(rawcommand);
        try {
            // Unlike sendRawCommand, this does nothing when there is no socket or it is not
            // connected.
            if (socket != null && socket.isConnected()) {
                OutputStream out = socket.getOutputStream();
                out.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered by beginBond: it answers pairing requests below API level 17 and reports the bond
     * result for device to bondCompleteListener.
     */
    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            int verSdk = Build.VERSION.SDK_INT;

            final String action = intent.getAction();
            Log.v("BondReceiver", action);

            if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                // From API level 17 this wrapper does not answer the pairing request itself.
                if (verSdk >= 17)
                    return;
                IBluetooth ibt = getIBluetooth();
                try {
                    Log.v("DeviceOperation", "setPin " + pin);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }
                    // The PIN is sent as UTF-8 bytes; a null pin or a null ibt ends up in the
                    // catch below and is only printed.
                    ibt.setPin(device.getAddress(), pin.getBytes("UTF-8"));
                    ibt.setPairingConfirmation(device.getAddress(), true);
					// Confirms the pairing and cancels any pending user prompt for the same
					// address.
					ibt.cancelPairingUserInput(device.getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // Broadcasts for other devices are ignored.
                if (dev.equals(device)) {
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        IBluetooth ibt = getIBluetooth();
                        // Below API level 17 the pairing is confirmed once more when the bond
                        // completes.
                        if (verSdk < 17) {
                            try {
                                ibt.setPairingConfirmation(device.getAddress(), true);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.v("DeviceOperation", "bonded, connectsocket");
                        try {
                            // The receiver may already be unregistered; the resulting
                            // IllegalArgumentException is ignored.
                            context.unregisterReceiver(this);
                        } catch (IllegalArgumentException ex) {

                        }
                        if (bondCompleteListener != null) bondCompleteListener.onBondComplete(BluetoothWrapper.this, true);
                    } else if (device.getBondState() == BluetoothDevice.BOND_NONE)
                    {
                        Log.v("DeviceOperation", "NOT BONDED, complete false");
                        // Unlike the bonded case, the receiver stays registered here, so a later
                        // retry of the bond is still reported.
                        if (bondCompleteListener != null) bondCompleteListener.onBondComplete(BluetoothWrapper.this, false);
                    }

                }
            }
        }
    };



    public interface BluetoothDiscoveryFinishedReceiver {
        public void onDiscoveryFinished(BluetoothWrapper sender, ArrayList<BaseBluetoothDevice> options);
    }

    private BluetoothDiscoveryFinishedReceiver discoveryReceiver;

    public void setDiscoveryReceiver(BluetoothDiscoveryFinishedReceiver value)
    {
        discoveryReceiver = value;
    }

    public void setConnectedReceiver(ConnectedReceiver value) {
        connectedReceiver = value;
    }

    private static final int REQUEST_ENABLE_BT = 111;

    /**
     * Reaches the hidden IBluetooth service by reflection: it fetches the "bluetooth" binder from
     * ServiceManager and converts it with asInterface on the first class declared inside
     * IBluetooth. BondReceiver uses it as well.
     */
    public static IBluetooth getIBluetooth() {

        IBluetooth ibt = null;

        try {

            final Class<?> c2 = Class.forName("android.os.ServiceManager");

            final Method m2 = c2.getDeclaredMethod("getService", String.class);

            final IBinder bond = (IBinder) m2.invoke(null, "bluetooth");

            final Class<?> c2upstream = Class.forName("android.bluetooth.IBluetooth");

            final Class<?> c3upstream = c2upstream.getDeclaredClasses()[0];

            final Method m3upstream = c3upstream.getDeclaredMethod("asInterface", IBinder.class);

            m3upstream.setAccessible(true);
            ibt = (IBluetooth) m3upstream.invoke(null, bond);

        } catch (Exception e) {
            // Any reflection failure is logged and null is returned; callers must treat null as
            // unavailable.
            Log.e("flowlab", "Erroraco!!! " + e.getMessage());
        }
        return ibt;

    }


    /**
     * Results of the current findDevices call; each call replaces the list.
     */
    private ArrayList<BaseBluetoothDevice> mArrayDevices;
    /**
     * Prototypes passed to findDevices; each one both filters discovered names and creates the
     * listed device.
     */
    private BaseBluetoothDevice[] mRegisteredDevices;





    /**
     * Log lines dated before this moment are ignored by SearchZeroClassDevices.
     */
    private Calendar _discoveryStartTime;

    /**
     * Must be called before mReceiver gets any broadcast, because it sets up the prototype array
     * and the result list that mReceiver uses.
     */
    public void findDevices(Context context, BaseBluetoothDevice[] servised) {


        _discoveryStartTime = Calendar.getInstance();
        mRegisteredDevices = servised;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        mArrayDevices = new ArrayList<BaseBluetoothDevice>();
        mAdapter.startDiscovery();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {// When discovery finds a device
                Log.v("BroadcastReceiver", "ACTION_FOUND");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Every prototype whose filter accepts the name is tried; an entry is skipped when
                // one with the same address is already listed, so for a given address the first
                // prototype in the array wins.
                for (BaseBluetoothDevice registeredDevice: mRegisteredDevices) {
                    if (!registeredDevice.filterDiscoveredDevice(device.getName())) continue;
                    boolean toAdd = true;
                    for (BaseBluetoothDevice dev : mArrayDevices)
                        if (dev.getAddress().equals(device.getAddress())) {
                            toAdd = false;
                            break;
                        }
                    if (toAdd) mArrayDevices.add(registeredDevice.createDevice(device.getAddress()));
                }
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v("BroadcastReceiver", "ACTION_DISCOVERY_FINISHED");
                // Unregisters itself at the end of discovery, so every search needs a fresh
                // findDevices.
                context.unregisterReceiver(this);
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // The log-based search runs only when normal discovery found nothing; its failures
                // are printed and the report still goes out.
                if (mArrayDevices.size() == 0)
                    try {
                        SearchZeroClassDevices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                // Reports the same list the wrapper holds, which may be empty.
                if (discoveryReceiver != null) discoveryReceiver.onDiscoveryFinished(BluetoothWrapper.this, mArrayDevices);
            }
        }
    };

    // Format of logcat timestamps, prefixed with the current year
    private SimpleDateFormat _logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


    // Devices of class 0x00 are skipped during discovery; find them in the error log instead
    private void SearchZeroClassDevices() {
        // Reads error-level logcat lines. "-d" dumps the current log and exits; its output is read
        // before waiting for it, so a full pipe cannot block it.
        try {
            Thread.sleep(500);

        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        Process mLogcatProc = null;
        BufferedReader reader = null;

        try {
            // If logcat cannot be started, the method returns and no extra devices are added.
            mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "*:E"});
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

        String line = null;
        // Group 1 takes the first 18 characters of the line, the "MM-dd HH:mm:ss.SSS" timestamp
        // that "-v time" puts first; group 2 takes the address inside the brackets.
        Pattern p = Pattern.compile("(.{18}).*\\[(.+)\\] class is 0x00 - skip it.");
        try {
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.find()) {
                    Date d = null;
                    // The log timestamp has no year, so the discovery start year is prepended to
                    // match _logDateFormat; a line that still fails to parse leaves d null and is
                    // skipped.
                    String dateStr = Integer.toString(_discoveryStartTime.get(Calendar.YEAR)) + "-" + m.group(1);
                    _logDateFormat.setTimeZone(TimeZone.getDefault());
                    String dateFormattedStr = dateStr;
                    try {
                        d = _logDateFormat.parse(dateFormattedStr);
                    } catch (ParseException e1) {
                    }
                    if (d != null) {
                        // Keeps only entries logged after findDevices started, so devices from
                        // earlier searches are not picked up.
                        if (d.after(_discoveryStartTime.getTime())) {
                            String address = m.group(2);
                            BluetoothDevice device = mAdapter.getRemoteDevice(address);

                            Log.v("ZeroClassSearch", address);
                            try
                            {
                            for (BaseBluetoothDevice registeredDevice: mRegisteredDevices) {
                                // A device whose name is unknown yields null and is skipped; any
                                // exception ends the prototype loop for that line only.
                                String name = device.getName();
                                Log.v("ZeroClassSearch", name);
                                if ((name != null) && registeredDevice.filterDiscoveredDevice(name))
                                    mArrayDevices.add(registeredDevice.createDevice(device.getAddress()));
                            }
                            } catch (Exception e) {}
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Called after the reader reached end of stream, so the process has finished writing.
            mLogcatProc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }





    /**
     * Called on the UI thread from onPostExecute, with errorCode holding one of the ERROR_
     * constants.
     */
    public interface ConnectedReceiver {
        void onConnected(final BluetoothDevice sender, final boolean result, int errorCode);
    }

    /**
     * Called on the DataWatcher thread, not the UI thread.
     */
    public interface DataListener
    {
        void onDataReceived(byte[] data);
    }

    public static final int ERROR_BLUETOOTH_DISABLED = 3;
}
