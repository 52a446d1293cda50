package ru.caltano.psmobile.standins;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Poly-Spectrum-8/EX recorder. On its start command ("EBX_ON_8000_<rate>") it
 * streams the ADC counts it was given (per sample: L, F, C1..C6) as the device does, at the rate
 * asked for: an absolute frame, then incremental frames of 14-bit deltas, all in 7-bit bytes under
 * a header byte with bit 7 set. Where a delta would not fit, it sends an absolute frame that first
 * repeats the previous sample once (its count byte) and then sets the new values. It answers "EBX_BATT" with a battery frame and stops streaming on "EBX_OFF".
 */
public class PolySpectrum8EXPeer extends SerialDevicePeer {

    private final int[][] counts;
    private final String battery;
    private final StringBuilder command = new StringBuilder();
    private boolean streaming;

    public PolySpectrum8EXPeer(BluetoothSocket socket, int[][] counts, String battery) {
        super(socket);
        this.counts = counts;
        this.battery = battery;
    }

    @Override
    protected void received(int b) throws IOException {
        if (b != '\r') {
            command.append((char) b);
            return;
        }
        String c = command.toString();
        command.setLength(0);
        if (c.startsWith("EBX_ON_") && !streaming)
            stream(Integer.parseInt(c.substring(c.lastIndexOf('_') + 1)));
        else if (c.equals("EBX_BATT"))
            send(batteryFrame());
        else if (c.equals("EBX_OFF"))
            streaming = false;
    }

    private void stream(int rate) throws IOException {
        streaming = true;
        send(absoluteFrame(counts[0]));
        for (int s = 1; s < counts.length && streaming; s++) {
            if (s % 10 == 0)
                pace(10, rate);
            boolean fits = true;
            for (int ch = 0; ch < 8; ch++)
                fits &= Math.abs(counts[s][ch] - counts[s - 1][ch]) < 8192;
            if (!fits) {
                byte[] absolute = absoluteFrame(counts[s]);
                absolute[2] = 1;
                send(absolute);
                continue;
            }
            byte[] frame = new byte[17];
            frame[0] = (byte) 0x90;
            for (int ch = 0; ch < 8; ch++) {
                int delta = counts[s][ch] - counts[s - 1][ch];
                frame[1 + 2 * ch] = (byte) (delta & 0x7F);
                frame[2 + 2 * ch] = (byte) ((delta >> 7) & 0x7F);
            }
            send(frame);
            takeCommands();
        }
        streaming = false;
    }

    private static byte[] absoluteFrame(int[] sample) {
        byte[] frame = new byte[27];
        frame[0] = (byte) 0x80;
        for (int ch = 0; ch < 8; ch++) {
            int v = sample[ch];
            frame[3 + 3 * ch] = (byte) (v & 0x7F);
            frame[4 + 3 * ch] = (byte) ((v >> 7) & 0x7F);
            frame[5 + 3 * ch] = (byte) ((v >> 14) & 0x7F);
        }
        return frame;
    }

    private byte[] batteryFrame() {
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xC0;
        byte[] text = String.format("%-4s", battery).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, frame, 1, 4);
        return frame;
    }
}
