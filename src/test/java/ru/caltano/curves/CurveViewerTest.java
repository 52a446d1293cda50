/*
 * Runs CurveViewer under Robolectric on a 600 by 480 layout of silent 500-sample curves at 250 Hz.
 * One test checks that a long upward swipe on a page with room for more curves than exist keeps
 * curve 0 first, and that the viewer still draws afterwards. The other checks that switching page
 * swipe off during monitoring rebuilds the monitoring bitmap at the view's height.
 */
package ru.caltano.curves;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurveViewerTest {

    /**
     * Measures and lays out the viewer at an exact size, so it has real dimensions before it gets
     * touches or draws.
     */
    private static CurveViewer laidOutViewer(int curves, int curvesPerPage) {
        CurveSet set = new CurveSet();
        for (int i = 0; i < curves; i++)
            set.Add(new MemoryCurve(new float[500], CurveUnits.Volt, 250, "L" + i));
        CurveViewer viewer = new CurveViewer(RuntimeEnvironment.getApplication());
        viewer.setCurves(set);
        viewer.setCurvesPerPage(curvesPerPage);
        viewer.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        viewer.layout(0, 0, 600, 480);
        return viewer;
    }

    @Test
    public void swipingAPageOfFewerCurvesThanItHoldsKeepsTheFirstCurve() {
        CurveViewer viewer = laidOutViewer(1, 6);
        long down = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 470, 0));
        // Drags upward 40 px per event from 440 to -200, far past the top edge, with event times
        // rising from 530 to 1170 ms after the down event.
        for (int y = 440; y >= -200; y -= 40)
            viewer.onTouchEvent(MotionEvent.obtain(down, down + 500 + 470 - y, MotionEvent.ACTION_MOVE, 300, y, 0));
        viewer.onTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 300, -200, 0));

        // One curve on a page of six leaves no second page, so the swipe must not move the first
        // curve off 0.
        assertEquals(0, viewer.getFirstCurveOnPage());
        viewer.draw(new Canvas(Bitmap.createBitmap(600, 480, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void turningPageSwipeOffWhileMonitoringRebuildsTheBufferWithoutTheExtraRows() throws Exception {
        CurveViewer viewer = laidOutViewer(12, 6);
        viewer.setMonitoring(true);
        viewer.setEnablePageSwipe(false);

        java.lang.reflect.Field buffer = CurveViewer.class.getDeclaredField("monitoringBufferBitmap");
        buffer.setAccessible(true);
        // The private bitmap is read by reflection; with swipe off it matches the 480 px view
        // height instead of reserving rows for curves 6 to 11.
        assertEquals(480, ((Bitmap) buffer.get(viewer)).getHeight());
    }
}
