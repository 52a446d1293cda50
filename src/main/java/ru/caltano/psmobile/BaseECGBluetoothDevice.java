/*
 * Extends the Bluetooth device contract with connection control, a completion callback and a
 * receiver for decoded samples. BioHarness3 delivers these as one float array per channel.
 */
package ru.caltano.psmobile;

public interface BaseECGBluetoothDevice extends BaseBluetoothDevice {
    interface OnConnectCompleteListener {
        void onConnectComplete(BaseECGBluetoothDevice bt, boolean success, int err);
    }

    interface DecodedDataReceiver {
        void onDataDecoded(float[][] decodedData);
    }

    void setConnectCompleteListener(OnConnectCompleteListener value);
    void setDataReceiver(DecodedDataReceiver value);
    void setActive(boolean value);
    int getChannelsCount();
    boolean getActive();
    String getSerialNumber();
    String getBatteryValue();

    void StartMeasuring();
    void StopMeasuring();
}
