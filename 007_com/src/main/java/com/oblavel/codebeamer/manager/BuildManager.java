package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.servlet.build.AntBuilder;
import com.oblavel.codebeamer.servlet.build.BackgroundBuildTimerTask;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.springframework.web.context.ServletContextAware;

/**
 * The manager for the builds.
 *
 */
@Deprecated
public class BuildManager extends AbstractEntityManagerImpl implements ServletContextAware {
	/** The logger. */
	private static final Logger log = Logger.getLogger(BuildManager.class);
	
	/** The reference to the singleton instance */
	private static final BuildManager instance = new BuildManager();

	/** The ant builder */
	private AntBuilder antBuilder;
	
	/** The repository manager */
	private ScmRepositoryManager scmRepositoryManager;
	
	/** The application's servlet context */
	private ServletContext servletContext;

	private BuildDao buildDao;
	private BuildLogDao buildLogDao;


	/**
	 * Constructor of the singleton instance
	 */
	protected BuildManager() {
		super();
	}
	
	/**
	 * The method to get the singleton instance of the manager.
	 * @return the getInstance info.
	 */
	public static BuildManager getInstance() {
		return instance;
	}
	
	/**
	 * Finds the build by its identifier.
	 * 
	 * @param buildId the build identifier.
	 * @return the found build object or <code>null</code> if nothing found.
	 */
	public BuildDto findById(UserDto user, Integer buildId) {
		return buildDao.findById(user, buildId);
	}
	
	/**
	 * Find the builds, belonging to a repository
	 *  
	 * @param repositoryId the repository id
	 * @return the builds from the specified repository
	 */
	public List<BuildDto> findByRepositoryId(UserDto user, Integer repositoryId) {
		return buildDao.findByRepositoryId(user, repositoryId);
	}
	
	/**
	 * Find the 'max' most recent build jobs, belonging to a repository
	 *  
	 * @param repositoryId the repository id
	 * @param max maximum number of results to load.
	 * @return the build logs from the specified repository
	 */
	public List<BuildLogDto> findRecentByRepositoryId(UserDto user, Integer repositoryId, int max) {
		return buildLogDao.findRecentByRepositoryId(user, repositoryId, max);
	}

	/**
	 * Find all build jobs, belonging to a build starting from a reference.
	 *  
	 * @param buildId the build id
	 * @param startTime starting time to filter build logs
	 * @return the build logs for the specified build
	 */
	public List<BuildLogDto> findBuildLogsByBuild(UserDto user, Integer buildId, long startTime) {
		return buildLogDao.findRecentByBuild(user, buildId, startTime);
	}

	/**
	 * Schedule an asyncronous build.
	 * If there is already a build scheduled, postpone it.
	 * 
	 * @param buildId the build id
	 * @return time of the next incarnation for the build.
	 * @throws SchedulerException if the scheduling fails
	 */
	public synchronized long scheduleAsyncBuild(UserDto user, Integer buildId) throws SchedulerException  {
		BuildDto build = findById(user, buildId);
		// A missing build is reported as -1 rather than a time, so callers must check the result
		// before treating it as a timestamp.
		if (build == null) {
			// the build does not exist
			return -1;
		}
		
		Integer delayAfterCommit = build.getDelayAfterCommit();

		String jobName = BackgroundBuildTimerTask.getBuildJobName(build);
		JobDetail jobDetail = getJobDetail(jobName, buildId);
		
		// rescheduling the previously scheduled trigger, or scheduling a new one
		String triggerName = BackgroundBuildTimerTask.getBuildTriggerName(build) + "-commit";
		// A build with no delay set starts without delay; the value is in seconds, e.g. 30 gives
		// a start 30000 ms from now.
		Date startTime = new Date(System.currentTimeMillis() + 1000L * (delayAfterCommit != null ? delayAfterCommit.intValue() : 0));
	
		Trigger trigger = getScheduler().getTrigger(triggerName, Scheduler.DEFAULT_GROUP);
		if (trigger == null) {
			log.info("Scheduling one-shot job <" + jobDetail.getName() + ">");
			trigger = new SimpleTrigger(triggerName, Scheduler.DEFAULT_GROUP, startTime);
			trigger.setJobName(jobDetail.getName());
			trigger.setJobGroup(jobDetail.getGroup());
			Date nextFireTime = getScheduler().scheduleJob(trigger);
			log.info("Job <" + jobDetail.getName() + "> scheduled at " + nextFireTime);
			
		} else {
			log.info("Rescheduling one-shot job <" + jobDetail.getName() + ">");
			Date oldStartTime = trigger.getStartTime();
			trigger.setStartTime(startTime);
			// Moving the start time of the existing trigger means repeated calls keep pushing the
			// build later: each call restarts the full delay from the current time.
			Date nextFireTime = getScheduler().rescheduleJob(triggerName, Scheduler.DEFAULT_GROUP, trigger);
			log.info("One-shot job <" + jobDetail.getName() + "> rescheduled at " + nextFireTime + " (was at " + oldStartTime + ")");
		}
		logSchedulerState();

		// The fire time is read from the trigger object held here, which rescheduleJob was given
		// with the new start time, so it reflects the latest schedule.
		return trigger.getNextFireTime().getTime();
	}
	
