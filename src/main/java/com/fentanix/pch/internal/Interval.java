package com.fentanix.pch.internal;

/**
 * Timed interval measurement.
 */
public interface Interval {
	/**
	 * Return the starting clock counter
	 */
	public long begin();
	/**
	 * Return elapsed nanoseconds from the starting clock counter
	 * @param startTime the counter as returned by <tt>begin</tt>
	 */
	public long end(long startTime);
}
