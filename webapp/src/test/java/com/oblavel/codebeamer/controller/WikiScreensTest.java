package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.applet.document.client.CBApplet;
import com.oblavel.codebeamer.applet.document.server.DynamicJNLPServlet;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApproverDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.servlet.forum.ListForumMessages;
import com.oblavel.codebeamer.servlet.forum.ViewForumMessage;
import com.oblavel.codebeamer.servlet.webdav.WebdavServlet;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditWebdavServlet;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.mail.internet.MimeMessage;

import org.apache.catalina.Wrapper;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The screens of wiki pages, documents (with WebDAV), forums, dashboards, search and reviews through the real
 * dispatcher, the Struts action servlet, the document, forum and WebDAV servlets and Tomcat's JSP engine
 * ({@link WebTestServer}), in the system administrator's signed-in session behind the licence check: one short test per
 * family, each reading the pages it gets and sending each form once with a required field left empty and once filled in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WikiScreensTest extends DispatcherTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;
	private static Integer homePage;
	private static Integer releasePlan;
	private static LicenseCode licence;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		// as CodeBeamerContextListener does once the installation is finished (e.g. the Struts pages' messages)
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		// web.xml's servlets of documents and forums; WebDAV signs in with the licence of the managers (test code only)
		licence = ((AbstractEntityManagerImpl) getBean("artifactManager")).getLicenseCode();
		Wrapper webdav = server.addServlet("webdav", new WebdavServlet() {
			@Override
			public void init() throws ServletException {
				super.init();
				setLicenseCode(licence);
			}
		}, "/webdav/*");
		webdav.addInitParameter("listings", "true");
		webdav.addInitParameter("readonly", "false");
		server.addServlet("displayDocument", new DisplayDocument(), "/displayDocument/*", "/displayDocument");
		server.addServlet("listForumMessages", new ListForumMessages(), "/proj/forum/listForumMessages");
		server.addServlet("viewForumMessage", new ViewForumMessage(), "/proj/forum/viewForumMessage");
		admin = server.signIn(admin());

		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Screens\",\"keyName\":\"SCR\",\"description\":\"The screens of wiki pages\"}");
		assertEquals(201, project.statusCode(), project.body());
		projectId = id((String) ((Map<?, ?>) JSON.readValue(project.body(), Map.class)).get("uri"));
		homePage = ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId();
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	@Order(1)
	void wikiPages() throws Exception {
		HttpResponse<String> form = page("proj/wiki/createWikiPage.spr?parent_id=" + homePage);
		assertTrue(form.body().contains("action=\"/cb/proj/wiki/createWikiPage.spr\"") && form.body().contains("name=\"pageContent\""), form.body());

		// the headings the Word and HTML importers write, "!1" the top level, "!2" the next
		String plan = "!!Release plan\n!1 Goals\n!2 Scope\n[{Table\n\n||Feature||Owner\n|Login|admin\n}]\n\n[{PieChart title='Effort'\n\nLogin,3\nSearch,5\n}]\n\nSee [Road Map].\n";
		HttpResponse<String> noName = admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(), "name", "", "pageContent", plan));
		assertTrue(noName.body().contains("The name is required."), noName.body());

		HttpResponse<String> created = admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(), "name", "Release Plan", "pageContent", plan));
		Integer wikiPage = releasePlan = found(Pattern.compile("/wiki/(\\d+)"), created.body());
		HttpResponse<String> shown = page("proj/wiki/displayWikiPageRevision.spr?doc_id=" + wikiPage);
		assertTrue(shown.body().contains("<td>Login</td>") && shown.body().contains("class=\"highchart-plugin\""), shown.body());
		assertTrue(shown.body().matches("(?s).*<h2 id=\"section-Goals\">\\s*Goals</h2>\\s*<h3 id=\"section-Scope\">\\s*Scope</h3>.*"), shown.body());

		assertTrue(page("proj/wiki/editWikiPage.spr?doc_id=" + wikiPage).body().contains("[{PieChart title=&#39;Effort&#39;"));
		admin.post("proj/wiki/editWikiPage.spr", form("method", "update", "doc_id", wikiPage.toString(), "parent_id", homePage.toString(),
				"name", "Release Plan", "pageContent", plan.replace("Search,5", "Search,8").replace("|Login|admin\n", "|Login|admin\n|Export|admin\n")));
		shown = page("proj/wiki/displayWikiPageRevision.spr?doc_id=" + wikiPage);
		assertTrue(shown.body().contains("<td>Export</td>") && shown.body().contains("Version 2"), shown.body());

		HttpResponse<String> compared = page("proj/wiki/compareWikiPageRevisions.spr?doc_id=" + wikiPage + "&revision1=1&revision2=2");
		assertTrue(compared.body().contains("<span class='diff-added'>|Export|admin</span>")
				&& compared.body().contains("Differences between 1 and 2 of Wiki page: Release Plan"), compared.body());
		// a link to a page not written yet opens its form in a window of its own (the layout's launch_url); the child page it creates is the link's
		Matcher createLink = Pattern.compile("href=\"javascript:launch_url\\('/cb/([^']+)',null\\);\">Road Map</a>").matcher(shown.body());
		assertTrue(createLink.find() && shown.body().contains("function launch_url(url, options)"), shown.body());
		String createForm = page(createLink.group(1).replace("&amp;", "&")).body();
		assertTrue(createForm.contains("name=\"name\" type=\"hidden\" value=\"Road Map\"") && createForm.contains("name=\"parent_id\" value=\"" + wikiPage + "\""), createForm);
		Integer roadMap = found(Pattern.compile("/wiki/(\\d+)\">Continue"), admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", wikiPage.toString(), "name", "Road Map", "pageContent", "Q1")).body());
		assertTrue(page("proj/wiki/displayWikiPageRevision.spr?doc_id=" + wikiPage).body().contains("href=\"/cb/wiki/" + roadMap + "\" title=\"[WIKIPAGE:" + roadMap + "]\""));
	}

	@Test
	@Order(2)
	void documentsAndWebDav() throws Exception {
		assertTrue(page("proj/doc/upload.do?proj_id=" + projectId).body().contains("action=\"/cb/proj/doc/uploadDocument.do\""));
		HttpResponse<String> noFile = admin.post("proj/doc/uploadDocument.do", form("proj_id", projectId.toString(), "projId", projectId.toString(), "uploadConversationId", "11", "description", "x"));
		assertTrue(noFile.body().contains("The name is required."), noFile.body());

		HttpResponse<String> uploaded = admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=12").header("X-File-Name", "notes.txt")
				.header("X-File-Size", "12").header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofString("first notes\n")));
		assertTrue(uploaded.body().contains("success: true"), uploaded.body());
		assertEquals(302, admin.post("proj/doc/uploadDocument.do",
				form("proj_id", projectId.toString(), "projId", projectId.toString(), "uploadConversationId", "12", "description", "The notes")).statusCode());
		Integer document = found(Pattern.compile("/doc/(\\d+)\">notes.txt</a>"), page("proj/doc.do?proj_id=" + projectId).body());
		assertTrue(page("proj/doc/details.spr?doc_id=" + document).body().contains("<td>Version:</td><td>1</td>"));

		HttpResponse<String> folder = admin.send(admin.request("webdav/Screens/").header("Depth", "1").method("PROPFIND", HttpRequest.BodyPublishers.noBody()));
		assertEquals(207, folder.statusCode(), folder.body());
		assertTrue(folder.body().contains("/cb/webdav/Screens/notes.txt"), folder.body());
		assertEquals("first notes\n", admin.get("webdav/Screens/notes.txt").body());
		assertEquals(204, admin.send(admin.request("webdav/Screens/notes.txt").PUT(HttpRequest.BodyPublishers.ofString("second notes\n"))).statusCode());
		assertEquals("second notes\n", admin.get("webdav/Screens/notes.txt").body());
		assertTrue(page("proj/doc/details.spr?doc_id=" + document).body().contains("<td>Version:</td><td>2</td>"));
		assertEquals("first notes\n", admin.get("displayDocument/notes.txt?doc_id=" + document + "&revision=1").body());
	}

	@Test
	@Order(3)
	void htmlPlugin() throws Exception {
		// its body, and the document of documentsAndWebDav
		Integer document = found(Pattern.compile("/doc/(\\d+)\">notes.txt</a>"), page("proj/doc.do?proj_id=" + projectId).body());
		HttpResponse<String> created = admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(),
				"name", "Html", "pageContent", "[{Html\n\n<strong>World</strong> domination!\n}]\n\n[{Html id='" + document + "'}]\n"));
		String shown = page("proj/wiki/displayWikiPageRevision.spr?doc_id=" + found(Pattern.compile("/wiki/(\\d+)"), created.body())).body();
		assertTrue(shown.contains("<strong>World</strong> domination!") && shown.contains("second notes"), shown);
	}

	@Test
	@Order(3)
	void forums() throws Exception {
		Integer forum = createTracker("Forum Post", "Questions", "QUE");
		assertTrue(page("proj/forum.do?proj_id=" + projectId).body().contains("forum_id=" + forum + "\">Questions</a>"));
		assertTrue(page("proj/forum/createComment.spr?forum_id=" + forum).body().contains("name=\"forumPost.name\""));

		HttpResponse<String> noTopic = admin.post("proj/forum/createComment.spr", form("forum_id", forum.toString(), "forumPost.name", "", "forumPost.description", "x"));
		assertTrue(noTopic.body().contains("The topic is required."), noTopic.body());
		HttpResponse<String> topic = admin.post("proj/forum/createComment.spr", form("forum_id", forum.toString(), "forumPost.name", "When is the release?",
				"forumPost.description", "Asking for the date", "forumPost.descriptionFormat", "W"));
		Integer thread = found(Pattern.compile("thread_id=(\\d+)"), topic.body());
		admin.post("proj/forum/createComment.spr", form("thread_id", thread.toString(), "reply", "true", "forumPost.name", "Re: When is the release?",
				"forumPost.description", "In June", "forumPost.descriptionFormat", "W"));

		HttpResponse<String> shown = page("proj/forum/viewMessage.do?thread_id=" + thread);
		assertTrue(shown.body().contains("<strong>When is the release?</strong>") && shown.body().contains("<p>In June</p>"), shown.body());
		// the forum's page lists its topics (the servlet listForumMessages), grouped by topic (with their replies) and flat
		admin.post("proj/forum/createComment.spr", form("forum_id", forum.toString(), "forumPost.name", "Who tests it?", "forumPost.description", "The team",
				"forumPost.descriptionFormat", "W"));
		for (String format : new String[] { "", "&format=flat" }) {
			String topics = page("proj/forum/browseForum.do?forum_id=" + forum + format).body();
			assertTrue(topics.contains(">When is the release?</A>") && topics.contains(">Who tests it?</A>") && topics.contains("Replies") == format.isEmpty(), topics);
		}
	}

	@Test
	@Order(4)
	void dashboards() throws Exception {
		Integer tasks = createTracker("Task", "Team tasks", "TTSK");
		assertEquals(302, admin.post("proj/tracker/submitNew.spr", form("tracker_id", tasks.toString(), "summary", "Quarterly planning", "SUBMIT", "Save")).statusCode());

		assertTrue(page("dashboard/create.spr?projectId=" + projectId).body().contains("name=\"name\""));
		HttpResponse<String> created = admin.post("dashboard/create.spr", form("projectId", projectId.toString(), "name", "Team board", "description", "The team"));
		Integer dashboard = found(Pattern.compile("dashboardId=(\\d+)"), created.headers().firstValue("Location").orElse(""));
		assertTrue(page("dashboard/dashboard.spr?dashboardId=" + dashboard + "&projectId=" + projectId).body().contains("<title>Team board</title>"));
		assertTrue(page("dashboard/widgetPicker.spr?dashboardId=" + dashboard + "&projectId=" + projectId).body().contains("widgets.project.ActivityStreamWidget"));

		String widgets = "com.oblavel.codebeamer.dashboard.component.widgets.";
		String[][] added = {
				{ "project.ActivityStreamWidget", "Activity", "params[projectId]", projectId.toString(), "params[max]", "10" },
				{ "project.IssueCountByFieldWidget", "Items by submitter", "params[projectId]", projectId.toString(), "params[trackerId]", tasks.toString(),
						"params[display]", "BOTH", "params[field]", "SUBMITTER", "params[includeClosed]", "true", "params[width]", "400", "params[height]", "300" },
				{ "personal.MyCurrentIssuesWidget", "My items", "params[projectId]", projectId.toString(), "params[trackerId]", tasks.toString() } };
		for (String[] widget : added) {
			String base = "dashboardId=" + dashboard + "&projectId=" + projectId + "&columnNumber=0&rowNumber=0&widgetType=" + widgets + widget[0];
			assertTrue(page("dashboard/widgetEditor.spr?" + base).body().contains("action=\"/cb/dashboard/addWidget.spr\""));
			String params = form(java.util.Arrays.copyOfRange(widget, 2, widget.length));
			HttpResponse<String> noTitle = admin.post("dashboard/addWidget.spr", base + "&title=&" + params);
			assertTrue(noTitle.body().contains("The title is required."), noTitle.body());
			HttpResponse<String> saved = admin.post("dashboard/addWidget.spr", base + "&" + form("title", widget[1]) + "&" + params);
			assertTrue(saved.body().contains("The widget is saved"), saved.body());
		}

		String shown = page("dashboard/retrieve.spr?dashboardId=" + dashboard + "&projectId=" + projectId).body();
		assertTrue(shown.contains(">Items by submitter</span>") && shown.contains(">My items</span>") && shown.contains("class=\"highchart-plugin\"")
				&& shown.contains("Quarterly planning</a>") && shown.trim().endsWith("</html>"), shown);
		Matcher widgetIds = Pattern.compile("data-widget-id=\"([^\"]+)\"").matcher(shown);
		int editors = 0;
		while (widgetIds.find()) {
			String widget = "dashboardId=" + dashboard + "&projectId=" + projectId + "&widgetId=" + widgetIds.group(1);
			assertTrue(page("dashboard/widgetEditor.spr?" + widget).body().contains("action=\"/cb/dashboard/updateWidget.spr\""));
			assertTrue(admin.post("dashboard/updateWidget.spr", widget + "&title=").body().contains("The title is required."));
			++editors;
		}
		assertEquals(3, editors);
	}

	@Test
	@Order(5)
	void search() throws Exception {
		assertTrue(page("search.spr?filter=").body().contains("Search pattern is required."));

		// a tag on the home page, as its tag popup saves it: the change starts the program's own indexing job, which takes
		// up what changed since its last run (the item and the wiki page of the tests before)
		admin.post("proj/label/openEntityLabelPopup.do", form("method", "update", "entityTypeId", "5", "entityId", homePage.toString(),
				"entityLabels", "Roadmapping", "forwardUrl", "/wiki/" + homePage));
		String wiki = searched("Export", "Release Plan");
		assertTrue(wiki.contains("Release Plan"), wiki);
		String item = searched("Quarterly", "Quarterly planning");
		assertTrue(item.contains("Quarterly planning"), item);
		String label = searched("Roadmapping", ">Roadmapping</a>");
		assertTrue(label.contains("id=\"labels\"") && label.contains(">Roadmapping</a>"), label);

		// the Indexing page's Start, again while the indexing it started runs: it waits for that run (the index takes one
		// writer at a time), and after it the search finds the item again
		assertEquals(302, admin.post("sysadmin/reindex.spr", "").statusCode());
		for (int i = 0; i < 500 && !Indexer.getInstance().getInfo().getRunning(); i++) {
			Thread.sleep(10);
		}
		assertEquals(302, admin.post("sysadmin/reindex.spr", "").statusCode());
		assertTrue(searched("Quarterly", "Quarterly planning").contains("Quarterly planning"));
	}

	/** @return the search page of the filter once it shows the text (or after half a minute): the indexing job runs after the change */
	private static String searched(String filter, String text) throws Exception {
		String found = page("search.spr?filter=" + filter).body();
		for (int i = 0; i < 60 && !found.contains(text); i++) {
			Thread.sleep(500);
			found = page("search.spr?filter=" + filter).body();
		}
		return found;
	}

	@Test
	@Order(7)
	void wikiTree() throws Exception {
		HttpResponse<String> tree = page("ajax/wikis/tree.spr?project_id=" + projectId);
		assertTrue(tree.body().contains("Release Plan"), tree.body());
		assertEquals("[]", page("ajax/wikis/tree.spr?project_id=999999").body());
	}

	@Test
	@Order(8)
	void documentApproval() throws Exception {
		// a workflow of two steps, both the administrator's (as the project's approval settings make it)
		ArtifactApprovalManager approvals = (ArtifactApprovalManager) getBean("artifactApprovalManager");
		approvals.setLicenseCode(licence);
		ArtifactApprovalWorkflowDto workflow = new ArtifactApprovalWorkflowDto();
		workflow.setName("Two eyes");
		workflow.setProject(((ProjectDao) getBean("projectDao")).findById(projectId));
		approvals.createArtifactApprovalWorkflow(admin(), workflow);
		for (String name : new String[] { "Check", "Release" }) {
			ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();
			step.setApprovalWorkflow(workflow);
			step.setName(name);
			step.setApprovers(List.of(new ArtifactApproverDto(step, admin(), null)));
			approvals.createArtifactApprovalStep(admin(), step);
		}
		List<Integer> documents = new ArrayList<>();
		for (String content : new String[] { "Approve this", "Reject this" }) {
			String name = content.replace(' ', '-') + ".txt";
			assertEquals(201, admin.send(admin.request("webdav/Screens/" + name).PUT(HttpRequest.BodyPublishers.ofString(content))).statusCode());
			Integer document = found(Pattern.compile("/doc/(\\d+)\">" + name + "</a>"), page("proj/doc.do?proj_id=" + projectId).body());
			// applied from the document's page
			String applied = page("proj/doc/details.spr?doc_id=" + document).body();
			assertTrue(applied.contains("action=\"/cb/setArtifactApproval.spr\"") && applied.contains(">Two eyes</option>"), applied);
			assertEquals(302, admin.post("setArtifactApproval.spr", form("artifactId", document.toString(), "artifactApprovalId", workflow.getId().toString(),
					"forwardUrl", "/proj/doc/details.spr?doc_id=" + document)).statusCode());
			admin.send(admin.request("webdav/Screens/" + name).PUT(HttpRequest.BodyPublishers.ofString(content + " again")));

			String details = page("proj/doc/details.spr?doc_id=" + document).body();
			Matcher step = Pattern.compile("name=\"approvalStepId\" value=\"(\\d+)\"").matcher(details);
			assertTrue(details.contains("action=\"/cb/proj/doc/approveArtifact.spr\"") && step.find(), details);
			// an obsolete version is not decided
			assertEquals(302, admin.post("proj/doc/approveArtifact.spr", form("artifactId", document.toString(), "approvalStepId", step.group(1),
					"revision", "1", "approved", "Approve", "forwardUrl", "/proj/doc/details.spr?doc_id=" + document)).statusCode());
			assertTrue(page("proj/doc/details.spr?doc_id=" + document).body().contains("Check:</td><td>Pending"));

			boolean approve = content.startsWith("Approve");
			HttpResponse<String> decided = admin.post("proj/doc/approveArtifact.spr", form("artifactId", document.toString(), "approvalStepId", step.group(1),
					"revision", "2", approve ? "approved" : "rejected", "x", "comment", "seen", "forwardUrl", "/proj/doc/details.spr?doc_id=" + document));
			assertTrue(decided.headers().firstValue("Location").orElse("").endsWith("/proj/doc/details.spr?doc_id=" + document), decided.toString());
			details = page("proj/doc/details.spr?doc_id=" + document).body();
			assertTrue(details.contains(approve ? "Check:</td><td>Approved" : "Check:</td><td>Rejected"), details);
			assertTrue(!approve || details.contains("Release:</td><td>Pending"), details);
			if (!approve) {
				// the rejected change gives way to the last approved content
				assertEquals(content, admin.get("webdav/Screens/" + name).body());
			}
			documents.add(document);
		}
		// removed from the rejected one (none: 0); the wiki page's properties offer the same; a member who is no project
		// administrator, nor the owner, sees no such control
		assertEquals(302, admin.post("setArtifactApproval.spr", form("artifactId", documents.get(1).toString(), "artifactApprovalId", "0")).statusCode());
		assertTrue(page("proj/doc/details.spr?doc_id=" + documents.get(0)).body().contains("selected=\"selected\">Two eyes</option>"));
		assertTrue(page("proj/doc/details.spr?doc_id=" + documents.get(1)).body().contains("<option value=\"" + workflow.getId() + "\">Two eyes</option>"));
		assertTrue(page("proj/wiki/displayWikiPageProperties.spr?doc_id=" + homePage).body().contains("action=\"/cb/setArtifactApproval.spr\""));
		UserDto developer = new UserDto();
		developer.setName("developer");
		developer.setStatus(UserDto.ACTIVATED);
		((UserDao) getBean("userDao")).create(developer);
		((ProjectManager) getBean("projectManager")).grantProjectRole(admin(), workflow.getProject(), ((RoleDao) getBean("roleDao")).findByName("Developer"),
				developer, new ActionData<Void>(new MockHttpServletRequest()));
		String seen = server.signIn(developer).get("proj/doc/details.spr?doc_id=" + documents.get(0)).body();
		assertTrue(seen.contains("<h1>Approve-this.txt</h1>") && !seen.contains("setArtifactApproval"), seen);
	}

	@Test
	@Order(9)
	void officeEditRoundTrip() throws Exception {
		Wrapper officeEdit = server.addServlet("officeedit", new OfficeEditWebdavServlet(), "/officeedit/*");
		officeEdit.addInitParameter("listings", "true");
		officeEdit.addInitParameter("readonly", "false");
		TrackerItemDto created = new TrackerItemDto();
		created.setTracker(((TrackerManager) getBean("trackerManager")).findById(admin(), createTracker("Task", "Office", "OFF")));
		created.setName("Printed manual");
		created.setDescription("Old text");
		created.setDescriptionFormat("W");
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), created, null);
		Integer item = created.getId();
		String editUri = (String) JSON.readValue(page("getofficeediturl.spr?issueid=" + item).body(), Map.class).get("editUri");
		assertTrue(editUri.startsWith("/officeedit/EditIssueDescription/" + item + "/"), editUri);

		// the office program reads and saves the document (each request of WebDAV ends its session)
		HttpResponse<String> read = office().send(office().request(editUri.substring(1)).setHeader("User-Agent", OFFICE).GET());
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().startsWith("PK"));
		WordprocessingMLPackage changed = WordprocessingMLPackage.createPackage();
		changed.getMainDocumentPart().addParagraphOfText("New text from Word");
		java.io.ByteArrayOutputStream docx = new java.io.ByteArrayOutputStream();
		changed.save(docx);
		SignedInSession saving = office();
		HttpResponse<String> saved = saving.send(saving.request(editUri.substring(1)).setHeader("User-Agent", OFFICE).PUT(HttpRequest.BodyPublishers.ofByteArray(docx.toByteArray())));
		assertTrue(saved.statusCode() == 204 || saved.statusCode() == 201, saved.statusCode() + " " + saved.body());
		assertTrue(((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), item).getDescription().contains("New text from Word"));

		// a browser is no office program
		SignedInSession browser = office();
		assertEquals(403, browser.get(editUri.substring(1)).statusCode());
	}

	@Test
	@Order(9)
	void documentEditorJnlpWithoutSession() throws Exception {
		// a user with a stored password, the JNLP without useExistingSession: it names the user, not the stored password
		UserDao users = (UserDao) getBean("userDao");
		UserDto dora = new UserDto();
		dora.setName("dora");
		dora.setEmail("dora@example.org");
		dora.setStatus(UserDto.ACTIVATED);
		users.create(dora);
		dora.setPassword("Dora's secret 1");
		users.updatePassword(dora);
		String stored = users.findById(dora.getId()).getUnused1();
		server.addServlet("dynamicJnlpLogin", new DynamicJNLPServlet(), "*.jnlp");
		String jnlp = server.signIn(users.findById(dora.getId())).get("docs/jnlp/cbapplet.jnlp?doc_id=1").body();
		assertTrue(stored != null && jnlp.contains("<property name=\"jnlp.login\" value=\"dora\"/>") && !jnlp.contains(StringEscapeUtils.escapeXml(stored)), jnlp);
	}

	@Test
	@Order(10)
	void documentEditorJnlp() throws Exception {
		// the JNLP hands the client this session (web.xml's init parameter useExistingSession), as the login takes a licence
		server.addServlet("dynamicJnlp", new DynamicJNLPServlet(), "*.jnlp").addInitParameter("useExistingSession", "true");
		Integer document = found(Pattern.compile("/doc/(\\d+)\">notes.txt</a>"), page("proj/doc.do?proj_id=" + projectId).body());
		String jnlp = page("docs/jnlp/cbapplet.jnlp?doc_id=" + document).body();
		assertTrue(jnlp.contains("codebase=\"" + server.getBase() + "docs/jnlp\"") && jnlp.contains("href=\"cbapplet.jnlp?doc_id=" + document + "\"")
				&& jnlp.contains("<property name=\"jnlp.doc_id\" value=\"" + document + "\"/>") && jnlp.contains("<property name=\"jnlp.service.url\""), jnlp);
		assertEquals(404, admin.get("docs/jnlp/other.jnlp").statusCode());

		// the client as Java Web Start starts it: the codebase's jar, java with the JNLP's properties, on a display of its own
		// (Xvfb); the editor it opens the file in (xdg-open) adds a line and closes, and the client stores the changed file
		File dir = Files.createTempDirectory("jnlp").toFile();
		Files.write(new File(dir, "cbapplet.jar").toPath(), admin.download("docs/jnlp/cbapplet.jar").body());
		File editor = new File(dir, "xdg-open");
		Files.writeString(editor.toPath(), "#!/bin/sh\necho 'edited notes' >> \"$1\"\n");
		editor.setExecutable(true);
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.security=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED", "-Djava.io.tmpdir=" + dir));
		for (Matcher property = Pattern.compile("<property name=\"(jnlp\\.[^\"]+)\" value=\"([^\"]*)\"/>").matcher(jnlp); property.find();) {
			command.add("-D" + property.group(1) + "=" + StringEscapeUtils.unescapeXml(property.group(2)));
		}
		command.addAll(List.of("-cp", new File(dir, "cbapplet.jar").getPath(), CBApplet.class.getName()));
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp").start();
		try {
			ProcessBuilder client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "client.out"));
			client.environment().put("DISPLAY", ":" + new Scanner(xvfb.getInputStream()).nextLine().trim());
			client.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
			assertTrue(client.start().waitFor(2, TimeUnit.MINUTES), Files.readString(new File(dir, "cb-doc-edit.log").toPath()));
		} finally {
			xvfb.destroy();
		}
		// the document's new version
		assertEquals("second notes\nedited notes\n", admin.get("displayDocument/notes.txt?doc_id=" + document + "&revision=3").body(),
				Files.readString(new File(dir, "cb-doc-edit.log").toPath()));
	}

	@Test
	@Order(11)
	void approvalWorkflowScreens() throws Exception {
		((ArtifactApprovalManager) getBean("artifactApprovalManager")).setLicenseCode(licence);
		String tab = "proj/admin.spr?orgDitchnetTabPaneId=project-admin-approvals&proj_id=" + projectId;
		assertTrue(page(tab).body().contains("/cb/createArtifactApproval.spr?proj_id=" + projectId));
		assertTrue(page("createArtifactApproval.spr?proj_id=" + projectId).body().contains("name=\"artifactApproval.name\""));
		assertTrue(admin.post("createArtifactApproval.spr", form("artifactApproval.name", "", "addNewStepSubmit", "x")).body().contains("The name is required."));

		// a new workflow of two steps, the administrator approves both
		String approver = ReferenceHandlerSupport.getReferenceIds(List.of(admin()));
		for (String step : new String[] { "Check", "Release" }) {
			HttpResponse<String> newStep = admin.post("createArtifactApproval.spr", form("artifactApproval.name", "Four eyes", "addNewStepSubmit", "x"));
			String stepForm = newStep.headers().firstValue("Location").orElse("");
			assertTrue(stepForm.contains("/createArtifactApprovalStep.spr?approvalworkflow_id=null"), newStep.toString());
			assertTrue(page(stepForm.substring(stepForm.indexOf("createArtifactApprovalStep"))).body().contains("name=\"approverReferenceIds\""));
			assertEquals(302, admin.post("createArtifactApprovalStep.spr", form("approvalworkflow_id", "null", "artifactApprovalStep.name", step,
					"approverReferenceIds", approver)).statusCode());
		}
		assertTrue(page("editArtifactApproval.spr?approvalworkflow_id=null").body().contains("<td>Release</td>"));
		assertTrue(admin.post("createArtifactApproval.spr", form("artifactApproval.name", "Four eyes")).headers().firstValue("Location").orElse("").endsWith(tab));
		String approvals = page(tab).body();
		assertTrue(approvals.contains("Four eyes</a></td>") && approvals.contains("<td>Check, Release</td>"), approvals);
		Integer workflow = found(Pattern.compile("approvalworkflow_id=(\\d+)\">Four eyes</a>"), approvals);

		// a document in it: the change waits for the steps, the first approves, the second rejects
		assertEquals(201, admin.send(admin.request("webdav/Screens/Policy.txt").PUT(HttpRequest.BodyPublishers.ofString("Policy"))).statusCode());
		Integer document = found(Pattern.compile("/doc/(\\d+)\">Policy.txt</a>"), page("proj/doc.do?proj_id=" + projectId).body());
		assertEquals(302, admin.post("setArtifactApproval.spr", form("artifactId", document.toString(), "artifactApprovalId", workflow.toString())).statusCode());
		admin.send(admin.request("webdav/Screens/Policy.txt").PUT(HttpRequest.BodyPublishers.ofString("Policy again")));
		for (String decision : new String[] { "approved", "rejected" }) {
			String step = found(Pattern.compile("name=\"approvalStepId\" value=\"(\\d+)\""), page("proj/doc/details.spr?doc_id=" + document).body()).toString();
			assertEquals(302, admin.post("proj/doc/approveArtifact.spr", form("artifactId", document.toString(), "approvalStepId", step, "revision", "2",
					decision, "x", "forwardUrl", "/proj/doc/details.spr?doc_id=" + document)).statusCode());
			// in approval: decided on, not yet through
			assertEquals(decision.equals("approved"), page("listArtifactsInApproval.spr?approvalworkflow_id=" + workflow).body().contains("Policy.txt</a>"));
		}
		String details = page("proj/doc/details.spr?doc_id=" + document).body();
		assertTrue(details.contains("Check:</td><td>Approved") && details.contains("Release:</td><td>Rejected"), details);

		// renamed (not without a name), then deleted
		String opened = page("editArtifactApproval.spr?approvalworkflow_id=" + workflow).body();
		assertTrue(opened.contains("value=\"Four eyes\"") && !opened.contains("unsaved changes"), opened);
		assertTrue(admin.post("editArtifactApproval.spr", form("approvalworkflow_id", workflow.toString(), "artifactApproval.name", "")).body()
				.contains("The name is required."));
		assertEquals(302, admin.post("editArtifactApproval.spr", form("approvalworkflow_id", workflow.toString(), "artifactApproval.name", "Two signatures")).statusCode());
		assertTrue(page(tab).body().contains("Two signatures</a>"));
		assertTrue(admin.get("deleteArtifactApproval.spr?approvalworkflow_id=" + workflow).headers().firstValue("Location").orElse("").endsWith(tab));
		assertTrue(!page(tab).body().contains("Two signatures"));
	}

	@Test
	@Order(12)
	void approvalAndJoinMails() throws Exception {
		GreenMail mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mailServer.start();
		try {
			Config.getMailServerConfig().setHost("127.0.0.1");
			Config.getMailServerConfig().setPort(mailServer.getSmtp().getPort());
			Config.getMailServerConfig().setFromAddress("cb@localhost");
			Config.getMailServerConfig().setBackground(false);
			UserDao users = (UserDao) getBean("userDao");
			UserDto bond = (UserDto) admin().clone();
			bond.setEmail("bond@example.org");
			users.update(bond);
			for (String name : new String[] { "carol", "erin" }) {
				UserDto user = new UserDto();
				user.setName(name);
				user.setEmail(name + "@example.org");
				user.setStatus(UserDto.ACTIVATED);
				users.create(user);
			}
			ProjectManager projects = (ProjectManager) getBean("projectManager");
			ProjectDto project = projects.findById(admin(), projectId).clone();
			RoleDto developer = ((RoleDao) getBean("roleDao")).findByName("Developer");
			projects.grantProjectRole(admin(), project, developer, users.findByName("carol"), new ActionData<Void>(new MockHttpServletRequest()));

			// the administrator's change of a document waits for carol's step: she approves it, he is mailed
			ArtifactApprovalManager approvals = (ArtifactApprovalManager) getBean("artifactApprovalManager");
			approvals.setLicenseCode(licence);
			ArtifactApprovalWorkflowDto workflow = new ArtifactApprovalWorkflowDto();
			workflow.setName("Carol's");
			workflow.setProject(project);
			approvals.createArtifactApprovalWorkflow(admin(), workflow);
			ArtifactApprovalStepDto check = new ArtifactApprovalStepDto();
			check.setApprovalWorkflow(workflow);
			check.setName("Check");
			check.setApprovers(List.of(new ArtifactApproverDto(check, users.findByName("carol"), null)));
			approvals.createArtifactApprovalStep(admin(), check);
			admin.send(admin.request("webdav/Screens/Rules.txt").PUT(HttpRequest.BodyPublishers.ofString("Rules")));
			Integer document = found(Pattern.compile("/doc/(\\d+)\">Rules.txt</a>"), page("proj/doc.do?proj_id=" + projectId).body());
			approvals.setArtifactApproval(admin(), document, workflow.getId());
			admin.send(admin.request("webdav/Screens/Rules.txt").PUT(HttpRequest.BodyPublishers.ofString("Rules again")));
			SignedInSession carol = server.signIn(users.findByName("carol"));
			String step = found(Pattern.compile("name=\"approvalStepId\" value=\"(\\d+)\""), carol.get("proj/doc/details.spr?doc_id=" + document).body()).toString();
			carol.post("proj/doc/approveArtifact.spr", form("artifactId", document.toString(), "approvalStepId", step, "revision", "2", "approved", "x", "comment", "Fine"));
			String approved = mail(mailServer, "bond@example.org", "Document approved: Rules.txt");
			assertTrue(approved.contains("carol approved the step <b>Check</b>") && approved.contains("/cb/doc/" + document + "#"), approved);

			// erin asks to join the project, the administrator accepts on its members page: each of them is mailed
			project.setPropagation("A");
			project.setDefaultMemberRoleId(developer.getId());
			projects.update(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
			server.signIn(users.findByName("erin")).post("proj/applyMembership.spr", form("targetProjectId", projectId.toString(), "comment", "I write manuals"));
			String request = mail(mailServer, "bond@example.org", "Request to join Screens: erin");
			Matcher accept = Pattern.compile("/cb/proj/approveMembership.spr\\?([^\"]*accept=true)").matcher(page("proj/members.spr?status_id=1&proj_id=" + projectId).body());
			assertTrue(request.contains("I write manuals") && request.contains("/proj/members.spr?status_id=1&amp;proj_id=" + projectId) && accept.find(), request);
			admin.post("proj/approveMembership.spr", accept.group(1) + "&comment=Welcome");
			String accepted = mail(mailServer, "erin@example.org", "Request to join Screens accepted");
			assertTrue(accepted.contains("bond accepted your request") && accepted.contains("/cb/project/" + projectId + "#"), accepted);
		} finally {
			mailServer.stop();
		}
	}

	/** @return the body of the mail to the address with the subject */
	private static String mail(GreenMail mailServer, String to, String subject) throws Exception {
		for (MimeMessage mail : mailServer.getReceivedMessages()) {
			if (to.equals(mail.getAllRecipients()[0].toString()) && subject.equals(mail.getSubject())) {
				return mail.getContent().toString();
			}
		}
		throw new AssertionError("no mail to " + to + ": " + subject);
	}

	private static final String OFFICE = "Microsoft Office Word 2014";

	/** a session of its own for a request of the office program */
	private static SignedInSession office() throws Exception {
		return server.signIn(admin());
	}

	@Test
	@Order(6)
	void reviews() throws Exception {
		// reviews licensed as the managers are
		((ReviewSupport) getBean("reviewSupport")).setLicenseCode(licence);
		HttpResponse<String> reviews = page("proj/review/reviews.spr?proj_id=" + projectId);
		assertTrue(reviews.body().contains("<h1>Reviews</h1>") && reviews.body().contains("id=\"reviews\""), reviews.body());

		// a review of two items through the web flow of the item list's menu link (WEB-INF/flows/createReview.xml)
		Integer tracker = createTracker("Task", "Reviewed", "REV");
		String[] items = new String[2];
		for (int i = 0; i < items.length; i++) {
			HttpResponse<String> item = admin.post("proj/tracker/submitNew.spr", form("tracker_id", tracker.toString(), "summary", "Reviewed item " + i, "SUBMIT", "Save"));
			items[i] = found(Pattern.compile("/issue/(\\d+)"), item.headers().firstValue("Location").orElse("")).toString();
		}
		HttpResponse<String> step = follow(admin.get("review/create/createTrackerItemReview.spr?reviewType=trackerItemReview&sourceIds=" + items[0] + "," + items[1]
				+ "&projectIds=" + projectId + "&mergeRequest=false"));
		assertTrue(step.body().contains("<li>Reviewed</li>") && step.body().contains("(2)</h2>"), step.body());
		String execution = execution(step);
		assertTrue(follow(admin.post(execution, form("reviewName", "", "_eventId_next", "Next"))).body().contains("The review name is required."));
		step = follow(admin.post(execution, form("reviewName", "Sprint review", "_eventId_next", "Next")));
		assertTrue(step.body().contains("name=\"reviewers\""), step.body());
		execution = execution(step);
		assertTrue(follow(admin.post(execution, form("moderators", "1-1", "reviewers", "", "_eventId_finish", "Create"))).body().contains("Select at least one reviewer."));
		HttpResponse<String> unlicensed = follow(admin.post(execution, form("moderators", "1-1", "reviewers", "1-1", "_eventId_finish", "Create")));
		assertTrue(unlicensed.body().contains("These reviewers have no license for reviews: [bond]"), unlicensed.body());

		// test helper: the accounts' product licence (the default user licence of a licence with reviews) for the account manager
		ProductLicense product = (ProductLicense) Proxy.newProxyInstance(ProductLicense.class.getClassLoader(), new Class<?>[] { ProductLicense.class },
				(proxy, method, args) -> "getType".equals(method.getName()) ? "ALM" : "getUserLicense".equals(method.getName()) ? new UserLicense((UserLicenseType) null, 1)
						: method.getReturnType() == boolean.class ? Boolean.TRUE : null);
		((AbstractEntityManagerImpl) getBean("userManager")).setLicenseCode((LicenseCode) Proxy.newProxyInstance(LicenseCode.class.getClassLoader(),
				new Class<?>[] { LicenseCode.class }, (proxy, method, args) -> method.getName().startsWith("getProductLicense")
						? (method.getReturnType() == ProductLicense.class ? product : List.of(product)) : method.invoke(licence, args)));
		execution = execution(unlicensed);
		HttpResponse<String> review = follow(admin.post(execution, form("moderators", "1-1", "reviewers", "1-1", "_eventId_finish", "Create")));
		assertTrue(review.uri().toString().contains("proj/review/review.spr?reviewId=") && review.body().contains("Sprint review"), review.body());

		// the review's Reject All: its window's comment form, once without a comment; sent, it rejects both items and the review shows again
		Integer reviewId = found(Pattern.compile("reviewId=(\\d+)"), review.uri().toString());
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/review/review.spr?reviewId=" + reviewId);
			browser.clickAndAwaitPopup("a[onclick*='/proj/review/showRejectAllCommentDialog.spr?task_id=" + reviewId + "&']");
			String popup = "window.open('', 'inlinePopup').document", comment = popup + ".querySelector('textarea[name=description]')";
			browser.waitUntil("!!" + comment);
			browser.eval(comment + ".form.querySelector('input[type=submit]').click()");
			browser.waitUntil(popup + ".body?.innerText.includes('The comment text is required.') && !!" + comment);
			browser.eval("window.rejecting = true; " + comment + ".value = 'Not ready'; " + comment + ".form.querySelector('input[type=submit]').click()");
			browser.waitUntil("!window.rejecting && document.readyState == 'complete'");
			assertTrue(browser.text().contains("Sprint review") && browser.errors().isEmpty(), browser.text() + browser.errors());
			browser.open(server.getBase() + "proj/review/statistics.spr?reviewId=" + reviewId);
			assertTrue(browser.text().contains("bond\t2 / 2\t0\t2"), browser.text());
		}

		// the moderator completes it
		assertTrue(page("proj/review/completeReview.spr?reviewId=" + reviewId).body().contains("value=\"FINISH\""));
		assertTrue(admin.post("proj/review/completeReview.spr", form("reviewId", reviewId.toString(), "status", "FINISH")).body().contains("/review/" + reviewId + "/statistics"));
		TrackerItemDto finished = ((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), reviewId);
		assertTrue(finished.isClosed() && "Closed".equals(finished.getStatus().getName()), "status " + finished.getStatus());
		String statistics = page("proj/review/statistics.spr?reviewId=" + reviewId).body();
		assertTrue(statistics.contains("<td>bond</td><td>2 / 2</td>") && statistics.contains("class=\"highchart-plugin\""), statistics);
	}

	@Test
	@Order(7)
	void pdfAndRtfExport() throws Exception {
		// through FOP with the classpath's fop-config.xml and xhtml2fo.xsl: the header text, the page's table
		HttpResponse<byte[]> pdf = admin.download("proj/wiki/exportWikiPage.spr?format=pdf&header=Plan+of+the+release&wikiPageId=" + releasePlan);
		assertEquals(200, pdf.statusCode());
		try (PDDocument document = PDDocument.load(pdf.body())) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text.contains("Plan of the release") && text.contains("Export admin"), text);
		}
		String rtf = new String(admin.download("proj/wiki/exportWikiPage.spr?format=rtf&wikiPageId=" + releasePlan).body(), StandardCharsets.ISO_8859_1);
		assertTrue(rtf.startsWith("{\\rtf") && rtf.contains("Release Plan") && rtf.contains("Login"), rtf);
		// to be stored in a folder that the project doesn't have: an error, not a redirect as if it were stored
		assertEquals(400, admin.download("proj/wiki/exportWikiPage.spr?format=pdf&path=/No+Such+Folder/plan.pdf&proj_id=" + projectId + "&wikiPageId=" + releasePlan).statusCode());
	}

	@Test
	@Order(13)
	void exportPages() throws Exception {
		// the Release Plan's Export Pages lists it and its child Road Map, both ticked; the export gives a Word document of both
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "proj/wiki/exportWikiPageFromTree.spr?doc_id=" + releasePlan);
			browser.waitUntil("document.querySelectorAll('input[name=selectedWikiPageId]:checked').length == 2");
			assertTrue(browser.text().contains("Release Plan") && browser.text().contains("Road Map"), browser.text());
			browser.clickAndWait("#exportWikiPages input[type=submit]");
			String download = (String) browser.eval("document.getElementById('exportDownload').href");
			HttpResponse<byte[]> docx = admin.download(download.substring(server.getBase().toString().length()));
			// a Word document (docx4j opens it) whose parts (each page's HTML part) hold both pages' text
			WordprocessingMLPackage.load(new java.io.ByteArrayInputStream(docx.body()));
			StringBuilder parts = new StringBuilder();
			try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(docx.body()))) {
				while (zip.getNextEntry() != null) {
					parts.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			assertTrue(parts.indexOf("Goals") > 0 && parts.indexOf("Q1") > 0, parts.toString());
		}
	}

	@Test
	@Order(14)
	void chartDrawn() throws Exception {
		// the Release Plan's PieChart: the page loads Highcharts (the webjar), which draws the chart into its box
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "wiki/" + releasePlan);
			browser.waitUntil("!!document.querySelector('.highchart-plugin svg')");
			assertTrue(((String) browser.eval("document.querySelector('.highchart-plugin').textContent")).contains("Effort"));
			assertEquals(List.of(), browser.errors());
		}
	}

	@Test
	@Order(15)
	void refusedSaveStaysInTheEditor() throws Exception {
		// the member may read the document in approval (documentApproval) but not change it: his save is refused, so the
		// editor comes back with his text instead of closing as saved
		Integer document = found(Pattern.compile("/doc/(\\d+)\">Approve-this.txt</a>"), page("proj/doc.do?proj_id=" + projectId).body());
		HttpResponse<String> saved = server.signIn(((UserDao) getBean("userDao")).findByName("developer")).post("proj/doc/saveWikiPage.do",
				form("proj_id", projectId.toString(), "doc_id", document.toString(), "text", "My own text"));
		assertTrue(saved.statusCode() == 200 && saved.body().contains("My own text"), saved.statusCode() + ": " + saved.body());
	}

	@Test
	@Order(16)
	void searchBoxPlugin() throws Exception {
		// the kinds to search in, written with a space after the comma
		HttpResponse<String> created = admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(),
				"name", "Search box", "pageContent", "[{SearchBox searchIn='user, wiki'}]\n"));
		String shown = page("proj/wiki/displayWikiPageRevision.spr?doc_id=" + found(Pattern.compile("/wiki/(\\d+)"), created.body())).body();
		assertTrue(shown.contains("class=\"searchbox-plugin\""), shown);
	}

	@Test
	@Order(17)
	void dynamicGanttPlugin() throws Exception {
		// the tasks and the links between them, each table with its header row
		HttpResponse<String> created = admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(),
				"name", "Gantt", "pageContent", "[{DynamicGantt\n\n||id||text\n|1|Design\n|2|Build\n\n||link||type\n|1->2|finish-to-start\n}]\n"));
		String shown = page("proj/wiki/displayWikiPageRevision.spr?doc_id=" + found(Pattern.compile("/wiki/(\\d+)"), created.body())).body();
		assertTrue(shown.contains("class=\"dynamicgantt-plugin\"") && shown.contains("\"target\":\"2\""), shown);
	}

	@Test
	@Order(18)
	void exportEmbedsOnlyReadableWikiAttachments() throws Exception {
		// an image attached to a page that only the project's administrators may read, shown on a page that all may read
		Integer salaries = found(Pattern.compile("/wiki/(\\d+)"), admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(), "name", "Salaries", "pageContent", "Salaries")).body());
		ArtifactManager artifacts = (ArtifactManager) getBean("artifactManager");
		artifacts.setAccessPermissions(List.of(artifacts.findById(admin(), salaries)),
				List.of(new AccessPermissionDto(((RoleDao) getBean("roleDao")).findByName("Project Admin").getId(), null, AccessPermissionDto.READ_WRITE)));
		File attachments = new File(WikiBootstrap.getInstance().getWikiEngine().getWikiProperties().getProperty("jspwiki.basicAttachmentProvider.storageDir"), salaries + "-att");
		attachments.mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(attachments, "chart.png"));
		Integer page = found(Pattern.compile("/wiki/(\\d+)"), admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1",
				"parent_id", homePage.toString(), "name", "Salary chart", "pageContent", "The chart:\n\n[/cb/proj/wiki/attach/" + salaries + "/chart.png]\n")).body());
		UserDto reader = new UserDto();
		reader.setName("reader");
		reader.setStatus(UserDto.ACTIVATED);
		((UserDao) getBean("userDao")).create(reader);
		((ProjectManager) getBean("projectManager")).grantProjectRole(admin(), ((ProjectDao) getBean("projectDao")).findById(projectId),
				((RoleDao) getBean("roleDao")).findByName("Developer"), reader, new ActionData<Void>(new MockHttpServletRequest()));

		// the administrator's PDF of the page holds the image; the developer's holds the page's text without it
		for (SignedInSession session : new SignedInSession[] { admin, server.signIn(reader) }) {
			HttpResponse<byte[]> pdf = session.download("proj/wiki/exportWikiPage.spr?format=pdf&wikiPageId=" + page);
			assertEquals(200, pdf.statusCode());
			try (PDDocument document = PDDocument.load(pdf.body())) {
				assertTrue(new PDFTextStripper().getText(document).contains("The chart:"));
				int images = 0;
				for (COSName name : document.getPage(0).getResources().getXObjectNames()) {
					images += document.getPage(0).getResources().isImageXObject(name) ? 1 : 0;
				}
				assertEquals(session == admin ? 1 : 0, images);
			}
		}
	}

	@Test
	@Order(19)
	void wordExportEmbedsOnlyReadableWikiAttachments() throws Exception {
		// as exportEmbedsOnlyReadableWikiAttachments, through the Word export: an image attached to a page only the project's administrators may read
		Integer bonuses = found(Pattern.compile("/wiki/(\\d+)"), admin.post("proj/wiki/createWikiPage.spr",
				form("method", "create", "doc_id", "-1", "parent_id", homePage.toString(), "name", "Bonuses", "pageContent", "Bonuses")).body());
		ArtifactManager artifacts = (ArtifactManager) getBean("artifactManager");
		artifacts.setAccessPermissions(List.of(artifacts.findById(admin(), bonuses)),
				List.of(new AccessPermissionDto(((RoleDao) getBean("roleDao")).findByName("Project Admin").getId(), null, AccessPermissionDto.READ_WRITE)));
		File attachments = new File(WikiBootstrap.getInstance().getWikiEngine().getWikiProperties().getProperty("jspwiki.basicAttachmentProvider.storageDir"), bonuses + "-att");
		attachments.mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(attachments, "bonus.png"));
		Integer page = found(Pattern.compile("/wiki/(\\d+)"), admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1",
				"parent_id", homePage.toString(), "name", "Bonus chart", "pageContent", "The bonuses:\n\n[/cb/proj/wiki/attach/" + bonuses + "/bonus.png]\n")).body());
		UserDto reader = new UserDto();
		reader.setName("wordReader");
		reader.setStatus(UserDto.ACTIVATED);
		((UserDao) getBean("userDao")).create(reader);
		((ProjectManager) getBean("projectManager")).grantProjectRole(admin(), ((ProjectDao) getBean("projectDao")).findById(projectId),
				((RoleDao) getBean("roleDao")).findByName("Developer"), reader, new ActionData<Void>(new MockHttpServletRequest()));

		// the administrator's Word document holds the image (in the page's part, base64: "iVBORw0KGgo" is a PNG's start); the developer's, exported after it, holds the page's text without it
		for (SignedInSession session : new SignedInSession[] { admin, server.signIn(reader) }) {
			HttpResponse<byte[]> docx = session.download("proj/wiki/exportWikiPage.spr?format=docx&singlePageExport=true&wikiPageId=" + page);
			assertEquals(200, docx.statusCode());
			StringBuilder parts = new StringBuilder();
			try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(docx.body()))) {
				while (zip.getNextEntry() != null) {
					parts.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			assertTrue(parts.indexOf("The bonuses:") > 0, parts.toString());
			assertEquals(session == admin, parts.indexOf("iVBORw0KGgo") > 0, parts.toString());
		}
	}

	@Test
	@Order(20)
	void gaugeWithoutAGroupValueIsShown() throws Exception {
		// a gauge chart of a grouped query, its optional group value left empty
		Integer tasks = createTracker("Task", "Gauge tasks", "GTSK");
		assertEquals(302, admin.post("proj/tracker/submitNew.spr", form("tracker_id", tasks.toString(), "summary", "Gauged", "SUBMIT", "Save")).statusCode());
		Integer dashboard = found(Pattern.compile("dashboardId=(\\d+)"), admin.post("dashboard/create.spr",
				form("projectId", projectId.toString(), "name", "Gauge board")).headers().firstValue("Location").orElse(""));
		HttpResponse<String> saved = admin.post("dashboard/addWidget.spr", form("dashboardId", dashboard.toString(), "projectId", projectId.toString(),
				"columnNumber", "0", "rowNumber", "0", "widgetType", "com.oblavel.codebeamer.dashboard.component.widgets.gaugechart.GaugeChartWidget",
				"title", "Gauge", "params[queryId]", "SELECT status, count(item.id) AS 'Items' WHERE tracker.id IN (" + tasks + ") GROUP BY status",
				"params[aggregationFunction]", "Items", "params[value]", "", "params[valueLabel]", "", "params[minimum]", "0", "params[position1]", "30", "params[position2]", "60",
				"params[position3]", "90", "params[maximum]", "100", "params[seriesPaint]", "#CC3F44,#FFBC6B,#27C27C"));
		assertTrue(saved.body().contains("The widget is saved"), saved.body());
		String shown = page("dashboard/retrieve.spr?dashboardId=" + dashboard + "&projectId=" + projectId).body();
		assertTrue(shown.contains("\"type\":\"solidgauge\""), shown);
	}

	/** the page a redirect (of a form or a flow step) leads to */
	private static HttpResponse<String> follow(HttpResponse<String> response) throws Exception {
		while (response.statusCode() == 302) {
			response = page(response.headers().firstValue("Location").orElseThrow().replaceFirst("^(https?://[^/]+)?/cb/", ""));
		}
		return response;
	}

	/** @return the flow execution URL that the review form of the page posts to (a paused flow renders in the same request) */
	private static String execution(HttpResponse<String> step) {
		Matcher action = Pattern.compile("id=\"createReviewForm\" action=\"/cb/([^\"]+)\"").matcher(step.body());
		assertTrue(action.find(), step.body());
		return action.group(1).replace("&amp;", "&");
	}

	/** a GET that must answer 200 */
	private static HttpResponse<String> page(String path) throws Exception {
		HttpResponse<String> response = admin.get(path);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response;
	}

	/** @return the form body of the names and values, encoded */
	private static String form(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/** @return the number the pattern's group finds in the text */
	private static Integer found(Pattern pattern, String text) {
		Matcher matcher = pattern.matcher(text);
		assertTrue(matcher.find(), pattern + " in " + text);
		return Integer.valueOf(matcher.group(1));
	}

	/** @return the id of the tracker the tracker form made */
	private static Integer createTracker(String type, String name, String key) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId,
				form("type", type, "name", name, "keyName", key, "description", name, "descriptionFormat", "W", "usingWorkflow", "true", "SUBMIT", "Save"));
		assertEquals(302, created.statusCode(), created.body());
		return found(Pattern.compile("tracker_id=(\\d+)"), created.headers().firstValue("Location").orElse(""));
	}
}
