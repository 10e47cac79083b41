/*
 * Formats each log event with a pattern chosen by its level, and writes header and footer lines
 * describing the running process. Each level setter parses its pattern once into a converter chain
 * kept per level. format walks the chain for the event's level into a reused buffer. Levels with
 * no chain use the inherited conversion pattern.
 */
package com.galvitor.log4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class PatternLayoutByLevelWithHeader extends PatternLayout {
    /**
     * Holds the head of the parsed converter chain for each level. Setting a level again replaces
     * its chain, and levels not present fall back to the base pattern.
     */
    private Map<Level, PatternConverter> logLevelConverterMap = new HashMap<>();
    private StringBuffer sbuf = new StringBuffer(BUF_SIZE);

    public PatternLayoutByLevelWithHeader() {
    }

    public PatternLayoutByLevelWithHeader(String conversionPattern) {
        super(conversionPattern);
    }

    public void setConversionPattern(String conversionPattern) {
        super.setConversionPattern(conversionPattern);
    }

    public void setDebugPattern(String pattern) {
        // Only DEBUG, INFO, WARN, ERROR and FATAL have setters, so events at any other level
        // always use the base pattern.
        logLevelConverterMap.put(Level.DEBUG, createPatternParser(pattern).parse());
    }

    public void setInfoPattern(String pattern) {
        logLevelConverterMap.put(Level.INFO, createPatternParser(pattern).parse());
    }

    public void setWarnPattern(String pattern) {
        logLevelConverterMap.put(Level.WARN, createPatternParser(pattern).parse());
    }

    public void setErrorPattern(String pattern) {
        logLevelConverterMap.put(Level.ERROR, createPatternParser(pattern).parse());
    }

    public void setFatalPattern(String pattern) {
        logLevelConverterMap.put(Level.FATAL, createPatternParser(pattern).parse());
    }


    @Override
    public String format(LoggingEvent event) {
        if (logLevelConverterMap.containsKey(event.getLevel())) {

            // If a large event grew the buffer past MAX_CAPACITY, it is swapped for a fresh
            // BUF_SIZE buffer. Otherwise only the length is cleared, so the capacity is kept for
            // reuse.
            if (sbuf.capacity() > MAX_CAPACITY) {
                sbuf = new StringBuffer(BUF_SIZE);
            }
            else {
                sbuf.setLength(0);
            }

            PatternConverter c = logLevelConverterMap.get(event.getLevel());
            // Each converter appends its part of the line, and the chain ends where next is null.
            while (c != null) {
                c.format(sbuf, event);
                c = c.next;
            }

            return sbuf.toString();
        }

        return super.format(event);
    }

    public String getHeader() {
        return getApplicationInfo("Header: ");
    }

    public String getFooter() {
        return getApplicationInfo("Footer: ");
    }
    
    /**
     * Missing pname or pid properties print as "null", giving for example "Header: hostName: h1,
     * Time Zone: ..., processName: null, processId: null" followed by a newline.
     */
    private String getApplicationInfo(String prefix) {
    	StringBuilder sb = new StringBuilder(prefix);
    	try {
    	     sb.append("hostName: " + InetAddress.getLocalHost().getCanonicalHostName());
    	  }
    	  catch (UnknownHostException e) {
    	      // The failure is only logged, so the host part is left out and the line goes
    	      // straight on to the time zone.
    	      LogLog.error("Host Info cannot be found", e);
    	  }
    	sb.append(", Time Zone: ");
    	sb.append(Calendar.getInstance().getTimeZone().getDisplayName());
    	sb.append(", processName: " + System.getProperty("pname"));
    	sb.append(", processId: " + System.getProperty("pid"));
    	
    	String maprHomeDir = System.getProperty("mapr.home.dir");
    	if ( maprHomeDir != null) {
    	    try {
        		File maprVersion = new File(maprHomeDir + "/MapRBuildVersion");
        		if (maprVersion.isFile()) {
        		    try (BufferedReader reader = new BufferedReader(new FileReader(maprVersion))) {
        		        // Only the first line is read; an empty file gives a null line, which is
        		        // appended as "null".
        		        sb.append(", MapR Build Version: " + reader.readLine());
        		    }
        		}
    	    } catch (Throwable t) {
    	        // the build version is optional
    	    }
    	}
    	
    	sb.append('\n');
    	return sb.toString();
    }
}
