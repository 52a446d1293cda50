package ru.caltano.psmobile.examinations;

import java.sql.Timestamp;

/**
 * Holds one record header. readHeaderOnly and LoadFromFile fill it, and WriteFile writes it out.
 * The text fields from Institution to Notes default to empty strings. ID, HR and the measurement
 * fields after them are written and read only when Version is greater than 2.
 */
public class PS8FileHeader {
    public String Signature;
    public int Version;
    public int Ticks;
    public int NumLeads;
    public int Frequency;
    public byte LowPassFilter;
    public byte NotchFilter;

    public String FileName;
    public String FIO;
    public Timestamp BirthDate;
    public Timestamp DateTime;
    public byte Sex;

    public String Institution = "";
    public String Department = "";
    public String Doctor = "";
    public String Address = "";
    public String Diagnosis = "";
    public String Conclusion = "";
    public String Notes = "";

    public int ID;
    public float HR;
    public float MinRR;
    public float MaxRR;
    public float AvgRR;
    public double P;
    public double PR;
    public double QRS;
    public double QT;
    public double QTc;
    public int AFQRS;
}
