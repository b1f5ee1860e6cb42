/*
 * Gathers Linux system counters by parsing /proc text files in requestData and caching them in
 * fields that the getters return unchanged. /proc/stat is read first, and any exception there
 * marks the whole sample as failed. /proc/diskstats, /proc/meminfo and /proc/net/dev are each read
 * in their own try block, so a problem in one leaves the others and the success flag intact.
 * waitForResults does not wait; it reports whether the last requestData got through /proc/stat.
 * hasAllCounters reports how many recognised lines that call matched, so requestData must run
 * before any getter means anything.
 */
package com.fentanix.pch;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * This provides a back-end for gathering performance information
 * under Linux.  It gets its data from the /proc pseudo-file-system.
 */
public final class LinuxPerfMon extends PerfMon {

    /**
     * Indexes 0 to 3 hold user plus nice, iowait, system plus irq plus softirq, and idle jiffies
     * from the aggregate cpu line.
     */
    private final long[] cptime = new long[4];
    /**
     * One more than the highest sda partition number seen in any call; it only grows and is never
     * reset by requestData.
     */
    private int nDrives = 0;
    /**
     * Reads plus writes completed, indexed by sda partition number and reallocated larger when a
     * number reaches its length; slots for partitions not listed keep zero or an earlier value.
     */
    private long[] dkXfer = new long[4];
    private long pgIn, pgOut;
    private long swapIn, swapOut;
    private long interrupts;
    /**
     * These network totals hold the low 31 bits of sums over all eth interfaces.
     */
    private int packetsIn, packetsOut;
    private int errorsIn, errorsOut;
    private int collisions;
    private long contextSwitches;
    private long bootTime;
    /**
     * The MemFree figure as /proc/meminfo prints it, in kB.
     */
    private long memAvailable;
    /**
     * True when /proc/stat was parsed without an exception in the last requestData; failures in
     * the later files do not clear it.
     */
    private boolean results = false;
    /**
     * Counts recognised lines in the last requestData; each sda partition and each eth interface
     * adds one.
     */
    private int nCounters = 0;

    /**
     * type must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public final long getCPtime(int type) {
        return cptime[type];
    }

    public final int getNDrives() {
        return nDrives;
    }

    /**
     * drive must be below the current array length, which is at least 4.
     */
    public final long getDKxfer(int drive) {
        return dkXfer[drive];
    }

    public final long getPgIn() {
        return pgIn;
    }

    public final long getPgOut() {
        return pgOut;
    }

    public final long getSwapIn() {
        return swapIn;
    }

    public final long getSwapOut() {
        return swapOut;
    }

    public final long getInterrupts() {
        return interrupts;
    }

    public final int getPacketsIn() {
        return packetsIn;
    }

    public final int getErrorsIn() {
        return errorsIn;
    }

    public final int getErrorsOut() {
        return errorsOut;
    }

    public final int getCollisions() {
        return collisions;
    }

    public final long getContextSwitches() {
        return contextSwitches;
    }

    public final long getBootTime() {
        return bootTime;
    }

    public final long getPacketsOut() {
        return packetsOut;
    }

