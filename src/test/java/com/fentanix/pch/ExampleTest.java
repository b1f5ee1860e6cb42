/*
 * Launches example/PchExample.java in a separate java process against target/classes, with its
 * combined output logged to a temp file, and checks it from outside: over loopback as a manager,
 * and by its exit status and log.
 */
package com.fentanix.pch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The example application, started as the README says, in a JVM of its own.
 */
public class ExampleTest {

    private static Process startExample(File log, String javaOption) throws Exception {
        // Passing the tiny-interval switch makes the child take interval 1000 as one second; the
        // one argument reserves a 600-second edit seat for alice.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dfilenet.pchconfig=" + System.getProperty("filenet.pchconfig"),
                "-Dfilenet.pch.ALLOW_TINY_INTERVAL=TRUE", javaOption,
                "-cp", "target/classes", "example/PchExample.java", "alice:edit:600")
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    @Test
    public void historyStaysInRamWhenNoTempFileCanBeMade() throws Exception {
        int port = Manager.freePort();
        Manager.configure("port_number=" + port + "\n");
        File log = File.createTempFile("example", ".log");
        // Because this temp dir does not exist, no history temp file can be made.
        Process example = startExample(log, "-Djava.io.tmpdir=/nonexistent/pch");
        try (Manager m = new Manager(port)) {
            m.reply("auto");
            m.send("interval 1000");
            // Auto mode with a 1000 ms interval pushes a block, which history must then contain.
            String block = m.block().get(0);
            m.reply("manual");
            assertTrue(m.reply("history").contains(block));
            m.send("users");
            // One reservation gives a count of 1 and one seat held at once.
            assertTrue(m.block().stream().anyMatch(l -> l.startsWith("alice=(1 / 0 / 0) 1 ")));
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains(
                    "System Manager: Unable to create temp file---history in RAM"));
        } finally {
            example.destroy();
            log.delete();
        }
    }

    @Test
    public void portNumberOver65535StopsTheProgram() throws Exception {
        // 70000 is above the highest TCP port, 65535.
        Manager.configure("port_number=70000\n");
        File log = File.createTempFile("example", ".log");
        Process example = startExample(log, "-Dunused=1");
        assertTrue(example.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, example.exitValue());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(
                "System Manager: Invalid value specified for port_number configuration setting"));
        log.delete();
    }
}
