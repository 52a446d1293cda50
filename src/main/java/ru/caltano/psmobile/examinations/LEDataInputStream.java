package ru.caltano.psmobile.examinations;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian numbers of a .ps8 file.
 */
public class LEDataInputStream extends FilterInputStream {

    private final DataInputStream in;
    private final byte[] buffer = new byte[8];

    public LEDataInputStream(InputStream in) {
        super(in);
        this.in = new DataInputStream(in);
    }

    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public short readShort() throws IOException {
        return (short) readLittleEndian(2);
    }

    public int readInt() throws IOException {
        return (int) readLittleEndian(4);
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLittleEndian(8));
    }

    private long readLittleEndian(int size) throws IOException {
        in.readFully(buffer, 0, size);
        long value = 0;
        for (int i = size - 1; i >= 0; i--)
            value = (value << 8) | (buffer[i] & 0xFF);
        return value;
    }
}
