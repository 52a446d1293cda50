/*
 * Keeps a running sum of equal-length traces and their plain mean. Each Recalc adds one epoch and
 * updates the mean in place, returning the same array every time. The weight getters report weight
 * 1 per epoch, matching the interface of weighted averagers.
 */
package ru.caltano.nsmath;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class Averaging {
	
	protected double sumTrace[];
	
	protected double resultTrace[];
	
	protected int epochsCount = 0;
	
	public Averaging(int len) {
		sumTrace = new double[len];
		resultTrace = new double[len];
		
		Arrays.fill(sumTrace, 0);
		Arrays.fill(resultTrace, 0);
	}

	public double[] GetAveragedTrace() {
		return resultTrace;
	}
	
	public int GetEpochsCount() {
		return epochsCount;
	}

	public double GetSumOfWeights() {
		return epochsCount;
	}
	
	public ArrayList<Double> GetAllWeights() {
		ArrayList<Double> allWeights = new ArrayList<Double>(epochsCount);
		
		for (int i = 0; i < epochsCount; i++) allWeights.add(1.0);
		
		return allWeights;
	}
	
	/**
	 * Input must not be longer than the constructor length. Example: inputs 2 then 4 at one point
	 * give a sum of 6, count 2, mean 3.
	 */
	public double[] Recalc(double[] inputTrace) {
		int point;
		
		int len = inputTrace.length;
		epochsCount++;
		
		for (point = 0; point < len; point++) {
			sumTrace[point] += inputTrace[point];
			resultTrace[point] = sumTrace[point] / epochsCount;
		}
		Log.d("Avarager", "count = " + epochsCount + " " + resultTrace[0] + "..." + resultTrace[resultTrace.length - 1]);
		
		return resultTrace; 
	}
}
