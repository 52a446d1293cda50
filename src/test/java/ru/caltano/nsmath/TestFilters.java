/*
 * Unit tests that feed generated sine and constant signals through the module's IIR and FIR
 * filters and check the output swing or period, plus direct checks of decimation, averaging and a
 * single DFT bin. Helper methods build each filter lazily, generate test signals and measure the
 * filtered result from an offset that skips the start-up transient. The peak-to-peak helper
 * measures the swing between consecutive turning points, so a sine of amplitude A is expected near
 * 2A.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class TestFilters {


    private MultiChannelIIRFilter iir_highpass;
    /**
     * Cached in a field, but JUnit 4 creates a fresh test instance for each test method, so each
     * test builds its own filter with fresh state.
     */
    private MultiChannelIIRFilter getIIR_HP_Filter(){
        if(iir_highpass != null)
            return iir_highpass;
        double[] a = new double[]{-1.9861141124570896,	0.9862098589230338};
        double[] b = new double[]{0.9930809928456117,	-1.9861619856912234	,0.9930809928456117};
        return  iir_highpass = new MultiChannelIIRFilter(1, a, b);
    }

    private MultiStageIIRFilter iir_multistage_lp;
    private MultiStageIIRFilter get_IIR_lp_filter(){
        // Same lazy pattern; each test gets its own stages' state for the same reason.
        if(iir_multistage_lp != null)
            return iir_multistage_lp;
        double[] a = new double[]{-1.0348146404597391,	0.7794599263379766,	-1.1078176113233178	,0.4709380540227366,	-0.5954130834340887 ,0.0};
        double[] b = new double[]{0.1506447496341119,	0.3012894992682238,	0.1506447496341119,
                                  0.1506447496341119,	0.1506447496341119,	0,
                                  0.1506447496341119,	0.3012894992682238,	0.1506447496341119};
        return  iir_multistage_lp = new MultiStageIIRFilter(1,3, a, b);
    }

    private MultiChannelFIRFilter fir_stopband;
    private MultiChannelFIRFilter getFIR_Stopband_Filter(){
        if(fir_stopband != null)
            return fir_stopband;
        // The taps mirror around the large central value, so the filter delays every frequency by
        // the same number of samples and a passed sine keeps its shape for the peak-to-peak
        // checks.
        double[] coef = new double[]{0.02712561515097742, 0.00019195886220685975, -0.0009198194256431869,
                -0.0009159496166174781, 0.00018761291903684059, 0.000848373989470104, 0.00017570910226440747,
                -0.0008528282205335563, -0.000826120272056518, 0.00014625837553872465, 0.0006796738873422432,
                0.00011561897244052825, -0.0006639956784484208, -0.0006115847987793351, 5.61599345965018e-05,
                0.00035537770579379096, 6.6248104495301755e-06, -0.00034772262089965246, -0.00026736221686146834,
                -8.17950687008566e-05, -0.00013186955901482776, -0.00015365222410655607, 0.00010353294135929364,
                0.00021052308808367043, -0.00027345876844218946, -0.0007859670117616335, -0.00036395061494128776,
                0.0006901730066272406, 0.0008228414442980959, -0.0005164957155459763, -0.0016052173518301006,
                -0.0006251322061112943, 0.0014085632316696089, 0.0015676291050397012, -0.0008063291207937437,
                -0.002583495276678729, -0.0009375043177162593, 0.002253757705670726, 0.0024379923347054165,
                -0.0011452634896381728, -0.003709920061599149, -0.0012918983116834897, 0.003217106901171038,
                0.003421662393283788, -0.0015270868245313202, -0.004982039586745737, -0.0017068684312098782,
                0.004278795696125038, 0.004461647568480289, -0.0019453186502587669, -0.006353032867910607,
                -0.0021285548077204924, 0.005426781439867696, 0.005669733273739462, -0.002398254649402039,
                -0.007836822514656066, -0.002586986591077854, 0.006641945271294557, 0.006890038350716547,
                -0.002868534820312199, -0.009362262556915019, -0.0030592636930054577, 0.00789093376528391,
                0.008142569905240768, -0.00334899011864944, -0.010919102588622331, -0.0035411760896576975,
                0.009155060018830362, 0.009408145027419854, -0.003830655904094908, -0.012479212993189992,
                -0.004022034006575166, 0.01041108928462972, 0.010658261213981595, -0.00430530697701672,
                -0.014004887774427044, -0.004489255046258595, 0.011626548982196417, 0.011860866959636387,
                -0.004759984367273534, -0.015456510825777989, -0.0049323110214631915, 0.01276705942383437,
                0.012984963453369368, -0.005179045025898762, -0.016797653133365658, -0.005341640826306259,
                0.013809425055147772, 0.014000249904092033, -0.00556154656698869, -0.017996671169480463,
                -0.005699058133595261, 0.014726006509461985, 0.014893039495357661, -0.005882313824423782,
                -0.01901969717767474, -0.0059952475928954935, 0.015491700138498876, 0.01562314749599215,
                -0.006155355437251278, -0.01984380831436339, -0.006245279948578663, 0.016091040529876543,
                0.01619077904206003, -0.006356673656628334, -0.020449856182044323, -0.00641723920676781,
                0.016504769114184095, 0.016564071652806295, -0.006485541354209935, -0.02081589052799366,
                -0.0065147469904895654, 0.016722957934261387, 0.016742079498274755, -0.0065381221313100665,
                0.9790622189111804, -0.0065381221313100665, 0.016742079498274755, 0.016722957934261387,
                -0.0065147469904895654, -0.02081589052799366, -0.006485541354209935, 0.016564071652806295,
                0.016504769114184095, -0.00641723920676781, -0.020449856182044323, -0.006356673656628334,
                0.01619077904206003, 0.016091040529876543, -0.006245279948578663, -0.01984380831436339,
                -0.006155355437251278, 0.01562314749599215, 0.015491700138498876, -0.0059952475928954935,
                -0.01901969717767474, -0.005882313824423782, 0.014893039495357661, 0.014726006509461985,
                -0.005699058133595261, -0.017996671169480463, -0.00556154656698869, 0.014000249904092033,
                0.013809425055147772, -0.005341640826306259, -0.016797653133365658, -0.005179045025898762,
                0.012984963453369368, 0.01276705942383437, -0.0049323110214631915, -0.015456510825777989,
                -0.004759984367273534, 0.011860866959636387, 0.011626548982196417, -0.004489255046258595,
                -0.014004887774427044, -0.00430530697701672, 0.010658261213981595, 0.01041108928462972,
                -0.004022034006575166, -0.012479212993189992, -0.003830655904094908, 0.009408145027419854,
                0.009155060018830362, -0.0035411760896576975, -0.010919102588622331, -0.00334899011864944,
                0.008142569905240768, 0.00789093376528391, -0.0030592636930054577, -0.009362262556915019,
                -0.002868534820312199, 0.006890038350716547, 0.006641945271294557, -0.002586986591077854,
                -0.007836822514656066, -0.002398254649402039, 0.005669733273739462, 0.005426781439867696,
                -0.0021285548077204924, -0.006353032867910607, -0.0019453186502587669, 0.004461647568480289,
                0.004278795696125038, -0.0017068684312098782, -0.004982039586745737, -0.0015270868245313202,
                0.003421662393283788, 0.003217106901171038, -0.0012918983116834897, -0.003709920061599149,
                -0.0011452634896381728, 0.0024379923347054165, 0.002253757705670726, -0.0009375043177162593,
                -0.002583495276678729, -0.0008063291207937437, 0.0015676291050397012, 0.0014085632316696089,
                -0.0006251322061112943, -0.0016052173518301006, -0.0005164957155459763, 0.0008228414442980959,
                0.0006901730066272406, -0.00036395061494128776, -0.0007859670117616335, -0.00027345876844218946,
                0.00021052308808367043, 0.00010353294135929364, -0.00015365222410655607, -0.00013186955901482776,
                -8.17950687008566e-05, -0.00026736221686146834, -0.00034772262089965246, 6.6248104495301755e-06,
                0.00035537770579379096, 5.61599345965018e-05, -0.0006115847987793351, -0.0006639956784484208,
                0.00011561897244052825, 0.0006796738873422432, 0.00014625837553872465, -0.000826120272056518,
                -0.0008528282205335563, 0.00017570910226440747, 0.000848373989470104, 0.00018761291903684059,
                -0.0009159496166174781, -0.0009198194256431869, 0.00019195886220685975, 0.02712561515097742};
        return fir_stopband = new MultiChannelFIRFilter(1, coef);
    }

    private float[][] generateSinusTestSignal(int len, double samplingRate, double freqHz, double amplitude){
        float[][] samples = new float[][]{new float[len]};
        // mult is the phase step per sample in radians; 10 Hz at 250 Hz gives 2π/25, one period
        // every 25 samples.
        double mult = 2 * Math.PI * freqHz / samplingRate;
        for(int i=0; i<len; i++)
            samples[0][i] = (float)( amplitude * Math.sin(i * mult));
        return samples;
    }

    private float[][] generateFlatTestSignal(int len, float value){
        float[][] samples = new float[][]{new float[len]};
        Arrays.fill(samples[0], value);
        return samples;
    }

    /**
     * Returns max minus min from index from to the end, so a clean sine of amplitude 20 gives
     * about 40; from must be a valid index.
     */
    private float measureAmplitude(float[] samples, int from){
        float min = samples[from], max = samples[from];
        for(int i=1+from; i<samples.length; i++){
            if(samples[i] < min) min = samples[i];
            if(samples[i] > max) max = samples[i];
        }
        return max-min;
    }

    /**
     * Follows the direction of travel, and a sample equal to the previous one counts as falling.
     * Each change of direction makes lastRef a turning point and lastRef2 the one before. Because
     * lastState starts at 0, the first step always counts as a change although samples[from] is no
     * real turning point, so swings are taken only from the third change, the first between two
     * real extrema.
     */
    private PeakToPeakMeasurementResult measurePeakToPeakAmplitude(float[] samples, int from){
        float min = 0, max = 0, lastRef = samples[from], lastRef2 = 0;
        int extr_count = 0;
        int state = 0, lastState = 0;

        for(int i=1+from; i<samples.length; i++){
            state = samples[i] > lastRef ? 1 : -1;
            if(state != lastState) {
                extr_count ++;
                if(extr_count > 2) {
                    float v = Math.abs(lastRef - lastRef2);
                    if(v > max) max = v;
                    if(v < min) min = v;
                    if (extr_count == 3) min = max; //initial state t min approx to max
                }
                lastState = state;
                lastRef2 = lastRef;
            }
            lastRef = samples[i];
        }
        // The period doubles the average spacing of the counted changes; 45 Hz sampled at 250 Hz
        // gives 250/45 ≈ 5.56 samples.
        return new PeakToPeakMeasurementResult(min, max, 2 * (samples.length - from) / (float)(extr_count - 1));
    }

    /**
     * Plain holder; period is in samples.
     */
    private class PeakToPeakMeasurementResult{
        public float min, max, period;
        public PeakToPeakMeasurementResult(float min, float max, float period){
            this.min = min;
            this.max = max;
            this.period = period;
        }
    }

    /**
     * Returns the index of the first sample not above lowVal, or samples.length if there is none;
     * a NaN sample also stops the scan, since comparisons with NaN are false.
     */
    private int seek(float[] samples, float lowVal){
        int i;
        for( i=0; i<samples.length; i++)
            if(!(samples[i] > lowVal))
                break;
        return i;
    }

    @Test
    public void testIIR_highpass_passes_high_freq() throws Throwable {
        // 500 samples of 10 Hz at 250 Hz with amplitude 100: every swing after the first 20
        // samples must stay within 195 to 205, close to the unfiltered 200.
        float[][] samples = generateSinusTestSignal(500, 250, 10, 100);
        samples = Filters.doFilter(getIIR_HP_Filter(), samples);
        PeakToPeakMeasurementResult r = measurePeakToPeakAmplitude(samples[0], 20); // ignore the start
        Assert.assertTrue(r.min > 195 && r.max < 205);
    }

    @Test
    public void testIIR_highpass_stops_flatline() throws Throwable {
        float[][] samples = generateFlatTestSignal(500, 100);
        samples = Filters.doFilter(getIIR_HP_Filter(), samples);
        // A constant input of 100 must fall below 66 within the first 35 output samples.
        int i = seek(samples[0], 66.0f);
        Assert.assertTrue( i < 35);
    }

    @Test
    public void testFIR_stopband_stops_freq() throws Throwable {
        // Four seconds of 50 Hz with amplitude 20 (swing 40) must come out below 0.04, a
        // thousandfold drop, over the 770 samples after the skipped start.
        float[][] samples = generateSinusTestSignal(1000, 250, 50, 20);
        samples = Filters.doFilter(getFIR_Stopband_Filter(), samples);
        float amp = measureAmplitude(samples[0], 30 + 200); // ignore the start
        Assert.assertTrue( amp < 0.04);
    }

    @Test
    public void testFIR_stopband_passes_good_freq() throws Throwable {
        // 35 Hz must keep its swing of 40 within 1 either way.
        float[][] samples = generateSinusTestSignal(1000, 250, 35, 20);
        samples = Filters.doFilter(getFIR_Stopband_Filter(), samples);
        PeakToPeakMeasurementResult r = measurePeakToPeakAmplitude(samples[0], 30 + 200); // ignore the start
        Assert.assertTrue(r.min > 39 && r.max < 41);
    }

    @Test
    public void testFIR_stopband_passes_good_freq2() throws Throwable {
        // At 5 Hz one period is 50 samples, so the 770 measured samples still hold about 15
        // periods of swings.
        float[][] samples = generateSinusTestSignal(1000, 250, 5, 20);
        samples = Filters.doFilter(getFIR_Stopband_Filter(), samples);
        PeakToPeakMeasurementResult r = measurePeakToPeakAmplitude(samples[0], 30 + 200); // ignore the start
        Assert.assertTrue(r.min > 39 && r.max < 41);
    }

    @Test
    public void testIIR_lp_stops_high_freq() throws Throwable {
        // 45 Hz with a swing of 40 must come out with swings between 7.5 and 9, roughly a fifth,
        // and keep its period of 250/45 ≈ 5.56 samples.
        float[][] samples = generateSinusTestSignal(500, 250, 45, 20);
        samples = Filters.doFilter(get_IIR_lp_filter(), samples);
        PeakToPeakMeasurementResult r = measurePeakToPeakAmplitude(samples[0], 100); // ignore the start
        Assert.assertTrue(r.min > 7.5 && r.max < 9);
        Assert.assertTrue(r.period > 5.5 && r.period < 5.6);
    }

    /**
     * The timeout fails the test if any of these filter calls does not return within 10 s.
     */
    @Test(timeout = 10000)
    public void shortFiltersAndDecimationFilterWholeInput() {
        // A one-pole low-pass (one numerator coefficient) settles at the constant it is fed.
        float[][] lp = Filters.doFilter(new MultiChannelIIRFilter(1, new double[]{-0.9}, new double[]{0.1}),
                generateFlatTestSignal(200, 100));
        Assert.assertEquals(100, lp[0][199], 0.01);
        // The float decimating filter averages pairs and keeps every second output.
        float[] decimated = new float[4];
        new DecimateFIRFilter(new double[]{0.5, 0.5}, 8, 2).doFilterToBuffer(new float[]{4, 4, 4, 4, 4, 4, 4, 4}, 0, decimated, 0, 8);
        Assert.assertArrayEquals(new float[]{2, 4, 4, 4}, decimated, 1e-6f);
        // Ten samples make groups of 4, 4 and 2, each averaged over its own samples.
        NSKIHFilters kih = new NSKIHFilters();
        kih.SetKIHArray(new double[]{1.0});
        double[] ten = new double[10];
        Arrays.fill(ten, 2.0);
        Assert.assertArrayEquals(new double[]{2, 2}, kih.DoFilterWithDecimate(ten), 1e-9);
    }

    @Test
    public void meansKeepTheirFractions() {
        // A result of 1.5 rather than 1 shows the mean of ints is not truncated by integer
        // division.
        Assert.assertEquals(1.5, NSMath.AverageOfArray(new int[]{1, 2}), 1e-9);
        // The expected 1.5 is (1+2)/2, the mean without the first element; with it the value would
        // be 8/3.
        Assert.assertEquals(1.5, NSMath.AverageOfArray(new int[]{5, 1, 2}, 1), 1e-9);
        // 0.25 and its sums are exact in binary floating point, so any error here would come from
        // the averaging code itself.
        Assert.assertEquals(0.25, NSMath.AverageOfArray(new float[]{0.25f, 0.25f, 0.25f, 0.25f}, 0), 1e-9);
        // With the second signal empty, the first one alone is measured: RMS 2, halved.
        Assert.assertEquals(1.0, NSMath.ResidualNoiseCalculation(new double[]{2, -2, 2, -2}, new double[0], 0, 0, 4), 1e-9);
    }

    @Test
    public void spectrumOfAnOddLength() {
        // Three whole cycles over 33 samples put all energy in bin 3: the sine correlation sums
        // sin² to N/2 = 16.5 and the cosine one cancels to 0, despite the odd length.
        double[] odd = new double[33];
        for (int i = 0; i < odd.length; i++) odd[i] = Math.sin(2 * Math.PI * 3 * i / 33);
        NSDFT.NSDFT_result_double bin = NSDFT.dft(odd, 33, 3);
        // A positive 16.5 fixes the sign of the sinus part: it correlates with +sin, not −sin.
        Assert.assertEquals(16.5, bin.sinus, 1e-6);
        Assert.assertEquals(0, bin.cosinus, 1e-6);
    }
}
