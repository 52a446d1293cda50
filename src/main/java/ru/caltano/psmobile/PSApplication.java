package ru.caltano.psmobile;

import android.app.Application;
import android.content.Context;

import androidx.room.Room;

import ru.caltano.psmobile.BTDevices.BaseBluetoothDevice;
import ru.caltano.psmobile.BTDevices.ECG.BaseECGBluetoothDevice;
import ru.caltano.psmobile.BTDevices.ECG.BioHarness3;
import ru.caltano.psmobile.BTDevices.ECG.Escargot;
import ru.caltano.psmobile.BTDevices.ECG.PolySpectrum8EX;
import ru.caltano.psmobile.BTDevices.ECG.Triwix;
import ru.caltano.psmobile.BTDevices.printers.AB341Printer;
import ru.caltano.psmobile.BTDevices.printers.JingPuPrinter;
import ru.caltano.psmobile.BTDevices.printers.MyCustomPrinter;
import ru.caltano.psmobile.examinations.ExaminationDB;

/**
 * The application: gives static access to its context and the examinations database, and lists
 * the device and printer classes that discovery and the stored preferences may name.
 */
public class PSApplication extends Application {

    private static Context appContext;
    private static ExaminationDB appDB;

    public static BaseECGBluetoothDevice[] registeredDevices;
    public static BaseBluetoothDevice[] registeredPrinters;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appDB = Room.databaseBuilder(appContext, ExaminationDB.class, "examinations")
                .allowMainThreadQueries().build();
        registeredDevices = new BaseECGBluetoothDevice[]{new PolySpectrum8EX(), new BioHarness3(), new Triwix(), new Escargot()};
        registeredPrinters = new BaseBluetoothDevice[]{new AB341Printer(), new JingPuPrinter(), new MyCustomPrinter()};
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The DAO is called on the UI thread, so main-thread queries are allowed (see onCreate).
     */
    public static ExaminationDB getAppDB() {
        return appDB;
    }
}
