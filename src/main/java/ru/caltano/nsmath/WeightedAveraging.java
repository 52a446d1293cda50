package ru.caltano.nsmath;

import java.util.ArrayList;

/**
 * Averaging in which each epoch carries its own weight. Subclasses add to weights and sumWeights
 * as they accept epochs.
 */
public class WeightedAveraging extends Averaging {

	protected ArrayList<Double> weights = new ArrayList<Double>();

	protected double sumWeights = 0;

	public WeightedAveraging(int len) {
		super(len);
	}

	@Override
	public double GetSumOfWeights() {
		return sumWeights;
	}

	@Override
	public ArrayList<Double> GetAllWeights() {
		return weights;
	}
}
