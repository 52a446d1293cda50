/*
 * Implements DataOutput over a wrapped stream and writes every multi-byte value least significant
 * byte first. Floats and doubles go out as their raw IEEE bit patterns through writeInt and
 * writeLong, so LEDataInputStream reads them back with the same byte order.
 */
package ru.caltano.psmobile.examinations;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers little-endian, as a .ps8 file holds them.
 */
public class LEDataOutputStream extends FilterOutputStream implements DataOutput {

    public LEDataOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Hands the whole range to the wrapped stream; FilterOutputStream's inherited version would
     * write it one byte at a time.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * Emits the low byte first and shifts down eight bits per step. out.write keeps only the low
     * eight bits of its int, so 0x0201 with size 2 goes out as 01 then 02.
     */
    private void writeLittleEndian(long value, int size) throws IOException {
        for (int i = 0; i < size; i++)
            out.write((int) (value >>> (8 * i)));
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    @Override
    public void writeByte(int v) throws IOException {
        out.write(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        writeLittleEndian(v, 2);
    }

    @Override
    public void writeChar(int v) throws IOException {
        writeLittleEndian(v, 2);
    }

    @Override
    public void writeInt(int v) throws IOException {
        writeLittleEndian(v, 4);
    }

    @Override
    public void writeLong(long v) throws IOException {
        writeLittleEndian(v, 8);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Keeps only the low byte of each char, as DataOutput specifies for writeBytes; higher bits
     * are dropped.
     */
    @Override
    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            out.write(s.charAt(i));
    }

    @Override
    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            writeChar(s.charAt(i));
    }

    /**
     * Prefixes the UTF-8 bytes with their count as a two-byte little-endian value, instead of the
     * modified UTF-8 that DataOutputStream writes.
     */
    @Override
    public void writeUTF(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        writeShort(bytes.length);
        out.write(bytes);
    }
}
