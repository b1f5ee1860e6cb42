/*
 * Abstract source of system counters. The Listener picks one subclass from os.name, then under its
 * own lock calls requestData, then waitForResults, and reads the getters only when that returns
 * true; Listener.close calls close after stopping the networker.
 */
package com.fentanix.pch;

/**
 * A back-end for gathering system performance information.
 * Call requestData, then read the counters when waitForResults returns true.
 */
public abstract class PerfMon {

    /**
     * The Listener reads types 0 up to Rstat.CPUSTATES - 1.
     */
    public abstract long getCPtime(int type);

    public abstract int getNDrives();

    /**
     * The drive index runs from 0 to getNDrives() - 1, so zero drives gives no DKxfer counters.
     */
    public abstract long getDKxfer(int drive);

    public abstract long getPgIn();

    public abstract long getPgOut();

    public abstract long getSwapIn();

    public abstract long getSwapOut();

    public abstract long getInterrupts();

    public abstract int getPacketsIn();

    public abstract long getPacketsOut();

    public abstract int getErrorsIn();

    public abstract int getErrorsOut();

    public abstract int getCollisions();

    public abstract long getContextSwitches();

    public abstract long getBootTime();

    public abstract long getMemAvailable();

    public abstract void requestData();

    public abstract boolean waitForResults();

    public abstract void close();
}
