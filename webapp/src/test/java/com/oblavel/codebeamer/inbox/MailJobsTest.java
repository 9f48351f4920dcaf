package com.oblavel.codebeamer.inbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduleJobDataDto;
import com.oblavel.codebeamer.manager.report.schedule.ReportScheduler;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The mail jobs as the application context joins them, with a mail server of the test (SMTP and POP3 on this
 * machine): a changed item mails the account that follows it; the inbox poller turns a mail into an item of the
 * inbox's tracker, and a mail from an unknown address is refused; a query subscription's schedule mails the query's result.
 */
class MailJobsTest extends ApplicationContextTestBase {

	/**
	 * A single mail server serves all tests, and its messages stay until they are purged.
	 */
	private static GreenMail mailServer;
	/**
	 * LICENSED and LICENCES are filled in step, so entry i of one belongs to entry i of the other.
	 */
	private static final List<AbstractEntityManagerImpl> LICENSED = new ArrayList<>();
	private static final List<LicenseCode> LICENCES = new ArrayList<>();

	/** Test helper: the managers see every module as licensed while this class runs. */
	@BeforeAll
	static void startMailServer() {
		// Port 0 lets SMTP and POP3 take free ports on 127.0.0.1. The ports are read back from the
		// server after start.
		mailServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3") });
		mailServer.start();
		// Outgoing mail of the application goes to the test server's SMTP port.
		Config.getMailServerConfig().setHost("127.0.0.1");
		Config.getMailServerConfig().setPort(mailServer.getSmtp().getPort());
		Config.getMailServerConfig().setFromAddress("cb@localhost");
		Config.getMailServerConfig().setBackground(false);

		// Every boolean method whose name starts with isEnabled or hasProductLicense answers true
		// and every other boolean answers false. Int and long methods answer 0 and all others
		// answer null.
		LicenseCode all = (LicenseCode) Proxy.newProxyInstance(LicenseCode.class.getClassLoader(), new Class<?>[] { LicenseCode.class },
				(proxy, method, args) -> {
					if (method.getReturnType() == boolean.class) {
						return Boolean.valueOf(method.getName().startsWith("isEnabled") || method.getName().startsWith("hasProductLicense"));
					}
					// Primitive returns need a boxed zero, because a proxy that returns null for a
					// primitive return type throws NullPointerException.
					return method.getReturnType() == int.class ? (Object) Integer.valueOf(0) : method.getReturnType() == long.class ? (Object) Long.valueOf(0L) : null;
				});
		// Only these four managers see the proxy licence, and every other bean keeps its own.
		for (String name : new String[] { "trackerManager", "trackerItemManager", "artifactManager", "cbQLManager" }) {
			AbstractEntityManagerImpl manager = (AbstractEntityManagerImpl) getBean(name);
			LICENSED.add(manager);
			LICENCES.add(manager.getLicenseCode());
			manager.setLicenseCode(all);
		}
	}

	@AfterAll
	static void stopMailServer() {
		// Each manager gets back the licence it had, matched by index.
		for (int i = 0; i < LICENSED.size(); i++) {
			LICENSED.get(i).setLicenseCode(LICENCES.get(i));
		}
		mailServer.stop();
	}

	private static UserDto admin() {
		// The account with id 1 acts as the administrator in every call.
		return ((UserDao) getBean("userDao")).findById(Integer.valueOf(1));
	}

