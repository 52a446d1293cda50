/*
 * Prints a bitmap on a Bluetooth printer as raster images: print connects over RFCOMM with
 * retries, turns each pixel's alpha into one dot, and streams GS v 0 blocks of up to 4095 rows.
 * getPrinter hands out one shared instance, and the address is static, so every instance uses
 * whatever getPrinter, setAddress or either constructor wrote last. print returns 0 after sending,
 * -1 if no connection was made, and -2 on a stream failure.
 */
package ru.caltano.psmobile.BTDevices.printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.PSApplication;
import ru.caltano.psmobile.R;

public class AB341Printer  implements BasePrinterDevice {
    public AB341Printer() {
        address = "";
    }

    /**
     * Created on the first getPrinter call and reused afterwards; each later call only swaps the
     * address.
     */
    private static AB341Printer printer = null;
    private static String address;
    public static AB341Printer getPrinter(String address) {
        if (printer == null) {
            printer = new AB341Printer();
        }
        AB341Printer.address = address;
        return printer;
    }
    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return AB341Printer.getPrinter(address);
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
        // Delegates to the same-named class in the parent package after the null check.
        return new ru.caltano.psmobile.AB341Printer().filterDiscoveredDevice(name);
    }

    @Override
    public String getTitle() {
        return PSApplication.getAppContext().getString(R.string.devname_AB341);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the address travels in a Parcel; the Parcel constructor reads it back into the
        // shared static field.
        dest.writeString(getAddress());
    }

    @Override
    public BasePrinterDevice.printerParam getPrinterParam() {
        return new BasePrinterDevice.printerParam(832,1f,104);
    }

    public AB341Printer(Parcel in) {
        address = in.readString();
    }

    public static final Parcelable.Creator<AB341Printer> CREATOR = new Parcelable.Creator<AB341Printer>() {
        @Override
        public AB341Printer[] newArray(int size) {
            return new AB341Printer[size];
        }

        @Override
        public AB341Printer createFromParcel(Parcel source) {
            return new AB341Printer(source);
        }
    };

    public static final UUID BluetoothSerialUuid = ru.caltano.psmobile.AB341Printer.BluetoothSerialUuid;

    /**
     * Any exception, including a malformed address string or a refused connection, is caught and
     * yields null, which print treats as a cue to retry.
     */
    public static BluetoothSocket connectBT(String s) {
        BluetoothSocket outSocket = null;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(s);
            outSocket = device
                    .createRfcommSocketToServiceRecord(BluetoothSerialUuid);
            outSocket.connect();

            return outSocket;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int print(Bitmap bmp) {

        BluetoothSocket connectedSocket = null;

        // Only alpha is kept, so color is ignored: any pixel with nonzero alpha prints as a dot,
        // even an opaque white one.
        Bitmap b = bmp.extractAlpha();
        int rowBytes = b.getRowBytes();
        int rowsLeft = b.getHeight();

        // extractAlpha gives one byte per pixel, so rowBytes times height holds every pixel.
        ByteBuffer buffer = ByteBuffer.allocate(rowBytes * rowsLeft);
        b.copyPixelsToBuffer(buffer);
        byte[] data = buffer.array();

        // Up to 15 attempts, with a 300 ms pause after each failure, about 4.5 s of waiting before
        // giving up.
        int tries = 15;
        do {
            connectedSocket = AB341Printer.connectBT(address);
            tries--;
            if (connectedSocket == null) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((connectedSocket == null) && (tries > 0));

        if (connectedSocket != null) {

            OutputStream os = null;
            try {
                os = connectedSocket.getOutputStream();
            } catch (IOException e1) {
                e1.printStackTrace();
                return -2;
            }
            byte[] x = new byte[] {};
            try {
                os.write(x);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] d = new byte[] {};
            try {
                os.write(d);
            } catch (IOException e) {
                e.printStackTrace();
            }
            int index = 0;
            while (index < data.length) {

                // Rows go out in blocks of at most 4095; a 5000-row image sends 4095 rows, then
                // 905.
                int chunkRows = rowsLeft < 4095 ? rowsLeft : 4095;
                // Eight pixels pack into one byte: a bitmap 832 pixels wide (getPrinterParam's
                // maxWide) gives 104 bytes per line, and a 4095-row block is 425880 bytes after
                // the 8-byte header.
                int chunkBytes = rowBytes * chunkRows / 8;
                byte[] chunk = new byte[8 + chunkBytes];

                // raster bit image command: GS v 0, width in bytes, height in dots
                byte[] rasterHeader = new byte[] { 0x1d, 0x76, 0x30, 0x00, (byte) (rowBytes / 8), 0x00,
                        (byte) (chunkRows & 0x00ff), (byte) ((chunkRows >> 8) & 0x00ff), };
                System.arraycopy(rasterHeader, 0, chunk, 0, 8);
                // The index checks stop both loops if the pixel data runs out mid-block.
                for (int i = 8; (i < chunk.length && index < data.length); i++) {
                    for (byte j = 0; j < 8 && index < data.length; j++) {
                        byte b1 = ((data[index++] & 0xFF) > 0) ? (byte) 1 : 0;
                        // Pixel j of a group sets bit 7 - j, so alphas 255,0,0,0,0,0,0,128 give
                        // 0x81.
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

                // Can go negative on the last block; the loop ends on index, not on rowsLeft.
                rowsLeft = rowsLeft - 4095;
            }


            byte[] eof = new byte[] {0x0A};
            try {
                os.write(eof);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Ждем
            try {
                // The pauses before and after flush keep the socket open about two seconds after
                // the last write before it is closed.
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
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                os.close();
                connectedSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }

        return -1;
    }
}
