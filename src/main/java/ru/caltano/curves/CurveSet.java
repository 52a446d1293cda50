/*
 * Groups curves and hands each row of an incoming multichannel block to the curve bound to that
 * hardware channel. It stores marker points shifted to the recording time, then tells the optional
 * listener how many samples arrived.
 */
package ru.caltano.curves;

import java.util.ArrayList;

public class CurveSet {

	private ArrayList<BaseCurve> curveSegments = new ArrayList<BaseCurve>();
	private ArrayList<CurvePoint> points = new ArrayList<CurvePoint>();
	
	public void Add(BaseCurve segment) {
		curveSegments.add(segment);
	}
	
	public int getCount() { return curveSegments.size(); }
	
	public BaseCurve getCurve(int i) { return curveSegments.get(i); }
	
	public ArrayList<CurvePoint> getPoints() { return points; }
	
	
	
	/**
	 * Linear search for the first curve on the given channel; null when none matches.
	 */
	private BaseCurve GetHardwareCurve(int hardwareChannel) {
		int i = 0;
		while (i < curveSegments.size() && curveSegments.get(i).getHardwareChannel() != hardwareChannel) i++;

		if (i == curveSegments.size())
			return null;
		else
			return curveSegments.get(i);
	}
	
	/**
	 * Row k goes to the curve on channel k, and rows with no curve are dropped. Points are shifted
	 * by the last matched curve's length divided by its frequency, read before that curve's write.
	 * The listener is sent data[0].length.
	 */
	public void Write(float data[][], CurvePoint[] points) {
		double tmpTimeStamp = 0.0; 
		for (int k = 0; k < data.length; k++) {
			BaseCurve curveToWrite = GetHardwareCurve(k);
			
			if (curveToWrite != null) {
				tmpTimeStamp = ((double) curveToWrite.getLength()) / curveToWrite.getFrequency();
				curveToWrite.write(data[k], null);
			}
		}
		if(points != null)
			 for(CurvePoint p:points) this.points.add( p.Clone(tmpTimeStamp));
		
		if (incomingDataListener != null) incomingDataListener.OnData(this, data[0].length );
	}
	
	public interface IncomingDataListener {
		public void OnData(CurveSet curveSet, int count);
	}
	
	public IncomingDataListener incomingDataListener;

}
