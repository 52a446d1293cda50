/*
 * Sends one client-mode packet to a public pool server with the local send time in its transmit
 * field. It then estimates the clock offset from the server's receive and transmit stamps and the
 * local time the reply arrived. The helpers convert between Java milliseconds since 1970 and NTP
 * timestamps: 32 bits of seconds since 1900, then a 32-bit binary fraction.
 */
package ru.caltano.psmobile.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an SNTP server (RFC 4330) for its time and compares it with this device's clock.
 */
public class SntpClient {

    private static final String NTP_HOST = "pool.ntp.org";
    private static final int NTP_PORT = 123;
    private static final int TIMEOUT_MS = 5000;
    // seconds from 1900-01-01 (NTP era 0) to 1970-01-01
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    /**
     * Returns how many seconds this clock is off the server's, in either direction.
     */
    public static double getLocalOffset() throws IOException {
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress address = InetAddress.getByName(NTP_HOST);
            long requestTime = System.currentTimeMillis();
            // The local send time goes into the transmit field at byte 40; the server copies it
            // into its originate field.
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            // The reply lands in the request buffer; requestTime is kept locally, so the echoed
            // originate stamp is never read.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Applies ((T2 - T1) + (T3 - T4)) / 2. If the server is 1000 ms ahead and each leg
            // takes 50 ms, T1 = 0, T2 = T3 = 1050 and T4 = 100, so (1050 + 950) / 2 = 1000 ms.
            double offsetMs = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2.0;
            // The sign is dropped, so callers learn only how large the skew is, in seconds, not
            // which clock is ahead.
            return Math.abs(offsetMs) / 1000.0;
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0, fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xFF);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xFF);
        }
        // Moves the epoch from 1900 to 1970 and scales the fraction from units of 2^-32 s to
        // milliseconds: fraction 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + OFFSET_1900_TO_1970;
        // Maps the millisecond remainder onto 2^32 fraction units: 500 ms gives 0x80000000.
        long fraction = (time % 1000) * 0x100000000L / 1000;
        // Fills bytes 3 down to 0 while taking the low byte each time, so both fields end up
        // big-endian, as NTP lays them out.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
