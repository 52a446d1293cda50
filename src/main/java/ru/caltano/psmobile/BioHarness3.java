/*
 * Adapts a BioHarness ECG sensor to the ECG device contract through the Zephyr BioHarnessBT
 * library's BTClient. setActive(true) runs an AsyncTask that builds the client and packet listener
 * off the main thread, then reports through the connect listener whether the client connected.
 * After that, StartMeasuring runs the client and StopMeasuring closes it. Each ECG packet is
 * scaled into a single-channel float array for the data receiver. The device address is fixed at
 * construction and read back from the wrapped BluetoothDevice.
 */
package ru.caltano.psmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Parcel;

import zephyr.android.BioHarnessBT.BTClient;
import zephyr.android.BioHarnessBT.ZephyrPacketArgs;
import zephyr.android.BioHarnessBT.ZephyrPacketEvent;
import zephyr.android.BioHarnessBT.ZephyrPacketListener;

public class BioHarness3 implements BaseECGBluetoothDevice, BluetoothWrapper.DataListener, BluetoothWrapper.ConnectedReceiver {

    private BluetoothDevice innerDev;
    private OnConnectCompleteListener connectListener;

    private static final String btName = "BH BHT";
    /**
     * Scale applied to each raw sample, so a sample of 1000 becomes 0.031.
     */
    private static float onlineDiscrete = 3.1e-05F;

    private boolean active;

    private BioHarnessListener bhListener;
    private BTClient btClient;

    /**
     * Must run before StartMeasuring or StopMeasuring, because both dereference btClient. Each
     * call replaces the client and the listener.
     */
    private void initBluetooth(String address){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        btClient = new BTClient(adapter, address);
        bhListener = new BioHarnessListener(null, new ZephyrPacketListener() {
            public void ReceivedPacket(ZephyrPacketEvent eventArgs) {
                ZephyrPacketArgs msg = eventArgs.getPacket();
                int MsgID = msg.getMsgID();
                byte[] DataArray = msg.getBytes();
                // 34 is the ECG packet message id
                if(MsgID == 34){
                    short[] ecgSamples = bhListener.ECGInfoPacket.GetECGSamples(DataArray);
                    // Samples are dropped, not buffered, while no receiver is set.
                    if(dataReceiver != null){
                        float[][] data = new float[1][ecgSamples.length];
                        for(int i = 0; i < ecgSamples.length; i++){
                            data[0][i] = ecgSamples[i] * onlineDiscrete;
                        }
                        dataReceiver.onDataDecoded(data);
                    }
                }
            }
        });
        btClient.addConnectedEventListener(bhListener);
    }

    //region parcelable
    protected DecodedDataReceiver dataReceiver;

    public BioHarness3(String address) {
        innerDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Leaves innerDev null, so methods that read the device, such as getAddress, getName and
     * getSerialNumber, throw on this instance.
     */
    public BioHarness3() {
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
    }

    public static final Creator<BioHarness3> CREATOR = new Creator<BioHarness3>() {
        public BioHarness3[] newArray(int size) {
            return new BioHarness3[size];
        }

        public BioHarness3 createFromParcel(Parcel source) {
            return new BioHarness3(source);
        }
    };

    /**
     * Only the address travels through the parcel, so listeners, client and the active flag start
     * empty on the restored object.
     */
    public BioHarness3(Parcel source) {
        String address = source.readString();
        innerDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }
    //endregion

    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return new BioHarness3(address);
    }

    @Override
    public String getAddress() {
        return innerDev.getAddress();
    }

    /**
     * Ignored, because the address comes only from the constructor.
     */
    @Override
    public void setAddress(String value) {
    }

    @Override
    public String getName() {
        return innerDev.getName();
    }

    @Override
    public boolean filterDiscoveredDevice(String name) {
        if (name == null) {
            return false;
        }
        return name.startsWith(btName);
    }

    @Override
    public String getTitle() {
        return PSApplication.getAppContext().getString(R.string.devname_bioharness3) + " " +
                getSerialNumber();
    }

    @Override
    public String getPin() {
        return "1234";
    }

    @Override
    public String getSerialNumber() {
        // Strips the 6-character discovery prefix, so a name of "BH BHT123" yields "123".
        return innerDev.getName().substring(btName.length());
    }

    @Override
    public void setConnectCompleteListener(OnConnectCompleteListener value) {
        connectListener = value;
    }

    @Override
    public boolean getActive() {
        return active;
    }

    /**
     * The connect listener is handed to the task when it starts, so set it first. Passing false
     * closes the client only if it has a comms link, and leaves active unchanged.
     */
    @Override
    public void setActive(boolean value) {
        if (value) {
            new BioHarnessConnectTask().execute(connectListener);
        } else {
            if (btClient != null && btClient.getComms() != null) {
                btClient.Close();
            }
        }
    }

    @Override
    public void setDataReceiver(DecodedDataReceiver value) {
        dataReceiver = value;
    }

    @Override
    public int getChannelsCount() {
        return 1;
    }

    @Override
    public String getBatteryValue() {
        return "";
    }

    @Override
    public void StartMeasuring() {
        btClient.run();
    }

    @Override
    public void StopMeasuring() {
        btClient.Close();
    }

    @Override
    public void onConnected(BluetoothDevice dev, boolean success, int reason) {
    }

    @Override
    public void onDataReceived(byte[] data) {
    }

    private class BioHarnessConnectTask extends AsyncTask<OnConnectCompleteListener, Void, Void> {
        OnConnectCompleteListener connectedListener;

        /**
         * Builds the client on a background thread, so onPostExecute on the main thread sees a
         * finished btClient.
         */
        @Override
        protected Void doInBackground(OnConnectCompleteListener... params) {
            connectedListener = params[0];
            initBluetooth(getAddress());
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            // Reports err 0 on success and err 1 on failure, and sets active to match.
            if (btClient.IsConnected()) {
                active = true;
                if (connectListener != null) {
                    connectedListener.onConnectComplete(BioHarness3.this, true, 0);
                }
            } else {
                active = false;
                if (connectListener != null) {
                    connectedListener.onConnectComplete(BioHarness3.this, false, 1);
                }
            }
        }
    }
}
