/*
 * Computes one discrete Fourier bin by correlating a block of samples with a sine table and a
 * cosine table, stepping through each table by maxfreq. Integer input uses fixed-point tables
 * scaled by 262143. These are cached per length in slots indexed by points-MIN_POINT and built on
 * first use. Float and double input each use one shared table that is rebuilt whenever the
 * requested length differs. Each public entry point validates its arguments, ensures the table
 * exists, then calls the matching svertka once per table and packs both sums with a status code.
 */
package ru.caltano.nsmath;

public class NSDFT {
	private static final int MAX_POINT = 4000;
	private static final int MIN_POINT = 32;
	/**
	 * One slot per allowed length, 3968 in all; a null slot means that length's table has not been
	 * built yet.
	 */
	private static int[][] sin_m=new int[MAX_POINT-MIN_POINT][];
	private static int[][] cos_m=new int[MAX_POINT-MIN_POINT][];
    /**
     * Float and double tables keep only the most recent length, so a call with another length
     * replaces them.
     */
    private static float[] sin_m_f=null;
	private static float[] cos_m_f=null;
    private static double[] sin_m_d=null;
	private static double[] cos_m_d=null;
     
    /**
     * result stays 0 on success; -2 marks points outside the integer table range and -1 a maxfreq
     * of at least points/2, and both leave the sums at 0.
     */
    public static class NSDFT_result{
	public int result =0;
	public int sinus=0;
	public int cosinus=0;
    }
    
    public static class NSDFT_result_double {
	public int result =0;
	public double sinus=0;
	public double cosinus=0;
    }
    
    public static class NSDFT_result_float {
	public int result =0;
	public float sinus=0;
	public float cosinus=0;
    }
    
    
	public static NSDFT_result dft(int[] values, int points,int maxfreq){ 
    NSDFT_result ds=new NSDFT_result();
    if (points<MIN_POINT || points>=MAX_POINT) {
        ds.result =-2;
    } else {
    	// For example, points=64 accepts maxfreq up to 31; a zero or negative maxfreq passes and
    	// gives zero sums because svertka's outer loop never runs.
    	if(maxfreq>=points/2) {
            ds.result =-1;
	} else {		
		if(sin_m[points-MIN_POINT]==null) {
			initDftEx(points);
		}
		// Table entries reach 262143 in magnitude, so dividing by 262144 removes that scale; the
		// long division truncates toward zero before the cast.
		ds.sinus= (int) (svertka(values, sin_m[points-MIN_POINT],points,maxfreq)/262144L);
		ds.cosinus=(int) (svertka(values, cos_m[points-MIN_POINT],points,maxfreq)/262144L);
        }
    }
	return ds;
    }
    
	public static NSDFT_result_double dftDR(int[] values, int points,int maxfreq){ 
	NSDFT_result_double ds=new NSDFT_result_double();
	if (points<MIN_POINT || points>=MAX_POINT) {
	    ds.result =-2;
	} else {
		if(maxfreq>=points/2) {
	        ds.result =-1;
		} else {		
			if(sin_m[points-MIN_POINT]==null) {
				initDftEx(points);
			}
			// Multiplying by 2/points turns the bin sum into an amplitude, e.g. points=64 scales
			// by 1/32.
			ds.sinus= (svertka(values, sin_m[points-MIN_POINT],points,maxfreq)/262144.0)*2/points;
			ds.cosinus=(svertka(values, cos_m[points-MIN_POINT],points,maxfreq)/262144.0)*2/points;
	    }
	}
	return ds;
    }

