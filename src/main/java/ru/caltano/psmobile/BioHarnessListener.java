/*
 * Vendor connect hook. When the client connects, it enables general and ECG packets, builds a
 * ZephyrProtocol on the client's comms, requests the serial number and attaches the packet
 * listener given at construction.
 */
package ru.caltano.psmobile;

import android.os.Handler;

import zephyr.android.BioHarnessBT.BTClient;
import zephyr.android.BioHarnessBT.ConnectListenerImpl;
import zephyr.android.BioHarnessBT.ConnectedEvent;
import zephyr.android.BioHarnessBT.ECGPacketInfo;
import zephyr.android.BioHarnessBT.PacketTypeRequest;
import zephyr.android.BioHarnessBT.ZephyrPacketListener;
import zephyr.android.BioHarnessBT.ZephyrProtocol;

public class BioHarnessListener extends ConnectListenerImpl {

	ZephyrPacketListener listener;
	public BioHarnessListener(Handler _handler, ZephyrPacketListener _zephyrPacketListener) {
		super(_handler, null);
		this.listener = _zephyrPacketListener;
	}
	
	/**
	 * Public so that BioHarness3's packet callback can parse ECG samples with it.
	 */
	public ECGPacketInfo ECGInfoPacket = new ECGPacketInfo();
	private PacketTypeRequest RqPacketType = new PacketTypeRequest();


	public void Connected(ConnectedEvent<BTClient> eventArgs) {
		// Enabling the general and ECG packet types
		
		RqPacketType.GP_ENABLE = true;
		RqPacketType.ECG_ENABLE = true;
		ZephyrProtocol proto = new ZephyrProtocol(eventArgs.getSource().getComms(),RqPacketType);

		proto.GetSerialNumber(true);
		// Registered on a new protocol object for each connection, so packets reach BioHarness3's
		// callback.
		proto.addZephyrPacketEventListener(listener);
	}
}
