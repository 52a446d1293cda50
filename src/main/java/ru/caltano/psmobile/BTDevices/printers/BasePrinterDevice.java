/*
 * Contract for Bluetooth printers that report raster geometry and print a bitmap with an int
 * status; in the printers here, maxWide pixels / 8 equals paperWide bytes, e.g. 832 / 8 = 104.
 */
package ru.caltano.psmobile.BTDevices.printers;

import android.graphics.Bitmap;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;

public interface BasePrinterDevice extends BaseBluetoothDevice {
    class printerParam {
        public int maxWide;
        public float XtoYRatio;
        public int paperWide;

        printerParam (int maxWide, float XtoYRatio, int paperWide){
            this.maxWide = maxWide;
            this.XtoYRatio = XtoYRatio;
            this.paperWide = paperWide;
        }
    }

    printerParam getPrinterParam();
    int print(Bitmap bitmap);
}
