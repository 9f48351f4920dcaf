package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The screens of source repositories and builds (issue 29) through the real dispatcher, the repository flow, the Struts
 * action servlet and Tomcat's JSP engine ({@link WebTestServer}), in the system administrator's signed-in session behind
 * the licence check: a managed Git repository made through the flow (once without a name), its page, two commits
 * pushed to it with the git client over /git/ (basic authentication) and its change sets, the build pages of its
 * project (the settings form once without a name), and the page of a source file's symbol.
 */
class ScmScreensTest extends DispatcherTestBase {

	private static final Pattern FLOW_URL = Pattern.compile("action=\"/cb/(scmProjectSettings\\.spr\\?execution=e\\d+s\\d+)\"");

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		admin = server.signIn(admin());
		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Sources\",\"keyName\":\"SRC\",\"description\":\"Source repositories\"}");
		assertEquals(201, project.statusCode(), project.body());
		projectId = id((String) ((Map<?, ?>) JSON.readValue(project.body(), Map.class)).get("uri"));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void repositoryAndBuilds() throws Exception {
		HttpResponse<String> type = page("scmProjectSettings.spr?proj_id=" + projectId);
		assertTrue(type.body().contains("value=\"git\""), type.body());
		HttpResponse<String> newOrExisting = event(type, form("type", "git", "_eventId_submit", "Next"));
		HttpResponse<String> managed = event(newOrExisting, form("createNewRepository", "true", "_eventId_submit", "Next"));
		assertTrue(managed.body().contains("name=\"repositoryName\""), managed.body());

		HttpResponse<String> noName = event(managed, form("repositoryName", "", "_eventId_submit", "Save"));
		assertTrue(noName.body().contains("The repository name is required."), noName.body());
		HttpResponse<String> created = admin.post(found(FLOW_URL, noName.body()), form("repositoryName", "demo", "repositoryDescription", "The demo",
				"_eventId_submit", "Save"));
		assertEquals(302, created.statusCode(), created.body());
		String repository = found(Pattern.compile("/cb/(proj/scm/repository\\.spr\\?repositoryId=\\d+)"), created.headers().firstValue("Location").orElse(""));
		HttpResponse<String> page = page(repository);
		assertTrue(page.body().contains("demo") && page.body().contains("/git/demo"), page.body());

		// two commits pushed with the git client to the clone URL of the page, the Git servlet's own basic authentication
		UserDto pusher = new UserDto(admin().getId(), admin().getName());
		pusher.setPassword("git-secret");
		((UserDao) getBean("userDao")).updatePassword(pusher);
		File clone = new File(Files.createTempDirectory("git").toFile(), "demo");
		git(clone.getParentFile(), "clone", server.getBase().toString().replace("://", "://" + pusher.getName() + ":git-secret@") + "git/demo", "demo");
		for (String commit : new String[] { "First commit", "Second commit" }) {
			Files.writeString(new File(clone, "README").toPath(), commit);
			git(clone, "add", "README");
			git(clone, "commit", "-m", commit);
		}
		git(clone, "push", "origin", "HEAD:refs/heads/master");
		String changeSets = page(repository).body();
		assertTrue(changeSets.contains("First commit") && changeSets.contains("Second commit"), changeSets);

		assertTrue(page("proj/build.do?proj_id=" + projectId).body().contains("<h3>demo</h3>"));
		assertTrue(page("proj/build/addBuild.do?proj_id=" + projectId).body().contains("name=\"build_filename\""));
		HttpResponse<String> unnamed = admin.post("proj/build/saveSettings.do", form("build_id", "", "proj_id", projectId.toString(),
				"repositoryId", found(Pattern.compile("repositoryId=(\\d+)"), repository), "name", "", "level", "2", "SUBMIT", "Save"));
		assertTrue(unnamed.body().contains("<div class=\"errors\">Name is required.</div>"), unnamed.body());
		// a symbol of a highlighted source file, from the request its link makes
		assertTrue(page("proj/sources/symbolInfo.do?symbolName=find&type=md&className=Finder&packageName=com.example&arguments=java.lang.String"
				+ "&fileType=j&attr=8").body().matches("(?s).*<h1>find</h1>.*<STRONG>find</STRONG>\\(<A [^>]*><TT>String</TT></A>\\).*&nbsp;public&nbsp;.*"));
	}

	private static void git(File dir, String... arguments) throws Exception {
		String[] command = new String[arguments.length + 5];
		System.arraycopy(new String[] { "git", "-c", "user.name=Bond", "-c", "user.email=bond@example.com" }, 0, command, 0, 5);
		System.arraycopy(arguments, 0, command, 5, arguments.length);
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		builder.environment().put("GIT_TERMINAL_PROMPT", "0");
		Process git = builder.start();
		String output = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, git.waitFor(), String.join(" ", arguments) + ": " + output);
	}

	/** @return the page the flow shows after the event (a POST to the flow URL of the page, redirects followed) */
	private static HttpResponse<String> event(HttpResponse<String> page, String form) throws Exception {
		HttpResponse<String> response = admin.post(found(FLOW_URL, page.body()), form);
		while (response.statusCode() == 302) {
			response = admin.get(response.headers().firstValue("Location").orElseThrow().substring("/cb/".length()));
		}
		assertEquals(200, response.statusCode(), response.body());
		return response;
	}

	private static HttpResponse<String> page(String path) throws Exception {
		HttpResponse<String> response = admin.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	private static String found(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	private static String form(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}
}
