/*
 * Applies a weighted sum of nearby samples, using coefficients held in a private copy set by
 * SetKIHArray. SetKIHArray must be given a non-empty array first; until then every filter returns
 * null or false. Most overloads weigh the KIHFilterSize samples strictly before each output
 * position and return length-KIHFilterSize results. DoFilter(double[]) and DoFilterPeakRemove
 * include the current sample and return one more. DoFilterWithDecimate first averages groups of
 * four samples and then filters those averages.
 */
package ru.caltano.nsmath;

import java.nio.BufferOverflowException;

public class NSKIHFilters {
	private double[] kih_array;
	private int KIHFilterSize=0;

	/**
	 * Copies the coefficients, so later changes to the caller's array do not affect filtering;
	 * kih_array[0] weighs the sample nearest the output position.
	 */
	public void SetKIHArray(double[] KIHFilterArray) {
		kih_array=new double[KIHFilterArray.length];
		KIHFilterSize=KIHFilterArray.length;
		System.arraycopy(KIHFilterArray,0,kih_array,0,KIHFilterArray.length);
	}

	public double[] DoFilterWithDecimate(double[] input){
		if (KIHFilterSize == 0) 
			return null;

		int arrayLength=input.length;
		// Rounds up, so a short tail still forms a group: 10 samples give groups of 4, 4 and 2,
		// the last averaged over 2.
		int decimatArrayLength=arrayLength%4 != 0 ? arrayLength /4 +1 : arrayLength / 4;
		double[] buf = new double[decimatArrayLength];
		// Needs at least KIHFilterSize groups or this size is negative; with 3 coefficients that
		// means at least 9 input samples.
		double[] output= new double[decimatArrayLength-KIHFilterSize];
		for (int i=0;i<decimatArrayLength;i++) {
			int startIndex=i*4;
			int groupLength = arrayLength-startIndex < 4 ? arrayLength-startIndex : 4;
			buf[i] = NSMath.PartialSumOfArray(input,startIndex,groupLength)/groupLength;
		}
		for (int i = KIHFilterSize; i < decimatArrayLength; i++) {
			double s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*buf[i-k-1];
			}
			output[i-KIHFilterSize] = s;
		}
		return output;
	}

	public double[] DoFilter(double[] input){
		if (KIHFilterSize == 0) 
			return null;
		double[] output = new double[input.length-(KIHFilterSize-1)];
		for (int i=KIHFilterSize-1;i<input.length;i++) {
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*input[i-k];
			}
			output[i-KIHFilterSize+1] = s;
		}
		return output;
	}
	
	public double[] DoFilterPeakRemove(double[] input){
		if (KIHFilterSize == 0) 
			return null;
		double[] output = new double[input.length-(KIHFilterSize-1)];
		double[] buf = new double[KIHFilterSize];
		for (int i=KIHFilterSize-1;i<input.length;i++) {
			// Copies the current window oldest first, so buf[KIHFilterSize-k-1] is input[i-k].
			System.arraycopy(input,i-KIHFilterSize+1,buf,0,KIHFilterSize);
			double envelope=NSMath.AverageOfArray(buf);
			double rms=Math.sqrt(NSMath.Dispersion(buf));
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				double pick_input=buf[KIHFilterSize-k-1];
				// A sample farther than three times the square root of the window's
				// NSMath.Dispersion value from its NSMath.AverageOfArray value is weighed as that
				// average instead.
				if (Math.abs(pick_input-envelope)>3*rms) {
					pick_input=envelope;
				}
				s += kih_array[k]*pick_input;
			}

			output[i-KIHFilterSize+1] = s;
		}
		return output;
	}

	public double[] DoFilter(long[] input){
		if (KIHFilterSize == 0) 
			return null;
		double[] output = new double[input.length-KIHFilterSize];
		for (int i=KIHFilterSize;i<input.length;i++) {
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*input[i-k-1];
			}
			output[i-KIHFilterSize] = s;
		}
		return output;
	}

	public double[] DoFilter(int[] input){
		return DoFilter(input, 0, input.length);

	}

	public double[] DoFilter(int[] input,int offset, int length){
		if (KIHFilterSize == 0) 
			return null;
		double[] output = new double[length-KIHFilterSize];
		if (!DoFilter(input,offset,length,output))
			return null;
		else 
			return output;
	}
	
	/**
	 * Reads input[offset] through input[offset+length-2], because each output uses only earlier
	 * samples. The size check throws BufferOverflowException before anything is written.
	 */
	public boolean DoFilter(int[] input,int offset, int length, double[] output){
		if (KIHFilterSize == 0) 
			return false;
		if (output.length < length-KIHFilterSize) 
			throw new BufferOverflowException();
		for (int i=KIHFilterSize;i<length;i++) {
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*input[i-k-1+offset];
			}
			output[i-KIHFilterSize] = s;
		}
		return true;
	}
	
	public boolean DoFilter(long[] input,int offset, int length, long[] output){
		if (KIHFilterSize == 0) 
			return false;
		if (output.length < length-KIHFilterSize) 
			throw new BufferOverflowException();
		for (int i=KIHFilterSize;i<length;i++) {
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*input[i-k-1+offset];
			}
			// The cast truncates the double sum toward zero.
			output[i-KIHFilterSize] = (long) s;
		}
		return true;
	}

	public boolean DoFilter(double[] input,int offset, int length, double[] output){
		if (KIHFilterSize == 0) 
			return false;
		if (output.length < length-KIHFilterSize) 
			throw new BufferOverflowException();
		for (int i=KIHFilterSize;i<length;i++) {
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*input[i-k-1+offset];
			}
			output[i-KIHFilterSize] = s;
		}
		return true;
	}
	
	public boolean DoFilter(float[] input,int offset, int length, float[] output){
		if (KIHFilterSize == 0) 
			return false;
		if (output.length < length-KIHFilterSize) 
			throw new BufferOverflowException();
		for (int i=KIHFilterSize;i<length;i++) {
			double  s = 0;
			for (int k = 0; k < KIHFilterSize; k++) {
				s += kih_array[k]*input[i-k-1+offset];
			}
			output[i-KIHFilterSize] = (float) s;
		}
		return true;
	}
}
