/*
 * Block FIR filter with decimation. Each call puts the new block at frameSize in a frame of twice
 * that size and writes one output per decimate inputs, so 10 inputs with decimate 3 give 4
 * outputs. The taps reach back into the earlier part of the frame, which holds the previous block.
 * The float and int paths keep separate frames. lenToRead and order must not exceed frameSize.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class DecimateFIRFilter {

	private double coefs[];
	private int order;
	private int frameSize;
	private int decimate;
	private double frameDouble[];
	private int frameInt[];

	public int GetOrder(){
		return order;
	}

	public DecimateFIRFilter(double coefs[], int frameSize, int decimate){
		order = coefs.length - 1;
		this.coefs = new double[coefs.length];
		System.arraycopy(coefs, 0, this.coefs, 0, coefs.length);
		frameInt = new int[frameSize*2];
		frameDouble = new double[frameSize*2];
		Arrays.fill(frameInt, 0);
		Arrays.fill(frameDouble, 0);
		this.frameSize = frameSize;
		this.decimate = decimate;
	}
	
	/**
	 * Output i is the sum of coefs[k] times the input k steps before input i·decimate.
	 */
	public void doFilterToBuffer(float data[], int readPos, float outData[], int writePos, int lenToRead) {
		for (int j=0; j < lenToRead; j++) frameDouble[frameSize + j] = data[readPos + j];
		double res = 0;
	    for (int i=0; i*decimate < lenToRead; i++){
	    	res = 0.0;
    		for (int k=0; k < order+1; k++)
    			res = res + frameDouble[frameSize + i*decimate - k] * coefs[k]; 
	    	outData[i + writePos] = (float) res;
		}
	    // Puts this block so it ends just before frameSize, where the next call's backward taps
	    // continue into it.
	    for (int j=0; j < lenToRead; j++) frameDouble[frameSize - lenToRead + j] = data[readPos + j];
	} 		


	public void doFilterToBuffer(int dataInt[], int readPos, int outData[], int writePos, int lenToRead) {
		System.arraycopy(dataInt, readPos, frameInt, frameSize, lenToRead);
		
		double res = 0;
		for (int i=0; i*decimate < lenToRead; i++){
	    	res = 0.0;
    		for (int k=0; k < order+1; k++)
    			res = res + frameInt[frameSize + i*decimate - k] * coefs[k]; 
	    	// The int cast drops the fractional part, truncating toward zero.
	    	outData[i + writePos] = (int) res;
		}
	    System.arraycopy(dataInt, readPos, frameInt, frameSize - lenToRead, lenToRead);
	} 		
	
}
