/*
 * Holds the outcome of one ECG analysis request. It keeps a result code, matching the RESULT_
 * constants, plus an interpretation text and interval measurements read from a reply Bundle. Each
 * measurement has a raw getter and a Str getter that formats it for display.
 */
package ru.caltano.psmobile.analysis;

import android.os.Bundle;

public class AnalysisResult {
    /**
     * These are the values stored in resultCode. RESULT_DISABLED is the code PSAController sends
     * back locally when no service messenger is connected.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NETWORK_ERROR = 1;
    public static final int RESULT_DISABLED = 2;

    private int resultCode;
    private String interpretationText;
    private float HR, MinRR, MaxRR, AvgRR;
    private double P, PR, QRS, QT, QTc;
    private int AFQRS;

    public AnalysisResult() {
        this.interpretationText = "";
    }

    public AnalysisResult(int resultCode, String interpretationText) {
        this.interpretationText = "";
        this.resultCode = resultCode;
        this.interpretationText = interpretationText;
    }

    /**
     * Copies each field by key from the reply Bundle. A missing float, double or int key reads as
     * zero, and a missing InterpretationText key reads as null, because those are the Bundle
     * getters' defaults.
     */
    public AnalysisResult(int resultCode, Bundle msg) {
        this.interpretationText = "";
        this.resultCode = resultCode;
        this.interpretationText = msg.getString("InterpretationText");
        this.HR = msg.getFloat("HR");
        this.MinRR = msg.getFloat("MinRR");
        this.MaxRR = msg.getFloat("MaxRR");
        this.AvgRR = msg.getFloat("AvgRR");
        this.P = msg.getDouble("P");
        this.PR = msg.getDouble("PR");
        this.QRS = msg.getDouble("QRS");
        this.QT = msg.getDouble("QT");
        this.QTc = msg.getDouble("QTc");
        this.AFQRS = msg.getInt("AFQRS");
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getInterpretationText() { return interpretationText; }

    /**
     * Heart rate keeps one decimal, so 72.46 becomes "72.5". The other values are rounded to whole
     * numbers. The decimal mark follows the default locale.
     */
    public String getHRStr() { return String.format("%.1f", HR);}
    public float getHR() { return HR; }
    public String getMinRRStr() { return String.format("%.0f", MinRR);}
    public float getMinRR() { return MinRR; }
    public String getMaxRRStr() { return String.format("%.0f", MaxRR);}
    public float getMaxRR() { return MaxRR; }
    public String getAvgRRStr() { return String.format("%.0f", AvgRR);}
    public float getAvgRR() { return AvgRR; }
    public String getPStr() { return String.format("%.0f", P);}
    public double getP() { return P; }
    public String getPRStr() { return String.format("%.0f", PR);}
    public double getPR() { return PR; }
    public String getQRSStr() { return String.format("%.0f", QRS);}
    public double getQRS() { return QRS; }
    public String getQTStr() { return String.format("%.0f", QT);}
    public double getQT() { return QT; }
    public String getQTcStr() { return String.format("%.0f", QTc);}
    public double getQTc() { return QTc; }
    public String getAFQRSStr() { return String.format("%d", AFQRS);}
    public int getAFQRS() { return AFQRS; }
}