	/** A tracker in a new project that the member joins as Developer (who may read and add items). */
	private static TrackerDto createTracker(String projectName, UserDto member) throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName(projectName);
		ProjectManager projects = (ProjectManager) getBean("projectManager");
		projects.create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		RoleDto developer = ((RoleDao) getBean("roleDao")).findByName("Developer");
		// The role is first added to the project and only then granted to the member.
		projects.createRole(admin(), project, developer, null, null, null, new ActionData<Void>(new MockHttpServletRequest()));
		projects.grantProjectRole(admin(), project, developer, member, new ActionData<Void>(new MockHttpServletRequest()));
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		tracker.setName("Tasks");
		tracker.setKeyName("TSK");
		tracker.setType(TrackerTypeDto.TASK);
		tracker.setUsingWorkflow(true);
		((TrackerManager) getBean("trackerManager")).create(admin(), tracker, null);
		return tracker;
	}

	private static TrackerItemDto createItem(TrackerDto tracker, String summary) throws Exception {
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setName(summary);
		item.setDescription(summary);
		item.setStatus(new NamedDto(Integer.valueOf(1)));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), item, null);
		return item;
	}

	private static UserDto createUser(String name) {
		UserDto user = new UserDto();
		user.setName(name);
		user.setEmail(name + "@example.org");
		user.setStatus(UserDto.ACTIVATED);
		((UserDao) getBean("userDao")).create(user);
		return user;
	}

	@Test
	void changedItemMailsItsFollower() throws Exception {
		UserDto follower = createUser("follower");
		TrackerItemDto item = createItem(createTracker("Notifications", follower), "Printer jams");
		TrackerNotificationDto subscription = new TrackerNotificationDto();
		subscription.setTrackerItem(item);
		subscription.setUser(follower);
		// The subscription watches updates of this one item only.
		subscription.setEventMask(Integer.valueOf(TrackerNotificationDto.UPDATE_ISSUE));
		((TrackerDao) getBean("trackerDao")).setNotificationConfig(new ArrayList<>(List.of(subscription)));

		TrackerItemManager items = (TrackerItemManager) getBean("trackerItemManager");
		// A copy is changed and passed to update, so the loaded instance stays as it was.
		TrackerItemDto changed = items.findById(admin(), item.getId()).clone();
		changed.setName("Printer jams on A3");
		items.update(admin(), changed, null);

		// Waits up to 10 seconds for at least one message.
		assertTrue(mailServer.waitForIncomingEmail(10000, 1));
		// Index 0 relies on no other mail being on the server at this point.
		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertEquals("follower@example.org", mail.getAllRecipients()[0].toString());
		assertTrue(mail.getSubject().contains("Printer jams on A3"), mail.getSubject());
	}

	@Test
	void changedDocumentMailsItsFollowerWithItsProject() throws Exception {
		// The mailbox is purged before and after, so mail from other tests never takes index 0.
		mailServer.purgeEmailFromAllMailboxes();
		UserDto reader = createUser("reader");
		ArtifactDto document = new ArtifactDto(ArtifactManager.FILE, null, "guide.txt");
		document.setProject(createTracker("Handbook", reader).getProject());
		ArtifactManager documents = (ArtifactManager) getBean("artifactManager");
		documents.create(admin(), document, BinaryStreamDtoHelper.createFromBytes("first".getBytes(StandardCharsets.UTF_8)), null);
		ArtifactNotificationConfigDto subscription = new ArtifactNotificationConfigDto();
		subscription.setArtifact(document);
		subscription.setUser(reader);
		subscription.setEventMask(1);
		((ArtifactDao) getBean("artifactDao")).setNotificationConfig(new ArrayList<>(List.of(subscription)));

		// The update stores the new content "second" under the same document.
		documents.update(admin(), documents.findById(admin(), document.getId()), BinaryStreamDtoHelper.createFromBytes("second".getBytes(StandardCharsets.UTF_8)), null);

		assertTrue(mailServer.waitForIncomingEmail(10000, 1));
		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertEquals("reader@example.org", mail.getAllRecipients()[0].toString());
		// "=\r\n" is a quoted-printable soft line break. Removing it rejoins the split lines so
		// the phrase can be found.
		String body = GreenMailUtil.getBody(mail).replace("=\r\n", "");
		assertTrue(body.contains("of Handbook."), body);
		mailServer.purgeEmailFromAllMailboxes();
	}

	@Test
	void inboxTurnsAMailIntoAnItemAndRefusesStrangers() throws Exception {
		UserDto reporter = createUser("reporter");
		TrackerDto tracker = createTracker("Inbox", reporter);
		// This account is what the inbox's POP3 login uses.
		mailServer.setUser("support@localhost", "support", "secret");
		InboxDto inbox = new InboxDto();
		inbox.setTypeId(Integer.valueOf(3));
		inbox.setName("Support");
		inbox.setOwner(admin());
		inbox.setParent(tracker);
		inbox.setEmail("support@localhost");
		inbox.setServer("127.0.0.1:" + mailServer.getPop3().getPort());
		inbox.setAccount("support");
		inbox.setPasswd("secret");
		inbox.setProtocol("pop3");
		inbox.setAllowedEmails("all_cb");
		inbox.setEnabled(true);
		inbox.setDeleteFromServer(true);
		((InboxDao) getBean("inboxDao")).create(inbox);

		// The reporter's address belongs to an account and the stranger's does not.
		GreenMailUtil.sendTextEmail("support@localhost", reporter.getEmail(), "Scanner is offline", "Since this morning.", mailServer.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("support@localhost", "stranger@example.org", "Buy now", "Cheap.", mailServer.getSmtp().getServerSetup());

		EmailIntegrationManager manager = (EmailIntegrationManager) getBean("emailIntegrationManager");
		InboxDto stored = manager.getEnabledInboxes().get(0);
		IIncomingEmailProcessor processor = manager.getEmailProcessorForInbox(stored);
		int polled = EmailPoller.getInstance().poll(MailServerDef.fromInbox(stored), true, processor,
				new DefaultUserEmailResolvingStrategy(stored));

		// the stranger's mail is refused (and answered), not processed
		assertEquals(1, polled);
		// Only the known sender's mail became an item of the tracker.
		List<TrackerItemDto> created = ((TrackerItemManager) getBean("trackerItemManager")).findByTracker(admin(), List.of(tracker.getId()), null);
		assertEquals(1, created.size());
		assertEquals("Scanner is offline", created.get(0).getName());

		// a mailbox account the mail server does not know is refused at login
		MailServerDef unknown = MailServerDef.fromInbox(stored);
		// Only the user name changes, so the failure comes from the login alone.
		unknown.username = "nobody";
		assertThrows(AuthenticationFailedException.class, () -> EmailPoller.getInstance().poll(unknown, true, processor,
				new DefaultUserEmailResolvingStrategy(stored)));
	}

	@Test
	void querySubscriptionMailsTheResultWhenItsScheduleRuns() throws Exception {
		UserDto subscriber = createUser("subscriber");
		TrackerDto tracker = createTracker("Subscriptions", subscriber);
		createItem(tracker, "Paper tray is empty");
		CbQLDto query = new CbQLDto();
		query.setName("Open tasks");
		query.setQuery("tracker.id IN (" + tracker.getId() + ")");
		((CbQLManager) getBean("cbQLManager")).create(admin(), query, new MockHttpServletRequest());

		ObjectQuartzScheduleDto job = new ObjectQuartzScheduleDto();
		job.setName("Morning tasks");
		job.setGroupId(EntityCache.ARTIFACT_TYPE);
		job.setTypeId(Integer.valueOf(29));
		job.setObjectId(query.getId());
		job.setUserId(admin().getId());
		// This cron would fire daily at 06:00:00, but the test triggers the job directly instead
		// of waiting for it.
		job.setCron("0 0 6 * * ?");
		ReportScheduleJobDataDto recipients = new ReportScheduleJobDataDto();
		recipients.setUserIds(new ArrayList<>(List.of(subscriber.getId())));
		ReportScheduler reports = getBean(ReportScheduler.class);
		ObjectQuartzScheduleDto stored = reports.createUpdateJob(job, recipients);
		// The purge comes after the setup, so only the report's mail is counted.
		mailServer.purgeEmailFromAllMailboxes();
		// the schedule fires now
		((Scheduler) getBean("reportQuartzScheduler")).triggerJob(reports.getJobName(stored), "report-group");

		// triggerJob returns before the job runs on the scheduler's thread, so the wait is longer
		// here.
		assertTrue(mailServer.waitForIncomingEmail(20000, 1));
		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertEquals("subscriber@example.org", mail.getAllRecipients()[0].toString());
		// The subject is the job's name, a colon and the query's name.
		assertEquals("Morning tasks: Open tasks", mail.getSubject());
		String body = GreenMailUtil.getBody(mail);
		// The body links to the query by its id.
		assertTrue(body.contains("/query/" + query.getId()), body);
	}
}
