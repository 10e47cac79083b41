package com.galvitor.log4j;

import java.io.File;

import org.apache.hadoop.mapred.TaskLog;

public class MR1CentralTaskLogAppender extends CentralTaskLogAppender
        implements TaskLog.LogdirSwitchable {

  protected String getFrameworkType() {
    return "mapred";
  }

  /**
   * setFile only records the new path; activateOptions must follow for the switch to take effect.
   */
  @Override
  public synchronized void switchLogdir(String dirname) {
    super.setFile(new File(dirname, TaskLog.LogName.SYSLOG.toString())
            .toString());
    super.activateOptions();
  }

  @Override
  public TaskLog.LogName getLogname() {
    return TaskLog.LogName.SYSLOG;
  }
}
