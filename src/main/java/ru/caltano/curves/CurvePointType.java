/*
 * Enumerates the point kinds a CurvePoint is created with.
 */
package ru.caltano.curves;

public enum CurvePointType {
	Unknown, QRSb, QRSe, Pb, Pe, Te, ST1
}
