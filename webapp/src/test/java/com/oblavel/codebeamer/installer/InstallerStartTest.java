package com.oblavel.codebeamer.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.TomcatLauncher;
import com.oblavel.codebeamer.test.TestDatabase;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fresh start (no static configuration) in the embedded Tomcat, through web.xml's listener and
 * InstallerFilter. The connection test runs against the MariaDB server on localhost:3306 whose
 * user cb.test.db.user (default "cbinstaller") has the password cb.test.db.password (default
 * "cbinstaller"). The installation then makes the schema (a new database named cb.test.db.prefix and a number, its
 * account the same as the administrator's) and the system administrator, and restarts into the application.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstallerStartTest {

	@TempDir
	static File dir;

	private static Tomcat tomcat;
	private static URI base;
	private static TestDatabase schema = new TestDatabase();

	private final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		tomcat = TomcatLauncher.start(0, new File(dir, "home"), new File(dir, "tomcat"));
		base = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/cb/");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			tomcat.stop();
			tomcat.destroy();
		} finally {
			schema.drop();
		}
	}

	@Test
	@Order(1)
	void freshStartServesTheInstaller() throws Exception {
		HttpResponse<String> response = get(base);
		assertEquals(302, response.statusCode());
		URI startPage = base.resolve(response.headers().firstValue("Location").get());
		assertEquals("/cb/installer/installer.spr", startPage.getPath());

		// the flow starts and redirects to its first step
		response = get(startPage);
		assertEquals(302, response.statusCode());
		response = get(startPage.resolve(response.headers().firstValue("Location").get()));
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<h1>Database</h1>"), response.body());
	}

	@Test
	@Order(2)
	void connectionTestAnswersForGoodAndBadPassword() throws Exception {
		String user = System.getProperty("cb.test.db.user", "cbinstaller");
		String password = System.getProperty("cb.test.db.password", "cbinstaller");

		String good = testConnection(user, password);
		assertTrue(good.contains("\"success\":true"), good);

		String bad = testConnection(user, password + "-wrong");
		assertTrue(bad.contains("\"success\":false"), bad);
		assertTrue(bad.contains("Database connection failed"), bad);
	}

	@Test
	@Order(3)
	void installationRestartsIntoTheApplication() throws Exception {
		String user = System.getProperty("cb.test.db.user", "cbinstaller");
		String password = System.getProperty("cb.test.db.password", "cbinstaller");
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		// the flow's steps: database (saved), system administrator, summary, finish
		URI step = redirect(browser, base.resolve("installer/installer.spr"));
		assertTrue(get(browser, step).body().contains("<h1>Database</h1>"));
		step = post(browser, step, "type=mysql&host=localhost&port=3306&schema=" + schema.getName() + "&adminUser=" + encode(user)
				+ "&adminPassword=" + encode(password) + "&useCustomSchemaCredentials=true&schemaUser=" + encode(user)
				+ "&schemaPassword=" + encode(password) + "&_eventId_next=");
		assertTrue(get(browser, step).body().contains("<h1>System administrator</h1>"));
		step = post(browser, step, "userName=admin&password=" + encode("Admin123!") + "&email=admin%40localhost&firstName=System"
				+ "&lastName=Admin&_eventId_next=");
		HttpResponse<String> summary = get(browser, step);
		assertTrue(summary.body().contains("<tr><td>Schema</td><td>" + schema.getName() + "</td></tr>"), summary.body());
		URI restart = post(browser, step, "_eventId_finish=");
		assertEquals("/cb/installer/restart.spr", restart.getPath());

		// the restart brings up the application from the saved configuration
		HttpResponse<String> restarted = get(browser, restart);
		assertEquals(302, restarted.statusCode(), restarted.body());

		HttpResponse<String> version = rest("rest/version", "admin", "Admin123!");
		assertEquals(200, version.statusCode(), version.body());
		HttpResponse<String> users = rest("rest/users", "admin", "Admin123!");
		assertEquals(200, users.statusCode(), users.body());
		assertTrue(users.body().contains("\"name\":\"admin\""), users.body());
		assertEquals(401, rest("rest/version", "admin", "wrong").statusCode());

		// the health checks answer a probe that doesn't log in
		assertEquals(200, get(base.resolve("hc/ping.spr")).statusCode());
		HttpResponse<String> cluster = get(base.resolve("hc/cluster/ping.spr"));
		assertEquals(200, cluster.statusCode(), cluster.body());
		assertTrue(cluster.body().contains("\"clusterEnabled\":false"), cluster.body());
	}

	@Test
	@Order(4)
	void attachmentUploadedOverRestIsDownloaded() throws Exception {
		String project = uri(create("rest/project", "application/json", "{\"name\":\"Mellékletek\",\"keyName\":\"MELL\"}"));
		String page = uri(create("rest/wikipage", "application/json", "{\"project\":\"" + project + "\",\"name\":\"Jegyzetek\",\"markup\":\"–\"}"));
		// the multipart upload of the REST API: the JSON part "body", then the file
		String attachment = uri(create("rest/attachment", "multipart/form-data; boundary=part", "--part\r\nContent-Disposition: form-data; name=\"body\"\r\n"
				+ "Content-Type: application/json\r\n\r\n{\"parent\":\"" + page + "\",\"name\":\"jegyzet.txt\"}\r\n--part\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"jegyzet.txt\"\r\nContent-Type: text/plain\r\n\r\nSzöveg – ű\r\n--part--\r\n"));

		HttpResponse<byte[]> content = client.send(rest("rest" + attachment + "/content", "admin:Admin123!").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, content.statusCode());
		assertEquals("Szöveg – ű", new String(content.body(), StandardCharsets.UTF_8));
	}

	@Test
	@Order(5)
	void xUnitUploadReadsItsContextAndZip() throws Exception {
		// the context part, then a zip without entries (the 22 bytes of its end record): the answer is the code's own
		// error after the context is read and the zip unpacked from the multipart request inside the REST API's wrapper
		HttpResponse<String> response = client.send(rest("rest/xunitresults", "admin:Admin123!").header("Content-Type", "multipart/form-data; boundary=part")
				.POST(HttpRequest.BodyPublishers.ofByteArray(("--part\r\nContent-Disposition: form-data; name=\"context\"\r\n\r\n{\"testRunTrackerId\":1}\r\n"
						+ "--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"results.zip\"\r\nContent-Type: application/zip\r\n\r\nPK\u0005\u0006"
						+ "\u0000".repeat(18) + "\r\n--part--\r\n").getBytes(StandardCharsets.ISO_8859_1))).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(400, response.statusCode(), response.body());
		assertTrue(response.body().contains("Request must contain at least one file."), response.body());
	}

	private HttpResponse<String> rest(String path, String user, String password) throws Exception {
		return client.send(rest(path, user + ":" + password).build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpRequest.Builder rest(String path, String userAndPassword) {
		String basic = Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
		return HttpRequest.newBuilder(base.resolve(path)).header("Authorization", "Basic " + basic);
	}

	/** @return the answer to the administrator's POST, which must have created something (201) */
	private String create(String path, String contentType, String body) throws Exception {
		HttpResponse<String> response = client.send(rest(path, "admin:Admin123!").header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(201, response.statusCode(), response.body());
		return response.body();
	}

	/** @return where the answer redirects to */
	private URI redirect(HttpClient browser, URI uri) throws Exception {
		HttpResponse<String> response = get(browser, uri);
		assertEquals(302, response.statusCode(), response.body());
		return uri.resolve(response.headers().firstValue("Location").get());
	}

	/** @return where the form's answer redirects to */
	private URI post(HttpClient browser, URI uri, String form) throws Exception {
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(uri).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, response.statusCode(), response.body());
		return uri.resolve(response.headers().firstValue("Location").get());
	}

	private HttpResponse<String> get(HttpClient browser, URI uri) throws Exception {
		return browser.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** @return the uri in a JSON answer */
	private static String uri(String json) {
		return json.replaceAll(".*\"uri\":\"([^\"]+)\".*", "$1");
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private String testConnection(String user, String password) throws Exception {
		String form = "{\"type\":\"mysql\",\"host\":\"localhost\",\"port\":3306,\"adminUser\":\"" + user + "\",\"adminPassword\":\"" + password + "\"}";
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(base.resolve("installer/testconnection.spr"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	private HttpResponse<String> get(URI uri) throws Exception {
		return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}
}
