/*
 * Applies one FIR filter to several channels, each with its own history of the last order inputs,
 * so consecutive calls continue the same signal. doFilterOld allocates outputs sized from the
 * first channel, and doFilterToBuffer writes into caller arrays at an offset. Both walk each
 * channel in blocks of order samples and update the same per-channel buffers. The static parsers
 * turn a text coefficient table, read from a string or an Android raw resource, into taps for the
 * constructor.
 */
package ru.caltano.nsmath;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class MultiChannelFIRFilter implements MultiChannelFilter {

	private int mChannelsNumber;
	private int order;
	private double[] coefs;
	/**
	 * buffers[c] holds channel c's last order inputs, oldest first.
	 */
	private float[][] buffers;

	@Override
	public int GetOrder(){
		return order;
	}

	public MultiChannelFIRFilter(int channelsNumber, double[] b) {
		mChannelsNumber = channelsNumber;
		int len = b.length;
		// order is one less than the tap count, so with 4 taps each channel keeps 3 past samples.
		order = len - 1;
		coefs = new double[len];
		System.arraycopy(b, 0, coefs, 0, len);

		buffers = new float[mChannelsNumber][];
		for (int i = 0; i < mChannelsNumber; i++) {
			buffers[i] = new float[order];
			Arrays.fill(buffers[i], 0);
		}

	}

	public float[][] doFilterOld(float[][] signals) {
		float[][] filtered = new float[mChannelsNumber][];
		int len = signals[0].length;
		for (int channelNumber = 0; channelNumber < mChannelsNumber; channelNumber++) {
			filtered[channelNumber] = new float[len];
			for (int idx = 0; idx < len; idx += order)  // перебираем все отчеты (выборки)
			{
				int k=0;
				for(; k<order; k++)   // перебираем в блоке длины n
				{
					if(idx+k>=len)
					{
						break;
					}
					float currentSignals;

					currentSignals = (float) (signals[channelNumber][idx+k]*coefs[0]);
					for(int j=0; j<order; j++)
					{
						if(k-j>0)   // элементы положительной задержки берем из последовательности source[idx-1] и т.д.
						{
							currentSignals = (float) (currentSignals + signals[channelNumber][idx+k-j-1]*coefs[j+1]);
						}
						else   // элементы отрицательной задержки берем из нашего буфера
						{
							currentSignals = (float) (currentSignals + buffers[channelNumber][order-j+k-1]*coefs[j+1]);
						}
					}
					filtered[channelNumber][idx+k] = currentSignals;
				}

				System.arraycopy(buffers[channelNumber], k, buffers[channelNumber], 0, order - k);
				System.arraycopy(signals[channelNumber], idx, buffers[channelNumber], order - k, k);
			}

		}
		return filtered;
	}

	public static double[] parseTextFilterData(String data){
		int startIdx = 0;
		int coeffStartIdx = 6;
		data = data.replace(",", ".");
		String[] tmpStr = data.split("\r\n");
		if(!tmpStr[startIdx].startsWith("FIR Filter Coefficients"))
			throw new InvalidParameterException();

		int coeffSize = Integer.parseInt(tmpStr[4]);
		double[] coeffs = new double[coeffSize];
		for(int i = 0;  i < coeffSize; i++){
			coeffs[i] = Double.parseDouble(tmpStr[i + coeffStartIdx]);
		}
		return coeffs;
	}

	public static double[] parseTextFilterData(Context context, int resId){
		InputStream inputStream = context.getResources().openRawResource(resId);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String str;
		try {
			while((str = reader.readLine()) != null){
				sb.append(str);
				// readLine strips the line ending, so each line is rejoined with CRLF to match the
				// split in the String parser.
				sb.append("\r\n");
			}
		} catch (IOException e) {
			// A read error is only printed, and parsing goes on with the lines read so far.
			e.printStackTrace();
		} finally {
			try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		str = sb.toString();
		return parseTextFilterData(str);
	}

	@Override
	public void doFilterToBuffer(float[][] signal, int start, float[][] dest, int startDest, int length) {
		for (int channelNumber = 0; channelNumber < mChannelsNumber; channelNumber++) {
			for (int idx = 0; idx < length; idx+= order ) {
				int i = 0;
				for (; i < order && (idx + i) < length; i++) {
					float currentX;
					currentX = (float) (signal[channelNumber][start + idx + i] * coefs[0]);
					for (int j = 0; j< order; j++) {
						if (i-j>0) {
							currentX = (float) (currentX + signal[channelNumber][start + idx+i-j-1]*coefs[j+1]);
						}
						else   // элементы отрицательной задержки берем из нашего буфера
						{
							currentX = (float) (currentX + buffers[channelNumber][order - j + i - 1] * coefs[j + 1]);
						}
					}
					dest[channelNumber][startDest + idx + i] = currentX;
				}
				// With order 3 and length 5, the second block has i = 2: the shift keeps the third
				// history entry and appends the two new inputs, leaving the last three inputs in
				// the buffer.
				System.arraycopy(buffers[channelNumber], i, buffers[channelNumber], 0, order-i);
				System.arraycopy(signal[channelNumber], start + idx, buffers[channelNumber],order - i, i);
			}
		}
	}
}
