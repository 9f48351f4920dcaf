package com.oblavel.codebeamer.utils;

import org.apache.log4j.Logger;

/**
 * Writes the memory usage of the JVM to the log.
 */
public class JVMLog {
	private static final Logger logger = Logger.getLogger(JVMLog.class);

	private static final long MB = 1024L * 1024L;

	/**
	 * Logs the used, free, total and maximum heap memory in megabytes.
	 */
	public void info() {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Used is total minus free. Integer division truncates, so 1.9 MB logs as 1. maxMemory may
		// be Long.MAX_VALUE when there is no limit.
		logger.info("JVM memory: used " + (total - free) / MB + " MB, free " + free / MB + " MB, total " + total / MB
				+ " MB, max " + runtime.maxMemory() / MB + " MB");
	}
}