	private static NSDFT_result dftAverage(int[] values, int points,int maxfreq){ 
	NSDFT_result ds=new NSDFT_result();
	if (points<MIN_POINT || points>=MAX_POINT) {
	    ds.result =-2;
	} else {
		if(maxfreq>=points/2) {
	        ds.result =-1;
		} else {		
			if(sin_m[points-MIN_POINT]==null) {
				initDftEx(points);
			}
			// Divides by 2^19 and then by points, truncating at each step; for points=64 the sum
			// is divided by 33554432 in total.
			ds.sinus= (int) (svertka(values, sin_m[points-MIN_POINT],points,maxfreq)/524288L/points);
			ds.cosinus=(int) (svertka(values, cos_m[points-MIN_POINT],points,maxfreq)/524288L/points);
	    }
	}
	return ds;
    }

	/**
	 * Reads sample k against table index (k*maxfreq) mod points, and reads exactly points samples,
	 * so values must hold at least that many. Each product stays below 2^49 in magnitude and
	 * callers allow at most 3999 terms, so the long sum cannot overflow.
	 */
	static long svertka(int[] ds_vector, int[] sin_m, int points, int maxfreq) {
		long s=0;
		int v = points;
		int dsv = 0;
		for(int i=0; i<maxfreq; i++){
			// Wraps the index left over from the previous pass: with points=64 and maxfreq=3 the
			// passes start at 0, 2 and 1 and read 22, 21 and 21 samples.
			v-=points;
			for(;v<points;v+=maxfreq){
				s+= (long)(ds_vector[dsv++])*(long)(sin_m[v]);
			}
		}
		return s;
	}

	private static void initDftEx(int points) {
		sin_m[points-MIN_POINT]= new int[points];
		cos_m[points-MIN_POINT]= new int[points];
		// Only a quarter wave is computed. The rest is mirrored using sin(pi-x)=sin x,
		// sin(pi+x)=-sin x, sin(2pi-x)=-sin x and the matching cosine signs. An odd length has no
		// such halves, so its table is then computed whole.
		for(int i=0;i<=points/4;i++){
			sin_m[points-MIN_POINT][i]=(int) (262143.0*Math.sin(i*2.0*Math.PI/points));
			// With points=34 the loop runs i=0..8 and writes indices 0..8, 17..9, 17..25 and
			// 33..26, covering all 34, so even lengths not divisible by 4 still fill completely.
			sin_m[points-MIN_POINT][points/2-i]=sin_m[points-MIN_POINT][i];
			sin_m[points-MIN_POINT][points/2+i]=-sin_m[points-MIN_POINT][i];
			// For i=0, points-i would be points, one past the end.
			if(i!=0) {
				sin_m[points-MIN_POINT][points-i]=-sin_m[points-MIN_POINT][i];
			}
			cos_m[points-MIN_POINT][i]=(int) (262143.0*Math.cos(i*2.0*Math.PI/points));
			cos_m[points-MIN_POINT][points/2-i]=-cos_m[points-MIN_POINT][i];
			cos_m[points-MIN_POINT][points/2+i]=-cos_m[points-MIN_POINT][i];
			if(i!=0) {
				cos_m[points-MIN_POINT][points-i]=cos_m[points-MIN_POINT][i];
			}
		}
		// For odd points this overwrites every mirrored entry the first loop wrote; for even
		// points the condition fails at once.
		for(int i=0;points%2!=0 && i<points;i++){
			sin_m[points-MIN_POINT][i]=(int) (262143.0*Math.sin(i*2.0*Math.PI/points));
			cos_m[points-MIN_POINT][i]=(int) (262143.0*Math.cos(i*2.0*Math.PI/points));
		}
	}
	
