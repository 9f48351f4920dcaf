package com.oblavel.codebeamer.controller.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.models.info.Info;

/**
 * The OpenAPI document of the REST v2 controllers (controller.rest.v2), as their annotations describe them.
 */
class SwaggerV3GeneratorTest {

	@Test
	void documentsTheMappedOperationsOfTheRestControllers() throws Exception {
		// "/rest" is appended to the given base URL for the server entry, so the document's paths
		// start at /v2.
		JsonNode doc = new ObjectMapper().readTree(new SwaggerV3Generator().generate(new Info().title("API").version("2.0"), "http://localhost:8080/cb"));
		JsonNode paths = doc.path("paths");

		assertEquals("http://localhost:8080/cb/rest", doc.path("servers").path(0).path("url").asText());
		// one path, one operation per request method
		JsonNode item = paths.path("/v2/item/{itemId}");
		assertTrue(item.has("get") && item.has("put") && item.has("delete"), item.toString());
		// The itemId path variable must be documented with an integer schema, not a string.
		assertEquals("integer", item.path("get").path("parameters").path(0).path("schema").path("type").asText());
		assertEquals("Tracker not found", item.path("get").path("responses").path("404").path("description").asText());

		// the request is hidden; queryString is required and has its example, pageSize is optional
		JsonNode query = paths.path("/v2/item").path("get");
		assertEquals("Get tracker items by cbQL query string", query.path("summary").asText());
		// Parameters are checked by position, so reordering them in the controller breaks the
		// index-based assertions below.
		assertEquals(3, query.path("parameters").size(), query.toString());
		assertFalse(query.path("parameters").path(1).path("required").asBoolean());
		// The example text is compared literally, quotes included.
		assertEquals("priority='Normal'", query.path("parameters").path(2).path("example").asText());

		// pages (.spr) are left out
		assertFalse(paths.has("/v2/swagger/editor.spr"));
	}
}
