/*
 * Answers pairing broadcasts on its own, with a fixed numeric PIN, and tells no one of the result.
 * Below API level 17 it sets the PIN and confirms through the hidden IBluetooth interface that
 * BluetoothWrapper.getIBluetooth returns. When a bond reaches BOND_BONDED it confirms again below
 * that level and unregisters itself.
 */
package ru.caltano.psmobile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

public class BondReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int verSdk = Build.VERSION.SDK_INT;

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        final String action = intent.getAction();
        Log.v("PSMOB BondReceiver", action);

        if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
            // JELLY_BEAN_MR1 is API level 17, the same threshold BluetoothWrapper checks
            // numerically.
            if (verSdk >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                return;
            int pin = 1234;
            byte[] pinBytes;
            IBluetooth ibt = BluetoothWrapper.getIBluetooth();
            try {
                // The PIN goes out as the UTF-8 bytes of its decimal text.
                pinBytes = (Integer.toString(pin)) .getBytes("UTF-8");

                Log.v("BondReceiver", "setPin " + Integer.toString(pin));
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {

                }
                // A null IBluetooth throws here and is caught and printed below, so the request is
                // left unanswered.
                ibt.setPin(device.getAddress(), pinBytes);
                ibt.setPairingConfirmation(device.getAddress(), true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // dev and device both come from EXTRA_DEVICE of the same intent.
            if (dev.equals(device))
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    IBluetooth ibt = BluetoothWrapper.getIBluetooth();
                    if (verSdk < Build.VERSION_CODES.JELLY_BEAN_MR1)
                        try {
                            ibt.setPairingConfirmation(device.getAddress(), true);
                        } catch (Exception e) {
                            // getIBluetooth may return null, as in the PIN request above
                            e.printStackTrace();
                        }
                    Log.v("BondReceiver", "bonded");
                    try {
                        // Unregistering throws IllegalArgumentException when this instance was not
                        // registered through this context; that is ignored.
                        context.unregisterReceiver(this);
                    } catch (IllegalArgumentException ex) {

                    }
                } else if (device.getBondState() == BluetoothDevice.BOND_NONE)
                    Log.v("DeviceOperation", "NOT BONDED, complete false");

        }

    }


}
