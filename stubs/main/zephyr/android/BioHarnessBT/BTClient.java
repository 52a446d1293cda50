package zephyr.android.BioHarnessBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stub of the Zephyr BioHarness SDK (not served by any registry): the client of one BioHarness.
 * The constructor opens an RFCOMM (Serial Port Profile) socket to the device; run() tells the
 * connected-event listeners and starts reading the device's packets on a background thread.
 */
public class BTClient {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ArrayList<ConnectListenerImpl> connectedListeners = new ArrayList<>();
    private BTComms comms;

    public BTClient(BluetoothAdapter adapter, String address) {
        try {
            BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            socket.connect();
            comms = new BTComms(socket);
        } catch (IOException | SecurityException e) {
            comms = null;
        }
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        connectedListeners.add(listener);
    }

    public boolean IsConnected() {
        return comms != null && comms.isOpen();
    }

    public BTComms getComms() {
        return comms;
    }

    public void run() {
        if (!IsConnected())
            return;
        for (ConnectListenerImpl listener : connectedListeners)
            listener.Connected(new ConnectedEvent<>(this));
        comms.startReading();
    }

    public void Close() {
        if (comms != null)
            comms.close();
    }
}
