package com.fentanix.pch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of a listener as the application and its managers use it, over loopback.
 */
public class ListenerTest {
    static int port;
    static Listener listener;
    static File oldHistory;
    static final BlockingQueue<String> customMessages = new LinkedBlockingQueue<String>();

    @BeforeClass
    public static void start() throws Exception {
        oldHistory = new File(System.getProperty("java.io.tmpdir"), "pchListenerTest.history");
        oldHistory.createNewFile();
        oldHistory.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        port = Manager.freePort();
        Manager.configure("port_number=" + port + "\noutput_count=2\n");
        Properties props = new Properties();
        props.setProperty("app_name", "ListenerTest");
        props.setProperty("app_version", "1.2");
        listener = new Listener(new PCHcallable() {
            public boolean getHealth() {
                return false;
            }

            public void processCustomMessage(String m) {
                customMessages.add(m);
            }
        }, props);
    }

    @AfterClass
    public static void stop() {
        listener.close();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what it printed on System.err. */
    static String stderrOf(Action action) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return captured.toString();
    }

    @Test
    public void welcomeBlockDescribesTheApplication() throws Exception {
        try (Manager m = new Manager(port)) {
            assertEquals("protocol\b1.3", m.welcome.get(0));
            assertTrue(m.welcome.contains("app_name\bListenerTest"));
            assertTrue(m.welcome.contains("listener_version\b" + Version.buildVersion));
            assertTrue(m.welcome.contains("os.name\b" + System.getProperty("os.name")));
            assertTrue(m.welcome.get(m.welcome.size() - 1).matches("time\b\\d+"));
        }
    }

    @Test
    public void badConfigValuesAreReportedAndFallBack() throws Exception {
        int other = Manager.freePort();
        Manager.configure("port_number=" + other + "\noutput_interval=-5\noutput_count=many\n");
        Listener[] second = new Listener[1];
        String err = stderrOf(() -> second[0] = new Listener(null, new Properties()));
        assertTrue(err.contains("System Manager: Invalid value specified for output_interval"));
        assertTrue(err.contains("System Manager: Invalid value specified for output_count"));
        try (Manager m = new Manager(other)) {
            m.send("heartbeat");
            assertEquals("without a callable the listener answers healthy", "Heartbeat\bup", m.line());
        } finally {
            second[0].close();
        }
    }

    @Test
    public void splitStringKeepsTheTrailingPiece() {
        assertArrayEquals(new String[] {"a", "b", ""}, Listener.splitString("a\nb\n", '\n'));
        assertArrayEquals(new String[] {"a", "b"}, Listener.splitString("a\nb", '\n'));
    }

    @Test
    public void customMessageFromTheApplicationGoesToManagersAndHistory() throws Exception {
        try (Manager m = new Manager(port)) {
            listener.recordCustomMessage("disk full", 3);
            String line = m.line();
            assertTrue(line, line.matches("CustomLevel\b\\d+\b3\bdisk full"));
            assertTrue(m.reply("history").contains(line));
        }
    }

    @Test
    public void updateHistoryRecordsBlocksThatHistoryReadsFromBothTempFiles() throws Exception {
        assertFalse("old history files are deleted at start", oldHistory.exists());
        try (Manager m = new Manager(port)) {
            for (int i = 0; i < 3; i++) {
                listener.updateHistory();
            }
            // the files rotate every two records: two blocks take the gzipped previous period
            assertTrue(m.reply("history").stream().filter(l -> l.startsWith("Counters\b")).count() >= 2);
            // replies to commands read with the history wait behind its files, and all of them come
            m.write("history\n" + "heartbeat\n".repeat(40));
            m.send("uptime");
            long heartbeats = 0;
            for (String l = m.line(); !l.startsWith("Uptime\b"); l = m.line()) {
                heartbeats += l.equals("Heartbeat\bdown") ? 1 : 0;
            }
            assertEquals(40, heartbeats);
        }
    }

    @Test
    public void closeDisconnectsManagersAndMaxSocketsLimitsThem() throws Exception {
        int other = Manager.freePort();
        Manager.configure("port_number=" + other + "\n");
        System.setProperty("filenet.pch.MAX_SOCKETS", "1");
        Listener closing = new Listener(null, new Properties());
        System.clearProperty("filenet.pch.MAX_SOCKETS");
        try (Manager m = new Manager(other); Socket refused = new Socket("localhost", other)) {
            refused.setSoTimeout(5000);
            assertEquals(-1, refused.getInputStream().read());
            closing.close();
            assertNull(m.line());
        }
        // a listener that could bind no port closes too
        try (ServerSocket taken = new ServerSocket(0)) {
            Manager.configure("port_number=" + taken.getLocalPort() + "\nsecondary_port=70000\n");
            String err = stderrOf(() -> {
                Listener unbound = new Listener(null, new Properties());
                Thread.sleep(1000);
                unbound.close();
            });
            assertTrue(err.contains("System Manager: Unable to bind to any port in specified range"));
        }
    }

    @Test
    public void heartbeatAsksTheApplication() throws Exception {
        try (Manager m = new Manager(port)) {
            m.send("heartbeat");
            assertEquals("Heartbeat\bdown", m.line());
            // a command split across reads is joined with its own manager's next piece only
            try (Manager other = new Manager(port)) {
                m.write("heart");
                Thread.sleep(200);
                assertTrue(other.reply("uptime").get(0).startsWith("Uptime\b"));
                m.send("beat");
                assertEquals("Heartbeat\bdown", m.line());
            }
        }
    }

