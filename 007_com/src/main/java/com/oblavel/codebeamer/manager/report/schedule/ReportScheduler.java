/*
 * Runs saved report queries on cron schedules with Quartz and e-mails the rendered results. Each
 * persisted schedule row becomes a Quartz job whose data map carries the query id, row id, JSON
 * job data and owner id. ReportScheduler loads rows at startup and creates, restarts, stops and
 * deletes jobs, keeping each row's status in step with Quartz. When a trigger fires, the nested
 * ReportJob marks the row IN_PROGRESS, runs the query once per recipient as that recipient, and
 * mails results that pass the threshold. It then marks the row WAITING, and any uncaught failure
 * stops the job; stop and delete find the Quartz job by recomputing its name from the row.
 */
package com.oblavel.codebeamer.manager.report.schedule;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.QueriesResult;
import com.oblavel.codebeamer.controller.importexport.MhtmlExporter;
import com.oblavel.codebeamer.event.util.EmailNotificationContext;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ObjectQuartzScheduleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto.Status;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.ui.view.table.QueriesColumnDecorator;
import com.oblavel.codebeamer.ui.view.table.QueryResultTrackerLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;
import com.oblavel.codebeamer.utils.scheduler.SchedulerFactory;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
public class ReportScheduler {
	private static final Logger logger = Logger.getLogger(ReportScheduler.class);

	/**
	 * One mapper is shared for writing job data in createUpdateJob and reading it back in
	 * ReportJob, so both sides use the same JSON mapping of ReportScheduleJobDataDto.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Every report job and trigger is registered under this Quartz group, and stopJobs deletes
	 * whatever is listed under it.
	 */
	private static final String GROUP_KEY = "report-group";

	@Autowired
	@Qualifier("reportQuartzScheduler")
	private Scheduler reportScheduler;

	@Autowired
	private ObjectQuartzScheduleDao objectQuartzScheduleDao;

	@Autowired
	private UserDao userDao;

	/**
	 * Read from configuration on every call, so getUsers picks up a changed limit on the next run
	 * without rescheduling.
	 */
	public static int getMaxUserPerJob() {
		return Config.getReportConfig().getMaxUserPerReportJob();
	}

	public void loadJobAtStartup() {
		try {
			// A null user means rows of all owners are loaded.
			List<ObjectQuartzScheduleDto> schedules = objectQuartzScheduleDao.findByType(EntityCache.ARTIFACT_TYPE, Integer.valueOf(29), null);
			if (schedules == null) {
				return;
			}

			for (ObjectQuartzScheduleDto currentSchedule : schedules) {
				UserDto owner = userDao.findById(currentSchedule.getUserId());
				// Stopped rows and rows with a missing or deactivated owner are not scheduled.
				// Only the owner case also goes through stopJob, so a stopped row with an active
				// owner is skipped untouched and stays STOPPED.
				if (isStoppedJob(currentSchedule) || !isExistingAndActiveUser(owner)) {
					if (null == owner || !owner.isActivated()) {
						stopJob(currentSchedule.getId());
					}

					continue;
				}

				// The per-row catch keeps one bad row, such as an invalid cron expression, from
				// blocking the others. The failing row is persisted as FAILED_TO_START.
				try {
					scheduleJob(currentSchedule);

					// WAITING is written only after scheduleJob succeeds, so a row never shows
					// WAITING when no Quartz job exists for it.
					currentSchedule.setStatus(Status.WAITING);
					objectQuartzScheduleDao.createOrUpdate(currentSchedule);

					logger.info("Starting report job:" + currentSchedule.getId() + " " + currentSchedule.getObjectId());
				} catch (Throwable e) {
					logger.error(e.getMessage(), e);

					currentSchedule.setStatus(Status.FAILED_TO_START);
					objectQuartzScheduleDao.createOrUpdate(currentSchedule);
				}
			}
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
		}

	}

