/*
 * Enumerates the units a curve's samples are in; MemoryCurve takes one.
 */
package ru.caltano.curves;

public enum CurveUnits {
	Unknown, Volt
}
