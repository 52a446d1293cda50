/*
 * First-order high-pass built from tan(π·freq/sampleRate), using k = 1 + tan.
 */
package ru.caltano.nsmath;

public class HiFreqFilter extends IIRFilter {
public HiFreqFilter(float freq, float sampleRate) {
	double tan = Math.tan(Math.PI * freq / sampleRate); 
	double k = 1 + tan; 
	double[] coef1 = {1, -1};
	double[] coef2 = new double[2];
	
	coef1[0] /= k; coef1[1] /= k;
	coef2[0] = (tan - 1) / k;
	
	initFilter(coef2, coef1);
}
}
