/*
 * Robolectric tests of three ways a loaded record leaves the app: printing to a Bluetooth POS
 * printer, system printing through a PrintDocumentAdapter, and sending through a chooser. showing
 * writes a record with FilesTest.writeRecord and opens it by ACTION_VIEW, as another app would,
 * then waits until it has loaded. Each test picks a menu item and checks what reached
 * PosPrinterPeer, PrintSpoolerStandIn.lastAdapter or the started activities. Native graphics mode
 * makes Robolectric really draw bitmaps and canvases, which the dot counts and the PDF contents
 * depend on.
 */
package ru.caltano.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.caltano.psmobile.BTDevices.printers.AB341Printer;
import ru.caltano.psmobile.host.PeerBluetoothDevice;
import ru.caltano.psmobile.host.Waits;
import ru.caltano.psmobile.standins.PosPrinterPeer;
import ru.caltano.psmobile.standins.PrintSpoolerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputTest {

    /** The main screen showing a record that the app has saved, opened as another app would open it. */
    static BluetoothTestActivity showing(String name, int samples) throws Exception {
        // The record lives in the cache directory, outside the app's records folder, so opening it
        // goes through the ACTION_VIEW path.
        File download = FilesTest.writeRecord(new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.ps8"), 42, name, 1700000000000L, samples, 72f, "Sinus rhythm");
        BluetoothTestActivity main = Robolectric.buildActivity(BluetoothTestActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(download))).setup().get();
        FilesTest.waitForLoad(main, name);
        return main;
    }

    @Test
    public void posPrintSendsTheStripsAsRasterImagesToThePrinter() throws Exception {
        String address = "00:11:22:33:55:66";
        // This class has no @Before, so sockets from earlier tests are cleared here.
        PeerBluetoothDevice.forgetSockets();
        // The printer choice uses the same "name#address#class" form as the ECG device choice.
        RuntimeEnvironment.getApplication().getSharedPreferences("ru.caltano.psmobile_preferences", Context.MODE_PRIVATE).edit()
                .putString("printer_type", "pos")
                .putString("scan_for_printers", "AB-341 printer#" + address + "#" + AB341Printer.class.getName()).commit();
        BluetoothTestActivity main = showing("Ivan Petrov", 2500);

        try (PosPrinterPeer printer = new PosPrinterPeer(address)) {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_print));
            // results and interpretation, the 12 leads in one strip, then a blank strip
            Waits.until(() -> printer.printed.size() == 3, 20000);

            PosPrinterPeer.Raster text = printer.printed.get(0).get(0);
            PosPrinterPeer.Raster curves = printer.printed.get(1).get(0);
            PosPrinterPeer.Raster blank = printer.printed.get(2).get(0);
            // 832 dots at one bit per dot is 104 bytes per raster row.
            assertEquals(832 / 8, text.widthBytes);
            assertEquals(832 / 8, curves.widthBytes);
            assertTrue(text.dots() > 0);
            // 10 s of the 25 mm/s strip at 80 dots a millimetre... cut to print_record_duration
            assertTrue(curves.height > text.height);
            assertTrue(curves.dots() > text.dots());
            // The blank strip has no dots set at all.
            assertEquals(0, blank.dots());

            // fully opaque black prints black: a 16 x 16 square is 256 dots
            android.graphics.Bitmap square = android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888);
            square.eraseColor(android.graphics.Color.BLACK);
            // The test expects print to return 0 for this single bitmap.
            assertEquals(0, ((AB341Printer) new AB341Printer().createDevice(address)).print(square));
            Waits.until(() -> printer.printed.size() == 4, 20000);
            // All 16 × 16 = 256 pixels are opaque black, so every one becomes a dot.
            assertEquals(256, printer.printed.get(3).get(0).dots());
        }
    }

    @Test
    public void systemPrintHandsALaidOutDocumentToPrintManager() throws Exception {
        BluetoothTestActivity main = showing("Ivan Petrov", 5000);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_print));
        // The activity's print call leaves its adapter in lastAdapter, and the calls below drive
        // it.
        PrintDocumentAdapter adapter = PrintSpoolerStandIn.lastAdapter;
        assertNotNull(adapter);

        // what the print spooler does with the adapter
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        AtomicReference<PrintDocumentInfo> laidOut = new AtomicReference<>();
        adapter.onStart();
        // The previous attributes are null, as for a first layout. The callback keeps the
        // PrintDocumentInfo for the page count checks.
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut.set(info);
            }
        }, new Bundle());
        // A record of 5000 samples must lay out to more than one page.
        assertTrue(laidOut.get().getPageCount() > 1);

        // all pages, then (with no new layout) the first page alone
        List<PageRange[]> written = new ArrayList<>();
        String[] pdf = new String[2];
        // The second job reuses the first job's layout, with no onLayout in between.
        PageRange[][] asked = {{PageRange.ALL_PAGES}, {new PageRange(0, 0)}};
        for (int job = 0; job < 2; job++) {
            File out = new File(main.getCacheDir(), "job" + job + ".pdf");
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
                adapter.onWrite(asked[job], fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written.add(pages);
                    }
                });
            }
            // ISO-8859-1 maps each byte to one char, so the PDF's text markers can be searched
            // whatever binary data sits around them.
            pdf[job] = new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
        }
        adapter.onFinish();
        assertEquals(2, written.size());
        assertTrue(pdf[0].startsWith("%PDF"));
        // The trailing space stops, for example, "/Count 1" from matching "/Count 12".
        assertTrue(pdf[0].contains("/Count " + laidOut.get().getPageCount() + " "));
        assertTrue(pdf[1].contains("/Count 1 "));
    }

    @Test
    public void sendOffersTheRecordWithItsReportsAndMarksItSent() throws Exception {
        BluetoothTestActivity main = showing("Ivan Petrov", 2500);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> attached = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Three attachments: the record, a PDF report and a text report, in that order.
        assertEquals(3, attached.size());
        assertEquals("content://ru.caltano.psmobile.fileprovider/files/nsecg/42_Ivan_Petrov.ps8", attached.get(0).toString());
        assertTrue(attached.get(1).toString().endsWith("/nsecg/42_Ivan_Petrov.pdf"));
        assertTrue(attached.get(2).toString().endsWith("/nsecg/42_Ivan_Petrov.txt"));
        for (Uri uri : attached)
            assertTrue(uri + " unreadable", main.getContentResolver().openInputStream(uri).read() >= 0);
        // Sending marks the record's database entry as sent.
        assertTrue(PSApplication.getAppDB().examinationDAO().getByFilename("42_Ivan_Petrov.ps8").sent);

        // with no app that sends, the app says so and offers a download
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        AlertDialog noMail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No e-mail app is installed", shadowOf(noMail).getMessage().toString());
    }
}
