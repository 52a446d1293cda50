package ru.caltano.psmobile.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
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
    private static final java.util.Set<String> outOfReach = ConcurrentHashMap.newKeySet();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return open();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return open();
    }

    private BluetoothSocket open() throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (outOfReach.contains(device.getAddress())) {
            // Robolectric's socket fails to connect once it is closed
            shadowOf(socket).setConnectException(new IOException("device out of reach"));
            socket.close();
        }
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

    /** From now on the app's connections to this address fail, as to a device out of reach. */
    public static void outOfReach(String address) {
        outOfReach.add(address);
    }

    /** Forgets the sockets and addresses of earlier tests, which share these fields. */
    public static void forgetSockets() {
        opened.clear();
        outOfReach.clear();
    }
}
