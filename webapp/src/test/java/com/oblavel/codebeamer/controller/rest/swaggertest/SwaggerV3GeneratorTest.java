package com.oblavel.codebeamer.controller.rest.swaggertest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.rest.SwaggerV3Generator;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.models.info.Info;

class SwaggerV3GeneratorTest {

	/** A REST controller as the generator finds them (in the REST package, marked for OpenAPI). */
	@OpenAPIDefinition
	public static class ItemController {

		@Operation(summary = "Get item")
		@ApiResponses({ @ApiResponse(responseCode = "200", description = "Item by id"), @ApiResponse(responseCode = "404", description = "Not found") })
		@RequestMapping(value = "/v2/testitem/{itemId}", method = { RequestMethod.GET, RequestMethod.DELETE })
		public String item(@Parameter(hidden = true) HttpServletRequest request, @PathVariable("itemId") Integer itemId,
				@Parameter(example = "x") @RequestParam(value = "query", required = false) String query) {
			return null;
		}

		@RequestMapping(value = "/v2/testitems", method = RequestMethod.GET)
		public String items(@RequestParam("all") boolean all) {
			return null;
		}

		@Operation(summary = "hidden", hidden = true)
		@RequestMapping(value = "/v2/testhidden", method = RequestMethod.GET)
		public String hidden() {
			return null;
		}

		@RequestMapping(value = "/proj/testpage.spr", method = RequestMethod.GET)
		public String page() {
			return null;
		}
	}

	@Test
	void documentsTheMappedOperationsOfTheRestControllers() throws Exception {
		JsonNode doc = new ObjectMapper().readTree(new SwaggerV3Generator().generate(new Info().title("API").version("2.0"), "http://localhost:8080/cb"));

		assertEquals("http://localhost:8080/cb/rest", doc.path("servers").path(0).path("url").asText());
		JsonNode get = doc.path("paths").path("/v2/testitem/{itemId}").path("get");
		assertEquals("Get item", get.path("summary").asText());
		assertTrue(doc.path("paths").path("/v2/testitem/{itemId}").has("delete"));
		// the request is hidden; the path variable is required, the optional query parameter is not
		assertEquals(2, get.path("parameters").size());
		assertEquals("path", get.path("parameters").path(0).path("in").asText());
		assertEquals("integer", get.path("parameters").path(0).path("schema").path("type").asText());
		assertFalse(get.path("parameters").path(1).path("required").asBoolean());
		assertEquals("x", get.path("parameters").path(1).path("example").asText());
		assertEquals("Not found", get.path("responses").path("404").path("description").asText());
	}

	@Test
	void undocumentedHiddenAndPageMappings() throws Exception {
		JsonNode paths = new ObjectMapper().readTree(new SwaggerV3Generator().generate(new Info().title("API").version("2.0"), "")).path("paths");

		JsonNode items = paths.path("/v2/testitems").path("get");
		assertEquals("boolean", items.path("parameters").path(0).path("schema").path("type").asText());
		assertEquals("OK", items.path("responses").path("200").path("description").asText());
		assertFalse(paths.has("/v2/testhidden"));
		assertFalse(paths.has("/proj/testpage.spr"));
	}
}
