/*
 * Collects performance counters from a host's rstatd over UDP. The private constructor sends the
 * fixed portmapper request, and a 28-byte reply supplies the rstatd port and marks the object
 * ready; the public constructor targets localhost. Each sample is a requestData send followed by a
 * blocking waitForResults receive into one shared 128-byte buffer, and every getter decodes a
 * 32-bit big-endian word from that buffer at a fixed index. An object that never became ready, or
 * whose send failed, returns no data without reporting why.
 */
package com.fentanix.pch;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * This class reads system performance data from a machine
 * by sending a special UDP packet to the rstatd service running there,
 * then waits for rstatd to send a response packet.  The port of the
 * rstatd service is first asked of the RPC portmapper, which listens
 * on UDP port 111.
 */
public final class Rstat extends PerfMon {

    private static final int DK_NDRIVES = 4;
    /**
     * Receive timeout in milliseconds, for the portmapper reply and for each sample.
     */
    private static final int TIME_LIMIT = 5000;

    public static final int CPUSTATES = 4;

    private final byte[] portmapperRequest = {
        0x40, (byte)0x99, (byte)0xcd, (byte)0xe6, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x02, 0x00, 0x01, (byte)0x86, (byte)0xa0,
        0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x03,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x01, (byte)0x86, (byte)0xa1, 0x00, 0x00, 0x00, 0x03,
        0x00, 0x00, 0x00, 0x11, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * requestData overwrites bytes 0 to 3 with the transaction number before each send.
     */
    private final byte[] rstatRequest = {
        0x40, (byte)0x96, 0x7d, 0x77, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x02, 0x00, 0x01, (byte)0x86, (byte)0xa1,
        0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private boolean m_ready = false;
    /**
     * Receives both the portmapper reply and the samples; 128 bytes hold 32 words, indexes 0 to
     * 31, and the getters read up to word 31.
     */
    private final byte[] m_buf = new byte[128];
    private final DatagramPacket m_receivePacket =
        new DatagramPacket(m_buf, m_buf.length);
    /**
     * Starts out carrying portmapperRequest to port 111; the constructor and requestData later
     * change its port and data, and it is reused for every send.
     */
    private final DatagramPacket m_sendPacket =
        new DatagramPacket(portmapperRequest, portmapperRequest.length);
    private DatagramSocket m_ds = null;
    /**
     * Static, so all instances share and advance one counter, seeded from the low 32 bits of the
     * clock.
     */
    private static int m_clnt_xid = (int)System.currentTimeMillis();

    /**
     * Word i starts at byte 4*i and is read big-endian and signed: bytes 00 00 01 02 at word 6
     * (bytes 24 to 27) give 258, and ff ff ff ff gives -1.
     */
    private int intAt(int i) {
        int j = i << 2;
        int retval = m_buf[j] & 0xff;
        for (int k = 1; k < 4; ++k) {
            retval = (retval << 8) | (m_buf[j+k] & 0xff);
        }
        return retval;
    }

    /**
     * Same decoding, but accumulated in a long so the word is unsigned: ff ff ff ff gives
     * 4294967295.
     */
    private long longAt(int i) {
        int j = i << 2;
        long retval = m_buf[j] & 0xff;
        for (int k = 1; k < 4; ++k) {
            retval = (retval << 8) | (m_buf[j+k] & 0xff);
        }
        return retval;
    }

    /**
     * j runs 0 to CPUSTATES-1, covering words 6 to 9.
     */
    public final long getCPtime(int j) {
        return longAt(6+j);
    }

    /**
     * j runs 0 to DK_NDRIVES-1, covering words 10 to 13.
     */
    public final long getDKxfer(int j) {
        return longAt(10+j);
    }

    public final long getPgIn() {
        return longAt(14);
    }

    public final long getPgOut() {
        return longAt(15);
    }

    public final long getSwapIn() {
        return longAt(16);
    }

    public final long getSwapOut() {
        return longAt(17);
    }

    public final long getInterrupts() {
        return longAt(18);
    }

    public final int getPacketsIn() {
        return intAt(19);
    }

    public final int getErrorsIn() {
        return intAt(20);
    }

    public final int getErrorsOut() {
        return intAt(21);
    }

    public final int getCollisions() {
        return intAt(22);
    }

    /**
     * Read through intAt, so a word with its top bit set becomes a negative long.
     */
    public final long getContextSwitches() {
        return intAt(23);
    }

    public final long getBootTime() {
        // Word 27 is scaled by 1000 and word 28 divided by 1000 before adding: 100 and 250000 give
        // 100250.
        return longAt(27) * 1000L + intAt(28)/1000;
    }

    public final long getCurTime() {
        return longAt(29) * 1000L + intAt(30)/1000;
    }

    public final long getPacketsOut() {
        return intAt(31);
    }

    private Rstat(String hostaddress) {
        try {
            m_sendPacket.setAddress(InetAddress.getByName(hostaddress));
            m_sendPacket.setPort(111);
            m_ds = new DatagramSocket();
            // contact the portmapper on the host
            m_ds.send(m_sendPacket);
            // set timeout on receiving reply packet
            m_ds.setSoTimeout(TIME_LIMIT);
            // get reply data
            m_ds.receive(m_receivePacket);
            // Any other reply length leaves m_ready false without a message.
            if (m_receivePacket.getLength() == 28) {
                // assume the reply from the portmapper supports the
                // rstatd service, and the port number is stored in it
                // at word 6
                m_sendPacket.setPort(intAt(6));
                m_ready = true;
            }
        }
        catch (Exception e) {
            // Covers name resolution, socket, send and timeout failures; the object stays not
            // ready.
            System.err.println("Unable to connect to rstatd---is it running?");
        }
    }

    public Rstat() {
        this("localhost");
    }

    public final void requestData() {
        if (!m_ready) return;

        // A transaction number 0x01020304 is stored as bytes 01 02 03 04.
        int transactionNumber = ++m_clnt_xid;
        rstatRequest[0] = (byte)((transactionNumber >> 24) & 0xff);
        rstatRequest[1] = (byte)((transactionNumber >> 16) & 0xff);
        rstatRequest[2] = (byte)((transactionNumber >>  8) & 0xff);
        rstatRequest[3] = (byte)((transactionNumber >>  0) & 0xff);
        // From here on the packet carries rstatRequest, sent to the port taken from the portmapper
        // reply.
        m_sendPacket.setData(rstatRequest);
        try {
            m_ds.send(m_sendPacket);
        } catch (Exception e) {
            // A failed send disables this object for good, as only the constructor sets m_ready to
            // true.
            m_ready = false;
        }
    }

    public final boolean waitForResults() {
        if (!m_ready) return false;

        try {
            // Blocks until a datagram arrives or TIME_LIMIT passes; a timeout is an IOException
            // and yields false.
            m_ds.receive(m_receivePacket);
        } catch (IOException ie) {
            return false;
        }
        // A shorter datagram returns false, though its bytes have already overwritten the start of
        // m_buf that the getters read.
        return m_receivePacket.getLength() == m_buf.length;
    }

    public final int getNDrives() {
        return DK_NDRIVES;
    }

    public long getMemAvailable() {
        // Not supported for Rstat
        return 0;
    }

    public long lookupCounter(String cname) {
        return 0;
    }

    public void close() {
        try {
            // The catch also absorbs the NullPointerException when the constructor failed before
            // creating the socket.
            m_ds.close();
        } catch (Exception e) { }
    }

}
