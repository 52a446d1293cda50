/*
 * Contract for a Parcelable Bluetooth device type that makes instances for an address, filters
 * discovered devices by name and supplies a PIN.
 */
package ru.caltano.psmobile.BTDevices;

import android.os.Parcelable;

public interface BaseBluetoothDevice extends Parcelable {

    BaseBluetoothDevice createDevice(String address);

    String getName();

    String getTitle();

    String getAddress();

    void setAddress(String address);

    boolean filterDiscoveredDevice(String name);

    String getPin();
}
