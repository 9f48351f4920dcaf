package com.oblavel.codebeamer.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.TomcatLauncher;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A fresh start (no static configuration) in the embedded Tomcat, through web.xml's listener and
 * InstallerFilter. The connection test runs against the MariaDB server on localhost:3306 whose
 * user cb.test.db.user (default "cbinstaller") has the password cb.test.db.password (default
 * "cbinstaller").
 */
class InstallerStartTest {

	@TempDir
	static File dir;

	private static Tomcat tomcat;
	private static URI base;

	private final HttpClient client = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		tomcat = TomcatLauncher.start(0, new File(dir, "home"), new File(dir, "tomcat"));
		base = URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/cb/");
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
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
	void connectionTestAnswersForGoodAndBadPassword() throws Exception {
		String user = System.getProperty("cb.test.db.user", "cbinstaller");
		String password = System.getProperty("cb.test.db.password", "cbinstaller");

		String good = testConnection(user, password);
		assertTrue(good.contains("\"success\":true"), good);

		String bad = testConnection(user, password + "-wrong");
		assertTrue(bad.contains("\"success\":false"), bad);
		assertTrue(bad.contains("Database connection failed"), bad);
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