	/**
	 * Performs a synchronous build by executing ant.
	 * 
	 * @param user the user, performing the build
	 * @param buildId the build identifier
	 * @param request the current request
	 * @param response the current response
	 * @param out the output writer to write the build log to
	 * @return the build log object
	 */
	public BuildLogDto executeSyncBuild(UserDto user, Integer buildId, HttpServletRequest request, HttpServletResponse response, PrintStream out) {
		// A build that is not found, or an IO failure during the ant run, gives null rather than
		// an exception.
		BuildDto build = findById(user, buildId);
		if (build != null) {
			try {
				BuildLogDto buildLog = antBuilder.build(servletContext, request, response, out, build, user, Calendar.getInstance());
				buildLogDao.create(buildLog);
				return buildLog;
			} catch (IOException ex) {
				log.error(ex.toString(), ex);
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Setting up the scheduling, based on the esiting build definition.
	 * Create a periodic job, butm if the build is server run or disabled, remove the job.
	 * The job reaches the quartz scheduler obtained through the ScheduleStarter.
	 * 
	 * @param build the build the schedule is built based on
	 * @param deleted whether the build is to be rescheduled (removed) after the change
	 * @return time of the next execution, or 0 if the schedule was removed
	 * @throws SchedulerException if something goes wrong with scheduling
	 */
	synchronized long setupSchedule(final BuildDto build, final boolean deleted) throws SchedulerException {
		// getting the configuration data out of the build object
		Integer buildId = build.getId();
		boolean enabled = Boolean.TRUE.equals(build.getStatus());
		String serverRun = build.getServerRun();
		// The interval is stored in seconds and converted to milliseconds, e.g. 3600 becomes
		// 3600000; a null interval counts as 0 and so means no periodic schedule.
		long buildInterval = build.getBuildInterval() != null ? build.getBuildInterval().longValue() * 1000 : 0; // given in seconds.
		
		
		String triggerName = BackgroundBuildTimerTask.getBuildTriggerName(build);
		
		// A periodic trigger exists only when all four conditions hold; any other state falls
		// through to the removal branch, so disabling a build or setting the interval to zero
		// drops its schedule.
		if (!deleted && enabled && !"Y".equals(serverRun) && buildInterval > 0) {
			// if the build is enabled, non-server-run, and the inteval is specified, create a periodic job.
			String jobName = BackgroundBuildTimerTask.getBuildJobName(build);
	
			JobDetail jobDetail = getJobDetail(jobName, buildId);
			
			// if the trigger exists already
			Date startTime = new Date(System.currentTimeMillis() + buildInterval);
			// The cast assumes any trigger under this name is a SimpleTrigger, which holds as long
			// as only this class creates triggers with that name.
			SimpleTrigger trigger  = (SimpleTrigger)getScheduler().getTrigger(triggerName, Scheduler.DEFAULT_GROUP);
			if (trigger == null) {
				log.info("Scheduling periodical job <" + jobDetail.getName() + ">");
				// A null end time with REPEAT_INDEFINITELY makes the trigger repeat until it is
				// removed; the first firing is one interval from now, not immediately.
				trigger = new SimpleTrigger(triggerName, Scheduler.DEFAULT_GROUP, startTime, null, SimpleTrigger.REPEAT_INDEFINITELY, buildInterval);
				trigger.setJobName(jobDetail.getName());
				trigger.setJobGroup(jobDetail.getGroup());
				Date nextFireTime = getScheduler().scheduleJob(trigger);
				log.info("Periodical job <" + jobDetail.getName() + "> scheduled at " + nextFireTime);
			} else {
				long oldRepeatInterval = trigger.getRepeatInterval();
				// Only a changed interval reschedules; an unchanged interval leaves the current
				// next fire time alone, so saving a build again does not restart its countdown.
				if (buildInterval == oldRepeatInterval) {
					// do not reschedule if it does not changed 
					log.info("Not modifying trigger of periodical job <" + jobDetail.getName() + "> as repeat interval is unmodified");
				} else {
					log.info("Rescheduling periodical job <" + jobDetail.getName() + ">");
					Date oldStartTime = trigger.getStartTime();
					trigger.setStartTime(startTime);
					trigger.setRepeatInterval(buildInterval);
					Date nextFireTime = getScheduler().rescheduleJob(triggerName, Scheduler.DEFAULT_GROUP, trigger);
					log.info("Periodical job <" + jobDetail.getName() + "> rescheduled at " + nextFireTime + " (was at " + oldStartTime + ")");	
				}
			}
	        logSchedulerState();
	        
			return trigger.getNextFireTime().getTime();
		} else {
			 /// we need to remove the trigger anyway as it still exists, although it is not needed anymore
			getScheduler().unscheduleJob(triggerName, Scheduler.DEFAULT_GROUP);
			return 0;
		}
	}
	
	/**
	 * This method creates schedules for the jobs of the builds. It is to
	 * be executed at application startup time.
	 * 
	 * @throws SchedulerException if something goes wrong with quartz
	 */
	public void scheduleBuildJobs() throws SchedulerException {
		// The map starts empty, so the loop below does nothing until it is filled with the builds
		// per repository.
		Map<ScmRepositoryDto, List<BuildDto>> buildsPerRepository = Collections.emptyMap();
		if (buildsPerRepository != null && buildsPerRepository.size() > 0) {
			for (Map.Entry<ScmRepositoryDto, List<BuildDto>> repository : buildsPerRepository.entrySet()) {
				List<BuildDto> builds = repository.getValue();
				if (builds != null && builds.size() > 0) {
					for (BuildDto build : builds) {
						setupSchedule(build, false);
					}
				}
			}
		}
	}

	/**
	 * Retrieve the job detail for the specified name. It create a new one, if needed.
	 * 
	 * @param jobName the name of the job detail
	 * @param buildId the id of the build the job detail is to be scheduled for
	 * @throws SchedulerException
	 */
	private JobDetail getJobDetail(String jobName, Integer buildId) throws SchedulerException {
		JobDetail jobDetail = getScheduler().getJobDetail(jobName, Scheduler.DEFAULT_GROUP);
		if (jobDetail == null) {
			jobDetail = new JobDetail(jobName, Scheduler.DEFAULT_GROUP, BackgroundBuildTimerTask.class);
			// The job is durable so it stays stored with the scheduler after its triggers are
			// removed, and the one-shot and periodic triggers can share it.
			jobDetail.setDurability(true);
			
			JobDataMap data = jobDetail.getJobDataMap();
			// The job reads its build from this entry; because it is only set when the job is
			// first created, an existing job keeps the id it was created with.
			data.put("build_id", buildId);
			
			// Adding with replace set to false means an existing job of the same name is kept
			// rather than overwritten.
			getScheduler().addJob(jobDetail, false);
		}
		return jobDetail;
	}

	/**
	 * Logging the current state of the scheduler
	 */
	private void logSchedulerState() throws SchedulerException {
		String[] triggerNames = getScheduler().getTriggerNames(Scheduler.DEFAULT_GROUP);
		String[] jobNames = getScheduler().getJobNames(Scheduler.DEFAULT_GROUP);
		log.info(triggerNames.length + " triggers scheduled with " + jobNames.length + " jobs");
		// Per-trigger details cost one lookup each, so they are only gathered when debug logging
		// is on, though they are written at info level.
		if (log.isDebugEnabled()) {
			for (int i = 0; i < triggerNames.length; ++i) {
				Trigger triggerLogged = getScheduler().getTrigger(triggerNames[i], Scheduler.DEFAULT_GROUP);
				log.info("Trigger <" + triggerLogged.getName() + "> is to execute job <" + triggerLogged.getJobName() + "> at " + triggerLogged.getNextFireTime());
			}
		}
	}

	/**
	 * Inner worker class. It is a template-like class to make the changes on the build.
	 */
	private abstract class BuildChanger {
		/** The build manager */
		private BuildManager buildManager;
		
		/**
		 * The constructor.
		 * @param buildManager the build mmanager
		 */
		public BuildChanger(BuildManager buildManager) {
			this.buildManager = buildManager;
		}
		
		/**
		 * The template-like method that performs the actual change.
		 * It also creates/removes the schedules for the build.
		 * 
		 * @param build the build to alter
		 * @param request the current request
		 * @param user the user, performing the action
		 * @return the changed build
		 */
		public BuildDto change(BuildDto build, HttpServletRequest request, UserDto user) {
			String descriptionFormat = build.getDescriptionFormat();
			String description = build.getDescription();
			
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, build.getProject(), build, user); 
			
			// Wiki descriptions are processed before persisting so the stored text is the
			// processed form; the after-saving step runs only when a build came back from persist.
			if (WikiMarkupProcessor.isWikiFormat(descriptionFormat)) {
				description = wikiMarkupProcessor.processBeforeSaving(request, description, wikiContext);
				build.setDescription(description);
			}
			
			BuildDto changedbuild = persist(build);
			
			if (changedbuild != null && WikiMarkupProcessor.isWikiFormat(changedbuild.getDescriptionFormat())) {
				wikiMarkupProcessor.processAfterSaving(request, 80, changedbuild.getDescription(), wikiContext);
			}

			// A null from persist is the signal for a delete; create and update return the build
			// itself, so only the delete path reaches the index removal and schedule removal.
			boolean deleted = changedbuild == null;
			
			if (deleted)
				indexer.delete(build);
			
			// finally schedule the build
			try {
				// For a delete the original build is passed, since it still holds the id and
				// trigger name needed to unschedule.
				buildManager.setupSchedule(deleted ? build : changedbuild, deleted);
			} catch (SchedulerException ex) {
				log.error("Failed to schedule the build", ex);
			}
			
			return build;
		}
		
		/**
		 * Persists the build. This method is different for create, update and delete, and 
		 * this, abstract method takes care for it.
		 *
		 * @param build the build to persist
		 * @return the persisted build
		 */
		protected abstract BuildDto persist(BuildDto build);
	}
	
	/**
	 * Creates a build with the specified data.
	 * 
	 * @param build the build to create
	 * @param request the current request
	 * @param user the user, performing the action
	 */
	public int create(BuildDto build, HttpServletRequest request, UserDto user) throws AccessRightsException {
		// Creating, updating and deleting all require the repository admin permission, and the
		// check runs before any change or scheduling.
		if (!scmRepositoryManager.hasUserPermission(user, build.getRepository(), new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin})) {
			throw new AccessRightsException("User '" + user + "' does not have permission to create builds in repository " + build.getRepository());
		}
		
		BuildChanger buildChanger = new BuildChanger(this) {
			@Override
			protected BuildDto persist(BuildDto _build) {
				buildDao.create(_build);
				return _build;
			}
		};
		
		build = buildChanger.change(build, request, user);

		return build.getId();
	}
	
	/**
	 * Updates a build with the specified data.
	 * 
	 * @param build the build to update
	 * @param request the current request
	 * @param user the user, performing the action
	 */
	public void update(BuildDto build, HttpServletRequest request, UserDto user) throws AccessRightsException {
		if (!scmRepositoryManager.hasUserPermission(user, build.getRepository(), new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin})) {
			throw new AccessRightsException("User '" + user + "' does not have permission to update builds in repository " + build.getRepository());
		}
		
		BuildChanger buildChanger = new BuildChanger(this) {
			@Override
			protected BuildDto persist(BuildDto _build) {
				buildDao.update(_build);
				return _build;
			}
		};
		
		build = buildChanger.change(build, request, user);
	}
	
