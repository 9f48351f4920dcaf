package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The create-project flow (/createProject.spr, WEB-INF/flows/createProject.xml) through its pages: the kind of the
 * new project, the general settings (rejected without a name, CreateProjectValidator), the new project.
 * Needs the web flow wiring of the application context (flow registry, FlowHandlerMapping/-Adapter).
 */
class ProjectCreationFlowTest extends DispatcherTestBase {

	/**
	 * The trackers of a new project come from the licensed trackers module, so the licence goes in
	 * before any test.
	 */
	@BeforeAll
	static void license() {
		licenseModules();
	}

	@Test
	void cleanProjectThroughTheFlow() throws Exception {
		try (WebTestServer server = WebTestServer.start(context)) {
			// Signs in as the user of id 1, who may create projects.
			SignedInSession admin = server.signIn(((UserDao) getBean("userDao")).findById(Integer.valueOf(1)));

			HttpResponse<String> first = admin.get("createProject.spr?_flowId=createProject");
			assertTrue(first.body().contains("An empty project"), first.body());

			// The first page's execution key takes the kind of project, and the next event leads
			// to the general settings page.
			String general = step(admin.post(step(first), "kindOfNewProject=clean&_eventId_next="));
			// An empty name with the finish event is turned back by the validator, and the flow
			// goes on at the address returned here.
			String rejected = step(admin.post(general, "name=&keyName=&description=&_eventId_finish="));
			HttpResponse<String> page = admin.get(rejected);
			assertTrue(page.body().contains("Project name is too short."), page.body());

			// The same execution key is still good after the rejection. A valid finish ends the
			// flow with a redirect (302) out of it.
			HttpResponse<String> created = admin.post(rejected, "name=Gemini&keyName=GEM&description=Second+project&_eventId_finish=");
			assertEquals(302, created.statusCode(), created.body());
			ProjectDto project = ((ProjectDao) getBean("projectDao")).findByName("Gemini");
			assertNotNull(project);

			// the defaults of data/Project.properties: categories and trackers (the trackers module of the licence)
			Map<String, TrackerDto> trackers = new HashMap<>();
			// Trackers are keyed by name, so with two of one name the last one read wins.
			for (TrackerDto tracker : ((TrackerDao) getBean("trackerDao")).findByProjectId(project.getId())) {
				trackers.put(tracker.getName(), tracker);
			}
			assertTrue(trackers.get("Bugs").isA(TrackerTypeDto.BUG), trackers.toString());
			assertTrue(trackers.get("Releases").isA(TrackerTypeDto.RELEASE) && trackers.get("Releases").isCategory(), trackers.toString());
			assertEquals("TR", trackers.get("Test Runs").getKeyName());
			assertNotNull(project.getWikiHomepageId());
		}
	}

	/** @return the address that goes on with the flow: where it redirects, else its page's execution key; relative to /cb/ */
	private static String step(HttpResponse<String> response) {
		// Redirect locations are absolute, such as "/cb/createProject.spr?execution=e1s2". Cutting
		// off "/cb/" makes them fit the session's relative addresses. Without a Location header,
		// get() throws.
		if (response.statusCode() == 302) {
			return response.headers().firstValue("Location").get().substring("/cb/".length());
		}
		assertEquals(200, response.statusCode(), response.body());
		// Spring Web Flow keys read "e<execution>s<snapshot>", such as e1s1.
		Matcher key = Pattern.compile("execution=(e\\d+s\\d+)").matcher(response.body());
		assertTrue(key.find(), response.body());
		return "createProject.spr?execution=" + key.group(1);
	}
}
