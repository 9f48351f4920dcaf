package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The REST API (v1, /rest/*) through the dispatcher on MariaDB: bodies read and answers written by the views of
 * RequestView.properties / ResponseView.properties.
 */
class RestApiTest extends DispatcherTestBase {

	@BeforeAll
	static void licensed() {
		licenseModules();
	}

	@Test
	void projectTrackerAndItemAreWrittenAndReadInTheirViews() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST v1", "keyName", "RONE", "description", "Leírás", "descriptionFormat", "Wiki"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK"));
		String item = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Első – ű"));

		assertEquals(200, json(admin, "PUT", "/rest/item", List.of(Map.of("uri", item, "name", "Második – ő"))).getStatus());

		Map<?, ?> read = (Map<?, ?>) read(json(admin, "GET", "/rest" + item, null));
		assertEquals("Második – ő", read.get("name"));
		assertEquals(tracker, ((Map<?, ?>) read.get("tracker")).get("uri"));
		assertEquals(2, read.get("version"));
		// an update answers nothing of the controller's page models
		assertEquals("null", json(admin, "PUT", "/rest/project", Map.of("uri", project, "description", "Leírás – ő")).getContentAsString());
		assertEquals("Leírás – ő", ((Map<?, ?>) read(json(admin, "GET", "/rest" + project, null))).get("description"));

		MockHttpServletResponse unknown = json(admin, "GET", "/rest/item/999999", null);
		assertEquals(404, unknown.getStatus());
		assertEquals(Map.of("exception", "ResourceNotFoundException", "message", "/item/999999"), read(unknown));
	}

	@Test
	void itemHistoryListsItsRevisions() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST history", "keyName", "RHIS"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK"));
		String item = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Első"));
		assertEquals(200, json(admin, "PUT", "/rest/item", Map.of("uri", item, "name", "Második", "status", Map.of("name", "In Progress"))).getStatus());

		MockHttpServletResponse history = json(admin, "GET", "/rest" + item + "/history", null);
		assertEquals(200, history.getStatus(), history.getContentAsString());
		List<?> revisions = (List<?>) read(history);
		assertEquals(2, revisions.size(), history.getContentAsString());
	}
}
