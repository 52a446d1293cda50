/*
 * Builds a second-order Butterworth low-pass filter for cutoff freq at sample rate fs by the
 * bilinear transform, then passes its coefficients to IIRFilter.
 */
package ru.caltano.nsmath;

public class LowFreqFilter extends IIRFilter {
	public LowFreqFilter(float freq, float fs)
	{
		double a[] = new double[3];
		double b[] = new double[3];
		
		double C, C2, D;
		
		C = 1 / Math.tan(Math.PI * freq / fs);
		C2 = C * C;
		D = 1+Math.sqrt(2)*C+C2;
		
    	b[0]=1/D;
    	b[1]=2/D;
    	b[2]=b[0];
    	
    	a[0]=2*(1-C2)/D;
    	a[1]=(1-Math.sqrt(2)*C+C2)/D;
    	
		initFilter(a, b);
	}
}
