/*
 * Accumulates, block by block, a weighted measure of how strongly the tested frequency and its
 * first q harmonics appear in the samples. For each harmonic, weightCalc averages the DFT
 * amplitude of nearby bins that testFrequency accepts. The reciprocal of that average weights the
 * harmonic's own DFT bin before it is added into Ck and Sk. ReCalcW combines the sums into w
 * divided by the block count N, and Reset clears them for a new run.
 */
package ru.caltano.nsmath;

import android.util.Log;

import java.util.Arrays;

public class QSampleTestCalc {
    private int[] ticks;	// целые числа соответствующие частотам

    private double Ck[];
    private double Sk[];
    private double Pk[];
    private int q;
    private double testedFreq; // HZ
    private double stimFreq; // HZ
    private double samplingRate;
    private double w;
    private int N = 0;
    private double minAmpl;

    private static final double koeff = 1.0;

    public QSampleTestCalc(double _samplingRate, double _testedFreq, int _q, double sweepLengthSec, double _minAmpl){
        samplingRate = _samplingRate;
        testedFreq = _testedFreq;
        stimFreq = _testedFreq;
        q = _q;
        freqStep = 1.0 / sweepLengthSec;
        Log.d("AABR", String.format("QSampleTestCalc(): sweepLengthSec = %f", sweepLengthSec));

        ticks = new int[q];
        for(int i=0; i<q; i++) {
            // freqStep is the bin width, so a 1 s sweep gives 1 Hz bins and harmonic i+1 of 40 Hz
            // lands in bin 40*(i+1); a 0.5 s sweep gives 2 Hz bins and bin 20*(i+1).
            ticks[i] = (int)Math.round((i+1) * _testedFreq / freqStep);
        }
        Ck = new double[q];
        Sk = new double[q];
        Pk = new double[q];
        Arrays.fill(Ck, 0);
        Arrays.fill(Sk, 0);
        Arrays.fill(Pk, 0);

        minAmpl = _minAmpl;
    }

    public double getW(){
        return w;
    }

    private double freqStep;

    public double ReCalcW(double[] samples){
        // A null block leaves the sums and N untouched and returns the previous w.
        if(samples == null) return w;

        double [] weights = new double[q];
        for(int k=0; k<q; k++){
            weights[k] = weightCalc (samples, k+1);
            Pk[k] += weights[k];
        }

        for(int k = 0; k< q; k++){     // цикл перебора гармоник
            NSDFT.NSDFT_result_double R1K1 = NSDFT.dft(samples, samples.length, ticks[k]);
            Ck[k] += weights[k] * R1K1.cosinus / samples.length;
            Sk[k] += weights[k] * (-R1K1.sinus) / samples.length;
        }

        N++;
        double W = 0;

        for(int k = 0; k < q; k++){
            double Wi = Ck[k] * Ck[k] + Sk[k] * Sk[k];
            // A harmonic keeps its own energy if its amplitude per unit weight exceeds minAmpl or
            // the energy is under N*0.25, else N*0.25 is used; a zero Pk[k] gives Infinity, or NaN
            // when Wi is 0, which then passes the second test.
            if(Math.sqrt(Wi) / Pk[k] > minAmpl || Wi < N * 0.25)
                W += Wi;
            else
                W += N * 0.25;
        }
        return w = W * koeff / N;
    }

    public double[] getCkValues() {
        return Ck;
    }

    public double[] getSkValues() {
        return Sk;
    }

    public double[] getPkValues() {
        return Pk;
    }

    public void Reset(){
        N = 0;
        w = 0.0;

        Arrays.fill(Ck, 0);
        Arrays.fill(Sk, 0);
        Arrays.fill(Pk, 0);
    }

    private double weightCalc (double[] samples, int harmonic){
        double testFreq = 0.0;
        int center = (int)Math.round((harmonic * testedFreq) / freqStep);
        final int freqRangeHz = 15;
        // With 1 Hz bins the window spans 15 bins each side, up to 30 neighbours once the centre
        // is skipped; if none passes testFrequency the weight is 0.
        int from = center - (int)Math.round(freqRangeHz / freqStep);
        int tos = center + (int)Math.round(freqRangeHz / freqStep);
        double avgSpectrum = 0.0;
        int nr = 0;
        for(int j = 0; j < tos - from + 1; j++){
            if(j == center - from) continue;
            testFreq = harmonic * testedFreq - freqRangeHz + j * freqStep;
            if(testFrequency(testFreq, stimFreq, freqStep, q)){
                NSDFT.NSDFT_result_double R = NSDFT.dft(samples, samples.length, from + j);
                avgSpectrum += 2.0 * Math.hypot(R.sinus, R.cosinus) / samples.length;
                nr++;
            }
        }

        if(nr == 0)
            return 0.0;
        else
            return 1 / (avgSpectrum / nr);
    }

    private static boolean testFrequency(double freq, double basicTestFreq,
                                         double freqStep, int Q){

        for(int i = 1; i <= Q; i++){
            double harmFreq = i * freq;
            // Rejects when any of the first Q multiples lies strictly within 3 Hz of 50, 100, ...
            // 550 Hz or rounds to the same bin as a multiple of the stimulus.
            for(int notchFreq = 50; notchFreq < 600; notchFreq += 50){
                if(harmFreq > notchFreq - 3 && harmFreq < notchFreq + 3)
                    return false;
            }
            int harmBin = (int)Math.round(harmFreq / freqStep);
            for(int j = 1; j <= Q; j++){
                int basicFreqBin = (int)Math.round(j * basicTestFreq / freqStep);
                if(harmBin == basicFreqBin)
                    return false;
            }
        }
        return true;

    }

}
