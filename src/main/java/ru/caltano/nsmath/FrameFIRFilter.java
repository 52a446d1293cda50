/*
 * Stateless FIR over one frame. Output k is the dot product of coefs with inputs k through
 * k+order, so only lenToRead − order outputs are written, e.g. 10 inputs with 3 coefficients give
 * 8. The int overload also writes float output.
 */
package ru.caltano.nsmath;


public class FrameFIRFilter {
	private double coefs[];
	private int order;
	public int GetOrder(){
		return order;
	}

	public FrameFIRFilter( double coefs[] ){
		order = coefs.length - 1;
		
		this.coefs = new double[coefs.length];
		System.arraycopy(coefs, 0, this.coefs, 0, coefs.length);
	}

	public void doFilterToBuffer(float data[], int readPos, float outData[], int writePos, int lenToRead) {
		
		float res = 0;
	    for (int k=0; k< lenToRead-order; k++){
	    	res = 0.0f;
    		for (int j=0; j < order+1; j++)
    			res = (float) (res + data[k + readPos + j] * coefs[j]); 
	    	outData[k + writePos] = res;
		}
	} 		


	public void doFilterToBuffer(int dataInt[], int readPos, float outData[], int writePos, int lenToRead) {		
		float res = 0;
	    for (int k=0; k<lenToRead-order; k++){
	    	res = 0.0f;
    		for (int j=0; j < order+1; j++)
    			res = (float) (res + dataInt[k + readPos + j] * coefs[j]); 
	    	outData[k + writePos] = res;
		}
	} 		
}
