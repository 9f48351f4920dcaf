package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layout's header (templates/MasterLayout.jsp) in a browser ({@link WebTestServer#browser}), signed in as the system
 * administrator behind the licence check: the top menu and, on a project's pages, the project's tool menu with the page's
 * tool selected.
 */
class LayoutMenusScreensTest extends DispatcherTestBase {

	private static WebTestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		licenseModules();
		// as CodeBeamerContextListener does once the installation is finished
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void toolMenuOfAProjectAndTopMenu() throws Exception {
		HttpResponse<String> created = server.signIn(admin()).json("POST", "rest/project", "{\"name\":\"Menus\",\"keyName\":\"MEN\",\"description\":\"The tools\"}");
		assertEquals(201, created.statusCode(), created.body());
		Integer projectId = id((String) ((Map<?, ?>) JSON.readValue(created.body(), Map.class)).get("uri"));

		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase().resolve("proj/doc.do?proj_id=" + projectId).toString());
			// each tool's tab opens its page for the project, where it is the selected tab
			String[][] tools = { { "wikispace", "Wiki", "/cb/project/" + projectId, "Welcome to Menus" },
					{ "tracker", "Trackers", "/cb/project/" + projectId + "/tracker", "Trackers of Menus" },
					{ "docs", "Documents", "/cb/proj/doc.do?proj_id=" + projectId, "Documents" },
					{ "report", "Reports", "/cb/proj/report.do?proj_id=" + projectId, "Documents" },
					{ "sources", "Source Code", "/cb/proj/" + projectId + "/scm/repositories", "Repositories" },
					{ "build", "Builds", "/cb/proj/build.do?proj_id=" + projectId, "Builds" },
					{ "chat", "Chat", "/cb/proj/chat.do?proj_id=" + projectId, "Chats" },
					{ "baselines", "Baselines", "/cb/proj/baselines.spr?proj_id=" + projectId, "Baselines" },
					{ "admin", "Project Admin", "/cb/proj/admin.spr?proj_id=" + projectId, "Project Settings: Menus" } };
			for (String[] tool : tools) {
				browser.clickAndWait("#" + tool[0] + "_ToolBarItem a.menuLabel");
				assertTrue(browser.url().endsWith(tool[2]), browser.url());
				assertEquals(tool[3], browser.eval("document.title"), browser.text());
				assertEquals(tool[1], browser.eval("document.querySelector('#header .currentTabCenter .menuLabel').textContent"), tool[2]);
			}

			// a tab's popup: the project's trackers, and the project's members (the project admin's tab has them)
			browser.click("#tracker_ToolBarItem .menuArrowDown");
			browser.waitUntil("!!document.querySelector('#tracker_ToolBarItempopup.open li a')");
			browser.clickAndWait("#tracker_ToolBarItempopup a[href^='/cb/tracker/']");
			assertTrue(browser.url().contains("/cb/tracker/"), browser.url());
			browser.click("#admin_ToolBarItem .menuArrowDown");
			browser.waitUntil("!!document.querySelector('#admin_ToolBarItempopup.open li a')");
			browser.clickAndWait("#admin_ToolBarItempopup a[href$='members.spr?proj_id=" + projectId + "']");
			assertTrue(browser.text().contains("Members"), browser.text());

			// a project's admin switches a tool's tab off in the project's settings
			browser.clickAndWait("#admin_ToolBarItem a.menuLabel");
			browser.click("input[name='menuItems'][value='build']");
			browser.clickAndWait("form[action$='/proj/admin/settings.spr'] input[type='submit']:not([name])");
			assertFalse((Boolean) browser.eval("!!document.querySelector('#build_ToolBarItem')"), browser.text());
			assertTrue((Boolean) browser.eval("!!document.querySelector('#docs_ToolBarItem')"), browser.text());
			assertEquals(0, browser.errors().size(), browser.errors().toString());

