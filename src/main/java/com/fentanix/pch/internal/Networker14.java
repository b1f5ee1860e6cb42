/*
 * Runs a selector loop on its own thread that accepts manager socket connections, reads
 * newline-separated text commands from them and writes back replies, queued broadcasts and record
 * updates. Each connection is a ManagerConnection attached to its SelectionKey; it holds outgoing
 * bytes in a transmit buffer, streams queued history files first and parks later messages in a
 * second buffer until those files are done. Other threads call broadcast, updateManagers or
 * registerPort, which enqueue under this object's lock and wake the selector; the loop drains the
 * queues inside the same lock after each select. If the main port is taken, it binds another port,
 * acts as a secondary and registers with the primary; losing that link triggers rebind. close sets
 * a flag and wakes the selector so the loop ends and closes every connection.
 */
package com.fentanix.pch.internal;

import com.fentanix.pch.Listener;
import com.fentanix.pch.PCHcallable;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Network Manager for Java 1.4
 */
public final class Networker14 extends NetworkerBase {
	/**
	 * Shared by the server channel and every connection; it stays null until acceptConnections
	 * opens it, so registerPort, broadcast and updateManagers drop their messages before then.
	 */
	private Selector acceptSelector = null;
    /**
     * Filled by other threads under this object's lock and drained by the select loop: broadcasts
     * go to every plain manager connection, updates only to those in automatic mode, and ports
     * become "Registered <port>" announcements.
     */
    private final LinkedList<String> broadcastList = new LinkedList<String>();
    private final LinkedList<String> updateList = new LinkedList<String>();
    private final LinkedList<Integer> portList = new LinkedList<Integer>();
    /**
     * Port bound instead of portNumber when this instance runs as a secondary; it stays -1 when
     * portNumber itself was bound, so no register message is sent to a primary.
     */
    private int registerPort = -1;
    private final Charset charset = Charset.forName(encoding);
    private final CharsetEncoder m_encoder = charset.newEncoder();
    private final CharsetDecoder m_decoder = charset.newDecoder();
    /**
     * Set by close and checked at the top of each loop pass.
     */
    private boolean shuttingDown = false;
    
    /**
     * Compared with the selector's key count, which includes the server channel's key but not the
     * connection being accepted. With 32, keys.size() is 1 plus n connections and the new one is
     * refused once 1 + n > 32, so up to 32 connections are kept.
     */
    private int MAX_SOCKETS = 32;
    
	public Networker14(PCHcallable heartbeatObject, Properties myProperties,
			GetUsageReport listenerHidden) {
		super(heartbeatObject, myProperties, listenerHidden);
		
    	// A negative or unparsable value keeps the default; 0 is accepted and then refuses every
    	// connection, since the key set always holds at least the server key.
    	String tmp = System.getProperty("filenet.pch.MAX_SOCKETS");
    	if (tmp != null) {
    		int i=-1;
    		try {
    			i = Integer.parseInt(tmp);
    		}catch(NumberFormatException nfe) {
    			i=-2;
    		}
    		if(i>=0)
    			MAX_SOCKETS = i;
    	}
    	System.err.println("System Manager: MAX_SOCKETS set to: " + MAX_SOCKETS);
    	// started once the fields above are set: the thread reads them
    	start();
	}
	
