package ru.caltano.psmobile.BTDevices.ECG;

/**
 * CRC-16 of Triwix frames (polynomial 0x8005 bit-reversed as 0xA001, initial value 0xFFFF). Frames
 * carry it low byte first.
 */
public class TriwixCrcCalculator {

    /**
     * Returns the 16-bit CRC of length bytes from offset as a short, so it compares equal to the
     * two CRC bytes read back as a short.
     */
    public static short CalculateCrc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return (short) crc;
    }
}
