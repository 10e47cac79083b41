/*
 * Stand-in for the cluster's base utilities, which no registry serves: the node's host name, as
 * set, else this machine's.
 */
package com.galvitor.baseutils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class BaseUtilsHelper {

  private static volatile String hostName;

  public static void setMapRHostName(String name) {
    hostName = name;
  }

  public static String getMapRHostName() {
    if (hostName == null) {
      try {
        hostName = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
        hostName = "localhost";
      }
    }
    return hostName;
  }
}
