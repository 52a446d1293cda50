/*
 * Static numeric helpers for sample arrays: extremes, sums, means, RMS, variance, correlation,
 * energy and L2 norms, decibel conversions, an F-distribution probability and two variance ratios
 * built from a signal and prediction lists. The methods share no state. Overloads taking (begin,
 * end) clamp the window to the array, while overloads taking a start and length index directly or
 * clip only the end. Higher-level methods reuse lower ones: averages call sums, RMS and Dispersion
 * call averages, CalcRealStimul passes a peak-to-peak span to Logarithmic, and the Fsp methods
 * divide a Dispersion result by a prediction variance.
 */
package ru.caltano.nsmath;

import android.util.Log;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * There are no fields; only removeDC and Difference write into caller arrays, and only
 * FspCalculationWeighted logs.
 */
public class NSMath {
    public static int Min(int a, int b) {
        return (a > b) ? b : a;
    }

    public static int Max(int a, int b) {
        return (a > b) ? a : b;
    }

    /**
     * Returns the index of the largest magnitude. The strict < keeps the first index on ties, so
     * {3, -5, 5} gives 1. An empty array throws at x[0]. Math.abs(Integer.MIN_VALUE) is still
     * negative, so such an element ranks below every other.
     */
    public static int MaxAbsPosition(int[] x) {
        int maxPosition = 0;
        int maxValue = Math.abs(x[0]);
        for (int i = 1; i < x.length; i++) {
            int value = Math.abs(x[i]);
            if (maxValue < value) {
                maxPosition = i;
                maxValue = value;
            }
        }
        return maxPosition;
    }

    /**
     * Math.min returns NaN if either argument is NaN and orders -0.0 below 0.0, which the plain
     * comparison in the int overloads does not do.
     */
    public static double Min(double a, double b) {
        return Math.min(a, b);
    }

    public static double Max(double a, double b) {
        return Math.max(a, b);
    }

    /**
     * Every whole-array MinArray and MaxArray reads x[0] unconditionally, so an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int MinArray(int[] x) {
        int min = x[0];
        for (int i = 1; i < x.length; i++) {
            if (min > x[i]) {
                min = x[i];
            }
        }
        return min;
    }

    /**
     * Scans x[start, start + length), clipped at the array end. start must be a valid index
     * because x[start] seeds the result, and a length of 0 or less still returns x[start]. For
     * example, {5, 2, 7, 1} with start 1 and length 10 gives end 4 and minimum 1.
     */
    public static int MinArray(int[] x, int start, int length) {
        int min = x[start];
        int end = Math.min(x.length, length + start);
        for (int i = start + 1; i < end; i++) {
            if (min > x[i]) {
                min = x[i];
            }
        }
        return min;
    }

    public static long MinArray(long[] x) {
        long min = x[0];
        for (int i = 1; i < x.length; i++) {
            if (min > x[i]) {
                min = x[i];
            }
        }
        return min;
    }

