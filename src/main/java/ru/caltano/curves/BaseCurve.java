package ru.caltano.curves;

import java.nio.BufferOverflowException;

/**
 * A sampled curve that CurveSet holds and CurveViewer draws. Positions and lengths are in samples.
 */
public interface BaseCurve {

	int getBufferLength();

	int getLength();

	double getDuration();

	int getHardwareChannel();

	void setHardwareChannel(int hardwareChannel);

	String getName();

	float getFrequency();

	int read(float[] data, int readPos, int lenToRead) throws BufferOverflowException;

	int write(float[] data, CurvePoint[] pointsToAdd);

	int write(float[] data, int writePos, CurvePoint[] pointsToAdd);
}
