/*
 * Manages builds: it reads builds and their logs through the DAOs, runs a build at once through
 * the Ant builder, and keeps Quartz triggers in the default scheduler in line with each build's
 * settings. Create, update and delete all go through an anonymous BuildChanger subclass that
 * differs only in how it persists. That subclass processes the wiki description, saves the build,
 * updates the search index and then re-runs setupSchedule. Every collaborator is injected by
 * setter into the one shared instance and must be set before these methods are called.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.servlet.build.AntBuilder;
import com.oblavel.codebeamer.servlet.build.BackgroundBuildTimerTask;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class BuildManager extends AbstractEntityManagerImpl implements LicenseAware {
	private static final Logger log = Logger.getLogger(BuildManager.class);

	/**
	 * Eager singleton; the constructor sets no collaborators, so each one stays null until its
	 * setter runs.
	 */
	private static BuildManager instance = new BuildManager();

	private AntBuilder antBuilder;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private Indexer indexer;
	private BuildDao buildDao;
	private BuildLogDao buildLogDao;
	/**
	 * When null, create skips the module check entirely.
	 */
	private LicenseCode licenseCode;

	protected BuildManager() {
		super();
	}

	public static BuildManager getInstance() {
		return instance;
	}

	public BuildDto findById(UserDto user, Integer buildId) {
		return buildDao.findById(buildId);
	}

	public List findByProjectId(UserDto user, Integer projectId) {
		return buildDao.findByProjectId(projectId);
	}

	public List findRecentByProjectId(UserDto user, Integer projectId, int max) {
		return buildLogDao.findRecentByProjectId(projectId, max);
	}

	public List findBuildLogsByBuild(UserDto user, Integer buildId, long startTime)  {
		return buildLogDao.findRecentByBuild(buildId, startTime);
	}

	/**
	 * Schedules a one-shot build after the build's commit delay, or moves an already scheduled one.
	 * Returns the next fire time, or -1 if the build does not exist.
	 */
	synchronized public long scheduleAsyncBuild(UserDto user, Integer buildId, ServletContext servletContext) throws SchedulerException {
		BuildDto build = findById(user, buildId);

		// A missing build returns before the scheduler is touched, so no job or trigger is created
		// for it.
		if (build == null) {
			return -1;
		}

		Integer delayAfterCommit = build.getDelayAfterCommit();
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		String jobName = BackgroundBuildTimerTask.getBuildJobName(buildId);
		JobDetail jobDetail = getJobDetail(scheduler, jobName, servletContext, buildId);
		// The "-commit" suffix keeps this one-shot trigger apart from the periodical trigger that
		// setupSchedule names without a suffix; both fire the same job.
		String triggerName = BackgroundBuildTimerTask.getBuildTriggerName(buildId) + "-commit";
		// The delay is in seconds; no delay starts at once. For example, a delay of 30 gives a start
		// time of now plus 30000 ms.
		Date startTime = new Date(System.currentTimeMillis() + 1000L * (delayAfterCommit != null ? delayAfterCommit.intValue() : 0));
		Trigger trigger = scheduler.getTrigger(triggerName, Scheduler.DEFAULT_GROUP);
		// If a commit trigger is still pending, its start is moved to now plus the delay rather
		// than adding a second trigger. With a delay of 30, commits at t=0 and t=20 give one build
		// at t=50.
		if (trigger == null) {
			log.info("Scheduling one-shot job <" + jobDetail.getName() + ">");
			trigger = new SimpleTrigger(triggerName, Scheduler.DEFAULT_GROUP, startTime);
			trigger.setJobName(jobDetail.getName());
			trigger.setJobGroup(jobDetail.getGroup());
	
			Date nextFireTime = scheduler.scheduleJob(trigger);
			log.info("Job <" + jobDetail.getName() + "> scheduled at " + nextFireTime);
		} else {
			log.info("Rescheduling one-shot job <" + jobDetail.getName() + ">");
			Date oldStartTime = trigger.getStartTime();
			trigger.setStartTime(startTime);
			Date nextFireTime = scheduler.rescheduleJob(triggerName, Scheduler.DEFAULT_GROUP, trigger);
			log.info("One-shot job <" + jobDetail.getName() + "> rescheduled at " + nextFireTime + " (was at " + oldStartTime + ")");
		}
		
		logSchedulerState(scheduler);

		// The next fire time in epoch milliseconds, read from the trigger that was just scheduled
		// or rescheduled.
		return trigger.getNextFireTime().getTime();
	}

	public BuildLogDto executeSyncBuild(UserDto user, Integer buildId, ServletContext servletContext, HttpServletRequest request,
			HttpServletResponse response, PrintStream out) {
		// Returns null both when the build does not exist and when the Ant build throws
		// IOException, which is only logged.
		BuildDto build = findById(user, buildId);
		
		if (build != null) {
			try {
				return antBuilder.build(servletContext, request, response, out, build, user, Calendar.getInstance());
			} catch (IOException ex) {
				log.error(ex.toString(), ex);
			}
		}
		
		return null;
	}

	/**
	 * Sets up or removes the periodical schedule of the build.
	 * Returns the next fire time, or 0 if the build is not scheduled.
	 */
	synchronized public long setupSchedule(BuildDto build, boolean deleted, ServletContext servletContext) throws SchedulerException {
		Integer buildId = build.getId();
		// Only Boolean.TRUE enables the schedule; null or false unschedules it.
		boolean enabled = Boolean.TRUE.equals(build.getStatus());
		String serverRun = build.getServerRun();
		// The interval is stored in seconds. For example, 3600 becomes 3600000 ms, and null
		// becomes 0, which unschedules.
		long buildInterval = build.getBuildInterval() != null ? build.getBuildInterval().longValue() * 1000L : 0L;

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

		String triggerName = BackgroundBuildTimerTask.getBuildTriggerName(buildId);
		// A periodical trigger exists only for a build that is not deleted, is enabled, has a
		// server-run flag other than "Y" and has a positive interval.
		if (!deleted && enabled && !"Y".equals(serverRun) && buildInterval > 0) {
			String jobName = BackgroundBuildTimerTask.getBuildJobName(buildId);
			JobDetail jobDetail = getJobDetail(scheduler, jobName, servletContext, buildId);

			// The first periodical run comes one full interval from now, not at once.
			Date startTime = new Date(System.currentTimeMillis() + buildInterval);

			SimpleTrigger trigger = (SimpleTrigger) scheduler.getTrigger(triggerName, Scheduler.DEFAULT_GROUP);
			if (trigger == null) {
				log.info("Scheduling periodical job <" + jobDetail.getName() + ">");
				// A null end time with REPEAT_INDEFINITELY repeats until the trigger is
				// unscheduled.
				trigger = new SimpleTrigger(triggerName, Scheduler.DEFAULT_GROUP, startTime, null, SimpleTrigger.REPEAT_INDEFINITELY, buildInterval);
				trigger.setJobName(jobDetail.getName());
				trigger.setJobGroup(jobDetail.getGroup());
		
				Date nextFireTime = scheduler.scheduleJob(trigger);
				log.info("Periodical job <" + jobDetail.getName() + "> scheduled at " + nextFireTime);
			} else {
				long oldRepeatInterval = trigger.getRepeatInterval();
				// Saving a build without changing its interval leaves the trigger alone, so the
				// next run is not pushed back.
				if (buildInterval == oldRepeatInterval) {
					log.info("Not modifying trigger of periodical job <" + jobDetail.getName() + "> as repeat interval is unmodified");
				} else {
					log.info("Rescheduling periodical job <" + jobDetail.getName() + ">");
					Date oldStartTime = trigger.getStartTime();
					// A changed interval also restarts the period from now: a new interval of 600
					// s moves the next run to now plus 600000 ms.
					trigger.setStartTime(startTime);
					trigger.setRepeatInterval(buildInterval);
					Date nextFireTime = scheduler.rescheduleJob(triggerName, Scheduler.DEFAULT_GROUP, trigger);
					log.info("Periodical job <" + jobDetail.getName() + "> rescheduled at " + nextFireTime + " (was at " + oldStartTime + ")");
				}
			}
			
			logSchedulerState(scheduler);
			
			return trigger.getNextFireTime().getTime();
		} else {
			// Only the trigger is removed. The durable job stays registered, so a later call can
			// attach a new trigger to it.
			scheduler.unscheduleJob(triggerName, Scheduler.DEFAULT_GROUP);
		}

		// Zero is returned when no periodical trigger is in place.
		return 0;
	}

	/**
	 * The job is created only when the scheduler has none under that name. Its data map, including
	 * the servlet context, is filled only at creation, so a later call with a different context
	 * does not change it.
	 */
	private JobDetail getJobDetail(Scheduler scheduler, String jobName, ServletContext servletContext, Integer buildId) throws SchedulerException {
		JobDetail jobDetail = scheduler.getJobDetail(jobName, Scheduler.DEFAULT_GROUP);
		if (jobDetail == null) {
			jobDetail = new JobDetail(jobName, Scheduler.DEFAULT_GROUP, BackgroundBuildTimerTask.class);
			// Durability lets the job stay stored while it has no trigger, for example after
			// unscheduling or between one-shot runs.
			jobDetail.setDurability(true);
			jobDetail.getJobDataMap().put("servletContext", servletContext);
			jobDetail.getJobDataMap().put("build_id", buildId);
			// false means an existing job with this name is not replaced.
			scheduler.addJob(jobDetail, false);
		}

		return jobDetail;
	}

	private void logSchedulerState(Scheduler scheduler) throws SchedulerException {
		String[] triggerNames = scheduler.getTriggerNames(Scheduler.DEFAULT_GROUP);
		String[] jobNames = scheduler.getJobNames(Scheduler.DEFAULT_GROUP);
		log.info(triggerNames.length + " triggers scheduled with " + jobNames.length + " jobs");
		// The per-trigger lines are written only when debug logging is on, although they are
		// logged at info level.
		if (log.isDebugEnabled()) {
			for (int i = 0; i < triggerNames.length; ++i) {
				Trigger triggerLogged = scheduler.getTrigger(triggerNames[i], Scheduler.DEFAULT_GROUP);
				log.info("Trigger <" + triggerLogged.getName() + "> is to execute job <" + triggerLogged.getJobName() + "> at " + triggerLogged.getNextFireTime());
			}
		}
	}

	/**
	 * A non-static inner class, so change uses the outer instance's wikiMarkupProcessor and
	 * indexer. A persist result of null signals deletion.
	 */
	private abstract class BuildChanger {
		private BuildManager buildManager;
		
		public BuildChanger(BuildManager buildManager) {
			this.buildManager = buildManager;
		}
		
		public BuildDto change(BuildDto build, HttpServletRequest request, UserDto user) {
			String descriptionFormat = build.getDescriptionFormat();
			String description = build.getDescription();
	
			// The wiki context is built from the unsaved build and reused for the processing both
			// before and after saving.
			CodeBeamerWikiContext context = new CodeBeamerWikiContext(request, build.getProject(), build, user);
	
			// The description is rewritten by the wiki processor before saving, so the stored text
			// is the processed form.
			if (wikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
				description = wikiMarkupProcessor.processBeforeSaving(request, description, context);
				build.setDescription(description);
			}
	
			BuildDto changedbuild = persist(build);
	
			// Post-save processing runs only when persist returned a build, so it is skipped on
			// delete.
			if (changedbuild != null && wikiMarkupProcessor.isWikiFormat(changedbuild.getDescriptionFormat())) {
				wikiMarkupProcessor.processAfterSaving(request, changedbuild.getDescription(), context);
			}
			
			boolean deleted = changedbuild == null;
			if (deleted) {
				// A deleted build is removed from the index. Otherwise the whole build type is
				// re-indexed.
				indexer.delete(build);
			} else {
				indexer.indexArtifacts(build.getClass());
			}
	
			ServletContext servletContext = null;
			// With no request or session, the context is null; it reaches the scheduler only if a
			// new job has to be created.
			if (request != null && request.getSession() != null) {
				servletContext = request.getSession().getServletContext();
			}
			try {
				// On delete, changedbuild is null, so the original build is passed to identify the
				// trigger to remove.
				buildManager.setupSchedule(deleted ? build : changedbuild, deleted, servletContext);
			} catch (SchedulerException ex) {
				// A scheduler failure is only logged. The saved change is kept and the caller gets
				// no error.
				log.error("Failed to schedule the build", ex);
			}
		
			// This returns the caller's build object, not the result of persist; create reads the
			// id from it.
			return build;
		}

		protected abstract BuildDto persist(BuildDto build); 
	}

	public int create(BuildDto build, HttpServletRequest request, UserDto user) {
		// A null licenseCode skips this check. When the module is not enabled, nothing is
		// persisted and 0 is returned.
		if (licenseCode != null && !licenseCode.isEnabled("builds")) {
			log.error("Module 'Builds' is not enabled in " + licenseCode.getType());
			return 0;
		}

		BuildChanger buildChanger = new BuildChanger(this) {
			protected BuildDto persist(BuildDto _build) {
				buildDao.create(_build);
				return _build;
			}
		};

		build = buildChanger.change(build, request, user);
		
		return build.getId();
	}

	public void update(BuildDto build, HttpServletRequest request, UserDto user) {
		BuildChanger buildChanger = new BuildChanger(this) {
			protected BuildDto persist(BuildDto _build) {
				buildDao.update(_build);
				return _build;
			}
		};
		
		build = buildChanger.change(build, request, user);
	}

	public void delete(BuildDto build, HttpServletRequest request, UserDto user) {
		BuildChanger buildChanger = new BuildChanger(this) {
			protected BuildDto persist(BuildDto _build) {
				buildDao.delete(_build.getId());
				return null;
			}
		};
		
		build = buildChanger.change(build, request, user);
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setBuildDao(BuildDao buildDao) {
		this.buildDao = buildDao;
	}

	public void setBuildLogDao(BuildLogDao buildLogDao) {
		this.buildLogDao = buildLogDao;
	}
	
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	public void setAntBuilder(AntBuilder antBuilder) { this.antBuilder = antBuilder; }

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) { this.wikiMarkupProcessor = wikiMarkupProcessor; }
}