    public static int MaxArray(int[] x) {
        int max = x[0];
        for (int i = 1; i < x.length; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    /**
     * Uses the same clipping as the range MinArray: {5, 2, 7, 1} with start 1 and length 2 scans
     * indices 1 and 2 and returns 7.
     */
    public static int MaxArray(int[] x, int start, int length) {
        int max = x[start];
        int end = Math.min(x.length, length + start);
        for (int i = start + 1; i < end; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    public static float MaxArray(float[] x, int start, int length) {
        float max = x[start];
        int end = Math.min(x.length, length + start);
        for (int i = start + 1; i < end; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    public static double MaxArray(double[] x, int start, int length) {
        double max = x[start];
        int end = Math.min(x.length, length + start);
        for (int i = start + 1; i < end; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    public static long MaxArray(long[] x) {
        long max = x[0];
        for (int i = 1; i < x.length; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    /**
     * Comparisons with NaN are false, so a NaN never replaces the running value, but a NaN at x[0]
     * is returned as is.
     */
    public static double MinArray(double[] x) {
        double min = x[0];
        for (int i = 1; i < x.length; i++) {
            if (min > x[i]) {
                min = x[i];
            }
        }
        return min;
    }

    public static double MaxArray(double[] x) {
        double max = x[0];
        for (int i = 1; i < x.length; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    public static float MinArray(float[] x) {
        float min = x[0];
        for (int i = 1; i < x.length; i++) {
            if (min > x[i]) {
                min = x[i];
            }
        }
        return min;
    }

    public static float MaxArray(float[] x) {
        float max = x[0];
        for (int i = 1; i < x.length; i++) {
            if (max < x[i]) {
                max = x[i];
            }
        }
        return max;
    }

    /**
     * Integer sums wrap on overflow, and the int averages built on this method inherit that.
     */
    public static int SumOfArray(int[] x) {
        int sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }
        return sum;
    }

    /**
     * Sums from beginPos to the end. A beginPos at or past the length yields 0, and a negative one
     * throws.
     */
    public static int SumOfArray(int[] x, int beginPos) {
        int sum = 0;

        for (int i = beginPos; i < x.length; i++) {
            sum += x[i];
        }

        return sum;
    }

    public static float SumOfArray(float[] x, int beginPos) {
        float sum = 0;

        for (int i = beginPos; i < x.length; i++) {
            sum += x[i];
        }

        return sum;
    }

    public static double SumOfArray(double[] x) {
        double sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }
        return sum;
    }

    /**
     * end is exclusive. The end <= begin test runs on the raw arguments, then begin is raised to 0
     * and end lowered to the length, so (-3, 2) sums x[0] and x[1]. A begin at or past the length
     * skips the loop and returns 0.
     */
    public static double SumOfArray(double[] x, int begin, int end) {
        double sum = 0;
        if (end <= begin) {
            return 0;
        }

        begin = begin < 0 ? 0 : begin;
        end = end > x.length ? x.length : end;
        if (x.length == 0) {
            return 0;
        }

        for (int i = begin; i < end; i++) {
            sum += x[i];
        }

        return sum;
    }

    public static float SumOfArray(float[] x) {
        float sum = 0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i];
        }
        return sum;
    }

    /**
     * Casting to double before dividing keeps the fraction: {1, 2} gives 1.5, not the integer
     * quotient 1.
     */
    public static double AverageOfArray(int[] x) {
        if (x.length == 0) {
            return 0;
        }
        return (double) SumOfArray(x) / x.length;
    }

    public static double AverageOfArray(int[] x, int beginPos) {
        if (x.length == 0) {
            return 0;
        }
        // Divides by the number of elements from beginPos on; a beginPos equal to the length gives
        // 0.0/0, which is NaN.
        return (double) SumOfArray(x, beginPos) / (x.length - beginPos);
    }

    public static double AverageOfArray(float[] x, int beginPos) {
        if (x.length == 0) {
            return 0;
        }
        // The division happens in float, and the result is widened to double afterwards.
        return SumOfArray(x, beginPos) / (x.length - beginPos);
    }

    public static double AverageOfArray(double[] x) {
        if (x.length == 0) {
            return 0;
        }
        return SumOfArray(x) / x.length;
    }

    public static double AverageOfArray(double[] x, int begin, int end) {
        if (end <= begin) {
            return 0;
        }

        begin = begin < 0 ? 0 : begin;
        end = end > x.length ? x.length : end;

        if (x.length == 0) {
            return 0;
        }

        // Uses the clamped width as the divisor, so (-3, 2) on a long array averages two samples.
        return SumOfArray(x, begin, end) / (end - begin);
    }

    public static float AverageOfArray(float[] x) {
        if (x.length == 0) {
            return 0;
        }
        return SumOfArray(x) / x.length;
    }

    public static void removeDC(int[] array) {
        double bias = AverageOfArray(array);
        for (int i = 0; i < array.length; i++) {
            // The compound assignment casts each double result back to int, truncating toward
            // zero: {1, 2, 4} has mean 2.333 and becomes {-1, 0, 1}.
            array[i] -= bias;
        }
    }

    // RMS calculation
    public static double GetRMS(int[] x, boolean removeDC) {
        // With removeDC the mean is subtracted first, so the result is the population standard
        // deviation; without it the result is the plain root mean square. {4, 4} gives 4 without
        // removeDC and 0 with it. An empty array gives 0/0, which is NaN.
        double mean = 0;

        if (removeDC) {
            mean = AverageOfArray(x);
        }

        double sumOfSquares = 0;
        for (int i = 0; i < x.length; i++) {
            sumOfSquares += (x[i] - mean) * (x[i] - mean);
        }

        return Math.sqrt(sumOfSquares / x.length);
    }

    public static double GetRMS(int[] x, boolean removeDC, int beginPos) {
        double mean = 0;

        // Only x[beginPos..] contributes, both to the mean and to the squares, and the divisor is
        // the length of that tail.
        if (removeDC) {
            mean = AverageOfArray(x, beginPos);
        }

        double sumOfSquares = 0;
        for (int i = beginPos; i < x.length; i++) {
            sumOfSquares += (x[i] - mean) * (x[i] - mean);
        }

        return Math.sqrt(sumOfSquares / (x.length - beginPos));
    }

    public static double GetRMS(float[] x, boolean removeDC, int beginPos) {
        double mean = 0;

        if (removeDC) {
            mean = AverageOfArray(x, beginPos);
        }

        double sumOfSquares = 0;
        for (int i = beginPos; i < x.length; i++) {
            sumOfSquares += (x[i] - mean) * (x[i] - mean);
        }

        return Math.sqrt(sumOfSquares / (x.length - beginPos));
    }

    public static double GetRMS(double[] x, boolean removeDC) {
        double mean = 0;

        if (removeDC) {
            mean = AverageOfArray(x);
        }

        double sumOfSquares = 0;
        for (int i = 0; i < x.length; i++) {
            sumOfSquares += (x[i] - mean) * (x[i] - mean);
        }
        return Math.sqrt(sumOfSquares / x.length);
    }

    public static double GetRMS(double[] x, int begin, int end, boolean removeDC) {
        // Uses the same raw end <= begin check and clamping as the range SumOfArray, so the mean,
        // the squares and the divisor all cover the clamped window.
        if (end <= begin) {
            return 0;
        }

        begin = begin < 0 ? 0 : begin;
        end = end > x.length ? x.length : end;
        double mean = 0;

        if (removeDC) {
            mean = AverageOfArray(x, begin, end);
        }

        double sumOfSquares = 0;
        for (int i = begin; i < end; i++) {
            sumOfSquares += (x[i] - mean) * (x[i]- mean);
        }
        return Math.sqrt(sumOfSquares / (end - begin));
    }

    public static double GetRMS(float[] x, boolean removeDC) {
        // Unlike the other overloads, the mean and the squares accumulate in float, and the root
        // is narrowed to float before being returned as double.
        float mean = 0;

        if (removeDC) {
            mean = AverageOfArray(x);
        }

        float sumOfSquares = 0;
        for (int i = 0; i < x.length; i++) {
            sumOfSquares += (x[i] - mean) * (x[i] - mean);
        }
        return (float)Math.sqrt(sumOfSquares / x.length);
    }

    // Перевод в дБ относительно 4e-5 / √2
    public static double Logarithmic(double x) {
        double sqr2 = Math.sqrt(2);
        // The reference 4e-5/√2 is about 2.83e-5, so x = 2.83e-3 gives 20·log10(100) = 40.
        // Math.log10 yields -Infinity for 0 and NaN for negative input.
        x = Math.log10(x / 4e-5 / sqr2);
        return 20 * x;
    }

    // Уровень звукового давления (дБ SPL) по среднеквадратичному значению
    public static double rmsToSPL(double x) {
        double p0 = 20e-6; 											// Reference level of sound, e.g. the threshold of hearing
        // x = 0.02 gives a ratio of 1000 and a result of 60 dB. Zero and negative input follow the
        // same log10 rules as above.
        return 20 * Math.log10(x / p0);
    }

    // Минимум из 3х
    public static int Min3(int a, int b, int c) {
        return Min(Min(a, b),c);
    }

    // Минимум из 3х для дабберов
    public static double Min3(double a, double b, double c) {
        return Min(Min(a, b),c);
    }

    // Максимум из 3х
    public static int Max3(int a, int b, int c) {
        return Max(Max(a, b),c);
    }

    // Максимум из 3х для дабберов
    public static double Max3(double a, double b, double c) {
        return Max(Max(a, b),c);
    }

    public static int Sign(int a) {
        // Zero counts as positive and returns 1. The double overload also returns 1 for -0.0 and
        // NaN, because neither compares below 0.
        return (a < 0) ? -1 : 1;
    }

    public static double Sign(double a) {
        return (a < 0) ? -1 : 1;
    }

    //Расчет амплитуды в кадре
    public static int Amplitude(int[] x) {
        // Returns the span max − min, so {-3, 5, 1} gives 8.
        if (x.length < 1) {
            return 0;
        }

        int min = x[0];
        int max = x[0];
        for (int i = 0; i < x.length; i++) {
            if (min > x[i]) {
                min = x[i];
            }

            if (max < x[i]) {
                max = x[i];
            }
        }

        return max - min;
    }

    public static int Amplitude(int[] x, int beginPos, int length) {
        // Unlike the range MinArray and MaxArray, this does not clip to the array, so beginPos +
        // length must not exceed x.length; only length < 1 is guarded.
        if (length < 1) {
            return 0;
        }

        int min = x[beginPos];
        int max = x[beginPos];
        for (int i = beginPos; i < beginPos + length; i++) {
            if (min > x[i]) {
                min = x[i];
            }

            if (max < x[i]) {
                max = x[i];
            }
        }

        return max - min;
    }

    public static double Amplitude(double[] x) {
        if (x.length < 1) {
            return 0;
        }

        double min = x[0];
        double max = x[0];
        for (int i = 0; i < x.length; i++) {
            if (min > x[i]) {
                min = x[i];
            }

            if (max < x[i]) {
                max = x[i];
            }
        }

        return max - min;
    }


    /**********************************************************
     	Correlation
    **********************************************************/
    public static double Correlation(int[] testArray, int[] computedArray) {
    	int i;
    	// Computes the Pearson coefficient from one pass of running sums: (Σxy − n·x̄·ȳ) /
    	// sqrt((Σx² − n·x̄²)(Σy² − n·ȳ²)). count comes from testArray, so computedArray must be at
    	// least that long. Products are formed in int before being added to the double sums, so
    	// squares must fit in int. A constant array makes the denominator 0 and the result NaN or
    	// infinite.
    	int count = testArray.length;
    	
    	double sx = 0.0, sy = 0.0, sxx = 0.0, sxy = 0.0, syy = 0.0, correlation;
    	
    	for (i = 0; i < count; i++) {
    		sxx += testArray[i] * testArray[i];
    		syy += computedArray[i] * computedArray[i];
    		sxy += testArray[i] * computedArray[i];
        	sx += testArray[i];
        	sy += computedArray[i];
        }
        
        double meanX = sx / count;
        double meanY = sy / count;
        
        correlation = (sxy - count * meanX * meanY) / Math.sqrt((sxx - count * meanX * meanX) * (syy - count * meanY * meanY));

        return correlation;
    }

    public static double Correlation(double[] testArray, double[] computedArray) {
    	int i;
    	// Example in double: x = {1, 2, 3} and y = {3, 2, 1} give Σxy = 10 and n·x̄·ȳ = 12, and
    	// each variance term is 2, so the result is −2/2 = −1.
    	int count = testArray.length;
    	
    	double sx = 0.0, sy = 0.0, sxx = 0.0, sxy = 0.0, syy = 0.0, correlation;
    	
    	for (i = 0; i < count; i++) {
    		sxx += testArray[i] * testArray[i];
    		syy += computedArray[i] * computedArray[i];
    		sxy += testArray[i] * computedArray[i];
        	sx += testArray[i];
        	sy += computedArray[i];
        }
        
        double meanX = sx / count;
        double meanY = sy / count;
        
        correlation = (sxy - count * meanX * meanY) / Math.sqrt((sxx - count * meanX * meanX) * (syy - count * meanY * meanY));

        return correlation;
    }

    /**********************************************************
     	Dispersion
    **********************************************************/
    public static double Dispersion(int[] sig) {
	    // Population variance, dividing by N rather than N − 1: {1, 3} has mean 2 and gives 1. An
	    // empty array gives 0.0/0, which is NaN.
	    double dispersion = 0.0;
	    int N = sig.length;
	    double mean = AverageOfArray(sig);
	    for (int i = 0; i < N; i++){
	        dispersion += (sig[i] - mean) * (sig[i] - mean);
        }
        return dispersion / N;
    }

    public static double Dispersion(double[] sig) {
	    double dispersion = 0.0;
	    int N = sig.length;
        double mean = AverageOfArray(sig);
        for (int i = 0; i < N; i++){
            dispersion += (sig[i] - mean) * (sig[i] - mean);
        }
        return dispersion / N;
    }

    public static double Dispersion(ArrayList<Double> sig){
        // Sums the list itself to get the mean. Unboxing a null element throws
        // NullPointerException, and an empty list gives NaN.
        double dispersion = 0.0;
        int N = sig.size();
        double sum = 0;
        for (int i = 0; i < sig.size(); i++) {
            sum += sig.get(i);
        }
        double mean = sum / N;
        for (int i = 0; i < N; i++){
            dispersion += (sig.get(i) - mean) * (sig.get(i) - mean);
        }
        return dispersion / N;
    }

    public static double Dispersion(double[] sig, int begin, int end){
        double dispersion = 0.0;
        // Clamps like the other (begin, end) overloads and divides by the clamped width.
        if (end <= begin) return 0;

        begin = begin < 0 ? 0 : begin;
        end = end > sig.length ? sig.length : end;

        double mean = AverageOfArray(sig,  begin, end);

        for (int i = begin; i < end; i++) {
            dispersion += (sig[i] - mean) * (sig[i] - mean);
        }
        return dispersion / (end - begin);
    }

    /**********************************************************
     	PartialSumOfArray
    **********************************************************/
    public static int PartialSumOfArray(int[] x, int beginPos, int length) {
    	// Does no clamping, so beginPos through beginPos + length − 1 must all be valid indices; a
    	// length of 0 or less returns 0.
    	int sum = 0;
    	
    	for (int i = 0; i < length; i++) {
        	sum += x[beginPos + i];
        }
        
        return sum;
    }

    public static double PartialSumOfArray(double[] x, int beginPos, int length) {
    	double sum = 0;
    	
    	for (int i = 0; i < length; i++) {
        	sum += x[beginPos + i];
        }
        
        return sum;
    }

    /**
     * Copies the first period samples, takes their peak-to-peak span and converts it with
     * Logarithmic. The 1e-6 threshold returns 0 for a flat segment instead of taking log10 of
     * zero. A period above x.length throws, and a negative period throws
     * NegativeArraySizeException.
     */
    public static double CalcRealStimul(double[] x, int period) {
    	if (x == null) {
    		return 0;
    	}

    	double assistantArray[] = new double[period];
    	for (int i = 0; i < period; i++) {
    		assistantArray[i] = x[i];
    	}
    	
    	double delta = MaxArray(assistantArray) - MinArray(assistantArray);
    	if (delta > 0.000001) {
    	     return NSMath.Logarithmic(delta);
    	} else {
    		return 0;
    	}
    }

    public static void Difference(double[] buffer1, double[] buffer2, double[] bufferResult) {
    	// Writes only the first min(len1, len2) entries and leaves any later entries of
    	// bufferResult untouched. A result array that is too short raises BufferOverflowException.
    	int count = Min(buffer1.length, buffer2.length);
    	if (bufferResult.length < count) {
            throw new BufferOverflowException();
    	}
    	
    	for (int i = 0; i < count; i++) {
    		bufferResult[i] = buffer1[i] - buffer2[i];
    	}
    }

    public static void Difference(long[] buffer1, long[] buffer2, double[] bufferResult) {
        int count = Min(buffer1.length, buffer2.length);
        if (bufferResult.length < count) {
            throw new BufferOverflowException();
        }

        for (int i = 0; i < count; i++) {
            // Each difference is taken in long and then widened to double, so magnitudes beyond
            // 2^53 lose precision.
            bufferResult[i] = buffer1[i] - buffer2[i];
        }
    }

    public static double[] Difference(double[] buffer1, double[] buffer2) {
        // The result is allocated at exactly the shorter input's length, so the size check in the
        // three-argument overload always passes.
        double[] result = new double[Min(buffer1.length, buffer2.length)];
        Difference(buffer1, buffer2, result);
    	return result;
    }

    public static double[] Difference(long[] buffer1, long[] buffer2) {
        double[] result = new double[Min(buffer1.length, buffer2.length)];
        Difference(buffer1, buffer2, result);
        return result;
    }

    public static double Energy(double[] sig, int startIndex, int windowSize) {
        int N = sig.length;
        if (N == 0 || windowSize == 0) {
            return 0;
        }

        double energy = 0;
        // endIndex holds a sample count, not an index: the window is trimmed to the samples left
        // after startIndex. With length 10, startIndex 8 and windowSize 5 it becomes 2, and
        // indices 8 and 9 are summed. startIndex itself is not checked.
        int endIndex = startIndex + windowSize > sig.length ? sig.length - startIndex : windowSize;

        for (int i = startIndex; i < endIndex + startIndex; i++) {
            energy += (sig[i]) * (sig[i]);
        }

        return energy;
    }

    public static float Energy(float[] sig, int startIndex, int windowSize) {
        int N = sig.length;
        if (N == 0 || windowSize == 0) {
            return 0;
        }

        float energy = 0;
        int endIndex = startIndex + windowSize > sig.length ? sig.length - startIndex : windowSize;

        for (int i = startIndex; i < endIndex + startIndex; i++) {
            energy += (sig[i]) * (sig[i]);
        }

        return energy;
    }

    /**
     * Returns the square root of the same windowed sum of squares that Energy computes, so {3, 4}
     * gives 5.
     */
    public static double NormL2(double[] sig, int startIndex, int windowSize) {
        int N = sig.length;
        if (N == 0 || windowSize == 0) {
            return 0;
        }

        double energy = 0;
        int endIndex = startIndex + windowSize > sig.length ? sig.length - startIndex : windowSize;

        for (int i = startIndex; i < endIndex + startIndex; i++) {
            energy += (sig[i]) * (sig[i]);
        }

        return Math.sqrt(energy);
    }

    public static float NormL2(float[] sig, int startIndex, int windowSize) {
        int N = sig.length;
        if (N == 0 || windowSize == 0) {
            return 0;
        }

        // The float squares accumulate in double before the root, which is then narrowed to float.
        double energy = 0;
        int endIndex = startIndex + windowSize > sig.length ? sig.length - startIndex : windowSize;

        for (int i = startIndex; i < endIndex + startIndex; i++) {
            energy += (sig[i]) * (sig[i]);
        }

        return (float)Math.sqrt(energy);
    }

    /**
     * Returns the cumulative probability P(F ≤ x) for m and n degrees of freedom, using finite
     * closed-form series chosen by the parity of m and n; x ≤ 0 returns 0.
     */
    public static double FDistribution(double x, int m, int n) {
    	double value = 0.0;
    	
        if (x <= 0) {
        	return 0;
        } 
                
        // For even m it computes 1 − z^{n/2}·(1 + (n/2)(1−z) + n(n+2)/(2·4)·(1−z)² + …) with m/2
        // terms. n advances by 2 per term, so n0 keeps the original for the power. For example, m
        // = n = 2 and x = 1 give z = 0.5 and value 0.5.
        if (m % 2 == 0) { // m чётное
        	int n0 = n;
        	double z = n / (n + m * x);
        	double a;

        	double pj = 1; // первое слагаемое в сумме
        	double sj = pj; // j-я дробная часть суммы
        	
        	if (m > 2) {
        		a = 1 - z;       	
	        	
	        	for (int i = 2; i <= m - 4; i += 2) {
	        		pj *= n * a / i;
	        		sj += pj;
	        		n = n + 2;
	        	}
	        	
	        	pj *= n * a / (m-2);
	        	sj += pj;
        	} 
        	
        	value = 1 - sj * Math.pow(z, n0 / 2.0);
        } else if (n % 2 == 0) { // n чётное        
        	int m0 = m;
        	double z = n / (n + m * x);

        	double pj = 1; // первое слагаемое в сумме
        	double sj = pj; // j-я дробная часть суммы
        	
        	if (n > 2) {
	        	for (int i = 2; i <= n - 4; i += 2) {
	        		pj *= m * z / i;
	        		sj += pj;
	        		m = m + 2;
	        	}
	        	
	        	pj *= m * z / (n-2);
	        	sj += pj;
        	}
        	
            value = sj * Math.pow((1 - z), m0 / 2.0);
        } else { // m и n оба нечётные
        	
        	// When both are odd it returns (2/π)(atan√t + √t·S) with t = mx/n and z = 1/(1+t),
        	// where S gathers an n-series and then an m-series. With m = n = 1, S stays 0, so x =
        	// 1 gives (2/π)(π/4) = 0.5.
        	double t = m * x / n;
        	double A, P;
        	double S = 0;
        	int k = 0;
            
            double z = 1 / (1 + t);
            t = Math.sqrt(t);
        	P = -z;    	
        	
        	if (n > 1) {
        		S += z;
            	
        		A = z;
        		k = 2;
	        	
	        	for (int i = 3; i < n; i += 2) {
	        		A *= k * z / i;
	        		S += A;
	        		k += 2;
	        	}
	        	
	        	// P carries the last n-series term into the m-series. When n is 1 that block is
	        	// skipped and P stays −z.
	        	P = -k * z * A;
        	}
        	
        	if (m > 1) {
        		S += P;
        		
        		double a = 1 - z;
	        	
	        	for (int i = 3; i < m; i += 2) {
	        		k += 2;
	        		P *= k * a / i;
	        		S += P;
	        	}
        	}
            
        	S = (Math.atan(t) + t * S) * (2 / Math.PI);
        	
        	value = S;
        
        }
        
        return value;
    }

    public static double ResidualNoiseCalculation(double[] sig1, double[] sig2, double classifierOutput, int begin, int end) {
        // Returns half the RMS of the mean-removed difference sig1 − sig2 over [begin, end), using
        // the other array alone when one is empty. Because && binds tighter than ||, 0 is returned
        // for either null or when both arrays are empty.
        if (sig1 == null || sig2 == null || sig1.length == 0 && sig2.length == 0) return 0;

        if (end <= begin) return 0;

        begin = begin < 0 ? 0 : begin;
        // end is exclusive and clamped to sig2's length (sig1's when sig2 is empty), so when both
        // arrays are non-empty sig1 must be at least that long.
        int len = sig2.length == 0 ? sig1.length : sig2.length;
        end = end > len ? len : end;
        double[] sig3 = new double[end - begin];

        Arrays.fill(sig3, 0);
        double sum = 0;

        for (int i = begin; i < end; i++) {
            if (sig1.length == 0)
                sig3[i - begin] = sig2[i];
            else if (sig2.length == 0)
                sig3[i - begin] = sig1[i];
            else
                sig3[i - begin] = sig1[i] - sig2[i];
            sum += sig3[i - begin];
        }

        // Subtracting the slice mean makes the GetRMS call with removeDC false equal to the
        // slice's standard deviation: differences {1, 3} become {-1, 1}, whose RMS is 1, so the
        // result is 0.5.
        sum = sum / sig3.length;
        for (int i = 0; i < sig3.length; i++) {
            sig3[i] -= sum;
        }
        return GetRMS(sig3, false) / 2;
    }

    /**
     * Returns the ABRSignal variance over [begin, end), times the prediction count L, divided by
     * the variance of the prediction list; a zero prediction variance returns 0. For example,
     * variance 2, L = 4 and prediction variance 0.5 give 16.
     */
    public static double FspCalculation(double[] ABRSignal, ArrayList<Double> predictionWaveforms, int begin, int end) {
        if (ABRSignal == null || ABRSignal.length == 0 || predictionWaveforms == null || predictionWaveforms.size() == 0) return 0;

        // Дисперсия реального сигнала АСР
        begin = begin < 0 ? 0 : begin;
        // Clamping end to length − 1 and then treating it as exclusive means the last sample never
        // enters the variance.
        end = end > ABRSignal.length - 1 ? ABRSignal.length - 1 : end;

        double ABRSignalDispersion = Dispersion(ABRSignal, begin, end);

        // Дисперсия прогноза по точкам прогноза
        double predictionWaveformsDispersion = predictionWaveforms.size() > 0 ? Dispersion(predictionWaveforms) : 0;

        if (predictionWaveformsDispersion == 0) return 0;

        int L = predictionWaveforms.size();
        return ABRSignalDispersion * L / predictionWaveformsDispersion;
    }

    public static double FspCalculationWeighted(double[] ABRSignal, ArrayList<Double> predictionSignal, int index, ArrayList<Double> oddPredictions, ArrayList<Double> evenPredictions, double sumLabels, int begin, int end) {
        // Returns the signal variance divided by a weighted mean square of the deviations of
        // predictionSignal from ABRSignal[index], so index must be valid. predictionSignal must
        // hold at least as many entries as the two weight lists together.
        if (ABRSignal == null || ABRSignal.length == 0 || predictionSignal == null || predictionSignal.size() == 0 || predictionSignal.size() < oddPredictions.size() + evenPredictions.size()) return 0;

        // Дисперсия реального сигнала АСР
        begin = begin < 0 ? 0 : begin;
        end = end > ABRSignal.length - 1 ? ABRSignal.length - 1 : end;

        double ABRSignalDispersion = Dispersion(ABRSignal, begin, end);

        // Logs the three list sizes at warning level under the tag ABR on every call.
        Log.w("ABR", String.format("fspPoints: %d", predictionSignal.size()));
        Log.w("ABR", String.format("evenWeights: %d", evenPredictions.size()));
        Log.w("ABR", String.format("oddWeights: %d", oddPredictions.size()));

        // Взвешенная дисперсия прогноза по точкам прогноза
        double predictionWeightedDispersion = 0;

        // ii = i + 1 alternates the weight lists: ii = 1, 3, 5 read oddPredictions[0], [1], [2],
        // and ii = 2, 4 read evenPredictions[0], [1]. For T entries this reads ceil(T/2) odd and
        // floor(T/2) even weights, so the odd list must be as long as the even list or one longer.
        for (int i = 0, ii = 1; i < oddPredictions.size() + evenPredictions.size(); i++, ii++) {
            double prediction = predictionSignal.get(i) - ABRSignal[index];

            if (ii%2 == 0)
                predictionWeightedDispersion += evenPredictions.get(ii/2-1)*prediction*prediction;
            else
                predictionWeightedDispersion += oddPredictions.get(ii/2)*prediction*prediction;
        }

        // A zero sumLabels makes the factor infinite, and if the weighted sum is also 0 the
        // product becomes NaN.
        predictionWeightedDispersion *= 1 / sumLabels;

        if (predictionWeightedDispersion == 0) return 0;

        return ABRSignalDispersion / predictionWeightedDispersion;
    }
}
