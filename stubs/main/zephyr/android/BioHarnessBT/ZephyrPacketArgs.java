package zephyr.android.BioHarnessBT;

/**
 * Stub of the Zephyr BioHarness SDK: a packet's message id and payload.
 */
public class ZephyrPacketArgs {

    private final int msgId;
    private final byte[] bytes;

    public ZephyrPacketArgs(int msgId, byte[] bytes) {
        this.msgId = msgId;
        this.bytes = bytes;
    }

    public int getMsgID() {
        return msgId;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
