/*
 * Stand-in for the cluster file system, which no registry serves: the scheme maprfs on the local
 * disk, through hadoop-common's RawLocalFileSystem. maprfs:/// is kept under the folder named by
 * the system property maprfs.root (default: <java.io.tmpdir>/maprfs).
 */
package com.galvitor.fs;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

public class MapRFileSystem extends RawLocalFileSystem {

  private static final URI NAME = URI.create("maprfs:///");

  @Override
  public String getScheme() {
    return NAME.getScheme();
  }

  @Override
  public URI getUri() {
    return NAME;
  }

  @Override
  public File pathToFile(Path path) {
    String root = System.getProperty("maprfs.root",
        new File(System.getProperty("java.io.tmpdir"), "maprfs").getPath());
    return new File(root, super.pathToFile(path).getPath());
  }

  @Override
  public MapRFsDataOutputStream create(Path f, boolean overwrite, int bufferSize)
      throws IOException {
    return new MapRFsDataOutputStream(super.create(f, overwrite, bufferSize));
  }
}
