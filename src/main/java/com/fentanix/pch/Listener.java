package com.fentanix.pch;

import com.fentanix.pch.internal.GetUsageReport;
import com.fentanix.pch.internal.NetworkerBase;
import com.fentanix.pch.internal.Networker14;
import com.fentanix.pch.internal.Sender;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The listener that an application creates so that managers can watch it over TCP.
 * It reads the system counters from the PerfMon for this platform and keeps the
 * application's license seat reservations for the license reports.
 */
public final class Listener implements GetUsageReport {

    private static final char SPACE = NetworkerBase.SPACE;
    private static final char EOL = NetworkerBase.EOL;

    private final PerfMon perfMon;
    private final Networker14 networker;
    /**
     * Seat reservations in the order made; guarded by itself.
     */
    private final List<Reservation> reservations = new ArrayList<Reservation>();

    private static final class Reservation {
        final String user;
        final String mode;
        final long start;
        final int seconds;

        Reservation(String user, String mode, long start, int seconds) {
            this.user = user;
            this.mode = mode;
            this.start = start;
            this.seconds = seconds;
        }

        long end() {
            return start + seconds * 1000L;
        }
    }

    /**
     * Start listening for managers.
     * @param heartbeatObject answers heartbeats and custom messages (defaultCallable when null)
     * @param appProperties app_name, app_version, app_guid and app_instance, as the application gives them
     */
    public Listener(PCHcallable heartbeatObject, Properties appProperties) {
        String os = System.getProperty("os.name", "");
        if (os.startsWith("Windows")) {
            perfMon = new WinPerfMon();
        } else if (os.startsWith("Linux")) {
            perfMon = new LinuxPerfMon();
        } else {
            perfMon = new Rstat();
        }
        networker = new Networker14(heartbeatObject, appProperties, this);
    }

    /**
     * Split a string at each c, keeping every piece, empty ones too:
     * "a\nb\n" gives "a", "b" and "".
     */
    public static String[] splitString(String s, char c) {
        return s.split(Pattern.quote(String.valueOf(c)), -1);
    }

    /**
     * Record that a user reserved a seat in a mode for a number of seconds, from now.
     */
    public void reserveSeat(String user, String mode, int seconds) {
        synchronized (reservations) {
            reservations.add(new Reservation(user, mode, System.currentTimeMillis(), seconds));
        }
    }

    /**
     * Record a custom message in the history and send it to every manager.
     */
    public void recordCustomMessage(String msg, int level) {
        networker.recordCustomMessage(msg, level);
    }

    /**
     * Record a block of counters in the history now.
     */
    public void updateHistory() {
        networker.updateHistory();
    }

    /**
     * Stop listening, disconnect the managers and close the PerfMon.
     */
    public void close() {
        networker.close();
        perfMon.close();
    }

    /**
     * Reads the PerfMon's counters now, named after its getters; none when it has no results.
     */
    private synchronized Map<String, Long> readCounters() {
        final Map<String, Long> counters = new LinkedHashMap<String, Long>();
        perfMon.requestData();
        if (!perfMon.waitForResults()) {
            return counters;
        }
        for (int i = 0; i < Rstat.CPUSTATES; i++) {
            counters.put("CPtime" + i, perfMon.getCPtime(i));
        }
        for (int i = 0; i < perfMon.getNDrives(); i++) {
            counters.put("DKxfer" + i, perfMon.getDKxfer(i));
        }
        counters.put("PgIn", perfMon.getPgIn());
        counters.put("PgOut", perfMon.getPgOut());
        counters.put("SwapIn", perfMon.getSwapIn());
        counters.put("SwapOut", perfMon.getSwapOut());
        counters.put("Interrupts", perfMon.getInterrupts());
        counters.put("PacketsIn", (long) perfMon.getPacketsIn());
        counters.put("PacketsOut", perfMon.getPacketsOut());
        counters.put("ErrorsIn", (long) perfMon.getErrorsIn());
        counters.put("ErrorsOut", (long) perfMon.getErrorsOut());
        counters.put("Collisions", (long) perfMon.getCollisions());
        counters.put("ContextSwitches", perfMon.getContextSwitches());
        counters.put("BootTime", perfMon.getBootTime());
        counters.put("MemAvailable", perfMon.getMemAvailable());
        return counters;
    }

