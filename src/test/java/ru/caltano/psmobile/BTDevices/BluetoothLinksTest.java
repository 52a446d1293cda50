/*
 * Drives BluetoothWrapper and BLEWrapper against Robolectric's Bluetooth shadows. A classic link
 * that was never opened keeps its data listener and can be switched off. A device search with no
 * registered devices can be cancelled after the discovery-finished broadcast. A BLE link that the
 * device dropped opens a second GATT client when it is switched off and on again.
 */
package ru.caltano.psmobile.BTDevices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.caltano.psmobile.host.Waits;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinksTest {

    @Test
    public void aLinkNotYetMadeTakesItsListenerAndStopsAndASearchEndsBeforeItsCancel() {
        BluetoothWrapper wrapper = new BluetoothWrapper(BluetoothAdapter.getDefaultAdapter());
        BluetoothWrapper.DataListener listener = data -> { };
        wrapper.setDataListener(listener);
        assertSame(listener, wrapper.getDataListener());
        wrapper.setActive(false);
        assertFalse(wrapper.getActive());

        Context context = RuntimeEnvironment.getApplication();
        wrapper.findDevices(context, new BaseBluetoothDevice[0]);
        // The broadcast is only delivered when the main looper runs, so idle() is what ends the
        // search before the cancel call.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the user closes the search dialog after the search has ended
        wrapper.cancelDevicesSearch(context);
    }

    @Test
    public void aBleLinkThatTheDeviceDroppedConnectsAgainWithANewClient() {
        String address = "00:11:22:33:44:88";
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BLEWrapper ble = new BLEWrapper(BluetoothAdapter.getDefaultAdapter());
        ble.setAddress(address);
        ble.setActive(true);
        // Connecting happens asynchronously. The shadow keeps one GATT client per connect, so
        // waiting for a count of 1 shows the first connect was made.
        Waits.until(() -> shadowOf(device).getBluetoothGatts().size() == 1, 2000);

        // After the simulated drop, switching the link off and on must open a fresh client instead
        // of reusing the old one, hence the wait for a second GATT.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ble.setActive(false);
        ble.setActive(true);
        Waits.until(() -> shadowOf(device).getBluetoothGatts().size() == 2, 2000);
    }
}
