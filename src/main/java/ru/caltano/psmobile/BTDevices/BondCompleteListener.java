package ru.caltano.psmobile.BTDevices;

/**
 * Called when bonding ends: true when bonded, false when the bond state returns to none.
 */
public interface BondCompleteListener {
    void onBondComplete(BluetoothWrapper wrapper, boolean result);
}
