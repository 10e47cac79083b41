/*
 * Tests the MR1 central task log appender, once against a Mockito mock of MapRFileSystem and once
 * against the maprfs file system backed by the local maprfs.root directory. The static block and
 * the class setup fix the host name, the task attempt id and the log4j system properties before
 * any test runs, which is why the expected paths below use testhost and that attempt. One test
 * runs a log directory switch and a logging call on two threads and relies on the timeout to catch
 * a hang. Another configures the MR1 and Yarn appenders through log4j properties and checks the
 * syslog contents, the logger levels across a switch and the totalLogFileSize cap. A third checks
 * that activation for an unknown host creates no host folder.
 */
package com.galvitor.log4j;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsDataOutputStream;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class MR1CentralTaskLogAppenderTest {
	/**
	 * Attempt directory expected for host testhost and the attempt id set as
	 * hadoop.tasklog.taskid; the Yarn expectation swaps /mapred/ for /yarn/ in it.
	 */
	private static String dirPath = "/var/mapr/local/testhost/logs/mapred/userlogs/job_201608241854_0001/attempt_201608241854_0001_m_000009_0";
	private MapRFileSystem fs;
	static {
		// Runs at class load, so the host name is set before any appender is built;
		// missingLogsFolderTest changes it and then restores it.
		BaseUtilsHelper.setMapRHostName("testhost");
		LogLog.setInternalDebugging(true);
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		System.setProperty("log4j.appender.maprfsTLA",
				"com.galvitor.log4j.MR1CentralTaskLogAppender");
		System.setProperty("log4j.rootLogger", "DEBUG,maprfsTLA");
		System.setProperty("hadoop.tasklog.taskid",
				"attempt_201608241854_0001_m_000009_0");
		System.setProperty("log4j.debug", "true");
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		fs = Mockito.mock(MapRFileSystem.class);
		// The logs root reports as existing and the syslog as absent; any call that is not stubbed
		// gets Mockito's defaults.
		Mockito.when(fs.exists(new Path("/var/mapr/local/testhost/logs/"))).thenReturn(
				true);
		Mockito.when(fs.exists(new Path(dirPath + "/syslog"))).thenReturn(false);
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * The stubbed create holds the rollover for three seconds and logs from inside it while a
	 * second thread logs through the same appender; a hang in either thread fails the test at 30
	 * seconds.
	 */
	@Test(timeout = 30000)
	public void DeadLockWhileSwitchLogTest() throws Exception {
		final MR1CentralTaskLogAppender mr1Appender = new MR1CentralTaskLogAppender();
		mr1Appender.setFS(fs);
		mr1Appender.setThreshold(Level.DEBUG);
		mr1Appender.setURI("maprfs:///");
		mr1Appender.setLayout(new PatternLayout());
		mr1Appender.activateOptions();
		Logger.getRootLogger().getLoggerRepository().resetConfiguration();
		Logger.getRootLogger().addAppender(mr1Appender);
		final Logger LOG = Logger
				.getLogger(MR1CentralTaskLogAppenderTest.class);
		LOG.info("abcdefg");

		// 0: rollover not started, 1: rollover in progress, 2: rollover done
		final int[] switchFlag = new int[1];
		try {
			// Only create of the new syslog with overwrite true and an 8192 buffer is intercepted;
			// it returns a null stream after logging on the rollover thread itself.
			Mockito.when(fs.create(new Path(dirPath + "/syslog"), true, 8192))
					.thenAnswer(new Answer<MapRFsDataOutputStream>() {

						@Override
						public MapRFsDataOutputStream answer(
								InvocationOnMock invocation) throws Throwable {
							LogLog.debug("before DEBUG");
							synchronized (switchFlag) {
								switchFlag[0] = 1;
								switchFlag.notifyAll();
							}
							// Keeps the rollover in progress while the logging thread, released at
							// flag 1, logs at the same time.
							Thread.sleep(3000);
							LOG.debug("debug in the middle of rollover");
							LogLog.debug("after DEBUG");
							synchronized (switchFlag) {
								switchFlag[0] = 2;
								switchFlag.notifyAll();
							}
							return null;
						}

					});
		} catch (IllegalArgumentException | IOException e1) {
			e1.printStackTrace();
		}

		Thread loggingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (switchFlag) {
					// The loop guards against spurious wakeups; on interrupt it stops waiting, and
					// the assertion fails if the rollover never began.
					while (0 == switchFlag[0]) {
						try {
							switchFlag.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
					Assert.assertFalse(0 == switchFlag[0]);
				}
				LOG.debug("regular debug statement");
			}
		});
		Thread rolloverThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mr1Appender.switchLogdir(dirPath);
			}
		});
		// Daemon threads cannot keep the JVM alive if one of them is stuck.
		loggingThread.setDaemon(true);
		rolloverThread.setDaemon(true);
		loggingThread.start();
		rolloverThread.start();
		loggingThread.join();
		rolloverThread.join();
		LOG.info("after log set back to normal");

	}

	/**
	 * Both central appenders as a log4j configuration sets them up, on the stubs/ file system.
	 */
	@Test
	public void centralSyslogTest() throws Exception {
		// Deleting and recreating the host folder gives each run an empty logs tree under
		// maprfs.root.
		FileSystem maprfs = FileSystem.get(URI.create("maprfs:///"), new Configuration());
		maprfs.delete(new Path("/var/mapr/local/testhost"), true);
		maprfs.mkdirs(new Path("/var/mapr/local/testhost/logs"));
		// 0 sets no size cap, as the final no limit event shows.
		System.setProperty("hadoop.tasklog.totalLogFileSize", "0");
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "DEBUG,mr1,yarn");
		for (String name : new String[] {"mr1", "yarn"}) {
			props.setProperty("log4j.appender." + name + ".URI", "maprfs:///");
			props.setProperty("log4j.appender." + name + ".layout", "org.apache.log4j.PatternLayout");
		}
		props.setProperty("log4j.appender.mr1", "com.galvitor.log4j.MR1CentralTaskLogAppender");
		props.setProperty("log4j.appender.yarn", "com.galvitor.log4j.YarnCentralTaskLogAppender");
		PropertyConfigurator.configure(props);
		Logger log = Logger.getLogger("task");
		log.info("first attempt");
		// The PatternLayout default pattern writes the message followed by a newline.
		Assert.assertEquals("first attempt\n", read(dirPath + "/syslog"));
		Assert.assertEquals("first attempt\n", read(dirPath.replace("/mapred/", "/yarn/") + "/syslog"));

		// Levels set just before the switch, including a cleared one, must come through
		// switchLogdir unchanged.
		Logger.getLogger("org.apache.hadoop.conf").setLevel(Level.WARN);
		Logger.getLogger("org.apache.hadoop.fs").setLevel(null);
		Logger.getLogger("com.galvitor").setLevel(Level.ERROR);
		String secondDir = dirPath.replace("m_000009_0", "m_000010_0");
		((MR1CentralTaskLogAppender) Logger.getRootLogger().getAppender("mr1")).switchLogdir(secondDir);
		Assert.assertEquals(Level.WARN, Logger.getLogger("org.apache.hadoop.conf").getLevel());
		Assert.assertNull(Logger.getLogger("org.apache.hadoop.fs").getLevel());
		Assert.assertEquals(Level.ERROR, Logger.getLogger("com.galvitor").getLevel());
		log.info("second attempt");
		// The first syslog keeps only its earlier event, so new events now go under secondDir.
		Assert.assertEquals("first attempt\n", read(dirPath + "/syslog"));

		// The second syslog holds 15 bytes: below a limit of 20 one more event is written.
		System.setProperty("hadoop.tasklog.totalLogFileSize", "20");
		log.info("below limit");
		// The file now holds 15 + 12 = 27 bytes, over the limit of 20, so this event is dropped.
		log.info("capped");
		System.setProperty("hadoop.tasklog.totalLogFileSize", "no number");
		// A value that is not a number sets no cap, so this event is written.
		log.info("no number");
		System.setProperty("hadoop.tasklog.totalLogFileSize", "0");
		log.info("no limit");
		Assert.assertEquals("second attempt\nbelow limit\nno number\nno limit\n", read(secondDir + "/syslog"));
	}

	@Test
	public void missingLogsFolderTest() throws Exception {
		// A host with no folder under maprfs.root; activating the appender must not create one.
		BaseUtilsHelper.setMapRHostName("nohost");
		MR1CentralTaskLogAppender appender = new MR1CentralTaskLogAppender();
		appender.setURI("maprfs:///");
		appender.setLayout(new PatternLayout());
		appender.activateOptions();
		BaseUtilsHelper.setMapRHostName("testhost");
		Assert.assertFalse(Files.exists(Paths.get(System.getProperty("maprfs.root"), "var/mapr/local/nohost")));
	}

	/**
	 * Resolves the maprfs path under the local maprfs.root directory and decodes the bytes with
	 * the platform charset.
	 */
	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(System.getProperty("maprfs.root"), path)));
	}
}
