package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The menus of the documents' pages (the document list's bar and rows, a document's page, the baselines' filters) and of a
 * wiki page and a dashboard (a folder made from the list, following documents, a folder's diagram, a page with a comment
 * pasted, a widget's copy and cut, the versions' and the baselines' comparisons),
 * as their builders give them, clicked in a browser that runs the pages' scripts, in the system
 * administrator's signed-in session behind the licence check.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DocumentAndWikiMenusScreensTest extends DispatcherTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Browser browser;
	private static String base;
	private static Integer projectId;
	private static Integer notes;
	private static String copy;
	private static int conversation = 100;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		server.addServlet("displayDocument", new DisplayDocument(), "/displayDocument/*", "/displayDocument");
		admin = server.signIn(admin());
		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Menus\",\"keyName\":\"MEN\",\"description\":\"The menus of documents and wiki pages\"}");
		assertEquals(201, project.statusCode(), project.body());
		projectId = id((String) ((Map<?, ?>) JSON.readValue(project.body(), Map.class)).get("uri"));
		notes = upload(null, "notes.txt", "first notes\n");
		base = server.getBase().toString();
		browser = server.browser(admin());
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (browser != null) {
			browser.close();
		}
		if (server != null) {
			server.close();
		}
	}

	@Test
	@Order(1)
	void folders() throws Exception {
		// a folder in the project's documents, then one in it; a folder needs its name
		list(null);
		browser.clickAndWait("#documentActions a[onclick*=createNewDirectory]");
		browser.clickAndWait("#content input.button");
		assertTrue(browser.text().contains("Directory is required."), browser.text());
		submit("input[name=name]", "Specs");
		Integer specs = found("/dir/(\\d+)\">Specs</a>", html("#documents"));
		browser.clickAndWait("#documents a[href$='/dir/" + specs + "']");
		browser.clickAndWait("#documentActions a[onclick*=createNewDirectory]");
		submit("input[name=name]", "Drafts");
		assertTrue(browser.url().endsWith("/dir/" + specs) && html("#documents").contains(">Drafts</a>"), browser.url() + html("#documents"));
	}

	@Test
	@Order(2)
	void documentRowMenu() throws Exception {
		// lock (the list's ajaxDocumentLock) and unlock, follow and unfollow, star
		list(null);
		String row = "#documents tr:has(a[href$='/doc/" + notes + "']) ";
		browser.clickAndWait(row + "a.lock");
		assertEquals(admin().getId(), ((ArtifactManager) getBean("artifactManager")).getLocker(admin(), notes).getId());
		browser.clickAndWait(row + "a.unlock");
		assertTrue(html(row).contains(">Lock</a>"));
		browser.clickAndWait(row + "a[href*='setNotificationsWithDefaults(5," + notes + ", false)']");
		browser.clickAndWait(row + "a[href*='setNotificationsWithDefaults(5," + notes + ", true)']");
		assertTrue(html(row).contains(">Subscribe</a>"), html(row));
		browser.clickAndWait(row + "a.starIt");
		assertTrue(html(row).contains(">Remove star</a>"), html(row));
	}

	@Test
	@Order(3)
	void newDocumentsFromTheMenu() throws Exception {
		// a diagram (at the top and in a folder), opened again from its row; a wiki document, edited from its row
		for (Integer folder : new Integer[] { null, folder("Specs") }) {
			list(folder);
			browser.open(popup("#documentActions a[onclick*=showDocumentDiagramEditor]"));
			browser.eval("document.querySelector('input[name=name]').value = 'flow'; document.querySelector('#mxGraphXml').value = '<mxGraphModel><root/></mxGraphModel>'");
			browser.click("#mxGraphDocumentForm input[type=submit]");
			browser.waitUntil("document.querySelector('#mxGraphResult').textContent === 'Ok'");
			list(folder);
			browser.open(popup("#documents a[href*=showDocumentDiagramEditor]"));
			browser.waitUntil("document.querySelector('#mxGraphXml').value === '<mxGraphModel><root/></mxGraphModel>'");
		}

		list(null);
		browser.open(popup("#documentActions a[onclick*=addWikiPage]"));
		browser.eval("document.querySelector('textarea[name=text]').value = 'We met.'");
		submit("input[name=name]", "Minutes");
		list(null);
		browser.open(popup("#documents a[onclick*='doc/editWikiPage.do']"));
		assertTrue(html("#content form").contains("We met."), html("#content form"));

		// a baseline of a folder, found by the baselines' folder filter; the diagram deleted from its row
		browser.open(base + "dir/" + folder("Specs"));
		browser.open(popup("#documentActions a[onclick*=createNewBaseline]"));
		submit("input[name=name]", "Specs v1");
		browser.open(base + "proj/baselines.spr?proj_id=" + projectId);
		browser.clickAndWait("#baselineFilters a[href*='artifactType=2']");
		assertTrue(browser.text().contains("Specs v1"), browser.text());
		browser.clickAndWait("#baselineFilters a[href*='artifactType=16']");
		assertTrue(!browser.text().contains("Specs v1"), browser.text());
		list(null);
		browser.clickAndWait("#documents tr:has(a[href*=showDocumentDiagramEditor]) a.delete");
		assertTrue(!html("#documents").contains("flow.cbmxml") && html("#documents").contains("Minutes.wki"), html("#documents"));
	}

	@Test
	@Order(4)
	void selection() throws Exception {
		// notes copied into Specs, Drafts cut from Specs to the top; the selection's permissions
		Integer specs = folder("Specs");
		list(null);
		select(notes);
		browser.clickAndWait("#documentActions a[href=copy]");
		browser.open(base + "dir/" + specs);
		browser.clickAndWait("#documentActions a[href=paste]");
		assertTrue(html("#documents").contains(">notes.txt</a>"), html("#documents"));
		select(found("/dir/(\\d+)\">Drafts</a>", html("#documents")));
		browser.clickAndWait("#documentActions a[href=cut]");
		list(null);
		browser.clickAndWait("#documentActions a[href=paste]");
		assertTrue(html("#documents").contains(">Drafts</a>"), html("#documents"));
		select(notes);
		browser.clickAndWait("#documentActions a[href=permissions]");
		assertTrue(browser.url().contains("/proj/doc/permissions.spr?selectedArtifactIds=" + notes) && browser.text().contains("notes.txt"), browser.url());
	}

	@Test
	@Order(5)
	void documentNotifications() throws Exception {
		// the list's Notifications of a document and a folder: the user follows them on read and on change, then not on change
		list(null);
		select(notes);
		select(folder("Specs"));
		browser.clickAndWait("#documentActions a[href=notification]");
		browser.eval("document.querySelector('input[name=notifyOnRead]').checked = true; document.querySelector('input[name=notifyOnWrite]').checked = true");
		browser.clickAndWait("#documentNotifications input[type=submit]");
		String me = admin().getName();
		assertTrue(browser.text().contains("On read: " + me) && browser.text().contains("On change: " + me), browser.text());
		browser.eval("document.querySelector('input[name=notifyOnWrite]').checked = false");
		browser.clickAndWait("#documentNotifications input[type=submit]");
		assertTrue(browser.text().contains("On read: " + me) && browser.text().matches("(?s).*On change:\\s*\\n.*"), browser.text());
		assertTrue(browser.url().contains("selectedArtifactIds=" + notes) && browser.url().contains("selectedArtifactIds=" + folder("Specs")), browser.url());
	}

	@Test
	@Order(6)
	void documentPage() throws Exception {
		// properties, a comment edited and deleted, an association's form, lock and unlock, an older version restored
		browser.open(base + "doc/" + notes);
		browser.clickAndWait("#documentActions a[href*='doc/edit.do']");
		assertTrue(html("#content form").contains("value=\"notes.txt\""), html("#content form"));
		submit("textarea[name=description]", "Meeting notes");
		browser.open(base + "doc/" + notes);
		assertTrue(browser.text().contains("Meeting notes"), browser.text());

		browser.open(popup("#documentActions a[onclick*=editComment]"));
		submit("textarea[name=comment]", "Looks fine");
		browser.open(base + "doc/" + notes);
		browser.open(popup("#documentComments a[onclick*=editComment]"));
		assertTrue(html("#content form").contains("Looks fine"), html("#content form"));
		browser.open(base + "doc/" + notes);
		browser.clickAndWait("#documentComments a[href*=deleteComment]");
		assertTrue(!html("#documentComments").contains("Looks fine"), html("#documentComments"));

		browser.open(popup("#documentActions a[onclick*=addAssociation]"));
		assertTrue(browser.text().contains("From: notes.txt"), browser.text());

		browser.open(base + "doc/" + notes);
		browser.clickAndWait("#documentActions a[href*='/doc/lockArtifact.spr']");
		browser.clickAndWait("#documentActions a[href*='/doc/unlockArtifact.spr']");
		assertTrue(html("#documentActions").contains("lockArtifact.spr?doc_id=" + notes), html("#documentActions"));

		upload(notes, "notes.txt", "second notes\n");
		browser.open(base + "doc/" + notes);
		browser.clickAndWait("#documentHistory a[href*='restoreRevision.do?doc_id=" + notes + "&version=1']");
		assertTrue(browser.dialogs().contains("Restore version 1?") && html("#documentHistory").contains("Restored from version 1"), html("#documentHistory"));
		assertEquals("first notes\n", admin.get("displayDocument/notes.txt?doc_id=" + notes).body());

		// a wiki document's page offers its export into a tracker
		browser.open(base + "doc/" + found("/doc/(\\d+)\">Minutes.wki</a>", admin.get("proj/doc.do?proj_id=" + projectId).body()));
		browser.open(popup("#documentActions a[onclick*=exportWikiIntoTracker]"));
		assertTrue(html("#content form").contains("name=\"trackerId\""), html("#content form"));

		// a tracker locked and unlocked as the tracker's menu does it (/doc/lockArtifact.spr)
		Integer tracker = found("tracker_id=(\\d+)", admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId,
				form("type", "Task", "name", "Chores", "keyName", "CHO", "description", "x", "descriptionFormat", "W", "SUBMIT", "Save")).headers().firstValue("Location").orElse(""));
		assertTrue(admin.get("doc/lockArtifact.spr?doc_id=" + tracker).headers().firstValue("Location").orElse("").endsWith("/tracker/" + tracker));
		assertTrue(((ArtifactManager) getBean("artifactManager")).getLocker(admin(), tracker) != null);
		admin.get("doc/unlockArtifact.spr?doc_id=" + tracker);
		assertEquals(null, ((ArtifactManager) getBean("artifactManager")).getLocker(admin(), tracker));

		// one of its items followed and no more, as the item's menu does it (Follow: /ajax/setNotification.spr)
		Integer item = found("/issue/(\\d+)", admin.post("proj/tracker/submitNew.spr", form("tracker_id", tracker.toString(), "summary", "Sweep", "SUBMIT", "Save"))
				.headers().firstValue("Location").orElse(""));
		for (boolean follow : new boolean[] { true, false }) {
			assertEquals(200, admin.post("ajax/setNotification.spr", form("entityTypeId", "9", "entityId", item.toString(), "subscribed", String.valueOf(follow))).statusCode());
			assertEquals(follow, SubscriptionManager.getInstance().findSubscriptionByUserAndEntity(admin(), 9,
					((TrackerItemManager) getBean("trackerItemManager")).findById(admin(), item)).getWriteEventSetting().isSubscribed());
		}
	}

	@Test
	@Order(7)
	void wikiPageMenu() throws Exception {
		Integer home = ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId();
		Integer plan = found("/wiki/(\\d+)", admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1", "parent_id", home.toString(), "name", "Plan", "pageContent", "Ship it")).body());
		Integer details = found("/wiki/(\\d+)", admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1", "parent_id", home.toString(), "name", "Details", "pageContent", "More")).body());

		// Plan copied, pasted under Details
		browser.open(base + "wiki/" + plan);
		browser.clickAndWait("#wikiActionBar a[onclick*=markPageForCopying]");
		browser.open(base + "wiki/" + details);
		browser.open(popup("#wikiActionBar a[onclick*=pasteWiki]"));
		browser.clickAndWait("#content input.button");
		browser.waitUntil("document.readyState === 'complete' && document.title !== 'Saved'");
		assertTrue(browser.text().contains("1 wiki pages were copied to Details.") && html("#wikiActionBar").contains("displayWikiPageRevision.spr?doc_id=" + details), browser.text());

		// its properties, a comment, star, follow, markup and parent
		browser.open(base + "wiki/" + plan);
		browser.clickAndWait("#wikiActionBar a[href*='doc/edit.do']");
		submit("textarea[name=description]", "The plan of the year");
		assertTrue(admin.get("proj/doc/edit.do?doc_id=" + plan).body().contains("The plan of the year"));
		browser.open(base + "wiki/" + plan);
		browser.open(popup("#wikiActionBar a[onclick*=editComment]"));
		submit("textarea[name=comment]", "Agreed");
		browser.open(base + "wiki/" + plan);
		assertTrue(html("#docComments").contains("Agreed"), html("#docComments"));
		browser.clickAndWait("#wikiActionBar a.starIt");
		browser.clickAndWait("#wikiActionBar a[href*='setNotificationsWithDefaults(5," + plan + ", true)']");
		assertTrue(html("#wikiActionBar").contains(">Remove star</a>") && html("#wikiActionBar").contains(">Subscribe</a>"), html("#wikiActionBar"));
		browser.clickAndWait("#wikiActionBar a[href*=displayFormat]");
		assertTrue(browser.text().contains("Ship it") && html("#wikiActionBar").contains(">Show Page</a>"), browser.text());
		browser.clickAndWait("#wikiActionBar a[title='Go to the parent page']");
		assertTrue(browser.url().endsWith("doc_id=" + home), browser.url());

		// the exports, the import, a child dashboard, an association: their downloads and forms
		browser.open(base + "wiki/" + plan);
		HttpResponse<byte[]> word = admin.download(((String) browser.eval("document.querySelector('#wikiActionBar a[href*=singlePageExport]').getAttribute('href')")).substring("/cb/".length()));
		assertTrue(word.statusCode() == 200 && word.headers().firstValue("Content-Disposition").orElse("").contains("Plan.docx"), word.headers().toString());
		for (String[] entry : new String[][] { { "exportWikiPageFromTree", "Export Pages" }, { "exportWikiIntoTracker", "name=\"trackerId\"" },
				{ "wiki/import.spr", "type=\"file\"" }, { "dashboard/create.spr", "name=\"parent_id\" type=\"hidden\" value=\"" + plan + "\"" },
				{ "addAssociation", "name=\"fromId\" value=\"" + plan + "\"" } }) {
			browser.open(base + "wiki/" + plan);
			browser.open(popup("#wikiActionBar a[onclick*='" + entry[0] + "']"));
			assertTrue(html("body").contains(entry[1]), entry[0] + ": " + html("body"));
		}
	}

	@Test
	@Order(8)
	void homePages() throws Exception {
		// the project's home page is not deleted
		Integer home = ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId();
		admin.get("proj/wiki/deleteWikiPage.spr?doc_id=" + home);
		browser.open(base + "wiki/" + home);
		assertTrue(browser.text().contains("Welcome to Menus") && !browser.text().contains("deleted"), browser.text());

		// the trackers' home page: the project's class diagram and traceability browser
		browser.open(base + "project/" + projectId + "/tracker");
		browser.open(popup("#dashboardActionBar a[onclick*='classDiagram.spr?proj_id=" + projectId + "']"));
		assertTrue(browser.text().contains("Menus"), browser.text());
		browser.open(base + "project/" + projectId + "/tracker");
		browser.clickAndWait("#dashboardActionBar a[href$='traceabilitybrowser.spr?proj_id=" + projectId + "']");
		assertTrue(browser.text().contains("Chores"), browser.text());
	}

	@Test
	@Order(9)
	void dashboardMenu() throws Exception {
		// a widget copied, then cut (its Copy and Cut) and pasted from the menu, on its dashboard and on another; a branch's form
		Integer[] boards = new Integer[2];
		for (int i = 0; i < 2; ++i) {
			boards[i] = found("dashboardId=(\\d+)", admin.post("dashboard/create.spr", form("projectId", projectId.toString(), "name", "Board " + i, "description", "x"))
					.headers().firstValue("Location").orElse(""));
		}
		Integer dashboard = boards[0];
		admin.post("dashboard/addWidget.spr", "dashboardId=" + dashboard + "&projectId=" + projectId + "&columnNumber=0&rowNumber=0&widgetType=com.oblavel.codebeamer.dashboard.component.widgets.project.ActivityStreamWidget&"
				+ form("title", "Activity", "params[projectId]", projectId.toString(), "params[max]", "10"));
		String widget = group("data-widget-id=\"([^\"]+)\"", admin.get("dashboard/retrieve.spr?dashboardId=" + dashboard + "&projectId=" + projectId).body());
		browser.open(base + "wiki/" + dashboard);
		assertTrue(!html("#dashboardActionBar").contains("pasteWidget"));
		browser.clickAndWait("#widget-" + widget + " a.widget-copy");
		browser.clickAndWait("#dashboardActionBar a[onclick*=pasteWidget]");
		assertTrue(browser.text().contains("Copy of Activity"), browser.text());
		browser.clickAndWait("#widget-" + widget + " a.widget-cut");
		browser.open(base + "wiki/" + boards[1]);
		browser.clickAndWait("#dashboardActionBar a[onclick*=pasteWidget]");
		assertTrue(browser.text().contains("Copy of Activity"), browser.text());
		browser.open(base + "wiki/" + dashboard);
		assertTrue(browser.text().contains("Copy of Activity") && !html("#dashboardContent").contains(widget), html("#dashboardContent"));
		browser.open(popup("#dashboardActionBar a[onclick*=createMultiTrackerBranch]"));
		assertTrue(html("#content form").contains("action=\"/cb/branching/createMultiTrackerBranch.spr\""), html("#content form"));
	}

	@Test
	@Order(10)
	void pasteUnderChild() throws Exception {
		// a page with a comment, copied and pasted under its own child: the copy is made, with its comment
		Integer parent = wikiPage(null, "Parent", "Up");
		Integer child = wikiPage(parent, "Child", "Down");
		browser.open(base + "wiki/" + parent);
		browser.open(popup("#wikiActionBar a[onclick*=editComment]"));
		submit("textarea[name=comment]", "Agreed");
		browser.open(base + "wiki/" + parent);
		browser.clickAndWait("#wikiActionBar a[onclick*=markPageForCopying]");
		browser.open(base + "wiki/" + child);
		browser.open(popup("#wikiActionBar a[onclick*=pasteWiki]"));
		browser.clickAndWait("#content input.button");
		browser.waitUntil("document.readyState === 'complete' && document.title !== 'Saved'");
		assertTrue(browser.text().contains("1 wiki pages were copied to Child.") && html("#docComments").contains("Agreed"), browser.text());
		copy = browser.url();
	}

	@Test
	@Order(11)
	void compareVersions() throws Exception {
		// the copy of a page has one version (its second) and offers no comparison; a page's two versions compared
		browser.open(copy);
		browser.clickAndWait("#wikiActionBar a[href*=displayWikiPageProperties]");
		assertTrue(!html("#pageHistory").isEmpty() && !html("#content form").contains("type=\"submit\""), html("#content form"));
		Integer log = wikiPage(null, "Log", "Ship 1.0");
		edit(log, "Log", "Ship 2.0");
		browser.open(base + "wiki/" + log);
		browser.clickAndWait("#wikiActionBar a[href*=displayWikiPageProperties]");
		browser.clickAndWait("#content form input.button");
		assertTrue(html("#diffContainer").contains("Ship <span class=\"diff-deleted\">1</span><span class=\"diff-added\">2</span>.0"), browser.text());
	}

	@Test
	@Order(12)
	void compareBaselines() throws Exception {
		// two baselines of the project, a page changed between them, compared from the baselines' page: their names, the sections' labels
		Integer roadmap = wikiPage(null, "Roadmap", "Ship 1.0");
		for (String name : new String[] { "Before", "After" }) {
			edit(roadmap, "Roadmap", "Ship " + name);
			Thread.sleep(1100); // a baseline holds the revisions of before its second
			assertEquals(302, admin.post("proj/doc/createBaseline.spr?proj_id=" + projectId, form("name", name, "description", "")).statusCode());
			Thread.sleep(1100);
		}
		browser.open(base + "proj/baselines.spr?proj_id=" + projectId);
		browser.eval("for (const [name, radio] of [['Before', 'baseline1'], ['After', 'baseline2']]) {"
				+ " [...document.querySelectorAll('tr')].find(row => row.textContent.includes(name)).querySelector('input[name=' + radio + ']').checked = true; }");
		browser.clickAndWait("#content input[type=submit]");
		browser.clickAndWait("#content a[href*='compareBaselines.spr']");
		assertTrue(browser.text().contains("Compare: Before - After") && html("#content").contains("<h3>Wikis</h3>") && html("#content").contains("<h3>Source Code</h3>")
				&& html("#wikiDiffs").contains("Roadmap"), html("#content"));
	}

	/** the project's documents (or the folder's) in the browser */
	private static void list(Integer folder) {
		browser.open(base + (folder == null ? "proj/doc.do?proj_id=" + projectId : "dir/" + folder));
	}

	/** @return the id of the folder of the project's documents */
	private static Integer folder(String name) throws Exception {
		return found("/dir/(\\d+)\">" + name + "</a>", admin.get("proj/doc.do?proj_id=" + projectId).body());
	}

	/** ticks the document's box in the list */
	private static void select(Integer artifact) {
		browser.eval("document.querySelector('#documents input[value=\"" + artifact + "\"]').checked = true");
	}

	/**
	 * fills the field of the form in the browser and sends the form with its (first) button; a form of a menu's window
	 * ends on menu/closeInlinePopup.jsp ("Saved"), which goes on to the page it names
	 */
	private static void submit(String field, String value) {
		browser.eval("document.querySelector('" + field + "').value = " + JSON.valueToTree(value));
		browser.clickAndWait("#content input.button");
		browser.waitUntil("document.readyState === 'complete' && document.title !== 'Saved'");
	}

	/** @return the address of the window the entry opens when clicked */
	private static String popup(String entry) throws Exception {
		int before = browser.popups().size();
		browser.click(entry);
		for (long end = System.currentTimeMillis() + 10000; browser.popups().size() == before && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertTrue(browser.popups().size() > before, entry + " opened no window");
		return browser.popups().get(browser.popups().size() - 1);
	}

	/** @return the HTML of the page's element */
	private static String html(String selector) {
		return (String) browser.eval("(function(e) { return e ? e.outerHTML : ''; })(document.querySelector(\"" + selector.replace("\"", "\\\"") + "\"))");
	}

	/** @return the id of the document uploaded as the list's upload form does it (a new version of doc, if given) */
	private static Integer upload(Integer doc, String name, String content) throws Exception {
		String id = String.valueOf(++conversation);
		admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + id).header("X-File-Name", name)
				.header("X-File-Size", String.valueOf(content.length())).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofString(content)));
		admin.post("proj/doc/uploadDocument.do", form("proj_id", projectId.toString(), "projId", projectId.toString(), "uploadConversationId", id,
				"description", "The notes") + (doc != null ? "&doc_id=" + doc : ""));
		return found("/doc/(\\d+)\">" + name + "</a>", admin.get("proj/doc.do?proj_id=" + projectId).body());
	}

	/** @return the id of the new wiki page under the parent (the project's home page where null) */
	private static Integer wikiPage(Integer parent, String name, String markup) throws Exception {
		String parentId = String.valueOf(parent != null ? parent : ((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId());
		return found("/wiki/(\\d+)", admin.post("proj/wiki/createWikiPage.spr", form("method", "create", "doc_id", "-1", "parent_id", parentId, "name", name, "pageContent", markup)).body());
	}

	/** saves the page's new markup, as its editor does */
	private static void edit(Integer page, String name, String markup) throws Exception {
		String parentId = String.valueOf(((ProjectDao) getBean("projectDao")).findById(projectId).getWikiHomepageId());
		admin.post("proj/wiki/editWikiPage.spr", form("method", "update", "doc_id", page.toString(), "parent_id", parentId, "name", name, "pageContent", markup));
	}

	private static String form(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	private static Integer found(String pattern, String text) {
		return Integer.valueOf(group(pattern, text));
	}

	private static String group(String pattern, String text) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		assertTrue(matcher.find(), pattern + " in " + text);
		return matcher.group(1);
	}
}
