package ru.caltano.psmobile.BTDevices;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BondReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
        String action = intent.getAction();
        Log.v("PSMOB BondReceiver", action);
        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Both values come from the same EXTRA_DEVICE extra, so any device's bond change is
            // handled here.
            if (d.equals(device)){
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BluetoothWrapper.getIBluetooth();
                    Log.v("BondReceiver", "bonded");
                    try {
                        // Unregistering is wrapped because the receiver may already be
                        // unregistered. That case is ignored.
                        context.unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {

                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {

                    Log.v("DeviceOperation","NOT BONDED, complete false");

                }

            }

        }
    }
}
