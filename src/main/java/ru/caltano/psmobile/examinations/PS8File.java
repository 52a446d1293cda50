/*
 * Reads and writes a binary ECG record made of a little-endian header followed by delta-encoded
 * samples for each lead. The header mixes ints, bytes, day-count doubles and fixed-width
 * windows-1251 string fields whose first byte holds the text length. WriteFile runs
 * WriteFileHeader and then WriteCurveData. LoadFromFile and readHeaderOnly both parse through
 * readHeaderInternal, so the reader and the writer must keep exactly the same field order and
 * widths, including the extra blocks written when Version exceeds 2. CopyFileToPS8Folder imports a
 * content URI into the ECG folder, reads its header and renames the copy after the patient fields,
 * using getUniqueFilename so no existing file is overwritten.
 */
package ru.caltano.psmobile.examinations;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;

import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.psmobile.BluetoothTestActivity;
import ru.caltano.psmobile.PSApplication;

public class PS8File {

    /**
     * Builds a field of exactly SizeBytes bytes: byte 0 holds the encoded length, the text
     * follows, and the rest stays zero. Text longer than SizeBytes-1 bytes is cut, and null is
     * written as length 0. For example, "Ab" with SizeBytes 17 gives 2, 'A', 'b' and fourteen zero
     * bytes.
     */
    public static byte[] ConvertToDelphiString(String sources, int SizeBytes) throws UnsupportedEncodingException {
        String cp1251 = "windows-1251";

        if (sources == null)
            sources = "";

        byte[] content = sources.getBytes(cp1251);
        byte[] ResultString = new byte[SizeBytes];
        Arrays.fill(ResultString, (byte)0);

        int length = Math.min(SizeBytes - 1, content.length);
        ResultString[0] = (byte)length;
        System.arraycopy(content, 0, ResultString, 1, length);
        return ResultString;
    }

    /**
     * Reads the length from byte 0 as unsigned (0–255) and clamps it to the bytes present, so a
     * larger length cannot read past the buffer. For example, a 17-byte buffer whose length byte
     * is 200 yields 16 characters.
     */
    public static String ExtractFromDelphiString(byte[] source) throws UnsupportedEncodingException {
        String cp1251 = "windows-1251";

        int size = Byte.toUnsignedInt(source[0]);

        if (size > (source.length - 1))
            size = source.length - 1;

        return new String(source, 1, size, cp1251);
    }

    /**
     * Unix-epoch seconds of day zero of the stored day count; the value is negative because that
     * day lies before 1970.
     */
    private static final long ORIGIN_TIME = -2209161600L;   // 30/12/1899 00:00:00

    /**
     * Integer division first drops milliseconds to whole seconds, then the offset from ORIGIN_TIME
     * is turned into fractional days. For example, Unix time 0 gives 2209161600 / 86400 = 25569.0.
     * A null argument throws rather than writing a default value.
     */
    public static double ConvertToDelphiDateTime(Timestamp time)
    {
        if (time == null)
            throw new IllegalArgumentException("ConvertToDateTime cannot convert from null");

        return (double)(time.getTime() / 1000 - ORIGIN_TIME)/(double)86400;
    }


    /**
     * Inverse of ConvertToDelphiDateTime, floored to whole seconds so sub-second precision is
     * lost. For example, 25569.5 gives 2209204800 s, which becomes 43200 s after the offset, or
     * 43,200,000 ms.
     */
    public static Timestamp ExtractFromDelphiDateTime(double delphi_time)  {

        long value = (long)Math.floor(delphi_time * 86400);
        return new Timestamp((value + ORIGIN_TIME) * 1000);
    }


