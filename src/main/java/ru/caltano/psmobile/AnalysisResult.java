/*
 * Holds an ECG analysis outcome: a status code plus interpretation text and interval measurements
 * read from a Bundle, returned as formatted strings for display.
 */
package ru.caltano.psmobile;

import android.os.Bundle;

public class AnalysisResult {
    private int resultCode;

    public final static int RESULT_OK = 0;
    public final static int RESULT_NETWORK_ERROR = 1;
    public final static int RESULT_DISABLED = 2;

    private String interpretationText;

    private float HR;
    private float MinRR;
    private float MaxRR;
    private float AvgRR;

    private double P;
    private double PR;
    private double QRS;
    private double QT;
    private double QTc;

    private int AFQRS;

    /**
     * Leaves resultCode at 0, which equals RESULT_OK, with null text and zero measurements.
     */
    public AnalysisResult(){

    }

    /**
     * Sets only the code and text, so every measurement stays zero.
     */
    public AnalysisResult(int resultCode, String result){
        this.resultCode = resultCode;
        this.interpretationText = result;
    }

    /**
     * Keys missing from the Bundle give 0 for numbers and null for the text rather than an error,
     * while a null Bundle throws.
     */
    public AnalysisResult(int resultCode, Bundle _result){
        this.resultCode = resultCode;
        interpretationText = _result.getString("InterpretationText");

        HR = _result.getFloat("HR");
        MinRR = _result.getFloat("MinRR");
        MaxRR = _result.getFloat("MaxRR");
        AvgRR = _result.getFloat("AvgRR");

        P = _result.getDouble("P");
        PR = _result.getDouble("PR");
        QRS = _result.getDouble("QRS");
        QT = _result.getDouble("QT");
        QTc = _result.getDouble("QTc");

        AFQRS = _result.getInt("AFQRS");
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getInterpretationText() {
        return interpretationText;
    }

    /**
     * Formats with the default locale, so 72.34 prints as 72.3, or as 72,3 in locales that use a
     * decimal comma.
     */
    public String getHRStr() {
        return String.format("%.1f", HR);
    }

    /**
     * %.0f rounds to whole units, so 812.6 becomes 813.
     */
    public String getMinRRStr() {
        return String.format("%.0f", MinRR);
    }

    public String getMaxRRStr() {
        return String.format("%.0f", MaxRR);
    }

    public String getAvgRRStr() {
        return String.format("%.0f", AvgRR);
    }

    public String getPStr() {
        return String.format("%.0f", P);
    }

    public String getPRStr() {
        return String.format("%.0f", PR);
    }

    public String getQRSStr() {
        return String.format("%.0f", QRS);
    }

    public String getQTStr() {
        return String.format("%.0f", QT);
    }

    public String getQTcStr() {
        return String.format("%.0f", QTc);
    }

    public String getAFQRSStr() {
        return String.format("%d", AFQRS);
    }
}