	/**
	 * Deletes the specified build.
	 * 
	 * @param build the build to delete
	 * @param request the current request
	 * @param user the user, performing the action
	 */
	public void delete(BuildDto build, HttpServletRequest request, UserDto user) throws AccessRightsException {
		if (!scmRepositoryManager.hasUserPermission(user, build.getRepository(), new EntityPermission[] {ScmRepositoryPermission.scm_repository_admin})) {
			throw new AccessRightsException("User '" + user + "' does not have permission to delete builds in repository " + build.getRepository());
		}
		
		BuildChanger buildChanger = new BuildChanger(this) {
			@Override
			protected BuildDto persist(BuildDto _build) {
				buildDao.delete(_build.getId());
				return null;
			}
		};
		
		build = buildChanger.change(build, request, user);
	}
	
	/**
	 * Retrieve the quartz scheduler instance.
	 * @return the scheduler instance
	 */
	private Scheduler getScheduler() {
		// A new ScheduleStarter is built on every call, so the servlet context must be set before
		// any scheduling method runs.
		return new ScheduleStarter(servletContext).getScheduler();
	}
	
	public void setAntBuilder(AntBuilder antBuilder) {
		this.antBuilder = antBuilder;
	}
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
	
	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public void setBuildDao(BuildDao buildDao) {
		this.buildDao = buildDao;
	}

	public void setBuildLogDao(BuildLogDao buildLogDao) {
		this.buildLogDao = buildLogDao;
	}
}
