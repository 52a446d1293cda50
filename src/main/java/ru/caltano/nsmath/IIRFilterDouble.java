/*
 * Applies the same block-wise direct-form IIR filter as the float path of IIRFilter, but all
 * samples, coefficients and histories are double, so terms are not rounded to float between steps.
 * initFilter copies A (feedback weights without a leading 1) and B and zeroes the histories. Each
 * doFilter call continues from the history left by the previous one.
 */
package ru.caltano.nsmath;

import java.util.Arrays;

public class IIRFilterDouble {
	private double[] coefs_b;
	private double[] coefs_a;
	private double[] buffer;
    private double[] buffer_feedback;
	private int order_a;
	private int order_b;

	protected IIRFilterDouble()
	{
	}
	
	public IIRFilterDouble(double[] A, double[] B) {
		initFilter(A, B);
	}
	
	protected void initFilter(double[] A, double[] B)
	{
		final int len_a = A.length;
		final int len_b = B.length;
		
		order_a = len_a;
		order_b = len_b - 1;
		
		coefs_a = new double[len_a];
		System.arraycopy(A, 0, coefs_a, 0, len_a);
		
		coefs_b = new double[len_b];
		System.arraycopy(B, 0, coefs_b, 0, len_b);
		
		buffer = new double[order_b];
		
		Arrays.fill(buffer, 0);

        buffer_feedback = new double[order_a];
        Arrays.fill(buffer_feedback, 0);
	}
	
	public void doFilter(double[] source, int start_source, double[] destination, int start_dest, int length) {

		// Blocks are min(order_a, order_b) samples long, so every delayed term is found either in
		// this call's arrays or in a history buffer.
		final int n=Math.min(order_a, order_b);
		
		for(int idx=0; idx<length; idx+=n)  // перебираем все отчеты (выборки)
		{
			double current_x;
			
			int k=0;
			for(; k<n; k++)   // перебираем в блоке длины n
			{
				if(idx+k>=length)
				{
					break;
				}
				
				current_x = source[start_source + idx+k]*coefs_b[0];

				
				for(int j=0; j<order_b; j++)
				{
					if(k-j>0)   // элементы положительной задержки берем из последовательности source[idx-1] и т.д.
					{
						current_x = current_x + source[start_source + idx+k-j-1]*coefs_b[j+1];
					}
					else   // элементы отрицательной задержки берем из нашего буфера
					{
						current_x = current_x + buffer[order_b-j+k-1]*coefs_b[j+1];
					}
				}
				
				for(int j=0; j<order_a; j++)
				{
					if(k-j>0)  // элементы положительной задержки берем из массива сэмплов 
					{
						// Outputs written earlier in this block are read back from destination, so
						// they must stay in place until the block ends.
						current_x = current_x - destination[start_dest + idx+k-j-1]*coefs_a[j];
					}
					else  // элементы отрицательной задержки берем из нашего буфера
					{
						current_x = current_x - buffer_feedback[order_a+k-j-1]*coefs_a[j];
					}
				}
				
				destination[start_dest+idx+k]= current_x;	
			}
			

			// Drop the k oldest inputs and append this block's k inputs, leaving the latest
			// order_b inputs with the newest last. The feedback history is then updated the same
			// way from destination.
			for(int i=0;i<order_b-k;i++)
			{
				buffer[i]=buffer[i+k];
			}
				
			if(k<=order_b)	
			    System.arraycopy(source, start_source + idx, buffer, order_b-k, k);
				
			for(int i=0;i<order_a-k;i++)
			{
                buffer_feedback[i]=buffer_feedback[i+k];
			}

			if(k<=order_a)
				System.arraycopy(destination, start_dest+idx, buffer_feedback, order_a-k, k);

		}
		
		
	}

}
