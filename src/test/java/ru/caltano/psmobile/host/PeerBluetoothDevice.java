package ru.caltano.psmobile.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric's BluetoothDevice shadow hands every caller one shared RFCOMM socket and has none for
 * the insecure call. This one opens a new shadowed socket for each call, secure or not, and keeps
 * it by device address, so that a device's stand-in peer can take the socket the app opened and
 * talk to the app through its streams.
 */
@Implements(BluetoothDevice.class)
public class PeerBluetoothDevice extends ShadowBluetoothDevice {

    private static final ConcurrentHashMap<String, BlockingQueue<BluetoothSocket>> opened = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return open();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return open();
    }

    private BluetoothSocket open() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        sockets(device.getAddress()).add(socket);
        return socket;
    }

    private static BlockingQueue<BluetoothSocket> sockets(String address) {
        return opened.computeIfAbsent(address, a -> new LinkedBlockingQueue<>());
    }

    /**
     * The next socket that the app opens to the device at this address.
     */
    public static BluetoothSocket awaitSocket(String address, long timeoutMs) throws InterruptedException {
        BluetoothSocket socket = sockets(address).poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (socket == null)
            throw new AssertionError("the app opened no socket to " + address);
        return socket;
    }

    @Resetter
    public static void forgetSockets() {
        opened.clear();
    }
}
