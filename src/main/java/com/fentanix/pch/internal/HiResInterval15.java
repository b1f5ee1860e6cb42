package com.fentanix.pch.internal;

/**
 *  Class implementing timed interval measurements when hires timing
 *  interface is not available (but we're on JDK 1.5 or later).
 */
public final class HiResInterval15 implements Interval {
	boolean UseMillis =false;
	public HiResInterval15(){
		String timerMode = System.getProperty("com.fentanix.apiimpl.smm.timerMode");
		if((timerMode != null) && timerMode.equals("2"))
			UseMillis =true;
	}
	/**
	 * Return the current time in nanoseconds (millisecond resolution in millis mode)
	 */
	public long begin() {
		if(UseMillis)
			return 1000000*System.currentTimeMillis() ;
		return System.nanoTime();
	}
	/**
	 * Return elapsed nanoseconds from the starting clock counter
	 * @param startTime the counter as returned by <tt>begin</tt>
	 */
	public long end(long startTime) {
		long elapsed =0;
		if(UseMillis)
			elapsed = 1000000*System.currentTimeMillis()-startTime;
		else
			elapsed = System.nanoTime()-startTime;
		return (elapsed<0) ? 0:elapsed;
	}
}
