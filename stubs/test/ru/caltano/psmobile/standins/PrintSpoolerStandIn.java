package ru.caltano.psmobile.standins;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the system print service, which Robolectric does not run: PrintManager.print hands
 * the job's document adapter here, where a test lays it out and has it written as the print
 * spooler would.
 */
@Implements(PrintManager.class)
public class PrintSpoolerStandIn {

    public static PrintDocumentAdapter lastAdapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        lastAdapter = documentAdapter;
        return null;
    }
}
