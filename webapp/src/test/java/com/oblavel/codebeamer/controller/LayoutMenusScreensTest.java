package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The layout's header (templates/MasterLayout.jsp) in a browser ({@link WebTestServer#browser}), signed in as the system
 * administrator behind the licence check: the top menu and, on a project's pages, the project's tool menu with the page's
 * tool selected (issue 68).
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
}
