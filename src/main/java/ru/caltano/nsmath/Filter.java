/*
 * Filters length samples from source into destination, each array starting at its own offset.
 */
package ru.caltano.nsmath;

/**
 * A single-channel filter.
 */
public interface Filter {
	void doFilter(float[] source, int start, float[] destination, int start_dest, int length);
}