	/**
	 * Inner class to handle manager socket from time it's turned on until it's turned off
	 */
	protected final class ManagerConnection implements Sender {
        /**
         * One manager socket from accept (or from connecting to the primary) until close; the
         * key's attachment points back to this object, which is how the loop finds it.
         */
        final SocketChannel m_sc;
        final SelectionKey m_selkey;
        /**
         * Switched by the "auto" and "manual" commands; only connections in automatic mode receive
         * updateList records.
         */
        private boolean m_automaticMode = false;
        /**
         * Kept in write mode, so its position is the number of bytes waiting to go out; send
         * replaces it with a larger buffer on overflow.
         */
        private ByteBuffer m_xmitBuffer =  ByteBuffer.allocate(1024);
        private long xmitBufferLimit = 10*1024*1024; //10 MB
        /**
         * Holds messages sent while history files are queued so they reach the socket after the
         * file contents, not mixed into them.
         */
        private ByteBuffer m_afterBuffer = ByteBuffer.allocate(100);
        /**
         * A command line must arrive within this 1024-byte buffer between reads.
         */
        final ByteBuffer m_receiveBuffer = ByteBuffer.allocateDirect(1024);
        final LinkedList<InputStream> filesToSend = new LinkedList<InputStream>();
        final byte[] cbuf = new byte[1024];
        /**
         * Set by a "register <port>" command from a secondary; connections with a port here are
         * left out of broadcasts, updates and port announcements, and each such port is listed to
         * newly accepted managers.
         */
        int m_registeredPort = -1;
        /**
         * True only for this instance's own outbound link to the primary: anything received on it
         * is discarded, and losing it calls rebind.
         */
        final boolean m_bToPrimary;
        /**
         * Trailing text of a command that had no EOL yet; it is prefixed to the next decoded text.
         */
        private String previouslyConverted = null;

        /**
         * The greeting is queued at once; a true result from send means bytes are still pending,
         * so the selector is woken to pick up write interest.
         */
        ManagerConnection(SocketChannel sc, SelectionKey selkey, String msg, boolean secondary) {
            m_sc = sc;
            m_selkey = selkey;
            m_receiveBuffer.rewind();
            m_xmitBuffer.clear();
            m_afterBuffer.clear();
            m_bToPrimary = secondary;
            if (send(msg))
                acceptSelector.wakeup();
        }

        /**
         * Called by the loop when the key is readable; splits decoded text into commands and runs
         * each through execute on the selector thread.
         */
        public final void read() {
            try {
                int nread = m_sc.read(m_receiveBuffer);
                // A zero-byte read with the buffer completely full is treated as an error and
                // closes the socket; a zero read with room left just waits for more data.
                if (nread == 0) {
                	//data might not be complete, check for too much data
                    if (m_receiveBuffer.position() == m_receiveBuffer.limit()) {
                    	//Something is wrong, close the socket
                    	System.err.println("System Manager: Overly long input line received from Manager");
                    	close();
                        return;
                    }
                    return;
                } else if (nread < 0) {
                    close();
                    if (m_bToPrimary) rebind();
                    return;
                }
                else {
                	//we received something. If we are to primary we can just discard the message
                	if (m_bToPrimary) {
                		//we should ignore what comes down since we are sending register messages
                		m_receiveBuffer.clear();
                		return;
                	}
                	//else we should decode if we have a whole line
                	int mark = m_receiveBuffer.position();
                    m_receiveBuffer.flip();
                	CharBuffer cbuf = CharBuffer.allocate(mark);
                    // With endOfInput false a trailing incomplete byte sequence is left unconsumed
                    // instead of reported as an error, and compact keeps it at the front for the
                    // next read.
                    CoderResult cr = m_decoder.decode(m_receiveBuffer, cbuf,false);
                    // On a malformed sequence all buffered bytes are dropped, including any valid
                    // commands before it.
                    if(cr.isError()){
                        System.err.println("System Manager: Failed to decode command from manager");
                        //lets pitch this line and retry later
                        m_receiveBuffer.clear();
                        return;
                    }
                    m_receiveBuffer.compact();
                    cbuf.flip();
                    String cmdStr = cbuf.toString();
                    /*
                     * Need to handle the case where a command has been split into pieces
                     * spanning a buffer
                     */

                    if(previouslyConverted != null){
                    	cmdStr = previouslyConverted + cmdStr;
                    	previouslyConverted = null;	
                    }
                	// An empty last piece means the text ended with EOL. Otherwise the last piece
                	// is unfinished: for pieces heartbeat, users and his, "his" is held in
                	// previouslyConverted and the first two commands run.
                	String[] cmds = Listener.splitString(cmdStr,EOL);	
                	int l = cmds.length;
                	if(l > 0) {
                		if(cmds[l - 1].length() == 0){
                			l--;
                		}
                		else{
                			// this was incomplete
                			previouslyConverted = cmds[--l];
                		}
                		for (int i = 0; i < l; i++)
                			execute(cmds[i].trim());
                	}
                }
            } catch (IOException e) {
            	//close the connection and rebind if we are to primary
                close();
                if (m_bToPrimary) rebind();
            }
        }
        
