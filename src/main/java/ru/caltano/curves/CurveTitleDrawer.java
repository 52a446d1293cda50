package ru.caltano.curves;

import android.graphics.Canvas;

/**
 * Draws a curve's title in place of the viewer's default name label, at the curve's isoline.
 */
public interface CurveTitleDrawer {
	void drawTitle(Canvas canvas, BaseCurve curve, int isoline);
}
