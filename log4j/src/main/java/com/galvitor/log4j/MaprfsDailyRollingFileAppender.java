package com.galvitor.log4j;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

public class MaprfsDailyRollingFileAppender extends DailyRollingFileAppender implements LogFlusher {
    public MaprfsDailyRollingFileAppender() {}
    public MaprfsDailyRollingFileAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, datePattern);
    }
    /**
     * Pushes buffered events out now; qw is null until a file is opened, and until then nothing is pushed.
     */
    public void flush() {
        if (qw != null) {
            qw.flush();
        }
    }
}