        /**
         * Cancelling the key makes the loop and adjustInterestOps skip this connection from then
         * on; queued file streams are closed first so none are left open.
         */
        public final void close() {
            for (InputStream in : filesToSend) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            filesToSend.clear();
            try {
                m_selkey.cancel();
                m_sc.close();
                System.out.println("System Manager: Socket ManagerConnection.close() detected.");
            } catch (Exception e) {
            	System.out.println("System Manager: ManagerConnection.close() exception: " + e);
            }
        }

        /**
         * Returns true while output remains. Queued files are streamed chunk by chunk only while
         * the transmit buffer is empty; if the socket takes part of a chunk, the rest stays
         * buffered and the next call flushes it before reading more of the same stream.
         */
        public final synchronized boolean write() {
            while (m_xmitBuffer.position() == 0 && filesToSend.size() > 0) {
                InputStream in = filesToSend.getFirst();
                try {
                    int cnt;
                    while ((cnt = in.read(cbuf)) > 0) {
                        m_xmitBuffer.put(cbuf, 0, cnt);
                        m_xmitBuffer.flip();
                        m_sc.write(m_xmitBuffer);
                        m_xmitBuffer.compact();
                        if (m_xmitBuffer.position() > 0)
                            return true;
                    }
                    in.close();
                    filesToSend.removeFirst();
                } catch (Exception e) {
                    try {
                        in.close();
                    } catch (IOException f) {
                    }
                    filesToSend.removeFirst();
                }
                // Once the last file is sent, the parked messages move into the transmit buffer.
                // Its position is 0 here, so replacing it loses nothing; for example 1500 parked
                // bytes with 1024 free give a new 1600-byte buffer.
                if (filesToSend.size() == 0 && m_afterBuffer.position() > 0) {
                    int msize = m_afterBuffer.position();
                    if (msize > m_xmitBuffer.remaining()) {
                        m_xmitBuffer = ByteBuffer.allocate(msize + 100);
                        m_xmitBuffer.clear();
                    }
                    m_afterBuffer.flip();
                    m_xmitBuffer.put(m_afterBuffer);
                    m_afterBuffer.compact();
                }
            }
            if (m_xmitBuffer.position() == 0)
                return false;
            m_xmitBuffer.flip();
            try {
                m_sc.write(m_xmitBuffer);
                m_xmitBuffer.compact();
                // On a write failure the connection is closed and false is returned, so no wakeup
                // is requested.
                return m_xmitBuffer.position() > 0 || filesToSend.size() > 0;
            } catch (IOException e) {
                close();
            }
            return false;
        }

