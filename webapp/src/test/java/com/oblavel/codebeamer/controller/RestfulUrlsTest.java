package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The pages' RESTful URLs (web.xml's dispatcher prefixes /user/*, /wiki/*, /project/* ..., ProjectRequestWrapper,
 * RestfulUrlController), in the system administrator's signed-in session behind the licence check: the user's own page
 * (/user, by the user's id, by the user's name), a project's wiki page by its id, the project by its id and by its key,
 * and an id that names nothing; through the security filter, a visitor's session (not signed in) on the login page with a
 * tracker id that names nothing.
 */
class RestfulUrlsTest extends DispatcherTestBase {

	/** (the user's and the project's pages are dashboards: robots, as a client without a browser's name, are sent away) */
	private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

	@Test
	void pagesByTheirUrls() throws Exception {
		licenseModules();
		try (WebTestServer server = WebTestServer.start(context)) {
			SignedInSession admin = server.signIn(admin());
			for (String path : new String[] { "user", "user/1", "user/bond" }) {
				HttpResponse<String> page = admin.send(admin.request(path).header("User-Agent", BROWSER));
				assertEquals(200, page.statusCode(), path + ": " + page.body());
				assertTrue(page.body().contains("bond"), page.body());
			}

			HttpResponse<String> created = admin.json("POST", "rest/project", "{\"name\":\"Restful\",\"keyName\":\"RST\",\"description\":\"Pages by URL\"}");
			assertEquals(201, created.statusCode(), created.body());
			Integer projectId = id((String) ((Map<?, ?>) JSON.readValue(created.body(), Map.class)).get("uri"));
			Integer homePage = ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId();
			HttpResponse<String> wiki = admin.send(admin.request("wiki/" + homePage).header("User-Agent", BROWSER));
			assertEquals(200, wiki.statusCode(), wiki.body());
			assertTrue(wiki.body().contains("Restful"), wiki.body());
			// the project opens on its home page
			for (String path : new String[] { "project/" + projectId, "project/RST" }) {
				HttpResponse<String> page = admin.send(admin.request(path).header("User-Agent", BROWSER));
				assertEquals(200, page.statusCode(), path + ": " + page.body());
				assertTrue(page.body().contains("<title>Welcome to Restful</title>"), page.body());
			}

			assertEquals(403, admin.get("wiki/987654").statusCode());
		}
	}

	@Test
	void idNamingNothingOfAVisitor() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), "GET", "/cb/login.spr");
		request.setContextPath("/cb");
		request.setServletPath("/login.spr");
		request.setQueryString("tracker_id=987654");
		request.addParameter("tracker_id", "987654");
		request.setSession(new MockHttpSession(context.getServletContext()));
		MockHttpServletResponse response = filtered(request);
		assertEquals("/cb/login.spr", response.getRedirectedUrl());
	}
}
