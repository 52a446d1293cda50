/*
 * Callback telling a BluetoothWrapper's owner whether pairing succeeded.
 */
package ru.caltano.psmobile;

public interface BondCompleteListener {
    public void onBondComplete(BluetoothWrapper sender, boolean result);
}
