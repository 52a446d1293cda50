/*
 * Declares what an ECG Bluetooth device adds to the base device: supported sampling rates and
 * channel count, a connect-complete callback with a success flag and error code, an active switch,
 * and delivery of decoded samples as float[channel][sample] to a receiver between StartMeasuring
 * and StopMeasuring.
 */
package ru.caltano.psmobile.BTDevices.ECG;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;

public interface BaseECGBluetoothDevice extends BaseBluetoothDevice {
    /**
     * Interface called when active state changed
     */
    interface OnConnectCompleteListener {
        void onConnectComplete(BaseECGBluetoothDevice dev, boolean success, int errorcode);
    }

    interface DecodedDataReceiver {
        void onDataDecoded(float[][] data);
    }

    int[] getSupportedSamplingRates();
    int getChannelsCount();

    String getSerialNumber();
    String getBatteryValue();

    boolean getConnected();

    void setConnectCompleteListener(OnConnectCompleteListener value);

    boolean getActive();
    void setActive(boolean value);

    void setDataReceiver(DecodedDataReceiver value);
    void setSamplingRate(int samplingRate);

    void StartMeasuring();
    void StopMeasuring();

}
