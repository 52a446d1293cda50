/*
 * Exercises the .ps8 record workflow under Robolectric. Records are written with PS8File into the
 * records directory, then listed, filtered, opened, loaded, edited and saved again through
 * BluetoothTestActivity, LoadECGActivity and PatientDataActivity. The static helpers build
 * records, truncate copies to make damaged files, read private activity fields by reflection and
 * poll with Waits until a background load settles. Results are checked on the viewer's CurveSet,
 * the shown cells and headers read back with PS8File.LoadFromFile.
 */
package ru.caltano.psmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.CurveViewer;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.psmobile.examinations.Examination;
import ru.caltano.psmobile.examinations.PS8File;
import ru.caltano.psmobile.examinations.PS8FileHeader;
import ru.caltano.psmobile.host.Waits;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Writes a 12-lead record with the app's own PS8File: lead I ramps by 2 µV, lead II steps by
     * 1 mV, lead III jumps by 50 mV (the file's byte, short and int deltas); the others are flat.
     */
    static File writeRecord(File file, int id, String fio, long dateTime, int samples, float hr, String conclusion) throws Exception {
        CurveSet curves = new CurveSet();
        for (int lead = 0; lead < 12; lead++) {
            float[] values = new float[samples];
            // Only leads 0 to 2 get a signal; for the other nine the loop condition fails at once,
            // so they stay all zeros.
            for (int i = 0; i < samples && lead < 3; i++)
                values[i] = lead == 0 ? i * 0.000002f : lead == 1 ? (i % 2) * 0.001f : ((i / 50) % 2) * 0.05f;
            MemoryCurve curve = new MemoryCurve(values, CurveUnits.Volt, 250, BluetoothTestActivity.leadNames[lead]);
            curve.setHardwareChannel(lead);
            curves.Add(curve);
        }
        PS8FileHeader header = new PS8FileHeader();
        header.Version = 3;
        // Ticks is set to the per-lead sample count that the curves actually hold.
        header.Ticks = samples;
        header.NumLeads = 12;
        header.Frequency = 250;
        header.ID = id;
        header.FIO = fio;
        header.Sex = 1;
        // A serial tag in FileName that the edit test expects to survive a rename.
        header.FileName = "#SN:777";
        header.DateTime = new Timestamp(dateTime);
        header.BirthDate = new Timestamp(315532800000L);
        header.HR = hr;
        header.QRS = 96;
        header.Conclusion = conclusion;
        PS8File.WriteFile(header, curves, file.getPath());
        return file;
    }

    /**
     * Copies the first length bytes of record into to. The whole file is read before the output is
     * opened, so to may be record itself, as it is for in-place cuts. A length beyond the file
     * pads with zeros.
     */
    static void cutTo(File record, File to, int length) throws Exception {
        byte[] bytes = Files.readAllBytes(record.toPath());
        try (FileOutputStream out = new FileOutputStream(to)) {
            out.write(Arrays.copyOf(bytes, length));
        }
    }

    static File inRecords(String name) {
        return new File(BluetoothTestActivity.getECGFilesDirectory(), name);
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so menu calls and view
     * lookups work at once.
     */
    static ActivityController<BluetoothTestActivity> mainScreen() {
        return Robolectric.buildActivity(BluetoothTestActivity.class).setup();
    }

    /**
     * The load finishes off the test's call stack. Polling the private patientName field until it
     * equals the patient, for up to 5 s, is how a finished load is detected.
     */
    static void waitForLoad(BluetoothTestActivity main, String patient) {
        Waits.until(() -> patient.equals(fieldOf(main, "patientName")), 5000);
    }

    /**
     * A failed load shows as its progress dialog closing while currentLoadedFilePath stays null.
     */
    static void waitForFailedLoad(BluetoothTestActivity main) {
        Waits.until(() -> !((ProgressDialog) fieldOf(main, "progressDialog")).isShowing(), 5000);
        assertNull(fieldOf(main, "currentLoadedFilePath"));
    }

    /**
     * getDeclaredField on the runtime class finds only fields that class declares itself, not
     * inherited ones. A reflection failure becomes an AssertionError, so the test fails with that
     * cause.
     */
    static Object fieldOf(Object object, String name) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Marks shadow external storage as mounted, selects the load menu item, then builds
     * LoadECGActivity from the intent the main screen started for a result.
     */
    static LoadECGActivity openLoadList(BluetoothTestActivity main) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_load));
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoadECGActivity.class, open).setup().get();
    }

    /**
     * Each item's string form is the row text the assertions compare, whether the item is a parsed
     * record or a bare file name.
     */
    static String[] rows(ListView list) {
        String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = String.valueOf(list.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void aRecordChosenFromTheListIsShownWithItsPatientAndResults() throws Exception {
        // Two records: Ivan with the earlier timestamp and 625 samples, Anna with the later one
        // and 500 samples.
        writeRecord(inRecords("42_Ivan_Petrov.ps8"), 42, "Ivan Petrov", 1700000000000L, 625, 71.5f, "Sinus rhythm");
        writeRecord(inRecords("7_Anna_Orlova.ps8"), 7, "Anna Orlova", 1710000000000L, 500, 80f, "");
        // Anna's file is stored in the database as sent, which leaves Ivan's record as the only
        // unsent one.
        Examination sent = new Examination();
        sent.filename = "7_Anna_Orlova.ps8";
        sent.sent = true;
        PSApplication.getAppDB().examinationDAO().insertAll(sent);
        // cut within the header: a damaged file
        cutTo(inRecords("7_Anna_Orlova.ps8"), inRecords("5_Cut_Short.ps8"), 300);
        BluetoothTestActivity main = mainScreen().get();

        LoadECGActivity load = openLoadList(main);
        ListView list = load.getListView();
        String[] listed = rows(list);
        // newest first, damaged files last; the one not sent yet is marked
        assertEquals(3, listed.length);
        // A readable record's row starts with its ID and patient name, then CRLF. An unsent
        // record's row ends with "(not sent)". A damaged file's row is just its file name.
        assertTrue(listed[0], listed[0].startsWith("7 Anna Orlova\r\n"));
        assertTrue(listed[1], listed[1].startsWith("42 Ivan Petrov\r\n") && listed[1].endsWith("(not sent)"));
        assertEquals("5_Cut_Short.ps8", listed[2]);

        // Show unsent leaves only Ivan. idle() runs the filter's queued work before the count is
        // read, and the same holds for Show all and the search below.
        load.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_unsent));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        load.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_all));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) load.findViewById(R.id.searchLine)).setText("petrov");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // After the search, row 0 is the only row, so the click picks Ivan's record.
        shadowOf(list).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
        // The picked file travels in the load screen's result intent, which is passed to the main
        // screen by hand.
        shadowOf(main).receiveResult(new Intent(main, LoadECGActivity.class), Activity.RESULT_OK, shadowOf(load).getResultIntent());
        waitForLoad(main, "Ivan Petrov");

        CurveSet shown = ((CurveViewer) main.findViewById(R.id.ecgCurveViewer)).getCurves();
        assertEquals(12, shown.getCount());
        // All 625 samples load, including the 125 past the last whole second at 250 Hz.
        assertEquals(625, shown.getCurve(0).getLength());
        assertEquals(inRecords("42_Ivan_Petrov.ps8").getPath(), fieldOf(main, "currentLoadedFilePath"));
        // The HR cell may use a comma as decimal mark under the test locale, so it is normalised
        // before comparing.
        assertEquals("71.5", ((TextView) main.findViewById(R.id.cellHR)).getText().toString().replace(',', '.'));
        assertEquals("96", ((TextView) main.findViewById(R.id.cellQRS)).getText().toString());
    }

    @Test
    public void damagedFilesAreListedAfterTheRecordsAndRefusedWithTheAppsMessage() throws Exception {
        // Anna's record loses its last 100 bytes in place, so its header still parses and the list
        // shows it as a record.
        File cutData = writeRecord(inRecords("7_Anna_Orlova.ps8"), 7, "Anna Orlova", 1710000000000L, 250, 0, "");
        cutTo(cutData, cutData, (int) cutData.length() - 100);
        // cut within the header
        cutTo(cutData, inRecords("5_Cut_Short.ps8"), 300);
        BluetoothTestActivity main = mainScreen().get();
        LoadECGActivity load = openLoadList(main);

        ListView list = load.getListView();
        // The file cut within its header sorts after the readable record, at row 1.
        assertEquals("5_Cut_Short.ps8", rows(list)[1]);
        shadowOf(list).performItemClick(1);
        // Choosing the damaged file shows the app's alert and returns nothing, so the list stays
        // open.
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(message);
        assertEquals("The file is damaged", shadowOf(message).getMessage().toString());
        assertFalse(load.isFinishing());

        // a record whose samples are cut short: the load fails and its progress dialog goes
        shadowOf(list).performItemClick(0);
        // The record with cut samples is accepted by the list, so the main screen starts loading
        // it and must fail.
        shadowOf(main).receiveResult(new Intent(main, LoadECGActivity.class), Activity.RESULT_OK, shadowOf(load).getResultIntent());
        waitForFailedLoad(main);
    }

    @Test
    public void aPs8OpenedFromAnotherAppIsCopiedIntoTheRecordsAndShown() throws Exception {
        // the package manager hands .ps8 files to the main screen, earlier dots in the path or not
        for (String path : new String[]{"/sdcard/Download/ECG.2024-05-06.ps8", "/sdcard/Android/data/com.example.mail/files/Rec.ps8"}) {
            Intent other = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + path), "application/octet-stream");
            ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(other, 0);
            assertEquals(path, BluetoothTestActivity.class.getName(), found == null ? null : found.activityInfo.name);
        }
        // Written to the cache directory, outside the records folder, so the copy made on opening
        // can be told apart.
        File download = writeRecord(new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.ps8"), 12, "Oleg Ivanov", 1700000000000L, 500, 0, "");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(download));

        // Started from the VIEW intent, the main screen copies the file into the records as
        // 12_Oleg_Ivanov.ps8 and loads that copy, not the source.
        BluetoothTestActivity main = Robolectric.buildActivity(BluetoothTestActivity.class, view).setup().get();
        waitForLoad(main, "Oleg Ivanov");

        assertTrue(inRecords("12_Oleg_Ivanov.ps8").exists());
        assertEquals(inRecords("12_Oleg_Ivanov.ps8").getPath(), fieldOf(main, "currentLoadedFilePath"));
        assertEquals(500, ((CurveViewer) main.findViewById(R.id.ecgCurveViewer)).getCurves().getCurve(0).getLength());

        // a damaged one: nothing is loaded and the loading dialog goes
        File broken = new File(download.getParentFile(), "Broken scan.ps8");
        // Keeps only the first 1000 bytes of the readable file under a name with a space in it.
        cutTo(download, broken, 1000);
        BluetoothTestActivity opened = Robolectric.buildActivity(BluetoothTestActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))).setup().get();
        waitForFailedLoad(opened);
    }

    @Test
    public void editingThePatientSavesTheRecordUnderTheNewNameInPlaceOfTheOld() throws Exception {
        File old = writeRecord(inRecords("42_Ivan_Petrov.ps8"), 42, "Ivan Petrov", 1700000000000L, 500, 0, "");
        BluetoothTestActivity main = Robolectric.buildActivity(BluetoothTestActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(old))).setup().get();
        waitForLoad(main, "Ivan Petrov");
        // The path the record was loaded from, kept to check that the rename removes it.
        File loaded = new File((String) fieldOf(main, "currentLoadedFilePath"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        // The edit item starts PatientDataActivity for a result; the intent carries the loaded
        // patient, which prefills the name field.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        PatientDataActivity editor = Robolectric.buildActivity(PatientDataActivity.class, edit).setup().get();
        assertEquals("Ivan Petrov", ((EditText) editor.findViewById(R.id.editText1)).getText().toString());
        // patient data pasted with an ID that is not a number is refused, and Done still works
        ((android.content.ClipboardManager) editor.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                android.content.ClipData.newPlainText("patient", "{\"id\":\"A-17\",\"fullname\":\"Anna Orlova\",\"gender\":2}"));
        editor.onPasteClick(null);
        // The ID field still reads 42, so the refused paste changed no field.
        assertEquals("The clipboard holds no patient data", ShadowToast.getTextOfLatestToast());
        assertEquals("42", ((EditText) editor.findViewById(R.id.editTextID)).getText().toString());
        ((EditText) editor.findViewById(R.id.editText1)).setText("Ivan Sidorov");
        editor.onDoneClick(null);
        // Feeding the editor's result back to the main screen saves the record under the new name.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        File renamed = inRecords("42_Ivan_Sidorov.ps8");
        // The renamed file is read through MonitoringTest's loader with 500 expected samples; the
        // one-element array receives its curves.
        PS8FileHeader header = MonitoringTest.loadWhenWritten(renamed, 500, new CurveSet[1]);
        assertEquals("Ivan Sidorov", header.FIO);
        assertEquals(42, header.ID);
        // The serial tag carries over and the old file is gone, so the save replaced the record
        // instead of copying it.
        assertEquals("#SN:777", header.FileName);
        assertFalse(loaded.exists());
    }

    @Test
    public void anEditedInterpretationIsSavedIntoTheLoadedRecord() throws Exception {
        File record = writeRecord(inRecords("3_Olga_Popova.ps8"), 3, "Olga Popova", 1700000000000L, 500, 64f, "Sinus rhythm");
        BluetoothTestActivity main = mainScreen().get();
        LoadECGActivity load = openLoadList(main);
        // Olga's is the only record, so row 0 is hers.
        shadowOf(load.getListView()).performItemClick(0);
        shadowOf(main).receiveResult(new Intent(main, LoadECGActivity.class), Activity.RESULT_OK, shadowOf(load).getResultIntent());
        waitForLoad(main, "Olga Popova");

        ((EditText) main.findViewById(R.id.editTextIntepretation)).setText("Sinus rhythm, normal axis");
        // Editing the interpretation enables the save button. It disables again once the save is
        // done, which the wait polls for.
        assertTrue(main.findViewById(R.id.btnSaveChanges).isEnabled());
        main.findViewById(R.id.btnSaveChanges).performClick();
        Waits.until(() -> !main.findViewById(R.id.btnSaveChanges).isEnabled(), 5000);

        PS8FileHeader header = new PS8FileHeader();
        // Reloading from disk shows the new conclusion with HR and all 500 samples unchanged.
        CurveSet curves = PS8File.LoadFromFile(record.getPath(), header);
        assertEquals("Sinus rhythm, normal axis", header.Conclusion);
        assertEquals(64f, header.HR, 0.01f);
        assertEquals(500, curves.getCurve(0).getLength());
    }

    @Test
    public void scaleButtonsCycleTheViewerAndAreKept() {
        ActivityController<BluetoothTestActivity> controller = mainScreen();
        BluetoothTestActivity main = controller.get();
        CurveViewer viewer = main.findViewById(R.id.ecgCurveViewer);
        // Each X press steps the scale 25 → 50 → 5. One Y press gives 2000.
        assertEquals(25f, viewer.getXScale(), 0);
        main.findViewById(R.id.btnScaleX).performClick();
        assertEquals(50f, viewer.getXScale(), 0);
        main.findViewById(R.id.btnScaleX).performClick();
        assertEquals(5f, viewer.getXScale(), 0);
        main.findViewById(R.id.btnScaleY).performClick();
        assertEquals(2000f, viewer.getYScale(), 0);

        // Destroying the screen and building a new one proves the scales were stored and restored,
        // not just kept in the old view.
        controller.pause().stop().destroy();
        CurveViewer next = mainScreen().get().findViewById(R.id.ecgCurveViewer);
        assertEquals(5f, next.getXScale(), 0);
        assertEquals(2000f, next.getYScale(), 0);
    }

    @Test
    public void aRecordOfPartSecondsLoadsWholeWithItsHeader() throws Exception {
        // 625 samples is 2.5 s at 250 Hz, and the conclusion is 300 characters long.
        File record = writeRecord(inRecords("9_Part_Second.ps8"), 9, "Part Second", 1700000000000L, 625, 58.3f, "Q".repeat(300));

        PS8FileHeader header = new PS8FileHeader();
        CurveSet curves = PS8File.LoadFromFile(record.getPath(), header);

        assertEquals(625, curves.getCurve(0).getLength());
        // Checks each lead at a telling sample: lead I's ramp at its last sample, lead II's 1 mV
        // step at 623, lead III's 50 mV level at 99 and its fall back to zero at 100.
        assertEquals(624 * 0.000002f, readAt(curves, 0, 624), 0.000001f);
        assertEquals(0.001f, readAt(curves, 1, 623), 0.000001f);
        assertEquals(0.05f, readAt(curves, 2, 99), 0.000001f);
        assertEquals(0f, readAt(curves, 2, 100), 0.000001f);
        assertEquals("Part Second", header.FIO);
        assertEquals(new Timestamp(1700000000000L), header.DateTime);
        assertEquals(58.3f, header.HR, 0.05f);
        assertEquals("Q".repeat(300), header.Conclusion);
    }

    @Test
    public void theOlderCopyReadsBackARecordThatStartsAwayFromZero() throws Exception {
        // Every sample has a 1 mV base, so the first value is away from zero and the read-back
        // must restore that level, not only the steps.
        float[] values = new float[250];
        for (int i = 0; i < values.length; i++)
            values[i] = 0.001f + i * 0.000002f;
        CurveSet curves = new CurveSet();
        curves.Add(new MemoryCurve(values, CurveUnits.Volt, 250, "I"));
        // Writes and reads with the ru.caltano.psmobile PS8File and PS8FileHeader instead of the
        // examinations ones, giving every text field an empty string.
        ru.caltano.psmobile.PS8FileHeader header = new ru.caltano.psmobile.PS8FileHeader();
        header.Version = 3;
        header.Ticks = 250;
        header.NumLeads = 1;
        header.Frequency = 250;
        header.DateTime = header.BirthDate = new Timestamp(1700000000000L);
        header.FileName = header.FIO = header.Institution = header.Department = header.Doctor = "";
        header.Address = header.Diagnosis = header.Conclusion = header.Notes = "";
        File record = inRecords("Older.ps8");
        ru.caltano.psmobile.PS8File.WriteFile(header, curves, record.getPath());

        CurveSet back = ru.caltano.psmobile.PS8File.LoadFromFile(record.getPath(), new ru.caltano.psmobile.PS8FileHeader());

        assertEquals(250, back.getCurve(0).getLength());
        assertEquals(0.001f, readAt(back, 0, 0), 0.000001f);
        assertEquals(0.001f + 249 * 0.000002f, readAt(back, 0, 249), 0.000001f);
    }

    /**
     * Reads the single sample at index of the given lead through the curve's read.
     */
    static float readAt(CurveSet curves, int lead, int index) {
        float[] value = new float[1];
        curves.getCurve(lead).read(value, index, 1);
        return value[0];
    }

    @Test
    public void theAddButtonImportsAPickedRecordIntoTheList() throws Exception {
        File picked = writeRecord(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.ps8"), 8, "Petr Ilin", 1700000000000L, 250, 0, "");
        LoadECGActivity load = openLoadList(mainScreen().get());

        load.findViewById(R.id.addFileBtn).performClick();
        Intent pick = shadowOf(load).getNextStartedActivityForResult().intent;
        // The add button opens the system document picker, which is answered here with the picked
        // file's URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(load).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The picked file is copied in under its ID and patient name and shown at the top of the
        // list.
        assertTrue(inRecords("8_Petr_Ilin.ps8").exists());
        assertTrue(rows(load.getListView())[0].startsWith("8 Petr Ilin\r\n"));
    }
}
