/*
 * Runs as a scheduled Quartz job through StopWatchStatefulJob, writing version, Java, memory and
 * disk details to the log each time it executes.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.utils.scheduler.StopWatchStatefulJob;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BackgroundSystemInformationLogger extends StopWatchStatefulJob {
	private static Logger logger = Logger.getLogger(BackgroundSystemInformationLogger.class);

	@Override
	public void doExecute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		Config.logVersionAndJava();
		Config.logMemoryAndDisk();
	}

	/**
	 * Hands the base job this class's own static logger.
	 */
	@Override
	public Logger getLogger() {
		return logger;
	}
}
