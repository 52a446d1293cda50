/*
 * Acts as a BLE recorder for tests: its connection interceptor builds the services when the app
 * connects, and a daemon thread waits for the ECG mode byte on the command characteristic. It then
 * feeds data packets of 18 records with a two-byte checksum straight into the app's GATT callback,
 * until the samples run out or close stops it.
 */
package ru.caltano.psmobile.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import ru.caltano.psmobile.BTDevices.ECG.TriwixCrcCalculator;

/**
 * Stand-in for a Triwix recorder as a GATT peripheral under Robolectric's shadowed BLE. When the
 * app connects it offers the main service (command, answer and data characteristics) and the
 * battery service, and once the app sends the ECG mode command it notifies data packets of 18
 * records at 250 records a second. Lead L carries the counts it was given (the first record
 * absolute, then 16-bit deltas); the other channels stay at zero.
 */
public class TriwixPeer implements AutoCloseable {

    static final UUID MAIN_SERVICE = UUID.fromString("3020bd6c-dd89-4ddb-8cae-8bdd9bda8b68");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_CHARGE = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND = UUID.fromString("0000acca-0000-1000-8000-00805f9b34fb");
    static final UUID ANSWER = UUID.fromString("0000accb-0000-1000-8000-00805f9b34fb");
    static final UUID DATA = UUID.fromString("0000accc-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int RECORDS_PER_PACKET = 18;
    static final int ECG_MODE_COMMAND = 0xAB;

    private final int[] leadL;
    private final byte battery;
    private volatile boolean running = true;
    private Thread streamer;

    public TriwixPeer(BluetoothDevice device, int[] leadL, int battery) {
        this.leadL = leadL;
        this.battery = (byte) battery;
        shadowOf(device).setGattConnectionInterceptor(gatt -> connected(gatt, device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    private void connected(BluetoothGatt gatt, String address) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService main = new BluetoothGattService(MAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = characteristic(main, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic answer = characteristic(main, ANSWER, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic data = characteristic(main, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic charge = characteristic(batteryService, BATTERY_CHARGE,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        charge.setValue(new byte[]{battery});
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(answer);
        shadow.allowCharacteristicNotification(data);
        shadow.allowCharacteristicNotification(charge);

        streamer = new Thread(() -> stream(gatt, command, data), "TriwixPeer");
        streamer.setDaemon(true);
        streamer.start();
        shadow.notifyConnection(address);
    }

    private void stream(BluetoothGatt gatt, BluetoothGattCharacteristic command, BluetoothGattCharacteristic data) {
        try {
            while (running && !isEcgMode(command.getValue()))
                Thread.sleep(5);
            int sequence = 0;
            for (int first = 0; running && first + RECORDS_PER_PACKET <= leadL.length; first += RECORDS_PER_PACKET) {
                data.setValue(packet(sequence, first));
                // The callback is called whether or not the app wrote the CCC descriptor, whereas
                // on real BLE a peripheral notifies only after the client has enabled
                // notifications there.
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, data.getValue());
                sequence += RECORDS_PER_PACKET;
                Thread.sleep(RECORDS_PER_PACKET * 1000L / 250);
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }

    private static boolean isEcgMode(byte[] command) {
        return command != null && command.length > 0 && (command[0] & 0xFF) == ECG_MODE_COMMAND;
    }

    private byte[] packet(int sequence, int first) {
        byte[] p = new byte[5 + RECORDS_PER_PACKET * 27 + 2];
        p[0] = (byte) sequence;
        p[1] = (byte) (sequence >> 8);
        p[2] = (byte) (sequence >> 16);
        p[3] = (byte) 250;
        p[4] = 0;
        int pos = 5;
        for (int r = first; r < first + RECORDS_PER_PACKET; r++) {
            if (r == 0) {
                // every ECG channel absolute (width 3), lead L last on the wire
                p[pos++] = (byte) 0xFF;
                p[pos++] = (byte) 0xFF;
                p[pos++] = 0;
                pos += 21;
                p[pos++] = (byte) leadL[0];
                p[pos++] = (byte) (leadL[0] >> 8);
                p[pos++] = (byte) (leadL[0] >> 16);
            } else {
                // lead L as a 16-bit delta, the rest unchanged (width 0)
                int delta = leadL[r] - leadL[r - 1];
                p[pos++] = 0x02;
                p[pos++] = 0;
                p[pos++] = 0;
                p[pos++] = (byte) delta;
                p[pos++] = (byte) (delta >> 8);
            }
        }
        byte[] packet = java.util.Arrays.copyOf(p, pos + 2);
        short crc = TriwixCrcCalculator.CalculateCrc(packet, 0, pos);
        packet[pos] = (byte) crc;
        packet[pos + 1] = (byte) (crc >> 8);
        return packet;
    }

    @Override
    public void close() throws InterruptedException {
        running = false;
        if (streamer != null)
            streamer.join(2000);
    }
}
