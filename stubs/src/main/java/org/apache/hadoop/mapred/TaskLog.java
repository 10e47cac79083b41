/*
 * Stand-in for the MR1 framework's task-log host, which no registry serves: only the members that
 * the library calls. The task JVM calls switchLogdir on every LogdirSwitchable appender when it is
 * reused for another attempt.
 */
package org.apache.hadoop.mapred;

public class TaskLog {

  public enum LogName {
    SYSLOG("syslog");

    private final String prefix;

    LogName(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public String toString() {
      return prefix;
    }
  }

  public interface LogdirSwitchable {
    void switchLogdir(String dirname);

    LogName getLogname();
  }
}
