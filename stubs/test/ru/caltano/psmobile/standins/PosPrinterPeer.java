package ru.caltano.psmobile.standins;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.caltano.psmobile.host.PeerBluetoothDevice;

/**
 * Stand-in for a Bluetooth POS printer. The app opens a new RFCOMM link for each image it prints;
 * the stand-in takes each link's bytes until the app closes it and keeps the raster images that
 * came as ESC/POS "GS v 0" commands (width in bytes, height in dots, one bit a dot, the first dot
 * in the high bit).
 */
public class PosPrinterPeer implements AutoCloseable {

    public static class Raster {
        public final int widthBytes;
        public final int height;
        public final byte[] bits;

        Raster(int widthBytes, int height, byte[] bits) {
            this.widthBytes = widthBytes;
            this.height = height;
            this.bits = bits;
        }

        public int dots() {
            int dots = 0;
            for (byte b : bits)
                dots += Integer.bitCount(b & 0xFF);
            return dots;
        }
    }

    /** What one link brought: its raster images, one after another. */
    public final List<List<Raster>> printed = new CopyOnWriteArrayList<>();
    private final Thread thread;
    private volatile boolean running = true;

    public PosPrinterPeer(String address) {
        thread = new Thread(() -> {
            try {
                while (running)
                    printed.add(rasters(readAll(shadowOf(PeerBluetoothDevice.awaitSocket(address, 60000)).getOutputStreamSink())));
            } catch (InterruptedException | IOException | AssertionError e) {
                running = false;
            }
        }, "PosPrinterPeer");
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            all.write(buffer, 0, n);
        return all.toByteArray();
    }

    private static List<Raster> rasters(byte[] b) {
        List<Raster> images = new ArrayList<>();
        int i = 0;
        while (i + 8 <= b.length) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                int width = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
                int height = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                byte[] bits = new byte[width * height];
                System.arraycopy(b, i + 8, bits, 0, Math.min(bits.length, b.length - i - 8));
                images.add(new Raster(width, height, bits));
                i += 8 + bits.length;
            } else {
                i++;
            }
        }
        return images;
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        thread.interrupt();
        thread.join(2000);
    }
}
