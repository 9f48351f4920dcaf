package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * web.xml's first filter, the UTF-8 request encoding: a project whose name is not ASCII is found by the name in its REST
 * path (the dispatcher decodes the path by the request's encoding).
 */
class RequestEncodingTest extends DispatcherTestBase {

	/**
	 * The project is looked up by name, so a wrongly decoded path finds no project.
	 */
	@Test
	void nonAsciiNameInThePath() throws Exception {
		try (WebTestServer server = WebTestServer.start(context)) {
			SignedInSession admin = server.signIn(admin());
			assertEquals(201, admin.json("POST", "rest/project", "{\"name\":\"\u00dcberblick\",\"keyName\":\"UEB\"}").statusCode());

			// %C3%9C is the UTF-8 encoding of U+00DC, so the path names the project created above
			// only if it is decoded as UTF-8.
			HttpResponse<String> found = admin.get("rest/project/%C3%9Cberblick");
			assertEquals(200, found.statusCode(), found.body());
			assertTrue(found.body().contains("\"keyName\":\"UEB\""), found.body());
		}
	}
}
