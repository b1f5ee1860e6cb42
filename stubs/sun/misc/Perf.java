package sun.misc;

/**
 * Stand-in for JDK 8's sun.misc.Perf, gone since JDK 9: the high-resolution counter
 * that HiResInterval reads, here over System.nanoTime. Used to compile and test only;
 * it is not part of the library's jar.
 */
public final class Perf {
    private static final Perf instance = new Perf();

    public static Perf getPerf() {
        return instance;
    }

    /**
     * @return ticks per second of highResCounter
     */
    public long highResFrequency() {
        return 1000000000L;
    }

    public long highResCounter() {
        return System.nanoTime();
    }
}
