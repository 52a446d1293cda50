/*
 * Plain record of one recording's header fields, filled by readHeaderInternal and written by
 * WriteFileHeader, which also fix each field's stored size and text width.
 */
package ru.caltano.psmobile;

import java.sql.Timestamp;

public class PS8FileHeader {

    public int Version;
    public int Ticks;
    public int Frequency;
    public int NumLeads;
    public byte LowPassFilter;
    public byte NotchFilter;
    public Timestamp DateTime;
    public String FileName;
    public String FIO;
    public Timestamp BirthDate;
    public byte Sex;
    public String Institution;
    public String Department;
    public String Doctor;
    public String Address;
    public String Diagnosis;
    public String Conclusion;
    public String Notes;
    public String Signature;

}
