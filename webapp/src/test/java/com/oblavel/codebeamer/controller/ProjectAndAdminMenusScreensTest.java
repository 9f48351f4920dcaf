package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.forum.ListForumMessages;
import com.oblavel.codebeamer.servlet.forum.ViewForumMessage;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The menus of the project, member, account, category, forum, chat, build, review and tracker home pages
 * as their builders give them to the system administrator behind the licence check ({@link WebTestServer}): each
 * entry that no page reached before is clicked once in a browser that runs the pages' scripts ({@link Browser}) and
 * its result read back.
 */
class ProjectAndAdminMenusScreensTest extends DispatcherTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		server.addServlet("listForumMessages", new ListForumMessages(), "/proj/forum/listForumMessages");
		server.addServlet("viewForumMessage", new ViewForumMessage(), "/proj/forum/viewForumMessage");
		admin = server.signIn(admin());
		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Menus\",\"keyName\":\"MNU\",\"description\":\"The menus of projects\"}");
		assertEquals(201, project.statusCode(), project.body());
		projectId = id((String) ((Map<?, ?>) JSON.readValue(project.body(), Map.class)).get("uri"));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void projectBrowser() throws Exception {
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "projects/browse.spr");
			File export = browser.clickAndDownload("a[onclick*='exportView']");
			List<String> names = new ArrayList<>();
			try (Workbook workbook = WorkbookFactory.create(export)) {
				workbook.getSheetAt(0).forEach(row -> names.add(row.getCell(0).getStringCellValue()));
			}
			assertTrue(names.contains("Menus"), names.toString());
			browser.clickAndWait("a[href$='/editWorkingSet.spr']");
			assertTrue(browser.url().endsWith("/editWorkingSet.spr") && browser.text().contains(" Menus\n"), browser.text());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void projectSettingsAndMembers() throws Exception {
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/admin.spr?proj_id=" + projectId);
			File template = browser.clickAndDownload("a[onclick*='showTemplateExport']");
			assertEquals("Menus.zip", template.getName());
			try (ZipFile zip = new ZipFile(template)) {
				assertTrue(new String(zip.getInputStream(zip.getEntry("Menus.json")).readAllBytes(), StandardCharsets.UTF_8).contains("\"Menus\""));
			}

			browser.open(server.getBase() + "proj/members.spr?proj_id=" + projectId);
			File members = browser.clickAndDownload("a[href*='/proj/exportMembers.spr']");
			try (Workbook workbook = WorkbookFactory.create(members)) {
				Row row = workbook.getSheetAt(0).getRow(1);
				assertEquals(admin().getName() + " Project Admin", row.getCell(0).getStringCellValue() + " " + row.getCell(1).getStringCellValue());
			}
			assertTrue(browser.clickAndAwaitPopup("a[onclick*='showParam=groups']").contains("/proj/addMembers.spr?proj_id=" + projectId), browser.popups().toString());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void accountPage() throws Exception {
		UserDto dave = new UserDto();
		dave.setName("dave");
		dave.setActivated(true);
		dave.setEmail("dave@example.com");
		((UserDao) getBean("userDao")).create(dave);
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "userdata/" + dave.getId());
			browser.clickAndWait("a[onclick*='requestPasswordReset']");
			assertTrue(browser.text().contains("An email with a link to choose a new password was sent to dave@example.com."), browser.text());
			assertNotNull(((UserDao) getBean("userDao")).getUserPreferences(dave.getId(), null).get(UserSetting.PASSWORD_RESET.getId()));
			browser.clickAndWait("a[href$='/updateaccountsshkeys.spr']");
			assertTrue(browser.text().contains("SSH"), browser.text());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void administrationPages() throws Exception {
		((EntityLabelManager) getBean("entityLabelManager")).createLabelIfNotExists(admin(), "Urgent", true);
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/label/labels.do");
			browser.clickAndWait("a[href*='/proj/label/editLabel.do?label_id=']");
			assertTrue(browser.eval("document.body.innerHTML").toString().contains("value=\"Urgent\""), browser.text());
			browser.open(server.getBase() + "proj/label/labels.do");
			browser.clickAndWait("a[onclick*='deleteLabel']");
			assertEquals(List.of("Delete the tag #Urgent?"), browser.dialogs());
			assertTrue(!browser.text().contains("Urgent") && browser.url().endsWith("/proj/label/labels.do"), browser.text());

			browser.open(server.getBase() + "sysadmin/userGroups.spr");
			assertTrue(browser.clickAndAwaitPopup("a[onclick*='assignMembersToGroup.spr']").contains("/sysadmin/assignMembersToGroup.spr?groupId="), browser.popups().toString());
			browser.open(server.getBase() + "sysadmin/users.spr");
			browser.clickAndWait("a[href$='/updateUser.spr?user_id=1']");
			assertTrue(browser.url().endsWith("/updateUser.spr?user_id=1") && browser.eval("document.body.innerHTML").toString().contains("value=\"" + admin().getName() + "\""), browser.text());
			browser.open(server.getBase() + "sysadmin/configPeriodicalInbox.spr");
			browser.clickAndWait("a[href*='inboxDto.defaultInbox=true']");
			assertTrue(browser.url().contains("/sysadmin/configAnInbox.spr?action=Add"), browser.url());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void forums() throws Exception {
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/forum.do?proj_id=" + projectId);
			browser.clickAndWait("a[href*='/proj/tracker/newTracker.spr?type=100&proj_id=']");
			browser.eval("document.querySelector('input[name=name]').value = 'Questions'; document.querySelector('input[name=keyName]').value = 'QA';"
					+ " document.querySelector('textarea[name=description]').value = 'Ask here'");
			browser.clickAndWait("input[name=SUBMIT]");
			browser.open(server.getBase() + "proj/forum.do?proj_id=" + projectId);
			browser.clickAndWait("a[href*='/proj/forum/browseForum.do?forum_id=']");
			assertTrue(browser.text().contains("Customize"), browser.text());
			String forum = browser.url();
			browser.open(browser.clickAndAwaitPopup("a[onclick*='/proj/forum/createComment.spr?forum_id=']"));
			browser.eval("document.querySelector('input[name=\"forumPost.name\"]').value = 'How do I start?'");
			browser.clickAndWait("#content input.button");
			browser.open(forum);
			browser.clickAndWait("a[href*='/proj/forum/viewMessage.do?thread_id=']");
			assertTrue(browser.text().contains("How do I start?"), browser.text());
			assertTrue(browser.clickAndAwaitPopup("a[onclick*='openEntityLabelPopup.do']").contains("/proj/label/openEntityLabelPopup.do?entityTypeId="), browser.popups().toString());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void buildSettings() throws Exception {
		Integer projectId = id(create(admin(), "/rest/project", Map.of("name", "Builds", "keyName", "BLD", "description", "Builds")));
		try (Browser browser = server.browser(admin())) {
			// a managed repository through its flow, then two builds of it through New Build's form
			browser.open(server.getBase() + "scmProjectSettings.spr?proj_id=" + projectId);
			browser.click("input[name=type][value=git]");
			browser.clickAndWait("input[name=_eventId_submit]");
			browser.click("input[name=createNewRepository][value=true]");
			browser.clickAndWait("input[name=_eventId_submit]");
			browser.eval("document.querySelector('input[name=repositoryName]').value = 'built'");
			browser.clickAndWait("input[name=_eventId_submit]");
			for (String build : List.of("Nightly", "Weekly")) {
				browser.open(server.getBase() + "proj/build.do?proj_id=" + projectId);
				browser.clickAndWait("a[href*='/proj/build/addBuild.do?proj_id=']");
				browser.eval("document.querySelector('input[name=name]').value = '" + build + "'; document.querySelector('input[name=targets]').value = 'compile'");
				browser.clickAndWait("input[name=SUBMIT]");
			}
			assertTrue(browser.url().contains("/proj/build.do") && browser.text().contains("Nightly") && browser.text().contains("Weekly"), browser.url() + browser.text());
			// a build's Edit saves, and Run runs the build as saved
			browser.clickAndWait("a[href*='/proj/build/customize.do?build_id=']");
			assertEquals("compile", browser.eval("document.querySelector('input[name=targets]').value"), browser.text());
			browser.eval("document.querySelector('input[name=name]').value = 'Hourly'");
			browser.clickAndWait("input[name=SUBMIT]");
			assertTrue(browser.text().contains("Hourly") && !browser.text().contains("Nightly"), browser.text());
			browser.open(browser.clickAndAwaitPopup("a[onclick*='/runBuild?build_id=']"));
			assertTrue(browser.url().contains("/proj/build/showMessages.do?log_id=") && browser.text().contains("Build: Hourly"), browser.url() + browser.text());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void membersEmail() throws Exception {
		Integer projectId = id(create(admin(), "/rest/project", Map.of("name", "Team", "keyName", "TEAM", "description", "Members")));
		UserDto erin = new UserDto();
		erin.setName("erin");
		erin.setEmail("erin@example.com");
		erin.setActivated(true);
		((UserDao) getBean("userDao")).create(erin);
		ProjectManager projects = (ProjectManager) getBean("projectManager");
		projects.grantProjectRole(admin(), projects.findById(admin(), projectId), ((RoleDao) getBean("roleDao")).findByName("Project Admin"), erin, new ActionData<Void>(new MockHttpServletRequest()));
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mail.start();
		String host = Config.getMailServerConfig().getHost();
		Config.getMailServerConfig().setHost("127.0.0.1");
		Config.getMailServerConfig().setPort(mail.getSmtp().getPort());
		try (Browser browser = server.browser(admin())) {
			// the members' Send Email: the form sent empty names what is missing, filled it is mailed to the members
			browser.open(server.getBase() + "proj/members.spr?proj_id=" + projectId);
			browser.clickAndWait("a[href*='/proj/sendEmail.spr?proj_id=']");
			browser.clickAndWait("#content input[type=submit]:not([name])");
			assertTrue(browser.text().contains("The subject is required.\nThe message body is required.\n") && !browser.text().contains("javax.validation"), browser.text());
			browser.eval("document.querySelector('#subject').value = 'Standup'; document.querySelector('#message').value = 'At ten'");
			browser.clickAndWait("#content input[type=submit]:not([name])");
			assertTrue(browser.text().contains("The email was sent to 1 recipients."), browser.text());
			assertTrue(mail.waitForIncomingEmail(30000, 1), "no mail");
			assertEquals("erin@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			Config.getMailServerConfig().setHost(host);
			mail.stop();
		}
	}

	@Test
	void chats() throws Exception {
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/chat.do?proj_id=" + projectId);
			browser.clickAndWait("a[href$='/proj/chat/addChat.do']");
			browser.eval("document.querySelector('input[name=name]').value = 'Standup'");
			browser.clickAndWait("input[name=SUBMIT]");
			assertTrue(browser.text().contains("Standup"), browser.text());

			browser.open(browser.clickAndAwaitPopup("a[onclick*='/proj/chat/interact.do?chat_id=']"));
			browser.eval("document.querySelector('input[name=message]').value = 'Good morning'");
			browser.clickAndWait("#content input.button");
			assertTrue(browser.text().contains("bond") && browser.text().contains("Good morning"), browser.text());

			browser.open(server.getBase() + "proj/chat.do?proj_id=" + projectId);
			browser.clickAndWait("a[href*='/proj/chat/inviteMembers.do?chat_id=']");
			browser.click("input[name=user_id]");
			browser.clickAndWait("#content input.button");
			assertTrue(browser.text().contains("The invitation was sent."), browser.text());

			browser.open(server.getBase() + "proj/chat.do?proj_id=" + projectId);
			browser.clickAndWait("a[href*='/proj/chat/customize.do?chat_id=']");
			browser.eval("document.querySelector('input[name=name]').value = 'Daily standup'");
			browser.clickAndWait("input[name=SUBMIT]");
			assertTrue(browser.text().contains("Daily standup"), browser.text());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void categories() throws Exception {
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/cmdb.do?proj_id=" + projectId);
			browser.clickAndWait("a[href*='/proj/cmdb/newCategory.spr?proj_id=']");
			browser.eval("document.querySelector('input[name=name]').value = 'Servers'; document.querySelector('input[name=keyName]').value = 'SRV';"
					+ " document.querySelector('textarea[name=description]').value = 'Our servers'");
			browser.clickAndWait("input[name=SUBMIT]");
			String category = browser.url().replaceAll(".*tracker_id=(\\d+).*", "$1");
			browser.open(server.getBase() + "proj/cmdb.do?proj_id=" + projectId);
			browser.clickAndWait("a[href$='/proj/cmdb/configuration.spr?tracker_id=" + category + "']");
			assertTrue(browser.text().contains("Servers") && browser.text().contains("Our servers"), browser.text());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void review() throws Exception {
		ReviewSupport reviews = getBean(ReviewSupport.class);
		String tracker = create(admin(), "/rest/tracker", Map.of("project", "/project/" + projectId, "type", "/tracker/type/6", "name", "Reviewed", "keyName", "REV"));
		TrackerItemDto item = ((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), id(create(admin(), "/rest/item", Map.of("tracker", tracker, "name", "Reviewed item"))));
		ReviewDto review = new ReviewDto();
		review.setName("Sprint review");
		review.setModerators(List.of(admin()));
		review.setReviewers(List.of(admin()));
		reviews.createReview(review, List.of(item), admin(), new MockHttpServletRequest(context.getServletContext()), null);
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/review/review.spr?reviewId=" + review.getId());
			assertTrue(browser.clickAndAwaitPopup("a[onclick*='/proj/review/showRejectAllCommentDialog.spr?task_id=" + review.getId() + "&']")
					.contains("/proj/review/showRejectAllCommentDialog.spr"), browser.popups().toString());
			browser.clickAndWait("a[onclick*=\"batchUpdateReviewItemState('ACCEPTED')\"]");
			browser.clickAndWait("a[href$='/review/" + review.getId() + "/statistics']");
			assertTrue(browser.url().endsWith("/review/" + review.getId() + "/statistics") && browser.text().contains("bond\t1 / 1\t1\t0"), browser.text());

			browser.open(server.getBase() + "proj/review/review.spr?reviewId=" + review.getId());
			browser.open(browser.clickAndAwaitPopup("a[onclick*='/proj/review/completeReview.spr?reviewId=']"));
			browser.click("input[value=FINISH]");
			browser.clickAndWait("#content input.button");
			browser.open(server.getBase() + "proj/review/review.spr?reviewId=" + review.getId());
			assertTrue(browser.clickAndAwaitPopup("a[onclick*='/proj/review/requestNewVersion.spr?reviewId=" + review.getId() + "']").contains("/proj/review/requestNewVersion.spr"),
					browser.popups().toString());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void recentReviews() throws Exception {
		ReviewSupport reviews = getBean(ReviewSupport.class);
		String tracker = create(admin(), "/rest/tracker", Map.of("project", "/project/" + projectId, "type", "/tracker/type/6", "name", "Visited", "keyName", "VSD"));
		TrackerItemDto item = ((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), id(create(admin(), "/rest/item", Map.of("tracker", tracker, "name", "Visited item"))));
		Map<String, String> visited = new LinkedHashMap<>();
		for (String name : List.of("Design review", "Code review")) {
			ReviewDto review = new ReviewDto();
			review.setName(name);
			review.setModerators(List.of(admin()));
			review.setReviewers(List.of(admin()));
			reviews.createReview(review, List.of(item), admin(), new MockHttpServletRequest(context.getServletContext()), null);
			visited.put(name, "/cb/review/" + review.getId());
		}
		try (Browser browser = server.browser(admin())) {
			visited.values().forEach(page -> browser.open(server.getBase().resolve(page).toString()));
			// the Reviews tab's popup and the user menu's History list both reviews by name, each a link to its page
			browser.click("#header .userQuickMenu");
			String history = browser.clickAndAwaitPopup("#header a[onclick*='/history.do']");
			for (Map.Entry<String, String> review : visited.entrySet()) {
				browser.open(server.getBase() + "project/" + projectId);
				browser.click("#review_ToolBarItem .menuArrowDown");
				browser.waitUntil("!!document.querySelector('#review_ToolBarItempopup.open li a')");
				String label = (String) browser.eval("document.querySelector(\"#review_ToolBarItempopup a[href='" + review.getValue() + "']\").textContent.trim()");
				assertTrue(label.matches("\\[REVIEW-\\d+\\] " + review.getKey()), label);
				browser.clickAndWait("#review_ToolBarItempopup a[href='" + review.getValue() + "']");
				assertTrue(browser.url().endsWith(review.getValue()) && browser.text().contains(review.getKey()), browser.url() + browser.text());
				browser.open(history);
				browser.clickAndWait("#history a[href='" + review.getValue() + "']");
				assertTrue(browser.url().endsWith(review.getValue()) && browser.text().contains(review.getKey()), browser.url() + browser.text());
			}
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void reviewItemLink() throws Exception {
		ReviewSupport reviews = getBean(ReviewSupport.class);
		String tracker = create(admin(), "/rest/tracker", Map.of("project", "/project/" + projectId, "type", "/tracker/type/6", "name", "Linked", "keyName", "LNK"));
		TrackerItemDto item = ((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), id(create(admin(), "/rest/item", Map.of("tracker", tracker, "name", "Linked item"))));
		ReviewDto review = new ReviewDto();
		review.setName("Link review");
		review.setModerators(List.of(admin()));
		review.setReviewers(List.of(admin()));
		reviews.createReview(review, List.of(item), admin(), new MockHttpServletRequest(context.getServletContext()), null);
		Integer reviewItem = reviews.reviewItemsInReview(admin(), review).get(0).getId();
		try (Browser browser = server.browser(admin())) {
			// My Issues links the review and its item to /review/{id}: the review's opens the review page, the item's its item page
			for (Map.Entry<Integer, String> page : Map.of(review.getId(), "Items of the review", reviewItem, "REVIEWITEM-" + reviewItem + " Linked item").entrySet()) {
				browser.open(server.getBase() + "browseIssues.spr?onlyAssignedToUser=true&onlySubmittedByUser=true&show=Unresolved&onlyDirectUserItems=true");
				browser.clickAndWait("#content a[href='/cb/review/" + page.getKey() + "']");
				assertTrue(browser.text().contains(page.getValue()), browser.url() + browser.text());
			}
		}
	}

	@Test
	void languageChoice() throws Exception {
		// a German browser is offered English, the language installed; chosen, it is the session's and no longer offered
		HttpResponse<String> german = admin.send(admin.request("projects/browse.spr").header("Accept-Language", "de"));
		assertTrue(german.body().contains("<a href=\"/cb/selectLanguage.spr?language=en\" class='actionLink' >English</a>"), german.body());
		HttpResponse<String> chosen = admin.send(admin.request("selectLanguage.spr?language=en").header("Accept-Language", "de")
				.header("Referer", server.getBase() + "projects/browse.spr"));
		assertEquals(server.getBase() + "projects/browse.spr", chosen.headers().firstValue("Location").orElse(null), chosen.body());
		german = admin.send(admin.request("projects/browse.spr").header("Accept-Language", "de"));
		assertTrue(german.body().contains("Browse Projects") && !german.body().contains("class='actionLink' >English</a>"), german.body());
	}

	@Test
	void trackerHomePage() throws Exception {
		Integer tracker = id(create(admin(), "/rest/tracker", Map.of("project", "/project/" + projectId, "type", "/tracker/type/5", "name", "Specs", "keyName", "SPEC")));
		Integer page = id(create(admin(), "/rest/wikipage", Map.of("project", "/project/" + projectId, "name", "Trackers", "markup", "[{TrackerList projectId='" + projectId + "'}]")));
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "wiki/" + page);
			String diagram = browser.clickAndAwaitPopup("a[onclick*='/proj/tracker/classDiagram.spr?tracker_id=" + tracker + "']");
			String branches = browser.clickAndAwaitPopup("a[onclick*='/branching/trackerBaselinesAndBranches.spr?mode=documentView&trackerId=" + tracker + "&']");
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
			browser.open(diagram);
			assertEquals("Tracker class diagram: Specs", browser.eval("document.title"));
			browser.open(branches);
			assertTrue(browser.url().contains("/branching/trackerBaselinesAndBranches.spr") && browser.text().contains("Branches\nMaster"), browser.text());
		}
	}
}
