package ru.caltano.nsmath;

import java.util.Arrays;

/**
 * Multichannel form of IIRFilter. Coefficients are shared, input and output histories are per
 * channel and stored as float, and A omits the leading 1.
 */
public class MultiChannelIIRFilter implements MultiChannelFilter {

    private int mChannelsNumber;

    private double[] coefs_b;
    private double[] coefs_a;
    private float[][] buffers;
    private float[][] buffers_feedback;
    private int order_a;
    private int order_b;

    @Override
    public int GetOrder(){
        // Reports the numerator order only.
        return  order_b;
    }


    public MultiChannelIIRFilter(int channelsNumber, double[] A, double[] B)
    {
        mChannelsNumber = channelsNumber;
        final int len_a = A.length;
        final int len_b = B.length;

        // order_a counts all of A, while order_b is B's length minus one. A single coefficient in B
        // leaves order_b at 0, and the blocks are then one sample long.
        order_a = len_a;
        order_b = len_b - 1;

        coefs_a = new double[len_a];
        System.arraycopy(A, 0, coefs_a, 0, len_a);

        coefs_b = new double[len_b];
        System.arraycopy(B, 0, coefs_b, 0, len_b);

        buffers = new float[mChannelsNumber][];
        buffers_feedback = new float[mChannelsNumber][];
        for( int i =0; i< mChannelsNumber; i++) {
            buffers[i] = new float[order_b];
            Arrays.fill(buffers[i], 0);
            buffers_feedback[i] = new float[order_a];
            Arrays.fill(buffers_feedback[i], 0);
        }
    }

    /**
     * Returns new arrays and reads each channel to channel 0's length. It shares history with
     * doFilterToBuffer, so mixing the two continues one stream.
     */
    public float[][] doFilterOld(float[][] signals) {
        int len = signals[0].length;
        float[][] filtered = new float[mChannelsNumber][];
        // Blocks are no longer than the shorter history (and at least one sample), so the shift by
        // k below never exceeds either buffer that has a history.
        final int order=Math.max(1, Math.min(order_a, order_b));
        for (int channelNumber = 0; channelNumber < mChannelsNumber; channelNumber++) {
            filtered[channelNumber] = new float[len];
            for(int idx=0; idx<len; idx+=order)  // перебираем все отчеты (выборки)
            {
                float currentSignals;

                int k=0;
                for(; k<order; k++)   // перебираем в блоке длины n
                {
                    if(idx+k>=len)
                    {
                        break;
                    }
                    currentSignals = (float) (signals[channelNumber][idx+k]*coefs_b[0]);
                    for(int j=0; j<order_b; j++)
                    {
                        if(k-j>0)   // элементы положительной задержки берем из последовательности source[idx-1] и т.д.
                        {
                            currentSignals = (float) (currentSignals + signals[channelNumber][idx+k-j-1]*coefs_b[j+1]);
                        }
                        else   // элементы отрицательной задержки берем из нашего буфера
                        {
                            currentSignals = (float) (currentSignals + buffers[channelNumber][order_b-j+k-1]*coefs_b[j+1]);
                        }
                    }
                    for(int j=0; j<order_a; j++)
                    {
                        if(k-j>0)  // элементы положительной задержки берем из массива сэмплов
                        {
                            // Earlier outputs of this block come from the new array, never from
                            // the inputs.
                            currentSignals = (float) (currentSignals - filtered[channelNumber][idx+k-j-1]*coefs_a[j]);
                        }
                        else  // элементы отрицательной задержки берем из нашего буфера
                        {
                            currentSignals = (float) (currentSignals - buffers_feedback[channelNumber][order_a+k-j-1]*coefs_a[j]);
                        }
                    }



                    filtered[channelNumber][idx + k] = currentSignals;
                }
                // Shift out the oldest k inputs and append the block's inputs, newest last.
                if(k<=order_b) {
                    System.arraycopy(buffers[channelNumber], k, buffers[channelNumber], 0, order_b - k);
                    System.arraycopy(signals[channelNumber], idx, buffers[channelNumber], order_b-k, k);
                }

                System.arraycopy(buffers_feedback[channelNumber], k, buffers_feedback[channelNumber], 0, order_a - k);
                if(k<=order_a)
                    System.arraycopy(filtered[channelNumber], idx, buffers_feedback[channelNumber], order_a-k, k);

            }
        }
        return filtered;
    }
    @Override
    public void doFilterToBuffer(float[][] signal, int start, float[][] dest, int start_dest, int length)
    {
        // Every channel uses the same start, start_dest and length.
        final int order=Math.max(1, Math.min(order_a, order_b));
        for (int channelNumber = 0; channelNumber < mChannelsNumber; channelNumber++) {
            for(int idx=0; idx< length; idx+=order)  // перебираем все отчеты (выборки)
            {
                int k=0;
                for(; k<order && (idx+k)<length ; k++)   // перебираем в блоке длины n
                {
                    float currentSignals;

                    currentSignals = (float) (signal[channelNumber][start + idx+k]*coefs_b[0]);
                    for(int j=0; j<order_b; j++)
                    {
                        if(k-j>0)   // элементы положительной задержки берем из последовательности source[idx-1] и т.д.
                        {
                            currentSignals = (float) (currentSignals + signal[channelNumber][start + idx+k-j-1]*coefs_b[j+1]);
                        }
                        else   // элементы отрицательной задержки берем из нашего буфера
                        {
                            currentSignals = (float) (currentSignals + buffers[channelNumber][order_b-j+k-1]*coefs_b[j+1]);
                        }
                    }
                    for(int j=0; j<order_a; j++)
                    {
                        if(k-j>0)  // элементы положительной задержки берем из массива сэмплов
                        {
                            // This reads dest values written earlier in the block. Per channel,
                            // the signal and dest ranges must not overlap.
                            currentSignals = (float) (currentSignals - dest[channelNumber][start_dest + idx+k-j-1]*coefs_a[j]);
                        }
                        else  // элементы отрицательной задержки берем из нашего буфера
                        {
                            currentSignals = (float) (currentSignals - buffers_feedback[channelNumber][order_a+k-j-1]*coefs_a[j]);
                        }
                    }

                    dest[channelNumber][start_dest+idx+k]= currentSignals;
                }
                if(k<=order_b) {
                    System.arraycopy(buffers[channelNumber], k, buffers[channelNumber], 0, order_b - k);
                    System.arraycopy(signal[channelNumber], start + idx, buffers[channelNumber], order_b-k, k);
                }

                // The feedback history takes the block's outputs as stored floats, newest last.
                System.arraycopy(buffers_feedback[channelNumber], k, buffers_feedback[channelNumber], 0, order_a - k);
                if(k<=order_a)
                    System.arraycopy(dest[channelNumber], start_dest + idx, buffers_feedback[channelNumber], order_a-k, k);

            }
        }
    }


}
