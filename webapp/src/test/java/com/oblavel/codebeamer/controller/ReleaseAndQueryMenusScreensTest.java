package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.servlet.report.ExportTrackerReportResults;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The menus of releases, the planner, the card board, the query page and the reports list (release notes; the release
 * notes' default, the card board's lanes, cards and title, the planner's board link, the release tracker's default view
 * and the bubble chart, a tracker's board) as their builders give them, clicked in a browser that runs the pages' scripts ({@link Browser}),
 * in the system administrator's session behind the licence check: one test per page, each entry's job read back from the
 * page or the REST API. The pages build on the releases and items the tests before them moved, so they run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReleaseAndQueryMenusScreensTest extends DispatcherTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Browser browser;
	private static Integer project;
	private static Integer releases;
	private static Integer defects;
	private static Integer release1;
	private static Integer sprint;
	private static Integer release2;
	private static Integer[] bugs = new Integer[3];
	private static Integer epic;
	private static Integer fixed;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		server.addServlet("exportTrackerReportResults", new ExportTrackerReportResults(), "/proj/report/export.do");
		admin = server.signIn(admin());

		project = id(uri(admin.json("POST", "rest/project", "{\"name\":\"Menus\",\"keyName\":\"MEN\"}")));
		releases = tracker("Release", "Versions");
		defects = tracker("Bug", "Defects");
		Integer stories = tracker("Userstory", "Stories");
		release1 = item("{\"tracker\":{\"uri\":\"/category/" + releases + "\"},\"name\":\"Release 1.0\"}");
		sprint = item("{\"tracker\":{\"uri\":\"/category/" + releases + "\"},\"name\":\"Sprint 1.1\",\"parent\":{\"uri\":\"/item/" + release1 + "\"}}");
		// a release of four weeks in sprints of two, without sprints yet
		release2 = item("{\"tracker\":{\"uri\":\"/category/" + releases + "\"},\"name\":\"Release 2.0\",\"startDate\":\"2027-01-04T00:00:00Z\","
				+ "\"endDate\":\"2027-02-01T00:00:00Z\",\"sprintLength\":14}");
		for (int i = 0; i < bugs.length; ++i) {
			bugs[i] = item("{\"tracker\":{\"uri\":\"/tracker/" + defects + "\"},\"name\":\"Bug " + i + "\",\"severity\":{\"name\":\"Major\"},"
					+ "\"versions\":[{\"uri\":\"/item/" + release1 + "\"}]}");
		}
		// a bug of the sprint under an epic (the REST API files it in the epic's tracker), which colours it in the planner (the
		// epic's Color field, open to everyone)
		List<Map<String, Object>> fields = JSON.readValue(find("var fieldConfigs = (\\[.*?\\]);\n", get("proj/tracker/layout.spr?tracker_id=" + stories)), List.class);
		fields.add(Map.of("id", Integer.valueOf(get("trackers/ajax/nextCustomFieldId.spr?tracker_id=" + stories + "&type=customField").trim()),
				"label", "Color", "type", 13, "accessCtrl", 0));
		assertEquals(200, admin.json("POST", "trackers/ajax/fieldConfiguration.spr?tracker_id=" + stories, JSON.writeValueAsString(fields)).statusCode());
		epic = item("{\"tracker\":{\"uri\":\"/tracker/" + stories + "\"},\"name\":\"The epic\"}");
		item("{\"tracker\":{\"uri\":\"/tracker/" + defects + "\"},\"name\":\"Bug of the epic\",\"severity\":{\"name\":\"Major\"},"
				+ "\"parent\":{\"uri\":\"/item/" + epic + "\"},\"versions\":[{\"uri\":\"/item/" + sprint + "\"}]}");
		// (signed in once the trackers are there, as the session keeps the user's permissions)
		browser = server.browser(admin());
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (browser != null) {
			browser.close();
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	@Order(1)
	void releaseAddresses() throws Exception {
		// a release's statistics (its link), dashboard, planner and card board, and the planner of its tracker
		for (String stats : new String[] {"item/" + release1 + "/stats", "item/" + release1 + "/dashboard"}) {
			assertTrue(get(stats).contains("id=\"versionsTable\"") && get(stats).contains(">Release 1.0</a>"));
		}
		assertTrue(get("item/" + release1 + "/planner").contains("<title>Planner: Release 1.0</title>"));
		assertTrue(get("category/" + releases + "/planner").contains("<title>Planner: Versions</title>"));
		assertTrue(get("cardboard/" + release1).contains("body.append(\"releaseId\", \"" + release1 + "\")"));
	}

	@Test
	@Order(2)
	void releasesList() throws Exception {
		// the release tracker's page lists the releases, each with its menu (VersionsViewActionMenuBuilder)
		String menu = "#release-" + release2 + " .releaseMenu a";
		open("tracker/" + releases);
		browser.clickAndWait(menu + "[onclick^='VersionStats.generateSprintSchedule']");
		assertTrue(browser.text().contains("Release 2.0.1") && browser.text().contains("Release 2.0.2") && !browser.text().contains("Release 2.0.3"));
		browser.clickAndWait(menu + "[onclick^='VersionStats.generateNextSprint']");
		assertTrue(browser.text().contains("Release 2.0.3"));
		// a new sprint: the release tracker's form of a child (/cmdb/{tracker}/create)
		browser.clickAndWait(menu + "[href$='/create?parent_id=" + release2 + "']");
		browser.eval("document.querySelector('[name=summary]').value = 'Hardening'");
		browser.clickAndWait("#addUpdateTaskForm [type=submit][name=SUBMIT]");
		assertTrue(get("rest/item/" + id(find("/item/(\\d+)", browser.url()))).contains("\"parent\":{\"uri\":\"/item/" + release2 + "\""));

		open("tracker/" + releases);
		browser.clickAndWait("#release-" + release1 + " .releaseMenu a[href*='releaseNotes.spr']");
		assertEquals("Release Notes: Release 1.0", browser.eval("document.title"));
		open("tracker/" + releases);
		browser.click("#release-" + release1 + " .releaseMenu a[onclick*='createTrackerItemReview.spr']");
		popup("/review/create/createTrackerItemReview.spr?reviewType=releaseReview&projectIds=" + project + "&sourceIds=" + release1);
		browser.click("#release-" + release1 + " .releaseMenu a[onclick*='versionStats/configuration.spr']");
		popup("/bugs/tracker/versionStats/configuration.spr");
		for (String[] link : new String[][] {{"releaseCoverage.spr", "Release 1.0"}, {"bubblechart/chart.spr", "X axis field"}}) {
			open("tracker/" + releases);
			browser.clickAndWait("#release-" + release1 + " .releaseMenu a[href*='" + link[0] + "']");
			assertTrue(browser.text().contains(link[1]), browser.text());
		}
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(3)
	void plannerItems() throws Exception {
		open("item/" + release1 + "/planner");
		assertEquals(bugs[0] + "," + bugs[1] + "," + bugs[2], planned(release1));
		plannerItem(bugs[1], "[onclick='codebeamer.planner.sendIssueToTop']");
		assertEquals(bugs[1] + "," + bugs[0] + "," + bugs[2], planned(release1));
		plannerItem(bugs[1], "[direction=bottom]:not([percent])");
		assertEquals(bugs[0] + "," + bugs[2] + "," + bugs[1], planned(release1));
		plannerItem(bugs[0], "[direction=middle]");
		assertEquals(bugs[2] + "," + bugs[0] + "," + bugs[1], planned(release1));
		plannerItem(bugs[2], "[versionId='" + sprint + "']");
		assertEquals(bugs[0] + "," + bugs[1], planned(release1));
		assertTrue(List.of(planned(sprint).split(",")).contains(bugs[2].toString()));
		// to the top of the project's ranked backlog: out of its release
		plannerItem(bugs[0], "[onclick='codebeamer.planner.sendIssueToBacklogTopFromRelease']");
		assertEquals(bugs[1].toString(), planned(release1));
		String ranks = "ajax/planner/getRanks.spr?projectId=" + project;
		assertTrue(get(ranks).contains("\"" + bugs[0] + "\":1"));
		// in the project backlog's list: out of its ranked order, then at its bottom
		String backlog = "document.querySelector('#plannerBacklog [data-item-id=\"" + bugs[0] + "\"]') != null";
		browser.waitUntil(backlog);
		plannerItem(bugs[0], "[onclick='codebeamer.planner.sendIssueToBacklogNonRanked']");
		assertTrue(!get(ranks).contains("\"" + bugs[0] + "\""));
		browser.waitUntil(backlog);
		plannerItem(bugs[0], "[onclick='codebeamer.planner.sendIssueToBacklogBottom']");
		assertTrue(get(ranks).contains("\"" + bugs[0] + "\":"));
		// the sprint's item to the project backlog, unranked
		plannerItem(bugs[2], "[onclick='codebeamer.planner.sendIssueToBacklogAndResetRank']");
		assertTrue(!get("rest/item/" + bugs[2]).contains("\"versions\"") && !get(ranks).contains("\"" + bugs[2] + "\""));

		browser.click(itemMenu(bugs[1]) + "[duplicate]");
		popup("/planner/duplicateItem.spr?task_id=" + bugs[1]);
		assertTrue(get("planner/duplicateItem.spr?task_id=" + bugs[1]).contains("Edit the copy and save it to create the duplicate."));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(4)
	void plannerReleasesAndRelations() throws Exception {
		open("item/" + release1 + "/planner");
		// the items the planned ones are coloured by, each with its menu (PlannerRelationsActionMenuBuilder)
		browser.waitUntil("document.querySelector('#plannerRelations [data-id=\"" + epic + "\"] .plannerMenu a') != null");
		browser.answerPrompts("#00ff00");
		browser.clickAndWait("#plannerRelations [data-id='" + epic + "'] a[onclick=showColorPicker]");
		browser.waitUntil("document.querySelector('#plannerRelations [data-id=\"" + epic + "\"]') != null");
		assertEquals("rgb(0, 255, 0)", browser.eval("document.querySelector('#plannerRelations [data-id=\"" + epic + "\"]').style.backgroundColor"));
		// an item whose tracker has no Color field keeps its colour
		assertEquals("{\"success\":false}", admin.post("ajax/planner/updateColor.spr", form("issue_id", bugs[1].toString(), "color", "#00ff00")).body());
		// all open items of the release to another (PlannerReleaseActionMenuBuilder), their count in bold
		String massMove = "#release-" + release1 + " a[onclick='codebeamer.release.massUpdateRelease'][newReleaseId='" + release2 + "']";
		assertTrue(((String) browser.eval("document.querySelector(\"" + massMove + "\").innerHTML")).matches("Send open Items <strong>\\(\\d+\\)</strong> to Release 2.0"));
		browser.clickAndWait(massMove);
		assertTrue(get("rest/item/" + bugs[1]).contains("\"versions\":{\"uri\":\"/item/" + release2 + "\""));
		// the version menu (PlannerVersionActionMenuBuilder): a new sprint, the sprint one level up
		browser.click("#release-" + release1 + " a[onclick^='codebeamer.planner.addVersion']");
		popup("/planner/createVersion.spr?tracker_id=" + releases + "&parent_version_id=" + release1);
		browser.clickAndWait("#release-" + sprint + " a[onclick^='codebeamer.planner.updateParentRelease']");
		assertTrue(!get("rest/item/" + sprint).contains("\"parent\""));

		open("category/" + releases + "/planner");
		Integer last = id(find("id=\"release-(\\d+)\"[^>]*>\\s*<h4><a[^>]*>Release 2.0.3<", get("category/" + releases + "/planner")));
		browser.clickAndWait("#release-" + last + " a[onclick^='codebeamer.planner.deleteRelease']");
		assertTrue(!browser.text().contains("Release 2.0.3") && browser.dialogs().contains("Delete this release or sprint with its sprints?"));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(5)
	void statisticsAndCardboard() throws Exception {
		// the statistics' mass move (VersionsViewExtendedActionMenuBuilder) back to the first release
		open("item/" + release2 + "/stats");
		browser.waitUntil("document.querySelector('.burnDownChart svg.highcharts-root') != null");
		browser.clickAndWait("#release-" + release2 + " a[onclick='codebeamer.release.massUpdateRelease'][newReleaseId='" + release1 + "']");
		assertTrue(get("rest/item/" + bugs[1]).contains("\"versions\":{\"uri\":\"/item/" + release1 + "\""));
		browser.clickAndWait(".releaseMenu a[href*='releaseNotes.spr?task_id=" + release2 + "']");
		assertEquals("Release Notes: Release 2.0", browser.eval("document.title"));

		// the card board's (CardboardExtendedActionMenuBuilder): its permanent link, its mass move, its settings
		open("cardboard/cardboard.spr?task_id=" + release1);
		browser.clickAndWait("#cardboardForm a.permaLink");
		assertTrue(browser.url().endsWith("/cardboard/" + release1));
		browser.clickAndWait("#cardboardForm a[onclick='codebeamer.release.massUpdateRelease'][newReleaseId='" + release2 + "']");
		assertTrue(get("rest/item/" + bugs[1]).contains("\"versions\":{\"uri\":\"/item/" + release2 + "\""));
		browser.clickAndWait("#cardboardForm a[href*='configureCardboard.spr']");
		assertTrue(browser.url().contains("configureCardboard.spr?task_id=" + release1));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(6)
	void queryPage() throws Exception {
		HttpResponse<String> saved = admin.post("proj/query/permission.spr", form("queryId", "0", "ajax", "false", "advanced", "true", "duplicate", "false",
				"name", "Release bugs", "cbQl", "tracker.id IN (" + releases + ")", "addedPermissions", "[]"));
		String query = "query/" + find("/query/(\\d+)", saved.body());
		// the query page's menu (ReportPageActionMenuBuilder)
		String[][] entries = {{"[href$='/query/new']", "/query/new", "Predefined queries"}, {"[onclick^='codebeamer.ReportPage.openFindQueries']", "/proj/queries/picker.spr", ""},
				{"[onclick^='codebeamer.ReportPage.exportToExcel']", "/proj/queries/export.spr?queryId=", "Excel"}, {"[href$='/edit']", "/edit", "Release bugs"}};
		for (String[] entry : entries) {
			open(query);
			browser.clickAndWait(".queryMenu a" + entry[0]);
			assertTrue(browser.url().contains(entry[1]) && browser.text().contains(entry[2]), browser.url());
		}
		open(query);
		browser.click(".queryMenu a[onclick*='createMergeRequest.spr']");
		popup("/review/create/createMergeRequest.spr?reviewType=reportReview&sourceIds=" + query.substring(6));
		// a query of SELECT ... GROUP BY: a row a status with its count (above the status's items), then the total
		Integer chores = tracker("Task", "Chores"), mop = null;
		for (String name : new String[] {"Sweep", "Dust", "Mop"}) {
			mop = item("{\"tracker\":{\"uri\":\"/tracker/" + chores + "\"},\"name\":\"" + name + "\"}");
		}
		assertEquals(200, admin.json("PUT", "rest/item", "{\"uri\":\"/item/" + mop + "\",\"status\":{\"name\":\"In Progress\"}}").statusCode());
		open("query/" + find("/query/(\\d+)", admin.post("proj/query/permission.spr", form("queryId", "0", "ajax", "false", "advanced", "true", "duplicate", "false", "name", "Chores",
				"cbQl", "SELECT status, count(item.id) AS 'Items' WHERE tracker.id IN (" + chores + ") GROUP BY status", "addedPermissions", "[]")).body()));
		assertEquals(List.of("Alias_0: In Progress (1 item)", "Alias_0: New (2 items)", "Total (3 items)"),
				browser.eval("Array.from(document.querySelectorAll('.queryResult td.groupping-level-top')).map(function(cell) { return cell.textContent; })"));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(7)
	void reportsList() throws Exception {
		// a report of the release tracker (a config item tracker) in its form, of two of its columns
		open("proj/report/new.do?proj_id=" + project);
		browser.click("[name=CMDB][value=true]");
		browser.clickAndWait("[name=NEXT]");
		browser.click("[name='trackerId(" + releases + ")']");
		browser.clickAndWait("[name=NEXT]");
		browser.eval("document.querySelectorAll('[name=\"selectedColumnIds(" + releases + ")\"]').forEach(function(column) {"
				+ " column.checked = ['Summary', 'Status'].indexOf(column.parentNode.textContent.trim()) >= 0; })");
		browser.eval("document.querySelector('[name=reportName]').value = 'Releases'");
		browser.clickAndWait("[name=SAVE]");
		// each report's menu (ReportsListContextActionMenuBuilder): its form, its run (each release once), its export
		String list = "proj/report.do?proj_id=" + project;
		open(list);
		browser.clickAndWait("#documents a[href*='/proj/report/edit.do']");
		assertEquals("Releases", browser.eval("document.querySelector('[name=reportName]').value"));
		open(list);
		browser.clickAndWait("#documents a[href*='/report/'][title='Run the report']");
		assertEquals("Report: Releases", browser.eval("document.title"));
		List<?> rows = (List<?>) browser.eval("Array.from(document.querySelectorAll('table.trackerItems tr')).map(function(row) {"
				+ " return Array.from(row.children).slice(1).map(function(cell) { return cell.textContent.trim(); }).join(','); })");
		assertTrue(rows.get(0).equals("Summary,Status") && rows.indexOf("Release 1.0,Planned") == rows.lastIndexOf("Release 1.0,Planned") && rows.contains("Release 1.0,Planned"), rows.toString());
		assertEquals(200, admin.download(find("href=\"/cb/(proj/report/export.do[^\"]+)\"", get(list)).replace("&amp;", "&")).statusCode());
		// its CSV export with the descriptions: a quote in a quoted value is doubled, so the value stays one column
		assertEquals(200, admin.json("PUT", "rest/item", "{\"uri\":\"/item/" + release1 + "\",\"description\":\"Say \\\"hi\\\", then go\"}").statusCode());
		String csv = new String(admin.download(find("href=\"/cb/(proj/report/export.do[^\"]+)\"", get(list)).replace("&amp;", "&") + "&type=4&option_descriptions=true").body(), StandardCharsets.UTF_8);
		assertTrue(csv.contains(",\"Say \"\"hi\"\", then go\","), csv);
		assertEquals(200, admin.json("PUT", "rest/item", "{\"uri\":\"/item/" + release1 + "\",\"description\":\"\"}").statusCode());
		// the reports' menu (ReportsActionMenuBuilder): cut, then paste (offered once cut), the permissions and a new report of the selection
		open(list);
		browser.eval("document.querySelector('[name=selectedArtifactIds]').checked = true");
		choose("cut");
		choose("paste");
		browser.eval("document.querySelector('[name=selectedArtifactIds]').checked = true");
		choose("permissions");
		assertTrue(browser.url().contains("/proj/doc/permissions.spr?selectedArtifactIds="), browser.url());
		open(list);
		choose(find("value=\"(/cb/proj/report/new.do[^\"]+)\"", get(list)));
		assertTrue(browser.url().contains("/proj/report/new.do?proj_id=" + project));
		open(list);
		browser.clickAndWait("#documents a[onclick^='deleteOneArtifact']");
		assertTrue(get(list).contains("class=\"actionComboBox\"") && !get(list).contains(">Releases</a>"));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(8)
	void releaseNotesDefault() throws Exception {
		// the default choice (value ""): the release with its sprints, a resolved bug of the release and an open one of a sprint
		fixed = item("{\"tracker\":{\"uri\":\"/tracker/" + defects + "\"},\"name\":\"Fixed bug\",\"severity\":{\"name\":\"Major\"},\"versions\":[{\"uri\":\"/item/" + release2 + "\"}]}");
		for (String status : new String[] {"In Progress", "Resolved", "Closed"}) {
			assertEquals(200, admin.json("PUT", "rest/item", "{\"uri\":\"/item/" + fixed + "\",\"status\":{\"name\":\"" + status + "\"},\"resolution\":{\"name\":\"Fixed\"}}").statusCode());
		}
		Integer sprint2 = id(find("id=\"release-(\\d+)\"[^>]*>\\s*<h4><a[^>]*>Release 2.0.1<", get("category/" + releases + "/planner")));
		Integer sprintBug = item("{\"tracker\":{\"uri\":\"/tracker/" + defects + "\"},\"name\":\"Sprint bug\",\"severity\":{\"name\":\"Major\"},\"versions\":[{\"uri\":\"/item/" + sprint2 + "\"}]}");
		open("proj/cmdb/releaseNotes.spr?task_id=" + release2);
		browser.click("[name=knownIssues]");
		browser.clickAndWait("#content form [type=submit]");
		String notes = (String) browser.eval("document.querySelector('textarea').value");
		assertTrue(notes.matches("(?s).*- DEF-" + fixed + " Fixed bug\n.*Known issues.*- DEF-" + sprintBug + " Sprint bug.*"), notes);
	}

	@Test
	@Order(9)
	void cardboardLanes() throws Exception {
		// the lanes come without the page layout
		openCardboard("cardboard/cardboard.spr?task_id=" + release2);
		assertEquals(List.of(1, 0), browser.eval("[document.querySelectorAll('#cardboardLanes table.cardboard').length, document.querySelectorAll('#cardboardLanes .topMenu').length]"));
	}

	@Test
	@Order(10)
	void cardboardTitle() throws Exception {
		openCardboard("cardboard/cardboard.spr?task_id=" + release2);
		assertEquals("Cardboard: Release 2.0", browser.eval("document.title + ''"));
	}

	@Test
	@Order(11)
	void cardboardDragAndDrop() throws Exception {
		openCardboard("cardboard/cardboard.spr?task_id=" + release2);
		dragCard(bugs[1], "1");
		browser.waitUntil("document.querySelector('[data-column-id=\"1\"] #card-" + bugs[1] + "') != null");
		assertTrue(get("rest/item/" + bugs[1]).contains("\"status\":{\"id\":3,\"name\":\"In Progress\"}"));
		// back to To Do: the workflow has no such transition
		dragCard(bugs[1], "0");
		browser.waitUntil("document.getElementById('cardboardMessage').textContent != ''");
		assertEquals("State transition from In Progress to New is not defined for [DEF-" + bugs[1] + "] - Bug 1", browser.eval("document.getElementById('cardboardMessage').textContent"));
		assertTrue(get("rest/item/" + bugs[1]).contains("\"name\":\"In Progress\""));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(12)
	void trackerCardboardItems() throws Exception {
		// the defects' board shows their cards only (not the releases or the stories)
		openCardboard("cardboard/trackerCardboard.spr?tracker_id=" + defects);
		assertEquals(List.of(defects.toString()), browser.eval("Array.from(new Set(Array.from(document.querySelectorAll('#cardboardLanes .card')).map(function(card) {"
				+ " return card.getAttribute('data-tracker-id'); })))"));
		assertTrue(browser.text().contains("Bug 0"), browser.text());
	}

	@Test
	@Order(13)
	void plannerCardboardLink() throws Exception {
		open("category/" + releases + "/planner");
		browser.clickAndWait("#content a[href*='/cardboard/'][href$='tracker_id=" + releases + "']");
		assertEquals("Cardboard: Versions", browser.eval("document.title + ''"));
		// In progress has no status of the release tracker: it does not take a release's card, which stays as it was
		browser.waitUntil("document.querySelector('#cardboardLanes table.cardboard') != null");
		String status = find("(\"status\":\\{.*?\\})", get("rest/item/" + release1));
		assertEquals(false, dragCard(release1, "1"));
		assertEquals(List.of("0", 0), browser.eval("[document.getElementById('card-" + release1 + "').closest('.cardboardColumn').getAttribute('data-column-id'),"
				+ " performance.getEntriesByType('resource').filter(function(entry) { return entry.name.indexOf('updateField') >= 0; }).length]"));
		assertTrue(get("rest/item/" + release1).contains(status));
	}

	@Test
	@Order(14)
	void releaseTrackerDefaultView() throws Exception {
		open("tracker/" + releases);
		browser.clickAndWait(".trackerViews a[href*='setViewAsDefault.spr']");
		assertTrue(get("tracker/" + releases).contains("unsetViewAsDefault.spr?tracker_id=" + releases + "&amp;view_id=-2"));
	}

	@Test
	@Order(15)
	void bubbleChart() throws Exception {
		// three numeric fields of the defects, their values on two bugs of the release, one of them closed
		for (String[] field : new String[][] {{"Effort", "1"}, {"Value", "1"}, {"Risk", "2"}}) {
			List<Map<String, Object>> fields = JSON.readValue(find("var fieldConfigs = (\\[.*?\\]);\n", get("proj/tracker/layout.spr?tracker_id=" + defects)), List.class);
			fields.add(Map.of("id", Integer.valueOf(get("trackers/ajax/nextCustomFieldId.spr?tracker_id=" + defects + "&type=customField").trim()),
					"label", field[0], "type", Integer.valueOf(field[1]), "accessCtrl", 0));
			assertEquals(200, admin.json("POST", "trackers/ajax/fieldConfiguration.spr?tracker_id=" + defects, JSON.writeValueAsString(fields)).statusCode());
		}
		for (String values : new String[] {bugs[1] + "\",\"effort\":3,\"value\":5,\"risk\":1.5", fixed + "\",\"effort\":8,\"value\":2,\"risk\":0.5"}) {
			assertEquals(200, admin.json("PUT", "rest/item", "{\"uri\":\"/item/" + values + "}").statusCode());
		}
		open("bubblechart/chart.spr?task_id=" + release2);
		browser.eval("['Effort', 'Value', 'Risk'].forEach(function(label, i) { var select = document.querySelectorAll('#content form select')[i];"
				+ " select.value = Array.from(select.options).find(function(option) { return option.text == label; }).value; })");
		browser.click("[name=showClosed]");
		browser.clickAndWait("#content form [type=submit]");
		browser.waitUntil("document.querySelector('.bubbleChart svg.highcharts-root .highcharts-bubble-series') != null");
		// one bubble per bug at its three values, in its colour of the legend
		String points = "Highcharts.charts[0].series[0].points";
		assertEquals(List.of(List.of(3, 5, 1.5), List.of(8, 2, 0.5)), browser.eval(points + ".map(function(point) { return [point.x, point.y, point.z]; }).sort()"));
		assertEquals(browser.eval("Array.from(document.querySelectorAll('.bubbleChartLegend li')).map(function(entry) {"
				+ " return entry.textContent.trim() + '=' + entry.firstElementChild.getAttribute('style').match(/#[0-9a-f]{6}/)[0]; }).sort().join()"),
				browser.eval(points + ".map(function(point) { return point.name + '=' + point.graphic.element.getAttribute('stroke'); }).sort().join()"));
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(16)
	void recentQueries() throws Exception {
		// two saved queries visited: the Queries menu's Recent Queries and the user menu's History list them by name, each a link to its page
		Map<String, String> queries = new LinkedHashMap<>();
		for (String name : new String[] {"Open bugs", "All bugs"}) {
			queries.put(name, "query/" + find("/query/(\\d+)", admin.post("proj/query/permission.spr", form("queryId", "0", "ajax", "false", "advanced", "true",
					"duplicate", "false", "name", name, "cbQl", "tracker.id IN (" + defects + ")", "addedPermissions", "[]")).body()));
			open(queries.get(name));
		}
		browser.click("#header .userQuickMenu");
		String history = browser.clickAndAwaitPopup("#header a[onclick*='/history.do']");
		for (Map.Entry<String, String> query : queries.entrySet()) {
			String link = " a[href$='/cb/" + query.getValue() + "']";
			browser.click("#queries_ToolBarItem .menuArrowDown");
			browser.waitUntil("!!document.querySelector('#queries_ToolBarItempopup.open li a')");
			assertEquals(query.getKey(), browser.eval("(document.querySelector(\"#queries_ToolBarItempopup" + link + "\") || {}).textContent"));
			browser.clickAndWait("#queries_ToolBarItempopup" + link);
			assertTrue(browser.url().endsWith("/cb/" + query.getValue()) && browser.text().contains(query.getKey()), browser.url());
			browser.open(history);
			assertEquals(query.getKey(), browser.eval("(document.querySelector(\"#history" + link + "\") || {}).textContent"));
			browser.clickAndWait("#history" + link);
			assertTrue(browser.url().endsWith("/cb/" + query.getValue()), browser.url());
		}
		assertTrue(browser.errors().isEmpty(), browser.errors().toString());
	}

	@Test
	@Order(17)
	void cardboardPriorityLane() throws Exception {
		// a card dropped into a lane of the priority (not the status): the move is answered as done
		HttpResponse<String> moved = admin.post("ajax/cardboard/updateField.spr", form("issue_id", bugs[2].toString(), "fieldId", "2", "valueId", "2",
				"releaseId", release1.toString()));
		assertEquals(200, moved.statusCode(), moved.body());
		assertTrue(get("rest/item/" + bugs[2]).contains("\"priority\":{\"id\":2,"), get("rest/item/" + bugs[2]));
	}

	@Test
	@Order(18)
	void newQuerySavedOverASavedOne() throws Exception {
		// a new query (queryId 0, as the query page posts it) saved over a saved one: that one takes its query and the permissions given
		String saved = find("/query/(\\d+)", admin.post("proj/query/permission.spr", form("queryId", "0", "ajax", "false", "advanced", "true",
				"duplicate", "false", "name", "Overwritten", "cbQl", "tracker.id IN (" + defects + ")", "addedPermissions", "[]")).body());
		HttpResponse<String> overwritten = admin.post("proj/query/permission.spr", form("queryId", "0", "overwriteQueryId", saved, "ajax", "false",
				"advanced", "true", "duplicate", "false", "name", "Overwritten", "cbQl", "tracker.id IN (" + releases + ")",
				"addedPermissions", "[{\"projectId\":" + project + ",\"roleId\":2,\"access\":1}]"));
		assertTrue(overwritten.body().contains("/query/" + saved + "/edit"), overwritten.body());
		open("proj/query/permission.spr?queryId=" + saved);
		assertTrue(browser.text().contains("Menus\tProject Admin\t1"), browser.text());
	}

	/** opens the card board (a path under /cb/) and waits for its lanes */
	private static void openCardboard(String path) {
		open(path);
		browser.waitUntil("document.querySelector('#cardboardLanes table.cardboard') != null");
	}

	/** drags the item's card to the column (its id) of the card board, as a user's mouse does; @return whether the column took it */
	private static Object dragCard(Integer item, String column) {
		return browser.eval("(function() { var card = document.getElementById('card-" + item + "'), column = document.querySelector('[data-column-id=\"" + column + "\"]');"
				+ " var data = new DataTransfer(); card.dispatchEvent(new DragEvent('dragstart', {bubbles: true, dataTransfer: data}));"
				+ " return ['dragover', 'drop'].every(function(type) { return !column.dispatchEvent(new DragEvent(type, {bubbles: true, cancelable: true, dataTransfer: data})); }); })()");
	}

	/** opens the page in the browser (a path under /cb/) */
	private static void open(String path) {
		browser.open(server.getBase().resolve(path).toString());
	}

	/** runs the entry (the CSS selector of its link) of the planner item's menu, the page reloading after the job */
	private static void plannerItem(Integer item, String entry) {
		browser.clickAndWait(itemMenu(item) + entry);
	}

	/** @return the CSS selector of the links of the planner item's menu, opened */
	private static String itemMenu(Integer item) {
		browser.click("#context-menu-" + item);
		browser.waitUntil("document.querySelector('#context-menu-" + item + " + .plannerMenu a') != null");
		return "#context-menu-" + item + " + .plannerMenu a";
	}

	/** @return the ids of the items the planner shows in the release, in order */
	private static String planned(Integer release) {
		return (String) browser.eval("Array.from(document.querySelectorAll('#plannerIssues [data-version-id=\"" + release + "\"] tr[data-item-id]'))"
				+ ".map(function(row) { return row.getAttribute('data-item-id'); }).join(',')");
	}

	/** waits until the page opened a window of the address */
	private static void popup(String url) throws InterruptedException {
		for (int i = 0; i < 100 && browser.popups().stream().noneMatch(popup -> popup.endsWith(url)); ++i) {
			Thread.sleep(100);
		}
		assertTrue(browser.popups().stream().anyMatch(popup -> popup.endsWith(url)), url + " in " + browser.popups());
	}

	/** chooses the entry (its value) in the reports list's menu, as a user does, and waits for the page it leads to */
	private static void choose(String value) {
		browser.eval("document.body.appendChild(document.createElement('button')).onclick = function() { var menu = document.querySelector('select.actionComboBox');"
				+ " menu.value = '" + value + "'; menu.dispatchEvent(new Event('change')); }");
		browser.clickAndWait("body > button:last-child");
	}

	/** @return the body of a GET that must answer 200 */
	private static String get(String path) throws Exception {
		HttpResponse<String> response = admin.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	/** @return the first group of the pattern in the text */
	private static String find(String pattern, String text) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		assertTrue(matcher.find(), pattern + " in " + text);
		return matcher.group(1);
	}

	private static String uri(HttpResponse<String> created) throws Exception {
		assertEquals(201, created.statusCode(), created.body());
		return (String) ((Map<?, ?>) JSON.readValue(created.body(), Map.class)).get("uri");
	}

	/** @return the id of the item the REST API made of the JSON */
	private static Integer item(String json) throws Exception {
		return id(uri(admin.json("POST", "rest/item", json)));
	}

	/** @return the id of a new tracker of the project, whose items the project's admins may do all with */
	private static Integer tracker(String type, String name) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/editTracker.spr?proj_id=" + project, form("type", type, "name", name,
				"keyName", name.substring(0, 3).toUpperCase(), "description", name, "descriptionFormat", "W", "usingWorkflow", "true", "SUBMIT", "Save"));
		Integer tracker = Integer.valueOf(find("tracker_id=(\\d+)", created.headers().firstValue("Location").orElse("")));
		assertEquals(200, admin.json("POST", "trackers/ajax/permissions.spr?tracker_id=" + tracker, "[{\"role\":2,\"access\":33554431}]").statusCode());
		return tracker;
	}

	private static String form(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}
}
