/*
 * Runs a multichannel filter over every channel into fresh arrays. All arrays are sized by the
 * first channel's length.
 */
package ru.caltano.nsmath;

public class Filters {
	public static float[][] doFilter(MultiChannelFilter filter, float[][] srcTrace) {
		float[][] wrkResult = new float[srcTrace.length][];
		int len = srcTrace[0].length; 
		for (int i = 0; i < srcTrace.length; i++) {
			wrkResult[i] = new float[len];
		}
		filter.doFilterToBuffer(srcTrace, 0, wrkResult, 0, len);
		return wrkResult;
	}
}
