/*
 * A time mark on a curve with a type and an optional name. When no name is set, getName picks a
 * short label from the type. Clone makes a copy shifted in time.
 */
package ru.caltano.curves;

public class CurvePoint {
	private CurvePointType type;
	private double time;
	private String name = null;
	
	public CurvePoint(double time, String name) {
		super();
		this.type = CurvePointType.Unknown;
		this.time = time;
		this.name = name;
	}
	
	public CurvePoint(CurvePointType type, double time) {
		super();
		this.type = type;
		this.time = time;
	}
	
	public double getTime() { return time; }
	public void setTime(double value) { time = value; }
	
	public CurvePointType getType() { return type; }
	
	/**
	 * The copy keeps the type and name and adds the shift to the time, e.g. time 1.5 cloned with
	 * 2.0 gives 3.5.
	 */
	public CurvePoint Clone(double dTimeShift) {
		CurvePoint res = new CurvePoint(type, time);
		res.setTime(dTimeShift + time);
		res.name = name;
		return res;
	}
	
	public String getName() {
		if( name != null) return name;
		String res;
		switch (type) {
		case QRSb: res = "qrs>"; break;
		case QRSe: res = "<qrs"; break;
		case Pb: res = "p>"; break;
		case Pe: res = "<p"; break;
		case Te: res = "<t"; break;
		case ST1: res = "st1"; break;
		default: res = ""; break;
		}
		return res;
	}
	
	public void setName(String name) {
		this.name = name; 
	}
}
