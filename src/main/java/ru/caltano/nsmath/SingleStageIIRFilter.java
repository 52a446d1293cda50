/*
 * Runs a second-order IIR filter separately on each channel, keeping the last two inputs and
 * outputs per channel between calls so consecutive blocks join without a restart. Each output is
 * b0·x + b1·x[n-1] + b2·x[n-2] − a0·y[n-1] − a1·y[n-2], and both filtering methods read and update
 * the same history.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class SingleStageIIRFilter implements MultiChannelFilter{

	private int mChannelsNumber;
	private float[][]
		buffers,
		buffers_feedback;

	/**
	 * mA0 and mA1 act on the previous and the second-previous output, not on the current one.
	 */
	private double mA0, mA1, mB0, mB1, mB2;
	
	public SingleStageIIRFilter(int channelsNumber,
					  double a0, double a1, double b0, double b1, double b2)
	{
		this.mChannelsNumber = channelsNumber;
		this.mA0 = a0; this.mA1 = a1;
		this.mB0 = b0; this.mB1 = b1; this.mB2 = b2;
		
		buffers = new float[mChannelsNumber][];
		buffers_feedback = new float[mChannelsNumber][];
		for (int i = 0; i < this.mChannelsNumber; i++)
		{
			buffers[i] = new float[2];
			Arrays.fill(buffers[i], 0F);

			buffers_feedback[i] = new float[2];
			Arrays.fill(buffers_feedback[i], 0F);
		}
	}

	public float[][] doFilterOld(float[][] samples)
	{
		float [][] output = new float[mChannelsNumber][];

		// The length comes from channel 0; each of the mChannelsNumber rows needs at least this
		// many samples.
		int count = samples[0].length;
		
		for (int i = 0; i < mChannelsNumber; i++)
		{
			output[i] = new float[count];
			for (int k = 0; k < count; k++)
			{
				output[i][k] = (float)(
						(mB0 * samples[i][k]) +
						(mB1 * buffers[i][1]) +
						(mB2 * buffers[i][0]) -
						(mA0 * buffers_feedback[i][1]) -
						(mA1 * buffers_feedback[i][0]));
				// The history shifts only after the output is computed, so the formula sees the
				// two earlier samples; index 1 always holds the newer one.
				buffers[i][0] = buffers[i][1];
				buffers[i][1] = samples[i][k];

				buffers_feedback[i][0] = buffers_feedback[i][1];
				buffers_feedback[i][1] = output[i][k];
			}
		}

		return output;
	}

	@Override
	public int GetOrder()
	{
		return 2;
	}

	@Override
	public void doFilterToBuffer(float[][] inSamples, int inOffset, float[][] outSamples, int outOffset, int count)
	{
		for (int i = 0; i < mChannelsNumber; i++)
		{
			for (int k = 0; k < count; k++)
			{
				outSamples[i][outOffset + k] = (float)(
						(mB0 * inSamples[i][inOffset + k]) +
						(mB1 * buffers[i][1]) +
						(mB2 * buffers[i][0]) -
						(mA0 * buffers_feedback[i][1]) -
						(mA1 * buffers_feedback[i][0]));
				buffers[i][0] = buffers[i][1];
				buffers[i][1] = inSamples[i][inOffset + k];

				buffers_feedback[i][0] = buffers_feedback[i][1];
				buffers_feedback[i][1] = outSamples[i][outOffset + k];
			}
		}
	}
}
