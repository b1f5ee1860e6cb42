/*
 * Checks each performance back-end against the kernel's own /proc/stat figures or a running
 * rstatd, and checks every interval timer by timing a 50 ms sleep. procStat reads one numeric
 * field from the current /proc/stat, so each test can compare a back-end's values with a fresh
 * reading.
 */
package com.fentanix.pch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.pch.internal.HiResInterval;
import com.fentanix.pch.internal.HiResInterval15;
import com.fentanix.pch.internal.Interval;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The performance back-ends and the interval timers on this machine.
 */
public class PerfMonTest {

    /** Field i of the /proc/stat line named name. */
    private static long procStat(String name, int i) throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
            // Splits on runs of spaces, so the aggregate line "cpu  user nice system idle ..."
            // gives fields[0] = "cpu" and fields[4] = idle.
            String[] fields = line.split(" +");
            if (fields[0].equals(name)) {
                return Long.parseLong(fields[i]);
            }
        }
        // Fails the test, rather than returning a default, when the line is absent.
        throw new AssertionError(name + " not in /proc/stat");
    }

    private static void assertTimesASleep(Interval interval) throws Exception {
        long start = interval.begin();
        Thread.sleep(50);
        long nanos = interval.end(start);
        // Accepts 49,000,000 ns up to just under 5 s; a result in milliseconds (about 50) would
        // fail the lower bound.
        assertTrue(nanos + " ns", nanos >= 49000000L && nanos < 5000000000L);
    }

    @Test
    public void linuxPerfMonReadsProc() throws Exception {
        LinuxPerfMon perfMon = new LinuxPerfMon();
        long idleBefore = procStat("cpu", 4);
        perfMon.requestData();
        assertTrue(perfMon.waitForResults());
        // The idle counter only grows, so the back-end's value must lie between the readings taken
        // before and after it.
        assertTrue(perfMon.getCPtime(3) >= idleBefore && perfMon.getCPtime(3) <= procStat("cpu", 4));
        assertEquals(procStat("btime", 1), perfMon.getBootTime());
    }

    @Test
    public void rstatAsksTheRstatdOfThisMachine() throws Exception {
        Rstat rstat = new Rstat();
        rstat.requestData();
        assertTrue("is rstatd running?", rstat.waitForResults());
        // Compares milliseconds divided by 1000 with btime seconds, allowing 2 s either way.
        assertEquals(procStat("btime", 1), rstat.getBootTime() / 1000, 2);
        assertTrue(rstat.getCPtime(3) > 0);
        rstat.close();
    }

    @Test
    public void winPerfMonReadsItsNativeLibrary() throws Exception {
        WinPerfMon perfMon = new WinPerfMon();
        perfMon.requestData();
        assertTrue(perfMon.waitForResults());
        assertTrue(perfMon.getMemAvailable() > 0);
        assertTrue(perfMon.getCPtime(0) + perfMon.getCPtime(2) > 0);
        // WinPerfMon is passed as an Interval, so it must implement begin and end.
        assertTimesASleep(perfMon);
    }

    @Test
    public void hiResIntervalsTimeASleep() throws Exception {
        assertTimesASleep(new HiResInterval());
        assertTimesASleep(new HiResInterval15());
        System.setProperty("com.fentanix.apiimpl.smm.timerMode", "2");
        try {
            assertTimesASleep(new HiResInterval15());
        } finally {
            // Cleared in finally so the timer mode cannot leak into later tests in the same JVM.
            System.clearProperty("com.fentanix.apiimpl.smm.timerMode");
        }
    }
}