        /**
         * The result tells the caller whether to wake the selector: an empty message gives false;
         * while files are queued the bytes are parked and true is returned.
         */
        public final synchronized boolean send(String msg) {
            if (msg.length() < 1) return false;
            if (filesToSend.size() > 0) {
                try {
                    byte[] utf8 = msg.getBytes(encoding);
                    int left = m_afterBuffer.remaining();
                    // For example, 80 bytes parked, 20 free and a 50-byte message give a new
                    // buffer of 50 + 80 + 400 = 530 bytes holding the old contents.
                    if (utf8.length > left) {
                        int newsize = utf8.length + m_afterBuffer.position() + 400;
                        ByteBuffer newBuffer = ByteBuffer.allocate(newsize);
                        m_afterBuffer.flip();
                        newBuffer.put(m_afterBuffer);
                        m_afterBuffer = newBuffer;
                    }
                    m_afterBuffer.put(utf8);
                } catch (Exception e) {}
                return true;
            }
            int beforePosition = m_xmitBuffer.position();
            m_encoder.reset();
            CharBuffer cb = CharBuffer.wrap(msg);
            CoderResult cr;
            while(true){
                // On overflow the buffer doubles (1024, 2048, 4096 ...) with its contents copied
                // over; once capacity passes the 10 MB limit, everything pending is discarded and
                // the rest of the message is encoded once more into the emptied buffer.
                cr = m_encoder.encode(cb, m_xmitBuffer, true);
                if(cr.isOverflow()){
                    //buffer full, increase buffer size and try again, if we have not exceeded safety limit
                    if(m_xmitBuffer.capacity() > xmitBufferLimit){
                        //for some reason the buffer has gotten way too big, clear it and try again
                        //something is very wrong
                        m_xmitBuffer.clear();
                        cr = m_encoder.encode(cb, m_xmitBuffer, true);
                        break;
                    }
                    int capacity = m_xmitBuffer.capacity();
                    ByteBuffer tmp = ByteBuffer.allocate(capacity*2);
                    m_xmitBuffer.flip();
                    tmp.put(m_xmitBuffer);
                    m_xmitBuffer = tmp;
                    continue;
                }else{
                    break;
                }
            }
            try{
                m_encoder.flush(m_xmitBuffer);
            }catch(Exception ex){
            	//exception here should not kill us
            }
            // Only when nothing was waiting does send push bytes out at once; otherwise earlier
            // data is still pending and write interest already covers it.
            if (beforePosition == 0)
                return write();
            return true;
        }

        public final int getRegisteredPort() {
            return m_registeredPort;
        }

        /**
         * Dispatches one trimmed command. Replies go through send, and since execute runs inside
         * the loop, adjustInterestOps on the next pass adds write interest for any leftover output
         * even where no wakeup is made.
         */
        final void execute(String cmd) {
            if (cmd.equals("heartbeat")) {
                StringBuffer out = new StringBuffer(40);
                out.append("Heartbeat").append(SPACE);
                out.append(heartbeatObject.getHealth() ? "up" : "down")
                        .append(EOL);
                if (send(out.toString()))
                    acceptSelector.wakeup();
            } else if (cmd.equals("history"))
                sendHistory();
            else if (cmd.equals("counters")) {
                // This lock is the connection's own, not the outer object's.
                synchronized (this) {
                    currentDataBlock = listenerHidden.listCounters(false);
                }
                if (send(currentDataBlock))
                    acceptSelector.wakeup();
            } else if (cmd.length() > 9 && cmd.substring(0, 9).equals("counters ")) {
                String ret = listenerHidden.returnCounters(cmd.substring(9).trim());
                if (ret != null) {
                    send(ret);
                }
            } else if (cmd.equals("auto")) {
                m_automaticMode = true;
            } else if (cmd.equals("manual")) {
                m_automaticMode = false;
            } else if (cmd.equals("uptime")) {
                StringBuffer out = new StringBuffer(40);
                // Seconds since startTime, rounded to nearest: 1499 ms gives 1 and 1500 ms gives
                // 2.
                out.append("Uptime").append(SPACE).append((System.currentTimeMillis() - startTime + 500) / 1000L).append(EOL);
                send(out.toString());
            } else if (cmd.length() > 9 && cmd.substring(0, 9).equals("register ")) {
                try {
                    int portnum = Integer.parseInt(cmd.substring(9));
                    // Ports outside 1 to 65535 or unparsable text leave the connection
                    // unregistered.
                    if (portnum > 0 && portnum <= 65535) {
                        m_registeredPort = portnum;
                        registerPort(portnum);
                    }
                } catch (Exception e) {
                    System.err.println("System Manager: Invalid port specified in register command");
                }
            } else if (cmd.length() > 7 && cmd.substring(0, 7).equals("custom ")) {
                String custCmd = cmd.substring(7).trim();
                new ExecuteCustomMsg(custCmd);
            } else if (cmd.length() == 7 && cmd.equals("license")) {
                // Without arguments the report covers everything from 0 up to now.
                listenerHidden.getUsageReport(0L, System.currentTimeMillis(), this);
            } else if (cmd.length() == 5 && cmd.equals("users")) {
                listenerHidden.getUserList(this);
            } else if (cmd.length() == 12 && cmd.equals("user_history")) {
                listenerHidden.getUserHistory(this);
            } else if (cmd.length() == 8 && cmd.equals("user_ops")) {
                listenerHidden.getUserOpsInternal(this);
            } else if (cmd.length() > 7 && cmd.substring(0, 8).equals("license ")) {
                String tspec = cmd.substring(8);
                int eparm = tspec.indexOf(' ');
                long startTime, endTime;
                try {
                    if (eparm < 0) {
                        startTime = 1000 * Long.parseLong(tspec);
                        endTime = System.currentTimeMillis();
                    } else {
                        startTime = 1000 * Long.parseLong(tspec.substring(0, eparm));
                        endTime = 1000 * Long.parseLong(tspec.substring(eparm+1));
                    }
                    listenerHidden.getUsageReport(startTime, endTime, this);
                } catch (Exception e) {
                    System.err.println("System Manager: Invalid time range specified in license command received from manager");
                }
            } else if (cmd.length() > 9 && cmd.substring(0, 9).equals("interval ")) {
                try {
                    setInterval(Integer.parseInt(cmd.substring(9).trim()));
                } catch (Exception e) {
                    System.err.println("System Manager: Invalid interval setting received from manager");
                }
            } else {
            	System.err.println("System Manager: Invalid command received by listener: " + cmd);
            }
        }
        