    /**
     * Reads every source synchronously on the calling thread; only nCounters, the five network
     * fields and the flag are reset, so a counter whose line is missing keeps its value from an
     * earlier call.
     */
    public final void requestData() {
        nCounters = 0;
        BufferedReader in = null;
        try {
            in =
                new BufferedReader(new FileReader("/proc/stat"));
            String line;
            while ((line = in.readLine()) != null) {
                // Splitting on runs of spaces turns "cpu  10 2 30 400 5 6 7" into cpu and seven
                // numbers, giving cptime 12, 5, 43 and 400; per-CPU lines such as cpu0 fail the
                // equals test.
                String[] a = line.split(" +");
                if (a == null || a.length < 1) continue;
                if (a[0].equals("cpu")) {
                    // user and nice are combined, as are system, irq and softirq
                    cptime[0] = Long.parseLong(a[1]) + Long.parseLong(a[2]);
                    cptime[2] = Long.parseLong(a[3])
                        + Long.parseLong(a[6]) + Long.parseLong(a[7]);
                    cptime[1] = Long.parseLong(a[5]);
                    cptime[3] = Long.parseLong(a[4]);
                    ++nCounters;
                } else if (a[0].equals("ctxt")) {
                    contextSwitches = Long.parseLong(a[1]);
                    ++nCounters;
                } else if (a[0].equals("btime")) {
                    bootTime = Long.parseLong(a[1]);
                    ++nCounters;
                } else if (a[0].equals("swap")) {
                    swapIn = Long.parseLong(a[1]);
                    swapOut = Long.parseLong(a[2]);
                    ++nCounters;
                } else if (a[0].equals("page")) {
                    pgIn = Long.parseLong(a[1]);
                    pgOut = Long.parseLong(a[2]);
                    ++nCounters;
                } else if (a[0].equals("intr")) {
                    // Only the first field of the intr line, the total over all interrupt sources,
                    // is kept.
                    interrupts = Long.parseLong(a[1]);
                    ++nCounters;
                }
            }
            in.close();
            try {
                in = new BufferedReader(new
                            FileReader("/proc/diskstats"));
                while ((line = in.readLine()) != null) {
                    // Each line starts with the padded major and minor numbers, then the name
                    String[] a = line.trim().split(" +");
                    // After trimming, "8 1 sda1 ..." gives reads and writes completed at fields 3
                    // and 7; a bare sda line fails the length test, and sda10 gives n = 10,
                    // growing the array to 11 slots and nDrives to 11.
                    if (a[2].startsWith("sda")) {
                        if (a[2].length() > 3) {
                            int n = Integer.parseInt(a[2].substring(3));
                            if (n+1 > nDrives) nDrives = n+1;
                            if (n >= dkXfer.length) {
                                long []b = new long[n+1];
                                // Copying keeps the readings of lower partition numbers.
                                System.arraycopy(dkXfer, 0, b, 0,
                                        dkXfer.length);
                                dkXfer = b;
                            }
                            // reads completed plus writes completed
                            dkXfer[n] = Long.parseLong(a[3])
                                  + Long.parseLong(a[7]);
                            ++nCounters;
                        }
                    }
                }
                in.close();
            } catch (Exception e) { }
            try {
                in = new BufferedReader(new FileReader("/proc/meminfo"));
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("MemFree")) {
                        // "MemFree:  8000 kB" splits into the label, 8000 and kB.
                        memAvailable = Long.parseLong(line.split(" +")[1]);
                        ++nCounters;
                    }
                }
                in.close();
            } catch(Exception e) { }
            try {
                in = new BufferedReader(new FileReader("/proc/net/dev"));
                // Zeroed only after the file opens, so a parse failure midway leaves them zero
                // while a failure to open keeps the previous values.
                collisions = 0;
                errorsOut = 0;
                errorsIn = 0;
                packetsOut = 0;
                packetsIn = 0;

                // Summed as long so that the total over all eth interfaces is not cut to 32 bits
                // before masking.
                long totalPacketsIn = 0;
                long totalErrorsIn = 0;
                long totalPacketsOut = 0;
                long totalErrorsOut = 0;
                long totalCollisions = 0;

                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("eth")) {
                        // Splitting on spaces and colons separates "eth0:" from its data even with
                        // no space, placing receive packets and errors at 2 and 3 and transmit
                        // packets, errors and collisions at 10, 11 and 14.
                        String[] a = line.split("[ :]+");
                        totalPacketsIn += Long.parseLong(a[2]);
                        totalErrorsIn += Long.parseLong(a[3]);
                        totalPacketsOut += Long.parseLong(a[10]);
                        totalErrorsOut += Long.parseLong(a[11]);
                        totalCollisions += Long.parseLong(a[14]);
                        ++nCounters;
                    }
                }
                // clear the sign bit to get a 31-bit value which is then
                // recast back to int.
                packetsIn  = (int) (totalPacketsIn & 0x7fffffff);
                errorsIn   = (int) (totalErrorsIn & 0x7fffffff);
                packetsOut = (int) (totalPacketsOut & 0x7fffffff);
                errorsOut  = (int) (totalErrorsOut & 0x7fffffff);
                collisions = (int) (totalCollisions & 0x7fffffff);

                in.close();
            } catch (Exception e) { }
            // Reached even when the inner blocks swallowed an exception.
            results = true;
        } catch (Exception e) {
            // Only an exception from the /proc/stat part gets here, and it skips the other three
            // files.
            results = false;
            try {
                if (in != null) in.close();
            } catch (Exception f) { }
        }
    }

    /**
     * Does not block; returns the flag from the most recent requestData, false before the first
     * call.
     */
    public final boolean waitForResults() {
        return results;
    }

    public final long getMemAvailable() {
        return memAvailable;
    }

    public final long lookupCounter(String name) {
        // No named counters are supported; every name yields 0.
        return 0;
    }

    public void close() {
    }

    public final boolean hasAllCounters() {
        // True when the last requestData matched six or more recognised lines of any kind, not
        // necessarily six different counters.
        return nCounters >= 6;
    }

}
