package com.oblavel.codebeamer.controller.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The REST API v2 (/rest/v2/*) and its OpenAPI document through the dispatcher on MariaDB.
 */
class RestV2ApiTest extends DispatcherTestBase {

	@BeforeAll
	static void licensed() {
		licenseModules();
	}

	private static Map<?, ?> answer(MockHttpServletResponse response, int status) throws Exception {
		assertEquals(status, response.getStatus(), response.getContentAsString());
		return (Map<?, ?>) read(response);
	}

	@Test
	void itemIsCreatedAndReadInTheModelsOfTheDocument() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST v2", "keyName", "RTWO"));
		Integer tracker = id(create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK")));

		assertEquals("Team tasks", answer(json(admin, "GET", "/rest/v2/tracker/" + tracker, null), 200).get("name"));
		Map<?, ?> created = answer(json(admin, "POST", "/rest/v2/tracker/" + tracker + "/item", Map.of("name", "Harmadik – ű")), 200);
		Map<?, ?> read = answer(json(admin, "GET", "/rest/v2/item/" + created.get("id"), null), 200);
		assertEquals("Harmadik – ű", read.get("name"));
		assertEquals(tracker, ((Map<?, ?>) read.get("tracker")).get("id"));

		assertEquals(404, json(admin, "GET", "/rest/v2/item/999999", null).getStatus());
		assertTrue(((Map<?, ?>) answer(json(admin, "GET", "/rest/v2/swagger.json", null), 200).get("paths")).containsKey("/v2/item/{itemId}"));
	}

	@Test
	void itemWithANullDescriptionFormatIsCreatedAsPlainText() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST v2 formats", "keyName", "RTFM"));
		Integer tracker = id(create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Format tasks", "keyName", "FTSK")));

		Map<String, Object> item = new HashMap<>(Map.of("name", "Ötödik", "description", "Leírás"));
		item.put("descriptionFormat", null);
		Map<?, ?> created = answer(json(admin, "POST", "/rest/v2/tracker/" + tracker + "/item", item), 200);
		Map<?, ?> read = answer(json(admin, "GET", "/rest/v2/item/" + created.get("id"), null), 200);
		assertEquals("Leírás", read.get("description"));
		assertEquals("PlainText", read.get("descriptionFormat"));
	}

	@Test
	void optionOfAChoiceFieldWithoutOptionsIsNotFound() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST v2 options", "keyName", "RTOP"));
		Integer tracker = id(create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Option tasks", "keyName", "OTSK")));

		MockHttpServletResponse option = json(admin, "GET", "/rest/v2/tracker/" + tracker + "/field/5/option/1", null);
		assertEquals(404, option.getStatus(), option.getContentAsString());
	}

	@Test
	void itemAttachmentsAreListed() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST v2 attachments", "keyName", "RTAT"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Attached tasks", "keyName", "ATASK"));
		Integer item = id(create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Negyedik – ő")));
		assertEquals(201, upload(admin, "/rest/item/" + item + "/attachment", "melléklet.txt", "Árvíztűrő").getStatus());

		MockHttpServletResponse listed = json(admin, "GET", "/rest/v2/item/" + item + "/attachment", null);
		assertEquals(200, listed.getStatus(), listed.getContentAsString());
		assertEquals("melléklet.txt", ((Map<?, ?>) ((List<?>) read(listed)).get(0)).get("name"), listed.getContentAsString());
	}
}
