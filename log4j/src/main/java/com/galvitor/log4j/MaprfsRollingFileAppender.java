package com.galvitor.log4j;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

public class MaprfsRollingFileAppender extends RollingFileAppender implements LogFlusher {
    public MaprfsRollingFileAppender() {}
    public MaprfsRollingFileAppender(Layout layout, String filename) throws IOException {
        super(layout, filename);
    }
    public MaprfsRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
    }
    
    /**
     * Forces buffered events to the file now; qw stays null until a file has been opened,
     * and until then there is nothing to flush.
     */
    public void flush() {
        if (qw != null) {
            qw.flush();
        }
    }
}
