package com.oblavel.codebeamer.utils.scheduler;

import com.oblavel.codebeamer.utils.SafeStopWatch;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * A stateful (not concurrently running) Quartz job that measures and logs how long each of its
 * runs took.
 */
public abstract class StopWatchStatefulJob implements StatefulJob {

	/**
	 * The work of the job.
	 */
	public abstract void doExecute(JobExecutionContext context) throws JobExecutionException;

	/**
	 * @return the logger to log the run times to
	 */
	public abstract Logger getLogger();

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		SafeStopWatch stopWatch = new SafeStopWatch(getClass().getSimpleName());
		stopWatch.start("doExecute");
		try {
			doExecute(context);
		} finally {
			// Stopped in finally, so the run time is logged even when doExecute throws.
			stopWatch.stop();
			Logger logger = getLogger();
			// A null logger turns the log off. The text is built only at debug level.
			if (logger != null && logger.isDebugEnabled()) {
				logger.debug(stopWatch.prettyPrint());
			}
		}
	}
}
