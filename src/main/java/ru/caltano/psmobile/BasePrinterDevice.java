/*
 * Printer contract: print a bitmap and report paper geometry as a printerParam.
 */
package ru.caltano.psmobile;

import android.graphics.Bitmap;

public interface BasePrinterDevice extends BaseBluetoothDevice {
    int print(Bitmap image);
    printerParam getPrinterParam();
    public static class printerParam {
        public int maxWide;
        public float XtoYRatio;
        public int paperWide;

        /**
         * Package-private, so only classes in this package can create parameter sets.
         */
        printerParam(int maxWide, float XtoYRatio, int paperWide){
            this.maxWide = maxWide;
            this.XtoYRatio = XtoYRatio;
            this.paperWide = paperWide;
        }
    }
}
