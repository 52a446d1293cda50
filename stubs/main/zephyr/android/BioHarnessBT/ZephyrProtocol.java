package zephyr.android.BioHarnessBT;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stub of the Zephyr BioHarness SDK: the message layer over a BTComms link. On creation it asks
 * the device for the packet types that the request enables, and it hands every packet the link
 * receives to its listeners.
 */
public class ZephyrProtocol {

    public static final int MSG_SERIAL_NUMBER = 0x0B;
    public static final int MSG_GENERAL_ENABLE = 0x14;
    public static final int MSG_ECG_ENABLE = 0x16;

    private final BTComms comms;
    private final CopyOnWriteArrayList<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<>();

    public ZephyrProtocol(BTComms comms, PacketTypeRequest request) {
        this.comms = comms;
        comms.addReceiver(packet -> {
            ZephyrPacketEvent event = new ZephyrPacketEvent(this, packet);
            for (ZephyrPacketListener listener : listeners)
                listener.ReceivedPacket(event);
        });
        comms.send(MSG_GENERAL_ENABLE, new byte[]{(byte) (request.GP_ENABLE ? 1 : 0)});
        comms.send(MSG_ECG_ENABLE, new byte[]{(byte) (request.ECG_ENABLE ? 1 : 0)});
    }

    /**
     * Asks the device for its serial number; the answer arrives as a packet like any other.
     */
    public void GetSerialNumber(boolean request) {
        if (request)
            comms.send(MSG_SERIAL_NUMBER, new byte[0]);
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
    }
}
