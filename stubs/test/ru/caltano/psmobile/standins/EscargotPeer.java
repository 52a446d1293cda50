package ru.caltano.psmobile.standins;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for an Escargot recorder on an RFCOMM link. Once connected it streams packets of 25
 * samples at 250 samples a second: after the sync byte 0xC0 an absolute frame ('$', 24-bit
 * channels, the packet's frame count in byte 9), then incremental frames (a 2-bit width per
 * channel, lead L as a 16-bit delta, the others unchanged), two breath bytes after every twentieth
 * frame and two check bytes. Lead L carries the counts it was given; the other channels stay at
 * zero.
 */
public class EscargotPeer extends SerialDevicePeer {

    static final int FRAMES_PER_PACKET = 25;

    public EscargotPeer(BluetoothSocket socket, int[] leadL) {
        super(socket);
        Thread streamer = new Thread(() -> {
            try {
                for (int first = 0; first + FRAMES_PER_PACKET <= leadL.length; first += FRAMES_PER_PACKET) {
                    send(packet(leadL, first));
                    pace(FRAMES_PER_PACKET, 250);
                }
            } catch (IOException e) {
                // the app closed the link
            }
        }, "EscargotPeer");
        streamer.setDaemon(true);
        streamer.start();
    }

    @Override
    protected void received(int b) {
        // the start and stop commands carry nothing the stand-in needs
    }

    private static byte[] packet(int[] leadL, int first) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        byte[] absolute = new byte[34];
        absolute[0] = '$';
        absolute[9] = FRAMES_PER_PACKET;
        absolute[10] = (byte) leadL[first];
        absolute[11] = (byte) (leadL[first] >> 8);
        absolute[12] = (byte) (leadL[first] >> 16);
        p.write(0xC0);
        p.write(absolute, 0, absolute.length);
        for (int s = first + 1; s < first + FRAMES_PER_PACKET; s++) {
            int delta = leadL[s] - leadL[s - 1];
            p.write(0x00);
            p.write(0x80);
            p.write(delta);
            p.write(delta >> 8);
            if ((s - first + 1) % 20 == 0) {
                p.write(0);
                p.write(0);
            }
        }
        p.write(0);
        p.write(0);
        return p.toByteArray();
    }
}
