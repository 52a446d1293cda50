/*
 * Prints a bitmap on a Bluetooth printer as GS v 0 raster blocks: connect makes up to three
 * insecure RFCOMM attempts, printOnConnected turns alpha into dots and streams 600-row blocks with
 * pauses and flushes between them, and print then closes the socket. The address is a protected
 * static field, so this class, its subclass and all instances share one value that getPrinter,
 * setAddress and the constructors overwrite.
 */
package ru.caltano.psmobile.BTDevices.printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.PSApplication;
import ru.caltano.psmobile.R;

public class JingPuPrinter implements BasePrinterDevice {
    public JingPuPrinter() {
        address = "";
    }

    /**
     * Created on the first getPrinter call and reused; the subclass keeps its own instance but
     * writes the same address field.
     */
    private static JingPuPrinter printer = null;
    protected static String address;
    public static JingPuPrinter getPrinter(String address) {
        if (printer == null) {
            printer = new JingPuPrinter();
        }
        JingPuPrinter.address = address;
        return printer;
    }
    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return JingPuPrinter.getPrinter(address);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String value) {
        address = value;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getPin() {
        return "0000";
    }

    @Override
    public boolean filterDiscoveredDevice(String name) {
        if (name == null)
            return false;
        // An empty prefix matches every string, so any non-null name is accepted.
        return name.startsWith("");
    }

    @Override
    public String getTitle() {
        return PSApplication.getAppContext().getString(R.string.devname_jingpu);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
    }

    @Override
    public printerParam getPrinterParam(){
        // 384 pixels / 8 = 48 bytes per raster line.
        return new printerParam(384, 1f, 48);
    }

    public JingPuPrinter(Parcel in) {
        address = in.readString();
    }

    public static final Parcelable.Creator<JingPuPrinter> CREATOR = new Parcelable.Creator<JingPuPrinter>() {
        @Override
        public JingPuPrinter[] newArray(int size) {
            return new JingPuPrinter[size];
        }

        @Override
        public JingPuPrinter createFromParcel(Parcel source) {
            return new JingPuPrinter(source);
        }
    };

    public static final UUID BluetoothSerialUuid = ru.caltano.psmobile.AB341Printer.BluetoothSerialUuid;

    /**
     * Any exception, from a malformed address to a refused connection, returns null so connect can
     * retry.
     */
    public static BluetoothSocket connectBT(String s) {
        BluetoothSocket outSocket = null;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(s);

            outSocket = device.createInsecureRfcommSocketToServiceRecord(BluetoothSerialUuid);

            outSocket.connect();

            return outSocket;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Three attempts with a 3 s pause after each failure, the last one included, so an unreachable
     * printer costs about 9 s plus connect time before null comes back.
     */
    protected BluetoothSocket connect() {
        BluetoothSocket connectedSocket;
        int tries = 3;
        do {
            connectedSocket = JingPuPrinter.connectBT(address);
            tries--;
            if (connectedSocket == null) {
                Log.d("PrinterAdapter", "connecting socket failed. Tries left: " + tries);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((connectedSocket == null) && (tries > 0));
        return connectedSocket;
    }

    @Override
    public int print(Bitmap bmp) {
        BluetoothSocket connectedSocket = connect();

        if (connectedSocket != null) {
            // The status from printOnConnected is not passed on: once a socket connects print
            // returns 0, and -1 only when connect gave up.
            printOnConnected(bmp, connectedSocket);
            try {
                connectedSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }

        return -1;
    }

    public int printOnConnected(Bitmap bmp, BluetoothSocket connectedSocket) {
        // Only alpha is kept, one byte per pixel; any nonzero alpha becomes a dot whatever its
        // color.
        Bitmap b = bmp.extractAlpha();
        int rowBytes = b.getRowBytes();
        int rowsLeft = b.getHeight();

        ByteBuffer buffer = ByteBuffer.allocate(rowBytes * rowsLeft);
        b.copyPixelsToBuffer(buffer);
        byte[] data = buffer.array();

        OutputStream os;
        try {
            os = connectedSocket.getOutputStream();
        } catch (IOException e1) {
            e1.printStackTrace();
            // -2 means the stream could not be opened or a block write failed; other write errors
            // are only logged.
            return -2;
        }

        byte[] d = new byte[] {};
        try {
            os.write(d);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //init
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] init = new byte[] {};
        try {
            os.write(init);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int index = 0;
        while (index < data.length) {

            // Blocks hold at most 600 rows: a 1500-row image goes out as 600, 600 and 300 rows.
            int chunkRows = Math.min(rowsLeft, 600);
            // At 384 pixels per row, a 600-row block is 384 * 600 / 8 = 28800 bytes after the
            // 8-byte header.
            int chunkBytes = rowBytes * chunkRows / 8;
            byte[] chunk = new byte[8 + chunkBytes];

            // raster bit image command: GS v 0, width in bytes, height in dots
            byte[] rasterHeader = new byte[] {
                    0x1d, 0x76, 0x30, 0x00,
                    (byte) (rowBytes / 8), 0x00,
                    (byte) (chunkRows & 0x00ff),
                    (byte) ((chunkRows >> 8) & 0x00ff) };
            // The header's height bytes are little-endian: 600 = 0x0258 is sent as 0x58, then
            // 0x02.
            System.arraycopy(rasterHeader, 0, chunk, 0, 8);


            // Packs eight pixels per byte, most significant bit first, stopping early if the pixel
            // data ends mid-block.
            for (int i = 8; (i < chunk.length && index < data.length); i++) {
                for (byte j = 0; j < 8 && index < data.length; j++) {
                    byte b1 = ((data[index++] & 0xFF) > 0) ? (byte) 1 : 0;
                    chunk[i] |= b1 << (7 - j);
                }
            }

            try {
                os.write(chunk);

            } catch (IOException e) {
                // the link dropped: the print failed
                e.printStackTrace();
                return -2;
            }
            try {
                Thread.sleep(8);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            rowsLeft = rowsLeft - 600;
            // The 500 ms wait and flush happen only between blocks; after the last block rowsLeft
            // is zero or below, e.g. 300 - 600 = -300, and the loop, which ends on index, moves on
            // to the line feed.
            if (rowsLeft > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        byte[] eof = new byte[] {0x0A};
        try {
            os.write(eof);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Ждем
        try {
            // About 2.2 s of pauses around the final flush before the stream closes; the socket
            // itself is closed by print.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
