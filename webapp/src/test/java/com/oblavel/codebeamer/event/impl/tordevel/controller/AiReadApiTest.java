package com.oblavel.codebeamer.event.impl.tordevel.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.event.impl.tordevel.service.ItemsQueryService;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AI read API (/rest/v3/tordevel/*) through the dispatcher on MariaDB.
 */
class AiReadApiTest extends DispatcherTestBase {

	@BeforeAll
	static void licensed() {
		licenseModules();
	}

	private static Object get(UserDto user, String path) throws Exception {
		return read(json(user, "GET", path, null));
	}

	@Test
	void projectsTrackersAndItemsAreRead() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "AI read", "keyName", "AIRD"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "AI tasks", "keyName", "AIT"));
		create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Ötödik – ű"));

		assertEquals(List.of("AI read"), ((List<?>) get(admin, "/rest/v3/tordevel/projects")).stream().map(p -> ((Map<?, ?>) p).get("name")).toList());
		List<?> trackers = (List<?>) get(admin, "/rest/v3/tordevel/projects/" + id(project) + "/trackers?includeWorkingSets=false");
		assertTrue(trackers.stream().anyMatch(t -> id(tracker).equals(((Map<?, ?>) t).get("id"))), trackers.toString());
		List<?> items = (List<?>) ((Map<?, ?>) get(admin, "/rest/v3/tordevel/items/query?queryString=tracker.id%20IN%20(" + id(tracker) + ")")).get("items");
		assertEquals("Ötödik – ű", ((Map<?, ?>) items.get(0)).get("name"));

		assertEquals(400, json(admin, "GET", "/rest/v3/tordevel/items/query", null).getStatus());
	}

	@Test
	void imageOfAPrivateNetworkHostIsNotFetched() throws Exception {
		Method check = ItemsQueryService.class.getDeclaredMethod("checkImageUrl", URL.class);
		check.setAccessible(true);
		InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> check.invoke(null, new URL("http://10.0.0.1/diagram.png")));
		assertInstanceOf(IOException.class, refused.getCause());
	}
}
