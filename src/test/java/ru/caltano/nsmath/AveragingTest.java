package ru.caltano.nsmath;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric for android.util.Log, which the averaging classes call.
@RunWith(RobolectricTestRunner.class)
public class AveragingTest {

    @Test
    public void epochsAreAveragedWhateverTheirLengthAndNoiseSkipsThePowerLine() {
        double[] shortTrace = new double[]{1, 2, 3};
        Assert.assertArrayEquals(shortTrace, new Averaging(3).Recalc(shortTrace), 1e-9);
        // Bins 5..7 around target 7 with the power line at 6: bin 5 holds the only noise.
        double[] epoch = new double[100];
        for (int i = 0; i < epoch.length; i++) epoch[i] = Math.sin(2 * Math.PI * 5 * i / 100);
        DFTWeightedAveraging weighted = new DFTWeightedAveraging(100, 5, 8, 6, 7);
        weighted.Recalc(epoch);
        Assert.assertEquals(1.0, weighted.getNoise(), 1e-9);
    }
}
