/*
 * Reads and writes a binary ECG record made of two parts. The first is a fixed-order header of
 * 32-bit integers, bytes, day-count doubles and length-prefixed windows-1251 text fields. The
 * second is the samples: each value is multiplied by 1,000,000, negated and truncated to int. Each
 * lead's first sample is stored whole. Each later tick holds one entry per lead: a one-byte delta,
 * a 0x80 marker with a 16-bit delta, or a 0x81 marker with the full value. WriteFile writes a
 * whole CurveSet in one pass, while an instance writes the header in its constructor and
 * WriteDirect appends sample blocks through a byte buffer. LoadFromFile and readHeaderOnly parse
 * through readHeaderInternal, whose field order must mirror WriteFileHeader.
 */
package ru.caltano.psmobile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;

import ru.caltano.curves.BaseCurve;
import ru.caltano.curves.CurveSet;
import ru.caltano.curves.CurveUnits;
import ru.caltano.curves.MemoryCurve;
import ru.caltano.psmobile.examinations.LEDataInputStream;
import ru.caltano.psmobile.examinations.LEDataOutputStream;

public class PS8File {
    /**
     * Subtracting this from Unix seconds gives seconds since the day-count origin; 2209161600 /
     * 86400 is exactly 25569 days.
     */
    private static final long ORIGIN_TIME = -2209161600L;

    private static final Timestamp origin = new Timestamp(ORIGIN_TIME);

    /**
     * Builds a field of exactly length bytes: byte 0 holds the text length capped at length - 1,
     * then the encoded text, then zero padding. For example, the 17-byte signature field gets
     * prefix 16 and 16 characters, and a 256-byte field holds at most 255 characters, the largest
     * count one unsigned prefix byte carries. A null string becomes an empty field.
     */
    public static byte[] ConvertToDelphiString(String s, int length) throws UnsupportedEncodingException {
        if (s == null)
            s = "";
        byte[] encoded = s.getBytes("windows-1251");
        byte[] res = new byte[length];
        Arrays.fill(res, (byte)0);
        int resultLen = (length - 1 > s.length()) ? s.length() : length - 1;
        res[0] = (byte)resultLen;
        System.arraycopy(encoded, 0, res, 1, resultLen);
        return res;
    }

    public static String ExtractFromDelphiString(byte[] buf) throws UnsupportedEncodingException {
        // the length prefix is an unsigned byte
        int len = buf[0] & 0xff;
        // A prefix larger than the field is clamped, so a prefix of 200 in a 51-byte field decodes
        // 50 bytes instead of failing.
        if (len > (buf.length - 1))
            len = buf.length - 1;
        return new String(buf, 1, len, "windows-1251");
    }


    public static double ConvertToDelphiDateTime(Timestamp date) {
        if (date == null)
            throw new IllegalArgumentException("ConvertToDateTime cannot convert from null");
        // Integer division of the millisecond time drops the fractional second before conversion;
        // a timestamp of 0 ms gives 2209161600 / 86400 = 25569.0 days.
        double ticks = date.getTime() / 1000;
        return ((ticks - ORIGIN_TIME)/ 86400.0);
    }

    /**
     * Inverse at one-second resolution: days become seconds, are floored, shifted back by
     * ORIGIN_TIME and scaled to milliseconds. For example, 25569.5 gives 2209204800 s, minus
     * 2209161600 is 43200 s, which is 43,200,000 ms.
     */
    public static Timestamp ExtractFromDelphiDateTime(double delphiTicks) {
        double jsTime = delphiTicks * 86400;
        long secondsTime = (long)Math.floor(jsTime);
        return new Timestamp((secondsTime + ORIGIN_TIME) * 1000);
    }

    /**
     * The copy's name is the header FIO text plus .ps8, with an underscore appended until no file
     * has that name (FIO.ps8, FIO_.ps8, FIO__.ps8). The result is null when reading the header,
     * validating the name or copying throws IOException.
     */
    public static String SaveFileToPS8Folder(String path) throws IOException {

        try{
            PS8FileHeader header =readHeaderOnly(path);
            if(header!=null){
                String inserted_path = header.FIO;
                String destPath = pathInFolder(String.valueOf(BluetoothTestActivity.getECGFilesDirectory()), inserted_path + ".ps8");

                while (Files.exists(Paths.get(destPath))){
                    inserted_path+="_";
                    destPath = pathInFolder(String.valueOf(BluetoothTestActivity.getECGFilesDirectory()), inserted_path + ".ps8");
                }

                Files.copy(Paths.get(path), Paths.get(destPath));
                return destPath;}
        } catch (IOException e) {
            e.printStackTrace();
        }
    return null;
    }

