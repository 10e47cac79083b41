/*
 * Lets a caller push an appender's buffered log output out immediately.
 */
package com.galvitor.log4j;

public interface LogFlusher {
  void flush();
}
