package com.oblavel.codebeamer.controller.xmlapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The XML API (POST /xmlapi.spr) through the dispatcher on MariaDB.
 */
class XmlApiTest extends DispatcherTestBase {

	@BeforeAll
	static void licensed() {
		licenseModules();
	}

	private static int post(UserDto user, String xml) throws Exception {
		// The body is encoded as UTF-8 to match the charset in the content type, so the non-ASCII
		// name arrives intact.
		return call(user, "POST", "/xmlapi.spr", "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8)).getStatus();
	}

	@Test
	void insertCommandCreatesTheItemOfTheXml() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "XML API", "keyName", "XAPI"));
		Integer tracker = id(create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK")));

		assertEquals(200, post(admin, "<api><command>I</command><item><tracker>" + tracker + "</tracker><name>Negyedik – ő</name></item></api>"));
		// An unknown tracker answers 406.
		assertEquals(406, post(admin, "<api><command>I</command><item><tracker>999999</tracker><name>Lost</name></item></api>"));

		List<?> items = (List<?>) ((Map<?, ?>) read(json(admin, "GET", "/rest/tracker/" + tracker + "/items", null))).get("items");
		// Exactly one name is expected, so the rejected insert must not have created an item.
		assertEquals(List.of("Negyedik – ő"), items.stream().map(item -> ((Map<?, ?>) item).get("name")).toList());
	}
}
