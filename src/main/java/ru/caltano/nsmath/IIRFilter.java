/*
 * Runs a direct-form IIR filter over float or int samples and keeps input and output history
 * between calls, so a signal can be fed in consecutive pieces. initFilter copies the coefficients
 * and zeroes the histories, and both doFilter overloads then read and shift those histories. The
 * float path works in blocks whose earlier samples come straight from source and destination,
 * while the int path steps one sample at a time. buffer_feedback is shared by both overloads.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class IIRFilter implements Filter {
	private double[] coefs_b;
	private double[] coefs_a;
	private float[] buffer;
	private int[] buffer_int;
    /**
     * Last order_a outputs, oldest first. The float and int paths both read and update it.
     */
    private double[] buffer_feedback;
	private int order_a;
	private int order_b;
				
	protected IIRFilter()
	{	
	}
	
	public IIRFilter(double[] A, double[] B) {
		initFilter(A, B);
	}
	
	protected void initFilter(double[] A, double[] B)
	{
		final int len_a = A.length;
		final int len_b = B.length;
		
		// A holds only the feedback weights: coefs_a[j] multiplies the output j+1 samples back, so
		// a leading 1 is not passed in.
		order_a = len_a;
		order_b = len_b - 1;
		
		coefs_a = new double[len_a];
		System.arraycopy(A, 0, coefs_a, 0, len_a);
		
		coefs_b = new double[len_b];
		System.arraycopy(B, 0, coefs_b, 0, len_b);
		
		buffer = new float[order_b];
		
		Arrays.fill(buffer, 0);

		buffer_int = new int[order_b];
		Arrays.fill(buffer_int, 0);

        buffer_feedback = new double[order_a];
        Arrays.fill(buffer_feedback, 0);
	}
	
	@Override
	public void doFilter(float[] source, int start, float[] destination, int start_dest, int length) {

		// Block length: within a block of n samples every delayed value comes either from this
		// call's arrays or from a history buffer, never before the buffer's start. With order_a =
		// 2 and order_b = 2, blocks are 2 samples long.
		final int n=Math.min(order_a, order_b);
		
		for(int idx=0; idx<length; idx+=n)  // перебираем все отчеты (выборки)
		{
			float current_x;
			
			int k=0;
			for(; k<n; k++)   // перебираем в блоке длины n
			{
				if(idx+k>=length)
				{
					break;
				}
				
				current_x = (float) (source[start + idx+k]*coefs_b[0]);

				
				for(int j=0; j<order_b; j++)
				{
					if(k-j>0)   // элементы положительной задержки берем из последовательности source[idx-1] и т.д.
					{
						current_x = (float) (current_x + source[start + idx+k-j-1]*coefs_b[j+1]);
					}
					else   // элементы отрицательной задержки берем из нашего буфера
					{
						// For k - j <= 0 the input lies before the block. buffer[order_b - 1] is
						// the sample just before idx, so k = 0, j = 0 reads it.
						current_x = (float) (current_x + buffer[order_b-j+k-1]*coefs_b[j+1]);
					}
				}
				
				for(int j=0; j<order_a; j++)
				{
					if(k-j>0)  // элементы положительной задержки берем из массива сэмплов 
					{
						// Outputs already computed in this block are read back from destination,
						// so it must still hold them while later samples are computed.
						current_x = (float) (current_x - destination[start_dest+idx+k-j-1]*coefs_a[j]);
					}
					else  // элементы отрицательной задержки берем из нашего буфера
					{
						current_x = (float) (current_x - buffer_feedback[order_a+k-j-1]*coefs_a[j]);
					}
				}
				
				destination[start_dest+idx+k]= current_x;	
			}
			

			// Shift the input history left by the k samples just processed, then append this
			// block's k inputs at its end. k never exceeds n, so the tail fits.
			for(int i=0;i<order_b-k;i++)
			{
				buffer[i]=buffer[i+k];
			}
				
			if(k<=order_b)
			    System.arraycopy(source, start + idx, buffer, order_b-k, k);
				
			for(int i=0;i<order_a-k;i++)
			{
                buffer_feedback[i]=buffer_feedback[i+k];
			}

			if(k<=order_a)
				System.arraycopy(destination, start_dest+idx, buffer_feedback, order_a-k, k);

		}
		
		
	}

	public void doFilter(int[] source, int start, int[] destination, int start_dest, int length)
	{
		for(int i=0; i<length; i++) {
			int id = start + i;
			double current_x;
			// Per-sample path: buffer_int holds the last order_b inputs. The new output is stored
			// in buffer_feedback before it is truncated to int, so its fraction still feeds back.
			current_x = (float) (source[id] * coefs_b[0]);
			for (int j = 0; j < order_b; j++) {
				current_x += buffer_int[order_b - j - 1] * coefs_b[j + 1];
			}
			for (int j = 0; j < order_a; j++) {
				current_x -= buffer_feedback[order_a - j - 1] * coefs_a[j];
			}
            destination[start_dest + i] = (int) current_x;
			System.arraycopy(buffer_int, 1, buffer_int, 0, order_b - 1);
			buffer_int[order_b - 1] = source[id];
            System.arraycopy(buffer_feedback, 1, buffer_feedback, 0, order_a - 1);
            buffer_feedback[order_a - 1] = current_x;
		}
	}

}
