package zephyr.android.BioHarnessBT;

/**
 * Stub of the Zephyr BioHarness SDK: one received packet.
 */
public class ZephyrPacketEvent {

    private final Object source;
    private final ZephyrPacketArgs packet;

    public ZephyrPacketEvent(Object source, ZephyrPacketArgs packet) {
        this.source = source;
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
