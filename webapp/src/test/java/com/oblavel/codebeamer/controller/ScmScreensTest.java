package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.chain.CommitServlet;
import com.oblavel.codebeamer.scm.chain.client.CommitClient;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The screens of source repositories and builds through the real dispatcher, the repository flow, the Struts
 * action servlet and Tomcat's JSP engine ({@link WebTestServer}), in the system administrator's signed-in session behind
 * the licence check: a managed Git repository made through the flow (once without a name), its page, two commits
 * pushed to it with the git client over /git/ (basic authentication) and its change sets, the second commit's change
 * set, difference and file history, a fork with a branch pushed to it and a pull request from that branch (once
 * without a name) and its page, the build pages of its project (the settings form once without a name), the page of a
 * source file's symbol; two builds of a repository saved through the settings form (once with a name already taken),
 * listed, run (the Ant build of the repository's build file, one of them naming a missing target) and their logs shown;
 * and a commit naming an item, posted by a repository's post-receive hook client (CommitClient)
 * to /sccCommitInfo and seen on the item's source code tab; a managed Mercurial repository made through the flow, a commit
 * pushed to it with the hg client over /hg/ and seen on its page, and two files of one folder in its recursive listing; an
 * existing Git repository of two commits, served by git daemon, registered through the flow and both commits on its page.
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
		String changeSets = pushed(repository, "Second commit");
		assertTrue(changeSets.contains("First commit") && changeSets.contains("Second commit"), changeSets);
		// the second commit's change set, the difference it made to README and the history of README, by the page's links
		String changeSet = page(found(Pattern.compile("/cb/(proj/scm/sccChangeSet\\.spr\\?commit_id=\\d+)\"(?:(?!</tr>).)*Second commit", Pattern.DOTALL), changeSets)).body();
		assertTrue(page(found(Pattern.compile("/cb/(proj/sources/scmFileDiff\\.spr\\?[^\"]+)"), changeSet)).body()
				.matches("(?s).*<h3 class='filename'>README</h3>.*-</span>First&nbsp;commit.*\\+</span>Second&nbsp;commit.*"));
		assertTrue(page(found(Pattern.compile("/cb/(scm/filelog\\.spr\\?[^\"]+)"), changeSet)).body().matches("(?s).*<h1>History: README</h1>.*Second commit.*First commit.*"));

		// a fork of the repository, a branch with a commit pushed to it, and a pull request from that branch to master
		String repositoryId = found(Pattern.compile("repositoryId=(\\d+)"), repository);
		assertTrue(page("scm/fork.spr?repositoryId=" + repositoryId).body().contains("name=\"repositoryName\""));
		String fork = found(Pattern.compile("synchronize\\.spr\\?repositoryId=(\\d+)"), admin.post("scm/fork.spr?repositoryId=" + repositoryId,
				form("type", "git", "repositoryName", "fork", "description", "", "descriptionFormat", "W")).body());
		assertEquals(302, admin.get("proj/scm/repository/synchronize.spr?repositoryId=" + fork).statusCode());
		File forkClone = new File(clone.getParentFile(), "fork");
		String forkUrl = server.getBase().toString().replace("://", "://" + pusher.getName() + ":git-secret@") + "git/fork";
		for (int i = 0; i < 60 && run(clone.getParentFile(), "ls-remote", "--exit-code", forkUrl, "refs/heads/master") != 0; i++) {
			Thread.sleep(500); // until the synchronization has filled the fork with master (an empty fork clones too)
		}
		git(clone.getParentFile(), "clone", forkUrl, "fork");
		git(forkClone, "checkout", "-b", "feature");
		Files.writeString(new File(forkClone, "README").toPath(), "Feature commit");
		git(forkClone, "commit", "-a", "-m", "Feature commit");
		git(forkClone, "push", "origin", "feature");
		assertTrue(page("proj/scm/pullrequest/send.spr?repositoryId=" + fork).body().contains("name=\"pullRequest.sourceBranch\""));
		String send = posted("proj/scm/pullrequest/send2.spr?repositoryId=" + fork, form("pullRequest.sourceBranch", "feature", "pullRequest.targetBranch", "master"));
		assertTrue(send.contains("fork (feature) &rarr; demo (master)") && send.contains("Feature&nbsp;commit"), send);
		String[] fields = { "pullRequest.id", "", "pullRequest.sourceRepository.id", "", "pullRequest.targetRepository.id", "", "pullRequest.sourceBranch", "",
				"pullRequest.targetBranch", "", "pullRequest.sourceFirstRevision", "", "pullRequest.sourceLastRevision",
				found(Pattern.compile("<option value=\"([0-9a-f]{40})\""), send), "sourceLastRevisionPicked", "false", "integratorsToNotify[1]", "true",
				"_integratorsToNotify[1]", "on", "pullRequest.description", "The feature", "pullRequest.name", "" };
		for (int i = 0; i < 12; i += 2) {
			fields[i + 1] = found(Pattern.compile("name=\"" + Pattern.quote(fields[i]) + "\"[^>]*value=\"([^\"]*)\""), send);
		}
		assertTrue(posted("proj/scm/pullrequest/send.spr", form(fields)).contains("<span id=\"nameValid.errors\" class=\"invalidfield\">The name is required.</span>"));
		fields[fields.length - 1] = "Feature";
		HttpResponse<String> sent = admin.post("proj/scm/pullrequest/send.spr", form(fields));
		String pullRequest = page(found(Pattern.compile("/cb/(pullrequest/\\d+)"), sent.headers().firstValue("Location").orElse(""))).body();
		assertTrue(pullRequest.matches("(?s).*<h1>Pull Request #\\d+: Feature</h1>.*PENDING.*fork</a> \\(feature\\).*demo</a> \\(master\\).*The feature.*"
				+ "Feature commit.*-</span>Second&nbsp;commit.*\\+</span>Feature&nbsp;commit.*"), pullRequest);

		assertTrue(page("proj/build.do?proj_id=" + projectId).body().contains("<h3>demo</h3>"));
		assertTrue(page("proj/build/addBuild.do?proj_id=" + projectId).body().contains("name=\"build_filename\""));
		HttpResponse<String> unnamed = admin.post("proj/build/saveSettings.do", form("build_id", "", "proj_id", projectId.toString(),
				"repositoryId", found(Pattern.compile("repositoryId=(\\d+)"), repository), "name", "", "level", "2", "SUBMIT", "Save"));
		assertTrue(unnamed.body().contains("<div class=\"errors\">Name is required.</div>"), unnamed.body());
		// a symbol of a highlighted source file, from the request its link makes
		assertTrue(page("proj/sources/symbolInfo.do?symbolName=find&type=md&className=Finder&packageName=com.example&arguments=java.lang.String"
				+ "&fileType=j&attr=8").body().matches("(?s).*<h1>find</h1>.*<STRONG>find</STRONG>\\(<A [^>]*><TT>String</TT></A>\\).*&nbsp;public&nbsp;.*"));
	}

	@Test
	void existingRepositorySynchronized() throws Exception {
		// a Git repository of two commits made outside the application, served by git daemon
		File outside = new File(Files.createTempDirectory("git").toFile(), "outside");
		git(outside.getParentFile(), "init", "outside");
		for (String commit : new String[] { "First outside", "Second outside" }) {
			Files.writeString(new File(outside, "README").toPath(), commit);
			git(outside, "add", "README");
			git(outside, "commit", "-m", commit);
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "git://localhost:" + port + "/outside";
		Process daemon = new ProcessBuilder("git", "daemon", "--export-all", "--port=" + port, "--base-path=" + outside.getParent(), outside.getParent()).start();
		try (Browser browser = server.browser(admin())) {
			for (int i = 0; i < 60 && run(outside, "ls-remote", url) != 0; i++) {
				Thread.sleep(500);
			}
			// registered through the repository flow as an existing repository; its page, once synchronized, lists both commits
			browser.open(server.getBase() + "scmProjectSettings.spr?proj_id=" + projectId);
			browser.click("input[name=type][value=git]");
			browser.clickAndWait("input[name=_eventId_submit]");
			browser.click("input[name=createNewRepository][value=false]");
			browser.clickAndWait("input[name=_eventId_submit]");
			browser.eval("document.getElementById('repositoryUrl').value = '" + url + "'; document.getElementById('repositoryName').value = 'outside'; "
					+ "document.getElementById('user').value = ''");
			browser.clickAndWait("input[name=_eventId_submit]");
			browser.waitUntil("fetch(location.href).then(r => r.text()).then(t => !t.includes('<div class=\"information\">'))");
			browser.open(browser.url());
			assertTrue(browser.text().contains("Commits: 2") && browser.text().contains("First outside") && browser.text().contains("Second outside"), browser.text());
		} finally {
			daemon.destroy();
		}
	}

	@Test
	void buildsSavedRunAndTheirLogsShown() throws Exception {
		HttpResponse<String> managed = event(event(page("scmProjectSettings.spr?proj_id=" + projectId), form("type", "git", "_eventId_submit", "Next")),
				form("createNewRepository", "true", "_eventId_submit", "Next"));
		Integer repositoryId = Integer.valueOf(found(Pattern.compile("repositoryId=(\\d+)"), admin.post(found(FLOW_URL, managed.body()),
				form("repositoryName", "built", "repositoryDescription", "Built", "_eventId_submit", "Save")).headers().firstValue("Location").orElse("")));
		// the repository's build file, and a plain Ant distribution in the install dir: Ant's jars (org.apache.ant's ant and
		// ant-launcher) in lib/ and a bin/ant that starts Ant's launcher on them alone
		ScmRepositoryManager repositories = getBean(ScmRepositoryManager.class);
		ScmRepositoryDto repository = repositories.findById(repositoryId);
		File source = repositories.getController(repository).getRepositorySourceDir(repository);
		source.mkdirs();
		Files.writeString(new File(source, "build.xml").toPath(), "<project name=\"built\"><target name=\"hello\"><echo message=\"Hello from Ant\"/></target></project>");
		File antHome = CBPaths.getInstance().getAntHomeDir();
		new File(antHome, "lib").mkdirs();
		File launcher = null;
		for (Class<?> type : List.of(org.apache.tools.ant.Main.class, org.apache.tools.ant.launch.Launcher.class)) {
			File jar = new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
			Files.copy(jar.toPath(), (launcher = new File(antHome, "lib/" + jar.getName())).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File ant = new File(antHome, "bin/ant");
		ant.getParentFile().mkdirs();
		Files.writeString(ant.toPath(), "#!/bin/sh\n[ \"$1\" = --noconfig ] && shift\nexec '" + new File(System.getProperty("java.home"), "bin/java") + "' -Dant.home='"
				+ antHome + "' -cp '" + launcher + "' org.apache.tools.ant.launch.Launcher \"$@\"\n");
		ant.setExecutable(true);

		// two builds of the file's targets (one of them missing), and once a name already taken
		for (String[] build : new String[][] { { "Hello", "hello" }, { "Broken", "missing" }, { "Hello", "hello" } }) {
			HttpResponse<String> saved = admin.post("proj/build/saveSettings.do", form("build_id", "", "proj_id", projectId.toString(), "repositoryId",
					repositoryId.toString(), "name", build[0], "build_filename", "build.xml", "targets", build[1], "level", "1", "SUBMIT", "Save"));
			assertTrue(saved.statusCode() == 302 || saved.body().contains("<div class=\"errors\">A build named &#034;Hello&#034; already exists.</div>"), saved.body());
		}
		String listed = page("proj/build.do?proj_id=" + projectId).body();
		assertTrue(listed.contains("<tr><td>Broken</td>") && listed.contains("<tr><td>Hello</td>"), listed);
		BuildManager builds = getBean(BuildManager.class);
		Map<String, Integer> ids = new HashMap<>();
		for (BuildDto build : builds.findByRepositoryId(admin(), repositoryId)) {
			ids.put(build.getName(), build.getId());
			if ("Broken".equals(build.getName())) {
				builds.executeSyncBuild(admin(), build.getId(), null, null, null);
			} else { // the builds list's "Run" runs it and then shows its messages; an unknown build runs nothing
				HttpResponse<String> ran = admin.get("runBuild?build_id=" + build.getId());
				String run = page(found(Pattern.compile("/cb/(proj/build/showMessages\\.do\\?log_id=\\d+)"), ran.headers().firstValue("Location").orElse(""))).body();
				assertTrue(run.contains("Build: <STRONG>Hello</STRONG>") && run.contains("BUILD SUCCESSFUL"), run);
				assertTrue(page("runBuild?build_id=0").body().matches("(?s).*<div id=\"content\">\\s*</div>.*"));
			}
		}
		// the good build ends Successful, the missing target Failed (the Checkstyle and PMD tasks that ConfigurerListener defines load)
		String logs = page("proj/build.do?proj_id=" + projectId).body();
		assertTrue(logs.contains(">Hello</a></td><td>Successful</td>") && logs.contains(">Broken</a></td><td>Failed</td>"), logs);
		String log = page(found(Pattern.compile("/cb/(proj/build/showMessages\\.do\\?log_id=\\d+)\">Hello<"), logs)).body();
		assertTrue(log.contains("Build: <STRONG>Hello</STRONG>") && log.contains("Hello from Ant") && log.contains("BUILD SUCCESSFUL"), log);
		String failed = page(found(Pattern.compile("/cb/(proj/build/showMessages\\.do\\?log_id=\\d+)\">Broken<"), logs)).body();
		assertTrue(failed.contains("BUILD FAILED") && failed.contains("missing") && failed.contains("does not exist in the project"), failed);

		// the builds' menu: Run runs the build in a window of its own, Delete asks first
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/build.do?proj_id=" + projectId);
			browser.clickAndAwaitPopup("a[onclick*='/runBuild?build_id=" + ids.get("Hello") + "']");
			browser.waitUntil("fetch(location.href).then(r => r.text()).then(t => (/log_id=(\\d+)\">Hello<\\/a><\\/td><td>Successful/.exec(t) || [])[1] > "
					+ found(Pattern.compile("log_id=(\\d+)\">Hello<"), logs) + ")");
			browser.clickAndWait("a[onclick*='/proj/build/deleteBuild.do?build_id=" + ids.get("Broken") + "&']");
			assertEquals(List.of("Do you really want to delete it?"), browser.dialogs());
			assertTrue(browser.text().contains("Hello") && !browser.eval("document.body.innerHTML").toString().contains("<td>Broken</td>"), browser.text());
		}
	}

	@Test
	void commitNamingAnItem() throws Exception {
		String tracker = create(admin(), "/rest/tracker", Map.of("project", "/project/" + projectId, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK"));
		Integer item = id(create(admin(), "/rest/item", Map.of("tracker", tracker, "name", "Commit hook")));
		HttpResponse<String> managed = event(event(page("scmProjectSettings.spr?proj_id=" + projectId), form("type", "git", "_eventId_submit", "Next")),
				form("createNewRepository", "true", "_eventId_submit", "Next"));
		String created = admin.post(found(FLOW_URL, managed.body()), form("repositoryName", "hooked", "repositoryDescription", "Hooked", "_eventId_submit", "Save"))
				.headers().firstValue("Location").orElse("");
		server.addServlet("sccCommitInfo", new CommitServlet(), "/sccCommitInfo");
		ScmRepositoryManager repositories = getBean(ScmRepositoryManager.class);
		ScmRepositoryDto repository = repositories.findById(Integer.valueOf(found(Pattern.compile("repositoryId=(\\d+)"), created)));
		File dir = repositories.getController(repository).getRepositoryDir(repository);

		// a commit pushed into the managed repository, then its post-receive hook: CommitClient posts the push to /sccCommitInfo
		File clone = new File(Files.createTempDirectory("git").toFile(), "hooked");
		git(dir, "config", "receive.denyCurrentBranch", "ignore");
		git(clone.getParentFile(), "clone", dir.getPath(), "hooked");
		Files.writeString(new File(clone, "README").toPath(), "Hooked");
		git(clone, "add", "README");
		git(clone, "commit", "-m", "#" + item + " Posted by the hook");
		git(clone, "push", "origin", "HEAD:refs/heads/master");
		Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), CommitClient.class.getName(), "-mode", "git_post_receive", "-user", "bond", "-url",
				server.getBase() + "sccCommitInfo").directory(dir).redirectErrorStream(true).start();
		client.getOutputStream().write(("0000000000000000000000000000000000000000 " + Files.readString(new File(dir, ".git/refs/heads/master").toPath()).trim() + " refs/heads/master\n").getBytes(StandardCharsets.UTF_8));
		client.getOutputStream().close();
		String output = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, client.waitFor(), output);
		String commits = page("itemdetails/scmHistory.spr?itemId=" + item).body();
		// the item's "Source code" tab: the commit with its author, its message without the item's id, and its repository; its link opens the change set
		assertTrue(page("issue/" + item).body().contains("/cb/itemdetails/scmHistory.spr?itemId=" + item));
		assertTrue(commits.matches("(?s).*\"changeSetAuthor\">bond</span>\\s*</td>\\s*<td>Posted by the hook</td><td>hooked</td>.*"), commits);
		assertTrue(page(found(Pattern.compile("href=\"/cb/(changeset/\\d+)\""), commits)).body().contains("Posted by the hook"));
	}

	@Test
	void mercurialRepository() throws Exception {
		HttpResponse<String> managed = event(event(page("scmProjectSettings.spr?proj_id=" + projectId), form("type", "hg", "_eventId_submit", "Next")),
				form("createNewRepository", "true", "_eventId_submit", "Next"));
		String repository = found(Pattern.compile("/cb/(proj/scm/repository\\.spr\\?repositoryId=\\d+)"), admin.post(found(FLOW_URL, managed.body()),
				form("repositoryName", "mercurial", "repositoryDescription", "Mercurial", "_eventId_submit", "Save")).headers().firstValue("Location").orElse(""));

		// a commit pushed with the hg client to /hg/mercurial, the Mercurial servlet's own basic authentication (the clone
		// keeps no password, so the push names the URL again)
		UserDto pusher = new UserDto(admin().getId(), admin().getName());
		pusher.setPassword("hg-secret");
		((UserDao) getBean("userDao")).updatePassword(pusher);
		String url = server.getBase().toString().replace("://", "://" + pusher.getName() + ":hg-secret@") + "hg/mercurial";
		File clone = new File(Files.createTempDirectory("hg").toFile(), "mercurial");
		hg(clone.getParentFile(), "clone", url, "mercurial");
		Files.writeString(new File(clone, "README").toPath(), "Mercurial commit");
		hg(clone, "commit", "-A", "-m", "Mercurial commit");
		hg(clone, "push", url);
		String page = pushed(repository, "Mercurial commit");
		assertTrue(page.contains("/hg/mercurial") && page.contains("Mercurial commit"), page);

		// two files of one folder pushed: the recursive listing of the repository names both
		Files.createDirectories(new File(clone, "docs").toPath());
		Files.writeString(new File(clone, "docs/one.txt").toPath(), "One");
		Files.writeString(new File(clone, "docs/two.txt").toPath(), "Two");
		hg(clone, "commit", "-A", "-m", "Two documents");
		hg(clone, "push", url);
		ScmRepositoryManager scmRepositoryManager = (ScmRepositoryManager) getBean("scmRepositoryManager");
		ScmRepositoryDto dto = scmRepositoryManager.findById(Integer.valueOf(found(Pattern.compile("repositoryId=(\\d+)"), repository)));
		ScmRepositoryController controller = scmRepositoryManager.getController(dto);
		List<String> files = new ArrayList<>();
		for (Object entry : controller.list(controller.getScmRepository(dto, false), new ScmFileSet(controller.getRepositorySourceDir(dto)), true, null, false)) {
			files.add(((ScmDirEntry) entry).getName());
		}
		assertTrue(files.contains("one.txt") && files.contains("two.txt"), files.toString());
	}

	@Test
	void repositoryAndPullRequestMenus() throws Exception {
		HttpResponse<String> managed = event(event(page("scmProjectSettings.spr?proj_id=" + projectId), form("type", "git", "_eventId_submit", "Next")),
				form("createNewRepository", "true", "_eventId_submit", "Next"));
		String parent = found(Pattern.compile("repositoryId=(\\d+)"), admin.post(found(FLOW_URL, managed.body()),
				form("repositoryName", "menus", "repositoryDescription", "Menus", "_eventId_submit", "Save")).headers().firstValue("Location").orElse(""));
		// a commit pushed with the git client over /git/ (the Git servlet's own basic authentication)
		UserDto pusher = new UserDto(admin().getId(), admin().getName());
		pusher.setPassword("git-secret");
		((UserDao) getBean("userDao")).updatePassword(pusher);
		String gitUrl = server.getBase().toString().replace("://", "://" + pusher.getName() + ":git-secret@") + "git/";
		File clone = new File(Files.createTempDirectory("git").toFile(), "menus");
		git(clone.getParentFile(), "clone", gitUrl + "menus", "menus");
		Files.writeString(new File(clone, "README").toPath(), "Menus");
		git(clone, "add", "README");
		git(clone, "commit", "-m", "Menus");
		git(clone, "push", "origin", "HEAD:refs/heads/master");
		pushed("proj/scm/repository.spr?repositoryId=" + parent, "Menus");
		try (Browser browser = server.browser(admin())) {
			// the repository's Fork, then a branch of the fork sent as a pull request through its Send Pull Request
			browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + parent);
			browser.open(browser.clickAndAwaitPopup("a[onclick*='/scm/fork.spr?repositoryId=" + parent + "']"));
			assertTrue(browser.text().contains("Fork") && (Boolean) browser.eval("!!document.getElementById('repositoryName')"), browser.text());
			String fork = found(Pattern.compile("synchronize\\.spr\\?repositoryId=(\\d+)"), admin.post("scm/fork.spr?repositoryId=" + parent,
					form("type", "git", "repositoryName", "menufork", "description", "", "descriptionFormat", "W")).body());
			assertEquals(302, admin.get("proj/scm/repository/synchronize.spr?repositoryId=" + fork).statusCode());
			browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + fork);
			browser.waitUntil("fetch(location.href).then(r => r.text()).then(t => !t.includes('<div class=\"information\">'))");
			File forkClone = new File(clone.getParentFile(), "menufork");
			git(clone.getParentFile(), "clone", gitUrl + "menufork", "menufork");
			git(forkClone, "checkout", "-b", "feature");
			Files.writeString(new File(forkClone, "README").toPath(), "Feature");
			git(forkClone, "commit", "-a", "-m", "Feature");
			git(forkClone, "push", "origin", "feature");
			String revoked = sendPullRequest(browser, fork);

			// its submitter revokes it (its menu's Revoke); sent again, a project admin rejects it (Reject) and its submitter
			// resends it (Resend): each status as its page reads it back
			updatePullRequest(browser, revoked, "revoke", "REVOKED");
			String pullRequest = sendPullRequest(browser, fork);
			UserDao users = (UserDao) getBean("userDao");
			UserDto carol = new UserDto();
			carol.setName("carol");
			carol.setEmail("carol@example.org");
			carol.setStatus(UserDto.ACTIVATED);
			users.create(carol);
			getBean(ProjectManager.class).grantProjectRole(admin(), getBean(ProjectManager.class).findById(admin(), projectId),
					((RoleDao) getBean("roleDao")).findByName("Project Admin"), users.findByName("carol"), new ActionData<Void>(new MockHttpServletRequest()));
			// signed in, as the security filter marks an account on its requests (the test helper's sign-in does not): the lock
			// of the status change takes only signed-in accounts
			users.findByName("carol").setLoggedIn(true);
			try (Browser projectAdmin = server.browser(users.findByName("carol"))) {
				updatePullRequest(projectAdmin, pullRequest, "reject", "REJECTED");
			}
			updatePullRequest(browser, pullRequest, "resend", "PENDING");

			// the pull request's menu: Add Comment opens the comment form, Merge its form at /pullrequest/{id}/merge
			browser.click("a[onclick*='openCommentEditor']");
			assertEquals("commentEditor", browser.eval("document.activeElement.id"));
			String merge = browser.clickAndAwaitPopup("a[onclick*='/pullrequest/" + pullRequest + "/merge']");
			browser.open(merge);
			assertTrue(browser.text().contains("Merge #" + pullRequest), browser.text());
			browser.clickAndWait("#content input[type=submit]");
			browser.open(server.getBase() + "pullrequest/" + pullRequest);
			assertTrue(browser.text().contains("COMPLETED"), browser.text());

			// both pull requests, visited on their pages (from the repository's list, the first also on its item page), are the
			// Source Code tab's Recent Pull Requests and in the user menu's History, each by name and a link to its page
			browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + parent);
			browser.clickAndWait("a[href$='module=pullrequests']");
			browser.clickAndWait("a[href$='submodule=all']");
			browser.clickAndWait("a[href$='/pullrequest/view.spr?task_id=" + pullRequest + "']");
			browser.open(server.getBase() + "issue/" + revoked);
			browser.click("#header .userQuickMenu");
			String history = browser.clickAndAwaitPopup("#header a[onclick*='/history.do']");
			for (String visited : List.of(revoked, pullRequest)) {
				String link = "/cb/pullrequest/" + visited;
				browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + fork);
				browser.click("#sources_ToolBarItem .menuArrowDown");
				browser.waitUntil("!!document.querySelector('#sources_ToolBarItempopup.open li a')");
				assertTrue((Boolean) browser.eval("!document.querySelector(\"#sources_ToolBarItempopup a[href='null']\")"), browser.text());
				String label = (String) browser.eval("document.querySelector(\"#sources_ToolBarItempopup a[href='" + link + "']\").textContent.trim()");
				assertTrue(label.matches("\\[PULL-\\d+\\] Feature"), label);
				browser.clickAndWait("#sources_ToolBarItempopup a[href='" + link + "']");
				assertTrue(browser.url().endsWith(link) && browser.text().contains("The feature"), browser.url() + browser.text());
				browser.open(history);
				browser.clickAndWait("#history a[href='" + link + "']");
				assertTrue(browser.url().endsWith(link), browser.url());
			}

			// the fork's branch Delete and directory Permissions, then the fork's Delete
			browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + fork);
			browser.clickAndWait("a[href$='module=branchesAndTags']");
			browser.clickAndWait("a[onclick*='deleteSymbol.spr?repositoryId=" + fork + "&type=branch&name=feature']");
			assertTrue(browser.url().endsWith("/repository/" + fork) && browser.text().contains("master") && !browser.text().contains("feature")
					&& browser.dialogs().get(0).contains("feature"), browser.text());
			browser.clickAndWait("a[href$='module=files']");
			browser.clickAndWait("a[href='javascript:submitPermissionsForm()']");
			assertTrue(browser.url().contains("/proj/scm/repository/directoryPermissions.spr?repositoryId=" + fork), browser.url());
			browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + fork);
			browser.clickAndWait("p.actions a[onclick*='/proj/scm/repository/delete.spr?repositoryId=" + fork + "']");
			assertTrue(browser.dialogs().get(1).startsWith("Do you really want to delete the repository menufork"), browser.dialogs().toString());
			ScmRepositoryDto deleted = getBean(ScmRepositoryManager.class).findById(Integer.valueOf(fork));
			assertTrue(deleted == null || deleted.isDeleted(), browser.text());
			assertTrue(browser.errors().isEmpty(), browser.errors().toString());
		}
	}

	@Test
	void pushUpdatingABranchAndDeletingAnother() throws Exception {
		HttpResponse<String> managed = event(event(page("scmProjectSettings.spr?proj_id=" + projectId), form("type", "git", "_eventId_submit", "Next")),
				form("createNewRepository", "true", "_eventId_submit", "Next"));
		String repository = found(Pattern.compile("repositoryId=(\\d+)"), admin.post(found(FLOW_URL, managed.body()),
				form("repositoryName", "pruned", "repositoryDescription", "Pruned", "_eventId_submit", "Save")).headers().firstValue("Location").orElse(""));
		UserDto pusher = new UserDto(admin().getId(), admin().getName());
		pusher.setPassword("git-secret");
		((UserDao) getBean("userDao")).updatePassword(pusher);
		File clone = new File(Files.createTempDirectory("git").toFile(), "pruned");
		git(clone.getParentFile(), "clone", server.getBase().toString().replace("://", "://" + pusher.getName() + ":git-secret@") + "git/pruned", "pruned");
		Files.writeString(new File(clone, "README").toPath(), "Start");
		git(clone, "add", "README");
		git(clone, "commit", "-m", "Start");
		git(clone, "push", "origin", "HEAD:refs/heads/master", "HEAD:refs/heads/old");
		pushed("proj/scm/repository.spr?repositoryId=" + repository, "Start");

		// one push: a commit on master and the branch old deleted; the commit is stored on master
		Files.writeString(new File(clone, "README").toPath(), "Next");
		git(clone, "commit", "-a", "-m", "Next on master");
		git(clone, "push", "origin", "HEAD:refs/heads/master", ":refs/heads/old");
		pushed("proj/scm/repository.spr?repositoryId=" + repository, "Next on master");
		ScmChangeSetDto next = ((ScmChangeSetDao) getBean("scmChangeSetDao")).findChangeSetPage(admin(), Integer.valueOf(repository), null, null, null, null,
				null, null, null, 0, 1).getList().get(0);
		assertEquals("[master]", Arrays.toString(next.getTags()), next.getDescription());
	}

	@Test
	void folderOfABranchWithASlashOpened() throws Exception {
		HttpResponse<String> managed = event(event(page("scmProjectSettings.spr?proj_id=" + projectId), form("type", "git", "_eventId_submit", "Next")),
				form("createNewRepository", "true", "_eventId_submit", "Next"));
		String repository = found(Pattern.compile("repositoryId=(\\d+)"), admin.post(found(FLOW_URL, managed.body()),
				form("repositoryName", "slashed", "repositoryDescription", "Slashed", "_eventId_submit", "Save")).headers().firstValue("Location").orElse(""));
		UserDto pusher = new UserDto(admin().getId(), admin().getName());
		pusher.setPassword("git-secret");
		((UserDao) getBean("userDao")).updatePassword(pusher);
		File clone = new File(Files.createTempDirectory("git").toFile(), "slashed");
		git(clone.getParentFile(), "clone", server.getBase().toString().replace("://", "://" + pusher.getName() + ":git-secret@") + "git/slashed", "slashed");
		Files.createDirectory(new File(clone, "docs").toPath());
		Files.writeString(new File(clone, "docs/guide.txt").toPath(), "Guide");
		git(clone, "add", "docs");
		git(clone, "commit", "-m", "Guide");
		git(clone, "push", "origin", "HEAD:refs/heads/master", "HEAD:refs/heads/feature/x");
		pushed("proj/scm/repository.spr?repositoryId=" + repository, "Guide");

		// the folder docs of the branch feature/x, by its link in the branch's listing on the Files tab (the tab its cookie selects)
		String files = admin.send(admin.request("proj/scm/repository.spr?repositoryId=" + repository + "&branchOrTag=feature%2Fx").header("Cookie", "repository=files")).body();
		String folder = admin.send(admin.request(found(Pattern.compile("/cb/(proj/scm/repository\\.spr\\?repositoryId=" + repository + "&(?:amp;)?module=files&(?:amp;)?isDir=true&(?:amp;)?path=[^\"']*docs)"), files)
				.replace("&amp;", "&")).header("Cookie", "repository=files")).body();
		assertTrue(folder.contains("guide.txt"), folder);
	}

	/** @return the id of the pull request from the branch feature of the fork that the fork's Send Pull Request sends */
	private static String sendPullRequest(Browser browser, String fork) {
		browser.open(server.getBase() + "proj/scm/repository.spr?repositoryId=" + fork);
		browser.clickAndWait("a[href$='/proj/scm/pullrequest/send.spr?repositoryId=" + fork + "']");
		browser.eval("document.querySelector('input[name=\"pullRequest.sourceBranch\"]').value = 'feature'");
		browser.clickAndWait("#content input[type=submit]");
		browser.eval("document.getElementById('name').value = 'Feature'; document.getElementById('description').value = 'The feature'");
		browser.clickAndWait("#content input[type=submit]");
		return browser.url().replaceAll(".*/pullrequest/(\\d+).*", "$1");
	}

	/** The pull request's menu entry (merge, reject, revoke, resend) sends its form; the page then shows the status */
	private static void updatePullRequest(Browser browser, String pullRequest, String action, String status) {
		browser.open(server.getBase() + "pullrequest/" + pullRequest);
		browser.open(browser.clickAndAwaitPopup("a[onclick*='/pullrequest/" + pullRequest + "/" + action + "']"));
		browser.clickAndWait("#content input[type=submit]");
		browser.open(server.getBase() + "pullrequest/" + pullRequest);
		assertTrue(browser.text().contains("Status:\t" + status), browser.text());
	}

	/** @return the repository page once it lists the commit: the servlet stores a push after its answer to the client has been sent */
	private static String pushed(String repository, String commit) throws Exception {
		String page = page(repository).body();
		for (int i = 0; i < 60 && !page.contains(commit); i++) {
			Thread.sleep(500);
			page = page(repository).body();
		}
		return page;
	}

	private static void hg(File dir, String... arguments) throws Exception {
		List<String> command = new ArrayList<>(List.of("hg", "-y", "--config", "ui.username=Bond <bond@example.com>"));
		Collections.addAll(command, arguments);
		Process hg = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String output = new String(hg.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, hg.waitFor(), command + ": " + output);
	}

	private static void git(File dir, String... arguments) throws Exception {
		assertEquals(0, run(dir, arguments), String.join(" ", arguments));
	}

	/** @return the exit code of the git client run with the arguments in the folder (its output is printed when not 0) */
	private static int run(File dir, String... arguments) throws Exception {
		String[] command = new String[arguments.length + 5];
		System.arraycopy(new String[] { "git", "-c", "user.name=Bond", "-c", "user.email=bond@example.com" }, 0, command, 0, 5);
		System.arraycopy(arguments, 0, command, 5, arguments.length);
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		builder.environment().put("GIT_TERMINAL_PROMPT", "0");
		Process git = builder.start();
		String output = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int exit = git.waitFor();
		if (exit != 0) {
			System.out.println(String.join(" ", arguments) + ": " + output);
		}
		return exit;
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

	/** @return the page a form posted to the path shows */
	private static String posted(String path, String form) throws Exception {
		HttpResponse<String> response = admin.post(path, form);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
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
