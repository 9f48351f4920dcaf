package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.StatefulJob;

/**
 * A scheduled job creating the daily project statistics.
 *
 */
public class BackgroundBuildTimerTask implements StatefulJob {

	private final static Logger log = Logger.getLogger(BackgroundBuildTimerTask.class);

	private static final String TRIGGER_NAME_PREFIX = BackgroundBuildTimerTask.class.getName() + "-trigger";
	private static final String JOB_NAME_PREFIX = BackgroundBuildTimerTask.class.getName() + "-job";
	public static final String JOBDATA_PARAM_BUILD_ID = "build_id";

	/**
	 * Every Throwable is caught and logged, so a failing run never reaches the Quartz scheduler.
	 */
	@Override
	public void execute(JobExecutionContext context) {
		try {
			JobDataMap jobDataMap = context.getMergedJobDataMap();
			Object buildId = jobDataMap.get(JOBDATA_PARAM_BUILD_ID);
			// Only a job without a build ID produces statistics; a job carrying a build ID just
			// logs a warning.
			if (buildId == null) {
				createDailyProjectStatistics();
			} else {
				log.warn("execute(build_id=" + buildId + ") disabled since CB-5.7");
			}
		} catch (Throwable ex) {
			log.error("Error during processing: " + ex, ex);
		}
	}

	private void createDailyProjectStatistics() {
		StopWatch statisticsWatch = new StopWatch();
		statisticsWatch.start();

		log.info("Start building daily project statistics");

		// A statistics failure is logged here, so the elapsed time below is still reported.
		try {
			ProjectManager.getInstance().createDailyProjectStatistics();
		} catch (Throwable ex) {
			log.error("Creating daily project statistics failed", ex);
		}

		statisticsWatch.stop();
		log.info("Finished daily project statistics, elapsed time: " + statisticsWatch);
	}

	/**
	 * Returns the trigger name for a build.
	 * @param build				build information
	 *
	 * @return the trigger name of the build
	 */
	public static String getBuildTriggerName(BuildDto build) {
		// Without a build the bare prefix is returned; with a build whose ID is 42 the name ends
		// in "-trigger-build-42".
		String triggerName = TRIGGER_NAME_PREFIX;

		if (build != null) {
			triggerName += "-build-" + build.getId();
		}

		return triggerName;
	}

	/**
	 * @param build				build information
	 *
	 * @return the job name of the build
	 */
	public static String getBuildJobName(BuildDto build) {
		// Same pattern as the trigger name, for example a name ending in "-job-build-42" for build
		// 42.
		String jobName = JOB_NAME_PREFIX;

		if (build != null) {
			jobName += "-build-" + build.getId();
		}

		return jobName;
	}

	/**
	 * Get the next scheduled execution time of this job.
	 * @param request the current request
	 * @throws SchedulerException If there is a trouble getting the Scheduler
	 * @return the next execution time
	 */
	public static Date getNextScheduledNightlyBuildExecutionTime(final HttpServletRequest request) throws SchedulerException {
		// The schedule is looked up by this job class, not by a per-build job name.
		return (new ScheduleStarter(request)).getNextScheduleTime(BackgroundBuildTimerTask.class);
	}

}
