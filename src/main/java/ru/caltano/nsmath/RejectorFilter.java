/*
 * Builds a second-order band-reject filter: the reject frequency and bandwidth become angles
 * against the sampling rate, and tan of the half-bandwidth angle sets the normalised coefficients
 * passed to IIRFilter.
 */
package ru.caltano.nsmath;

public class RejectorFilter extends IIRFilter
{
	public RejectorFilter(float rejectFreq, float bandWidth, float samplingFrequency)
	{

	        double w0 = 2.0 * Math.PI * rejectFreq / samplingFrequency;
	        double bw = Math.PI * bandWidth / samplingFrequency;
	        double beta = Math.tan(bw);
	        double norm = (1 + beta);

	        double[] lCoefficients =  new double[3];
	        lCoefficients[0] = 1.0 / norm;
	        lCoefficients[1] = -2.0 * Math.cos(w0) / norm;
	        lCoefficients[2] = 1.0 / norm;

	        // third feedback coefficient stays zero
	        double [] rCoefficients = new double[3];
	        // Shares -2cos(w0)/norm with the second numerator term.
	        rCoefficients[0] = lCoefficients[1];
	        rCoefficients[1] = (1 - beta) / norm;

		initFilter(rCoefficients, lCoefficients);
	}
}
