/*
 * Bridges the Zephyr connection event to packet delivery: when a BTClient connects, it enables
 * general and ECG packet types, opens a ZephyrProtocol on the client's comms, requests the serial
 * number, and registers the given packet listener. It also exposes ECGInfoPacket for decoding ECG
 * payloads.
 */
package ru.caltano.psmobile.BTDevices.ECG;

import android.os.Handler;

import zephyr.android.BioHarnessBT.BTClient;
import zephyr.android.BioHarnessBT.ConnectListenerImpl;
import zephyr.android.BioHarnessBT.ConnectedEvent;
import zephyr.android.BioHarnessBT.ECGPacketInfo;
import zephyr.android.BioHarnessBT.PacketTypeRequest;
import zephyr.android.BioHarnessBT.ZephyrPacketListener;
import zephyr.android.BioHarnessBT.ZephyrProtocol;

public class BioHarnessListener extends ConnectListenerImpl {

    /**
     * Public so the packet listener in BioHarness3 can decode ECG samples from incoming payloads.
     */
    public ECGPacketInfo ECGInfoPacket = new ECGPacketInfo();

    private PacketTypeRequest RqPacketType = new PacketTypeRequest();
    ZephyrPacketListener listener;
    public BioHarnessListener(Handler handler, ZephyrPacketListener listener) {
        super(handler, null);
        this.listener = listener;
    }

    public void Connected(ConnectedEvent<BTClient> eventArgs)
    {

        RqPacketType.GP_ENABLE = true;
        RqPacketType.ECG_ENABLE = true;

        ZephyrProtocol _protocol = new ZephyrProtocol(eventArgs.getSource().getComms(), RqPacketType);
        _protocol.GetSerialNumber(true);
        _protocol.addZephyrPacketEventListener(listener);
    }
}
