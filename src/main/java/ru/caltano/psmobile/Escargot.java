/*
 * Decodes a streamed electrocardiograph byte protocol received over Bluetooth into twelve float
 * curves and hands them out in fixed-size batches. onDataReceived rebuilds frames across arbitrary
 * chunk boundaries using shared cursor fields (frameLeft, packetFramesLeft, frameBufferPos,
 * incSubFrameTorn), then passes each complete frame to a decoder. An absolute frame sets all eight
 * raw channel accumulators and announces how many frames follow in its packet. Each incremental
 * frame then adds deltas or replaces values, and every absolute or incremental frame calls Sample
 * to append one column to curveBuffer. StartMeasuring must run before data arrives because it
 * allocates the buffers and only then registers this object as the wrapper's data listener;
 * connection, address and parceling are delegated to a BluetoothWrapper.
 */
package ru.caltano.psmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

public class Escargot implements BluetoothWrapper.DataListener, BaseECGBluetoothDevice, BluetoothWrapper.ConnectedReceiver {

    /**
     * bit24 marks bit 23, the sign of a 24-bit field, and bit15 the sign of a 16-bit field; both
     * are tested before a field is widened to int.
     */
    private static final int bit24 = 0x800000;
    private static final int bit15 = 0x8000;
    private static final int bit13 = 0x2000;

    /**
     * ORed into a 24-bit value whose sign bit is set to fill the top byte: 0xFFFFFE becomes
     * 0xFFFFFFFE, which is -2.
     */
    private static int wideSign24 = 0xff000000;
    /**
     * Fills bits 16 to 31 for a negative 16-bit delta: 0xFFFE becomes 0xFFFFFFFE, which is -2.
     */
    private static final int wideSign15 = 0xffff0000;
    private static int wideSign13 = 0xffffe000;

    /**
     * Multiplier applied in Sample to every raw channel count; changing it rescales all twelve
     * curves alike, since the derived rows are linear in the scaled values.
     */
    static final float discrete = 7.947287e-08F;

    /**
     * Prefix a discovered device name must start with to pass filterDiscoveredDevice.
     */
    private static final String btName = "";

    /**
     * Running raw channel values in device counts, set outright by absolute frames and 3-byte
     * incremental fields, adjusted by 1- and 2-byte deltas, and read by Sample.
     */
    private int chL, chF, chC1, chC2, chC3, chC4, chC5, chC6, chBreath;

    /**
     * Set after the 19th, 39th, ... incremental frame of a packet so the next two bytes are copied
     * into frameBuffer and then dropped without decoding or counting toward packetFramesLeft.
     */
    boolean breathInBuffer = false;

    /**
     * Electrode-off flags from the latest absolute frame; each set bit makes ZeroOutDisconnected
     * clear one channel before every sample.
     */
    private byte disconnects;
    /**
     * Bytes still to copy before the frame in frameBuffer is complete; stays non-zero across calls
     * when a frame is split between chunks.
     */
    private int frameLeft;
    /**
     * -1 after an absolute-frame type byte, -2 for a standalone 0x26 or 0x29 frame, a positive
     * count of frames left in the packet where 1 is the two-byte trailer; at 0 or below with
     * frameLeft 0 the next marker must be searched for.
     */
    int packetFramesLeft = -1;
    /**
     * True when a chunk ended on the first header byte of an incremental frame; that byte waits in
     * frameBuffer[0] until the next chunk brings the second.
     */
    private boolean incSubFrameTorn = false;
    /**
     * Holds the frame being assembled, starting with its type byte or header; allocated in
     * StartMeasuring and grown only for long 0x29 frames.
     */
    private byte[] frameBuffer;

    /**
     * Twelve rows of curveBufferTicks floats; column curveBufferPos is the next one written.
     */
    private float[][] curveBuffer;
    /**
     * totalTicks counts every sample since construction and paces the periodic command in Sample.
     */
    private int frameBufferPos, curveBufferPos, curveBufferTicks, totalTicks;
    /**
     * Becomes 1 after an absolute frame and grows by one per incremental frame; a multiple of 20
     * triggers the two-byte skip.
     */
    int frameNumber = -1;

    private BluetoothWrapper bluetooth;

    private OnConnectCompleteListener connectListener;

