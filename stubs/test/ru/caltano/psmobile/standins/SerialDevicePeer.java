package ru.caltano.psmobile.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The far end of an RFCOMM link that the app opened under Robolectric: reads what the app writes
 * to the shadowed socket and writes what the device would send back, on a thread of its own that
 * stays alive until close (a pipe breaks once its writer's thread ends).
 */
public abstract class SerialDevicePeer implements AutoCloseable {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Thread thread;
    private volatile boolean running = true;

    protected SerialDevicePeer(BluetoothSocket socket) {
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        thread = new Thread(this::serve, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called on the peer's thread with each byte the app writes.
     */
    protected abstract void received(int b) throws IOException;

    protected void send(byte[] bytes) throws IOException {
        toApp.write(bytes);
        toApp.flush();
    }

    /**
     * Waits as long as the device takes to sample that many times at that rate.
     */
    protected void pace(int samples, int rate) throws IOException {
        try {
            Thread.sleep(samples * 1000L / rate);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Takes what the app has written so far; a device that streams answers commands meanwhile.
     */
    protected void takeCommands() throws IOException {
        while (running && fromApp.available() > 0)
            received(fromApp.read());
    }

    private void serve() {
        try {
            while (running) {
                takeCommands();
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.join(2000);
    }
}
