package zephyr.android.BioHarnessBT;

/**
 * Stub of the Zephyr BioHarness SDK: which periodic packets ZephyrProtocol asks the device for.
 */
public class PacketTypeRequest {
    public boolean GP_ENABLE;
    public boolean ECG_ENABLE;
}
