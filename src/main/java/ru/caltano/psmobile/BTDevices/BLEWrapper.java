/*
 * Manages one Bluetooth LE GATT connection to a peripheral picked by address. Every GATT operation
 * runs as a queued command, and the next command starts only after the current one is completed.
 * Public calls such as writeCharacteristic, readCharacteristic, setNotify, requestMtu and
 * disconnect check their arguments and the link, then enqueue a Runnable. nextCommand runs the
 * queue head on a dedicated handler thread and leaves it in place until completedCommand removes
 * it. That removal comes from the matching GattCallback method, or at once when the stack rejects
 * the call. The client object, connection state and queue are shared between caller threads, the
 * handler thread and the callback thread; results leave through connectedReceiver and
 * BLEConnectionReceiver.
 */
package ru.caltano.psmobile.BTDevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Arrays;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.caltano.psmobile.PSApplication;

public class BLEWrapper {

    /**
     * Gets GATT data events. onCharacteristicRead and onCharacteristicChanged are called straight
     * from the GATT callback, not posted to the handler thread, so implementations run on the
     * callback's thread.
     */
    public interface BLEConnectionReceiver {

        void onServicesDiscovered(BluetoothDevice device, boolean discovered, int status);

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);

    }

    private final String TAG = BLEWrapper.class.toString();

    private String address;

    private boolean active;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothDevice device;

    private volatile BluetoothGatt gatt;

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); setNotify writes it to
     * turn notifications or indications on or off at the peripheral.
     */
    private final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Pending commands. The head stays in the queue while it runs and only completedCommand or
     * closeClient removes it, so while commandQueueBusy is true the head is the running command.
     */
    private final Queue<Runnable> commandQueue = new ConcurrentLinkedQueue<>();

    /**
     * Started in the constructor and quit in finalize, so each instance keeps one live thread for
     * its lifetime.
     */
    private HandlerThread handlerThread = new HandlerThread("BLEHandlerThread");

    /**
     * Runs connect, every queued command and the posted parts of the connection and discovery
     * callbacks one after another.
     */
    private final Handler bleHandler;

    /**
     * Set by nextCommand when it posts the head and cleared by completedCommand or closeClient;
     * while true, nextCommand starts nothing.
     */
    private boolean commandQueueBusy = false;

    private BluetoothWrapper.ConnectedReceiver connectedReceiver;

    private BLEConnectionReceiver bleConnectionReceiver;

    private boolean bondLost = false;

    private boolean manuallyBonding = false;

    /**
     * Set by nextCommand when it finds the device bonding and holds back the queue.
     */
    private volatile boolean peripheralInitiatedBonding = false;

    private boolean discoveryStarted = false;

    /**
     * Last non-null name seen by getName; stays empty until the device first reports a name.
     */
    private String cachedName = "";

    /**
     * Bytes of the write in flight; onCharacteristicWrite resets it to an empty array.
     */
    private byte[] currentWriteBytes = new byte[0];

    /**
     * Last value from onReadRemoteRssi; reads 0 until that callback runs.
     */
    float gattRssi;

    /**
     * Last newState from onConnectionStateChange, written on the handler thread; volatile so
     * isConnected on caller threads sees the latest value.
     */
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Values of currentCommand, which marks a command completed by a callback that can also arrive
     * unrequested.
     */
    private static final int IDLE = 0;

    private static final int REQUEST_MTU_COMMAND = 1;

    private static final int SET_PHY_TYPE_COMMAND = 2;

    /**
     * Default BLE ATT MTU and the largest value Android accepts for requestMtu; requestMtu rejects
     * anything outside this range.
     */
    private static final int DEFAULT_MTU = 23;

    public static final int MAX_MTU = 517;

    /**
     * requestConnectionPriority has no completion callback here, so its command is completed by a
     * timer after this many milliseconds.
     */
    private static final long AVG_REQUEST_CONNECTION_PRIORITY_DURATION = 500;

    private int currentCommand = IDLE;

    /**
     * Status that onServicesDiscovered treats as a failed discovery and answers with disconnect.
     */
    static final int GATT_INTERNAL_ERROR = 0x81;

    /**
     * Messages for the argument checks and error logs below.
     */
    private static final String PERIPHERAL_NOT_CONNECTED = "peripheral not connected";

    private static final String NO_VALID_CHARACTERISTIC_UUID_PROVIDED = "no valid characteristic UUID provided";

    private static final String NO_VALID_SERVICE_UUID_PROVIDED = "no valid service UUID provided";

    private static final String NO_VALID_PRIORITY_PROVIDED = "no valid priority provided";

    private static final String NO_VALID_WRITE_TYPE_PROVIDED = "no valid writeType provided";

    private static final String NO_VALID_DESCRIPTOR_PROVIDED = "no valid descriptor provided";

    private static final String NO_VALID_VALUE_PROVIDED = "no valid value provided";

    private static final String VALUE_BYTE_ARRAY_IS_EMPTY = "value byte array is empty";

    private static final String NO_VALID_CHARACTERISTIC_PROVIDED = "no valid characteristic provided";

    private static final String VALUE_BYTE_ARRAY_IS_TOO_LONG = "value byte array is too long";

    private static final String NO_VALID_DEVICE_PROVIDED = "no valid device provided";

    private static final String NO_VALID_PERIPHERAL_CALLBACK_PROVIDED = "no valid peripheral callback provided";

    /**
     * Handler.getLooper only has a looper after start, so the thread is started before bleHandler
     * is created.
     */
    public BLEWrapper(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        handlerThread.start();
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        this.bleHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * HandlerThread.quit drops any messages still waiting on bleHandler.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        handlerThread.quit();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * A new address replaces device and closes the old client, so the next connect builds a fresh
     * one with connectGatt; the same address again keeps both. Neither active nor the link is
     * changed here. getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public void setAddress(String address) {
        this.address = address;
        // device is null on the first call, which always takes this branch.
        if (device == null || !device.getAddress().equals(address)) {
            this.device = bluetoothAdapter.getRemoteDevice(this.address);
            // The previous device's client is not reused for the new one.
            if (gatt != null) gatt.close();
            gatt = null;
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * Only a change does anything: true posts connect, false enqueues disconnect, and active flips
     * as soon as the request is made, not when the link state actually changes.
     */
    public void setActive(boolean value) {
        if (active != value){
            if (value) {
                connect();
                active = true;
            } else {
                disconnect();
                active = false;
            }
        }
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Posted to the handler thread but not put in the command queue. It does nothing until
     * setAddress has given an address, and it reuses the existing client when there is one.
     */
    private void connect() {
        bleHandler.post(() -> {
            if (bluetoothAdapter == null || address == null) {
                return;
            }
            try {
                if (gatt == null) {
                    // autoConnect false asks for a direct connection attempt. TRANSPORT_LE forces
                    // LE on dual-mode devices. A client that was not closed is reused through
                    // connect().
                    gatt = device.connectGatt(PSApplication.getAppContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt.connect();
                }
            } catch (IllegalArgumentException exception) {
                Log.w(TAG, "Device not found with provided address.  Unable to connect.");
            }
        });
    }

    /**
     * Both checks are needed: setAddress can null gatt without any state change, and state keeps
     * its last value until a callback updates it.
     */
    private boolean isConnected() {
        return gatt != null && state == BluetoothProfile.STATE_CONNECTED;
    }

    private boolean notConnected() { return !isConnected(); }

    /**
     * Tests the PROPERTY_READ bit; a characteristic with properties 0x08 (write only) gives true.
     */
    private boolean doesNotSupportReading(final BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0;
    }

    /**
     * Returns null when there is no client or the service is not among those found; services are
     * only known after discovery has finished.
     */
    public BluetoothGattService getService(final UUID serviceUUID) {
        Objects.requireNonNull(serviceUUID, NO_VALID_SERVICE_UUID_PROVIDED);
        if (gatt != null)
            return gatt.getService(serviceUUID);
        return null;
    }

    public BluetoothGattCharacteristic getCharacteristic(final UUID serviceUUID, final UUID characteristicUUID) {
        Objects.requireNonNull(serviceUUID, NO_VALID_SERVICE_UUID_PROVIDED);
        Objects.requireNonNull(characteristicUUID, NO_VALID_CHARACTERISTIC_UUID_PROVIDED);
        BluetoothGattService service = getService(serviceUUID);
        if (service != null) {
            return service.getCharacteristic(characteristicUUID);
        }
        return null;
    }

    public void setConnectedReceiver(BluetoothWrapper.ConnectedReceiver connectedReceiver) {
        this.connectedReceiver = connectedReceiver;
    }

    public void setBLEConnectionReceiver(BLEConnectionReceiver receiver) {
        this.bleConnectionReceiver = receiver;
    }

    /**
     * Queued, so it runs after earlier commands. On success the command stays at the head until
     * onConnectionStateChange reports DISCONNECTED, which completes it and closes the client; with
     * no client or on an exception it completes at once.
     */
    public void disconnect() {
        enqueue(() -> {
            if (gatt != null) {
                try {
                    gatt.disconnect();
                    Log.d(TAG, "Disconnect");
                } catch (Exception ex) {
                    Log.d(TAG, "Error on disconnect", ex);
                    completedCommand();
                }
            } else {
                completedCommand();
            }
        });
    }

    /**
     * Below API 24 the parent characteristic's write type is reset to with-response before a
     * descriptor write; from API 24 it is left unchanged.
     */
    private void adjustWriteTypeIfNeeded(final BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Returns whether the stack accepted the write; the result arrives in onDescriptorWrite, which
     * completes the command. setValue must come first because writeDescriptor sends the value held
     * in the descriptor.
     */
    private boolean internalWriteDescriptor(final BluetoothGattDescriptor descriptor, final byte[] value) {
        if (gatt == null) return false;

        currentWriteBytes = value;
        adjustWriteTypeIfNeeded(descriptor.getCharacteristic());
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Returns false when the characteristic cannot be found, for example before service discovery
     * has finished.
     */
    public boolean writeCharacteristic(final UUID serviceUUID, final UUID characteristicUUID, final byte[] value) {
        Objects.requireNonNull(serviceUUID, NO_VALID_SERVICE_UUID_PROVIDED);
        Objects.requireNonNull(characteristicUUID, NO_VALID_CHARACTERISTIC_UUID_PROVIDED);
        Objects.requireNonNull(value, NO_VALID_VALUE_PROVIDED);

        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic != null) {
            return writeCharacteristic(characteristic, value);
        }
        return false;
    }

    /**
     * Returns true once the write is queued, not once it is done. A connection check runs here and
     * again when the command runs, because the link can drop while the command waits. An empty
     * array throws instead of returning false.
     */
    public boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        Objects.requireNonNull(characteristic, NO_VALID_CHARACTERISTIC_PROVIDED);
        Objects.requireNonNull(value, NO_VALID_VALUE_PROVIDED);

        if (notConnected()) {
            Log.e(TAG, PERIPHERAL_NOT_CONNECTED);
            return false;
        }
        if (value.length == 0) throw new IllegalArgumentException(VALUE_BYTE_ARRAY_IS_EMPTY);
        // Copied so that changes the caller makes to value after this returns do not reach the
        // queued write.
        final byte[] temp = Arrays.copyOf(value, value.length);

        return enqueue(() -> {
            Log.d(TAG, "writeCharacteristic");
            if (isConnected()) {
                if (internalWriteCharacteristic(characteristic, temp)) {
                    Log.d(TAG, String.format("writing <%s> to characteristic <%s>", temp.toString(), characteristic.getUuid()));
                } else {
                    Log.e(TAG, String.format("writeCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                    // The stack refused the write, so no onCharacteristicWrite will come to
                    // complete the command.
                    completedCommand();
                }
            } else {
                completedCommand();
            }
        });
    }

    /**
     * Sends with the characteristic's own write type; onCharacteristicWrite gets the result and
     * completes the command.
     */
    private boolean internalWriteCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (gatt == null) return false;
        currentWriteBytes = value;

        characteristic.setValue(value);

        return gatt.writeCharacteristic(characteristic);
    }

    public boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        Objects.requireNonNull(serviceUUID, NO_VALID_SERVICE_UUID_PROVIDED);
        Objects.requireNonNull(characteristicUUID, NO_VALID_CHARACTERISTIC_UUID_PROVIDED);

        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic != null) {
            return readCharacteristic(characteristic);
        }
        return false;
    }

    /**
     * Throws IllegalArgumentException for a characteristic without the read property and returns
     * false when not connected; otherwise it returns true once the read is queued, and the value
     * reaches BLEConnectionReceiver.onCharacteristicRead.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Objects.requireNonNull(characteristic, NO_VALID_CHARACTERISTIC_PROVIDED);

        if (notConnected()) {
            Log.e(TAG, "Not connected");
            return false;
        }
        if (doesNotSupportReading(characteristic)) {
            String message = String.format("characteristic <%s> does not have read property", characteristic.getUuid());
            throw new IllegalArgumentException(message);
        }

        return enqueue(() -> {
            Log.d(TAG, "readCharacteristic");
            if (isConnected()) {
                if (gatt.readCharacteristic(characteristic)) {
                    Log.d(TAG, String.format("reading characteristic <%s>", characteristic.getUuid()));
                } else {
                    Log.e(TAG, String.format("readCharacteristic failed for characteristic: %s", characteristic.getUuid()));
                    completedCommand();
                }
            } else {
                completedCommand();
            }
        });
    }

    public boolean setNotify(final UUID serviceUUID, final UUID characteristicUUID, final boolean enable) {
        Objects.requireNonNull(serviceUUID, NO_VALID_SERVICE_UUID_PROVIDED);
        Objects.requireNonNull(characteristicUUID, NO_VALID_CHARACTERISTIC_UUID_PROVIDED);

        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic != null) {
            return setNotify(characteristic, enable);
        }
        return false;
    }

    /**
     * Needs a CCC descriptor and either the notify or indicate property, or it throws. When both
     * are present notify wins: properties 0x30 (notify 0x10 plus indicate 0x20) pick
     * ENABLE_NOTIFICATION_VALUE. Disabling always writes DISABLE_NOTIFICATION_VALUE.
     */
    public boolean setNotify(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        Objects.requireNonNull(characteristic, NO_VALID_CHARACTERISTIC_PROVIDED);

        if (notConnected()) {
            Log.e(TAG, PERIPHERAL_NOT_CONNECTED);
            return false;
        }
        final BluetoothGattDescriptor cccDescriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (cccDescriptor == null) {
            String message = String.format("could not get CCC descriptor for characteristic %s", characteristic.getUuid());
            throw new IllegalArgumentException(message);
        }
        byte[] value;
        int properties = characteristic.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            String message = String.format("characteristic %s does not have notify or indicate property", characteristic.getUuid());
            throw new IllegalArgumentException(message);
        }
        byte[] finalValue = enable ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        return enqueue(() -> {
            Log.d(TAG, "setNotify");
            if (notConnected()) {
                Log.d(TAG, "device isn't connected");
                completedCommand();
                return;
            }

            // Registers delivery in the local stack first; if that fails no descriptor write is
            // sent, so no onDescriptorWrite will complete the command.
            if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                Log.e(TAG, String.format("setCharacteristicNotification failed for characteristic: %s", characteristic.getUuid()));
                completedCommand();
                return;
            }

            currentWriteBytes = finalValue;
            // The descriptor write tells the peripheral itself to start or stop sending;
            // onDescriptorWrite completes the command.
            if (!internalWriteDescriptor(cccDescriptor, finalValue)) {
                Log.e(TAG, String.format("writeDescriptor failed for descriptor: %s", cccDescriptor.getUuid()));
                completedCommand();
            }
         });
    }

    /**
     * The command completes on a fixed timer whether or not the stack accepted the request, so
     * queued commands resume after about half a second either way.
     */
    public boolean requestConnectionPriority(final int priority) {
        Objects.requireNonNull(priority, NO_VALID_PRIORITY_PROVIDED);

        if (notConnected()) {
            Log.e(TAG, PERIPHERAL_NOT_CONNECTED);
            return false;
        }
        return enqueue(() -> {
            if (isConnected()) {
                if (gatt.requestConnectionPriority(priority)) {
                    Log.d(TAG, "requesting connection priority %d");
                } else {
                    Log.e(TAG, "could not request connection priority");
                }
            }
            bleHandler.postDelayed(() -> completedCommand(), AVG_REQUEST_CONNECTION_PRIORITY_DURATION);
        });
    }

    /**
     * Example: 600 throws IllegalArgumentException, 247 is queued. The agreed MTU is only logged
     * in onMtuChanged, which also completes this command.
     */
    public boolean requestMtu(final int mtu) {
        if (mtu < DEFAULT_MTU || mtu > MAX_MTU) {
            throw new IllegalArgumentException("mtu must be between 23 and 517");
        }

        if (notConnected()) {
            Log.e(TAG, PERIPHERAL_NOT_CONNECTED);
            return false;
        }
        return enqueue(() -> {
            if (isConnected()) {
                // Marks the MTU request before it is made, so that onMtuChanged completes it even
                // when the callback arrives during requestMtu. MTU changes that arrive while
                // currentCommand is IDLE do not pop the queue.
                currentCommand = REQUEST_MTU_COMMAND;
                // A refused request gets no onMtuChanged, so the marker is reset and the command
                // completed here.
                if (!gatt.requestMtu(mtu)) {
                    currentCommand = IDLE;
                    completedCommand();
                }
            } else {
                completedCommand();
            }
        });
    }

    /**
     * Needs device set by setAddress; with no device this throws NullPointerException.
     */
    public int getBondState() {
        return device.getBondState();
    }

    /**
     * Example: a device named "PS-1" returns it and caches it; if getName later gives null, "PS-1"
     * is still returned. Before any name is seen the result is "".
     */
    public String getName() {
        String name = device.getName();
        if (name != null) {
            cachedName = name;
            return name;
        }
        return cachedName;
    }

    /**
     * Starts the head command on the handler thread unless one is already running. The head is
     * only peeked here, not removed. While bonding, nothing runs and the queue is tried again a
     * second later.
     */
    private void nextCommand() {
        // enqueue and completedCommand call this from caller threads, the handler thread and the
        // callback thread; the lock makes the busy check and set one step for concurrent
        // nextCommand calls.
        synchronized (this) {
            Log.d(TAG, "nextCommand");
            if (commandQueueBusy) {
                Log.d(TAG, "Command queue busy");
                return;
            }

            final Runnable bluetoothCommand = commandQueue.peek();
            if (bluetoothCommand == null) {
                Log.d(TAG, "Command queue empty");
                return;
            }

            // Without a client no command can run, so all of them are dropped.
            if (gatt == null) {
                Log.e(TAG, String.format("gatt is 'null' for peripheral '%s', clearing command queue", getAddress()));
                commandQueue.clear();
                commandQueueBusy = false;
                return;
            }

            // The head stays queued and this check is repeated every second until bonding ends.
            if (getBondState() == BluetoothDevice.BOND_BONDING) {
                Log.w(TAG, "bonding is in progress, waiting for bonding to complete");
                peripheralInitiatedBonding = true;
                bleHandler.postDelayed(this::nextCommand, 1000);
                return;
            }

            // Execute the next command in the queue
            commandQueueBusy = true;
            bleHandler.post(() -> {
                try {
                    Log.d(TAG, "nextCommand: command run");
                    bluetoothCommand.run();
                } catch (Exception ex) {
                    Log.e(TAG, "command exception for device");
                    Log.e(TAG, ex.toString());
                    // A command that throws would otherwise leave commandQueueBusy true and stall
                    // the queue for good.
                    completedCommand();
                }
            });
        }
    }

    /**
     * Returns whether the command was added, not whether it ran; nextCommand starts it at once
     * when nothing else is running.
     */
    private boolean enqueue(Runnable command) {
        Log.d(TAG, "Command enqueued");
        boolean result = commandQueue.add(command);
        if (result) {
            nextCommand();
        } else {
            Log.e(TAG, "could not enqueue command");
        }
        return result;
    }

    /**
     * Each started command must end with one call here, because poll removes whatever is at the
     * head and nextCommand then starts the following command.
     */
    private void completedCommand() {
        Log.v(TAG, "COMPLETED: completedCommand");
        commandQueue.poll();
        commandQueueBusy = false;
        nextCommand();
    }

    /**
     * Drops the queued commands and closes the client. A closed client cannot connect again; the
     * next activation makes a new one.
     */
    private void closeClient(BluetoothGatt client) {
        commandQueue.clear();
        commandQueueBusy = false;
        client.close();
        gatt = null;
    }

    /**
     * These methods run on the Bluetooth callback thread, not bleHandler. Connection and discovery
     * work is posted to bleHandler; read, write, descriptor and MTU results complete the queue
     * from the callback thread.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            bleHandler.post(() -> {
                state = newState;
                Log.d(TAG, "status: " + status + ", newState: " + newState);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Commands run in the order queued: service discovery first, completed by
                        // onServicesDiscovered, then the priority request with its timer, then the
                        // MTU request.
                        enqueue(() -> {
                            if (!gatt.discoverServices()) {
                                completedCommand();
                            }
                        });

                        // state was already set to CONNECTED above, so the notConnected checks
                        // inside these calls pass.
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        requestMtu(MAX_MTU);

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Disconnect detected from the peripheral
                        completedCommand();
                        // Drops the rest of the queue with the client; the next connect creates a
                        // new client through connectGatt.
                        closeClient(gatt);
                    }
                } else {
                    // Only GATT_FAILURE is reported to connectedReceiver, as ERROR_CANNOT_CONNECT;
                    // other failing statuses just close the client.
                    if (status == BluetoothGatt.GATT_FAILURE) {
                        if (connectedReceiver != null) {
                            connectedReceiver.onConnected(device, false, BluetoothWrapper.ERROR_CANNOT_CONNECT);
                        }
                    }
                    Log.d(TAG, "onConnectionStateChange: " + state);
                    closeClient(gatt);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            bleHandler.post(() -> {
                if (status == GATT_INTERNAL_ERROR) {
                    //Обработка ошибки
                    disconnect();
                    return;
                }
                if (connectedReceiver != null) {
                    connectedReceiver.onConnected(device, true, BluetoothGatt.GATT_SUCCESS);
                }
            });
            completedCommand();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            gattRssi = rssi;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (bleConnectionReceiver != null) {
                bleConnectionReceiver.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (bleConnectionReceiver != null) {
                bleConnectionReceiver.onCharacteristicRead(characteristic);
            }
            completedCommand();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final BluetoothGattCharacteristic parentCharacteristic = descriptor.getCharacteristic();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, String.format("ERROR: Write descriptor failed value, device: %s, characteristic: %s", getAddress(), parentCharacteristic.getUuid()));
            }

            if (descriptor.getUuid().equals(CCC_DESCRIPTOR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "GATT_SUCCESS onDescriptorWrite");
                    // Check if we were turning notifications on or off
                    byte[] value = descriptor.getValue();
                    if (value != null) {
                        boolean enabled = value[0] != 0x00;
                    }
                }
            }
            completedCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, String.format("ERROR: Write descriptor failed value, device: %s, characteristic: %s", getAddress(), characteristic.getUuid()));
            }
            if (status == BluetoothGatt.GATT_SUCCESS)
                Log.d(TAG, "GATT_SUCCESS onCharacteristicWrite");
            currentWriteBytes = new byte[0];

            completedCommand();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Mtu Changed failed");
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Mtu Changed successfully: " + mtu);
            }

            if (currentCommand == REQUEST_MTU_COMMAND) {
                currentCommand = IDLE;
                completedCommand();
            }
        }
    };

    public float getRssi() {
        return gattRssi;
    }

    public boolean getConnected() {
        return isConnected();
    }

}
