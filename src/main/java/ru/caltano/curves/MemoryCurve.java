/*
 * Holds one channel of float samples in a fixed array, with units, sample rate, name and hardware
 * channel. dataLength tracks the filled part and sets both the duration and the default write
 * position. In linear mode, writes are clipped to the array, shifted marker points are recorded,
 * and reads stop at dataLength. In round-buffer mode, reads and writes wrap to index 0 and marker
 * points are not recorded.
 */
package ru.caltano.curves;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoryCurve implements BaseCurve {

	protected float data[];

    private List<CurvePoint> points;
	
	CurveUnits units = CurveUnits.Unknown;
	float frequency = 0;
	int hardwareChannel = -1;
	String name;
	int dataLength = 0;
	private boolean roundBuffer;
	
	/**
	 * Capacity is seconds times rate, truncated, e.g. 2.0 s at 500 Hz gives 1000 samples. The
	 * curve starts empty and in linear mode.
	 */
	public MemoryCurve(double dLength, CurveUnits curveUnits, float sampleRate, String curveName) {
		SetVars(curveUnits, sampleRate);
		data = new float[(int) (dLength * sampleRate)];
		Arrays.fill(data, 0);
		this.name = curveName;
		dataLength = 0;
		roundBuffer = false;
	}
	
	/**
	 * Copies the samples, so the curve starts full with capacity equal to its length; a null array
	 * gives an empty curve. A linear append at the end therefore stores nothing.
	 */
	public MemoryCurve(float[] floats, CurveUnits curveUnits, float sampleRate, String curveName) {
		SetVars(curveUnits, sampleRate);
		if (floats != null)
			dataLength = floats.length;
		else
			dataLength = 0;
		data = new float[dataLength];
		if (dataLength > 0) {
			System.arraycopy(floats, 0, data, 0, dataLength);
		}
		this.name = curveName;
	}

	public CurveUnits getUnits() {
		return units;
	}

	@Override
	public int getBufferLength() {
		return data.length;
	}

	public boolean getRoundBuffer() { return roundBuffer; }
	public void setRoundBuffer(boolean roundBuffer) { this.roundBuffer = roundBuffer;	}
	
	@Override
	public int getLength() {
		return dataLength;
	}

	public void setLength(int length) {
		if (dataLength != length) {
			dataLength = length;
		}
	}

	@Override
	public double getDuration() {
		return (double) dataLength / frequency;
	}

	@Override
	public int getHardwareChannel() {
		return hardwareChannel;
	}

	@Override
	public void setHardwareChannel(int hardwareChannel) {
		this.hardwareChannel = hardwareChannel;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public float getFrequency() {
		return frequency;
	}
	
	/**
	 * Used by both constructors; it also starts a fresh point list.
	 */
	void SetVars(CurveUnits curveUnits, float sampleRate) {
		points = new ArrayList<CurvePoint>();
		
		units = curveUnits;
		frequency = sampleRate;
	}

	/**
	 * Round-buffer mode ignores dataLength and wraps past the end, e.g. capacity 10, readPos 8,
	 * length 5 copies 2 samples and then 3 from index 0. Linear mode returns 0 at or past the end,
	 * trims the request to the stored data, and throws if the destination is too short.
	 */
	@Override
	public int read(float[] data, int readPos, int lenToRead)
			throws BufferOverflowException {
		if (this.roundBuffer) {
			if (lenToRead > this.data.length - readPos)
			{
				System.arraycopy(this.data, readPos, data, 0, this.data.length - readPos);
				System.arraycopy(this.data, 0, data, this.data.length - readPos, lenToRead -(this.data.length - readPos));
			}
			else
				System.arraycopy(this.data, readPos, data, 0, lenToRead);
			return lenToRead;
		} else { 
			if (readPos >= dataLength)
				return 0;

			if (lenToRead > dataLength - readPos) {
				lenToRead = dataLength - readPos;
			}
			
			if (data.length < lenToRead)
				throw new BufferOverflowException();
			System.arraycopy(this.data, readPos, data, 0, lenToRead);
			
			return lenToRead;
		}
	}
	
	@Override
	public int write(float[] data, CurvePoint[] pointsToAdd) {
		return write(data, dataLength, pointsToAdd);
	}
	
	/**
	 * In round-buffer mode, a block that reaches the array end is split, and dataLength becomes
	 * the wrap point, e.g. capacity 10, writePos 8, 5 samples leaves dataLength 3. In linear mode
	 * the write is clipped to capacity.
	 */
	@Override
	public int write(float[] data, int writePos, CurvePoint[] pointsToAdd) {
		int endPos = writePos + data.length;
		int lenToWrite = data.length;
		if(roundBuffer){
			if (endPos >= this.data.length)
			{
				System.arraycopy(data, 0, this.data, writePos, this.data.length - writePos);
				System.arraycopy(data, this.data.length - writePos, this.data, 0, lenToWrite - (this.data.length - writePos));
				dataLength = lenToWrite - (this.data.length - writePos);
			}
			else
			{
				System.arraycopy(data, 0, this.data, writePos, lenToWrite);
				dataLength = writePos + lenToWrite;
			}
			return lenToWrite;
		} else {
			if (endPos >= this.data.length)
				lenToWrite = this.data.length - writePos;

			System.arraycopy(data, 0, this.data, writePos, lenToWrite);

			// Taken before dataLength changes, so the added points are shifted by the duration
			// stored before this block.
			double dTimeStampNew = (double) dataLength / frequency;
			dataLength = writePos + lenToWrite;
			if (pointsToAdd != null) for (CurvePoint p : pointsToAdd) points.add(p.Clone(dTimeStampNew));
			return lenToWrite;
		}
	}

}
