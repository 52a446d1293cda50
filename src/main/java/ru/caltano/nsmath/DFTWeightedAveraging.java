/*
 * Averages epochs using their spectral noise. For each epoch it takes DFT amplitudes over the
 * target neighborhood bins, skips the power-line bin, and adds up the target bin's cosine and sine
 * parts across epochs. Noise power is the neighborhood Energy minus the target bin's squared
 * amplitude. Weighted mode weights each epoch by the inverse of its noise power. Rejection mode
 * adds an epoch with weight 1 only when its noise per bin is below the squared threshold.
 * getNoise, getNoiseFreedom and getTarget read back the accumulated values.
 */
package ru.caltano.nsmath;

import android.util.Log;

public class DFTWeightedAveraging extends WeightedAveraging {

	private int targetNeighborhoodBegin;
	private double spectrum[];
	private double sumNoisePower;
	private double sumTargetPower;
	private double S;
	private double C;
	private int numOfNoise;
	private int numOfTarget;
	
	private int powerLineHarmonicSample;
	private int targetFreqSampleNumber;
	private int targetNeighborhoodEnd;
	private double rejectionTreshold = 0.00003;
	private boolean weighted = true;
	

	/**
	 * Weighted mode. spectrum is indexed by bin number, so the target bin must be below
	 * targetNeighborhoodEnd.
	 */
	public DFTWeightedAveraging(int len, 
			int targetNeighborhoodBegin, int targetNeighborhoodEnd,
			int powerLineHarmonicSample, int targetFreqSampleNumber) {
		super(len);
		
		this.targetNeighborhoodBegin = targetNeighborhoodBegin;
		this.targetNeighborhoodEnd = targetNeighborhoodEnd;

		spectrum = new double[targetNeighborhoodEnd];

		sumNoisePower = 0;
		numOfNoise = 0;
		sumTargetPower = 0;
		numOfTarget = 0;
		
		S = 0;
		C = 0;

		this.powerLineHarmonicSample = powerLineHarmonicSample;
		this.targetFreqSampleNumber = targetFreqSampleNumber;
	}

	/**
	 * Rejection mode. The threshold is squared because it is compared with power, e.g. 0.01
	 * becomes 0.0001.
	 */
	public DFTWeightedAveraging(int len, 
			int targetNeighborhoodBegin, int targetNeighborhoodEnd,
			int powerLineHarmonicSample, int targetFreqSampleNumber,
			double rejectionTreshold) {
		super(len);
		
		this.rejectionTreshold = rejectionTreshold * rejectionTreshold;
		this.weighted = false;

		this.targetNeighborhoodBegin = targetNeighborhoodBegin;
		this.targetNeighborhoodEnd = targetNeighborhoodEnd;

		spectrum = new double[targetNeighborhoodEnd];

		sumNoisePower = 0;
		numOfNoise = 0;
		sumTargetPower = 0;
		numOfTarget = 0;
		
		S = 0;
		C = 0;

		this.powerLineHarmonicSample = powerLineHarmonicSample;
		this.targetFreqSampleNumber = targetFreqSampleNumber;
	}

	@Override
	public double[] Recalc(double[] inputTrace) {
		int point;

		int len = inputTrace.length;

		epochsCount++;

		for (point = targetNeighborhoodBegin; point < targetNeighborhoodEnd; point++) {

			if (point != powerLineHarmonicSample) {

				NSDFT.NSDFT_result_double dftResult = NSDFT.dft(inputTrace, len, point);
				// Sinusoid amplitude is 2·|X|/N, e.g. N = 100 with sums 30 and 40 gives 2·50/100 =
				// 1.0.
				double dampingHarmonic = 2.0 * Math.hypot(dftResult.sinus, dftResult.cosinus) / (double) len;

				spectrum[point] = dampingHarmonic;

				numOfNoise++;
				
				if (point == targetFreqSampleNumber) {
					// C and S add phase-aligned components across epochs, and getTarget divides
					// their squared magnitude by the number of epochs that reached this bin.
					C += 2.0 * dftResult.cosinus / (double) len;
					S += 2.0 * dftResult.sinus / (double) len;
					
					numOfTarget++;
					
					Log.d("AABR", "F = " + point + "c = " + dftResult.cosinus * 2.0 / len
							+ " C = " + C);
					Log.d("AABR", "s = " + dftResult.sinus * 2.0 / len
							+ " S = " + S);
				}
			}

		}

		// spectrum keeps values from earlier epochs. The target bin is refreshed only when it lies
		// inside the neighborhood and is not the power-line bin.
		double genericSpectrumTarget = spectrum[targetFreqSampleNumber];
		double signalNoisePartOfSpectrum = NSMath.Energy(spectrum, targetNeighborhoodBegin, targetNeighborhoodEnd - targetNeighborhoodBegin);
		double singleSignalPartOfSpectrum;

		double spectrumNoisePower = signalNoisePartOfSpectrum - genericSpectrumTarget * genericSpectrumTarget;
		
		// numOfNoise counts bins across all epochs. Each epoch takes back one for the target bin;
		// the power-line bin was never counted by the loop above.
		int noiseCountBefore = numOfNoise;
		numOfNoise--;
		
		if ((powerLineHarmonicSample >= targetNeighborhoodBegin) && (powerLineHarmonicSample < targetNeighborhoodEnd)) {
			singleSignalPartOfSpectrum = spectrum[powerLineHarmonicSample];
			spectrumNoisePower -= singleSignalPartOfSpectrum * singleSignalPartOfSpectrum; 
			numOfNoise = noiseCountBefore - 1;
		}
		
		sumNoisePower += spectrumNoisePower;

		// Each epoch adds its trace divided by its noise power, and the result is divided by the
		// sum of weights. Noise powers 1 and 4 give weights 1 and 0.25, so the mean is (x1 +
		// x2/4)/1.25.
		if (weighted) {
			double curWeight = 1.0 / spectrumNoisePower;
			weights.add(curWeight);
			sumWeights += curWeight;
			for (point = 0; point < len; point++) {
				sumTrace[point] += inputTrace[point] / spectrumNoisePower;

				resultTrace[point] = sumTrace[point] / sumWeights;
			}
		}
		else {
			// Noise is averaged over the neighborhood bins minus the target bin. A rejected epoch
			// still counts in epochsCount and sumNoisePower but leaves the result unchanged.
			if ((spectrumNoisePower / (targetNeighborhoodEnd - targetNeighborhoodBegin - 1)) < rejectionTreshold) {
				weights.add(1.0);
				sumWeights += 1.0;
				for (point = 0; point < len; point++) {
					sumTrace[point] += inputTrace[point];

					resultTrace[point] = sumTrace[point] / sumWeights;
				}
			}
		}
		
		return resultTrace;
	}

	/**
	 * Mean noise power per counted bin, or -1 before any bin has been counted.
	 */
	public double getNoise() {
		if (numOfNoise < 1)
			return -1.0;
		
		return (sumNoisePower / (double) numOfNoise);
	}
	
	public int getNoiseFreedom() {
			return 2*(numOfNoise - 1);
	}
	
	public double getTarget() {

		// 0 until the target bin has been seen at least once.
		if (numOfTarget < 1)
			return (0.0);
		
		return ((C*C + S*S) / (double) numOfTarget);
	}
}