    @Override
    public void setConnectCompleteListener(OnConnectCompleteListener value) {
        connectListener = value;
    }

    /**
     * Every constructor calls this first, so the wrapper, its PIN and this object as connection
     * receiver are in place before any other member touches bluetooth.
     */
    private void initBluetooth() {
        bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        // Must match the value getPin returns.
        bluetooth.setPin("1234");
        bluetooth.setConnectedReceiver(this);
    }

    public Escargot() {
        initBluetooth();
    }

    public Escargot(String address) {
        initBluetooth();
        bluetooth.setAddress(address);
    }

    /**
     * Deactivates the current wrapper and swaps in a fresh one on the default adapter,
     * re-registering for connection callbacks; the address and data listener given to the old
     * wrapper are not carried over here, so setAddress and StartMeasuring have to register them
     * again.
     */
    public void UpdateDevice() {
        bluetooth.setActive(false);
        bluetooth = null;
        bluetooth = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setConnectedReceiver(this);
    }

    @Override
    public boolean getActive() {
        return bluetooth.getActive();
    }

    @Override
    public void setActive(boolean value) {
        bluetooth.setActive(value);
    }

    public boolean getConnected() throws Exception {
        return bluetooth.getConnected();
    }

    /**
     * Depends on the wrapper already holding a device; writeToParcel, getName and getTitle rely on
     * the same.
     */
    @Override
    public String getAddress() {
        return bluetooth.getDevice().getAddress();
    }