	public void shutdown() throws SchedulerException {
		Assert.notNull(reportScheduler, "Scheduler cannot be null");

		reportScheduler.shutdown();
	}

	public void startJobs() {
		Assert.notNull(reportScheduler, "Scheduler cannot be null");

		loadJobAtStartup();
	}

	/**
	 * Only Quartz jobs are removed; persisted statuses are left unchanged. A later startJobs
	 * therefore reschedules every row that is not STOPPED and has an active owner.
	 */
	public void stopJobs() throws SchedulerException {
		Assert.notNull(reportScheduler, "Scheduler cannot be null");

		String[] jobs = reportScheduler.getJobNames(GROUP_KEY);
		for (String job : jobs) {
			reportScheduler.deleteJob(job, GROUP_KEY);
		}
	}

	private boolean isExistingAndActiveUser(UserDto owner) {
		return (null != owner) && owner.isActivated();
	}

	private boolean isStoppedJob(ObjectQuartzScheduleDto currentSchedule) {
		return Status.STOPPED.equals(currentSchedule.getStatusEnum());
	}

	private void scheduleJob(ObjectQuartzScheduleDto currentSchedule) throws ParseException, SchedulerException {
		// The CronTrigger constructor parses the expression and throws ParseException when it is
		// invalid. The trigger name is the job key plus "-trigger".
		CronTrigger trigger = new CronTrigger(getJobKey(currentSchedule) + "-trigger", GROUP_KEY, currentSchedule.getCron());

		// Apply the owner's timezone to the cron trigger
		UserDto user = userDao.findById(currentSchedule.getUserId());
		// Without an owner time zone, the trigger keeps Quartz's default, the JVM time zone.
		if (null != user.getTimeZone()) {
			trigger.setTimeZone(user.getTimeZone());
		}

		JobDetail job = new JobDetail(getJobName(currentSchedule), GROUP_KEY, ReportJob.class);
		// These entries are the only link from a firing back to its row. ReportJob reads them by
		// the same keys and treats any non-Integer id as missing.
		job.getJobDataMap().put(ReportJob.QUERY_ID_ATTRIBUTE, currentSchedule.getObjectId());
		job.getJobDataMap().put(ReportJob.JOB_ID_ATTRIBUTE, currentSchedule.getId());
		job.getJobDataMap().put(ReportJob.JOB_DATA_ATTRIBUTE, currentSchedule.getData());
		job.getJobDataMap().put(ReportJob.JOB_OWNER_ATTRIBUTE, currentSchedule.getUserId());

		// Quartz rejects a job whose name already exists in the group. Rescheduling an existing
		// row therefore deletes the old job first, as createUpdateJob does through stopJob.
		reportScheduler.scheduleJob(job, trigger);
	}

	/**
	 * Example: group 3, object 1000 and user 7 give "3-1000-7". The job is then "3-1000-7-job" and
	 * the trigger "3-1000-7-trigger".
	 */
	public String getJobKey(ObjectQuartzScheduleDto job) {
		return job.getGroupId() + "-" + job.getObjectId() + "-" + job.getUserId();
	}

	public String getJobName(ObjectQuartzScheduleDto job) {
		return getJobKey(job) + "-job";
	}