    @Test
    public void countersSendsTheCurrentBlock() throws Exception {
        try (Manager m = new Manager(port)) {
            m.send("counters");
            List<String> block = m.block();
            assertTrue(block.get(0).matches("Counters\b\\d+"));
            assertTrue(block.stream().anyMatch(l -> l.matches("LinuxPerfMon\u0007CPtime3\b\\d+")));
            assertTrue(block.stream().anyMatch(l -> l.matches("LinuxPerfMon\u0007MemAvailable\b\\d+")));
        }
    }

    @Test
    public void countersNameSendsOneCounter() throws Exception {
        try (Manager m = new Manager(port)) {
            List<String> reply = m.reply("counters CPtime3");
            assertEquals(3, reply.size());
            assertTrue(reply.get(0).matches("CPtime3\b\\d{8}"));
            assertTrue(reply.get(1).matches("0_\\d+"));
            assertTrue(reply.get(2).matches("0_\\d+"));
            assertTrue(m.reply("counters LinuxPerfMon\u0007BootTime").get(0).startsWith("LinuxPerfMon\u0007BootTime\b"));
            assertTrue(m.reply("counters NoSuchCounter").isEmpty());
        }
    }

    @Test
    public void autoPushesBlocksAndManualStops() throws Exception {
        try (Manager m = new Manager(port)) {
            m.reply("auto");
            listener.updateHistory();
            assertTrue(m.block().get(0).startsWith("Counters\b"));
            m.reply("manual");
            listener.updateHistory();
            assertTrue(m.silentFor(500));
        }
    }

    @Test
    public void intervalBelowAMinuteNeedsAllowTinyInterval() throws Exception {
        try (Manager m = new Manager(port)) {
            m.reply("auto");
            m.send("interval 1000");
            assertTrue(m.block().get(0).startsWith("Counters\b"));
            assertTrue("taken as a minute", m.silentFor(2000));
            System.setProperty("filenet.pch.ALLOW_TINY_INTERVAL", "TRUE");
            m.send("interval 1000");
            m.block();
            assertTrue(m.block().get(0).startsWith("Counters\b"));
            // a day: back to two records a period, as the history test expects
            m.send("interval 86400000");
        } finally {
            System.clearProperty("filenet.pch.ALLOW_TINY_INTERVAL");
        }
    }

    @Test
    public void uptimeCountsSeconds() throws Exception {
        try (Manager m = new Manager(port)) {
            assertTrue(m.reply("uptime").get(0).matches("Uptime\b\\d+"));
        }
    }

    @Test
    public void customCommandGoesToTheApplication() throws Exception {
        try (Manager m = new Manager(port)) {
            m.send("custom hello world");
            assertEquals("hello world", customMessages.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void secondaryListenerRegistersAndTakesOverThePort() throws Exception {
        int primaryPort = Manager.freePort();
        int secondaryPort = Manager.freePort();
        Manager.configure("port_number=" + primaryPort + "\nsecondary_port=" + secondaryPort + "\n");
        Listener primary = new Listener(null, new Properties());
        Listener secondary = null;
        try (Manager m = new Manager(primaryPort)) {
            secondary = new Listener(null, new Properties());
            assertEquals("Registered\b" + secondaryPort, m.line());
            try (Manager late = new Manager(primaryPort)) {
                assertTrue(late.welcome.contains("Registered\b" + secondaryPort));
            }
            // a register read with a history whose files are still to send is passed on as well
            try (Manager registering = new Manager(primaryPort)) {
                registering.write("register 40000\nhistory\n");
                assertEquals("Registered\b40000", m.line());
            }
            primary.close();
            assertNull(m.line());
            Thread.sleep(200); // the primary closes its port just after its managers
            try (Manager taken = new Manager(primaryPort)) {
                assertTrue(taken.welcome.get(0).startsWith("protocol\b"));
            }
        } finally {
            primary.close();
            if (secondary != null) {
                secondary.close();
            }
        }
    }

    @Test
    public void licenseReportsSeatsStartedInTheRange() throws Exception {
        listener.reserveSeat("carol", "draft", 600);
        try (Manager m = new Manager(port)) {
            m.send("license");
            assertTrue(m.block().contains("draft=1"));
            m.send("license 1 2");
            assertFalse(m.block().contains("draft=1"));
            long now = System.currentTimeMillis() / 1000;
            m.send("license " + (now - 60));
            assertTrue(m.block().contains("draft=1"));
            String err = stderrOf(() -> assertTrue(m.reply("license soon").isEmpty()));
            assertTrue(err.contains("System Manager: Invalid time range specified in license command"));
        }
    }

    @Test
    public void usersUserHistoryAndUserOpsReportTheSeats() throws Exception {
        listener.reserveSeat("erin", "print", 600);
        listener.reserveSeat("erin", "print", 600);
        listener.reserveSeat("frank", "scan", 0);
        try (Manager m = new Manager(port)) {
            m.send("users");
            List<String> users = m.block();
            assertTrue(users.get(0).matches("sessions=\\d+"));
            assertTrue(users.stream().anyMatch(l -> l.matches("erin=\\(2 / 0 / 0\\) 2 \\d+ 0")));
            m.send("user_history");
            List<String> history = m.block();
            assertTrue(history.stream().anyMatch(l -> l.matches("\"erin\"\\(1\\)=resv\\+ print \\d+ 0 print")));
            assertTrue(history.stream().anyMatch(l -> l.matches("\"frank\"\\(0\\)=resv- scan \\d+ 0 scan")));
            m.send("user_ops");
            assertTrue(m.block().contains("print=2"));
        }
    }

    @Test
    public void badCommandIsReportedAndTheConnectionStaysOpen() throws Exception {
        try (Manager m = new Manager(port)) {
            String err = stderrOf(() -> assertTrue(m.reply("bogus").isEmpty()));
            assertTrue(err.contains("System Manager: Invalid command received by listener: bogus"));
        }
    }
}