    /**
     * Same layout as the integer tables, but unscaled, with the angle formed in float before
     * Math.sin.
     */
    private static void initDftFloat(int points) {
		sin_m_f = new float[points];
		cos_m_f = new float[points];
		for(int i=0;i<=points/4;i++){
			sin_m_f[i]=(float) (Math.sin(i*2.0f*(float)Math.PI/points));
			sin_m_f[points/2-i]=sin_m_f[i];
			sin_m_f[points/2+i]=-sin_m_f[i];
			if(i!=0) {
				sin_m_f[points-i]=-sin_m_f[i];
			}
			cos_m_f[i]=(float) (Math.cos(i*2.0f*(float)Math.PI/points));
			cos_m_f[points/2-i]=-cos_m_f[i];
			cos_m_f[points/2+i]=-cos_m_f[i];
			if(i!=0) {
				cos_m_f[points-i]=cos_m_f[i];
			}
		}			
		for(int i=0;points%2!=0 && i<points;i++){
			sin_m_f[i]=(float) (Math.sin(i*2.0f*(float)Math.PI/points));
			cos_m_f[i]=(float) (Math.cos(i*2.0f*(float)Math.PI/points));
		}
	}
    
    private static void initDftDouble(int points) {
		sin_m_d = new double[points];
		cos_m_d = new double[points];
		for(int i=0;i<=points/4;i++){
			sin_m_d[i]=Math.sin(i*2.0f*Math.PI/points);
			sin_m_d[points/2-i]=sin_m_d[i];
			sin_m_d[points/2+i]=-sin_m_d[i];
			if(i!=0) {
				sin_m_d[points-i]=-sin_m_d[i];
			}
			cos_m_d[i]=Math.cos(i*2.0f*Math.PI/points);
			cos_m_d[points/2-i]=-cos_m_d[i];
			cos_m_d[points/2+i]=-cos_m_d[i];
			if(i!=0) {
				cos_m_d[points-i]=cos_m_d[i];
			}
		}			
		for(int i=0;points%2!=0 && i<points;i++){
			sin_m_d[i]=Math.sin(i*2.0f*Math.PI/points);
			cos_m_d[i]=Math.cos(i*2.0f*Math.PI/points);
		}
	}

    /**
     * Unlike the integer overloads, points is not range-checked and the sums are returned raw, not
     * divided by any scale or by points.
     */
    public static NSDFT_result_float dft(float[] values, int points,int maxfreq){ 
    	NSDFT_result_float ds=new NSDFT_result_float();
    	if(maxfreq>=points/2) {
            ds.result =-1;
    	} else {
    		// Alternating lengths therefore rebuild the table on every call.
    		if(sin_m_f==null||sin_m_f!=null&&sin_m_f.length!=points) {
    			initDftFloat(points);
    		}
        	ds.sinus= svertka(values, sin_m_f,points,maxfreq);
        	ds.cosinus=svertka(values, cos_m_f,points,maxfreq);	
    	}
    	return ds;
        }
        
    static float svertka(float[] ds_vector, float[] sin_m, int points,
    		int maxfreq) {
    	float s=0;
    	int v = points;
    	int dsv = 0;
    	for(int i=0; i<maxfreq; i++){
    		v-=points;
    		for(;v<points;v+=maxfreq){
    			s+= (ds_vector[dsv++])*(sin_m[v]);
    		}
    	}
    	return s;
    }
    
   
   
    public static NSDFT_result_double dft(double[] values, int points,int maxfreq){ 
    	NSDFT_result_double ds=new NSDFT_result_double();
    	if(maxfreq>=points/2) {
            ds.result =-1;
    	} else {
    		if(sin_m_d==null||sin_m_d!=null&&sin_m_d.length!=points) {
    			initDftDouble(points);
    		}
        	ds.sinus= svertka(values, sin_m_d,points,maxfreq);
        	ds.cosinus=svertka(values, cos_m_d,points,maxfreq);	
    	}
    	return ds;
        }
        
   static double svertka(double[] ds_vector, double[] sin_m, int points,
    		int maxfreq) {
    	double s=0;
    	int v = points;
    	int dsv = 0;
    	for(int i=0; i<maxfreq; i++){
    		v-=points;
    		for(;v<points;v+=maxfreq){
    			s+= (ds_vector[dsv++])*(sin_m[v]);
    		}
    	}
    	return s;
    }
    
}
