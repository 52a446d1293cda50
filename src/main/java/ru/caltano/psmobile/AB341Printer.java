/*
 * Drives an AB-341M Bluetooth printer. It recognises the printer by discovery name, holds its MAC
 * address, and turns a bitmap into monochrome raster blocks written over an RFCOMM socket. The
 * address is a static field, so the getPrinter singleton, parcel-restored copies and newly
 * constructed objects all read and overwrite one shared value. print connects with retries and
 * sends two setup commands. It then streams the image in blocks of at most 4095 rows, ends with a
 * line feed, and closes the socket after two one-second pauses.
 */
package ru.caltano.psmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class AB341Printer implements BasePrinterDevice {
    private static String address;

    private static AB341Printer printer;

    /**
     * Returns the one shared instance, creating it on the first call, and always replaces the
     * shared address with the argument, even when that is null.
     */
    public static AB341Printer getPrinter(String address){
        if (printer == null) {
            printer = new AB341Printer();
        }
        AB341Printer.address = address;
        return printer;
    }

    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return getPrinter(address);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        AB341Printer.address = address;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public boolean filterDiscoveredDevice(String name) {
        if (name == null) {
            return false;
        }
        return name.startsWith("AB-341M");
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
        dest.writeString(getAddress());
    }

    public static final Creator<AB341Printer> CREATOR = new Creator<AB341Printer>() {
        public AB341Printer[] newArray(int size) {
            return new AB341Printer[size];
        }

        public AB341Printer createFromParcel(Parcel source) {
            return new AB341Printer(source);
        }
    };

    /**
     * Like the no-arg constructor, this overwrites the static address that every instance shares.
     */
    public AB341Printer(Parcel source) {
        address = source.readString();
    }

    public AB341Printer() {
        address = "";
    }

    @Override
    public printerParam getPrinterParam() {
        // A width of 832 dots is 104 bytes of eight dots each. That matches the 104 bytes per row
        // that print emits when a row holds 832 alpha bytes.
        return new printerParam(832, 1f, 104);
    }

    @Override
    public String getPin(){ return "0000";}

    public final static UUID BluetoothSerialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Returns null instead of throwing on any failure, from a malformed MAC to a refused
     * connection, so print can retry.
     */
    public static BluetoothSocket connectBT(String sMac)
    {
        try {
            // Take BT Device by address and open socket to it
            BluetoothSocket socketOut = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sMac)
                    .createRfcommSocketToServiceRecord(BluetoothSerialUuid);
            socketOut.connect();
            return socketOut;

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int print(Bitmap image) {
        // extractAlpha yields one byte per pixel, and any non-zero alpha later becomes a set bit,
        // so colour plays no part.
        Bitmap newBm = image.extractAlpha();
        int rowBytes = newBm.getRowBytes();
        int imageHeight = newBm.getHeight();
        int rowsToWrite = 4095;
        ByteBuffer byteBuf = ByteBuffer.allocate(rowBytes*imageHeight);
        newBm.copyPixelsToBuffer(byteBuf);
        byte[] data = byteBuf.array();

        BluetoothSocket socket = null;
        OutputStream out = null;
        // Allows up to 15 attempts with a 300 ms pause after each failure, about 4.5 s of waiting
        // before print gives up with -1.
        int tries = 15;
        int kRasterHeader = 8;
        do {
            socket = connectBT(address);
            tries -= 1;
            if (socket == null) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while ((socket == null) && (tries > 0));
        if (socket == null) {
            return -1;
        }

        try {
            out = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
        try {
            out.write(new byte[] {0x1B, 0x40});
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            out.write(new byte[] {0x1B, 0x33, (byte)0x0});
        } catch (IOException e) {
            e.printStackTrace();
        }

        int k = 0;
        while(k < data.length) {
            int heightToWrite = rowsToWrite;
            if (imageHeight < rowsToWrite) {
                heightToWrite = imageHeight;
            }
            // Each output byte packs eight alpha bytes, so a block holds heightToWrite*rowBytes/8
            // bytes after the 8-byte header. For 4095 rows of 832 bytes that is 425880 + 8.
            final int bytesToWrite = heightToWrite*rowBytes/8 + kRasterHeader;
            byte[] dataOut = new byte[ bytesToWrite ];
            dataOut[0] = 0x1D;
            dataOut[1] = 0x76;
            dataOut[2] = 0x30;
            dataOut[3] = 0x0;
            // Bytes 4 and 5 carry the bytes per row, and bytes 6 and 7 the block height, low byte
            // first, so 4095 gives 0xFF then 0x0F.
            dataOut[4] = (byte)(rowBytes/8);
            dataOut[5] = 0x0;
            dataOut[6] = (byte)(heightToWrite&0xFF);
            dataOut[7] = (byte)((heightToWrite>>8)&0xFF);
            for (int l = kRasterHeader; (l < dataOut.length) && (k < data.length); ++l) {
                for(byte b = 0; b < 8 && k < data.length; ++b) {
                    // Alpha bytes are consumed in order across rows, and the first of each group
                    // of eight lands in the top bit.
                    dataOut[l] |= ((byte)((data[k++] & 0xFF) > 0 ? 1:0)) << (7-b);
                }
            }
            try {
                out.write(dataOut);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // For a 5000-row image, the first pass sends 4095 rows and the second the remaining
            // 905. The loop ends when k has consumed all data, not on imageHeight.
            imageHeight -= rowsToWrite;
        }

        try {
            out.write((byte) 0x0A);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try{
            out.close();
            socket.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
        // Write, flush and close failures are only printed, so 0 means the socket opened, not that
        // the page printed.
        return 0;
    }
}
