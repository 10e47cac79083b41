package com.galvitor.log4j.example;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.TaskLog;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.log4j.LogFlusher;

/**
 * Does the task JVM's part for the appenders that log4j.properties sets up: logs each argument at
 * every level, flushes, switches the central syslog to a second attempt of the same job, logs
 * again and shuts log4j down.
 */
public class TaskLogExample {

  private static final Level[] LEVELS = {Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN,
      Level.ERROR, Level.FATAL};

  public static void main(String[] args) throws Exception {
    // A cluster node has its logs folder; it must be there before log4j opens the central syslogs.
    FileSystem.get(URI.create("maprfs:///"), new Configuration())
        .mkdirs(new Path("/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() + "/logs/"));
    String config = System.getProperty("log4j.configuration");
    PropertyConfigurator.configure(config == null ? TaskLogExample.class.getResource("/log4j.properties")
        : new URL(config));
    Logger log = Logger.getLogger(TaskLogExample.class);
    logArguments(log, args);

    String taskId = System.getProperty("hadoop.tasklog.taskid");
    String secondAttempt = taskId.substring(0, taskId.lastIndexOf('_') + 1) + "1";
    for (Object appender : Collections.list((Enumeration<?>) Logger.getRootLogger().getAllAppenders())) {
      if (appender instanceof LogFlusher) {
        ((LogFlusher) appender).flush();
      }
      if (appender instanceof TaskLog.LogdirSwitchable) {
        File attemptDir = new File(((FileAppender) appender).getFile()).getParentFile();
        ((TaskLog.LogdirSwitchable) appender)
            .switchLogdir(new File(attemptDir.getParentFile(), secondAttempt).getPath());
      }
    }
    logArguments(log, args);
    LogManager.shutdown();
  }

  private static void logArguments(Logger log, String[] args) {
    for (String arg : args) {
      for (Level level : LEVELS) {
        log.log(level, arg);
      }
    }
  }
}