    @Override
    public void setAddress(String value) {
        bluetooth.setAddress(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds the device from a parcel holding only the address written by writeToParcel; decoder
     * state and buffers start empty, so StartMeasuring is needed again.
     */
    public Escargot(Parcel in) {
        initBluetooth();
        bluetooth.setAddress(in.readString());
    }

    /**
     * Writes only the address; the read in Escargot(Parcel) must stay in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
    }

    public static final Parcelable.Creator<Escargot> CREATOR = new Parcelable.Creator<Escargot>() {

        @Override
        public Escargot[] newArray(int size) {
            return new Escargot[size];
        }

        @Override
        public Escargot createFromParcel(Parcel source) {
            return new Escargot(source);
        }
    };

    /**
     * Consumes one chunk of the stream, which may start or end anywhere inside a frame. The outer
     * loop finds a frame start when nothing is pending; the inner loop copies bytes until
     * frameLeft reaches zero, decodes, and keeps going without a marker search while the packet
     * still has frames left.
     */
    @Override
    public void onDataReceived(byte[] buffer) {
        int i = 0;
        byte b = 0;
        boolean merge = false;

        while (i < buffer.length) {
            // A marker is searched for only when no packet is in progress and no partial frame is
            // pending; otherwise the chunk continues the previous frame.
            if ((packetFramesLeft <= 0) && (frameLeft == 0)) {
                // skip to the frame start marker
                for (; ; i++) {
                    if ((i >= buffer.length) || (buffer[i] == -64))
                        break;
                }
                // Step past the marker; i now sits on the type byte, which is not skipped, so it
                // is copied as frameBuffer[0] and the lengths below include it. With no marker
                // found, i ends past the chunk and the loop stops.
                i++;
                if (i < buffer.length) {
                    // The type byte picks the length: 0x24 opens a packet with a 34-byte absolute
                    // frame, 0x26 is a 7-byte battery frame, and 0x29 a 9-byte header whose body
                    // length is read once it is complete. Any other type leaves frameLeft at zero.
                    switch (buffer[i]) {
                        case 0x24:
                            frameLeft = 34;
                            packetFramesLeft = -1;
                            break;
                        case 0x26:
                            packetFramesLeft = -2;
                            frameLeft = 7;
                            break;
                        case 0x29:
                            packetFramesLeft = -2;
                            frameLeft = 9;
                            break;
                    }
                }
            }
            // False when no marker was found or the marker was the last byte of the chunk.
            if ((i < buffer.length)) {

                // Runs once for a standalone frame and repeatedly while a packet has frames left,
                // so frames inside a packet follow each other without markers.
                do {
                    // Start of a new frame inside a packet: its length must be worked out before
                    // copying.
                    if (frameLeft == 0 && packetFramesLeft > 0) {
                        // The last frame of a packet is a fixed two-byte trailer with no header.
                        if (packetFramesLeft == 1) {
                            frameLeft = 2;
                        } else {

                            // Resume a header split across chunks: the first byte is already in
                            // frameBuffer[0], so copying restarts at position 1 and buffer[i] is
                            // the second header byte.
                            if (incSubFrameTorn) {
                                b = frameBuffer[0];
                                merge = true;
                                frameBufferPos = 1;
                                incSubFrameTorn = false;
                            } else {
                                // Both header bytes are in this chunk; they stay in buffer and are
                                // copied with the body below.
                                if (i < buffer.length - 1) {
                                    b = buffer[i];
                                    merge = false;
                                } else {
                                    // Only one header byte remains: keep it, step past it and
                                    // leave the loop, since the length is unknown until the second
                                    // byte arrives.
                                    frameBuffer[0] = buffer[i];
                                    incSubFrameTorn = true;
                                    i++;

                                    break;
                                }
                            }

                            // The header is little-endian with the first byte as the low half; b
                            // already holds it, so the second byte is buffer[i] when merging and
                            // buffer[i + 1] otherwise.
                            int bitfield = ((merge ? buffer[i] : buffer[i + 1]) & 0x000000ff) << 8
                                    | (b & 0x000000ff);

                            // frame length: two header bytes plus the byte counts of all 2-bit size fields
                            int mask = 3;
                            // cnt fits in a byte: at most 8 × 3 + 2 = 26.
                            byte cnt = 0;
                            // Example: header bytes 0x05, 0x00 give bitfield 0x0005; fields 0 and
                            // 1 hold 1 each and the rest 0, so cnt = 2 + 2 = 4 bytes in all.
                            for (int n = 0; n < 8; n++) {
                                byte val = (byte) ((bitfield & mask) >> (2 * n));
                                cnt += val;
                                mask <<= 2;
                            }
                            cnt += 2;

                            // Subtract bytes already stored: 1 when the first header byte came
                            // from the previous chunk, 0 otherwise.
                            frameLeft = cnt - frameBufferPos;
                        }
                    }
                    // Copy as much of the frame as this chunk holds; the rest is picked up on the
                    // next call because frameLeft and frameBufferPos persist.
                    int copyLen = frameLeft;
                    if (i + copyLen > buffer.length)
                        copyLen = buffer.length - i;
                    System.arraycopy(buffer, i, frameBuffer, frameBufferPos, copyLen);
                    frameBufferPos += copyLen;
                    i += copyLen;
                    frameLeft -= copyLen;

                    // Stays true except for a 0x29 header, whose body must be appended after it
                    // instead of restarting at position 0.
                    boolean callDecode = true;
                    if (frameLeft == 0) {
                        // The two skipped bytes are discarded, and packetFramesLeft is not
                        // decremented for them.
                        if (breathInBuffer) {
                            breathInBuffer = false;
                        } else if (packetFramesLeft == -1) {
                            // Byte 9 of the absolute frame counts the frames that follow, trailer
                            // included: 3 means two incremental frames and then the trailer. A
                            // count of 0 ends the packet at once and the next marker is searched
                            // for.
                            packetFramesLeft = DecodeAbsFrame();
                            frameNumber = 1;
                        } else if (packetFramesLeft > 0) {
                            if (packetFramesLeft == 1) {
                                // Packet trailer: its two bytes sit in frameBuffer[0] and
                                // frameBuffer[1].
                                CheckCRC16();
                            } else {
                                DecodeIncFrame();

                                frameNumber++;
                                // frameNumber starts at 1, so this fires after the 19th, 39th, ...
                                // incremental frame; a non-zero frameLeft makes the next pass copy
                                // two bytes without parsing a header.
                                if (frameNumber % 20 == 0) {
                                    frameLeft = 2;
                                    breathInBuffer = true;
                                }

                            }
                            // Counts the frame just finished; at 1 the next frame is the trailer,
                            // at 0 the inner loop exits and a marker is needed again.
                            packetFramesLeft--;
                        } else if (packetFramesLeft == -2) {
                            // frameBuffer[0] is the type byte copied from the stream.
                            switch (frameBuffer[0]) {
                                case 0x26:
                                    DecodeBatteryFrame();
                                    break;

                                case 0x29:
                                    // First pass for 0x29, when only the 9-byte header is in:
                                    // bytes 7 and 8 are a little-endian count of two-byte units
                                    // still to read, so 0x10, 0x00 means 32 more bytes and a
                                    // 41-byte frame. The pass after the body arrives goes to
                                    // DecodePacemaker.
                                    if (frameBufferPos == 9) {
                                        frameLeft = ((frameBuffer[7] & 0x000000ff) | ((frameBuffer[8] & 0x000000ff) << 8));
                                        frameLeft *= 2;
                                        // Grow the buffer so the body fits; the larger array is
                                        // kept for later frames.
                                        if (frameBufferPos + frameLeft > frameBuffer.length) {
                                            frameBuffer = Arrays.copyOf(frameBuffer, frameBufferPos + frameLeft);
                                        }
                                        // Keep frameBufferPos at 9 so the body lands right after
                                        // the header.
                                        callDecode = false;
                                    } else {
                                        DecodePacemaker();
                                    }
                                    break;

                            }
                        }

                        // The next frame is written from the start of the buffer.
                        if (callDecode)
                            frameBufferPos = 0;
                    }
                } while ((i < buffer.length) && (packetFramesLeft > 0));
            }
        }
    }

    /**
     * Receives the battery level parsed from a 0x26 frame.
     */
    public interface BatteryStatusListener {
        public void onBatteryStatus(int batteryValue);
    }

    BatteryStatusListener batteryStatusListener;

    public void setBatteryStatusListener(BatteryStatusListener value) {
        batteryStatusListener = value;
    }

    /**
     * Bytes 1 to 4 of a battery frame carry the level as ASCII: " 85%" becomes " 85 ", then "85",
     * giving 85. With a listener set, text that is not a whole number makes Integer.parseInt throw
     * NumberFormatException out of onDataReceived; without one, the text is not parsed.
     */
    private void DecodeBatteryFrame() {
        String s = EncodingUtils.getAsciiString(frameBuffer, 1, 4);

        s = s.replace('%', ' ').trim();

        if (batteryStatusListener != null)
            batteryStatusListener.onBatteryStatus(Integer.parseInt(s));

    }

    /**
     * The bit order is not the channel order: 0x80 F, 0x40 L, 0x20 C1, 0x10 C6, 0x08 C2, 0x04 C3,
     * 0x02 C5, 0x01 C4. The accumulators themselves are cleared, so later 1- and 2-byte deltas for
     * that channel build on zero.
     */
    private void ZeroOutDisconnected() {
        if ((disconnects & 0x80) == 0x80) {
            chF = 0;
        }
        if ((disconnects & 0x40) == 0x40) {
            chL = 0;
        }
        if ((disconnects & 0x20) == 0x20) {
            chC1 = 0;
        }
        if ((disconnects & 0x10) == 0x10) {
            chC6 = 0;
        }
        if ((disconnects & 0x8) == 0x8) {
            chC2 = 0;
        }
        if ((disconnects & 0x4) == 0x4) {
            chC3 = 0;
        }
        if ((disconnects & 0x2) == 0x2) {
            chC5 = 0;
        }
        if ((disconnects & 0x1) == 0x1) {
            chC4 = 0;
        }
    }

    /**
     * Reads eight 24-bit little-endian signed values at bytes 10 to 33 in the order L, F, C1 to
     * C6, emits one sample and returns how many packet frames follow.
     */
    private int DecodeAbsFrame() {
        // The flags take the high nibble of byte 3 and the low nibble of byte 4: bytes 0xA5 and
        // 0x3C give 0xAC.
        disconnects = (byte) ((frameBuffer[3] & 0xf0) | (frameBuffer[4] & 0x0f));
        // Example: bytes 0xFF 0xFF 0xFF read as 0xFFFFFF; bit 23 is set, so widening gives -1.
        chL = (frameBuffer[10] & 0x000000ff) + ((frameBuffer[11] & 0x000000ff) << 8) + ((frameBuffer[12] & 0x000000ff) << 16);
        if ((chL & 0x800000) == 0x800000) {
            chL |= wideSign24;
        }
        chF = (frameBuffer[13] & 0x000000ff) + ((frameBuffer[14] & 0x000000ff) << 8) + ((frameBuffer[15] & 0x000000ff) << 16);
        if ((chF & 0x800000) == 0x800000) {
            chF |= wideSign24;
        }
        chC1 = (frameBuffer[16] & 0x000000ff) + ((frameBuffer[17] & 0x000000ff) << 8) + ((frameBuffer[18] & 0x000000ff) << 16);
        if ((chC1 & 0x800000) == 0x800000) {
            chC1 |= wideSign24;
        }
        chC2 = (frameBuffer[19] & 0x000000ff) + ((frameBuffer[20] & 0x000000ff) << 8) + ((frameBuffer[21] & 0x000000ff) << 16);
        if ((chC2 & 0x800000) == 0x800000) {
            chC2 |= wideSign24;
        }
        chC3 = (frameBuffer[22] & 0x000000ff) + ((frameBuffer[23] & 0x000000ff) << 8) + ((frameBuffer[24] & 0x000000ff) << 16);
        if ((chC3 & 0x800000) == 0x800000) {
            chC3 |= wideSign24;
        }
        chC4 = (frameBuffer[25] & 0x000000ff) + ((frameBuffer[26] & 0x000000ff) << 8) + ((frameBuffer[27] & 0x000000ff) << 16);
        if ((chC4 & 0x800000) == 0x800000) {
            chC4 |= wideSign24;
        }
        chC5 = (frameBuffer[28] & 0x000000ff) + ((frameBuffer[29] & 0x000000ff) << 8) + ((frameBuffer[30] & 0x000000ff) << 16);
        if ((chC5 & 0x800000) == 0x800000) {
            chC5 |= wideSign24;
        }
        chC6 = (frameBuffer[31] & 0x000000ff) + ((frameBuffer[32] & 0x000000ff) << 8) + ((frameBuffer[33] & 0x000000ff) << 16);
        if ((chC6 & 0x800000) == 0x800000) {
            chC6 |= wideSign24;
        }

        // Runs after the flags above are stored, so ZeroOutDisconnected inside Sample already
        // applies them to this frame.
        Sample();

        // Masked so the count is 0 to 255 rather than a negative byte.
        return frameBuffer[9] & 0x000000ff;
    }

    private void DecodePacemaker() {
    }

    private void CheckCRC16() {

    }

    /**
     * The header's 2-bit fields, from the high bits down, belong to L, F, C1, C2, C3, C4, C5, C6,
     * and the payload after the two header bytes holds their values in that order while i walks
     * through it. Size 0 leaves a channel unchanged, 1 adds a signed byte, 2 adds a signed 16-bit
     * little-endian delta and 3 replaces the value with a 24-bit one.
     */
    private void DecodeIncFrame() {
        // The same header word onDataReceived used to size this frame, so the bytes consumed here
        // match the length copied there.
        int j = (frameBuffer[1] & 0x000000ff) << 8
                | (frameBuffer[0] & 0x000000ff);
        int i = 2, k, n;

        // Example: header 0x4005 gives L one byte at index 2, then C5 and C6 one byte each at 3
        // and 4, for a 5-byte frame.
        n = (j & 0xc000) >> 14;
        switch (n) {

            case 0:
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];

                // k holds frameBuffer[i] unmasked, so the byte keeps its sign: 0xFF is a delta of
                // -1.
                chL += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                // Example: bytes 0xFE 0xFF give 0xFFFE; bit 15 is set, so k becomes -2 and L drops
                // by 2.
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chL += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                // Three bytes carry a full value, so it replaces L rather than adding to it, as an
                // absolute frame would.
                chL = k;

                i += 3;
                break;

        }

        // The other seven fields repeat the same three encodings for F and C1 to C6, each two bits
        // lower.
        n = (j & 0x00003000) >> 12;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:

                // frameBuffer => 1 байт
                k = frameBuffer[i];

                chF += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chF += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chF = k;
                i += 3;
                break;

        }

        n = (j & 0x00000C00) >> 10;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];
                chC1 += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chC1 += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chC1 = k;
                i += 3;
                break;

        }

        n = (j & 0x00000300) >> 8;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];
                chC2 += k;
                ;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chC2 += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chC2 = k;

                i += 3;
                break;

        }

        n = (j & 0x000000C0) >> 6;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];
                chC3 += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chC3 += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chC3 = k;
                i += 3;
                break;

        }

        n = (j & 0x00000030) >> 4;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];
                chC4 += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chC4 += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chC4 = k;
                i += 3;
                break;

        }

        n = (j & 0x0000000C) >> 2;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];
                chC5 += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chC5 += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chC5 = k;
                i += 3;
                break;

        }

        n = (j & 0x00000003) >> 0;
        switch (n) {
            case 0:
                i += 0;
                break;

            case 1:
                // frameBuffer => 1 байт
                k = frameBuffer[i];
                chC6 += k;
                i += 1;
                break;

            case 2:
                // frameBuffer => 2-е байта
                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8);
                if ((k & bit15) == bit15) {
                    k |= wideSign15;
                }

                chC6 += k;
                i += 2;

                break;

            case 3:
                // frameBuffer => 3-е байта

                k = (frameBuffer[i] & 0x000000ff)
                        + ((frameBuffer[i + 1] & 0x000000ff) << 8)
                        + ((frameBuffer[i + 2] & 0x000000ff) << 16);
                if ((k & bit24) == bit24) {
                    k |= wideSign24;
                }

                chC6 = k;

                break;

        }
        // One sample per incremental frame, taken after all eight channels are updated.
        Sample();

    }

    private void DecodeMissedFrame() {
        int j = (frameBuffer[1] & 0x0000007f)
                | ((frameBuffer[2] & 0x0000007f) << 7);
        int i = (frameBuffer[0] & 0x00000003);

        j = i << 14 | j;

        for (i = 0; i < j; i++)
            Sample();

    }

    /**
     * Appends one column to curveBuffer from the current raw values and hands the batch out when
     * it is full.
     */
    private void Sample() {
        float medianValue;
        // Runs first so a disconnected electrode also contributes zero to the derived rows.
        ZeroOutDisconnected();

        curveBuffer[0][curveBufferPos] = discrete * chL;
        curveBuffer[1][curveBufferPos] = discrete * chF;
        // Rows 2 to 5 combine the scaled L and F. With 1.0 and 0.4: row 2 = 0.4 - 1.0 = -0.6, row
        // 3 = -(1.4)/2 = -0.7, row 4 = 1.0 - 0.2 = 0.8, row 5 = 0.4 - 0.5 = -0.1.
        curveBuffer[2][curveBufferPos] = curveBuffer[1][curveBufferPos]
                - curveBuffer[0][curveBufferPos];
        curveBuffer[3][curveBufferPos] = -(curveBuffer[0][curveBufferPos] + curveBuffer[1][curveBufferPos]) / 2.0F;
        curveBuffer[4][curveBufferPos] = curveBuffer[0][curveBufferPos]
                - curveBuffer[1][curveBufferPos] / 2.0F;
        curveBuffer[5][curveBufferPos] = curveBuffer[1][curveBufferPos]
                - curveBuffer[0][curveBufferPos] / 2.0F;

        // The six C rows are taken relative to (L + F) / 3; with the values above that is about
        // 0.4667, subtracted from each scaled C channel.
        medianValue = (curveBuffer[0][curveBufferPos] + curveBuffer[1][curveBufferPos]) / 3.0f;
        curveBuffer[6][curveBufferPos] = discrete * chC1 - medianValue;
        curveBuffer[7][curveBufferPos] = discrete * chC2 - medianValue;
        curveBuffer[8][curveBufferPos] = discrete * chC3 - medianValue;
        curveBuffer[9][curveBufferPos] = discrete * chC4 - medianValue;
        curveBuffer[10][curveBufferPos] = discrete * chC5 - medianValue;
        curveBuffer[11][curveBufferPos] = discrete * chC6 - medianValue;
        curveBufferPos++;

        totalTicks++;
        // A full batch goes to the receiver and writing restarts at column 0 of the same arrays,
        // so a receiver that keeps the data must copy it before the next batch fills.
        if (curveBufferPos == curveBufferTicks) {
            if (dataReceiver != null)
                dataReceiver.onDataDecoded(curveBuffer);
            curveBufferPos = 0;
        }
        // Every 500th sample sends a raw command through the wrapper; StartMeasuring does not
        // reset totalTicks, so the count carries over between sessions.
        if((totalTicks % 500) == 0) {
            bluetooth.sendRawCommand(new byte[]{});
        }
    }

    /**
     * Receiver of full curve batches; while null, batches are dropped.
     */
    protected DecodedDataReceiver dataReceiver;

    @Override
    public void setDataReceiver(DecodedDataReceiver value) {
        dataReceiver = value;
    }

    /**
     * Allocates buffers before setDataListener so onDataReceived never runs on unallocated
     * buffers, then sends two raw commands 100 ms apart, blocking the calling thread for that
     * pause.
     */
    @Override
    public void StartMeasuring() {
        Log.d("PSMOB","Escargot.StartMeasuring");
        frameBuffer = new byte[1024];
        frameBufferPos = 0;

        // Drops any partial frame left from an earlier session.
        frameLeft = 0;

        curveBuffer = new float[12][];

        // 16 columns per batch, so the receiver is called once every 16 samples.
        curveBufferTicks = 16;
        for (int i = 0; i < 12; i++) {
            curveBuffer[i] = new float[curveBufferTicks];
        }

        bluetooth.setDataListener(this);

        bluetooth.sendRawCommand(new byte[]{});
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt only prints the stack trace; the second command is still sent.
            e.printStackTrace();
        }

        bluetooth.sendRawCommand(new byte[]{});

        Log.d("PSMOB","Escargot.StartMeasuring — command sent");
    }

    /**
     * Detaches the listener first, so bytes arriving after the command are not decoded.
     */
    @Override
    public void StopMeasuring() {
        bluetooth.setDataListener(null);
        bluetooth.sendRawCommand(new byte[]{});
    }

    public void RequestBattery() {
    }

    public void SendCommand(String command) {
        bluetooth.sendCommand(command);
    }

    /**
     * The same value initBluetooth gives the wrapper; keep the two in step.
     */
    @Override
    public String getPin() {
        return "1234";
    }

    /**
     * Equals the number of curveBuffer rows that Sample fills.
     */
    @Override
    public int getChannelsCount() {
        return 12;
    }

    /**
     * Runs discovery on a separate, temporary wrapper and passes one throwaway Escargot as the
     * only entry of the device array handed to findDevices.
     */
    public static void FindDevices(Context context, BluetoothAdapter ba, BluetoothWrapper.BluetoothDiscoveryFinishedReceiver r) {
        BluetoothWrapper wrapper = new BluetoothWrapper(ba);
        wrapper.setDiscoveryReceiver(r);
        Escargot v[] = {new Escargot()};
        wrapper.findDevices(context, v);
    }

    @Override
    public String getName() {
        return bluetooth.getDevice().getName();
    }

    /**
     * Forwards the wrapper's result with this object as the device; the device argument is not
     * used.
     */
    @Override
    public void onConnected(BluetoothDevice device, boolean success, int errorCode) {
        if (connectListener != null)
            connectListener.onConnectComplete(this, success, errorCode);
    }

    /**
     * Null names are rejected; otherwise a name passes only when it starts with btName.
     */
    @Override
    public boolean filterDiscoveredDevice(String name) {
        if (name == null)
            return false;
        return name.startsWith(btName);
    }

    /**
     * Localised device label followed by the serial number taken from the Bluetooth name, so
     * getDevice must already return a device.
     */
    @Override
    public String getTitle() {
        return PSApplication.getAppContext().getString(R.string.devname_escargot) + " " + getSerialNumber();
    }

    /**
     * Builds a new Escargot bound to the given address, with its own wrapper.
     */
    @Override
    public BaseBluetoothDevice createDevice(String deviceAddress) {
        return new Escargot(deviceAddress);
    }

    /**
     * Returns an empty string when the pattern finds no match in the device name.
     */
    @Override
    public String getSerialNumber() {
        String sn = "";
        Pattern p = Pattern.compile("");
        Matcher m = p.matcher(getName());
        if (m.find())
            sn = m.group(1);
        return sn;
    }

    @Override
    public String getBatteryValue() {
        return "";
    }
}