        /**
         * Takes the outer lock, then historyFiles. rc starts true only when nothing was pending,
         * so the selector is woken when new output begins.
         */
        final void sendHistory() {
            synchronized (Networker14.this) {
                boolean rc = !hasData();
                if (historyList != null) {
                    Iterator<String> iter = historyList.iterator();
                    while (iter.hasNext()) {
                        String line = iter.next();
                        rc |= send(line);
                    }
                } else {
                    // Files are queued compressed historyFiles[1] first, then plain
                    // historyFiles[0]; a file that cannot be opened is skipped.
                    synchronized (historyFiles) {
                        FileInputStream gz = null;
                        try {
                            gz = new FileInputStream(historyFiles[1]);
                            InputStream in = new GZIPInputStream(gz);
                            filesToSend.add(in);
                        } catch (Exception e) {
                            try {
                                if (gz != null) gz.close();
                            } catch (IOException f) {
                            }
                        }
                        try {
                            InputStream in = new BufferedInputStream(new FileInputStream(historyFiles[0]));
                            filesToSend.add(in);
                        } catch (Exception e) {
                        }
                    }
                }
                if (rc) acceptSelector.wakeup();
            }
        }

        /**
         * Read by adjustInterestOps to decide whether this key needs write interest.
         */
        public final synchronized boolean hasData() {
            return m_xmitBuffer.position() > 0 || filesToSend.size() > 0;
        }
    }
	
    // Register write interest only for connections that have pending output
    private void adjustInterestOps() {
        // Runs before every select: a key with write interest but nothing to send would make
        // select return immediately on each pass. Keys with no attachment, such as the server
        // channel's, are left alone.
        Iterator<SelectionKey> iter = acceptSelector.keys().iterator();
        while (iter.hasNext()) {
            SelectionKey key = iter.next();
            if (!key.isValid()) continue;
            ManagerConnection mc = (ManagerConnection) key.attachment();
            if (mc == null) continue;
            if (mc.hasData())
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            else
                key.interestOps(SelectionKey.OP_READ);
        }
    }

