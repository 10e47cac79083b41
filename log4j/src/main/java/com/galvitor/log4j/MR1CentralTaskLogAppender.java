/*
 * Log4j appender for MapReduce v1 task logs that reports "mapred" as its framework type and lets
 * Hadoop's TaskLog move its output directory. A switch saves three package logger levels, sets
 * them to OFF, points the file at the syslog file in the new directory, reopens it, and then
 * restores the saved levels.
 */
package com.galvitor.log4j;

import java.io.File;
import java.util.Date;

import org.apache.hadoop.mapred.TaskLog;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;

public class MR1CentralTaskLogAppender extends CentralTaskLogAppender implements TaskLog.LogdirSwitchable{

	private static final String LOGSIZE_PROPERTY = "hadoop.tasklog.totalLogFileSize";
	
	private static final String CONF_PACKAGE = "org.apache.hadoop.conf";
	
	private static final String FS_PACKAGE = "org.apache.hadoop.fs";
	
	private static final String MAPR_PACKAGE = "com.galvitor";

	@Override
	protected String getFrameworkType() {
		return "mapred";
	}
	
	@Override
	public synchronized void switchLogdir(String dirname) {
		
		LogLog.debug(new Date(System.currentTimeMillis()) + ": Setting Log Level to OFF for switchLogDir to: " + dirname);
		
		// Levels are saved first so they can be restored; an unset level is null, and restoring
		// null makes the logger inherit again.
		Level hcLevel = Logger.getLogger(CONF_PACKAGE).getLevel();
		Level hfLevel = Logger.getLogger(FS_PACKAGE).getLevel();
		Level maprLevel = Logger.getLogger(MAPR_PACKAGE).getLevel();
		Level rootLevel = Logger.getRootLogger().getLevel();
		
		LogLog.debug("com.galvitor level: " + maprLevel + ", root level: " + rootLevel);
		
		// Silence these loggers while the log file is being switched
		Logger.getLogger(CONF_PACKAGE).setLevel(Level.OFF);
		Logger.getLogger(FS_PACKAGE).setLevel(Level.OFF);
		Logger.getLogger(MAPR_PACKAGE).setLevel(Level.OFF);

		// The path is dirname joined with the SYSLOG log name, the same name getLogname reports.
		super.setFile(new File(dirname,TaskLog.LogName.SYSLOG.toString())
				.toString());
		
		// Reopens output on the new file path.
		super.activateOptions();

		LogLog.debug(new Date(System.currentTimeMillis()) + ": resetting log level to original");
		Logger.getLogger(CONF_PACKAGE).setLevel(hcLevel);
		Logger.getLogger(FS_PACKAGE).setLevel(hfLevel);
		Logger.getLogger(MAPR_PACKAGE).setLevel(maprLevel);
	}
	
	public TaskLog.LogName getLogname(){
		return TaskLog.LogName.SYSLOG;
	}

	@Override
	protected synchronized Long getFileSizeLimit() {
		// Missing property gives the default 100; a non-numeric value is logged and null is
		// returned.
		try {
			return Long.parseLong(System.getProperty( LOGSIZE_PROPERTY, "100"));
		} catch (NumberFormatException e) {
			LogLog.error("Log size property should be a number", e);
		}
		
		return null;
	}
}
