/*
 * Schedules the application's recurring background jobs through one ScheduleStarter, built from
 * either the servlet context or a single request. registerAll sets up each job in its own try
 * block, so a failure in one is logged and the rest are still scheduled. startScheduler and
 * stopScheduler resume or pause every job of that scheduler. Fixed delays and periods are given in
 * seconds; the others come from Config, the search settings or the RPE settings.
 */
package com.oblavel.codebeamer.context;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.config.SearchConfiguration;
import com.oblavel.codebeamer.controller.support.audittrail.job.AuditTrailCleanerTask;
import com.oblavel.codebeamer.controller.support.rpe.job.RPEReportCheckerJob;
import com.oblavel.codebeamer.inbox.BackgroundInboxTimerTask;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.servlet.admin.acl.UserSessionHistoryPurger;
import com.oblavel.codebeamer.servlet.build.BackgroundBuildTimerTask;
import com.oblavel.codebeamer.servlet.docs.DocumentAccessLogPurger;
import com.oblavel.codebeamer.utils.BackgroundSystemInformationLogger;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class BackgroundProcessManager {
	private static Logger logger = Logger.getLogger(BackgroundProcessManager.class);

	/**
	 * Set once by whichever constructor ran; every setup method and the start and stop calls go
	 * through it.
	 */
	private ScheduleStarter scheduleStarter;

	/**
	 * The constructor Spring uses for the component; the request-based one below is for callers
	 * outside the container.
	 */
	@Autowired
	public BackgroundProcessManager(final ServletContext servletContext) {
		scheduleStarter = new ScheduleStarter(servletContext);
	}

	public BackgroundProcessManager(final HttpServletRequest request) {
		scheduleStarter = new ScheduleStarter(request);
	}

	/**
	 * Inbox and build jobs are registered with runNow false, so they wait for their schedule
	 * instead of firing at once.
	 */
	public void registerAll() {
		try {
			setupBackgroundInboxProcessing(false);
		} catch (final Exception ex) {
			logger.error("Exception during Inbox job scheduling", ex);
		}
		try {
			setupAuditTrailRemoveProcessing();
		} catch (final Exception ex) {
			logger.error("Exception during AuditTrailRemove job scheduling", ex);
		}
		try {
			setupBackgroundIndexingTimerTask();
		} catch (final Exception ex) {
			logger.error("Exception during Index job scheduling", ex);
		}
		try {
			setupBackgroundBuildProcessing(false);
		} catch (final Exception ex) {
			logger.error("Exception during Daily-build job scheduling", ex);
		}

		try {
			setupBackgroundSystemInformationLogProcessing();
		} catch (final Exception ex) {
			logger.error("Exception during System information log scheduling", ex);
		}

		try {
			setupUserSessionHistoryPurger();
		} catch (final Exception ex) {
			logger.error("Exception during User session history purger scheduling", ex);
		}

		try {
			setupDocumentAccessLogPurger();
		} catch (final Exception ex) {
			logger.error("Exception during Document access log purger scheduling", ex);
		}


		try {
			setupRPECheckerProcessing();
		} catch (final Exception ex) {
			logger.error("Exception during RPE checker scheduling", ex);
		}
	}

	public void startScheduler() throws SchedulerException {
		// Fails with IllegalArgumentException when the starter has no scheduler, before resumeAll
		// is reached.
		Assert.notNull(scheduleStarter.getScheduler(), "Scheduler cannot be null");

		scheduleStarter.getScheduler().resumeAll();
	}

	public void stopScheduler() throws SchedulerException {
		Assert.notNull(scheduleStarter.getScheduler(), "Scheduler cannot be null");

		scheduleStarter.getScheduler().pauseAll();
	}

	public void setupDocumentAccessLogPurger() throws SchedulerException {
		//purging's disabled if Document.AccessLogExpiration <= 0
		if (Config.getDocumentAccessLogExpiration() <= 0) {
			return;
		}

		// A period of 86400 seconds with a first run 300 seconds after setup.
		final long periodInSeconds = TimeUnit.DAYS.toSeconds(1); //once a day
		final long delay = TimeUnit.MINUTES.toSeconds(5); //5 minutes

		scheduleStarter.setupPeriodicalJob(DocumentAccessLogPurger.class, delay, periodInSeconds, false);
	}

	public void setupUserSessionHistoryPurger() throws SchedulerException {
		//purging's disabled if User.SessionHistoryExpiration <= 0
		if (Config.getUserSessionHistoryExpiration() <= 0) {
			return;
		}

		final long delay = TimeUnit.MINUTES.toSeconds(5); //5 minutes
		final long periodInSeconds = TimeUnit.DAYS.toSeconds(1); //once a day

		scheduleStarter.setupPeriodicalJob(UserSessionHistoryPurger.class, delay, periodInSeconds, false);
	}

	public void setupBackgroundIndexingTimerTask() throws SchedulerException {
		final SearchConfiguration searchConfig = Config.getSearchConfig();
		// Delay and period go to the scheduler exactly as the search configuration returns them.
		final long delay = searchConfig.getSearchBackgroundProcessingDelay();
		final long periodInSeconds = searchConfig.getSearchBackgroundProcessingPeriod();
		scheduleStarter.setupPeriodicalJob(Indexer.class, delay, periodInSeconds, false);
	}

	public void setupBackgroundSystemInformationLogProcessing() throws SchedulerException {
		// first run one minute after the next midnight, then daily
		final Date startAt = DateTime.now().withTimeAtStartOfDay().plusDays(1).plusMinutes(1).toDate();
		final long periodInSeconds = TimeUnit.DAYS.toSeconds(1);

		// The first run is fixed to a wall-clock time with a delay of 0; started at 14:30, it
		// first runs at 00:01 the next day, then every 86400 seconds.
		scheduleStarter.setupPeriodicalJob(BackgroundSystemInformationLogger.class, startAt, 0, periodInSeconds, false);
	}

	public void setupAuditTrailRemoveProcessing() throws SchedulerException {
		final long periodInSeconds = TimeUnit.DAYS.toSeconds(1);

		// This overload takes only a period; no start time or delay is given here.
		scheduleStarter.setupPeriodicalJob(AuditTrailCleanerTask.class, periodInSeconds, false);
	}

	public void setupRPECheckerProcessing() throws SchedulerException {
		// The configured value is passed directly as the job's period.
		final long periodInSeconds = RpeConfig.getCheckerjobTimeInSec();

		scheduleStarter.setupPeriodicalJob(RPEReportCheckerJob.class, periodInSeconds, false);
	}

	public void setupBackgroundBuildProcessing(final boolean runNow) throws SchedulerException {
		// Start time, delay and period all come from Config, and ScheduleStarter decides how the
		// start time and delay combine.
		final Date startAt = Config.getStartBackgroundProcessingAt();
		final long delay = Config.getBackgroundProcessingDelay();
		final long periodInSeconds = Config.getBackgroundProcessingPeriod();
		scheduleStarter.setupPeriodicalJob(BackgroundBuildTimerTask.class, startAt, delay, periodInSeconds, runNow);
	}

	public void setupBackgroundInboxProcessing(final boolean runNow) throws SchedulerException {
		//Create timer task based on how often the inbox can run
		final long periodInSeconds = Config.getInboxProcessingPeriod();
		scheduleStarter.setupPeriodicalJob(BackgroundInboxTimerTask.class, periodInSeconds, runNow);
	}

}
