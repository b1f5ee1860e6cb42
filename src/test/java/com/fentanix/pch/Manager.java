package com.fentanix.pch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A manager talking to a listener over loopback, one command a line; and the test's listeners.
 */
final class Manager implements AutoCloseable {
    private final Socket socket;
    private final BufferedReader in;
    /** The welcome block, up to its blank line. */
    final List<String> welcome;

    Manager(int port) throws Exception {
        Socket connected = null;
        for (int tries = 0; connected == null; tries++) {
            try {
                connected = new Socket("localhost", port);
            } catch (ConnectException e) {
                if (tries == 150) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        socket = connected;
        socket.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        welcome = block();
    }

    void send(String command) throws IOException {
        write(command + "\n");
    }

    /** Sends the text as it is, in one write. */
    void write(String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line, null at the end of the stream. */
    String line() throws IOException {
        return in.readLine();
    }

    /** The lines up to the next blank line. */
    List<String> block() throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String l = line(); l != null && !l.isEmpty(); l = line()) {
            lines.add(l);
        }
        return lines;
    }

    /** Sends the command, then a heartbeat, and returns every line that comes before the Heartbeat line. */
    List<String> reply(String command) throws IOException {
        send(command);
        send("heartbeat");
        List<String> lines = new ArrayList<String>();
        for (String l = line(); !l.startsWith("Heartbeat\b"); l = line()) {
            lines.add(l);
        }
        return lines;
    }

    /** True when nothing comes for that many milliseconds. */
    boolean silentFor(int milliseconds) throws IOException {
        socket.setSoTimeout(milliseconds);
        try {
            line();
            return false;
        } catch (SocketTimeoutException e) {
            return true;
        } finally {
            socket.setSoTimeout(15000);
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Writes a PchConfig.properties and names it in -Dfilenet.pchconfig for the next listener. */
    static void configure(String properties) throws IOException {
        File config = File.createTempFile("PchConfig", ".properties");
        config.deleteOnExit();
        Files.write(config.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        System.setProperty("filenet.pchconfig", config.getPath());
    }
}
