/*
 * Filters several channels through a cascade of second-order sections, passing each sample through
 * every stage in turn. Each stage keeps two intermediate values per channel in buffers_feedback
 * and applies its feedback weights before its feed-forward weights. doFilterOld and
 * doFilterToBuffer run the same per-sample loop and share that state, so either one continues from
 * where the last call stopped.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class MultiStageIIRFilter implements MultiChannelFilter{
    private int mChannelsNumber;
    private int mStages;
    private double[] coefs_a;
    private double[] coefs_b;
    private float[][] buffers_feedback;
    private float[][] buffers;

    /**
     * Reports B's length minus one, so with two stages B has six entries and this gives 5.
     */
    @Override
    public int GetOrder(){
        return  coefs_b.length - 1;
    }

    public MultiStageIIRFilter(int channelsNumber,  int stages, double[] A, double[] B)
    {
        // A holds 2 coefficients per stage, B holds 3 coefficients per stage
        mStages = stages;
        mChannelsNumber = channelsNumber;
        coefs_a = new double[A.length];
        System.arraycopy(A, 0, coefs_a, 0, A.length);

        coefs_b = new double[B.length];
        System.arraycopy(B, 0, coefs_b, 0, B.length);

        buffers_feedback = new float[mChannelsNumber][];
        buffers = new float[mChannelsNumber][];
        for(int i=0; i< channelsNumber; i++)
        {
            // Two slots per stage: index 2k holds the intermediate value from two samples back,
            // and 2k+1 the one from one sample back.
            buffers_feedback[i] = new float[mStages * 2];
            Arrays.fill(buffers_feedback[i], 0);

            buffers[i] = new float[2];
            Arrays.fill(buffers[i], 0);
        }

    }

    public float[][] doFilterOld(float[][] signals) {
        float[][] filtered = new float[mChannelsNumber][];
        // tmpY[0] is the input and tmpY[k + 1] is the output of stage k. The array is reused for
        // every sample and channel.
        float[] tmpY = new float[mStages +1];
        int sigLen = signals[0].length;
        for (int channelNumber = 0; channelNumber < mChannelsNumber; channelNumber++) {
            filtered[channelNumber] = new float[sigLen];
            for (int i = 0; i < sigLen; i++) {
                tmpY[0] = signals[channelNumber][i];
                // cascade of second-order sections, output of each stage feeds the next
                for (int k = 0; k < mStages; k++) {
                    // Stage k: coefs_a[2k] and coefs_a[2k+1] weight the values one and two samples
                    // back, and coefs_b[3k..3k+2] form the output. With coefs_a = {-0.5, 0} and
                    // coefs_b = {1, 0, 0}, inputs 1 then 0 give outputs 1 then 0.5.
                    float w = (float) (tmpY[k] - coefs_a[k * 2] * buffers_feedback[channelNumber][k * 2 + 1] - coefs_a[k * 2 + 1] * buffers_feedback[channelNumber][k * 2]);
                    tmpY[k + 1] = (float) (w * coefs_b[k * 3] + buffers_feedback[channelNumber][k * 2 + 1] * coefs_b[k * 3 + 1] + buffers_feedback[channelNumber][k * 2] * coefs_b[k * 3 + 2]);
                    // The older slot takes the newer value before the newer slot is overwritten
                    // with w. In the reverse order the older value would be lost.
                    buffers_feedback[channelNumber][k * 2] = buffers_feedback[channelNumber][k * 2 + 1];
                    buffers_feedback[channelNumber][k * 2 + 1] = w;
                }
                filtered[channelNumber][i] = tmpY[mStages];
            }
        }
        return filtered;
    }

    @Override
    public void doFilterToBuffer(float[][] signal, int start, float[][] dest, int start_dest, int length) {
        float[] tmpY = new float[mStages +1];
        for (int channelNumber = 0; channelNumber < mChannelsNumber; channelNumber++) {
            for (int i = 0; i < length; i ++) {
                tmpY[0] = signal[channelNumber][start + i];
                for (int k = 0; k < mStages; k++) {
                    float w = (float) (tmpY[k] - coefs_a[k * 2] * buffers_feedback[channelNumber][k * 2 + 1] - coefs_a[k * 2 + 1] * buffers_feedback[channelNumber][k * 2]);
                    tmpY[k + 1] = (float) (w * coefs_b[k * 3] + buffers_feedback[channelNumber][k * 2 + 1] * coefs_b[k * 3 + 1] + buffers_feedback[channelNumber][k * 2] * coefs_b[k * 3 + 2]);
                    buffers_feedback[channelNumber][k * 2] = buffers_feedback[channelNumber][k * 2 + 1];
                    buffers_feedback[channelNumber][k * 2 + 1] = w;
                }
                dest[channelNumber][start_dest + i] = tmpY[mStages];
            }
        }
    }
}
