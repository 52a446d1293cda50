/*
 * Streaming FIR filter on doubles. The last order input samples are kept in buffer, so consecutive
 * calls act on one continuous signal. The protected no-argument constructor lets subclasses call
 * initFilter later.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class FIRFilterDouble {

	private double coefs[];
	private int order;
	private double buffer[];

	public int GetOrder(){
		return order;
	}

	/**
	 * Half the order, e.g. 5 coefficients give order 4 and delay 2.
	 */
	public int GetDelay(){
		return order/2;
	}

	protected FIRFilterDouble(){
	}
	
	public FIRFilterDouble(double coefs[] ){
		initFilter(coefs);
	}

	protected void initFilter(double coefs[]) {
		order = coefs.length - 1;
		this.coefs = new double[coefs.length];
		System.arraycopy(coefs, 0, this.coefs, 0, coefs.length);
		buffer = new double[order];
		Arrays.fill(buffer, 0);
	}
	
	/**
	 * Processes input in steps of order samples. Each output is coefs[0] times the current sample
	 * plus tap j+1 times the sample j+1 earlier, taken from this chunk or from buffer.
	 */
	public void doFilter(double data[], int readPos, double outData[], int writePos, int lenToRead) {
		int i = 0;
		while (i < lenToRead) {
			double tmp = 0;
			int k;
			for (k=0; k<order && (i+k)<lenToRead; k++){
				tmp = data[i + readPos + k] * coefs[0];
				for (int j = 0; j<order; j++) {
					if (k-j > 0) {
						tmp += data[readPos+i+k-j-1] * coefs[j+1];
					}
					else {
						// samples preceding the current chunk come from the history buffer
						tmp += buffer[order - j + k - 1] * coefs[j+1];
					}
				}
				
		    	outData[i + writePos + k] = tmp;
			}
			// Shifts the history left by k and appends the k samples just used.
			System.arraycopy(buffer, k, buffer, 0, order - k);
			System.arraycopy(data, readPos + i, buffer, order - k, k);
			i += order;
		}
	}
}
