package com.fentanix.pch.internal;

import com.fentanix.pch.PCHcallable;
import com.fentanix.pch.Version;
import com.fentanix.pch.defaultCallable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public abstract class NetworkerBase extends Thread {
    
    // the protocol version reported in the connection header
    private static final String PROTOCOL_VERSION = "1.3";
    
    /**
     * The underlying encoding of the PCH between client & listener. Byte streams are sent with this encoding
     */
    static final String encoding = "UTF-8";
    
    int portNumber = 32775;
    
    final PCHcallable heartbeatObject;
    
    int secondaryPortNumber = -1;
    
    String currentDataBlock = null;
    
    final long startTime = System.currentTimeMillis();
    
    private final Timer intervalTimer = new Timer(true);
    
    ConcurrentLinkedQueue<String> historyList = null; // null means we use temp files
    
    final File[] historyFiles = new File[2];
    
    File gzipHistoryFile = null;
    
    GZIPOutputStream gzos = null;
    
    private final int defaultMaxOutputCount = 96; // 24 hours worth, at default
    // 15 minute interval
    
    private final int defaultOutputInterval = 900; // seconds of interval
    
    private int maxOutputCount = defaultMaxOutputCount;
    
    private final AtomicInteger currentOutputCount = new AtomicInteger(0);
    
    final HashSet activeManagers = new HashSet(10);
    
    private CounterTimerTask currentTT;
    
    private static final String CONFIG_FILE = "PchConfig.properties";
    
    ServerSocket acceptSocket;
    ServerSocket newAcceptSocket;
    
    static final String thisHost = "localhost";
    
    final GetUsageReport listenerHidden;
    
    private final String historyInRAM = "System Manager: Unable to create " +
			"temp file---history in RAM: ";

    final String connectedString;
    
    static final int MAX_SECONDARY_PORTS_TO_TRY = 100;

    static final int REBIND_RETRY_INTERVAL = 100; // milliseconds

    public static final char NAME_SEPARTOR = '\u0007';

    public static final char SPACE = '\u0008';

    public static final char EOL = '\n';
    
    // ctor
    public
    NetworkerBase( final PCHcallable heartbeatObject, 
    				final Properties myProperties, 
    				final GetUsageReport listenerHidden ) {
	
	this.listenerHidden = listenerHidden;
	currentTT =  new CounterTimerTask();
	
	this.heartbeatObject = (heartbeatObject == null) ?
	    new defaultCallable() : heartbeatObject;
	
	String computerName = "unknown";
	try {
	    computerName = InetAddress.getLocalHost().getHostName();
	} catch (UnknownHostException uhe) {
	}
	myProperties.setProperty( "hostname", computerName );
	myProperties.setProperty( "protocol", PROTOCOL_VERSION );
	
	final StringBuffer welcomeBuffer = new StringBuffer( 500 );
	
	final String[] theAppProperties = { "protocol", 
		"app_name",
		"app_version",
		"app_guid",
		"app_instance",
		"hostname" };
	for (int i=0; i < theAppProperties.length; i++) {
	    String s = myProperties.getProperty( theAppProperties[i] );
	    if ( s != null ) {
		welcomeBuffer.append( theAppProperties[i] ).append( SPACE )
				.append( s ).append( EOL );
	    }
	}
	    
	final String[] theSystemProperties = { "sun.os.patch.level",
		"java.version",
		"java.runtime.version",
		"os.arch",
		"os.name",
		"os.version",
		"user.language"
	};
	for (int i=0; i < theSystemProperties.length; i++) {
	    String s = System.getProperty( theSystemProperties[i] );
	    if (s != null) {
		welcomeBuffer.append( theSystemProperties[i] ).append( SPACE )
			.append( s ).append( EOL );
	    }
	}
	welcomeBuffer.append("listener_version").append( SPACE )
		.append( Version.buildVersion ).append( EOL );
	// we'll try to get max memory for the JVM and processor count, too.
	final Runtime r = Runtime.getRuntime();
	try {
	    final int availableProcessors = r.availableProcessors();
	    final long maxMem = r.maxMemory();
	    welcomeBuffer.append( "processors" ).append( SPACE )
		.append( availableProcessors ).append( EOL );
	    welcomeBuffer.append( "jvm_max_memory" ).append( SPACE )
	        .append( maxMem ).append( EOL );
	} catch (Throwable t) {
	}
	
	this.connectedString = welcomeBuffer.toString();
	
	int outputInterval = defaultOutputInterval;
	
	final ResourceBundle configFile = findConfigBundle();
	if (configFile != null) {
	    portNumber = getIntProp( configFile, "port_number", portNumber );
	    secondaryPortNumber = getIntProp( configFile, "secondary_port", -1);
	    if (portNumber > 0xFFFF) {
		System.err.println( "System Manager: Invalid value specified for " +
			"port_number configuration setting" );
		System.exit( 1 );
	    }
	    outputInterval = getIntProp( configFile, "output_interval", outputInterval );
	    maxOutputCount = getIntProp( configFile, "output_count", defaultMaxOutputCount );
	}

	// delete pch history files in the temp directory that are older
	// than one week. If the following throws, it's pretty harmless.
	try {
	    final File theTempDir = 
		new File( System.getProperty( "java.io.tmpdir" ) );
	    
	    final File[] theFiles = theTempDir.listFiles();
	    String aName;
	    final long maxAge = System.currentTimeMillis() - ( 604800000 );
	    for (int i=0; i < theFiles.length; i++) {
		aName = theFiles[i].getName();
		if (( aName.matches( "^pch.*history$"  )  || 
			aName.matches( "^pch.*history.gz$" ) ) && 
			        theFiles[i].lastModified() < maxAge) {
		    theFiles[i].delete();
		}
	    }
	} catch (Exception e) {
	    System.err.println( "System Manager: Unable to delete old pch*history files: " +
	                    e.getLocalizedMessage() );
	}
	
	try {
	    historyFiles[0] = File.createTempFile( "pch", ".history" );
	    historyFiles[0].deleteOnExit();
	    gzipHistoryFile = new File( historyFiles[0].toString() + ".gz" );
	    gzipHistoryFile.deleteOnExit();
	    gzos = new GZIPOutputStream( new FileOutputStream( gzipHistoryFile ));
	    Runtime.getRuntime().addShutdownHook( new gzosShutDownHook() );
	} catch (Exception e) {
	    System.err.println( historyInRAM + e.getLocalizedMessage() );
	    historyList = new ConcurrentLinkedQueue();
	}
	
	final long intervalMillis = outputInterval * 1000L; // Java timers already work in
							    // milliseconds
	intervalTimer.scheduleAtFixedRate( currentTT, intervalMillis, intervalMillis );
	this.setDaemon( true );
    }

    private final class CounterTimerTask extends TimerTask {
	
	public final void
	run() {
	    currentDataBlock = listenerHidden.listCounters( true );
	    // update current internal list
	    recordHistory( currentDataBlock );
	    // and update active managers
	    updateManagers( currentDataBlock );
	}
    }
    
    private void recordHistory( final String dataBlock ) {
	if (historyList != null) {
	    // Save data block in collection, not file
	    historyList.add( dataBlock );
	    if ( currentOutputCount.incrementAndGet() >= maxOutputCount ) {
		historyList.remove();
	    }
	} else { // we're using files.
		try {
		    byte[] data = dataBlock.getBytes( encoding );
		    synchronized ( historyFiles ) {
			FileOutputStream fos = new FileOutputStream( historyFiles[0].toString(), true );
			try {
			    fos.write( data );
			} finally {
			    fos.close();
			}
			gzos.write( data );
			// counted under the same lock, so that one record alone starts a rotation
			if ( currentOutputCount.incrementAndGet() >= maxOutputCount ) {
			    rotateHistoryFiles();
			}
		    }
		} catch( Exception e ) {
		    System.err.println( "System Manager: Unable to write to history file: " + 
			    e.getLocalizedMessage() );
		}
	}
    }
    private ResourceBundle
    findConfigBundle() {
	final FileInputStream fInput = findConfigFile();
	
	if ( fInput != null ) {
	    try {
		final ResourceBundle result = new PropertyResourceBundle( fInput );
		fInput.close();
		return result;
	    } catch (Exception e) {
		// no problem, fall back to the classpath
		try {
		    fInput.close();
		} catch (IOException f) {
		}
	    }
	}
	return findBundleOnClasspath();
    }
    
    private int
    getIntProp( final ResourceBundle resourceBundle, 
    		final String propertyName, 
    		final int defaultValue ) {
	int result = defaultValue;
	try {
	    final String configValue = resourceBundle.getString( propertyName );
	    
	    if (configValue != null) {
		try {
		    result = Integer.parseInt( configValue );
		    if (result < 1) {
			System.err.println( "System Manager: Invalid value specified for " + 
				propertyName );
			result = defaultValue;
		    }
		} catch (Exception nfe) {
		    System.err.println( "System Manager: Invalid value specified for " +
			    propertyName );
		}
	    }
	} catch (Exception mre) {
	    result = defaultValue; // as though nothing happened
	}
	return result;
    }
    
    private ResourceBundle
    findBundleOnClasspath() {
	final HashSet checkedLoaders = new HashSet( 20 );
	ClassLoader l = null;
	try {
	    l = this.getClass().getClassLoader();
	} catch (SecurityException se) {
	}
	ResourceBundle result = findViaClassLoader( checkedLoaders, l );
	if (result != null) {
	    return result;
	}
	l = null;
	try {
	    l = ClassLoader.getSystemClassLoader();
	} catch (SecurityException se) {
	}
	result = findViaClassLoader( checkedLoaders, l );
	if (result != null) {
	    return result;
	}
	l = null;
	try {
	    l = Thread.currentThread().getContextClassLoader();
	} catch (SecurityException se) {
	}
	result = findViaClassLoader( checkedLoaders, l );
	if (result != null) {
	    return result;
	}
	try {
	    final TrivialSecurityManagerSubclass securityManagerSubclass = 
		    new TrivialSecurityManagerSubclass();
	    final Class[] classContext = securityManagerSubclass.getClassContext();
	    Class clazz;
	    for ( int i=0; i < classContext.length; i++ ) {
		clazz = classContext[i];
		l = null;
		try {
		    l = clazz.getClassLoader();
		} catch (SecurityException se) {
		}
		result = findViaClassLoader( checkedLoaders, l );
		if (result != null) {
		    return result;
		}
	    }
	} catch (SecurityException se) {
	}
	// if all else failed...
	return null;
    }
    
    private static ResourceBundle
    findViaClassLoader( final Set checkedClassLoaders, ClassLoader cl ) {
	if ((cl != null) && ( ! checkedClassLoaders.contains( cl ))) {
	    checkedClassLoaders.add( cl );
	    try {
		final InputStream configStream = 
			cl.getResourceAsStream( CONFIG_FILE );
		if (configStream != null) {
		    try {
			return new PropertyResourceBundle( configStream );
		    } finally {
			configStream.close();
		    }
		}
	    } catch (Exception e) {
	    }
	}
	return null;
    }
    
    private static FileInputStream
    findConfigFile() {
	// The name given by the filenet.pchconfig system property
	// (if there is one) overrides any other name for the configuration
	// file
	final String fileNameFromSysProperty = 
	    System.getProperty( "filenet.pchconfig" );
	if ((fileNameFromSysProperty != null) && (fileNameFromSysProperty.length() > 0)) {
	    try {
		return new FileInputStream( fileNameFromSysProperty );
	    } catch (Exception e) {
		// a failure if a file was explicitly named is an actual failure
		// (The caller to this will treat it as though there never was
		// such a file.)
		return null;
	    }
	}
	// otherwise, we check the working, home and java.home directories
	try {
	    // first the default name
	    return new FileInputStream( CONFIG_FILE );
	} catch (Exception e) {
	    // (Just the failure to find the file is not a failure of the
	    // attempt to find any file)
	    FileInputStream result = findInAPropertiedDirectory( "user.home" );
	    if (result != null) {
		return result;
	    }
	    result = findInAPropertiedDirectory( "user.dir" );
	    if (result != null) {
		return result;
	    }
	    return findInAPropertiedDirectory( "java.home" );
	}
    }
    
    private static FileInputStream
    findInAPropertiedDirectory( final String propertyName ) {
	String directoryPath = null;
	try {
	    directoryPath = System.getProperty( propertyName );
	} catch (SecurityException se) {
	}
	if ((directoryPath == null) || (directoryPath.length() == 0)) {
	    return null;
	}
	final File configFile = new File( directoryPath, CONFIG_FILE );
	try {
	    if ( ! configFile.canRead()) {
		return null;
	    }
	    return new FileInputStream( configFile );
	} catch (Exception e) {
	    return null;
	}
    }
    
    private static final class
    TrivialSecurityManagerSubclass extends SecurityManager {
	public Class[]
	getClassContext() {
	    return super.getClassContext();
	}
    }
    
    public final void updateHistory() {
	currentTT.run();
    }
  
    private void
    rotateHistoryFiles() {
	synchronized ( historyFiles ) {
	    try {
			gzos.finish();
			gzos.close();
		} catch (IOException e) {
			System.err.println( "System Manager: Can't close current pch*history file: " +
				  e.getLocalizedMessage() );
		}
	    File toDelete = historyFiles[1];
	    historyFiles[1] = gzipHistoryFile;
	    try {
		toDelete.delete();
	    } catch (Exception e) {;}
	    try {
		historyFiles[0].delete();
	    } catch (Exception e) {;}
	    // create new temp file
	    try {
		historyFiles[0] = File.createTempFile( "pch", ".history" );
		historyFiles[0].deleteOnExit();
		gzipHistoryFile = new File( historyFiles[0].toString() + ".gz" );
	    	gzipHistoryFile.deleteOnExit();
	    	gzos = new GZIPOutputStream( new FileOutputStream( gzipHistoryFile ));
	    } catch (Exception e) {
		System.err.println( historyInRAM + e.getLocalizedMessage() );
		historyList = new ConcurrentLinkedQueue();
	    }
	    currentOutputCount.set( 0 );
	}
    }
    
    protected abstract void updateManagers( final String dataBlock );
    
    protected abstract void broadcast( final String dataBlock );
    
    final class ExecuteCustomMsg extends Thread {
	final String m_msg;
	
	ExecuteCustomMsg(final String msg) {
	    this.m_msg = msg;
	    this.setDaemon( true );
	    this.start();
	}
	
	public void
	run() {
	    heartbeatObject.processCustomMessage( m_msg );
	}
    }
    
    public final void
    recordCustomMessage( final String msg, final int level ) {
	// record the same data block in history and broadcast it
	final String dataBlock = "CustomLevel" + SPACE + System.currentTimeMillis() + 
		SPACE + level + SPACE + msg + EOL;
        recordHistory( dataBlock );
        broadcast( dataBlock );
    }

    public final synchronized void
    setInterval( int milliSeconds ) {
	if ( milliSeconds < 1000 ) {
	    // should probably throw an exception here
	    return;
	}
	final String allowTinyInterval = System.getProperty( "filenet.pch.ALLOW_TINY_INTERVAL", "" );
	if ( ! allowTinyInterval.equalsIgnoreCase( "TRUE" ) && milliSeconds < 60000 ) {
	    milliSeconds = 60000;
	}
	// number of intervals in 24 hours. That's how many records to keep.
	double calculation = ( 24 * 60 * 60 * 1000.0 ) / milliSeconds;
	calculation += 0.5;
	maxOutputCount = ( int ) calculation;
	if ( maxOutputCount < 2 ) {
	    maxOutputCount = 2;
	}
	currentTT.cancel();
	currentTT = new CounterTimerTask();
	intervalTimer.scheduleAtFixedRate( currentTT, 0L, milliSeconds );
    }

    public abstract void
    close();
    
	private class gzosShutDownHook extends Thread {
		public void run(){
			try {
				gzos.close();
			} catch (IOException e) {
				System.err.println( "System Manager: Can't close current pch*history.gz file: " +
					  e.getLocalizedMessage() );
			}
		}
	}

}