    /**
     * For content URIs, uses the provider's display-name column. If the scheme differs, no row
     * comes back, or the column is absent, it falls back to the URI path. The cursor is closed in
     * the finally block even if reading it throws.
     */
    public static String getFileName(Uri uri, ContentResolver cr) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = cr.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0)
                        result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            // Keeps only the text after the last slash, so "/a/b/rec.ps8" becomes "rec.ps8"; a
            // path with no slash is kept whole.
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }

        return result;
    }


    /**
     * Returns the final path. If the rename fails, it returns the path of the copy instead. If any
     * exception is thrown, it prints the stack trace and returns null.
     */
    public static String CopyFileToPS8Folder(Uri fileUri,  ContentResolver cr)  throws IOException {

        String displayName = getFileName(fileUri, cr);

        File targetFile = getUniqueFilename(toFileName(displayName));
        String targetPath = targetFile.getPath();

        try {

            // Opens the stream through the application context's resolver, not through cr.
            // Files.copy fails when the target already exists, so the unique name picked above is
            // what lets the copy proceed.
            try (java.io.InputStream in = PSApplication.getAppContext().getContentResolver().openInputStream(fileUri)) {
                Files.copy(in, Paths.get(targetPath));
            }

            // Only the header is parsed; it supplies the patient fields used to build the final
            // name.
            PS8FileHeader fileHeader = readHeaderOnly(targetPath);

            String newName = fileHeader.FIO + ".ps8";
            // For example, ID 42 with FIO "A B" gives "42_A B.ps8", which toFileName turns into
            // "42_A_B.ps8". An ID of 0 or less leaves just "A_B.ps8".
            if (fileHeader.ID > 0) newName = fileHeader.ID + "_" + newName;
            File newFile = getUniqueFilename(toFileName(newName));

            if(targetFile.renameTo(newFile))
                targetPath = newFile.getPath();

            return targetPath;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces spaces, '/' and the platform separator with '_' so the name stays one entry inside
     * the folder. The names "." and ".." become "_" and "__".
     */
    private static String toFileName(String name) {
        String result = name.replace(' ', '_').replace('/', '_').replace(File.separatorChar, '_');
        if (result.equals(".") || result.equals(".."))
            result = result.replace('.', '_');
        return result;
    }

    /**
     * Returns the name unchanged if it is free; otherwise it tries "<base>_(1).ps8", "_(2)" and so
     * on until one does not exist. The base is everything before the last dot, so "x.ps8" becomes
     * "x_(1).ps8". The suffix is always ".ps8", whatever the original extension was.
     */
    public static File getUniqueFilename(String filename)
    {
        File ECGFileFolder = BluetoothTestActivity.getECGFilesDirectory();
        File file = new File(ECGFileFolder, filename);

        if (file.exists()) {

            int i = 1;
            do {
                String name = String.format("%s_(%d).ps8", filename.substring(0, filename.lastIndexOf('.')), i);
                file = new File(ECGFileFolder, name);
                i++;
            }
            while (file.exists()) ;

        }

        return file;
    }

    /**
     * Запись файла на диск
     * @param header заголовок файла, заполненный данными пользователя
     * @param curves кривые ЭКГ
     * @param filename путь для сохранения
     * @return всегда true
     */

    public static boolean WriteFile(PS8FileHeader header, CurveSet curves, String filename) throws IOException {

        LEDataOutputStream out;

        // The java.nio.file API exists on Android only from API 26 (O), so older devices fall back
        // to FileOutputStream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            out = new LEDataOutputStream(Files.newOutputStream(Paths.get(filename)));
        else
            out = new LEDataOutputStream(new FileOutputStream(filename));

        WriteFileHeader(header, out);
        // The sample writer takes its lead and sample counts from the header, so NumLeads and
        // Ticks must agree with the curve set passed in.
        WriteCurveData(curves, out, header.NumLeads, header.Ticks);
        out.close();

        return true;
    }

    /**
     * String widths include the length byte, so FIO holds at most 50 bytes and each 256-byte field
     * holds at most 255.
     */
    private static boolean WriteFileHeader(PS8FileHeader header, DataOutput output) throws IOException, UnsupportedEncodingException {

        output.write(ConvertToDelphiString("Poly-Spectr-8ECG", 17));   // 17 - Signature
        output.writeInt(header.Version);
        output.writeInt(header.Ticks);
        output.writeInt(header.NumLeads);
        output.writeInt(header.Frequency);
        output.writeByte(header.LowPassFilter);
        output.writeByte(header.NotchFilter);
        output.writeDouble(ConvertToDelphiDateTime(header.DateTime));
        output.write(ConvertToDelphiString(header.FileName, 81));
        output.write(ConvertToDelphiString(header.FIO, 51));
        output.writeDouble(ConvertToDelphiDateTime(header.BirthDate));
        output.writeByte(header.Sex);
        output.write(ConvertToDelphiString(header.Institution, 256));
        output.write(ConvertToDelphiString(header.Department, 256));
        output.write(ConvertToDelphiString(header.Doctor, 256));
        output.write(ConvertToDelphiString(header.Address, 256));
        output.write(ConvertToDelphiString(header.Diagnosis, 256));
        output.write(ConvertToDelphiString(header.Conclusion, 256));
        // The first Conclusion field keeps at most 255 bytes; this second field takes the
        // characters from index 255 onward, and the reader joins the two. windows-1251 uses one
        // byte per character, so the character index matches the byte cut.
        if (header.Version > 2)
            output.write(ConvertToDelphiString((header.Conclusion != null && header.Conclusion.length() > 255)
                    ? header.Conclusion.substring(255) : "", 256));
        output.write(ConvertToDelphiString(header.Notes, 256));

        if (header.Version > 2) {
            output.writeInt(header.ID);
            // HR is stored in tenths, so 72.5 becomes 725. The other values are cast to short,
            // which drops fractions: a QT of 401.7 is stored as 401.
            output.writeShort((short)(header.HR * 10));
            output.writeShort((short)header.MinRR);
            output.writeShort((short)header.MaxRR);
            output.writeShort((short)header.AvgRR);
            output.writeShort((short)header.P);
            output.writeShort((short)header.PR);
            output.writeShort((short)header.QRS);
            output.writeShort((short)header.QT);
            output.writeShort((short)header.QTc);
            output.writeShort((short)header.AFQRS);
        }

        return true;
    }

    /**
     * Each lead's first sample is written as a full int, scaled by 1,000,000 and negated. Each
     * later sample is written as delta = previous − current: a single byte if it lies in
     * −126..127, the marker −128 plus a short if it fits in 16 bits, or the marker −127 plus the
     * absolute int. −128 and −127 are reserved as markers, which is why the one-byte range starts
     * at −126.
     */
    private static void WriteCurveData(CurveSet curves, DataOutput output, int nleads, int nsamples) throws IOException {

        // The arrays are sized for at most 12 leads, so nleads must not exceed CURBUFSIZE.
        int CURBUFSIZE = 12; // Максимальное количество одновременно считываемых кривых

        int previousValues[] = new int[CURBUFSIZE];
        int currentValues[] = new int[CURBUFSIZE];

        float sample[] = new float[nleads];

        for (int i = 0; i < nleads; ++i) {
            curves.getCurve(i).read(sample, 0, 1);
            // For example, a sample of 0.5 is stored as −500000.
            previousValues[i] = -(int)(sample[0] * 1000000.0f);
            output.writeInt(previousValues[i]);
        }

        for (int j = 1; j < nsamples; ++j) {
            for (int i = 0; i < nleads; ++i) {
                curves.getCurve(i).read(sample, j, 1);
                currentValues[i] = -(int)(sample[0] * 1000000.0f);
            }
            for (short i = 0; i < nleads; ++i) {
                // For example, a previous value of −500000 and a current value of −499900 give a
                // delta of −100, written as one byte. A delta of 1000 gives −128 followed by the
                // short 1000. A delta of 100000 gives −127 followed by the current value.
                int delta = previousValues[i] - currentValues[i];
                if ((delta >= -126) && (delta <= 127))
                    output.writeByte((byte)delta);
                else
                if ((delta >= -32768) && (delta <= 32767)) {
                    output.writeByte(-128);
                    output.writeShort(delta);
                } else {
                    output.writeByte(-127);
                    output.writeInt(currentValues[i]);
                }
                // The exact integer becomes the new reference, so deltas never accumulate rounding
                // error.
                previousValues[i] = currentValues[i];
            }
        }
    }

    /**
     * Reads the whole file into memory, fills the caller's header, then decodes the samples from
     * the same stream positioned right after the header.
     */
    public static CurveSet LoadFromFile(String fn, PS8FileHeader header) throws IOException {
        File file = new File(fn);
        byte[] bytes = new byte[(int) file.length()];

        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(bytes);
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        LEDataInputStream dis = new LEDataInputStream(bis);

        readHeaderInternal(dis, header);

        // With a zero rate, the curve duration nsamples / sampleRate below would not be finite, so
        // 250 is used instead.
        if (header.Frequency == 0) header.Frequency = 250;

        CurveSet curves = ReadCurveData(dis, header.NumLeads, header.Ticks, header.Frequency);

        dis.close();

        return curves;
    }

    /**
     * Must mirror WriteFileHeader field for field. Each string is read into a fixed buffer of the
     * same width the writer used.
     */
    private  static void readHeaderInternal(LEDataInputStream input, PS8FileHeader header)
            throws IOException {

        byte[] buffer = new byte [17];
        input.readFully(buffer);
        header.Signature = ExtractFromDelphiString(buffer);
        header.Version = input.readInt();
        header.Ticks = input.readInt();
        header.NumLeads = input.readInt();
        header.Frequency = input.readInt();
        header.LowPassFilter = input.readByte();
        header.NotchFilter = input.readByte();

        header.DateTime = ExtractFromDelphiDateTime(input.readDouble());

        buffer = new byte[81];
        input.readFully(buffer);
        header.FileName = ExtractFromDelphiString(buffer);

        buffer = new byte[51];
        input.readFully(buffer);
        header.FIO = ExtractFromDelphiString(buffer);

        header.BirthDate = ExtractFromDelphiDateTime(input.readDouble());
        header.Sex = input.readByte();

        // The 256-byte buffer is reused because readFully fills every byte on each call.
        buffer = new byte[256];

        input.readFully(buffer);
        header.Institution = ExtractFromDelphiString(buffer);

        input.readFully(buffer);
        header.Department = ExtractFromDelphiString(buffer);

        input.readFully(buffer);
        header.Doctor = ExtractFromDelphiString(buffer);

        input.readFully(buffer);
        header.Address = ExtractFromDelphiString(buffer);

        input.readFully(buffer);
        header.Diagnosis = ExtractFromDelphiString(buffer);

        input.readFully(buffer);
        header.Conclusion = ExtractFromDelphiString(buffer);

        // For versions above 2, the overflow field holding Conclusion characters from index 255
        // onward is appended here.
        if (header.Version > 2){
            input.readFully(buffer);
            header.Conclusion += ExtractFromDelphiString(buffer);
        }

        input.readFully(buffer);
        header.Notes = ExtractFromDelphiString(buffer);

        if (header.Version > 2) {
            header.ID = input.readInt();
            // Converts tenths back, so 725 becomes 72.5.
            header.HR = input.readShort() / 10f;
            header.MinRR = input.readShort();
            header.MaxRR = input.readShort();
            header.AvgRR = input.readShort();
            header.P = input.readShort();
            header.PR = input.readShort();
            header.QRS = input.readShort();
            header.QT = input.readShort();
            header.QTc = input.readShort();
            header.AFQRS = input.readShort();
        }
    }

    /**
     * Parses only the header through a buffered stream and closes it without touching the sample
     * data.
     */
    public static PS8FileHeader readHeaderOnly(String filename) throws IOException {

        LEDataInputStream input;
        input = new LEDataInputStream(new BufferedInputStream(new FileInputStream(filename)));

        PS8FileHeader fileHeader = new PS8FileHeader();
        readHeaderInternal(input, fileHeader);
        input.close();

        return fileHeader;
    }

    /**
     * Reverses WriteCurveData and builds one MemoryCurve per lead. Each lead's first value is a
     * full int. After that, each lead reads a marker byte per sample, and the delta is subtracted
     * because the writer stored previous − current. Values are negated and divided by 1,000,000 to
     * get back the original floats.
     */
    private static CurveSet ReadCurveData(LEDataInputStream in, int nleads, int nsamples, int sampleRate) throws IOException {
        int CURBUFSIZE = 12;
        CurveSet curveSet = new CurveSet();

        int curbuf[] = new int[CURBUFSIZE];

        int
                absoluteValue,
                shortDelta;

        for (int i = 0; i < nleads; i++) {
            // The duration is nsamples / sampleRate; for example, 5000 ticks at 500 give 10.0. The
            // lead name is taken by index from leadNames.
            MemoryCurve curve = new MemoryCurve((double) nsamples / sampleRate, CurveUnits.Volt, sampleRate, BluetoothTestActivity.leadNames[i]);
            curve.setHardwareChannel(i);
            curveSet.Add(curve);

            curbuf[i] = in.readInt();
        }

        // All 12 slots get a one-element array, but only the first nleads are filled for each
        // Write.
        float[][] curr = new float[CURBUFSIZE][];
        for (int x = 0; x < CURBUFSIZE; x++)
            curr[x] = new float[1];


        for (int i = 0; i < nleads; i++)
            curr[i][0] = (-(float)curbuf[i] / 1000000.0f);

        curveSet.Write(curr, null);

        for (int j = 1; j < nsamples; j++) {
            for (short i = 0; i < nleads; i++) {
                byte deltaByte = in.readByte();
                // For example, a byte of 100 subtracts 100. −128 reads a short delta, and −127
                // replaces the value with an absolute int.
                switch (deltaByte) {
                    case -128:
                        shortDelta = in.readShort();
                        curbuf[i] = curbuf[i] - shortDelta;
                        break;
                    case -127:
                        absoluteValue = in.readInt();
                        curbuf[i] = absoluteValue;
                        break;
                    default:
                        curbuf[i] = curbuf[i] - deltaByte;
                        break;
                }
            }

            for (int i = 0; i < nleads; i++) {
                curr[i][0] = (-((float)curbuf[i]) / 1000000.0f);
            }

            curveSet.Write(curr, null);

        }

        return curveSet;
    }
}
