package com.oblavel.codebeamer.importer;

import com.oblavel.codebeamer.importer.bugzilla.Importer;
import com.oblavel.codebeamer.importer.mantis.MantisImporter;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.TestDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The legacy importers' mains (README "Legacy importers") against the remote API behind the licence check: the
 * dispatcher's /remote-api is served on a port of localhost; the remote login takes a licence, so test code stands in
 * for it and answers the token of a session signed in as the administrator. The source databases (stubs/sql) are loaded
 * under the names that their configurations name (bugs, bugtracker).
 */
class ImportersRunTest extends DispatcherTestBase {

	private static HttpServer server;
	private static String url;
	/** the signed-in session (the listener keeps it weakly) */
	private static MockHttpSession session;

	@BeforeAll
	static void serveRemoteApi() throws Exception {
		for (String[] source : new String[][] { { "bugs", "bugzilla-source.sql" }, { "bugtracker", "mantis-source.sql" } }) {
			TestDatabase db = new TestDatabase(source[0]);
			db.drop();
			ImporterSourceMapsTest.load(db.create(), source[1]);
		}
		licenseModules();
		UserDto admin = admin();
		session = new MockHttpSession(context.getServletContext());
		session.setAttribute("userData", admin);
		new SessionListener().sessionCreated(new HttpSessionEvent(session));
		String token = session.getId();

		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/cb/remote-api", exchange -> {
			try {
				MockHttpServletResponse response = call(null, "POST", "/remote-api", "x-application/hessian", exchange.getRequestBody().readAllBytes());
				byte[] body = response.getContentAsByteArray();
				exchange.sendResponseHeaders(response.getStatus(), body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} catch (Exception ex) {
				throw new java.io.IOException(ex);
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/cb/remote-api";

		new RemoteApiFactory() {
			{
				Instance = this;
			}

			@Override
			public RemoteApi connect(String serviceUrl) throws MalformedURLException {
				RemoteApi api = super.connect(serviceUrl);
				return (RemoteApi) Proxy.newProxyInstance(RemoteApi.class.getClassLoader(), new Class<?>[] { RemoteApi.class },
						(proxy, method, args) -> "login".equals(method.getName()) ? token : method.invoke(api, args));
			}
		};
	}

	/** @return the uri of the project's Bugs tracker */
	@SuppressWarnings("unchecked")
	private static String bugs(String project) throws Exception {
		List<Map<String, Object>> trackers = (List<Map<String, Object>>) read(json(admin(), "GET", "/rest/project/" + project + "/trackers", null));
		return trackers.stream().filter(t -> "Bugs".equals(t.get("name"))).map(t -> (String) t.get("uri")).findFirst().get();
	}

	/** @return the names of the items of the project's Bugs tracker, each with the number of its comments, its status and priority */
	@SuppressWarnings("unchecked")
	private static String imported(String project) throws Exception {
		String bugs = bugs(project);
		List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) read(json(admin(), "GET", bugs + "/items", null))).get("items");
		List<String> result = new ArrayList<>();
		for (Map<String, Object> item : items) {
			Map<String, Object> read = (Map<String, Object>) read(json(admin(), "GET", (String) item.get("uri"), null));
			List<?> comments = (List<?>) read.get("comments");
			Map<String, Object> status = (Map<String, Object>) read.get("status");
			Map<String, Object> priority = (Map<String, Object>) read.get("priority");
			result.add(item.get("name") + "/" + (comments != null ? comments.size() : 0) + "/" + (status != null ? status.get("name") : null)
					+ "/" + (priority != null ? priority.get("name") : null));
		}
		Collections.sort(result);
		return String.join(", ", result);
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void bugzilla() throws Exception {
		Importer.main(new String[] { url, "bond", "x" });
		assertEquals("Button label cut off/1/Resolved/Normal, Engine does not start in the cold/1/Resolved/High, Engine stops when cold/3/New/Highest", imported("Widgets"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void mantis() throws Throwable {
		MantisImporter.main(new String[] { url, "bond", "x" });
		// the statuses of the mapping (mantis-choice.properties), also those named as the tracker's default statuses (Resolved, Closed)
		assertEquals("Gadget overheats/2/Assigned/High, Slow charging/0/Closed/Normal, Typo in manual/1/Resolved/Low", imported("Gadgets"));
		// the fields keep the labels the importer gives them (with their permissions), also the custom fields' own
		String schema = json(admin(), "GET", bugs("Gadgets") + "/schema", null).getContentAsString();
		for (String label : new String[] { "Priority", "Severity", "Resolution", "Steps to reproduce", "Color", "Serial number" }) {
			assertTrue(schema.contains("\"title\":\"" + label + "\""), schema);
		}
		// and each item its values: the bug text's steps, the custom fields' (Color a choice, Serial number a text)
		List<Map<String, Object>> items = (List<Map<String, Object>>) ((Map<String, Object>) read(json(admin(), "GET", bugs("Gadgets") + "/items", null))).get("items");
		String item = json(admin(), "GET", (String) items.stream().filter(i -> "Gadget overheats".equals(i.get("name"))).findFirst().get().get("uri"), null).getContentAsString();
		// its attachment by its name without Mantis' "0000001-"
		for (String value : new String[] { "\"stepsToReproduce\":\"Charge it for an hour.\"", "\"color\":{\"id\":1,\"name\":\"black\"}", "\"serialNumber\":\"SN-0042\"", "\"temperature.txt\"", "\"versions\":{\"id\":2,\"name\":\"1.0\"}" }) {
			assertTrue(item.contains(value), item);
		}
		// a note's "#1" links the imported bug 1
		String typo = json(admin(), "GET", (String) items.stream().filter(i -> "Typo in manual".equals(i.get("name"))).findFirst().get().get("uri"), null).getContentAsString();
		assertTrue(typo.contains("as [BUG:" + item.replaceAll("(?s).*?\"uri\":\"/item/(\\d+)\".*", "$1") + "]"), typo);
		// a "#" before a number too long for a bug id stays as it is
		String slow = json(admin(), "GET", (String) items.stream().filter(i -> "Slow charging".equals(i.get("name"))).findFirst().get().get("uri"), null).getContentAsString();
		assertTrue(slow.contains("shop order #20240405123."), slow);
	}
}
