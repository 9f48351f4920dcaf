package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The screens of trackers and items through the real dispatcher, the Struts action servlet and Tomcat's JSP
 * engine ({@link WebTestServer}), in the system administrator's signed-in session behind the licence check: one short
 * test per screen family, each reading the page it gets and sending each form once with a required field left empty
 * (the page comes back with the error) and once filled in. The families build on each other (a project, then its
 * trackers and items), so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrackerScreensTest extends DispatcherTestBase {

	private static final Pattern TRACKER_ID = Pattern.compile("tracker_id=(\\d+)");
	private static final Pattern ITEM_ID = Pattern.compile("(?:/issue/|/item/|task_id=)(\\d+)");

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;
	private static Integer bugTracker;
	private static Integer bug;
	private static Integer release;
	private static Integer testCases;
	private static Integer testCase;
	private static Integer testRun;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		// as CodeBeamerContextListener does once the installation is finished (its data upgrade makes the review project)
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		admin = server.signIn(admin());

		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Screens\",\"keyName\":\"SCR\",\"description\":\"The screens of trackers\"}");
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
	@Order(1)
	void trackerConfiguration() throws Exception {
		HttpResponse<String> form = page("proj/tracker/newTracker.spr?proj_id=" + projectId + "&type=Bug");
		assertTrue(form.body().contains("name=\"keyName\"") && form.body().contains("name=\"type\""), form.body());

		HttpResponse<String> noName = admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId,
				form("type", "Bug", "name", "", "keyName", "BUG", "description", "Bugs", "descriptionFormat", "W", "usingWorkflow", "true", "SUBMIT", "Save"));
		assertEquals(200, noName.statusCode(), noName.body());
		assertTrue(noName.body().contains("Name is required."), noName.body());

		bugTracker = createTracker("Bug", "Defects", "DEF");
		HttpResponse<String> configuration = page("proj/tracker/configuration.spr?tracker_id=" + bugTracker);
		assertTrue(configuration.body().contains("Summary") && configuration.body().contains("Resolved"), configuration.body());

		// the permissions (a JSON body, as the page's editor sends it): Project Admin may do everything
		HttpResponse<String> permissions = admin.json("POST", "trackers/ajax/permissions.spr?tracker_id=" + bugTracker, "[{\"role\":2,\"access\":33554431}]");
		assertEquals(200, permissions.statusCode(), permissions.body());
		assertTrue(page("proj/tracker/permissions.spr?tracker_id=" + bugTracker).body().contains("&#034;access&#034;:33554431"));

		// a field: the configuration the page shows, one label changed and a new text field, sent back as JSON
		List<Map<String, Object>> configs = fieldConfigs(bugTracker);
		for (Map<String, Object> field : configs) {
			if ("Category".equals(field.get("label"))) {
				field.put("label", "Area");
			}
		}
		String next = page("trackers/ajax/nextCustomFieldId.spr?tracker_id=" + bugTracker + "&type=customField").body().trim();
		configs.add(Map.of("id", Integer.valueOf(next), "label", "Customer", "type", 0, "listable", true, "required", false));
		HttpResponse<String> saved = admin.json("POST", "trackers/ajax/fieldConfiguration.spr?tracker_id=" + bugTracker, JSON.writeValueAsString(configs));
		assertEquals(200, saved.statusCode(), saved.body());
		HttpResponse<String> layout = page("proj/tracker/layout.spr?tracker_id=" + bugTracker);
		assertTrue(layout.body().contains("\"label\":\"Area\"") && layout.body().contains("\"label\":\"Customer\""), layout.body());

		// the workflow: a new transition Suspended -> Closed, once without a name
		HttpResponse<String> transition = page("proj/tracker/stateTransition.spr?tracker_id=" + bugTracker);
		String suspended = option(transition.body(), "Suspended"), closed = option(transition.body(), "Closed");
		String url = "proj/tracker/stateTransition.spr?tracker_id=" + bugTracker;
		HttpResponse<String> unnamed = admin.post(url, form("transitionJSON",
				"{\"name\":\"\",\"fromStatus\":{\"id\":" + suspended + "},\"toStatus\":{\"id\":" + closed + "}}", "SUBMIT", "Save"));
		assertEquals(200, unnamed.statusCode(), unnamed.body());
		assertTrue(unnamed.body().contains("Name is required."), unnamed.body());
		HttpResponse<String> named = admin.post(url, form("transitionJSON",
				"{\"name\":\"Drop\",\"fromStatus\":{\"id\":" + suspended + "},\"toStatus\":{\"id\":" + closed + "}}", "SUBMIT", "Save",
				"referrer", "/proj/tracker/stateTransitions.spr?tracker_id=" + bugTracker));
		assertEquals(302, named.statusCode(), named.body());
		assertTrue(page("proj/tracker/stateTransitions.spr?tracker_id=" + bugTracker).body().contains(">Drop</a>"));
	}

	@Test
	@Order(2)
	void items() throws Exception {
		HttpResponse<String> form = page("proj/tracker/submitNew.spr?tracker_id=" + bugTracker);
		assertTrue(form.body().contains("name=\"summary\""), form.body());

		HttpResponse<String> noSummary = admin.post("proj/tracker/submitNew.spr",
				form("tracker_id", bugTracker.toString(), "summary", "", "details", "x", "SUBMIT", "Save"));
		assertEquals(200, noSummary.statusCode(), noSummary.body());
		assertTrue(noSummary.body().contains("Mandatory Summary value is missing"), noSummary.body());

		bug = createItem(bugTracker, "The planner loses its filter");
		HttpResponse<String> details = page("issue/" + bug);
		assertTrue(details.body().contains("The planner loses its filter"), details.body());

		// edit, then a comment, then a transition (Start: New -> In Progress)
		HttpResponse<String> edited = admin.post("proj/tracker/addUpdateTrackerItem.spr",
				form("tracker_id", bugTracker.toString(), "task_id", bug.toString(), "summary", "The planner loses its filter on reload", "SUBMIT", "Save"));
		assertEquals(302, edited.statusCode(), edited.body());
		HttpResponse<String> commented = admin.post("proj/tracker/addUpdateTrackerItem.spr",
				form("tracker_id", bugTracker.toString(), "task_id", bug.toString(), "summary", "The planner loses its filter on reload",
						"comment", "Seen on the test server too", "commentFormat", "W", "SUBMIT", "Save"));
		assertEquals(302, commented.statusCode(), commented.body());
		HttpResponse<String> start = page("proj/tracker/addUpdateTrackerItem.spr?task_id=" + bug + "&transition_id=" + transitionId("Start"));
		assertTrue(start.body().contains("name=\"transition_id\""), start.body());
		HttpResponse<String> started = admin.post("proj/tracker/addUpdateTrackerItem.spr",
				form("tracker_id", bugTracker.toString(), "task_id", bug.toString(), "transition_id", transitionId("Start"),
						"summary", "The planner loses its filter on reload", "SUBMIT", "Save"));
		assertEquals(302, started.statusCode(), started.body());

		details = page("issue/" + bug);
		assertTrue(details.body().contains("on reload") && details.body().contains("Seen on the test server too")
				&& details.body().contains("In Progress"), details.body());
	}

	@Test
	@Order(3)
	void documentView() throws Exception {
		// trackers of outline types (requirements, tasks, ...) have the document view: its paragraphs come from the
		// document view controller, which the page loads
		Integer specs = createTracker("Requirement", "Specifications", "SPEC");
		grantAll(specs);
		createItem(specs, "The login page");
		HttpResponse<String> view = page("proj/tracker/browseTracker.do?tracker_id=" + specs + "&view_id=-11");
		assertTrue(view.body().contains("Document view") && view.body().contains("getDocumentView.spr?tracker_id=" + specs), view.body());
		HttpResponse<String> paragraphs = page("trackers/ajax/getDocumentView.spr?tracker_id=" + specs);
		assertTrue(paragraphs.body().contains("The login page"), paragraphs.body());
	}

	@Test
	@Order(4)
	void traceabilityBrowser() throws Exception {
		// the project's page offers its trackers; a tracker's page the levels, the trackers and types to follow
		HttpResponse<String> start = page("proj/tracker/traceabilitybrowser.spr?proj_id=" + projectId);
		assertTrue(start.body().contains("traceabilitybrowser.spr?tracker_id=" + bugTracker + "\">Defects</a>"), start.body());
		HttpResponse<String> browser = page("proj/tracker/traceabilitybrowser.spr?tracker_id=" + bugTracker);
		assertTrue(browser.body().contains("name=\"trackerList\"") && browser.body().contains(bugTracker + ": Defects"), browser.body());
		HttpResponse<String> matrix = page("proj/tracker/traceabilitymatrix.spr?proj_id=" + projectId);
		assertTrue(matrix.body().contains("Defects"), matrix.body());
	}

	@Test
	@Order(5)
	void riskAndServiceDesk() throws Exception {
		Integer risks = createTracker("Risk", "Risks", "RSK");
		grantAll(risks);
		Integer risk = createItem(risks, "The release slips");
		assertTrue(page("issue/" + risk).body().contains("The release slips"));
		// a risk with its likelihood (3 Occasional) and severity (5 Catastrophic), the first two choice lists, and with its
		// likelihood after mitigation (1 Improbable, severity kept) in the entered fields (Risk.properties)
		HttpResponse<String> created = admin.post("proj/tracker/submitNew.spr", form("tracker_id", risks.toString(), "summary", "The supplier fails",
				"fieldValues[1000].choiceFieldValues", "3", "fieldValues[1001].choiceFieldValues", "5",
				"fieldValues[10008].customFieldValue", "1", "fieldValues[10009].customFieldValue", "5", "SUBMIT", "Save"));
		assertEquals(302, created.statusCode(), created.body());
		Integer placed = itemId(created);
		String matrix = page("proj/tracker/riskmatrix.spr?tracker_id=" + risks).body();
		// (by risk: the matrix of the risk tracker's likelihood and severity, under the title the page gives it)
		assertTrue(matrix.contains("<h3 class=\"plugin-title\">Initial risk matrix</h3>") && matrix.contains("Catastrophic") && !matrix.contains("Invalid property"), matrix);
		// the risk is counted in its cell (row: likelihood, last column: Catastrophic), the one without values below the matrix
		String initial = matrix.substring(matrix.indexOf(">Initial risk matrix<"), matrix.indexOf(">Risk matrix after mitigation<"));
		String after = matrix.substring(matrix.indexOf(">Risk matrix after mitigation<"), matrix.indexOf(">Combined risk matrix<"));
		String cell = "<td style=\"field\"></td>".repeat(4) + "<td style=\"field\"><span class='item' data-item-ids='[" + placed + "]'>1 / 0</span>";
		assertTrue(initial.contains("<b>3</b> Occasional</td>" + cell) && initial.contains("data-item-ids=\"[" + risk + "]\">1</span>"), matrix);
		assertTrue(after.contains("<b>1</b> Improbable</td>" + cell), matrix);

		// the bug tracker on the service desk (its service desk settings in the tracker configuration)
		HttpResponse<String> shown = admin.post("proj/tracker/trackerServiceDeskConfig.spr", form("tracker_id", bugTracker.toString(),
				"title", "Report a problem", "description", "Problems of the screens", "enabled", "true", "removeImage", "false", "colorCode", ""));
		assertTrue(shown.statusCode() == 200 || shown.statusCode() == 302, shown.body());
		HttpResponse<String> desk = page("servicedesk/serviceDesk.spr");
		assertTrue(desk.body().contains("Service Desk"), desk.body());
		HttpResponse<String> request = page("servicedesk/addItem.spr?tracker_id=" + bugTracker);
		assertTrue(request.body().contains("name=\"summary\""), request.body());
		HttpResponse<String> noSummary = admin.post("servicedesk/addItem.spr", form("tracker_id", bugTracker.toString(), "summary", "", "SUBMIT", "Save"));
		assertEquals(200, noSummary.statusCode(), noSummary.body());
		HttpResponse<String> submitted = admin.post("servicedesk/addItem.spr", form("tracker_id", bugTracker.toString(), "summary", "I cannot log in",
				"fieldValues[14].choiceFieldValues", "3", "SUBMIT", "Save"));
		assertEquals(302, submitted.statusCode(), submitted.body());
		assertTrue(page("servicedesk/serviceDesk.spr").body().contains("I cannot log in"));
	}

	@Test
	@Order(6)
	void agile() throws Exception {
		Integer releases = createTracker("Release", "Versions", "VER");
		grantAll(releases);
		release = createItem(releases, "Release 1.0");
		HttpResponse<String> planner = page("planner/planner.spr?tracker_id=" + releases);
		assertTrue(planner.body().contains("Release 1.0"), planner.body());
		HttpResponse<String> board = page("cardboard/cardboard.spr?task_id=" + release);
		assertTrue(board.body().contains("showCardboard.spr"), board.body());
		// the lanes, as the board loads them: the columns of the release's cards
		HttpResponse<String> lanes = admin.post("proj/tracker/showCardboard.spr", form("releaseId", release.toString(), "reportId", "-2"));
		assertEquals(200, lanes.statusCode(), lanes.body());
		assertTrue(lanes.body().contains("To Do") && lanes.body().contains("Done"), lanes.body());
	}

	@Test
	@Order(7)
	void testManagement() throws Exception {
		testCases = createTracker("Testcase", "Login test cases", "LTC");
		Integer testSets = createTracker("Testset", "Login test sets", "LTS");
		Integer testRuns = createTracker("Testrun", "Login test runs", "LTR");
		grantAll(testCases);
		grantAll(testSets);
		grantAll(testRuns);

		HttpResponse<String> caseForm = page("proj/tracker/submitNew.spr?tracker_id=" + testCases);
		assertTrue(caseForm.body().contains("id=\"testCaseForm\""), caseForm.body());
		testCase = createItem(testCases, "Log in with a wrong password");
		HttpResponse<String> setForm = page("proj/tracker/submitNew.spr?tracker_id=" + testSets);
		assertTrue(setForm.body().contains("name=\"testCaseIdsInOrder\""), setForm.body());
		// (the test set form posts to the test set editor)
		HttpResponse<String> set = admin.post("testset/edit.spr",
				form("tracker_id", testSets.toString(), "summary", "Smoke", "testCaseIdsInOrder", testCase.toString(), "SUBMIT", "Save"));
		assertEquals(302, set.statusCode(), set.body());
		Integer testSet = itemId(set);

		// the tests of the run (its "tests" parameter, as the test set's "new run" link names them)
		HttpResponse<String> runForm = page("proj/tracker/createtestrun.spr?tracker_id=" + testRuns + "&tests=" + testSet);
		assertTrue(runForm.body().contains("name=\"tests\" value=\"" + testSet + "\""), runForm.body());
		// the page's "run only accepted test cases" checkbox (checked, the default) and the run's default name, sent as the page has them:
		// with the box checked the new test case (not accepted) makes no run; an empty summary takes the default name
		Matcher accepted = Pattern.compile("name=\"(runOnlyAcceptedTestCases)\" value=\"(\\w+)\" checked=\"checked\"").matcher(runForm.body());
		Matcher defaultName = Pattern.compile("name=\"orignalTestSetName\" value=\"([^\"]+)\"").matcher(runForm.body());
		assertTrue(accepted.find() && defaultName.find(), runForm.body());
		String runFields = form("tracker_id", testRuns.toString(), "tests", testSet.toString(), "orignalTestSetName", defaultName.group(1),
				"_runOnlyAcceptedTestCases", "on", "SUBMIT", "Save") + "&";
		HttpResponse<String> onlyAccepted = admin.post("proj/tracker/createtestrun.spr", runFields + form("summary", "Smoke run", accepted.group(1), accepted.group(2)));
		assertTrue(onlyAccepted.body().contains("No test run was created: none of the test cases is accepted."), onlyAccepted.body());
		HttpResponse<String> noSummary = admin.post("proj/tracker/createtestrun.spr", runFields + form("summary", ""));
		assertEquals(302, noSummary.statusCode(), noSummary.body());
		assertTrue(page("rest/item/" + itemId(noSummary)).body().contains("\"" + defaultName.group(1) + "\""));
		HttpResponse<String> run = admin.post("proj/tracker/createtestrun.spr", runFields + form("summary", "Smoke run"));
		assertEquals(302, run.statusCode(), run.body());
		testRun = itemId(run);
		// (the name given is kept: the page sends the default name the form had)
		assertTrue(page("rest/item/" + testRun).body().contains("\"name\":\"Smoke run\""));
		assertTrue(page("issue/" + testRun).body().contains("Smoke run"));

		HttpResponse<String> runner = page("testset/testRunner.spr?task_id=" + testRun);
		assertTrue(runner.body().contains("Log in with a wrong password"), runner.body());
		// the runner's form as the page sends it: its hidden fields, the test case's result and its "Save" button
		StringBuilder runnerForm = new StringBuilder(form("defaultResult", "PASSED", "save", "Save"));
		for (Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(runner.body()); hidden.find();) {
			runnerForm.append('&').append(form(hidden.group(1), hidden.group(2)));
		}
		HttpResponse<String> result = admin.post("testset/testRunner.spr", runnerForm.toString());
		assertEquals(302, result.statusCode(), result.body());
		// the test case's result is the run's: it is finished and passed
		String ran = page("issue/" + testRun).body();
		assertTrue(ran.contains("Status:</td><td class=\"fieldValue\">Finished") && ran.contains("Resolution:</td><td class=\"fieldValue\">Passed"), ran);

		HttpResponse<String> coverage = page("trackers/coverage/coverage.spr?tracker_id=" + testCases);
		assertTrue(coverage.body().contains("Login test cases"), coverage.body());
	}

	@Test
	@Order(8)
	void queriesAndReports() throws Exception {
		String cbQl = "tracker.id IN (" + bugTracker + ")";
		HttpResponse<String> run = page("proj/queries/editQuery.spr?queryId=0&advanced=true&cbQl=" + URLEncoder.encode(cbQl, StandardCharsets.UTF_8));
		assertTrue(run.body().contains("The planner loses its filter"), run.body());

		String save = "proj/query/permission.spr";
		HttpResponse<String> noName = admin.post(save, form("queryId", "0", "ajax", "false", "advanced", "true", "duplicate", "false",
				"name", "", "cbQl", cbQl, "addedPermissions", "[]"));
		assertTrue(noName.body().contains("The query name is required."), noName.body());
		HttpResponse<String> saved = admin.post(save, form("queryId", "0", "ajax", "false", "advanced", "true", "duplicate", "false",
				"name", "Bugs of the screens", "cbQl", cbQl, "addedPermissions", "[]"));
		Matcher query = Pattern.compile("/query/(\\d+)").matcher(saved.body());
		assertTrue(query.find(), saved.body());
		HttpResponse<String> reopened = page("proj/queries/editQuery.spr?queryId=" + query.group(1));
		assertTrue(reopened.body().contains("Bugs of the screens") && reopened.body().contains(cbQl), reopened.body());
		// its own page, shown and to edit (the saved query's link)
		for (String own : new String[] { "query/" + query.group(1), "query/" + query.group(1) + "/edit" }) {
			String shown = page(own).body();
			assertTrue(shown.contains("Bugs of the screens") && shown.contains("The planner loses its filter"), shown);
		}
		// a built-in query's page
		String builtIn = page("query/-2").body();
		assertTrue(builtIn.contains("<title>Queries: Submitted by me</title>") && builtIn.contains(">submittedBy = &#039;current user&#039;</textarea>"), builtIn);
		// its rows come from several trackers and show their items' names
		assertTrue(builtIn.contains(">The planner loses its filter on reload<") && builtIn.contains(">Log in with a wrong password<"), builtIn);

		// a tracker report: the project, then its trackers (the wizard's step 4), then the name
		HttpResponse<String> report = page("proj/report/new.do?proj_id=" + projectId);
		assertTrue(report.body().contains("name=\"selectedProjectId(" + projectId + ")\""), report.body());
		HttpResponse<String> trackers = admin.post("proj/report/step.do?page=4", form("proj_id", projectId.toString(), "reportName", "",
				"selectedProjectId(" + projectId + ")", "true", "NEXT", "Show the trackers"));
		assertTrue(trackers.body().contains("name=\"trackerId(" + bugTracker + ")\"") && trackers.body().contains("name=\"SAVE\""), trackers.body());
		HttpResponse<String> unnamed = admin.post("proj/report/save.do?page=5", form("proj_id", projectId.toString(), "reportName", "",
				"trackerId(" + bugTracker + ")", "true", "SAVE", "Save"));
		assertTrue(unnamed.body().contains("Name is required."), unnamed.body());
		HttpResponse<String> named = admin.post("proj/report/save.do?page=5", form("proj_id", projectId.toString(), "reportName", "Bugs report",
				"trackerId(" + bugTracker + ")", "true", "SAVE", "Save"));
		assertEquals(302, named.statusCode(), named.body());
	}

	@Test
	@Order(10)
	void reportSavedWithoutATrackerComesBackToTheForm() throws Exception {
		// the last step of a new report sent with no source tracker checked: the form again, with the failure as its error
		HttpResponse<String> saved = admin.post("proj/report/save.do?page=5", form("proj_id", projectId.toString(), "reportName", "No trackers",
				"SAVE", "Save"));
		assertEquals(200, saved.statusCode(), saved.body());
		assertTrue(saved.body().contains("name=\"reportName\""), saved.body());
	}

	@Test
	@Order(21)
	void trackerViewsAndEscalation() throws Exception {
		// the view editor's configuration (JSON) of a new view, sent back once without and once with a name
		String url = "proj/tracker/view.spr?tracker_id=" + bugTracker;
		Matcher configuration = Pattern.compile("name=\"configuration\"[^>]*>([^<]*)</textarea>").matcher(page(url).body());
		assertTrue(configuration.find());
		Map<String, Object> view = JSON.readValue(StringEscapeUtils.unescapeHtml(configuration.group(1)), Map.class);
		HttpResponse<String> unnamed = admin.post(url, form("configuration", JSON.writeValueAsString(view), "SUBMIT", "Save"));
		assertTrue(unnamed.body().contains("Name is required."), unnamed.body());
		view.put("name", "Open bugs");
		HttpResponse<String> saved = admin.post(url, form("configuration", JSON.writeValueAsString(view), "SUBMIT", "Save"));
		assertEquals(302, saved.statusCode(), saved.body());
		Matcher viewId = Pattern.compile("view_id=(\\d+)").matcher(saved.headers().firstValue("Location").orElse(""));
		assertTrue(viewId.find(), saved.headers().toString());

		// an escalation rule of that view: two hours after submission the item goes to Suspended
		String suspended = option(page("proj/tracker/stateTransition.spr?tracker_id=" + bugTracker).body(), "Suspended");
		HttpResponse<String> rules = admin.json("POST", "trackers/ajax/escalationRules.spr?tracker_id=" + bugTracker, "[{\"items\":{\"id\":" + viewId.group(1)
				+ "},\"rules\":[{\"offset\":\"2\",\"unit\":5,\"anchor\":\"AFTER\",\"field\":{\"id\":4},\"status\":{\"id\":" + suspended + "}}]}]");
		assertEquals(200, rules.statusCode(), rules.body());
		String escalations = page("proj/tracker/configuration.spr?tracker_id=" + bugTracker).body();
		assertTrue(escalations.contains("Open bugs") && escalations.contains("&#034;offset&#034;:&#034;2&#034;"), escalations);
	}

	@Test
	@Order(22)
	void associations() throws Exception {
		Integer other = createItem(bugTracker, "The planner forgets the sort order");
		String url = "proj/tracker/addAssociation.do";
		HttpResponse<String> form = page(url + "?fromTypeId=9&fromId=" + bug);
		Matcher type = Pattern.compile("name=\"assocType\"><option value=\"\"></option><option value=\"(\\d+)\"").matcher(form.body());
		assertTrue(type.find(), form.body());
		// every type's verb is shown by its text, none by its key
		assertTrue(form.body().contains(">Violates<") && form.body().contains(">Excludes<") && !form.body().contains("association.typeId."), form.body());
		String fields = form("method", "create", "fromTypeId", "9", "fromId", bug.toString(), "assocType", type.group(1), "comment", "Same cause", "format", "W") + "&";
		HttpResponse<String> noTarget = admin.post(url, fields + form("searchItem", ""));
		assertTrue(noTarget.body().contains("Select at least one item to associate."), noTarget.body());
		HttpResponse<String> created = admin.post(url, fields + form("searchItem", "9-" + other));
		assertTrue(created.body().contains("Your changes were saved."), created.body());
		String associations = page("rest/item/" + bug + "/associations").body();
		assertTrue(associations.contains("/item/" + other + "\""), associations);
	}

	@Test
	@Order(23)
	void baselines() throws Exception {
		// the project's baselines page leads to the form of a new baseline of the project (create_new_baseline: straight there)
		String baselines = "proj/baselines.spr?proj_id=" + projectId;
		Matcher link = Pattern.compile("href=\"/cb/(proj/doc/createBaseline.spr\\?proj_id=" + projectId + ")\"").matcher(page(baselines).body());
		assertTrue(link.find());
		String url = link.group(1);
		assertTrue(admin.get(baselines + "&create_new_baseline=true").headers().firstValue("Location").orElse("").endsWith("/cb/" + url));
		assertTrue(page(url).body().contains("name=\"name\""));
		HttpResponse<String> noName = admin.post(url, form("name", "", "description", "Before the release"));
		assertTrue(noName.body().contains("Name is required."), noName.body());
		HttpResponse<String> created = admin.post(url, form("name", "Before 1.0", "description", "Before the release"));
		assertEquals(302, created.statusCode(), created.body());
		assertEquals(302, admin.post(url, form("name", "After 1.0", "description", "After the release")).statusCode());
		// each new baseline shows who made it, and its link opens it
		String listed = page(baselines).body();
		for (String name : new String[] {"Before 1.0", "After 1.0"}) {
			Matcher row = Pattern.compile("href=\"/cb/([^\"]+)\">" + name + "</a></td>\\s*<td>[^<]*</td>\\s*<td>(.*?)</td>").matcher(listed);
			assertTrue(row.find() && row.group(2).contains(">" + admin().getName() + "<"), listed);
			assertTrue(!row.group(1).contains("=null"), row.group(1));
			assertTrue(page(StringEscapeUtils.unescapeHtml(row.group(1))).body().contains("Welcome to Screens"));
		}
	}

	@Test
	@Order(24)
	void branches() throws Exception {
		Integer requirements = createTracker("Requirement", "Branched requirements", "BREQ");
		grantAll(requirements);
		createItem(requirements, "The export keeps the filter");
		createItem(requirements, "The import keeps the order");
		String url = "branching/createBranch.spr";
		assertTrue(page(url + "?trackerId=" + requirements).body().contains("name=\"branchName\""));
		String fields = form("trackerId", requirements.toString(), "branchKeyPostfix", "_R1", "inheritance", "privateBranch") + "&";
		HttpResponse<String> noName = admin.post(url, fields + form("branchName", ""));
		assertTrue(noName.body().contains("The branch name is required."), noName.body());
		HttpResponse<String> created = admin.post(url, fields + form("branchName", "Release 1"));
		assertTrue(created.body().contains("Your changes were saved."), created.body());

		// the branch is made in the background: it shows in the tracker's branches once it is done, with the tracker's item
		String branches = "";
		for (int i = 0; i < 60 && !branches.contains(">Release 1</a>"); ++i) {
			Thread.sleep(1000);
			branches = page("branching/trackerBaselinesAndBranches.spr?trackerId=" + requirements).body();
		}
		Matcher branch = Pattern.compile("/tracker/(\\d+)\">Release 1</a>").matcher(branches);
		assertTrue(branch.find(), branches);
		String items = page("rest/tracker/" + branch.group(1) + "/items").body();
		assertTrue(items.contains("The export keeps the filter") && items.contains("The import keeps the order"), items);
		// the branch's Delete in the list takes it away
		try (Browser browser = server.browser(admin())) {
			browser.open(url("branching/trackerBaselinesAndBranches.spr?trackerId=" + requirements));
			browser.clickAndWait(".branchesAndBaselines a[onclick*='deleteBranch(" + branch.group(1) + ",']");
			assertTrue(!browser.text().contains("Release 1") && browser.errors().isEmpty(), browser.text() + browser.errors());
		}
	}

	@Test
	@Order(25)
	void queryExport() throws Exception {
		String cbQl = "tracker.id IN (" + bugTracker + ")";
		HttpResponse<String> form = page("proj/queries/export.spr?cbQl=" + URLEncoder.encode(cbQl, StandardCharsets.UTF_8));
		assertTrue(form.body().contains("<option value=\"" + projectId + "\">Screens</option>"), form.body());
		// (a wrong query finds nothing)
		HttpResponse<String> wrong = admin.post("proj/queries/export.spr", form("cbQl", "tracker.id IN", "excelExport", "1", "project", projectId.toString()));
		assertTrue(wrong.body().contains("0 items, 0 comments"), wrong.body());
		HttpResponse<String> exported = admin.post("proj/queries/export.spr", form("cbQl", cbQl, "excelExport", "1", "project", projectId.toString()));
		Matcher download = Pattern.compile("<a href=\"/cb/([^\"]+)\">Download</a>").matcher(exported.body());
		assertTrue(download.find() && exported.body().contains("items, 0 comments") && !exported.body().contains("[B@"), exported.body());
		byte[] file = admin.download(download.group(1)).body();
		assertEquals("PK", new String(file, 0, 2, StandardCharsets.ISO_8859_1));
	}

	@Test
	@Order(9)
	void workingSets() throws Exception {
		HttpResponse<String> form = page("editWorkingSet.spr");
		assertTrue(form.body().contains("name=\"selectedItemId\" value=\"" + projectId + "\""), form.body());
		HttpResponse<String> noName = admin.post("editWorkingSet.spr", form("name", "", "selectedItemId", projectId.toString()));
		assertTrue(noName.body().contains("Name is required."), noName.body());
		HttpResponse<String> noProject = admin.post("editWorkingSet.spr", form("name", "Mine"));
		assertTrue(noProject.body().contains("One or more projects must be selected"), noProject.body());
		HttpResponse<String> saved = admin.post("editWorkingSet.spr", form("name", "Mine", "description", "My projects", "selectedItemId", projectId.toString()));
		assertEquals(302, saved.statusCode(), saved.body());
		assertTrue(page(saved.headers().firstValue("Location").get().substring(4)).body().contains("Mine"));
	}

	@Test
	@Order(26)
	void releaseNotes() throws Exception {
		// the bugs' "Version" (field 31) refers to the project's releases (tracker type 103) by default (Bug.properties)
		List<Integer> bugs = new java.util.ArrayList<>();
		for (String name : new String[] {"The planner loses the release", "The release notes are empty"}) {
			HttpResponse<String> created = admin.json("POST", "rest/item", "{\"tracker\":{\"uri\":\"/tracker/" + bugTracker + "\"},\"name\":\"" + name
					+ "\",\"severity\":{\"name\":\"Major\"},\"versions\":[{\"uri\":\"/item/" + release + "\"}]}");
			assertEquals(201, created.statusCode(), created.body());
			bugs.add(id((String) ((Map<?, ?>) JSON.readValue(created.body(), Map.class)).get("uri")));
		}
		// the first is resolved as Fixed (Resolve: New -> Resolved), which the default options flag Resolved and Successful
		assertEquals(302, admin.post("proj/tracker/addUpdateTrackerItem.spr", form("tracker_id", bugTracker.toString(), "task_id", bugs.get(0).toString(),
				"transition_id", transitionId("Resolve"), "summary", "The planner loses the release", "fieldValues[15].choiceFieldValues", "1", "SUBMIT", "Save")).statusCode());
		// the release's resolved bug and its open bug, a known issue, in each format: each bug by its key and id, or its link
		Map<String, String> formats = Map.of("plain-text", "- DEF-%d ", "html", "/issue/%1$d&#034;&gt;DEF-%1$d&lt;/a&gt; ", "wiki", "* [ISSUE:%d] ",
				"wiki-nolinks", "* DEF-%d ");
		for (Map.Entry<String, String> format : formats.entrySet()) {
			String notes = page("proj/cmdb/releaseNotes.spr?task_id=" + release + "&knownIssues=true&type=release-notes/" + format.getKey() + ".vm").body();
			int known = notes.lastIndexOf("Known issues"), resolved = notes.indexOf(String.format(format.getValue(), bugs.get(0)));
			assertTrue(resolved > 0 && resolved < known && notes.indexOf(String.format(format.getValue(), bugs.get(1))) > known, notes);
		}
	}

	@Test
	@Order(27)
	void testRunPlugins() throws Exception {
		// a wiki page of the project with the parameters of a run and the results of the test run (testManagement)
		String shown = wikiPage("Login test results", "[{TestRunParameters\n\nbrowser=Firefox\n}]\n\n[{TestRunResults testRunId='" + testRun + "'}]\n");
		assertTrue(shown.contains("<td>browser</td><td>Firefox</td>") && shown.contains("Run of Log in with a wrong password")
				&& shown.contains("testRunPassed\">Passed</span>"), shown);
	}

	@Test
	@Order(28)
	void tableFieldDiff() throws Exception {
		// the steps (a table field) of the test case changed: its version before, compared with the current one, shows both tables
		for (String action : new String[] {"Type a wrong password", "Type a wrong password twice"}) {
			HttpResponse<String> saved = admin.post("testcase/edit.spr", form("tracker_id", testCases.toString(), "task_id", testCase.toString(),
					"summary", "Log in with a wrong password", "actions", action, "expectedResults", "Refused", "critical", "false", "stepIds", "", "SUBMIT", "Save"));
			assertEquals(302, saved.statusCode(), saved.body());
		}
		String diff = page("issuediff/diffVersion.spr?issue_id=" + testCase + "&revision=2").body();
		assertTrue(diff.contains("<td>Type a wrong password</td><td>Refused</td>") && diff.contains("<td>Type a wrong password twice</td><td>Refused</td>"), diff);
		// the bug's first version against its current one (Start: New -> In Progress): the older one's status too
		String status = page("issuediff/diffVersion.spr?issue_id=" + bug + "&revision=1").body();
		assertTrue(status.contains("<td>Status</td><td>New</td>"), status);
	}

	@Test
	@Order(29)
	void configurationHistory() throws Exception {
		// the bug tracker's configuration changes (trackerConfiguration): a field renamed and a transition added, shown by the
		// history plugin on a wiki page and in the Word export of the tracker's history
		String shown = wikiPage("Configuration history", "[{TrackerHistoryAuditTrailPlugin trackerId='" + bugTracker
				+ "' showFieldChanges='true' showWorkflowChanges='true'}]");
		assertTrue(shown.matches("(?s).*<td>Category</td>\\s*<td>FIELD_LABEL_UPDATED</td>\\s*<td>Category</td>\\s*<td>Area</td>.*"
				+ "<td>Drop</td>\\s*<td>TRANSITION_CREATED</td>.*"), shown);
		String parts = "";
		try (ZipInputStream word = new ZipInputStream(new ByteArrayInputStream(admin.download("proj/tracker/exportHistoryToWord.spr?trackerId=" + bugTracker).body()))) {
			while (word.getNextEntry() != null) {
				parts += new String(word.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		assertTrue(parts.contains("FIELD_LABEL_UPDATED") && parts.contains("TRANSITION_CREATED"), parts);
	}

	@Test
	@Order(30)
	void burnDownChart() throws Exception {
		// a burn-down chart of the release without a size takes the default one, on a wiki page and on the release's statistics
		String shown = wikiPage("Burn down", "[{BurnDownChart releaseId='" + release + "'}]");
		assertTrue(shown.contains("burn-chart-plugin") && shown.contains("\"height\":300,\"width\":400"), shown);
		String stats = page("proj/tracker/versionStats.spr?task_id=" + release).body();
		assertTrue(stats.matches("(?s).*<div class=\"burnDownChart\"><div class=\"chart-plugin burn-chart-plugin\">.*\"height\":300,.*"), stats);
	}

	@Test
	@Order(31)
	void itemRowMenu() throws Exception {
		// the menu of an item's row in the tracker's table: its Mass Edit edits that item alone
		Integer chores = createTracker("Task", "Chores", "CHO");
		grantAll(chores);
		Integer wash = createItem(chores, "Wash the dishes"), dry = createItem(chores, "Dry the dishes");
		try (Browser browser = server.browser(admin())) {
			browser.open(url("tracker/" + chores));
			String row = "#trackerItems tr[data-item-id='" + wash + "'] ";
			browser.waitUntil("document.querySelector(\"" + row + ".menuArrowDown\") != null");
			browser.click(row + ".menuArrowDown");
			browser.waitUntil("document.querySelector(\"" + row + "a[href=massEdit]\") != null");
			browser.clickAndWait(row + "a[href=massEdit]");
			assertTrue(browser.text().contains("CHO-" + wash) && !browser.text().contains("CHO-" + dry) && browser.errors().isEmpty(), browser.text() + browser.errors());
		}
	}

	@Test
	@Order(32)
	void baselineDiff() throws Exception {
		// a wiki page changed between two baselines of the project: the comparison's Show Diff compares its versions
		Integer home = ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId();
		Matcher wiki = Pattern.compile("/wiki/(\\d+)").matcher(admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", home.toString(), "name", "Roadmap", "pageContent", "Ship 1.0")).body());
		assertTrue(wiki.find());
		String url = "proj/doc/createBaseline.spr?proj_id=" + projectId;
		assertEquals(302, admin.post(url, form("name", "Roadmap 1", "description", "")).statusCode());
		Thread.sleep(1100); // a baseline holds the revisions of before its second
		admin.post("proj/wiki/editWikiPage.spr", form("method", "update", "doc_id", wiki.group(1), "parent_id", home.toString(), "name", "Roadmap", "pageContent", "Ship 2.0"));
		Thread.sleep(1100);
		assertEquals(302, admin.post(url, form("name", "Roadmap 2", "description", "")).statusCode());
		String[] baselines = new String[2];
		for (int i = 0; i < 2; ++i) {
			Matcher baseline = Pattern.compile("name=\"baseline2\" value=\"(\\d+)\"[^>]*/></td>\\s*<td><a href=\"[^\"]*\">Roadmap " + (i + 1) + "</a>")
					.matcher(page("proj/baselines.spr?proj_id=" + projectId).body());
			assertTrue(baseline.find());
			baselines[i] = baseline.group(1);
		}
		try (Browser browser = server.browser(admin())) {
			browser.open(url("proj/doc/compareBaselines.spr?baseline1=" + baselines[0] + "&baseline2=" + baselines[1]));
			String diff = browser.clickAndAwaitPopup("a[href*='compareWikiPageRevisions.spr?doc_id=" + wiki.group(1) + "&']");
			HttpResponse<String> shown = page(diff.substring(server.getBase().toString().length()));
			assertTrue(shown.body().contains("Ship <span class='diff-deleted'>1</span><span class='diff-added'>2</span>.0") && shown.body().contains("Wiki page: Roadmap"), shown.body());
		}
	}

	@Test
	@Order(33)
	void taskDocumentView() throws Exception {
		// a Task tracker (its default view a table): its document view and an item's Show Subtree list the items
		Integer jobs = createTracker("Task", "Jobs", "JOB");
		grantAll(jobs);
		Integer house = createItem(jobs, "Clean the house");
		createItem(jobs, "Wash the car");
		for (String chore : List.of("Sweep the floor", "Dust the shelves")) {
			assertEquals(302, admin.post("proj/tracker/submitNew.spr", form("tracker_id", jobs.toString(), "summary", chore, "parent_id", house.toString(), "SUBMIT", "Save")).statusCode());
		}
		String titles = "Array.prototype.map.call(document.querySelectorAll('.paragraphTitle > a'), a => a.textContent)";
		try (Browser browser = server.browser(admin())) {
			browser.open(url("tracker/" + jobs + "?view_id=-11"));
			browser.waitUntil("document.querySelector('#trackerItems p, .paragraphTitle') != null");
			assertEquals(List.of("Clean the house", "Sweep the floor", "Dust the shelves", "Wash the car"), browser.eval(titles));
			browser.open(url("issue/" + house));
			browser.clickAndWait(".itemActions a[href*='subtreeRoot=" + house + "']");
			browser.waitUntil("document.querySelector('#trackerItems p, .paragraphTitle') != null");
			assertEquals(List.of("Clean the house", "Sweep the floor", "Dust the shelves"), browser.eval(titles));
		}
	}

	@Test
	@Order(34)
	void traceabilityMatrixExport() throws Exception {
		// two trackers' items made dependent in the matrix (a cell each way), then its Export to Excel: the workbook's rows and arrows
		Integer goals = createTracker("Task", "Goals", "GOL"), steps = createTracker("Task", "Steps", "STP");
		Integer tidy = createItem(goals, "Tidy the garden"), paint = createItem(goals, "Paint the fence");
		Integer mow = createItem(steps, "Mow the lawn"), buy = createItem(steps, "Buy the paint");
		try (Browser browser = server.browser(admin())) {
			browser.open(url("proj/tracker/traceabilitymatrix.spr?proj_id=" + projectId + "&tracker_id=" + goals + "&v_tracker_id=" + steps));
			browser.clickAndWait("form[action$='traceabilitymatrix2.spr'] input[type=submit]");
			Map<String, String> cells = Map.of("td[data-h='" + tidy + "'][data-v='" + mow + "'] select", "H2V", "td[data-h='" + paint + "'][data-v='" + buy + "'] select", "V2H");
			for (Map.Entry<String, String> cell : cells.entrySet()) {
				browser.eval("(function(s) { s.value = '" + cell.getValue() + "'; s.dispatchEvent(new Event('change')); })(document.querySelector(\"" + cell.getKey() + "\"))");
			}
			browser.waitUntil("fetch(location.href).then(r => r.text()).then(t => (t.match(/selected=\"selected\">&[dr]arr;/g) || []).length == 2)");
			browser.open(browser.url());
			File export = browser.clickAndDownload("a[href*='traceabilitymatrix_export.spr']");
			try (XSSFWorkbook workbook = new XSSFWorkbook(export)) {
				String rows = "";
				for (Row row : workbook.getSheetAt(0)) {
					rows += row.getCell(0) + "\n";
				}
				assertTrue(rows.contains("Mow the lawn") && rows.contains("Buy the paint"), rows);
				assertEquals(2, workbook.getSheetAt(0).getDrawingPatriarch().getShapes().size());
			}
		}
	}

	@Test
	@Order(35)
	void releaseTraceability() throws Exception {
		// a release's menu entry Traceability opens its page's Traceability tab: the bugs of the release (their Version)
		Integer sprints = createTracker("Release", "Sprints", "SPR"), chores = createTracker("Bug", "Snags", "SNG");
		Integer sprint = createItem(sprints, "Sprint 1");
		for (String chore : List.of("Fix the tap", "Oil the door")) {
			HttpResponse<String> created = admin.json("POST", "rest/item", "{\"tracker\":{\"uri\":\"/tracker/" + chores + "\"},\"name\":\"" + chore
					+ "\",\"severity\":{\"name\":\"Major\"},\"versions\":[{\"uri\":\"/item/" + sprint + "\"}]}");
			assertEquals(201, created.statusCode(), created.body());
		}
		try (Browser browser = server.browser(admin())) {
			// from the releases list (the page loads with the tab named) and from the release's own page (the address changes)
			for (String from : List.of("tracker/" + sprints, "item/" + sprint)) {
				browser.open(url(from));
				browser.click("a[href$='/item/" + sprint + "#task-traceability-tab']");
				browser.waitUntil("document.querySelector('#task-traceability-tab .tabContent')?.textContent.includes('Oil the door') == true");
				assertTrue(browser.text().contains("Fix the tap") && browser.errors().isEmpty(), browser.text() + browser.errors());
			}
		}
	}

	@Test
	@Order(36)
	void saveAndNewOfAChild() throws Exception {
		// Save and New of a child item, opened from a view: the next new child's form keeps the parent and the view
		HttpResponse<String> saved = admin.post("proj/tracker/submitNew.spr", form("tracker_id", bugTracker.toString(), "parent_id", bug.toString(),
				"summary", "The filter of the child", "fieldValues[14].choiceFieldValues", "3", "_previous_view_id", "-2", "SUBMIT_AND_NEW", "Save and New"));
		assertEquals(302, saved.statusCode(), saved.body());
		assertTrue(saved.headers().firstValue("Location").orElse("").endsWith("/create?parent_id=" + bug + "&_previous_view_id=-2"), saved.headers().toString());
	}

	private static String url(String path) {
		return server.getBase().resolve(path).toString();
	}

	/** a GET that must answer 200 */
	private static HttpResponse<String> page(String path) throws Exception {
		HttpResponse<String> response = admin.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** @return the page shown for a new wiki page of the project with the markup */
	private static String wikiPage(String name, String markup) throws Exception {
		Integer home = ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId();
		HttpResponse<String> created = admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", home.toString(), "name", name, "pageContent", markup));
		Matcher wikiPage = Pattern.compile("/wiki/(\\d+)").matcher(created.body());
		assertTrue(wikiPage.find(), created.body());
		return page("wiki/" + wikiPage.group(1)).body();
	}

	/** @return the configuration of the tracker's fields, as its field configuration page has it */
	private static List<Map<String, Object>> fieldConfigs(Integer tracker) throws Exception {
		HttpResponse<String> layout = page("proj/tracker/layout.spr?tracker_id=" + tracker);
		Matcher fields = Pattern.compile("var fieldConfigs = (\\[.*?\\]);\n").matcher(layout.body());
		assertTrue(fields.find(), layout.body());
		return JSON.readValue(fields.group(1), List.class);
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

	/** @return the id of the tracker the tracker form made */
	private static Integer createTracker(String type, String name, String key) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId,
				form("type", type, "name", name, "keyName", key, "description", name + " of the screens", "descriptionFormat", "W",
						"usingWorkflow", "true", "SUBMIT", "Save"));
		assertEquals(302, created.statusCode(), created.body());
		Matcher id = TRACKER_ID.matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(id.find(), created.headers().toString());
		return Integer.valueOf(id.group(1));
	}

	private static void grantAll(Integer tracker) throws Exception {
		HttpResponse<String> permissions = admin.json("POST", "trackers/ajax/permissions.spr?tracker_id=" + tracker, "[{\"role\":2,\"access\":33554431}]");
		assertEquals(200, permissions.statusCode(), permissions.body());
	}

	/** @return the id of the item the item form made */
	private static Integer createItem(Integer tracker, String summary) throws Exception {
		String fields = form("tracker_id", tracker.toString(), "summary", summary, "SUBMIT", "Save");
		// the severity of bugs is mandatory (Bug.properties): Major
		HttpResponse<String> created = admin.post("proj/tracker/submitNew.spr", tracker.equals(bugTracker) ? fields + "&" + form("fieldValues[14].choiceFieldValues", "3") : fields);
		assertEquals(302, created.statusCode(), created.body());
		return itemId(created);
	}

	private static Integer itemId(HttpResponse<String> created) {
		Matcher id = ITEM_ID.matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(id.find(), created.headers().toString());
		return Integer.valueOf(id.group(1));
	}

	/** @return the value of the option with the label in a page's select */
	private static String option(String page, String label) {
		Matcher option = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + Pattern.quote(label) + "</option>").matcher(page);
		assertTrue(option.find(), label + " in " + page);
		return option.group(1);
	}

	/** @return the id of the bug tracker's transition of that name (from New) */
	private static String transitionId(String name) throws Exception {
		Matcher link = Pattern.compile("transitionId=(\\d+)[^\"]*\">" + Pattern.quote(name) + "</a>").matcher(page("proj/tracker/configuration.spr?tracker_id=" + bugTracker).body());
		assertTrue(link.find(), name);
		assertNotNull(link.group(1));
		return link.group(1);
	}
}
