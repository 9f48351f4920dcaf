/*
 * Counts the output lines of an SCM command and, when its logger has debug enabled, logs each line
 * and a closing summary with line count and elapsed time; it also carries a result of the generic
 * type that callers set and read.
 */
package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class ScmLoggerConsumer<Result> implements OutputStreamLineConsumer {

	private static Logger log = Logger.getLogger(ScmLoggerConsumer.class);

	private int consumedLines = 0;
	/**
	 * Set at the first line read while debug is on, so the reported time runs from that line to
	 * finished(); if no line was logged, it reports 0 ms.
	 */
	private long startTime = 0;

	private Result result;
	private Logger logger;

	public ScmLoggerConsumer() {
		this(log);
	}

	public ScmLoggerConsumer(Logger logger) {
		this.setLogger(logger);
	}

	@Override
	public void consumeLine(String line) {
		// Lines are counted whether or not debug is on; a null logger only turns off the logging.
		consumedLines++;

		// Print out the line in case of debugging
		if (logger != null && logger.isDebugEnabled()) {
			if (startTime == 0) {
				startTime = System.currentTimeMillis();
			}
			logger.debug("Read: <" + line + ">");
		}
	}

	@Override
	public void finished() {
		if (logger != null && logger.isDebugEnabled()) {
			long time = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
			logger.debug("Finished; read " + NumberFormat.getInstance().format(consumedLines) + " lines in " + time + " ms");
		}
	}

	public Logger getLogger() {
		return logger;
	}

	public ScmLoggerConsumer<Result> setLogger(Logger logger) {
		this.logger = logger;
		return this;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

}
