package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewConfig;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The menus of the item page and the tracker page through the real dispatcher and Tomcat's JSP engine
 * ({@link WebTestServer}), in the system administrator's signed-in session behind the licence check, their entries
 * clicked in a browser engine that runs the pages' scripts ({@link Browser}).
 */
class ItemAndTrackerMenusScreensTest extends DispatcherTestBase {

	private static final Pattern ITEM_ID = Pattern.compile("(?:/issue/|/item/|task_id=)(\\d+)");

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		server.addServlet("displayDocument", new DisplayDocument(), "/displayDocument/*", "/displayDocument");
		admin = server.signIn(admin());
		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Menus\",\"keyName\":\"MNU\",\"description\":\"The menus of items and trackers\"}");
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
	void itemPageMenu() throws Exception {
		Integer chores = createTracker("Task", "Chores", "CHR"), errands = createTracker("Task", "Errands", "ERR");
		Integer plants = createItem(chores, "Water the plants", ""), cat = createItem(chores, "Feed the cat", "");
		try (Browser browser = server.browser(admin())) {
			// copied, the item can be pasted after itself: a copy follows it
			browser.open(url("issue/" + plants));
			browser.clickAndWait(".itemActions a[onclick*='issueCopyMoveConfig.copy)']");
			browser.clickAndWait(".itemActions a[onclick*=\"position: 'After'\"]");
			assertEquals(2, names(chores).stream().filter("Water the plants"::equals).count(), names(chores).toString());
			// copied to the tracker the prompt names, and deleted there
			browser.answerPrompts(errands.toString());
			browser.open(url("issue/" + plants));
			browser.clickAndWait(".itemActions a[onclick*='issueCopyMoveConfig.copyTo)']");
			assertTrue(browser.url().endsWith("/tracker/" + errands) && names(errands).equals(List.of("Water the plants")), browser.url());
			Integer copy = id((String) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) JSON.readValue(page("rest/tracker/" + errands + "/items").body(), Map.class)).get("items")).get(0)).get("uri"));
			browser.open(url("issue/" + copy));
			browser.clickAndWait(".itemActions a[onclick*='removeTrackerItems']");
			assertTrue(browser.url().endsWith("/tracker/" + errands) && names(errands).isEmpty(), browser.url());

			// cut, another one is pasted below it
			browser.open(url("issue/" + cat));
			browser.clickAndWait(".itemActions a[onclick*='issueCopyMoveConfig.cut)']");
			browser.open(url("issue/" + plants));
			browser.clickAndWait(".itemActions a[onclick*=\"position: 'Child'\"]");
			assertTrue(page("rest/item/" + plants + "/children").body().contains("Feed the cat"));
			// the new item forms: a duplicate, one before it
			browser.open(url("issue/" + plants));
			browser.clickAndWait(".itemActions a[href$='/tracker/" + chores + "/create?template_id=" + plants + "']");
			assertTrue((Boolean) browser.eval("document.querySelector('input[name=summary]').value == 'Water the plants'"), browser.url());
			browser.open(url("issue/" + plants));
			browser.clickAndWait(".itemActions a[href$='/create?before=" + plants + "']");
			assertTrue((Boolean) browser.eval("document.querySelector('input[name=position]').value == 'Before'"), browser.url());
			// the forms in a window of their own
			browser.open(url("issue/" + plants));
			for (String form : List.of("addAttachment.spr?task_id=" + plants, "openEntityLabelPopup.do?entityTypeId=9&entityId=" + plants,
					"exportRequirementsAsOffice.spr?tracker_id=" + chores)) {
				browser.click(".itemActions a[onclick*='" + form.substring(0, form.indexOf('?')) + "'], .itemActions a[data-url*='" + form.substring(0, form.indexOf('?')) + "']");
				assertEquals(200, admin.get(popup(browser, form).substring(server.getBase().toString().length())).statusCode());
			}
			// starred, it is among the user's #Starred
			browser.clickAndWait(".itemActions a.starIt");
			assertTrue((Boolean) browser.eval("document.querySelector('.itemActions a.unstarIt') != null"), browser.url());
		}
	}

	@Test
	void configurationItemMenus() throws Exception {
		// a release's page: its menu, its transitions and new item entries lead to the release's forms
		Integer releases = createTracker("Release", "Milestones", "MST");
		Integer release = createItem(releases, "Release 1", "");
		String page = page("item/" + release).body();
		Matcher transition = Pattern.compile("href=\"/cb/(cmdb/" + release + "/edit\\?transition_id=(\\d+))\"").matcher(page);
		assertTrue(transition.find() && page.contains("href=\"/cb/cmdb/" + releases + "/create?parent_id=" + release + "\"") && page.contains(">View in Planner</a>"), page);
		String form = page(transition.group(1)).body();
		assertTrue(form.contains("name=\"transition_id\" value=\"" + transition.group(2) + "\"") && form.contains("value=\"Release 1\""), form);
		assertTrue(page("cmdb/" + releases + "/create?parent_id=" + release).body().contains("<title>Milestones: "));
		// an item of the bugs that refer to releases, referring to it
		Matcher referring = Pattern.compile("href=\"/cb/(tracker/(\\d+)/create\\?source_task_id=" + release + ")&amp;discard_template_field=true\"").matcher(page);
		assertTrue(referring.find(), page);
		assertTrue(admin.get(referring.group(1)).headers().firstValue("Location").orElse("").endsWith("/proj/tracker/submitNew.spr?tracker_id=" + referring.group(2) + "&source_task_id=" + release));

		try (Browser browser = server.browser(admin())) {
			browser.open(url("item/" + release));
			browser.clickAndWait(".itemActions a[href*='releaseCoverage.spr?task_id=" + release + "']");
			assertTrue(browser.text().contains("Release 1"), browser.text());
			// the new referring item's form refers to the release; saved, the item does
			browser.open(url(referring.group(1)));
			browser.eval("document.querySelector('input[name=summary]').value = 'Crash'; document.querySelector('select[name=\"fieldValues[14].choiceFieldValues\"]').value = '3'");
			assertTrue((Boolean) browser.eval("document.querySelector('.chooseReferences input[value^=\"9-" + release + "\"]') != null"), browser.url());
			browser.clickAndWait("input[name=SUBMIT]");
			Matcher bug = ITEM_ID.matcher(browser.url());
			assertTrue(bug.find() && page("rest/item/" + bug.group(1)).body().contains("/item/" + release + "\""), browser.url());
		}

		// a test case's: a test run of it, whose Run opens the runner in a window of its own
		Integer cases = createTracker("Testcase", "Checks", "CHK"), runs = createTracker("Testrun", "Check runs", "CHR");
		Integer testCase = createItem(cases, "Log in", "");
		Matcher newRun = Pattern.compile("href=\"/cb/(tracker/" + runs + "/create\\?tests=" + testCase + "/1)\"").matcher(page("issue/" + testCase).body());
		assertTrue(newRun.find());
		HttpResponse<String> runForm = admin.get(newRun.group(1));
		assertTrue(runForm.headers().firstValue("Location").orElse("").endsWith("/proj/tracker/submitNew.spr?tracker_id=" + runs + "&tests=" + testCase + "/1"));
		HttpResponse<String> created = admin.post("proj/tracker/createtestrun.spr", form("tracker_id", runs.toString(), "tests", testCase.toString(), "summary", "Log in run",
				"_runOnlyAcceptedTestCases", "on", "SUBMIT", "Save"));
		Matcher run = ITEM_ID.matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(run.find(), created.body());
		try (Browser browser = server.browser(admin())) {
			browser.open(url("issue/" + run.group(1)));
			browser.click(".itemActions a[onclick*=\"runTestRun('testRunner'\"]");
			assertTrue(page(popup(browser, "/testset/testRunner.spr?task_id=" + run.group(1)).substring(server.getBase().toString().length())).body().contains("Log in"));
			// the run of the test case leads back to it
			Integer caseRun = id((String) ((Map<?, ?>) ((List<?>) JSON.readValue(page("rest/item/" + run.group(1) + "/children").body(), List.class)).get(0)).get("uri"));
			browser.open(url("issue/" + caseRun));
			browser.clickAndWait(".itemActions a[title='Go to the test set']");
			assertTrue(browser.url().endsWith("/issue/" + run.group(1)), browser.url());
			// the test cases checked in their table make a new run
			browser.open(url("category/" + cases + "?view_id=-2"));
			browser.waitUntil("document.querySelector('#trackerItems input[value=\"" + testCase + "\"]') != null");
			browser.click("#trackerItems input[value='" + testCase + "']");
			browser.clickAndWait(".trackerActions a[href*='createTestRunFromTestCases(" + runs + ")']");
			assertTrue((Boolean) browser.eval("document.querySelector('input[name=tests]').value == '" + testCase + "'"), browser.url());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void trackerPageMenus() throws Exception {
		Integer chores = createTracker("Task", "Groceries", "GRO");
		Integer milk = createItem(chores, "Buy milk", ""), bread = createItem(chores, "Buy bread", "");
		try (Browser browser = server.browser(admin())) {
			// the table lists the tracker's items only; the checked one is copied and pasted into the tracker, then deleted
			browser.open(url("tracker/" + chores));
			browser.waitUntil("document.querySelectorAll('#trackerItems input[name=selectedItems]').length == 2");
			browser.click("#trackerItems input[value='" + milk + "']");
			browser.clickAndWait(".trackerActions a[href='copy']");
			browser.waitUntil("document.querySelectorAll('#trackerItems input[name=selectedItems]').length == 2");
			browser.clickAndWait(".trackerActions a[href='paste']");
			assertEquals(2, names(chores).stream().filter("Buy milk"::equals).count(), names(chores).toString());
			browser.waitUntil("document.querySelectorAll('#trackerItems input[name=selectedItems]').length == 3");
			browser.click("#trackerItems input[value='" + milk + "']");
			browser.clickAndWait(".trackerActions a[href='delete']");
			assertEquals(2, names(chores).size(), names(chores).toString());
			// mass edit and tags of the checked items, a test of Reset Ratings, a new baseline of the tracker
			browser.waitUntil("document.querySelectorAll('#trackerItems input[name=selectedItems]').length == 2");
			browser.click("#trackerItems input[value='" + bread + "']");
			browser.click(".trackerActions a[href*='addItemIdsAndShowPopupInline']");
			assertTrue(popup(browser, "openEntityLabelPopup.do").endsWith("&itemIds=" + bread));
			browser.click(".trackerActions a[onclick*='createNewBaseline']");
			assertTrue(page(popup(browser, "createBaseline.spr").substring(server.getBase().toString().length())).body().contains("name=\"tracker_id\" value=\"" + chores + "\""));
			// the forms of the tracker's branches, baselines, reviews and exports of the checked items, in a window of their own
			for (String[] entry : new String[][] { { "createBranch.spr", "branching/createBranch.spr?trackerId=" + chores }, { "trackerBaselinesAndBranches",
					"trackerBaselinesAndBranches.spr?trackerId=" + chores }, { "mergeRequests.spr", "mergeRequests.spr?isPopup=true&tracker_id=" + chores },
					{ "reviewType=trackerReview", "createTrackerItemReview.spr?reviewType=trackerReview&sourceIds=" + chores }, { "sendSelectionToReview",
					"reviewType=trackerItemReview&sourceIds=" + bread }, { "exportSelectionToWord", "&taskIds=" + bread } }) {
				browser.click(".trackerActions a[onclick*='" + entry[0] + "'], .trackerActions a[href*='" + entry[0] + "']");
				assertTrue(admin.get(popup(browser, entry[1]).substring(server.getBase().toString().length())).statusCode() < 400, entry[1]);
			}
			browser.click(".trackerActions a[href*='resetRatings']");
			browser.clickAndWait(".trackerActions a[href='massEdit']");
			assertTrue(browser.text().contains("GRO-" + bread) && !browser.text().contains("instead of POST"), browser.text());
			browser.eval("document.querySelector('input[name=\"customFieldValue(8)\"]').value = 'someday'");
			browser.clickAndWait("#content input.button");
			assertTrue(browser.text().contains("someday") && browser.url().endsWith("/proj/tracker/massUpdate.do"), browser.text());
			// the views: this one becomes the default, a new one's form
			browser.open(url("tracker/" + chores));
			browser.clickAndWait(".trackerViews a[href*='setViewAsDefault.spr']");
			assertTrue(page("tracker/" + chores).body().contains("unsetViewAsDefault.spr?tracker_id=" + chores));
			browser.clickAndWait(".trackerViews a[href$='view_id=-1']");
			assertTrue(browser.url().contains("/proj/tracker/view.spr"), browser.url());
			// the tracker's traceability matrix
			browser.open(url("tracker/" + chores));
			browser.clickAndWait(".trackerActions a[href*='traceabilitymatrix.spr']");
			browser.clickAndWait("#content input[type=submit]");
			assertTrue(browser.text().contains("Buy bread"), browser.text());
			assertTrue(browser.dialogs().contains("The ratings are reset.") && browser.errors().isEmpty(), browser.dialogs() + " " + browser.errors());
		}
	}

	@Test
	void commentAssociationAndDocumentViewMenus() throws Exception {
		Integer needs = createTracker("Requirement", "Wishes", "WSH");
		Integer filter = createItem(needs, "Keep the filter", ""), order = createItem(needs, "Keep the order", "");
		assertTrue(admin.post("ajax/tracker/inlineComment.spr", form("task_id", filter.toString(), "description", "Agreed", "visibility", "")).body().matches("\\d+"));
		assertTrue(admin.post("proj/tracker/addAssociation.do", form("method", "create", "fromTypeId", "9", "fromId", filter.toString(), "assocType", "1",
				"comment", "", "format", "W", "searchItem", "9-" + order)).body().contains("Your changes were saved."));
		try (Browser browser = server.browser(admin())) {
			// the comment's and the association's Delete
			browser.open(url("issue/" + filter));
			browser.clickAndWait(".commentActions a[onclick*='confirmDeleteAttachment']");
			assertTrue(browser.url().contains("/issue/" + filter) && !page("issue/" + filter).body().contains("Agreed"), browser.url());
			browser.eval("document.querySelector('details[data-tab=relations]').open = true");
			browser.waitUntil("document.querySelector('.relations a[onclick*=confirmDeleteAssociation]') != null");
			browser.clickAndWait(".relations a[onclick*='confirmDeleteAssociation']");
			assertEquals("[]", page("rest/item/" + filter + "/associations").body());

			// a branch of the tracker, made in its form (a window of its own), whose page offers its merges
			browser.open(url("tracker/" + needs));
			browser.click(".trackerActions a[onclick*='createBranch.spr']");
			browser.open(popup(browser, "createBranch.spr?trackerId=" + needs));
			browser.eval("document.getElementById('branchName').value = 'Next'");
			browser.clickAndWait("#content input[type=submit]");
			Matcher branch = Pattern.compile("href=\"/cb/tracker/(\\d+)\">Next</a>").matcher("");
			for (long end = System.currentTimeMillis() + 20000; !(branch = branch.reset(page("branching/trackerBaselinesAndBranches.spr?trackerId=" + needs).body())).find()
					&& System.currentTimeMillis() < end;) {
				Thread.sleep(200);
			}
			browser.open(url("tracker/" + branch.group(1)));
			browser.clickAndWait(".trackerActions a[href*='diff.spr?branchId=" + branch.group(1) + "']");
			assertEquals("Compare with the branch: Next", browser.eval("document.title"));

			// the item's subtree in the document view
			createItem(needs, "Keep it sorted", form("parent_id", filter.toString()));
			browser.open(url("issue/" + filter));
			browser.clickAndWait(".itemActions a[href*='subtreeRoot=" + filter + "']");
			browser.waitUntil("document.querySelector('.paragraphTitle') != null");
			assertEquals(List.of("Keep the filter", "Keep it sorted"), browser.eval("Array.prototype.map.call(document.querySelectorAll('.paragraphTitle > a'), a => a.textContent)"));

			// a paragraph of the document view: copied right after itself, a new one after it
			browser.open(url("tracker/" + needs + "?view_id=-11"));
			browser.waitUntil("document.querySelector('.paragraphActions') != null");
			browser.clickAndWait(".requirement[id='" + order + "'] a[href*='copyTrackerItem']");
			browser.waitUntil("document.querySelectorAll('.paragraphTitle').length == 4");
			assertEquals(List.of("Keep the filter", "Keep it sorted", "Keep the order", "Keep the order"), browser.eval("Array.prototype.map.call(document.querySelectorAll('.paragraphTitle > a'), a => a.textContent)"));
			browser.clickAndWait(".requirement[id='" + filter + "'] a[href*='addRequirementAfter']");
			assertTrue((Boolean) browser.eval("document.querySelector('input[name=position]').value == 'After'"), browser.url());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void documentViewReferringItemMenus() throws Exception {
		// requirements the test cases verify, which refer to risks, which refer to the requirements that mitigate them; runs of the test cases
		Integer needs = createTracker("Requirement", "Needs", "NDS"), proofs = createTracker("Testcase", "Proofs", "PRF"), risks = createTracker("Risk", "Hazards", "HZD");
		Integer runs = createTracker("Testrun", "Proof runs", "PRR");
		addReference(proofs, 17, "Verifies", needs);
		addReference(needs, null, "Risks", risks);
		addReference(risks, null, "Mitigations", needs);
		Integer need = createItem(needs, "Stay dry", ""), hazard = createItem(risks, "Rain", ""), proof = createItem(proofs, "Stand in the rain", "");
		String row = ".requirement[id='" + need + "'] ";
		try (Browser browser = server.browser(admin())) {
			// a test case of the requirement in the entry's tracker, which the requirement's references then lead to
			openDocumentView(browser, needs);
			browser.clickAndWait(row + "a[onclick=generateTestCaseForId][tracker_id='" + proofs + "']");
			assertTrue(names(proofs).contains("Test of Stay dry"), names(proofs).toString());
			browser.waitUntil("document.querySelector(\"" + row + "a[onclick=openIssue]\") != null");
			browser.clickAndWait(row + "a[onclick=openIssue]");
			assertTrue(browser.url().matches(".*/(issue|item)/\\d+") && browser.text().contains("Test of Stay dry"), browser.url());
			// a new risk referring to it
			openDocumentView(browser, needs);
			browser.clickAndWait(row + "a[href*='/tracker/" + risks + "/create?source_task_id=" + need + "']");
			assertTrue(browser.url().contains("submitNew.spr?tracker_id=" + risks + "&source_task_id=" + need) && browser.url().contains("callback=refreshAfterAddReference"), browser.url());
			// a risk of it, saved in its form
			openDocumentView(browser, needs);
			browser.clickAndWait(row + "a[href*='/trackers/risk/create.spr?tracker_id=" + risks + "&requirementId=" + need + "']");
			browser.eval("document.querySelector('input[name=summary]').value = 'Flood'");
			browser.clickAndWait("#content input[name=SUBMIT]");
			assertTrue(names(risks).contains("Flood") && page("issue/" + need).body().contains("Flood"), page("issue/" + need).body());
			// a mitigation requirement of a risk
			openDocumentView(browser, risks);
			browser.clickAndWait(".requirement[id='" + hazard + "'] a[href*='/trackers/mitigationRequirement/create.spr?tracker_id=" + needs + "&riskId=" + hazard + "']");
			assertEquals(hazard.toString(), browser.eval("document.querySelector('input[name=riskId]').value"));
			// a test run of a test case
			openDocumentView(browser, proofs);
			browser.clickAndWait(".requirement[id='" + proof + "'] a[onclick=generateTestRunForId][test_run_tracker_id='" + runs + "']");
			assertTrue((Boolean) browser.eval("document.querySelector('input[name=tests]').value == '" + proof + "'"), browser.url());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void documentViewCommentKeepsItsView() throws Exception {
		// a comment of the document view's dialog, posted with the name of another page: the dialog closes as after any comment
		Integer item = createItem(createTracker("Requirement", "Remarks", "RMK"), "Stay short", "");
		HttpResponse<String> posted = admin.post("proj/tracker/docview/addAttachment.spr", form("task_id", item.toString(), "format", "W", "visibility", "",
				"description", "Noted", "viewName", "/bugs/tracker/docview/close.jsp"));
		assertTrue(posted.body().contains("refreshAfterComment"), posted.body());
	}

	@Test
	void serviceDeskAttachment() throws Exception {
		// the request's Add attachment: the comment form in a window of its own, saved, back at the request
		Integer printer = createItem(createTracker("Task", "Requests", "REQ"), "Fix the printer", "");
		try (Browser browser = server.browser(admin())) {
			browser.open(url("servicedesk/showItem.spr?task_id=" + printer));
			browser.open(browser.clickAndAwaitPopup("a[onclick*='addAttachment.spr?closeAfterSubmit=true']"));
			browser.eval("document.querySelector('textarea[name=description]').value = 'Out of toner'");
			browser.clickAndWait("#content input.button");
			browser.waitUntil("location.pathname.endsWith('/servicedesk/showItem.spr')");
			assertTrue(browser.text().contains("Out of toner"), browser.text());
		}
	}

	@Test
	void reviewVote() throws Exception {
		// (an option switches the items' reviews on) a review of an item by two; once the other has voted, the entry lets the user vote
		Config.getReviewConfig().setHideTrackerItemReview(false);
		try {
			String uri = (String) JSON.readValue(admin.json("POST", "rest/user", "{\"name\":\"voter\",\"password\":\"voter-pass\",\"email\":\"voter@example.org\"}").body(), Map.class).get("uri");
			assertEquals(200, admin.json("PUT", "rest/project/" + projectId + "/role/Project%20Admin/members", "[{\"uri\":\"/user/1\"},{\"uri\":\"" + uri + "\"}]").statusCode());
			UserDto voter = ((UserDao) getBean("userDao")).findByName("voter");
			Integer tracker = createTracker("Task", "Reviewed chores", "RVW");
			TrackerItemDto item = getBean(TrackerItemManager.class).findById(admin(), createItem(tracker, "Sweep the floor", ""));
			TrackerItemReviewConfig config = new TrackerItemReviewConfig();
			config.setRequiredApprovals(2);
			assertEquals(2, getBean(TrackerItemReviewDao.class).startReview(admin(), item, List.of(admin(), voter), config));
			String vote = "rest/item/" + item.getId() + "/version/" + item.getVersion() + "/review";
			HttpResponse<String> voted = server.signIn(voter).json("POST", vote, "{\"rating\":1}");
			assertEquals(200, voted.statusCode(), voted.body());
			try (Browser browser = server.browser(admin())) {
				browser.open(url("issue/" + item.getId()));
				browser.clickAndWait(".itemActions a[onclick*='showReviewDialog']");
				assertTrue(browser.errors().isEmpty() && (Boolean) browser.eval("document.querySelector(\".itemActions a[onclick*=showReviewDialog]\") == null"), browser.errors().toString());
			}
			assertEquals(Integer.valueOf(2), new JdbcTemplate((DataSource) getBean("dataSource")).queryForObject("SELECT COUNT(*) FROM task_review WHERE task_id = ?"
					+ " AND reviewed_at IS NOT NULL AND rating = 1", Integer.class, item.getId()));
		} finally {
			Config.getReviewConfig().setHideTrackerItemReview(true);
		}
	}

	@Test
	void duplicate() throws Exception {
		// the item menu's Duplicate: its form, with the template's values, saves a new item; the template stays as it was
		Integer shelves = createTracker("Task", "Housework", "HSW");
		Integer template = createItem(shelves, "Dust the shelves", form("fieldValues[2].choiceFieldValues", "2"));
		try (Browser browser = server.browser(admin())) {
			browser.open(url("issue/" + template));
			browser.clickAndWait(".itemActions a[href$='/create?template_id=" + template + "']");
			browser.eval("document.querySelector('input[name=summary]').value = 'Dust the shelves again'");
			browser.clickAndWait("input[name=SUBMIT]");
			Matcher copy = ITEM_ID.matcher(browser.url());
			assertTrue(copy.find() && !copy.group(1).equals(template.toString()) && browser.text().contains("High"), browser.url());
		}
		assertEquals(List.of("Dust the shelves", "Dust the shelves again"), names(shelves).stream().sorted().toList());
	}

	@Test
	void releaseTransitionCardboardAndStatistics() throws Exception {
		// a release's transition saves; its card board's Show and its statistics' permanent link show the release
		Integer release = createItem(createTracker("Release", "Versions", "VRS"), "Release 5", "");
		try (Browser browser = server.browser(admin())) {
			browser.open(url("item/" + release));
			browser.clickAndWait(".itemActions a[href*='/cmdb/" + release + "/edit?transition_id=']");
			browser.clickAndWait("input[name=SUBMIT]");
			assertTrue(browser.url().endsWith("/item/" + release + "/stats") && browser.text().contains("Release 5 In Development"), browser.text());
			browser.open(url("cardboard/" + release));
			browser.clickAndWait("#cardboardForm input[type=submit]");
			assertTrue(browser.url().contains("/cardboard/" + release + "?task_id=" + release) && browser.text().contains("Configure Cardboard"), browser.url());
		}
		assertTrue(page("item/" + release + "/stats?task_id=" + release).body().contains("Release 5"));
	}

	@Test
	void addAttachmentFiles() throws Exception {
		// the item menu's Add Attachment: two files chosen in its form are attached, and download as they were
		Integer receipts = createItem(createTracker("Task", "Paperwork", "PPW"), "File the receipts", "");
		try (Browser browser = server.browser(admin())) {
			browser.open(url("issue/" + receipts));
			browser.click(".itemActions a[onclick*='addAttachment.spr']");
			browser.open(popup(browser, "addAttachment.spr?task_id=" + receipts));
			browser.eval("var chosen = new DataTransfer(); chosen.items.add(new File([new Uint8Array([0, 255, 10, 128])], 'scan.bin'));"
					+ " chosen.items.add(new File(['M\u00e4rz\\n'], 'notes.txt')); document.querySelector('input[type=file]').files = chosen.files;"
					+ " document.querySelector('textarea[name=description]').value = 'Receipts of March'");
			browser.clickAndWait("#content input.button");
		}
		String details = page("issue/" + receipts).body();
		for (Map.Entry<String, byte[]> file : Map.of("scan.bin", new byte[] { 0, -1, 10, -128 }, "notes.txt", "M\u00e4rz\n".getBytes(StandardCharsets.UTF_8)).entrySet()) {
			Matcher link = Pattern.compile("href=\"/cb/(displayDocument/" + file.getKey() + "[^\"]+)\">").matcher(details);
			assertTrue(details.contains("Receipts of March") && link.find(), details);
			assertArrayEquals(file.getValue(), admin.download(link.group(1).replace("&amp;", "&")).body());
		}
	}

	/** @return the address of the server's page */
	private static String url(String path) {
		return server.getBase().resolve(path).toString();
	}

	/** opens the tracker's document view and waits for its paragraphs */
	private static void openDocumentView(Browser browser, Integer tracker) {
		browser.open(url("tracker/" + tracker + "?view_id=-11"));
		browser.waitUntil("document.querySelector('.referringActions') != null");
	}

	/** adds to the tracker a reference field (the given field id, else a new choice field) to the items of the other tracker */
	private static void addReference(Integer tracker, Integer id, String label, Integer target) throws Exception {
		Matcher layout = Pattern.compile("var fieldConfigs = (\\[.*?\\]);\n").matcher(page("proj/tracker/layout.spr?tracker_id=" + tracker).body());
		assertTrue(layout.find());
		List<Map<String, Object>> fields = JSON.readValue(layout.group(1), List.class);
		Integer field = id != null ? id : Integer.valueOf(page("trackers/ajax/nextCustomFieldId.spr?tracker_id=" + tracker + "&type=choiceList").body().trim());
		fields.removeIf(config -> field.equals(config.get("id")));
		fields.add(Map.of("id", field, "label", label, "type", 6, "refType", 9, "multiple", true, "accessCtrl", 0,
				"referenceFilters", List.of(Map.of("id", projectId, "explicitly", List.of(Map.of("trackers", List.of(Map.of("id", target, "selected", true))))))));
		HttpResponse<String> saved = admin.json("POST", "trackers/ajax/fieldConfiguration.spr?tracker_id=" + tracker, JSON.writeValueAsString(fields));
		assertEquals(200, saved.statusCode(), saved.body());
	}

	/** @return the names of the tracker's items */
	private static List<String> names(Integer tracker) throws Exception {
		List<String> names = new ArrayList<>();
		for (Object item : (List<?>) ((Map<?, ?>) JSON.readValue(page("rest/tracker/" + tracker + "/items").body(), Map.class)).get("items")) {
			names.add((String) ((Map<?, ?>) item).get("name"));
		}
		return names;
	}

	/** @return the address of the window the page opened with the text, once it has opened */
	private static String popup(Browser browser, String part) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (String opened : browser.popups()) {
				if (opened.contains(part)) {
					return opened;
				}
			}
		}
		throw new AssertionError(part + " not in " + browser.popups());
	}

	/** a GET that must answer 200 */
	private static HttpResponse<String> page(String path) throws Exception {
		HttpResponse<String> response = admin.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** @return the form body of the names and values, encoded */
	private static String form(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/** @return the id of the tracker the tracker form made, on which Project Admin may do everything */
	private static Integer createTracker(String type, String name, String key) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId,
				form("type", type, "name", name, "keyName", key, "description", name, "descriptionFormat", "W", "usingWorkflow", "true", "SUBMIT", "Save"));
		assertEquals(302, created.statusCode(), created.body());
		Matcher id = Pattern.compile("tracker_id=(\\d+)").matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(id.find(), created.headers().toString());
		Integer tracker = Integer.valueOf(id.group(1));
		assertEquals(200, admin.json("POST", "trackers/ajax/permissions.spr?tracker_id=" + tracker, "[{\"role\":2,\"access\":33554431}]").statusCode());
		return tracker;
	}

	/** @return the id of the item the item form made */
	private static Integer createItem(Integer tracker, String summary, String moreFields) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/submitNew.spr", form("tracker_id", tracker.toString(), "summary", summary, "SUBMIT", "Save")
				+ (moreFields.isEmpty() ? "" : "&" + moreFields));
		assertEquals(302, created.statusCode(), created.body());
		Matcher id = ITEM_ID.matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(id.find(), created.headers().toString());
		return Integer.valueOf(id.group(1));
	}
}
