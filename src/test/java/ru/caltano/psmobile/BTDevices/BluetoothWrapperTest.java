package ru.caltano.psmobile.BTDevices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothWrapperTest {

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
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // the user closes the search dialog after the search has ended
        wrapper.cancelDevicesSearch(context);
    }
}