    /**
     * Throws IOException when the normalised target lies outside folder or equals it, as with a
     * name holding ../ segments; the returned string joins the unnormalised folder and name.
     */
    private static String pathInFolder(String folder, String name) throws IOException {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path dest = base.resolve(name).normalize();
        if (!dest.startsWith(base) || dest.equals(base))
            throw new IOException("Invalid file name: " + name);
        return folder + "/" + name;
    }

    /**
     * The stream is closed even when a write throws, and errors propagate, so the method returns
     * true whenever it returns at all.
     */
    public static boolean WriteFile(PS8FileHeader header, CurveSet curves, String filename) throws IOException {
        BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(filename));
        LEDataOutputStream dos=new LEDataOutputStream(bos);
        try {
            WriteFileHeader(header, dos);
            WriteCurveData(curves, dos, header.NumLeads);
        } finally {
            dos.close();
        }
        return true;
    }

    /**
     * Fixed text widths (17, 81, 51 and seven fields of 256 bytes) give every header the same
     * size; a null DateTime or BirthDate throws IllegalArgumentException from the date conversion.
     */
    private static boolean WriteFileHeader(PS8FileHeader header, DataOutput writer) throws IOException, UnsupportedEncodingException {
        writer.write(ConvertToDelphiString("Poly-Spectr-8ECG", 17));
        writer.writeInt(header.Version);
        writer.writeInt(header.Ticks);
        writer.writeInt(header.NumLeads);
        writer.writeInt(header.Frequency);
        writer.writeByte(header.LowPassFilter);
        writer.writeByte(header.NotchFilter);
        writer.writeDouble(ConvertToDelphiDateTime(header.DateTime));
        writer.write(ConvertToDelphiString(header.FileName, 81));
        writer.write(ConvertToDelphiString(header.FIO, 51));
        writer.writeDouble(ConvertToDelphiDateTime(header.BirthDate));
        writer.writeByte(header.Sex);
        writer.write(ConvertToDelphiString(header.Institution, 256));
        writer.write(ConvertToDelphiString(header.Department, 256));
        writer.write(ConvertToDelphiString(header.Doctor, 256));
        writer.write(ConvertToDelphiString(header.Address, 256));
        writer.write(ConvertToDelphiString(header.Diagnosis, 256));
        writer.write(ConvertToDelphiString(header.Conclusion, 256));
        writer.write(ConvertToDelphiString(header.Notes, 256));
        return true;
    }

    private static void WriteCurveData(CurveSet curves, DataOutput writer, int numLeads) throws IOException {
        // Work arrays hold 12 leads, so numLeads must not exceed 12.
        int[] values = new int[12];
               int[] prevValues = new int[12];
        int len;
        float[] tmp= new float[numLeads];
        for(int i = 0; i < numLeads; i++) {
            curves.getCurve(i).read(tmp,0,1);
            prevValues[i] = -(int)(1000000 *tmp[0]);
            writer.writeInt(prevValues[i]);
        }

        // The tick count comes from lead 0, so every other lead needs at least that many samples.
        len = curves.getCurve(0).getLength();
        for (int t = 1; t < len; t++) {
            if (t < len) {
                for (int i = 0; i < numLeads; i++){
                    curves.getCurve(i).read(tmp,t,1);
                    values[i] = -(int) (1000000 * tmp[0]);
                }



                for (short i = 0; i < numLeads; i++) {
                    // The reader subtracts the delta back: previous 1000 and current 1050 give
                    // delta -50, written as byte 0xCE, and 1000 - (-50) restores 1050.
                    int delta = prevValues[i] - values[i];
                    // The one-byte range stops at -126 because bytes -128 (0x80) and -127 (0x81)
                    // are the markers, so deltas of -127 and -128 take the 16-bit form.
                    if (delta >= -126 && delta <= 127) {
                        writer.writeByte((byte) delta);
                    } else {
                        if (delta >= -32768 && delta <= 32767) {
                            writer.writeByte((byte) 128); // 0x80
                            writer.writeShort(delta);
                        } else {
                            // Past 16 bits the absolute value is stored, and the reader replaces
                            // its running value instead of subtracting.
                            writer.writeByte((byte) 129); // 0x81
                            writer.writeInt(values[i]);
                        }
                    }
                    prevValues[i] = values[i];
                }
            }
        }
    }


    /**
     * Incremental-writer state: the output and header captured at construction, the last value per
     * lead (12 slots), the tick count, and a 4096-byte staging buffer.
     */
    private DataOutput directWriter;
    int[] directPrevValues;
    int directNumLeads;
    PS8FileHeader directHeader;
    int directTicks;
    private int directBufferLen;
    private byte[] directBuffer;
    private String aFileName;
    private boolean writeError;

    /**
     * Writes the header at once, so header.Ticks must already be set; samples follow only through
     * WriteDirect.
     */
    public PS8File(LEDataOutputStream _writer, PS8FileHeader header, String fileName) throws UnsupportedEncodingException, IOException {
        directPrevValues = new int[12];
        directWriter = _writer;
        directNumLeads = header.NumLeads;
        directHeader = header;
        WriteFileHeader(header, directWriter);
        directTicks = 0;
        directBufferLen = 4096;
        directBuffer = new byte[directBufferLen];
        aFileName = fileName;
        writeError = false;
    }

    public String getFileName() {
        return aFileName;
    }

    public void setFileName(String aValue) {
        aFileName = aValue;
    }

    public boolean getWriteError() {
        return writeError;
    }

    private int[] directValues = new int[12];

    private int directBufferPos;

    /**
     * Appends a block indexed tmp[lead][sample], whose length is taken from lead 0 and returned.
     * The first call writes each lead's first sample whole, straight to the writer while the
     * buffer is empty, so base values precede all deltas; sample 0 is then skipped. Later calls
     * continue the delta chain from the last sample of the previous block.
     */
    public int WriteDirect(float[][] tmp) throws IOException {

        int tmpLen;
        tmpLen = tmp[0].length;

        int t;
        if (directTicks == 0) {
            for(int i = 0; i < directNumLeads; i++) {
                directPrevValues[i] = -(int)(1000000 * tmp[i][0]);
                directWriter.writeInt(directPrevValues[i]);
            }
            t = 1;
            directTicks = 1;
            directBufferPos = 0;
        } else {
            t = 0;
        }

        for (; t < tmpLen; t++) {
            if (t < tmpLen) {
                for (int i = 0; i < directNumLeads; i++)
                    directValues[i] = -(int) (1000000 * tmp[i][t]);


                for (short i = 0; i< directNumLeads; i++) {
                    int delta = directPrevValues[i] - directValues[i];
                    if (delta >= -126 && delta <= 127) {
                        directBuffer[directBufferPos++] = (byte) delta;
                    } else {
                        if (delta >= -32768 && delta <= 32767) {
                            directBuffer[directBufferPos++] = (byte)128; // 0x80
                            // The 16-bit delta goes low byte first: -300 is 0xFFFFFED4, stored as
                            // 0xD4 then 0xFE.
                            directBuffer[directBufferPos++] = (byte)(delta & 0xff);
                            directBuffer[directBufferPos++] = (byte)((delta & 0xff00) >> 8);
                        } else {
                            directBuffer[directBufferPos++] = (byte)129; // 0x81
                            // note that the sign bit is contained in d_value
                            directBuffer[directBufferPos++] = (byte)(directValues[i] & 0xff);
                            directBuffer[directBufferPos++] = (byte)((directValues[i] & 0xff00) >> 8);
                            directBuffer[directBufferPos++] = (byte)((directValues[i] & 0xff0000) >> 16);
                            directBuffer[directBufferPos++] = (byte)((directValues[i] & 0xff000000) >> 24);
                        }
                    }
                    directPrevValues[i] = directValues[i];
                    // The buffer is flushed once fewer than 10 bytes remain; the largest entry is
                    // 5 bytes, so it cannot overflow between checks. A failed flush sets
                    // writeError, and its bytes are discarded by the reset.
                    if (directBufferLen - directBufferPos < 10) {
                        try {
                            directWriter.write(directBuffer, 0, directBufferPos);
                        } catch (IOException e) {
                            writeError = true;
                        }
                        directBufferPos = 0;
                    }
                }
                directTicks++;
            }
        }

        return tmpLen;
    }

    public void DoFailSafeWrite() {
        throw new UnsupportedOperationException("not implemented yet due to inability to seek in Java streams");
    }

    public boolean FinalizeDirectWrite() {
        throw new UnsupportedOperationException("not implemented yet due to inability to seek in Java streams");
    }

    /**
     * Fills the caller's outHeader, then decodes the samples. A stored frequency of 0 becomes 250
     * before the curves are built, because it sets each curve's rate and its duration of Ticks /
     * Frequency.
     */
    public static CurveSet LoadFromFile(String filename, PS8FileHeader outHeader) throws IOException {
        FileInputStream fis = new FileInputStream(filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        LEDataInputStream dis = new LEDataInputStream(bis);
        readHeaderInternal(dis,outHeader);

        if (outHeader.Frequency == 0)
            outHeader.Frequency = 250;

        CurveSet curves = ReadCurveData(dis, outHeader.NumLeads, outHeader.Ticks, outHeader.Frequency);
        fis.close();
        return curves;
    }

    private static void readHeaderInternal(LEDataInputStream reader, PS8FileHeader header) throws IOException {
        byte[] buf = new byte[17];
        reader.readFully(buf);
        header.Signature = ExtractFromDelphiString(buf);
        header.Version = reader.readInt();
        header.Ticks = reader.readInt();
        header.NumLeads = reader.readInt();
        header.Frequency = reader.readInt();
        header.LowPassFilter = reader.readByte();
        header.NotchFilter = reader.readByte();
        header.DateTime = ExtractFromDelphiDateTime(reader.readDouble());
        buf = new byte[81];
        reader.readFully(buf);
        header.FileName = ExtractFromDelphiString(buf);
        buf = new byte[51];
        reader.readFully(buf);
        header.FIO = ExtractFromDelphiString(buf);
        header.BirthDate = ExtractFromDelphiDateTime(reader.readDouble());
        header.Sex = reader.readByte();
        // One buffer serves all seven trailing fields, because readFully overwrites it fully and
        // each string is decoded before the next read.
        buf = new byte[256];
        reader.readFully(buf);
        header.Institution = ExtractFromDelphiString(buf);
        reader.readFully(buf);
        header.Department = ExtractFromDelphiString(buf);
        reader.readFully(buf);
        header.Doctor = ExtractFromDelphiString(buf);
        reader.readFully(buf);
        header.Address = ExtractFromDelphiString(buf);
        reader.readFully(buf);
        header.Diagnosis = ExtractFromDelphiString(buf);
        reader.readFully(buf);
        header.Conclusion = ExtractFromDelphiString(buf);
        reader.readFully(buf);
        header.Notes = ExtractFromDelphiString(buf);

    }

    public static PS8FileHeader readHeaderOnly(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(filename);
        BufferedInputStream bis = new BufferedInputStream(fis);
        LEDataInputStream dis = new LEDataInputStream(bis);
        PS8FileHeader header = new PS8FileHeader();
        readHeaderInternal(dis, header);
        fis.close();
        return header;
    }

    /**
     * Creates one volt curve per lead, lasting ticks / freq seconds and named from
     * BluetoothTestActivity.leadNames. It then replays the delta chain, passing one single-sample
     * column per lead to curves.Write for each tick.
     */
    private static CurveSet ReadCurveData(LEDataInputStream reader, int numLeads, int ticks, int freq) throws IOException {
        CurveSet curves = new CurveSet();
        int[] values = new int[12];

        for(int i = 0; i < numLeads; i++) {
            BaseCurve curve = new MemoryCurve((double) ticks / freq, CurveUnits.Volt, freq,BluetoothTestActivity.leadNames[i]);
            curve.setHardwareChannel(i);

            curves.Add(curve);

            values[i] = reader.readInt();
        }

        float[][] tmp = new float[12][];
        for(int t = 0; t< 12; t++)
            tmp[t] = new float[1];

        // The absolute first values are the first sample, and the deltas below start from them.
        for(int i = 0; i < numLeads; i++)
            tmp[i][0] = -(float) values[i] / 1000000;
        curves.Write(tmp, null);

        // Reads ticks - 1 more rows, since row 0 came from the absolute values.
        for (int t = 1; t < ticks; t++) {
            for (int i = 0; i < numLeads; i++) {

                byte deltaByte = reader.readByte();

                // After the casts, markers 0x80 and 0x81 compare as -128 and -127. A 16-bit delta
                // of -300 turns 1000 into 1300, and a 0x81 entry replaces the value outright.
                if (deltaByte != (byte)128) {
                    if (deltaByte != (byte)129) {
                        values[i] -= deltaByte;
                    } else {
                        values[i] = reader.readInt();
                    }
                } else {
                    short shortDelta = reader.readShort();
                    values[i] -= shortDelta;
                }
            }

            for(int i = 0; i < numLeads; i++) {
                // Reverses the writer's scaling: a stored 1050 becomes -0.00105.
                tmp[i][0] = values[i];
                tmp[i][0] =  -tmp[i][0] / 1000000;
            }

            curves.Write(tmp, null);
        }

        return curves;
    }
}
