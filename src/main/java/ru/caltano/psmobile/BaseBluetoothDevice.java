/*
 * Common contract for parcelable Bluetooth devices: discovery-name filtering, address access,
 * display title and pairing PIN.
 */
package ru.caltano.psmobile;

import android.os.Parcelable;

public interface BaseBluetoothDevice extends Parcelable{
    BaseBluetoothDevice createDevice(String address);
    String getAddress();
    void setAddress(String value);
    String getName();
    boolean filterDiscoveredDevice(String name);
    String getTitle();
    String getPin();
}
