package ru.caltano.psmobile.standins;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import zephyr.android.BioHarnessBT.BTComms;
import zephyr.android.BioHarnessBT.ECGPacketInfo;
import zephyr.android.BioHarnessBT.ZephyrProtocol;

/**
 * Stand-in for a BioHarness 3 strap on the far end of the SDK's link. Once the app enables ECG
 * packets it streams the 10-bit samples it was given, 63 to an ECG waveform packet (0x22), at
 * 250 samples a second, framed as the link frames every message.
 */
public class BioHarnessPeer extends SerialDevicePeer {

    public static final int MSG_ECG_WAVEFORM = 0x22;

    private final int[] samples;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public BioHarnessPeer(BluetoothSocket socket, int[] samples) {
        super(socket);
        this.samples = samples;
    }

    @Override
    protected void received(int b) throws IOException {
        if (frame.size() == 0 && b != BTComms.STX)
            return;
        frame.write(b);
        byte[] f = frame.toByteArray();
        if (f.length < 3 || f.length < (f[2] & 0xFF) + 5)
            return;
        frame.reset();
        if (f[1] == ZephyrProtocol.MSG_ECG_ENABLE && f[3] == 1)
            stream();
    }

    private void stream() throws IOException {
        byte sequence = 0;
        for (int first = 0; first + ECGPacketInfo.SAMPLES_COUNT <= samples.length; first += ECGPacketInfo.SAMPLES_COUNT) {
            byte[] payload = new byte[ECGPacketInfo.SAMPLES_OFFSET + 79];
            payload[0] = sequence++;
            for (int i = 0; i < ECGPacketInfo.SAMPLES_COUNT; i++) {
                int bit = i * 10;
                int index = ECGPacketInfo.SAMPLES_OFFSET + bit / 8;
                int pair = (samples[first + i] & 0x3FF) << (bit % 8);
                payload[index] |= (byte) pair;
                payload[index + 1] |= (byte) (pair >> 8);
            }
            pace(ECGPacketInfo.SAMPLES_COUNT, 250);
            send(BTComms.frame(MSG_ECG_WAVEFORM, payload));
        }
    }
}
