/*
 * Checks MemoryCurve's ring and linear storage, and how CurveSet routes each data row to the curve
 * on the matching hardware channel while reporting the count to its listener.
 */
package ru.caltano.curves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MemoryCurveTest {

    @Test
    public void aRoundBufferWrapsWhileALinearOneStopsAtItsCapacity() {
        MemoryCurve round = new MemoryCurve(1.0, CurveUnits.Volt, 10, "I");
        // The curve holds 10 samples. After writing 8 and then 4, the ring wraps: 11 and 12 sit at
        // positions 0 and 1 and the length reads 2. A 5-sample read from position 8 then yields 9,
        // 10, 11, 12 and the old 3 at position 2.
        round.setRoundBuffer(true);
        round.write(new float[]{1, 2, 3, 4, 5, 6, 7, 8}, null);
        round.write(new float[]{9, 10, 11, 12}, null);
        assertEquals(2, round.getLength());
        float[] read = new float[5];
        assertEquals(5, round.read(read, 8, 5));
        assertArrayEquals(new float[]{9, 10, 11, 12, 3}, read, 0);

        MemoryCurve linear = new MemoryCurve(1.0, CurveUnits.Volt, 10, "I");
        // The linear curve takes only the 2 samples left of its 10, so it stops full. A read from
        // position 8 then returns just those 2.
        assertEquals(8, linear.write(new float[]{1, 2, 3, 4, 5, 6, 7, 8}, null));
        assertEquals(2, linear.write(new float[]{9, 10, 11, 12}, null));
        assertEquals(10, linear.getLength());
        assertEquals(1.0, linear.getDuration(), 0);
        assertEquals(2, linear.read(read, 8, 5));
    }

    @Test
    public void aCurveSetWritesEachRowToTheCurveOnItsHardwareChannel() {
        CurveSet set = new CurveSet();
        MemoryCurve second = new MemoryCurve(1.0, CurveUnits.Volt, 10, "II");
        second.setHardwareChannel(1);
        set.Add(second);
        int[] reported = new int[1];
        set.incomingDataListener = (curves, count) -> reported[0] = count;

        // Row k goes to the curve on hardware channel k, so only the second row reaches this
        // curve; the listener receives the 3 samples of a row.
        set.Write(new float[][]{{1, 1, 1}, {2, 2, 2}}, new CurvePoint[]{new CurvePoint(CurvePointType.QRSb, 0.1)});

        float[] read = new float[3];
        second.read(read, 0, 3);
        assertArrayEquals(new float[]{2, 2, 2}, read, 0);
        assertEquals(3, reported[0]);
        assertEquals("qrs>", set.getPoints().get(0).getName());
    }
}
