package com.fentanix.pch.internal;

import sun.misc.Perf;

/**
 *	Class implementing timed interval measurements when HR interval timing
 *  interface available.
 *
 */
public final class HiResInterval implements Interval {
	private final Perf perf = Perf.getPerf();
	private final double ticksPerMicrosecond = perf.highResFrequency() / 1000000.0;
	/**
	 * Return clock time by reading the hires counter
	 */
	public final long begin() {return perf.highResCounter();}
	/**
	 * Return elapsed nanoseconds from the starting clock counter
	 * @param startTime the counter as returned by <tt>begin</tt>
	 */
	public final long end(long startTime) {return (long)(((perf.highResCounter()-startTime) * 1000)/ticksPerMicrosecond+0.5);}
}
