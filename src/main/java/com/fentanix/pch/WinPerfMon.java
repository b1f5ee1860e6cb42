/*
 * Supplies Windows counters through native methods from the WinPerfMon library, loaded when the
 * class initializes. requestData, lookupCounter and the Interval methods begin and end are native,
 * while the getters return private fields that no Java code here assigns. The swap, collision and
 * boot-time getters always return 0, and waitForResults always returns true.
 */
package com.fentanix.pch;

import com.fentanix.pch.internal.Interval;

public class WinPerfMon extends PerfMon implements Interval {

    private final static int CPU_USER = 0;
    private final static int CPU_INTERRUPT = 1;
    private final static int CPU_SYS = 2;
    public final static int CPU_IDLE = 3;
    private final static int DK_NDRIVES = 2;
    private long cptime0 = 0L;
    private long cptime1 = 0L;
    private long cptime2 = 0L;
    private long cptime3 = 0L;
    private long m_dkxfer0 = 0L;
    private long m_dkxfer1 = 0L;
    private long m_pgin = 0L;
    private long m_pgout = 0L;
    private long m_interrupts = 0L;
    private long m_contextSwitches = 0L;
    private final long m_bootTime = 0L;
    private long m_memAvailable = 0L;
    private int m_packetsIn = 0;
    private int m_packetsOut = 0;
    private int m_errorsIn = 0;
    private int m_errorsOut = 0;
    private final int m_collisions = 0;

    public final long getCPtime(int type) {
        // Types 0 to 2 select user, interrupt and system; every other value, negatives included,
        // returns the idle field.
        switch (type) {
            default:
                return cptime3;
            case CPU_USER:
                return cptime0;
            case CPU_INTERRUPT:
                return cptime1;
            case CPU_SYS:
                return cptime2;
        }
    }

    public final long getDKxfer(int drive) {
        // Any drive other than 0 returns the second counter, matching the two drives getNDrives
        // reports.
        return drive == 0 ? m_dkxfer0 : m_dkxfer1;
    }

    public final long getPgIn() {
        return m_pgin;
    }

    public final long getPgOut() {
        return m_pgout;
    }

    public final long getSwapIn() {
        return 0L;
    }

    public final long getSwapOut() {
        return 0L;
    }

    public final long getInterrupts() {
        return m_interrupts;
    }

    public final int getPacketsIn() {
        return m_packetsIn;
    }

    public final int getErrorsIn() {
        return m_errorsIn;
    }

    public final int getErrorsOut() {
        return m_errorsOut;
    }

    public final int getCollisions() {
        return 0;
    }

    public final long getContextSwitches() {
        return m_contextSwitches;
    }

    public final long getBootTime() {
        return 0L;
    }

    public final long getPacketsOut() {
        return m_packetsOut;
    }

    static {
        // A missing library makes class initialization fail with UnsatisfiedLinkError before any
        // instance can be made.
        System.loadLibrary("WinPerfMon");
    }

    public final long getMemAvailable() {
        return m_memAvailable;
    }

    public native void requestData();

    public native long begin();

    public native long end(long startTime);

    public native long lookupCounter(String name);

    /**
     * Returns true without checking anything or waiting.
     */
    public final boolean waitForResults() {
        return true;
    }

    public final int getNDrives() {
        return DK_NDRIVES;
    }

    public void close() {
    }
}
