package zephyr.android.BioHarnessBT;

/**
 * Stub of the Zephyr BioHarness SDK: told of each packet that ZephyrProtocol receives.
 */
public interface ZephyrPacketListener {
    void ReceivedPacket(ZephyrPacketEvent event);
}
