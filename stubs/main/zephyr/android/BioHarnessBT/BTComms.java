package zephyr.android.BioHarnessBT;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stub of the Zephyr BioHarness SDK: the link to the device. A message is framed as STX (0x02),
 * message id, payload length, payload, CRC-8 of the payload, ETX (0x03).
 */
public class BTComms {

    public static final int STX = 0x02;
    public static final int ETX = 0x03;

    interface PacketReceiver {
        void received(ZephyrPacketArgs packet);
    }

    private final BluetoothSocket socket;
    private final CopyOnWriteArrayList<PacketReceiver> receivers = new CopyOnWriteArrayList<>();
    private volatile boolean open = true;
    private Thread reader;

    BTComms(BluetoothSocket socket) {
        this.socket = socket;
    }

    boolean isOpen() {
        return open;
    }

    void addReceiver(PacketReceiver receiver) {
        receivers.add(receiver);
    }

    /**
     * One message as the link carries it.
     */
    public static byte[] frame(int msgId, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = STX;
        frame[1] = (byte) msgId;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[payload.length + 3] = crc8(payload, 0, payload.length);
        frame[payload.length + 4] = ETX;
        return frame;
    }

    synchronized void send(int msgId, byte[] payload) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(frame(msgId, payload));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void startReading() {
        if (reader != null)
            return;
        reader = new Thread(this::readLoop, "BioHarness reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try {
            InputStream in = socket.getInputStream();
            while (open) {
                int b = in.read();
                if (b < 0)
                    break;
                if (b != STX)
                    continue;
                int msgId = in.read();
                int length = in.read();
                if (msgId < 0 || length < 0)
                    break;
                byte[] payload = new byte[length];
                int read = 0;
                while (read < length) {
                    int n = in.read(payload, read, length - read);
                    if (n < 0)
                        throw new IOException("link closed");
                    read += n;
                }
                int crc = in.read();
                int etx = in.read();
                if (etx == ETX && (byte) crc == crc8(payload, 0, length)) {
                    ZephyrPacketArgs packet = new ZephyrPacketArgs(msgId, payload);
                    for (PacketReceiver receiver : receivers)
                        receiver.received(packet);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
        open = false;
    }

    void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * CRC-8 with polynomial 0x8C, least significant bit first, starting from 0.
     */
    private static byte crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        return (byte) crc;
    }
}
