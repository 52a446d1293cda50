/*
 * Reuses the inherited connection, raster printing and 384-pixel geometry, adding its own
 * singleton, title and a discovery filter for names starting with "MyPrint".
 */
package ru.caltano.psmobile.BTDevices.printers;

import android.os.Parcel;
import android.os.Parcelable;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.PSApplication;
import ru.caltano.psmobile.R;

public class MyCustomPrinter extends JingPuPrinter implements BasePrinterDevice {
    public MyCustomPrinter() {
        super();
    }

    /**
     * Separate from the parent's instance, so getPrinter here returns an object of this class.
     */
    private static MyCustomPrinter printer = null;
    public static MyCustomPrinter getPrinter(String address) {
        if (printer == null) {
            printer = new MyCustomPrinter();
        }
        // address is JingPuPrinter's inherited static field, so this also changes the address
        // JingPuPrinter's instance prints to.
        MyCustomPrinter.address = address;
        return printer;
    }
    @Override
    public BaseBluetoothDevice createDevice(String address) {
        return MyCustomPrinter.getPrinter(address);
    }

    @Override
    public boolean filterDiscoveredDevice(String name) {
        if (name == null)
            return false;
        return name.startsWith("MyPrint");
    }

    @Override
    public String getTitle() {
        return PSApplication.getAppContext().getString(R.string.devname_mycustom);
    }

    public MyCustomPrinter(Parcel in) {
       // The parent constructor reads the address into that same shared static field.
       super(in);
    }

    public static final Parcelable.Creator<MyCustomPrinter> CREATOR = new Parcelable.Creator<MyCustomPrinter>() {
        @Override
        public MyCustomPrinter[] newArray(int size) {
            return new MyCustomPrinter[size];
        }

        @Override
        public MyCustomPrinter createFromParcel(Parcel source) {
            return new MyCustomPrinter(source);
        }
    };
}
