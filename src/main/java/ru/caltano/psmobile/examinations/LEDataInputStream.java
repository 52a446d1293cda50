/*
 * Decodes bytes, shorts, ints and doubles stored least significant byte first. Every read goes
 * through one shared eight-byte scratch buffer.
 */
package ru.caltano.psmobile.examinations;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the little-endian numbers of a .ps8 file. As in DataInputStream, a value cut short by the
 * end of the data throws EOFException.
 */
public class LEDataInputStream extends FilterInputStream {

    private final byte[] buffer = new byte[8];

    public LEDataInputStream(InputStream in) {
        super(in);
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, b.length);
    }

    private void readFully(byte[] b, int length) throws IOException {
        // readNBytes keeps reading until it has length bytes or the stream ends, so a count below
        // length means the data ran out partway through a value.
        if (in.readNBytes(b, 0, length) < length)
            throw new EOFException();
    }

    public byte readByte() throws IOException {
        readFully(buffer, 1);
        return buffer[0];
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

    /**
     * Assembles size bytes from the highest index down, so buffer[0] ends up as the low byte:
     * bytes 01 02 give 0x0201 = 513. The & 0xFF stops negative bytes from sign-extending over the
     * bits already built.
     */
    private long readLittleEndian(int size) throws IOException {
        readFully(buffer, size);
        long value = 0;
        for (int i = size - 1; i >= 0; i--)
            value = (value << 8) | (buffer[i] & 0xFF);
        return value;
    }
}
