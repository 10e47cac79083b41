/*
 * Stand-in for the cluster file system's output stream: the local file's stream.
 */
package com.galvitor.fs;

import java.io.OutputStream;

import org.apache.hadoop.fs.FSDataOutputStream;

public class MapRFsDataOutputStream extends FSDataOutputStream {

  public MapRFsDataOutputStream(OutputStream out) {
    super(out, null);
  }
}
