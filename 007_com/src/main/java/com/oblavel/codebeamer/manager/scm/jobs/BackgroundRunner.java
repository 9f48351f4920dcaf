package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.springframework.web.util.HtmlUtils;

/**
 * Base class to schedule and launch SCM jobs to run in background.
 *
 * @param <T> {@link AbstractRepositorySynchJob} descendant
 */
abstract class BackgroundRunner<T extends AbstractRepositorySynchJob> {

	/**
	 * Logs scheduling outcomes for all SCM background jobs.
	 */
	private static final Logger logger = Logger.getLogger(BackgroundRunner.class);

	private ScheduleStarter scheduleStarter;
	private Class jobClass;

	public BackgroundRunner(ServletContext context, Class jobClass) {
		this.scheduleStarter = new ScheduleStarter(context);
		this.jobClass = jobClass;
	}

	/**
	 * schedules the job to run once in the background, unless it is already running
	 */
	public boolean runInBackground(T job, HttpServletRequest request) {
		try {
			JobDetail jobDetail = getJobDetail();

			// The job name from getJobName is the lock: a running context with the same name means
			// a duplicate, which is refused rather than queued.
			JobExecutionContext context = scheduleStarter.findJobExecutionContext(jobDetail);
			if (context != null) {
				//do not run two jobs at a time
				logger.warn("Job " + job.getDisplayName() + " is already running, skipping run");
				if (request != null) {
					String msg = job.getDisplayName() + " is already running, please wait";
					// Escaped because the display name may hold user-controlled text.
					GlobalMessages.getInstance(request).warn(HtmlUtils.htmlEscape(msg));
				}
				return false;
			}

			//filling the job data map from the job's own settings
			jobDetail.getJobDataMap().putAll(job.buildJobDataMap());
			logger.info("Scheduling job for running now:" + jobDetail);
			scheduleStarter.runJobOnce(jobDetail);
		} catch (SchedulerException ex) {
			String msg = "Scheduling " + job.getDisplayName() + " job has failed!";
			logger.warn(msg, ex);
			if (request != null) {
				GlobalMessages.getInstance(request).error(msg + "<br/>Cause:" + GlobalMessages.getMessage(ex, true), ex);
			}
			if (job.getOut() != null) {
				job.getOut().close();
			}
			return false;
		}
		return true;
	}

	/**
	 * @return job name used to identify the job in the scheduler
	 */
	protected abstract String getJobName();

	/**
	 * Returns null when no job with this name runs; a scheduler failure is rethrown unchecked.
	 */
	public RepositorySynchState getState() {
		try {
			JobExecutionContext ctx = findJobExecutionContext();
			if (ctx == null) {
				return null;
			}

			return (RepositorySynchState) ctx.getResult();
		} catch (SchedulerException ex) {
			logger.error("Can not determine if job is running for '" + getJobName() + "', because exception.", ex);
			throw new CodebeamerRuntimeException(ex);
		}
	}

	private JobExecutionContext findJobExecutionContext() throws SchedulerException {
		return scheduleStarter.findJobExecutionContext(getJobDetail());
	}

	/**
	 * Builds a fresh JobDetail each time in the "DEFAULT" group; identity across calls rests only
	 * on the name.
	 */
	private JobDetail getJobDetail() {
		return new JobDetail(getJobName(), "DEFAULT", jobClass);
	}
}
