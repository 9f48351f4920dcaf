package com.oblavel.codebeamer.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ISaveableToConfig;
import com.oblavel.codebeamer.chatops.ChatOpsCommandProcessor;
import com.oblavel.codebeamer.chatops.InvalidChatOpsRequestException;
import com.oblavel.codebeamer.chatops.SlashCommandRequestData;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.ChatOpsPlatformImplHelper;
import com.oblavel.codebeamer.chatops.ChatOpsRequestValidator;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.support.UserSettingSupport;
import com.oblavel.codebeamer.controller.support.monitoring.MonitoringSupport;
import com.oblavel.codebeamer.event.impl.tordevel.listener.ConfigChangeListener;
import com.oblavel.codebeamer.event.impl.tordevel.service.IndexManagementService;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.MonitoringLogDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.controller.support.audittrail.job.AuditTrailCleanerTask;
import com.oblavel.codebeamer.inbox.BackgroundInboxTimerTask;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.persistence.dao.ObjectQuartzScheduleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleJobDataDto;
import com.oblavel.codebeamer.servlet.admin.acl.UserSessionHistoryPurger;
import com.oblavel.codebeamer.servlet.docs.DocumentAccessLogPurger;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;
import java.util.stream.Collectors;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import ai.tordevel.integration.client.TordevelClient;
import ai.tordevel.integration.client.model.ActionedResource;

/**
 * The jobs that run without a screen, through the beans of the application context: the chat command of the
 * chat platform, the monitoring job, the AI index sync.
 */
class BackgroundJobsTest extends ApplicationContextTestBase {

	private static UserDto admin() {
		return ((UserDao) getBean("userDao")).findById(Integer.valueOf(1));
	}

	/** A slash command as the chat platform posts it, through the request check and the command processor. */
	@Test
	void chatCommandOfAConnectedAccountIsAnswered() throws Exception {
		// the settings of the chat platform, as the system administration stores them
		SlackWorkspaceConfig workspace = new SlackWorkspaceConfig();
		workspace.setTeamId("T0LOCAL");
		workspace.setVerificationToken("local-token");
		Config.getSlackConfig().setWorkspaceConfig(workspace);
		Config.getSlackConfig().setEnabled(true);
		Config.save(null, admin());
		getBean(UserSettingSupport.class).setUserSetting(admin(), UserSetting.SLACK_USER_ID, "U0LOCAL");

		MockHttpServletRequest request = command("local-token", "U0LOCAL", "help");
		// the validator of the enabled platform, as the security filter picks it for /rest/chatops/ requests
		ChatOpsRequestValidator handler = getBean(ChatOpsPlatformImplHelper.class).getRequestValidator(request);
		UserManager userManager = (UserManager) getBean("userManager");
		MessageSource messageSource = (MessageSource) getBean("messageSource");
		SecurityRequestWrapper checked = handler.processRequest(request, new MockHttpServletResponse(), userManager, messageSource);
		ResponseEntity<?> answer = getBean(ChatOpsCommandProcessor.class).processSlashCommand(checked, slashCommand(request));
		assertEquals(200, answer.getStatusCodeValue());
		assertFalse(((SlackPayload) answer.getBody()).getAttachments().isEmpty());

		// a command with another token is refused before any command runs
		assertThrows(InvalidChatOpsRequestException.class, () -> handler.processRequest(command("other-token", "U0LOCAL", "help"),
				new MockHttpServletResponse(), userManager, messageSource));
	}

