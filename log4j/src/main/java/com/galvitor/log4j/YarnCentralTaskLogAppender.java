/*
 * Subclass of CentralTaskLogAppender that reports "yarn" as its framework type.
 */
package com.galvitor.log4j;

public class YarnCentralTaskLogAppender extends CentralTaskLogAppender {

  protected String getFrameworkType() {
    return "yarn";
  }

}