    // Main select-based loop accepting connections, sending system manager messages
    // and reacting to select events
    private void acceptConnections() throws Exception {
		// Binds portNumber first; if it is taken this instance becomes a secondary on another
		// port.
		ServerSocketChannel serverChannel = ServerSocketChannel.open();
		ServerSocket serverSocket = serverChannel.socket();

		// Bind the server socket to the specified address and port
		InetSocketAddress isa;
		try {
			isa = new InetSocketAddress(portNumber);
			serverSocket.bind(isa);
        } catch (Exception e) {
            serverChannel.close();
            if (secondaryPortNumber > 0) {
                // For example, with secondaryPortNumber 9000 and 10 tries, ports 9000 to 9009 are
                // tried; if all fail registerPort reaches 9010, is reset to -1 and the thread ends
                // without a selector.
                int limit = secondaryPortNumber + MAX_SECONDARY_PORTS_TO_TRY;
                registerPort = secondaryPortNumber;
                while (registerPort < limit) {
                    try {
                        serverChannel = ServerSocketChannel.open();
                        serverSocket = serverChannel.socket();
                        isa = new InetSocketAddress(registerPort);
                        serverSocket.bind(isa);
                    } catch (Exception v) {
                        serverChannel.close();
                        registerPort++;
                        continue;
                    }
                    break;
                }
                if (registerPort == limit) {
                    registerPort = -1;
    				System.err.println("System Manager: Unable to bind to any port in specified range");
                    return;
                }
            } else {
                try {
                    serverChannel = ServerSocketChannel.open();
                    serverSocket = serverChannel.socket();
                    // Binding null lets the OS pick a free port, which becomes registerPort.
                    serverSocket.bind(null);
                    registerPort = serverSocket.getLocalPort();
                } catch (Exception f) {
    				System.err.println("System Manager: Unable to bind to OS-selected port: " + f.getLocalizedMessage());
                    return;
                }
            }
		}

		// Set it to non-blocking, so we can use select
		serverChannel.configureBlocking(false);
		acceptSelector = SelectorProvider.provider().openSelector();
		serverChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
        // As a secondary, waits 5 s, connects to the primary on thisHost and sends "register
        // <port>" over a connection marked as the primary link.
        if (registerPort > 0) {
            try {
                System.out.println("System Manager: Registering my port [" + registerPort + "] with master PCH Listener on [" + portNumber + "]");
                sleep(5000L);
    	        SocketChannel sc = SocketChannel.open(new InetSocketAddress(thisHost, portNumber));
                sc.configureBlocking(false);
                SelectionKey sckey = sc.register(acceptSelector, SelectionKey.OP_READ);
                ManagerConnection mc = new ManagerConnection(sc, sckey, "register " + registerPort + EOL, true);
                sckey.attach(mc);
            } catch (Exception e) {
                System.err.println("System Manager: Secondary unable to connect to primary: " + e.getLocalizedMessage());
                System.out.println("System Manager: Unable to register my port with master PCH Listener.");
            }
        }
		while (!shuttingDown) {
            adjustInterestOps();
		    // Blocks until a socket is ready or wakeup is called by send, broadcast,
		    // updateManagers, registerPort or close.
		    acceptSelector.select();
		    //synchronize to ensure that we can safely add to the ManagerConnections.
		    synchronized(this){
		    	// Queued messages go out on every pass: a wakeup can come together with socket events
		    	if (broadcastList.size() + updateList.size() + portList.size() > 0) {
		    		// Send any messages generated by adding our own port
		    		while (broadcastList.size() > 0) {
		    			// Broadcasts skip secondaries' links and this instance's own link to the
		    			// primary.
		    			String b = broadcastList.removeFirst();
		    			Iterator<SelectionKey> iter = acceptSelector.keys().iterator();
		    			while (iter.hasNext()) {
		    				SelectionKey mkey = iter.next();
		    				if (!mkey.isValid()) continue;
		    				ManagerConnection mc = (ManagerConnection) mkey.attachment();
		    				if (mc == null || mc.getRegisteredPort() != -1) continue;
		    				// do not pass on our broadcasts to the primary listener
		    				if(mc.m_bToPrimary){
		    					continue;
		    				}
		    				mc.send(b);
		    			}
		    		}
		    		// Updates go only to automatic-mode managers; a manager still receiving
		    		// history files misses the update rather than getting it later.
		    		while (updateList.size() > 0) {
		    			String u = updateList.removeFirst();
		    			Iterator<SelectionKey> iter = acceptSelector.keys().iterator();
		    			while (iter.hasNext()) {
		    				SelectionKey mkey = iter.next();
		    				if (!mkey.isValid()) continue;
		    				ManagerConnection mc = (ManagerConnection) mkey.attachment();
		    				if (mc == null || !mc.m_automaticMode)
		    					continue;
		    			    if (mc.filesToSend.size() > 0) continue;
		    				if (mc.getRegisteredPort() != -1) continue;
		    				// do not send updates to the primary listener
		    				if(mc.m_bToPrimary){
		    					continue;
		    				}
		    				mc.send(u);
		    			}
		    		}
		    		// Each newly registered secondary port is announced to every plain manager
		    		// connection.
		    		StringBuffer out = new StringBuffer(100);
		    		while (portList.size() > 0) {
		    			Integer port = portList.removeFirst();
		    			// Existing connections need to know about the new master port number
		    			out.setLength(0);
		    			out.append("Registered").append(SPACE).append(port.intValue()).append(EOL);
		    			String msg = out.toString();
		    			Iterator<SelectionKey> iter = acceptSelector.keys().iterator();
		    			while (iter.hasNext()) {
		    				SelectionKey mkey = iter.next();
		    				if (!mkey.isValid()) continue;
		    				ManagerConnection mc = (ManagerConnection) mkey.attachment();
		    				if (mc == null || mc.getRegisteredPort() != -1) continue;
		    				// do not send register messages to the primary listener
		    				if(mc.m_bToPrimary){
		    					continue;
		    				}
		    				mc.send(msg);
		    			}
		    		}
		    	}

		    	// Each selected key is removed as it is handled so it is not processed again after
		    	// the next select.
		    	Iterator<SelectionKey> iter = acceptSelector.selectedKeys().iterator();
		    	while (iter.hasNext()) {
		    		SelectionKey skey = iter.next();
		    		iter.remove();
		    		if (!skey.isValid()) continue;
		    		if (skey.isAcceptable()) {
		    			// Works for whichever server channel owns the key, including one
		    			// registered later by rebind; accept may return null if no connection is
		    			// pending.
		    			SocketChannel sc = ((ServerSocketChannel) skey.channel()).accept();
		    			if (sc == null) continue;
		    			
		    			System.out.println("System Manager: New socket connection detected. acceptSelector.keys().size() = [" + acceptSelector.keys().size() +"]");

		    			//make sure we are below maximum sockets limit
		    			if ( acceptSelector.keys().size() > MAX_SOCKETS) {
		    				// The refused socket is closed without a greeting; the one-second
		    				// sleep holds this object's lock, so broadcast, updateManagers and
		    				// registerPort callers wait meanwhile.
		    				System.out.println("PCH.alert[SCC00000]: System Manager: MAX_SOCKETS [" + MAX_SOCKETS +"] has been exceeded. Forcing socket close().");
		    				//do NOT send any data to this connection. Just close it.
		    				sc.close();
		    				//Make sure we pause here. It will then call select() again and we will have a stable state.
		    				sleep(1000);
		    				//by continuing we restart the process
		    				continue;
		    			}
		    			
		    			// The greeting is connectedString, "time <ms>", one "Registered <port>"
		    			// line per known secondary, then an empty line; for secondaries on 9001
		    			// and 9002 that is two Registered lines.
		    			sc.configureBlocking(false);
		    			SelectionKey sckey = sc.register(acceptSelector, SelectionKey.OP_READ);
		    			StringBuffer out = new StringBuffer(200);
		    			out.append(connectedString).append("time").append(SPACE);
		    			out.append(System.currentTimeMillis()).append(EOL);
		    			Iterator<SelectionKey> iter2 = acceptSelector.keys().iterator();
		    			while (iter2.hasNext()) {
		    				SelectionKey mkey = iter2.next();
		    				if (!mkey.isValid()) continue;
		    				ManagerConnection mc = (ManagerConnection) mkey.attachment();
		    				if (mc == null) continue;
		    				int mport = mc.getRegisteredPort();
		    				if (mport == -1) continue;
		    				out.append("Registered").append(SPACE).append(mport).append(EOL);
		    			}
		    			out.append(EOL);
		    			ManagerConnection mc = new ManagerConnection(sc, sckey, out
		    					.toString(), false);
		    			sckey.attach(mc);
		    		} else {
		    			ManagerConnection mc = (ManagerConnection) skey.attachment();
		    			if (skey.isReadable()) mc.read();
		    			// read may have closed and cancelled the key, so validity is checked again
		    			// before writing.
		    			if (skey.isValid() && skey.isWritable()) mc.write();
		    		}
		    	}
		    }
		}
		//close all connections
		Iterator<SelectionKey> iter = acceptSelector.keys().iterator();
		// After shutdown each connection is closed, then the selector and the server channel.
		while (iter.hasNext()) {
			SelectionKey mkey = iter.next();
			if (!mkey.isValid()) continue;
			ManagerConnection mc = (ManagerConnection) mkey.attachment();
			if (mc == null) continue;
			mc.close();
		}
		acceptSelector.close();
		serverChannel.close();
	}