			// the top menu
			browser.clickAndWait("#header .topMenu a[href='/cb/projects/browse.spr']");
			assertTrue(browser.text().contains("Menus (MEN)"), browser.text());
			browser.clickAndWait("#header .topMenu a[href='/cb/sysadmin.do']");
			assertEquals("System Administration", browser.eval("document.title"));
			browser.clickAndWait("#header .topMenu a[href='/cb/']");
			assertTrue(browser.text().contains("Logged in as " + admin().getName()), browser.text());
			browser.clickAndWait("#header .topMenu a[href='/cb/logout.spr']");
			String header = (String) browser.eval("document.getElementById('header').innerText");
			assertTrue(header.contains("Log in") && !header.contains("Log out") && !header.contains("System Administration"), header);
		}
	}

	@Test
	void popupEntries() throws Exception {
		SignedInSession session = server.signIn(admin());
		HttpResponse<String> created = session.json("POST", "rest/project", "{\"name\":\"Popups\",\"keyName\":\"POP\",\"description\":\"x\"}");
		Integer projectId = id((String) ((Map<?, ?>) JSON.readValue(created.body(), Map.class)).get("uri"));

		try (Browser browser = server.browser(admin())) {
			// Baselines: a new baseline, picked as the session's default, the baselines page comparing with it
			browser.open(server.getBase().resolve("proj/baselines.spr?proj_id=" + projectId).toString());
			openPopup(browser, "baselines");
			browser.open(opened(browser, "#baselines_ToolBarItempopup a[onclick*=createNewBaseline]"));
			browser.eval("document.querySelector('input[name=name]').value = 'Release 1'");
			browser.clickAndWait("#content input.button");
			browser.waitUntil("document.readyState === 'complete' && document.title !== 'Saved'");
			browser.open(server.getBase().resolve("proj/baselines.spr?proj_id=" + projectId).toString());
			String baseline = (String) browser.eval("Array.prototype.find.call(document.querySelectorAll('#baselines tr'), function(row) { return row.textContent.indexOf('Release 1') >= 0; })"
					+ ".querySelector('input[name=baseline1]').value");
			openPopup(browser, "baselines");
			browser.click("#baselines_ToolBarItempopup a[onclick*=changeDefaultBaseline]");
			browser.waitUntil("!!document.querySelector('#content .baselineSelector input[type=submit]')");
			browser.clickAndWait("#content .baselineSelector form:has(input[value='" + baseline + "']) input[type=submit]");
			openPopup(browser, "baselines");
			browser.clickAndWait("#baselines_ToolBarItempopup a[onclick*=compareWithBaseline]");
			assertTrue(browser.url().endsWith("compare_with=" + baseline), browser.url());
			assertEquals(Boolean.TRUE, browser.eval("document.querySelector('#baselines input[name=baseline1][value=\"" + baseline + "\"]').checked"));

			// Queries: the finder and a new query
			openPopup(browser, "queries");
			browser.clickAndWait("#queries_ToolBarItempopup a[href$='findQueries=true']");
			assertTrue(browser.url().endsWith("/cb/proj/queries/picker.spr"), browser.url());
			openPopup(browser, "queries");
			browser.clickAndWait("#queries_ToolBarItempopup a[href$='/query/new']");
			assertTrue((Boolean) browser.eval("!!document.querySelector('#queryForm textarea[name=cbQl]')"), browser.text());

			// My Start's My Issues: the unresolved items the user submitted or is assigned to
			Integer tracker = id((String) ((List<Map<?, ?>>) JSON.readValue(session.get("rest/project/" + projectId + "/trackers").body(), List.class))
					.stream().filter(each -> "Bugs".equals(each.get("name"))).findFirst().get().get("uri"));
			HttpResponse<String> item = session.json("POST", "rest/item", "{\"tracker\":{\"uri\":\"/tracker/" + tracker + "\"},\"name\":\"Water the plants\",\"severity\":{\"name\":\"Major\"}}");
			assertEquals(201, item.statusCode(), item.body());
			openPopup(browser, "mystart");
			browser.clickAndWait("#mystart_ToolBarItempopup a[href*='/browseIssues.spr']");
			assertEquals("Issues of " + admin().getName() + ", Issues are submitted by or assigned to user, status is Unresolved", browser.eval("document.title"));
			assertTrue(browser.text().contains("Water the plants"), browser.text());

			// the user menu's Help opens the help's address in the application (which nothing in it serves)
			browser.click("#header .userQuickMenu");
			assertTrue(opened(browser, "#header a[onclick*=launch_url]").endsWith("/cb/help/"));
			assertEquals(0, browser.errors().size(), browser.errors().toString());
		}
	}

	@Test
	void userHistory() throws Exception {
		Integer projectId = id(create(admin(), "/rest/project", Map.of("name", "Visits", "keyName", "VIS", "description", "x")));
		String tracker = create(admin(), "/rest/tracker", Map.of("project", "/project/" + projectId, "type", "/tracker/type/6", "name", "Chores", "keyName", "CHO"));
		List<String> visited = List.of("issue/" + id(create(admin(), "/rest/item", Map.of("tracker", tracker, "name", "Water the plants"))),
				"wiki/" + id(create(admin(), "/rest/wikipage", Map.of("project", "/project/" + projectId, "name", "Garden", "markup", "Roses"))),
				"doc/" + id(create(admin(), "/rest/file", Map.of("project", "/project/" + projectId, "name", "plan.txt"))));
		try (Browser browser = server.browser(admin())) {
			// the user menu's History lists the pages visited, each a link to its page
			visited.forEach(page -> browser.open(server.getBase() + page));
			browser.click("#header .userQuickMenu");
			String history = browser.clickAndAwaitPopup("#header a[onclick*='/history.do']");
			for (String page : visited) {
				browser.open(history);
				browser.clickAndWait("#history a[href$='/cb/" + page + "']");
				assertTrue(browser.url().endsWith("/cb/" + page) && !browser.text().contains("Not Found"), browser.url() + browser.text());
			}
			assertEquals(0, browser.errors().size(), browser.errors().toString());
		}
	}

	@Test
	void errorPage() throws Exception {
		try (Browser browser = server.browser(admin())) {
			// a handler's parameter that does not bind (a text for the review's id) ends on the layout's 404 page
			browser.open(server.getBase() + "proj/review/review.spr?reviewId=none");
			assertTrue(browser.url().endsWith("/cb/404.jsp") && browser.text().contains("Logged in as " + admin().getName()), browser.url() + browser.text());
			assertEquals("Page not found", browser.eval("document.title"));
		}
	}

	/** @return the address the entry opens in a window of its own when clicked */
	private static String opened(Browser browser, String entry) {
		browser.eval("window.open = function(url) { window.openedUrl = url; }");
		browser.click(entry);
		browser.waitUntil("!!window.openedUrl");
		return (String) browser.eval("new URL(window.openedUrl, location.href).href");
	}

	/** opens the tool menu tab's popup and waits for its entries */
	private static void openPopup(Browser browser, String tab) {
		browser.click("#" + tab + "_ToolBarItem .menuArrowDown");
		browser.waitUntil("!!document.querySelector('#" + tab + "_ToolBarItempopup.open li a')");
	}
}