	private static MockHttpServletRequest command(String token, String user, String text) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/cb/rest/chatops/command");
		request.setContextPath("/cb");
		request.setContentType("application/x-www-form-urlencoded");
		request.addParameter("token", token);
		request.addParameter("team_id", "T0LOCAL");
		request.addParameter("user_id", user);
		request.addParameter("command", "/cb");
		request.addParameter("text", text);
		return request;
	}

	private static SlashCommandRequestData slashCommand(MockHttpServletRequest request) {
		SlashCommandRequestData data = new SlashCommandRequestData();
		data.setToken(request.getParameter("token"));
		data.setTeam_id(request.getParameter("team_id"));
		data.setUser_id(request.getParameter("user_id"));
		data.setCommand(request.getParameter("command"));
		data.setText(request.getParameter("text"));
		return data;
	}

	/** The monitoring job as its scheduler runs it: the figures of the data providers are stored and read back. */
	@Test
	void monitoringJobStoresTheFigures() throws Exception {
		Date before = new Date(System.currentTimeMillis() - 1000);
		new MonitoringSupport.MonitoringJob().execute(null);

		Calendar until = Calendar.getInstance();
		until.add(Calendar.MINUTE, 1);
		List<MonitoringLogDto> system = MonitoringSupport.getInstance().findMonitoringLogs("defaultSystemInfo", before, until.getTime());
		assertFalse(system.isEmpty());
		assertTrue(system.get(0).getDetails().length() > 0);
	}

	/** The AI index sync: a deleted item goes to the AI service over OAuth2, and the status counts it. */
	@Test
	void aiIndexSyncSendsItemsWithTheServiceToken() throws Exception {
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ Base64.getUrlEncoder().withoutPadding().encodeToString("{\"tordevel://sid\":\"sys-1\"}".getBytes(StandardCharsets.UTF_8)) + ".x";
		service.createContext("/oauth/token", exchange -> {
			byte[] body = ("{\"access_token\":\"" + token + "\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		service.createContext("/ai/index", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			received.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + body.toString(StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		service.start();
		try {
			String url = "http://127.0.0.1:" + service.getAddress().getPort();
			Config.save(new ISaveableToConfig[] { configuration -> {
				configuration.setProperty("iqnox.tordevel[@clientId]", "cb");
				configuration.setProperty("iqnox.tordevel[@clientSecret]", "secret");
				configuration.setProperty("iqnox.tordevel[@tokenUrl]", url + "/oauth/token");
				configuration.setProperty("iqnox.tordevel[@url]", url);
				configuration.setProperty("iqnox.tordevel[@queueMaxSize]", 1);
			} }, admin());

			IndexManagementService indexing = getBean(IndexManagementService.class);
			assertTrue(indexing.isIndexingInitialized());
			TrackerDto tracker = new TrackerDto();
			tracker.setId(Integer.valueOf(2));
			tracker.setName("Bugs");
			tracker.setProject(new ProjectDto(Integer.valueOf(1), "Project"));
			TrackerItemDto item = new TrackerItemDto();
			item.setId(Integer.valueOf(4711));
			item.setName("Removed bug");
			item.setTracker(tracker);
			indexing.submitDeletedItems(List.of(item), ai.tordevel.integration.client.model.ActionedResource.IndexingSource.LISTENER);

			com.oblavel.codebeamer.event.impl.tordevel.model.IndexingStatus st = indexing.getIndexingStatus();
			assertEquals(1, received.size(), st.getQueuedItems() + " " + st.getItemsFailedToSend() + " " + st.getLastErrorMessage());
			assertTrue(received.get(0).startsWith("Bearer " + token + " {\"system_id\":\"sys-1\""), received.get(0));
			assertTrue(received.get(0).contains("4711"), received.get(0));
			assertEquals(1, indexing.getIndexingStatus().getItemsSentSuccessfully());
		} finally {
			service.stop(0);
		}
	}

	/** The AI index sync: a payload over the size limit whose upload fails is neither referenced nor counted as sent. */
	@Test
	void aiIndexSyncPostsNoReferenceWhenTheUploadFails() throws Exception {
		List<String> indexed = Collections.synchronizedList(new ArrayList<>());
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String url = "http://127.0.0.1:" + service.getAddress().getPort();
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ Base64.getUrlEncoder().withoutPadding().encodeToString("{\"tordevel://sid\":\"sys-1\"}".getBytes(StandardCharsets.UTF_8)) + ".x";
		for (String[] answer : new String[][] { { "/oauth/token", "{\"access_token\":\"" + token + "\",\"expires_in\":3600}" },
				{ "/storage/upload-url", "{\"url\":\"" + url + "/storage/k1\",\"key\":\"k1\"}" } }) {
			service.createContext(answer[0], exchange -> {
				byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		service.createContext("/storage/k1", exchange -> {
			exchange.getRequestBody().transferTo(new ByteArrayOutputStream());
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		service.createContext("/ai/index", exchange -> {
			indexed.add(exchange.getRequestMethod());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		service.start();
		TordevelClient client = new TordevelClient("cb", "secret", url + "/oauth/token", url, 50, 60000, "test", 1L);
		try {
			ActionedResource item = new ActionedResource("4712", "Large bug", "Large bug", null, null, null, null,
					ActionedResource.ActionType.UPDATED, ActionedResource.IndexingSource.LISTENER);
			assertThrows(Exception.class, () -> client.indexResources(List.of(item)));
			assertEquals(List.of(), indexed);
			assertEquals(0L, client.getItemsSentSuccessfully());
		} finally {
			client.close();
			service.stop(0);
		}
	}

	/** The AI settings check: a listener that fails on a change does not stop the check that runs every minute. */
	@Test
	void aiConfigCheckGoesOnAfterAFailingListener() {
		ConfigChangeListener check = new ConfigChangeListener();
		ReflectionTestUtils.setField(check, "configChangeEventPublisher", (ApplicationEventPublisher) event -> {
			throw new IllegalStateException("listener failed");
		});
		check.checkConfiguration();
	}

	/** A query subscription: its schedule is stored and runs in the report scheduler until it is stopped. */
	@Test
	void querySubscriptionIsScheduledUntilStopped() throws Exception {
		ReportScheduler reports = getBean(ReportScheduler.class);
		Scheduler quartz = (Scheduler) getBean("reportQuartzScheduler");
		ObjectQuartzScheduleDto job = new ObjectQuartzScheduleDto();
		job.setName("Daily open bugs");
		job.setGroupId(EntityCache.ARTIFACT_TYPE);
		job.setTypeId(Integer.valueOf(29));
		job.setObjectId(Integer.valueOf(4242));
		job.setUserId(admin().getId());
		job.setCron("0 0 6 * * ?");
		ReportScheduleJobDataDto recipients = new ReportScheduleJobDataDto();
		recipients.setUserIds(new ArrayList<>(List.of(admin().getId())));

		ObjectQuartzScheduleDto stored = reports.createUpdateJob(job, recipients);
		assertEquals(ObjectQuartzScheduleDto.Status.WAITING, stored.getStatusEnum());
		assertEquals(List.of(stored.getId()), reports.findJobsByUser(admin()).stream().map(ObjectQuartzScheduleDto::getId).collect(Collectors.toList()));
		assertTrue(quartz.getTrigger(reports.getJobKey(stored) + "-trigger", "report-group").getNextFireTime() != null);

		reports.stopJob(stored.getId());
		assertEquals(ObjectQuartzScheduleDto.Status.STOPPED, reports.findJobsByUser(admin()).get(0).getStatusEnum());
		assertEquals(null, quartz.getJobDetail(reports.getJobName(stored), "report-group"));
		// a stopped subscription stays stopped when the application starts again
		reports.loadJobAtStartup();
		assertEquals(null, quartz.getJobDetail(reports.getJobName(stored), "report-group"));

		// a schedule the scheduler cannot read is stored as failed to start
		ObjectQuartzScheduleDto broken = new ObjectQuartzScheduleDto();
		broken.setGroupId(EntityCache.ARTIFACT_TYPE);
		broken.setTypeId(Integer.valueOf(29));
		broken.setObjectId(Integer.valueOf(4243));
		broken.setUserId(admin().getId());
		broken.setCron("every morning");
		assertThrows(java.text.ParseException.class, () -> reports.createUpdateJob(broken, recipients));
		assertEquals(ObjectQuartzScheduleDto.Status.FAILED_TO_START, ((ObjectQuartzScheduleDao) getBean("objectQuartzScheduleDao")).findById(broken.getId()).getStatusEnum());
	}

	/** Housekeeping: the start registers the periodic jobs (inbox, indexing, purgers, cleaners) in the scheduler. */
	@Test
	void startRegistersTheHousekeepingJobs() throws Exception {
		getBean(BackgroundProcessManager.class).registerAll();

		ScheduleStarter starter = new ScheduleStarter(context.getServletContext());
		for (Class<? extends org.quartz.Job> job : List.of(BackgroundInboxTimerTask.class, DocumentAccessLogPurger.class, UserSessionHistoryPurger.class,
				AuditTrailCleanerTask.class)) {
			assertTrue(starter.getNextScheduleTime(job) != null, job.getName());
		}
	}

	/** A job started now with data runs with that data, as the indexer's immediate runs need it. */
	@Test
	void jobStartedNowGetsItsData() throws Exception {
		ScheduleStarter starter = new ScheduleStarter(context.getServletContext());
		starter.setupPeriodicalJob(DataRecordingJob.class, 3600, 3600, false);
		starter.runJobNow(DataRecordingJob.class, Collections.singletonMap("data", "item 42"));
		assertEquals("item 42", DataRecordingJob.received.poll(20, TimeUnit.SECONDS));
	}

	public static class DataRecordingJob implements org.quartz.Job {
		static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		@Override
		public void execute(JobExecutionContext context) {
			received.add(String.valueOf(context.getMergedJobDataMap().get("data")));
		}
	}
}