	/**
	 * A non-null id before saving means an update. The row is saved as WAITING with the serialized
	 * job data. An existing row is unscheduled and marked STOPPED, then reloaded, set to WAITING
	 * and scheduled again. A new row is scheduled directly. On any scheduling failure the row is
	 * saved as FAILED_TO_START and the exception is rethrown. The returned row is a fresh read
	 * from the DAO.
	 */
	public ObjectQuartzScheduleDto createUpdateJob(ObjectQuartzScheduleDto job, ReportScheduleJobDataDto reportJobData) throws JsonProcessingException, ParseException, SchedulerException {
		boolean existing = (job.getId() != null);
		job.setData(jsonMapper.writeValueAsString(reportJobData));
		job.setStatus(Status.WAITING);

		objectQuartzScheduleDao.createOrUpdate(job);

		try {
			if (existing) {
				stopJob(job.getId());
				enableJob(job.getId());
			} else {
				scheduleJob(job);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			job.setStatus(Status.FAILED_TO_START);
			objectQuartzScheduleDao.createOrUpdate(job);
			throw e;
		}

		return objectQuartzScheduleDao.findById(job.getId());
	}

	/**
	 * The row is marked STOPPED even when the Quartz deletion throws, because that exception is
	 * only logged.
	 */
	public void stopJob(Integer jobId) {
		ObjectQuartzScheduleDto currentSchedule = objectQuartzScheduleDao.findById(jobId);
		try {
			reportScheduler.deleteJob(getJobName(currentSchedule), GROUP_KEY);
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
		currentSchedule.setStatus(Status.STOPPED);
		objectQuartzScheduleDao.createOrUpdate(currentSchedule);
	}

	/**
	 * WAITING is persisted before scheduling. If scheduleJob throws, the row stays WAITING unless
	 * the caller overwrites it, as createUpdateJob does.
	 */
	public void enableJob(Integer jobId) throws ParseException, SchedulerException {
		ObjectQuartzScheduleDto currentSchedule = objectQuartzScheduleDao.findById(jobId);
		currentSchedule.setStatus(Status.WAITING);
		objectQuartzScheduleDao.createOrUpdate(currentSchedule);
		scheduleJob(currentSchedule);
	}

	/**
	 * A Quartz deletion error is only logged, and the row is deleted regardless.
	 */
	public void deleteJob(Integer jobId) {
		ObjectQuartzScheduleDto currentSchedule = objectQuartzScheduleDao.findById(jobId);

		try {
			reportScheduler.deleteJob(getJobName(currentSchedule), GROUP_KEY);
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
		objectQuartzScheduleDao.delete(currentSchedule);
	}

	public List<ObjectQuartzScheduleDto> findJobsByUser(UserDto userDto) {
		return objectQuartzScheduleDao.findByType(EntityCache.ARTIFACT_TYPE, Integer.valueOf(29), userDto);
	}

	public List<ObjectQuartzScheduleDto> findJobsByReport(CbQLDto cbQL) {
		return objectQuartzScheduleDao.findByObjectId(cbQL.getId());
	}

	public static class ReportJob implements Job {

		public static final String QUERY_ID_ATTRIBUTE = "QUERY_ID_ATTRIBUTE";
		public static final String JOB_ID_ATTRIBUTE = "JOB_ID_ATTRIBUTE";
		public static final String JOB_DATA_ATTRIBUTE = "JOB_DATA_ATTRIBUTE";
		public static final String JOB_OWNER_ATTRIBUTE = "JOB_OWNER_ATTRIBUTE";
		/**
		 * This caps how many items each recipient's query fetches. The threshold check instead
		 * uses the full list size of the result.
		 */
		public static final int MAX_REPORT_ITEM_COUNT = 500;

		@Autowired
		private SchedulerFactory schedulerFactory;

		@Autowired
		private ArtifactDao artifactDao;

		@Autowired
		private CbQLManager cbQLManager;

		@Autowired
		private UserDao userDao;

		@Autowired
		private ReportScheduler reportScheduler;

		@Autowired
		private ApplicationContext applicationContext;

		@Autowired
		private DtoFieldRenderers trackerItemFieldRenderers;

		@Autowired
		private ObjectQuartzScheduleDao objectQuartzScheduleDao;

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {

			// Formats durations for the log, for example 12345 becomes "12,345".
			NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);

			JobDetail details = context.getJobDetail();

			Integer queryId = null;
			Integer jobId = null;
			Integer jobOwner = null;
			if ((details.getJobDataMap().get(QUERY_ID_ATTRIBUTE) != null) && details.getJobDataMap().get(QUERY_ID_ATTRIBUTE) instanceof Integer) {
				queryId = (Integer) details.getJobDataMap().get(QUERY_ID_ATTRIBUTE);
			}

			if ((details.getJobDataMap().get(JOB_ID_ATTRIBUTE) != null) && details.getJobDataMap().get(JOB_ID_ATTRIBUTE) instanceof Integer) {
				jobId = (Integer) details.getJobDataMap().get(JOB_ID_ATTRIBUTE);
			}

			if ((details.getJobDataMap().get(JOB_OWNER_ATTRIBUTE) != null) && details.getJobDataMap().get(JOB_OWNER_ATTRIBUTE) instanceof Integer) {
				jobOwner = (Integer) details.getJobDataMap().get(JOB_OWNER_ATTRIBUTE);
			}

			// The job data is the JSON written by createUpdateJob; a missing entry leaves it null
			// and leads to the stop branch below.
			String jobData = details.getJobDataMap().getString(JOB_DATA_ATTRIBUTE);

			if ((jobId != null) && (queryId != null)) {

				CbQLDto query = CbQLManager.narrow(artifactDao.findById(queryId));

				if ((query != null) && (jobData != null)) {
					logger.info("Report Job - Execute job - jobId:" + jobId);


					try {
						long startJob = System.currentTimeMillis();

						// updateState leaves a STOPPED row as it is, so a job stopped during a run
						// is not switched back to running.
						reportScheduler.updateState(jobId, Status.IN_PROGRESS);

						ReportScheduleJobDataDto reportJobData = jsonMapper.readValue(jobData, ReportScheduleJobDataDto.class);
						Collection<UserDto> users = getUsers(reportJobData);

						for (UserDto user : users) {
							logger.info("Report Job - Execute query - jobId:" + jobId + " queryId:" + queryId + " user:" + user.getId());

							long startQueryRun = System.currentTimeMillis();

							// A fresh mock request is created per recipient, with that recipient
							// as principal, so the query is evaluated as that user.
							MockHttpServletRequest request = ControllerUtils.createMockRequestWithSpringContext(applicationContext, schedulerFactory.getServletContext());
							request.setUserPrincipal(user);

							QueriesResult result = cbQLManager.runQuery(request, query.getQuery(), new CbQLManager.PagingParams(MAX_REPORT_ITEM_COUNT));

							// A null threshold sends to every recipient. With threshold 10, a full
							// size of 10 sends nothing and 11 sends. A failed send is only logged
							// as a warning, so the remaining recipients are still processed.
							if (reportJobData.getResultThreshold() == null || (reportJobData.getResultThreshold() != null && result.getTrackerItems().getFullListSize() > reportJobData.getResultThreshold())) {
								try {
									sendEmail(result, userDao.findById(jobOwner), user, jobId, queryId);
								} catch (Throwable t) {
									logger.warn(t.getMessage(), t);
								}
							} else {
								logger.info("Report Job - Query doesn't have enough result: " + result.getTrackerItems().getFullListSize() + " limit: " + reportJobData.getResultThreshold());
							}

							long endQueryRun = System.currentTimeMillis();
							logger.info("Report Job - Query has been executed - jobId:" + jobId + " queryId:" + queryId + " user:" + user.getId() + " execution time: " + nf.format((endQueryRun - startQueryRun)) + " ms");
						}

						// Because the row is IN_PROGRESS here, updateState also records lastRun.
						reportScheduler.updateState(jobId, Status.WAITING);

						logger.info("Report Job - Job has been executed - jobId:" + jobId + " execution time: " + nf.format(System.currentTimeMillis() - startJob) + " ms");
					} catch (Throwable e) {
						logger.error(e.getMessage(), e);
						stopJob(jobId);
					}
				} else {
					logger.warn("Missing query or jobData: " + queryId + " " + jobData);
					stopJob(jobId);
				}
			} else {
				logger.warn("Job id and query id are required: " + jobId + " - " + queryId);
				stopJob(jobId);
			}
		}

		/**
		 * Renders queryResult.jsp in a mock GET request as the recipient, using the recipient's
		 * locale and query layout. Relative URLs are rewritten to absolute ones. The owner then
		 * sends one mail to the recipient using the report subscription templates.
		 */
		private void sendEmail(QueriesResult result, UserDto sender, UserDto recipient, Integer jobId, Integer queryId) {
			CbQLDto cbQL = cbQLManager.findById(queryId);
			// Prepare request for the html generation
			MockHttpServletRequest request = ControllerUtils.createMockRequestWithSpringContext(applicationContext, schedulerFactory.getServletContext());
			request.setMethod(RequestMethod.GET.name());
			request.setUserPrincipal(recipient);
			request.setAttribute("pluginTableId", "trackerItems1");
			request.setAttribute("items", result.getTrackerItems());
			// The layout is chosen for the recipient, based on one tracker id resolved from the
			// query text.
			request.setAttribute("layoutList", cbQLManager.getQueryLayout(request, cbQL, recipient, recipient.getLocale(), cbQLManager.getOneTrackerId(request, cbQL.getQuery(), recipient)));
			request.setAttribute("columnDecorator", new QueriesColumnDecorator(recipient.getLocale(), cbQL.getFormatParsed()));
			request.setAttribute("decorator", new QueryResultTrackerLayoutDecorator(trackerItemFieldRenderers, result, null, request, false, false, false));
			request.setAttribute("errorMessage", result.getErrorMessage());
			request.setAttribute("browseTrackerMode", Boolean.FALSE);
			request.setAttribute("hideIconColumn", Boolean.TRUE);

			String queryResultHtml = ControllerUtils.renderJSP(request, "/queries/queryResult.jsp");
			queryResultHtml = postProcessEmailBody(queryResultHtml, request);
			String cbBaseUrl = Config.getCodeBeamerBaseUrl(true);
			Calendar cal = Calendar.getInstance();
			ObjectQuartzScheduleDto job = objectQuartzScheduleDao.findById(jobId);

			VelocityContext context = new VelocityContext();
			context.put("body", queryResultHtml);
			context.put("result", result);
			// Falls back to the report name when the schedule row can no longer be found.
			context.put("jobName", job == null ? cbQL.getName() : job.getName());
			context.put("reportName", cbQL.getName());
			context.put("cbBaseUrl", cbBaseUrl);
			context.put("reportUrl", cbBaseUrl + "/query/" + cbQL.getId());
			// Templates receive the current year as text.
			context.put("buildYear", String.valueOf(cal.get(Calendar.YEAR)));

			// The product entry is optional; if the LicenseCode bean cannot be used, the failure
			// is only logged and the template is rendered without "product".
			try {
				LicenseCode licenseCode = (LicenseCode) applicationContext.getBean(LicenseCode.class);
				context.put("product", licenseCode.getProductLicense().getType());
			} catch (Throwable th) {
				logger.info("Can not insert LicenseCode and Product to variables", th);
			}

			TextFormatter textFormatter = new TextFormatter(recipient.getLocale(), true, applicationContext);
			context.put("textFormatter", textFormatter);

			EmailNotificationContext ctx = EmailNotifications.getInstance().prepareEmailNotification(sender, Collections.singleton(recipient), "report_subscription_email_script.groovy", "report_subscription_email_subject.vm", "report_subscription_email_body.vm", context, ReferenceDto.of(cbQL), false);

			ctx.setAllowImages(true);

			EmailNotifications.getInstance().sendEmails(ctx, null, false);
		}

		/**
		 * Links in the rendered page are relative to the application. Converting them against the
		 * request keeps them usable when the HTML is read inside an e-mail.
		 */
		private String postProcessEmailBody(String queryResultHtml, HttpServletRequest request) {
			MhtmlExporter.ConvertRelativeUrlsToAbsoluteUrls convertRelativeUrlsToAbsoluteUrls = new MhtmlExporter.ConvertRelativeUrlsToAbsoluteUrls(request);
			return convertRelativeUrlsToAbsoluteUrls.apply(queryResultHtml);
		}

		/**
		 * Collects recipients up to the configured maximum, from three sources in order. First
		 * come explicit user ids, keeping only existing activated users. Next come role members
		 * per project, in ascending project order. Last come group members, in ascending group
		 * order and sorted by id. The set drops duplicates. Example: max 3 and userIds [5,2] give
		 * users 2 and 5. Role users 9 and 2 then add only 9, reaching the cap, and the group step
		 * is skipped.
		 */
		private Collection<UserDto> getUsers(ReportScheduleJobDataDto reportJobData) {
			Set<UserDto> users = new HashSet<UserDto>();

			if (reportJobData.getUserIds() != null) {
				// This sorts the DTO's own list in place, so lower user ids are taken first when
				// the cap cuts the list.
				Collections.sort(reportJobData.getUserIds());

				for (Integer userId : reportJobData.getUserIds()) {
					// An equality check is enough because the set grows by at most one per
					// iteration.
					if (users.size() == ReportScheduler.getMaxUserPerJob()) {
						break;
					}
					UserDto currentUser = userDao.findById(userId);
					if ((currentUser != null) && currentUser.isActivated()) {
						users.add(currentUser);
					}
				}
			}

			if (users.size() < ReportScheduler.getMaxUserPerJob() && reportJobData.getRoleIds() != null) {
				List<Integer> projectIds = new ArrayList<Integer>(reportJobData.getRoleIds().keySet());
				Collections.sort(projectIds);

				for (Integer projectId : projectIds) {
					List<UserDto> projectUsers = userDao.findByProjectIdAndRoles(null, projectId, reportJobData.getRoleIds().get(projectId), true);
					for (UserDto projectUser : projectUsers) {
						// This break leaves only the inner loop. Remaining projects are still
						// queried, but each inner loop exits at once.
						if (users.size() == ReportScheduler.getMaxUserPerJob()) {
							break;
						}
						users.add(projectUser);
					}
				}
			}

			if (users.size() < ReportScheduler.getMaxUserPerJob() && reportJobData.getGroupIds() != null) {
				Collections.sort(reportJobData.getGroupIds());

				for (Integer currentGroup : reportJobData.getGroupIds()) {
					List<UserDto> groupUsers = userDao.findByGroupsOrPermissions(Arrays.asList(currentGroup), null);

					Collections.sort(groupUsers, new IdentifiableDto.IdComparator());
					for (UserDto groupUser : groupUsers) {
						if (users.size() == ReportScheduler.getMaxUserPerJob()) {
							break;
						}
						users.add(groupUser);
					}
				}
			}

			return users;
		}

		/**
		 * Delegates to the scheduler bean, which unschedules the Quartz job and marks the row
		 * STOPPED.
		 */
		private void stopJob(Integer jobId) {
			reportScheduler.stopJob(jobId);
		}
	}

	/**
	 * A STOPPED row keeps its status, so a stop issued during a run is not overwritten by WAITING.
	 * lastRun is set only on the IN_PROGRESS to WAITING step, which is the end of a completed run.
	 */
	private void updateState(Integer jobId, Status status) {
		if (jobId == null) {
			logger.warn("Job id is null, state of the it cannot be updated");
			return;
		}

		ObjectQuartzScheduleDto currentSchedule = objectQuartzScheduleDao.findById(jobId);

		if (isWaitingState(status) && isRunningJob(currentSchedule)) {
			currentSchedule.setLastRun(new Date());
		}

		if (!isStoppedJob(currentSchedule)) {
			currentSchedule.setStatus(status);
		}

		objectQuartzScheduleDao.createOrUpdate(currentSchedule);
	}

	private boolean isRunningJob(ObjectQuartzScheduleDto currentSchedule) {
		return Status.IN_PROGRESS.equals(currentSchedule.getStatusEnum());
	}

	private boolean isWaitingState(Status status) {
		return Status.WAITING.equals(status);
	}
}
