/*
 * Exercises a layout that picks its pattern by event level and the file appenders set up from
 * log4j property resources. The bulk-logging tests push many events at every level through the
 * class logger and mostly check only that nothing throws. The rolling and daily tests then use the
 * shared assertFlushed helper to check that a buffered appender holds an event until flushed.
 * patternByLevelTest formats events against a layout instance directly, and headerFooterTest feeds
 * the header and footer from system properties and a version file it writes under target.
 * Configure calls and setLevel change global log4j state, so what a test writes can depend on
 * which tests ran before it in the same JVM.
 */
package com.galvitor.log4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.apache.log4j.spi.LoggingEvent;

public class PatternLayoutByLevelWithHeaderTest {

    /**
     * Runs once before any test, so that checks on myapp.log never see a file left from an earlier
     * run.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        removeLogFile();
    }

    @AfterClass
    public static void tearDownAfterClass() throws Exception {
    }

    /**
     * Works on myapp.log relative to the working directory. The boolean from delete is not
     * checked, so a file that cannot be removed stays in place.
     */
    private static void removeLogFile() {
        File logFile = new File("myapp.log");
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    public void loggingTest() throws Exception {
        Logger LOG = Logger.getLogger(PatternLayoutByLevelWithHeaderTest.class);

        // Check file is created
        File logFile = new File("myapp.log");
        if (!logFile.exists()) {
            Assert.fail();
        }

        // Write INFO will add a header and INFO message to file
        LOG.info("Info Message");
        BufferedReader fis = new BufferedReader(new FileReader(logFile));
        int linesCounter = 0;
        String line;
        boolean isHeaderThere = false;
        boolean isThere = false;
        while ((line = fis.readLine()) != null) {
            if (line.startsWith("Header: hostName: ")) {
                isHeaderThere = true;
            }
            if (line.endsWith("INFO  [main] Info Message")) {
                isThere = true;
            }
            linesCounter++;
        }
        fis.close();
        Assert.assertTrue(isThere);
        Assert.assertTrue(isHeaderThere);
        Assert.assertEquals(2, linesCounter);

        // Write DEBUG will append message to file
        LOG.debug("Debug Message");
        fis = new BufferedReader(new FileReader(logFile));
        linesCounter = 0;
        isThere = false;
        while ((line = fis.readLine()) != null) {
            if ((line.contains("DEBUG [main]")) && (line.contains("ms since application start")) && (line.endsWith("Debug Message"))) {
                isThere = true;
            }
            linesCounter++;
        }
        fis.close();
        Assert.assertTrue(isThere);
        Assert.assertEquals(3, linesCounter);

        // Write TRACE is expected not to add a message to file
        LOG.trace("Trace Message");
        fis = new BufferedReader(new FileReader(logFile));
        linesCounter = 0;
        isThere = false;
        while ((line = fis.readLine()) != null) {
            if (line.endsWith("Trace Message")) {
                Assert.fail();
            }
            linesCounter++;
        }
        fis.close();
        Assert.assertFalse(isThere);
        Assert.assertEquals(3, linesCounter);

        // Write ERROR will append message to file
        LOG.error("Error Message");
        fis = new BufferedReader(new FileReader(logFile));
        linesCounter = 0;
        isThere = false;
        while ((line = fis.readLine()) != null) {
            if ((line.contains("ERROR [main]")) && (line.contains("ms since application start")) && (line.endsWith("Error Message"))) {
                isThere = true;
            }
            linesCounter++;
        }
        fis.close();
        Assert.assertTrue(isThere);
        Assert.assertEquals(4, linesCounter);

        // Write FATAL will append message to file
        LOG.fatal("Fatal message");
        fis = new BufferedReader(new FileReader(logFile));
        linesCounter = 0;
        isThere = false;
        while ((line = fis.readLine()) != null) {
            if ((line.contains("FATAL [main]")) && (line.contains("ms since application start")) && (line.endsWith("Fatal message"))) {
                isThere = true;
            }
            linesCounter++;
        }
        fis.close();
        Assert.assertTrue(isThere);
        Assert.assertEquals(5, linesCounter);

        // Write WARN will append message to file
        LOG.warn("Warn Message");
        fis = new BufferedReader(new FileReader(logFile));
        linesCounter = 0;
        isThere = false;
        while ((line = fis.readLine()) != null) {
            if (line.endsWith("WARN  [main] Warn Message")) {
                isThere = true;
            }
            linesCounter++;
        }
        fis.close();
        Assert.assertTrue(isThere);
        Assert.assertEquals(6, linesCounter);

        if (LOG.isInfoEnabled()) {
            LOG.info("Info message2");
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Debug message2");
        }

    }

    @Test
    public void maprfsAppenderTest() throws Exception {
        Logger LOG = Logger.getLogger(PatternLayoutByLevelWithHeaderTest.class);

        // Each pass logs once at each of five levels, 5000 calls in all. The thresholds of
        // whatever configuration is active decide which of them reach a file, and nothing is
        // asserted.
        for (int i = 0; i < 1000; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }
    }

    @Test
    public void maprfsRollingAppendertest() throws Exception {
        // Replaces the global configuration, so this test and any test run after it log through
        // the appenders defined in this resource.
        PropertyConfigurator.configure(getClass().getResource("/log4jrolling.properties"));
        Logger LOG = Logger.getLogger(PatternLayoutByLevelWithHeaderTest.class);

        for (int i = 0; i < 1000; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }
        // Takes the root appender named R from the new configuration. The cast throws
        // ClassCastException if the resource binds another appender type to that name.
        MaprfsRollingFileAppender appender = (MaprfsRollingFileAppender) Logger.getRootLogger().getAppender("R");
        // The 1000 passes are expected to write enough to trigger at least one size rollover,
        // which leaves the first backup file next to the active one.
        Assert.assertTrue(new File("target/logs/rolling.log.1").isFile());
        // A fresh file, so that the marker below cannot roll it.
        appender.rollOver();
        assertFlushed(appender, LOG, new File("target/logs/rolling.log"));
    }

    @Test
    public void maprfsDailyRollingAppendertest() throws Exception {
        // Loads the daily-rolling configuration, replacing whatever the previous test set up.
        PropertyConfigurator.configure(getClass().getResource("/log4jdailyrolling.properties"));
        Logger LOG = Logger.getLogger(PatternLayoutByLevelWithHeaderTest.class);

        for (int i = 0; i < 500; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }
        // Each of the three pauses is 120000 ms, so this test runs for at least six minutes. The
        // pauses give the date-based appender time boundaries to cross between the four batches.
        Thread.sleep(120000);

        for (int i = 0; i < 500; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }

        Thread.sleep(120000);

        for (int i = 0; i < 500; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }

        Thread.sleep(120000);

        for (int i = 0; i < 500; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }
        // Appender D is used only through LogFlusher, so any appender type that implements that
        // interface passes the cast.
        assertFlushed((LogFlusher) Logger.getRootLogger().getAppender("D"), LOG, new File("target/logs/daily.log"));
    }

    /**
     * With BufferedIO an event reaches the file only when the appender is flushed.
     */
    private static void assertFlushed(LogFlusher flusher, Logger log, File file) throws IOException {
        // Logs at INFO, so the marker can reach the file only if the active configuration lets
        // INFO through to that appender.
        log.info("flush marker");
        // The marker must be absent before the flush, which shows the appender buffered the event
        // instead of writing it through at once.
        Assert.assertFalse(new String(Files.readAllBytes(file.toPath())).contains("flush marker"));
        flusher.flush();
        // After the flush the marker must be present. The expected text has two spaces after INFO
        // and one after DEBUG, ERROR and FATAL in the other checks, which fits a level field five
        // characters wide, followed by the thread name main.
        Assert.assertTrue(new String(Files.readAllBytes(file.toPath())).contains("INFO  [main] flush marker"));
    }

    @Test
    public void patternByLevelTest() throws Exception {
        // The constructor pattern is the fallback for any level that has no pattern of its own.
        PatternLayoutByLevelWithHeader layout = new PatternLayoutByLevelWithHeader("%p %m%n");
        layout.setDebugPattern("first %m");
        // A second setter call for the same level replaces the first, and the DEBUG assertion
        // below confirms that first is gone.
        layout.setDebugPattern("debug %m");
        layout.setInfoPattern("info %m");
        Logger log = Logger.getLogger(PatternLayoutByLevelWithHeaderTest.class);
        // The per-level patterns here have no %n, so the DEBUG result has no trailing newline.
        Assert.assertEquals("debug d", layout.format(new LoggingEvent(null, log, Level.DEBUG, "d", null)));
        // TRACE has no pattern set, so it falls back to %p %m%n: level name, a space, the message
        // and a newline.
        Assert.assertEquals("TRACE t\n", layout.format(new LoggingEvent(null, log, Level.TRACE, "t", null)));
        // A message past 1024 characters grows the buffer, which the next event replaces.
        String big = new String(new char[2000]).replace('\0', 'x');
        Assert.assertEquals("info " + big, layout.format(new LoggingEvent(null, log, Level.INFO, big, null)));
        // The short message must format exactly, so nothing from the 2005-character result may
        // remain in the output.
        Assert.assertEquals("info i", layout.format(new LoggingEvent(null, log, Level.INFO, "i", null)));
    }

    @Test
    public void headerFooterTest() throws Exception {
        // The layout reads pname and pid into both the header and the footer, as the endsWith
        // checks below show.
        System.setProperty("pname", "testProcess");
        System.setProperty("pid", "4242");
        File version = new File("target/maprhome/MapRBuildVersion");
        version.getParentFile().mkdirs();
        // Only the first line of the version file is expected in the header. The second line
        // checks that later lines are left out.
        Files.write(version.toPath(), "6.1.0\nsecond line\n".getBytes());
        // Points the layout at the directory that holds the version file, so the header can find
        // it there.
        System.setProperty("mapr.home.dir", version.getParent());
        PatternLayoutByLevelWithHeader layout = new PatternLayoutByLevelWithHeader();
        // The header is read while the version file exists. The file is deleted before the footer
        // is read, and the footer carries no version field.
        String header = layout.getHeader();
        // The host name differs from machine to machine, so only the fixed start and end of the
        // header are compared. The header is passed as the failure message so a mismatch shows the
        // whole text.
        Assert.assertTrue(header, header.startsWith("Header: hostName: "));
        Assert.assertTrue(header, header.endsWith(", processName: testProcess, processId: 4242, MapR Build Version: 6.1.0\n"));
        version.delete();
        String footer = layout.getFooter();
        Assert.assertTrue(footer, footer.startsWith("Footer: "));
        Assert.assertTrue(footer, footer.endsWith(", processName: testProcess, processId: 4242\n"));
    }

    /**
     * Sets log levels at run time through logger references obtained by name,
     * for this test class and for "com.galvitor.fs.MapRFsDataOutputStream".
     *
     * @throws Exception
     */
    @Test
    public void setLogLevelRunTimeTest() throws Exception {
        Logger LOG = Logger.getLogger(PatternLayoutByLevelWithHeaderTest.class);

        // Two passes at five levels run before any change, at whatever level the current
        // configuration gives this logger.
        for (int i = 0; i < 2; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }

        // In log4j a lookup by the fully qualified class name returns the same Logger instance as
        // LOG, so setting its level changes what LOG emits.
        Logger testLog = Logger.getLogger("com.galvitor.log4j.PatternLayoutByLevelWithHeaderTest");
        // From here on, DEBUG and TRACE calls through LOG are dropped, while INFO and above still
        // pass.
        testLog.setLevel(Level.INFO);

        for (int i = 0; i < 2; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }

        Logger testLog2 = Logger.getLogger("com.galvitor.log4j.PatternLayoutByLevelWithHeaderTest");
        // Lowering the level to DEBUG lets debug events through again, while TRACE stays below the
        // threshold.
        testLog2.setLevel(Level.DEBUG);
        for (int i = 0; i < 2; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }

        // Sets the level on a different logger, creating it if needed. LOG keeps DEBUG, so the
        // last batch behaves like the one before it.
        Logger fileClientLog = Logger.getLogger("com.galvitor.fs.MapRFsDataOutputStream");
        fileClientLog.setLevel(Level.INFO);

        for (int i = 0; i < 2; i++) {
            LOG.fatal("FatalMessage: maprfsAppenderTest " + i);
            LOG.error("Error message: maprfsAppenderTest " + i);
            LOG.info("Info message: maprfsAppenderTest " + i);
            LOG.debug("Debug message: maprfsAppenderTest " + i);
            LOG.trace("Trace message: maprfsAppenderTest " + i);
        }

    }
}
