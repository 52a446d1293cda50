package zephyr.android.BioHarnessBT;

/**
 * Stub of the Zephyr BioHarness SDK: reads the ECG waveform packet (message 0x22). Its payload is
 * a sequence number (1 byte), a time stamp (8 bytes), then 63 samples of 10 bits each, packed
 * least significant bit first.
 */
public class ECGPacketInfo {

    public static final int SAMPLES_OFFSET = 9;
    public static final int SAMPLES_COUNT = 63;

    public short[] GetECGSamples(byte[] payload) {
        short[] samples = new short[SAMPLES_COUNT];
        for (int i = 0; i < SAMPLES_COUNT; i++) {
            int bit = i * 10;
            int index = SAMPLES_OFFSET + bit / 8;
            int pair = (payload[index] & 0xFF) | ((payload[index + 1] & 0xFF) << 8);
            samples[i] = (short) ((pair >> (bit % 8)) & 0x3FF);
        }
        return samples;
    }
}