	/**
	 * Main method that creates and accepts connections
	 */
	public final void run() {
        // Any exception ends this thread after a log line.
        try {
    		acceptConnections();
        } catch (Exception e) {
        	System.err.println("System Manager: Unexpected error: " + e.getLocalizedMessage());
        }
	}

    // Port is already assigned, but we've gotten a connection problem and
    // need to bind to the master socket, or else register with the master again.
    private void rebind() {
        // Makes up to 5 attempts, each waiting REBIND_RETRY_INTERVAL and first trying to bind
        // portNumber itself; if that fails it waits 5 s and reconnects to the primary with a new
        // register message. Either success returns. It runs on the selector thread, so the loop is
        // paused during these sleeps.
        ServerSocketChannel serverChannel = null;
        String registerMessage = "register " + registerPort + EOL;
        for (int retry = 0; retry < 5; retry++) {
            try {
                Thread.sleep(REBIND_RETRY_INTERVAL);
                serverChannel = ServerSocketChannel.open();
                ServerSocket serverSocket = serverChannel.socket();
                serverSocket.bind(new InetSocketAddress(portNumber));
                serverChannel.configureBlocking(false);
                serverChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
                return;
            } catch (Exception e) {
                if (serverChannel != null) {
                    try {
                        serverChannel.close();
                        serverChannel = null;
                    } catch (Exception f) {
                    }
                }
                try {
                    System.out.println("System Manager: Registering my port [" + registerPort + "] with master PCH Listener on [" + portNumber + "]");
                    sleep(5000L);
					SocketChannel sc = SocketChannel.open(new InetSocketAddress(thisHost, portNumber));
                    sc.configureBlocking(false);
                    SelectionKey sckey = sc.register(acceptSelector, SelectionKey.OP_READ);
                    ManagerConnection mc = new ManagerConnection(sc, sckey, registerMessage, true);
                    sckey.attach(mc);
                    return;
                } catch (Exception f) {
                	System.err.println("System Manager: Secondary unable to connect to primary: " + f.getLocalizedMessage());
                	System.out.println("System Manager: Unable to register my port with master PCH Listener.");
                }
            }
        }
        System.err.println("System Manager: Unable to bind to primary port or connect to it---reporting disabled");
    }

    // Main listener has been requested to notify all clients of a port
    private synchronized void registerPort(int port) {
        // The port is announced by the loop on its next pass; before the selector exists it is
        // dropped.
        if (acceptSelector != null) {
            portList.add(Integer.valueOf(port));
            acceptSelector.wakeup();
        }
    }

    // Broadcast a message unrelated to the current states
    public final synchronized void broadcast(String msg) {
        // Queued for every plain manager connection; dropped if the selector is not open yet.
        if (acceptSelector != null) {
            broadcastList.add(msg);
            acceptSelector.wakeup();
        }
    }
    
    // Called by superclass to propagate a record
    protected final synchronized void updateManagers(String msg) {
        // Queued for automatic-mode managers only; dropped if the selector is not open yet.
        if (acceptSelector != null) {
            updateList.add(msg);
            acceptSelector.wakeup();
        }
    }

	@Override
	public void close() {
		// The loop finishes its current pass, including queued messages and selected keys, before
		// it sees the flag and closes everything.
		shuttingDown = true;
		if (acceptSelector != null)
			acceptSelector.wakeup();
	}
}
