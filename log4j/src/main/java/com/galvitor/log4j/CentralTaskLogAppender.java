/*
 * Sends a log4j file appender's output to the cluster file system rather than the local disk. When
 * no file is configured, activateOptions builds the file name from the task-id property, and the
 * base class then opens it through setFile. setFile needs setFS or setURI to be called first, and
 * it opens nothing unless the host's logs folder already exists. The writer counts what it writes,
 * so subAppend can stop at the size limit a subclass returns.
 */
package com.galvitor.log4j;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

import com.galvitor.baseutils.BaseUtilsHelper;

/**
 * Writes a task attempt's syslog into the cluster file system instead of the local disk, under
 * /var/mapr/local/&lt;host&gt;/logs/&lt;framework type&gt;/userlogs/&lt;job id&gt;/&lt;attempt id&gt;/.
 */
public abstract class CentralTaskLogAppender extends FileAppender {

	private static final String TASKID_PROPERTY = "hadoop.tasklog.taskid";

	private static final String LOCAL_ROOT = "/var/mapr/local/";

	private String uri;

	private FileSystem fs;

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setFS(FileSystem fs) {
		this.fs = fs;
	}

	/**
	 * Path segment that sits between the logs folder and userlogs.
	 */
	protected abstract String getFrameworkType();

	/**
	 * Bytes that the current file may take; null, 0 or less means no limit.
	 */
	protected synchronized Long getFileSizeLimit() {
		return null;
	}

	@Override
	public void activateOptions() {
		if (fileName == null) {
			String taskId = System.getProperty(TASKID_PROPERTY);
			if (taskId == null) {
				LogLog.error("Neither File nor " + TASKID_PROPERTY + " is set for appender [" + name + "].");
				return;
			}
			// attempt_<jobtracker>_<job>_<type>_<task>_<attempt> belongs to job_<jobtracker>_<job>
			String[] parts = taskId.split("_");
			// For example, attempt_7_3_m_1_0 splits into attempt, 7, 3, m, 1 and 0 and gives
			// job_7_3; an id with fewer than three parts throws here.
			String jobId = "job_" + parts[1] + "_" + parts[2];
			fileName = getLogsDir() + getFrameworkType() + "/userlogs/" + jobId + "/" + taskId + "/syslog";
		}
		super.activateOptions();
	}

	@Override
	public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
			throws IOException {
		LogLog.debug("setFile called: " + fileName + ", " + append);
		if (bufferedIO) {
			setImmediateFlush(false);
		}
		// Closes the current writer first, so a repeat call switches to the new file.
		reset();
		if (fs == null) {
			fs = FileSystem.get(URI.create(uri), new Configuration());
		}
		String logsDir = getLogsDir();
		if (!fs.exists(new Path(logsDir))) {
			LogLog.error("No logs folder " + logsDir + " on " + fs.getUri() + " for " + fileName);
			// This returns after reset, so the appender has no writer until a later call succeeds.
			return;
		}
		Path path = new Path(fileName);
		// Appends only when asked and the file exists; otherwise it creates the file, overwriting
		// any old one.
		OutputStream out = append && fs.exists(path) ? fs.append(path, bufferSize)
				: fs.create(path, true, bufferSize);
		if (out == null) {
			LogLog.error("Could not open " + fileName + " on " + fs.getUri());
			return;
		}
		Writer fw = createWriter(out);
		if (bufferedIO) {
			fw = new BufferedWriter(fw, bufferSize);
		}
		setQWForFiles(fw);
		this.fileName = fileName;
		this.fileAppend = append;
		this.bufferedIO = bufferedIO;
		this.bufferSize = bufferSize;
		writeHeader();
		LogLog.debug("setFile ended");
	}

	@Override
	protected void setQWForFiles(Writer writer) {
		this.qw = new CountingQuietWriter(writer, errorHandler);
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		Long limit = getFileSizeLimit();
		// With a limit of 100, an event is still written while the count is 99, even if it runs
		// past 100, and every event after that is dropped.
		if (limit == null || limit <= 0 || ((CountingQuietWriter) qw).getCount() < limit) {
			super.subAppend(event);
		}
	}

	private String getLogsDir() {
		return LOCAL_ROOT + BaseUtilsHelper.getMapRHostName() + "/logs/";
	}
}
