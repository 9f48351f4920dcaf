package com.oblavel.codebeamer.utils;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.util.LineOrientedOutputStream;

/**
 * OutputStream wrapper that logs to a Log4j logger.
 */
public class LoggingOutputStream extends LineOrientedOutputStream {

	private Logger logger;
	private String prefix;
	private Priority logLevel = Level.DEBUG;

	public LoggingOutputStream(Logger logger, String prefix) {
		this(logger, prefix, Level.DEBUG);
	}

	public LoggingOutputStream(Logger logger, String prefix, Priority logLevel) {
		this.logger = logger;
		this.prefix = prefix;
		this.logLevel = logLevel;
	}

	@Override
	protected void processLine(String line) throws IOException {
		// Called by the line-oriented base class once per completed line; a null prefix logs the
		// bare line at the current level.
		logger.log(logLevel, prefix != null ? prefix + line : line);
	}

	public void setLogLevel(Priority logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Sends the output streams of the given process to the specified logger. It uses two derived
	 * implementations of {@code LoggingOutputStream} and a {@code PumpStreamHandler} to listen for
	 * any lines of text written to the input and error streams and pass them to the logger.
	 *
	 * @param process The process whose output is to be logged. This must already be started.
	 * @param logger The logger to which to send lines written to the output streams.
	 *
	 * @return The created {@code PumpStreamHandler}, which is already started. It can be stopped
	 *         with a subsequent {@code stop()} call.
	 */
	public static PumpStreamHandler logProcess(final Process process, final org.apache.log4j.Logger logger) {
		final PumpStreamHandler streamHandler = new PumpStreamHandler(
				new LoggingOutputStream(logger, "stdout:"),
				new LoggingOutputStream(logger, "stderr:"));

		// The process's error stream feeds the "stderr:" logger and its input stream (the child's
		// stdout) feeds "stdout:", matching the order of the constructor arguments above.
		streamHandler.setProcessErrorStream(process.getErrorStream());
		streamHandler.setProcessOutputStream(process.getInputStream());
		// Starts the pump threads, so callers only need to stop the returned handler.
		streamHandler.start();
		return streamHandler;
	}
}