    public String listCounters(boolean simpleStrings) {
        final Map<String, Long> counters = readCounters();
        final String prefix = simpleStrings ? ""
                : perfMon.getClass().getSimpleName() + NetworkerBase.NAME_SEPARTOR;
        final StringBuilder out = new StringBuilder("Counters").append(SPACE)
                .append(System.currentTimeMillis()).append(EOL);
        for (Map.Entry<String, Long> e : counters.entrySet()) {
            out.append(prefix).append(e.getKey()).append(SPACE).append(e.getValue()).append(EOL);
        }
        return out.append(EOL).toString();
    }

    /**
     * The current count of one counter, in one dimension, as of now.
     * @param counterName the simple name, or the PerfMon's class name, NAME_SEPARTOR and the name
     */
    public String returnCounters(String counterName) {
        final Object value = lookupChild(counterName);
        if (value == null) {
            return null;
        }
        final LocalDateTime now = LocalDateTime.now();
        return counterName + SPACE + now.format(DateTimeFormatter.BASIC_ISO_DATE) + EOL
                + "0_" + value + EOL
                + "0_" + now.toLocalTime().toNanoOfDay() / 1000000L + EOL;
    }

    /**
     * @return the current value (a Long) of the named counter, or null
     */
    public Object lookupChild(String name) {
        return readCounters().get(name.substring(name.indexOf(NetworkerBase.NAME_SEPARTOR) + 1));
    }

    public void getUsageReport(long startTime, long endTime, Sender output) {
        final SortedMap<String, Integer> uses = new TreeMap<String, Integer>();
        synchronized (reservations) {
            for (Reservation r : reservations) {
                if (r.start >= startTime && r.start <= endTime) {
                    uses.merge(r.mode, 1, Integer::sum);
                }
            }
        }
        final StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Integer> e : uses.entrySet()) {
            out.append(e.getKey()).append('=').append(e.getValue()).append(EOL);
        }
        output.send(out.append(EOL).toString());
    }

    public void getUserList(Sender output) {
        sendUsers(output, false);
    }

    public void getUserHistory(Sender output) {
        sendUsers(output, true);
    }

    /**
     * Sends each user's status line; the user list starts with the session count, the history
     * follows each status line with that user's reservations.
     */
    private void sendUsers(Sender output, boolean withHistory) {
        final SortedMap<String, List<Reservation>> byUser = reservationsByUser();
        final long now = System.currentTimeMillis();
        final StringBuilder out = new StringBuilder();
        if (!withHistory && !byUser.isEmpty()) {
            out.append("sessions=").append(byUser.size()).append(EOL);
        }
        for (Map.Entry<String, List<Reservation>> e : byUser.entrySet()) {
            out.append(statusLine(e.getKey(), e.getValue(), now));
            for (int index = 0; withHistory && index < e.getValue().size(); index++) {
                final Reservation r = e.getValue().get(index);
                final boolean expired = r.end() <= now;
                out.append('"').append(r.user).append("\"(").append(index).append(")=resv")
                        .append(expired ? "- " : "+ ").append(r.mode).append(' ').append(r.start)
                        .append(' ').append(expired ? r.seconds : 0).append(' ').append(r.mode).append(EOL);
            }
        }
        output.send(out.append(EOL).toString());
    }

    public void getUserOpsInternal(Sender output) {
        final long lastMonth = LocalDate.now().withDayOfMonth(1).minusMonths(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        getUsageReport(lastMonth, System.currentTimeMillis(), output);
    }

    private SortedMap<String, List<Reservation>> reservationsByUser() {
        final SortedMap<String, List<Reservation>> byUser = new TreeMap<String, List<Reservation>>();
        synchronized (reservations) {
            for (Reservation r : reservations) {
                byUser.computeIfAbsent(r.user, u -> new ArrayList<Reservation>()).add(r);
            }
        }
        return byUser;
    }

    /**
     * A user's status: user=(reservations / 0 / 0) most_held_at_once seconds_in_use 0
     */
    private static String statusLine(String user, List<Reservation> seats, long now) {
        int most = 0;
        long inUse = 0;
        for (Reservation r : seats) {
            int held = 0;
            for (Reservation o : seats) {
                if (o.start <= r.start && r.start < o.end()) {
                    held++;
                }
            }
            most = Math.max(most, held);
            inUse += (Math.min(now, r.end()) - r.start) / 1000L;
        }
        return user + "=(" + seats.size() + " / 0 / 0) " + most + " " + inUse + " 0" + EOL;
    }
}
