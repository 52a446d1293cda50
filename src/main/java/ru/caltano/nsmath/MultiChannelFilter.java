package ru.caltano.nsmath;

/**
 * A filter over several channels at once; row k of the buffers is channel k.
 */
public interface MultiChannelFilter {
	int GetOrder();

	void doFilterToBuffer(float[][] signal, int start, float[][] dest, int start_dest, int length);
}
