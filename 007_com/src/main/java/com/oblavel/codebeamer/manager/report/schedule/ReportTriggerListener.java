package com.oblavel.codebeamer.manager.report.schedule;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.listeners.TriggerListenerSupport;

/**
 * Quartz trigger listener that keeps one job from running twice at the same time when a trigger
 * fires again before the previous run has finished.
 */
public class ReportTriggerListener extends TriggerListenerSupport {

	public static final Logger logger = Logger.getLogger(ReportTriggerListener.class);


	@Override
	public String getName() {
		return "report-trigger";
	}

	/**
	 * Called by the <code>{@link org.quartz.Scheduler}</code> after a <code>{@link Trigger}</code>
	 * has fired, but before the associated <code>{@link org.quartz.Job}</code> has been
	 * executed. Vetoes the execution if the same job is already running.
	 *
	 * @param trigger
	 * @param context
	 */
	@Override
	public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
		boolean result = false;
		// Without job details there is nothing to compare, so execution is allowed.
		if (context.getJobDetail() != null) {
			//Check running jobs
			List<JobExecutionContext> currentlyExecutingJobs = null;
			try {
				currentlyExecutingJobs = context.getScheduler().getCurrentlyExecutingJobs();
				for (JobExecutionContext jec : currentlyExecutingJobs) {
					// Compares with JobDetail equality against every job running in this
					// scheduler.
					if (context.getJobDetail().equals(jec.getJobDetail())) {
						result = true;
						logger.debug("Veto job execution: " + context.getJobDetail().toString());
						break;
					}
				}
			} catch (SchedulerException e) {
				// When the running jobs cannot be read, the listener vetoes instead of risking an
				// overlapping run.
				result = true;
				logger.info("Veto job execution: " + context.getJobDetail().toString());
				logger.error(e.getMessage(), e);
			}
		}

		return result;
	}
}
