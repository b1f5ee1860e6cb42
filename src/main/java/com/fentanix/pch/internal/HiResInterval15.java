package com.fentanix.pch.internal;

/**
 *  Class implementing timed interval measurements when hires timing
 *  interface is not available (but we're on JDK 1.5 or later).
 */
public final class HiResInterval15 implements Interval {
	boolean useMillis =false;
	public HiResInterval15(){
		String timerMode = System.getProperty("com.fentanix.apiimpl.smm.timerMode");
		if((timerMode != null) && timerMode.equals("2"))
			useMillis =true;
	}
	/**
	 * Return the current time in nanoseconds (millisecond resolution in millis mode)
	 */
	public long begin() {
		if(useMillis)
			return 1000000*System.currentTimeMillis() ;
		return System.nanoTime();
	}
	/**
	 * Return elapsed nanoseconds from the starting clock counter
	 * @param startTime the counter as returned by <tt>begin</tt>
	 */
	public long end(long startTime) {
		long elapsed =0;
		if(useMillis)
			elapsed = 1000000*System.currentTimeMillis()-startTime;
		else
			elapsed = System.nanoTime()-startTime;
		return (elapsed<0) ? 0:elapsed;
	}
}
