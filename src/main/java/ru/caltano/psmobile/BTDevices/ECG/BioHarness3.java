/*
 * Adapts a BioHarness chest strap, reached through the Zephyr BTClient library, to the ECG device
 * interface. setActive(true) runs a background task that builds the BTClient and attaches a
 * BioHarnessListener. The task then sets active from IsConnected on the UI thread and reports
 * success (code 0) or failure (code 1) to the connect listener. Once the client connects, the
 * listener turns on ECG packets, and each ECG packet is scaled into a one-channel float array for
 * dataReceiver. Only the device address survives parceling, so a restored instance must be
 * activated again before getConnected, StartMeasuring or StopMeasuring, which all use btClient.
 */
package ru.caltano.psmobile.BTDevices.ECG;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.BTDevices.BluetoothWrapper;
import ru.caltano.psmobile.PSApplication;
import ru.caltano.psmobile.R;

import zephyr.android.BioHarnessBT.BTClient;
import zephyr.android.BioHarnessBT.ZephyrPacketArgs;
import zephyr.android.BioHarnessBT.ZephyrPacketEvent;
import zephyr.android.BioHarnessBT.ZephyrPacketListener;

public class BioHarness3 implements BaseECGBluetoothDevice, BluetoothWrapper.DataListener,
        BluetoothWrapper.ConnectedReceiver {
    /**
     * Scale applied to each raw short sample; for example a raw value of 1000 becomes 1000 *
     * 0.031e-3 = 0.031.
     */
    private static float onlineDiscrete = 0.031e-3f;
    private BTClient btClient;
    private BluetoothDevice innerDev;

    private boolean active;
    private BaseECGBluetoothDevice.OnConnectCompleteListener connectListener;

    protected BaseECGBluetoothDevice.DecodedDataReceiver dataReceiver;

    private BioHarnessListener bhListener;

    /**
     * Called from the connect task's background thread; each call replaces btClient and bhListener
     * with new instances bound to btAddress.
     */
    private void initBluetooth(final String btAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        btClient = new BTClient(adapter, btAddress);
        bhListener = new BioHarnessListener(null, new ZephyrPacketListener() {
            public void ReceivedPacket(ZephyrPacketEvent event){
                ZephyrPacketArgs zArgs = event.getPacket();
                int msgId = zArgs.getMsgID();

                byte[] dataArray = zArgs.getBytes();
                switch (msgId)
                {
                    // Only message ID 0x22 is decoded; packets with any other ID fall through and
                    // are dropped. bhListener is already assigned here because this packet
                    // listener is attached only from its Connected callback.
                    case 0x22:
                        short[] samples = bhListener.ECGInfoPacket.GetECGSamples(dataArray);
                        if (dataReceiver != null)
                        {
                            // One row because the device has a single channel; a packet of 3
                            // samples yields a float[1][3].
                            float[][] decoded = new float[1][samples.length];
                            for(int i = 0; i < samples.length; i++){
                                decoded[0][i] = samples[i] * onlineDiscrete;
                            }
                            dataReceiver.onDataDecoded(decoded);
                        }
                        break;
                }
            }
        });
        btClient.addConnectedEventListener(bhListener);
    }


    public BioHarness3(String address){
        innerDev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Leaves innerDev and btClient null, so on this instance only methods that touch neither, such
     * as filterDiscoveredDevice and createDevice, can be called.
     */
    public BioHarness3() {

    }

    /**
     * Writes just the address; the Parcel constructor reads it back and resolves the device
     * through the default adapter, and no connection state is carried.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
    }

    public BioHarness3(Parcel src) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = src.readString();
        innerDev = adapter.getRemoteDevice(address);
    }

    public static final Parcelable.Creator<BioHarness3> CREATOR = new Parcelable.Creator<BioHarness3>() {
        @Override
        public BioHarness3[] newArray(int size) {
            return new BioHarness3[size];
        }

        @Override
        public BioHarness3 createFromParcel(Parcel source) {
            return new BioHarness3(source);
        }
    };


    @Override
    public int[] getSupportedSamplingRates() {
        return new int[] {250};
    }

    @Override
    public int getChannelsCount() {
        return 1;
    }

    @Override
    public String getAddress() {
        return innerDev.getAddress();
    }

    @Override
    public void setAddress(String address) {

    }

    @Override
    public String getName() {
        return innerDev.getName();
    }

    @Override
    public String getBatteryValue() {
        return null;
    }

    @Override
    public boolean getConnected() {
        return btClient.IsConnected();
    }

    @Override
    public String getTitle() {
        return PSApplication.getAppContext().getString(R.string.devname_bioharness3) + " " + getSerialNumber();
    }

    @Override
    public String getPin() {
        return "1234";
    }


    @Override
    public String getSerialNumber() {
        // Drops the first six characters, the length of the "BH BHT" prefix that
        // filterDiscoveredDevice requires, so "BH BHT01" gives "01"; a name shorter than six
        // characters makes substring throw.
        return innerDev.getName().substring(6);
    }


    @Override
    public void setConnectCompleteListener(BaseECGBluetoothDevice.OnConnectCompleteListener value) {
        connectListener = value;
    }

    @Override
    public boolean getActive() {
        return active;
    }

    @Override
    public void setActive(boolean value) {
        // Activation is asynchronous: active stays unchanged until the connect task's
        // onPostExecute sets it, and the listener held in connectListener at that moment is the
        // one notified.
        if (value)
            new BioHarnessConnectTask().execute(connectListener);
        else {
            // Close is skipped when the client was never created or has no comms, but active is
            // cleared either way.
            if (btClient != null && btClient.getComms() != null)
                btClient.Close();
            active = false;
        }
    }

    @Override
    public void setDataReceiver(DecodedDataReceiver value) {
        dataReceiver = value;
    }

    /**
     * The argument is ignored; the rate stays the single 250 reported by
     * getSupportedSamplingRates.
     */
    @Override
    public void setSamplingRate(int samplingRate) {

    }

    /**
     * Raw bytes from BluetoothWrapper are not used here; samples arrive through the Zephyr packet
     * listener set up in initBluetooth.
     */
    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void StartMeasuring() {
        // Requires a prior setActive(true) so that btClient exists.
        btClient.run();
    }

    @Override
    public void StopMeasuring() {
        btClient.Close();
    }

    @Override
    public boolean filterDiscoveredDevice(String dev) {
        return dev != null && dev.startsWith("BH BHT");
    }

    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return new BioHarness3(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private class BioHarnessConnectTask extends AsyncTask<BaseECGBluetoothDevice.OnConnectCompleteListener, Void, Void>{

        BaseECGBluetoothDevice.OnConnectCompleteListener connectedListener;
        @Override
        protected Void doInBackground(BaseECGBluetoothDevice.OnConnectCompleteListener... params) {
            connectedListener = params[0];
            initBluetooth(getAddress());
            return null;
        }


        @Override
        protected void onPostExecute(final Void result) {
            // Runs on the UI thread after initBluetooth returns, so the connection state is
            // checked once with no retry; 1 is the only failure code sent.
            if (btClient.IsConnected())
            {
                active = true;
                if (connectListener != null)
                    connectListener.onConnectComplete(BioHarness3.this, true, 0);
            }
            else
            {
                active = false;
                if (connectListener != null)
                    connectListener.onConnectComplete(BioHarness3.this, false, 1);
            }
        }
    }

    @Override
    public void onConnected(BluetoothDevice dev, boolean connected, int errorcode) {

    }
}
