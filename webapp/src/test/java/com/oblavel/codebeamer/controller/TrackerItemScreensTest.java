package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The item screens (query subscriptions, mass edit, attachments, sprints, workflow actions) and the trash through the real
 * dispatcher, the Struts action servlet and Tomcat's JSP engine ({@link WebTestServer}), in the system administrator's
 * signed-in session behind the licence check, each sent as its page sends it.
 */
class TrackerItemScreensTest extends DispatcherTestBase {

	private static final Pattern ITEM_ID = Pattern.compile("(?:/issue/|/item/|task_id=)(\\d+)");

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;
	private static Integer tasks;
	private static Integer first;
	private static Integer second;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		// as CodeBeamerContextListener does once the installation is finished (its data upgrade makes the review project)
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		server.addServlet("displayDocument", new DisplayDocument(), "/displayDocument/*", "/displayDocument");
		admin = server.signIn(admin());

		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Items\",\"keyName\":\"ITM\",\"description\":\"The item screens\"}");
		assertEquals(201, project.statusCode(), project.body());
		projectId = id((String) ((Map<?, ?>) JSON.readValue(project.body(), Map.class)).get("uri"));
		tasks = createTracker("Task", "Chores", "CHR");
		first = createItem(tasks, "Write the release notes", "");
		second = createItem(tasks, "Update the screenshots", "");
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void querySubscription() throws Exception {
		// shared with a role of the project (as the permission page offers the project's roles) and, by mistake, a role that is none
		Matcher role = Pattern.compile("\"roleId\":\"(\\d+)\"").matcher(page("proj/queries/projectPermissions.spr?projectId=" + projectId).body());
		assertTrue(role.find());
		String shared = projectId + "_" + role.group(1);
		HttpResponse<String> saved = admin.post("proj/query/permission.spr", form("queryId", "0", "ajax", "false", "advanced", "true", "duplicate", "false",
				"name", "Open tasks", "cbQl", "tracker.id IN (" + tasks + ")", "addedPermissions", "[{\"projectId\":" + projectId + ",\"roleId\":" + role.group(1)
						+ ",\"access\":1},{\"projectId\":" + projectId + ",\"roleId\":99999,\"access\":1}]"));
		Matcher query = Pattern.compile("/query/(\\d+)").matcher(saved.body());
		assertTrue(query.find(), saved.body());

		// the page's boxes (the user, the roles that may run the query) in the form the code reads; the ticked ones, comma separated
		HttpResponse<String> form = page("proj/query/newSubscription.spr?queryId=" + query.group(1));
		List<String> recipients = new ArrayList<>();
		for (Matcher box = Pattern.compile("class=\"recipient\" value=\"([^\"]+)\"").matcher(form.body()); box.find();) {
			recipients.add(box.group(1));
		}
		assertEquals(List.of("0", shared), recipients, form.body());
		String fields = form("name", "Open tasks daily", "queryId", query.group(1), "recipients", String.join(",", recipients), "daily", "true", "frequencyAt", "8");
		HttpResponse<String> badCron = admin.post("ajax/queries/saveSubscription.spr", fields + "&" + form("cron", "every morning"));
		assertEquals(200, badCron.statusCode(), badCron.body());
		assertTrue(badCron.body().contains("\"error\""), badCron.body());
		HttpResponse<String> subscribed = admin.post("ajax/queries/saveSubscription.spr", fields + "&" + form("cron", "0 0 8 ? * MON-FRI"));
		Matcher subscription = Pattern.compile("\"subscriptionId\":\"(\\d+)\"").matcher(subscribed.body());
		assertTrue(subscription.find(), subscribed.body());

		assertTrue(page("proj/query/manageSubscriptions.spr").body().contains("Open tasks daily"));
		HttpResponse<String> edit = page("proj/query/editSubscription.spr?queryId=" + query.group(1) + "&subscriptionId=" + subscription.group(1));
		assertTrue(edit.body().contains("class=\"recipient\" value=\"0\" checked=\"checked\"")
				&& edit.body().contains("class=\"recipient\" value=\"" + shared + "\" checked=\"checked\""), edit.body());
	}

	@Test
	void massEdit() throws Exception {
		// the page shows each field at "don't modify" (its texts and the first option of its choices); sent back as shown,
		// but for the priority, once with a date that is none
		HttpResponse<String> page = admin.get("proj/tracker/massUpdate.do?tracker_id=" + tasks + "&clipboard_task_id=" + first + "&clipboard_task_id=" + second);
		StringBuilder fields = new StringBuilder(form("SUBMIT", "Save"));
		for (Matcher input = Pattern.compile("<(?:input type=\"(?:hidden|text)\"|select) name=\"([^\"]+)\"(?:[^>]* value=\"([^\"]*)\"|><option value=\"([^\"]*)\")")
				.matcher(page.body()); input.find();) {
			String value = input.group(2) != null ? input.group(2) : input.group(3);
			fields.append('&').append(form(input.group(1), value.replace("&lt;", "<").replace("&gt;", ">").replace("&#039;", "'")));
		}
		assertTrue(fields.indexOf("summary=--Do+not+modify--") > 0 && fields.indexOf("clipboard_task_id=" + second) > 0, page.body());

		HttpResponse<String> badDate = admin.post("proj/tracker/massUpdate.do", fields.toString().replace("customFieldValue%288%29=--Do+not+modify--", "customFieldValue%288%29=someday"));
		assertEquals(200, badDate.statusCode(), badDate.body());
		assertTrue(badDate.body().contains("someday"), badDate.body());
		String dontModify = form("choiceFieldValues(2)", "___DONT_MODIFIY_VALUE__");
		assertTrue(fields.indexOf(dontModify) > 0, fields.toString());
		HttpResponse<String> edited = admin.post("proj/tracker/massUpdate.do", fields.toString().replace(dontModify, form("choiceFieldValues(2)", "2")));
		assertEquals(302, edited.statusCode(), edited.body());
		for (Integer item : List.of(first, second)) {
			String details = page("issue/" + item).body();
			assertTrue(details.contains("Priority:</td><td class=\"fieldValue\">High</td>")
					&& details.contains(item.equals(first) ? "Write the release notes" : "Update the screenshots"), details);
		}
	}

	@Test
	void dragAndDropAttachment() throws Exception {
		for (String name : new String[] { "notes.txt", "plan.txt" }) {
			String conversation = "39" + name.charAt(0);
			HttpResponse<String> uploaded = admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + conversation).header("X-File-Name", name)
					.header("X-File-Size", "6").header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofString("notes\n")));
			assertTrue(uploaded.body().contains("success: true"), uploaded.body());
			HttpResponse<String> attached = admin.post("dndupload/saveasissueattachment.spr?issue_id=" + first, form("uploadConversationId", conversation));
			assertEquals("{success:true}", attached.body());
		}
		// nothing uploaded: nothing attached
		assertEquals("{success:false}", admin.post("dndupload/saveasissueattachment.spr?issue_id=" + first, form("uploadConversationId", "3900")).body());

		String details = page("issue/" + first).body();
		Matcher link = Pattern.compile("href=\"/cb/(displayDocument/plan.txt[^\"]+)\">plan.txt</a>").matcher(details);
		assertTrue(details.contains(">notes.txt</a>") && link.find(), details);
		assertEquals("notes\n", admin.get(link.group(1).replace("&amp;", "&")).body());
	}

	@Test
	void nextSprint() throws Exception {
		Integer releases = createTracker("Release", "Milestones", "MST");
		Integer release = createItem(releases, "Release 2", form("fieldValues[8].customFieldValue", "2027-03-01",
				"fieldValues[9].customFieldValue", "2027-03-29", "fieldValues[10002].customFieldValue", "14"));
		Integer undated = createItem(releases, "Release 3", "");

		HttpResponse<String> noDates = admin.post("ajax/agile/generateNextSprint.spr", form("task_id", undated.toString()));
		assertTrue(noDates.body().contains("\"success\":false") && noDates.body().contains("Sprint Length"), noDates.body());
		for (int sprint = 1; sprint <= 2; sprint++) {
			HttpResponse<String> generated = admin.post("ajax/agile/generateNextSprint.spr", form("task_id", release.toString()));
			assertTrue(generated.body().contains("\"success\":true"), generated.body());
		}
		String children = page("rest/item/" + release + "/children").body();
		assertTrue(children.contains("Release 2.1") && children.contains("Release 2.2"), children);
	}

	@Test
	void workflowActionParameters() throws Exception {
		Matcher start = Pattern.compile("transitionId=(\\d+)[^\"]*\">Start</a>").matcher(page("proj/tracker/configuration.spr?tracker_id=" + tasks).body());
		assertTrue(start.find());
		String url = "proj/tracker/stateTransition.spr?tracker_id=" + tasks + "&transitionId=" + start.group(1);
		Matcher json = Pattern.compile("var transition = (\\{.*\\});\n").matcher(page(url).body());
		assertTrue(json.find());
		@SuppressWarnings("unchecked")
		Map<String, Object> transition = JSON.readValue(json.group(1), Map.class);

		// a baseline action with its name and description and an update of the story points; once with an unknown action (left out)
		transition.put("actions", List.of(Map.of("name", "noSuchAction")));
		HttpResponse<String> unknown = admin.post(url, form("transitionJSON", JSON.writeValueAsString(transition), "SUBMIT", "Save"));
		assertEquals(302, unknown.statusCode(), unknown.body());
		Map<String, Object> action = new java.util.HashMap<>();
		action.put("name", "baselineCreator");
		action.put("statusForTaggedSprints", null);
		action.put("parameters", Map.of("baselineName", Map.of("op", 0, "value", "Work started"),
				"baselineDescription", Map.of("op", 0, "value", "Taken when the work starts")));
		action.put("fieldUpdates", Map.of("19", Map.of("op", 0, "value", 5)));
		transition.put("actions", List.of(action));
		HttpResponse<String> saved = admin.post(url, form("transitionJSON", JSON.writeValueAsString(transition), "SUBMIT", "Save"));
		assertEquals(302, saved.statusCode(), saved.body());
		// (no referrer: back to the tracker)
		String tracker = saved.headers().firstValue("Location").orElse("");
		assertTrue(tracker.endsWith("/cb/tracker/" + tasks), saved.headers().toString());
		assertTrue(page(tracker.substring("/cb/".length())).body().contains("<title>Chores"));

		String shown = page(url).body();
		assertTrue(shown.contains("\"baselineName\":{\"op\":0,\"value\":\"Work started\"}")
				&& shown.contains("\"baselineDescription\":{\"op\":0,\"value\":\"Taken when the work starts\"}")
				&& shown.contains("\"fieldUpdates\":{\"19\":{\"op\":0,\"value\":\"5\""), shown);

		// the item page offers the transition: its link opens the item's form of the transition, which the post below sends
		String link = "issue/" + second + "/edit?transition_id=" + start.group(1);
		assertTrue(page("issue/" + second).body().contains("href=\"/cb/" + link + "\" class='actionLink transition' >Start</a>"));
		String edit = admin.get(link).headers().firstValue("Location").orElse("/cb/");
		assertTrue(page(edit.substring("/cb/".length())).body().contains("name=\"transition_id\" value=\"" + start.group(1) + "\""), edit);
		// the action takes them: the item's transition makes the baseline of that name
		HttpResponse<String> started = admin.post("proj/tracker/addUpdateTrackerItem.spr", form("tracker_id", tasks.toString(), "task_id", second.toString(),
				"transition_id", start.group(1), "summary", "Update the screenshots", "SUBMIT", "Save"));
		assertEquals(302, started.statusCode(), started.body());
		assertEquals(Integer.valueOf(1), new JdbcTemplate((DataSource) getBean("dataSource")).queryForObject("SELECT COUNT(*) FROM object_revision"
				+ " WHERE name = ? AND description LIKE ?", Integer.class, "Work started", "%Taken when the work starts%"));
	}

	@Test
	void workflowActionTags() throws Exception {
		// a new action of the Start transition with a tag that is no label yet: saved, the tag becomes a public label
		Integer errands = createTracker("Task", "Tagged", "TAG");
		Matcher start = Pattern.compile("transitionId=(\\d+)[^\"]*\">Start</a>").matcher(page("proj/tracker/configuration.spr?tracker_id=" + errands).body());
		assertTrue(start.find());
		String url = "proj/tracker/stateTransition.spr?tracker_id=" + errands + "&transitionId=" + start.group(1);
		Matcher json = Pattern.compile("var transition = (\\{.*\\});\n").matcher(page(url).body());
		assertTrue(json.find());
		@SuppressWarnings("unchecked")
		Map<String, Object> transition = JSON.readValue(json.group(1), Map.class);
		transition.put("actions", List.of(Map.of("name", "baselineCreator", "tags", "Kickoff", "statusForTaggedSprints", "",
				"parameters", Map.of("baselineName", Map.of("op", 0, "value", "Kickoff")))));
		assertEquals(302, admin.post(url, form("transitionJSON", JSON.writeValueAsString(transition), "SUBMIT", "Save")).statusCode());
		assertTrue(page(url).body().contains("\"tags\":\"Kickoff\""));
		assertEquals(Integer.valueOf(1), new JdbcTemplate((DataSource) getBean("dataSource")).queryForObject("SELECT COUNT(*) FROM label WHERE name = ?", Integer.class, "Kickoff"));
	}

	@Test
	void inlineEditOfAssignees() throws Exception {
		// a task assigned to the admin; in its Assigned to cell (5) of a query's table the admin is replaced by the admin and another user
		String uri = (String) JSON.readValue(admin.json("POST", "rest/user", "{\"name\":\"assignee\",\"password\":\"assignee-pass\",\"email\":\"assignee@example.org\"}").body(), Map.class).get("uri");
		Integer task = createItem(tasks, "Plan the sprint", "");
		assertEquals(200, admin.json("PUT", "rest/item", "{\"uri\":\"/item/" + task + "\",\"assignedTo\":[{\"uri\":\"/user/1\"}]}").statusCode());
		HttpResponse<String> saved = admin.post("ajax/inlineEdit/saveField.spr", form("itemId", task.toString(), "fieldId", "5", "value", "1-1,1-" + id(uri), "valueToUpdate", "1-1"));
		assertTrue(!saved.body().contains("\"error\""), saved.body());
		String assigned = page("rest/item/" + task).body();
		assertTrue(assigned.contains("\"uri\":\"/user/1\"") && assigned.contains("\"uri\":\"" + uri + "\""), assigned);
	}

	@Test
	void trash() throws Exception {
		// two items deleted from the tracker, on the trash's work item tab (by its link on the trash page); one restored, one deleted for good
		Integer kept = createItem(tasks, "Order the paper", ""), dropped = createItem(tasks, "Book the room", "");
		for (Integer item : List.of(kept, dropped)) {
			assertEquals(302, admin.get("proj/tracker/deleteTask.do?task_id=" + item + "&tracker_id=" + tasks).statusCode());
		}
		Matcher tab = Pattern.compile("href=\"/cb/([^\"]+)\">Work items \\(2\\)</a>").matcher(page("trash.spr?projectId=" + projectId).body());
		assertTrue(tab.find());
		String deleted = page(tab.group(1)).body();
		assertTrue(deleted.contains("Order the paper") && deleted.contains("Book the room"), deleted);

		assertEquals(200, admin.json("POST", "trash/restoreWorkItems.spr?projectId=" + projectId, "[" + kept + "]").statusCode());
		Config.setPossibleToDeleteOnlyItems(true);
		try {
			assertEquals(200, admin.json("POST", "trash/deleteWorkItems.spr?projectId=" + projectId, "[" + dropped + "]").statusCode());
		} finally {
			Config.setPossibleToDeleteOnlyItems(false);
		}
		assertTrue(page(tab.group(1)).body().contains("Work items (0)"));
		String items = page("rest/tracker/" + tasks + "/items").body();
		assertTrue(items.contains("Order the paper") && !items.contains("Book the room"), items);
	}

	@Test
	void trashIsEmptiedByItsPagesButtonOnly() throws Exception {
		// a deleted wiki page in the trash; the page's Empty button posts to the address that empties the trash and shows the trash again, without it
		HttpResponse<String> wiki = admin.json("POST", "rest/wikipage", "{\"project\":\"/project/" + projectId + "\",\"name\":\"Old notes\",\"markup\":\"Gone\"}");
		assertEquals(302, admin.get("proj/wiki/deleteWikiPage.spr?doc_id=" + id((String) ((Map<?, ?>) JSON.readValue(wiki.body(), Map.class)).get("uri"))).statusCode());
		String trash = server.getBase() + "trash.spr?projectId=" + projectId + "&orgDitchnetTabPaneId=wikiTrash";
		try (Browser browser = server.browser(admin())) {
			browser.open(trash);
			assertTrue(browser.text().contains("Old notes"), browser.text());
			browser.clickAndWait("button[onclick*='clear.spr']");
			assertTrue(browser.url().equals(trash) && browser.text().contains("Wiki pages (0)") && !browser.text().contains("Old notes"), browser.url() + "\n" + browser.text());
		}
		// a GET of that address (a link, an image) is refused
		assertEquals(405, admin.get("trash/clear.spr?projectId=" + projectId).statusCode());
	}

	@Test
	void suspectedLinks() throws Exception {
		// a task depends on three requirements; the links to the first two propagate suspects (made by the form, resp. over REST)
		Integer requirements = createTracker("Requirement", "Needs & wants", "NED");
		Integer issue = createItem(tasks, "The planner drops its filter", "");
		List<String> names = List.of("Keep the filter", "Keep the sort order", "Keep the columns");
		List<Integer> needs = new ArrayList<>();
		for (String name : names) {
			needs.add(createItem(requirements, name, ""));
		}
		// the item page's Add Association opens the form in a window of its own (the layout's inlinePopup.show), which closes once saved
		String page = page("issue/" + issue).body(), url = "proj/tracker/addAssociation.do";
		Matcher popup = Pattern.compile("inlinePopup\\.show\\('/cb/(" + url + "\\?[^']+)'").matcher(page);
		assertTrue(popup.find() && page.contains("var inlinePopup = {show: function(url, options)"), page);
		Matcher type = Pattern.compile("name=\"assocType\"><option value=\"\"></option><option value=\"(\\d+)\"").matcher(page(popup.group(1).replace("&amp;", "&")).body());
		assertTrue(type.find());
		for (int i : new int[] {0, 2}) {
			HttpResponse<String> created = admin.post(url, form("method", "create", "fromTypeId", "9", "fromId", issue.toString(), "assocType", type.group(1),
					"comment", "", "format", "W", "inline", "true", "searchItem", "9-" + needs.get(i)) + (i == 0 ? "&propagatingSuspects=true" : ""));
			assertTrue(created.body().contains("Your changes were saved."), created.body());
		}
		assertEquals(201, admin.json("POST", "rest/association", "{\"from\":\"/item/" + issue + "\",\"to\":\"/item/" + needs.get(1)
				+ "\",\"type\":\"/association/type/" + type.group(1) + "\",\"propagatingSuspects\":true}").statusCode());
		// each requirement's description is edited
		for (int i = 0; i < needs.size(); i++) {
			assertEquals(302, admin.post("proj/tracker/addUpdateTrackerItem.spr", form("tracker_id", requirements.toString(), "task_id", needs.get(i).toString(),
					"summary", names.get(i), "details", "Changed", "SUBMIT", "Save")).statusCode());
		}
		List<Boolean> expected = List.of(true, true, false);
		Map<Integer, String> ids = new HashMap<>();
		for (Object listed : (List<?>) JSON.readValue(page("rest/item/" + issue + "/associations").body(), List.class)) {
			String id = ((String) ((Map<?, ?>) listed).get("uri")).substring("/association/".length());
			Map<?, ?> association = JSON.readValue(page("rest/association/" + id).body(), Map.class);
			Integer to = id((String) ((Map<?, ?>) association.get("to")).get("uri"));
			ids.put(to, id);
			assertEquals(expected.get(needs.indexOf(to)), association.get("suspected"), association.toString());
		}
		assertEquals(expected, suspectedOnReferencesTab(issue, needs));
		// the References tab's sentence as HTML, the tracker's name escaped; the traceability tab's arrows and relations as the export names them
		for (Integer item : List.of(issue, needs.get(0))) {
			String references = page("trackers/ajax/getTrackerItemRelations.spr?task_id=" + item).body();
			assertTrue(references.contains("\"Needs &amp; wants\" tracker item") && references.contains("tracker item <b>"), references);
			String tab = page("proj/tracker/loadItemTraceability.spr?itemId=" + item).body();
			assertTrue(tab.contains("class=\\\"traceabilityTabTopArrow\\\"") && tab.contains("relation\\\">" + (item.equals(issue) ? "A❯" : "❮A")), tab);
		}

		// the traceability browser as its page loads its table (the page's form, levels: the requirements; no filter)
		String browser = page("proj/tracker/traceabilitybrowser.spr?" + form("tracker_id", tasks.toString(), "trackerList", requirements.toString())).body();
		StringBuilder query = new StringBuilder();
		for (Matcher field = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"(\\w+)\"[^>]* value=\"([^\"]*)\"|<input type=\"checkbox\" name=\"(\\w+)\" value=\"true\" checked"
				+ "|<option value=\"(-?\\d+)\" selected").matcher(browser); field.find();) {
			if (!"initialCbQL".equals(field.group(1))) {
				query.append('&').append(field.group(1) != null ? form(field.group(1), field.group(2)) : field.group(3) != null ? form(field.group(3), "true") : form("view_id", field.group(4)));
			}
		}
		String table = page("proj/tracker/loadTraceability.spr?" + query.substring(1)).body();
		for (int i = 0; i < needs.size(); i++) {
			assertEquals(expected.get(i), table.contains("/cb/issue/" + needs.get(i) + "\\\">" + names.get(i) + "</a> <span class=\\\"suspected\\\">!</span>"), table);
		}

		// the first link is cleared on its page of changes
		String changes = page("issuediff/diffSuspected.spr?issue_id=" + needs.get(0) + "&association_id=" + ids.get(needs.get(0))).body();
		StringBuilder fields = new StringBuilder();
		for (Matcher field = Pattern.compile("<input type=\"(?:hidden|checkbox)\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(changes); field.find();) {
			fields.append('&').append(form(field.group(1), field.group(2)));
		}
		assertTrue(fields.indexOf("resetSuspected=true") > 0, changes);
		assertEquals(200, admin.post("ajax/issuediff/diff.spr", fields.substring(1)).statusCode());
		assertEquals(List.of(false, true, false), suspectedOnReferencesTab(issue, needs));
	}

	@Test
	void matrixChangesThePropagationOfOneLink() throws Exception {
		// an item depends on two others, both links propagate suspects; the traceability matrix turns it off for the first
		Integer item = createItem(tasks, "Plan the trip", "");
		List<Integer> targets = List.of(createItem(tasks, "Book the train", ""), createItem(tasks, "Book the hotel", ""));
		for (Integer target : targets) {
			assertEquals(201, admin.json("POST", "rest/association", "{\"from\":\"/item/" + item + "\",\"to\":\"/item/" + target
					+ "\",\"type\":\"/association/type/1\",\"propagatingSuspects\":true}").statusCode());
		}
		assertTrue(admin.post("proj/tracker/updatedependency.spr", form("task_id", item.toString(), "v_task_id", targets.get(0).toString(), "direction", "h2v",
				"propagateSuspected", "false")).body().contains("\"propagateSuspected\":false"));
		String other = page("proj/tracker/getdependency.spr?task_id=" + item + "&v_task_id=" + targets.get(1)).body();
		assertTrue(other.contains("\"direction\":\"h2v\"") && other.contains("\"propagateSuspected\":true"), other);
	}

	/** @return whether the item's References tab marks its association to each of the targets suspected */
	private static List<Boolean> suspectedOnReferencesTab(Integer item, List<Integer> targets) throws Exception {
		String tab = page("trackers/ajax/getTrackerItemRelations.spr?task_id=" + item).body();
		List<Boolean> suspected = new ArrayList<>();
		for (Integer target : targets) {
			Matcher row = Pattern.compile("/cb/issue/" + target + "\">[^<]*</a>\\s*(<span class=\"suspectedLinkBadge\")?").matcher(tab);
			assertTrue(row.find(), tab);
			suspected.add(row.group(1) != null);
		}
		return suspected;
	}

	@Test
	void notificationMails() throws Exception {
		GreenMail mailServer = startMailServer();
		try {
			HttpResponse<String> follower = admin.json("POST", "rest/user", "{\"name\":\"follower\",\"password\":\"follower-pass\",\"email\":\"follower@example.org\"}");
			String followerUri = (String) JSON.readValue(follower.body(), Map.class).get("uri");
			assertEquals(200, admin.json("PUT", "rest/project/" + projectId + "/role/Project%20Admin/members", "[{\"uri\":\"/user/1\"},{\"uri\":\"" + followerUri + "\"}]").statusCode());
			// the follower subscribes to the associations of the chores (16) and is mentioned in a comment of the first
			assertEquals(200, admin.json("POST", "trackers/ajax/notifications.spr?tracker_id=" + tasks, "[{\"eventFilter\":{\"eventMask\":16,\"onlyMembers\":false},"
					+ "\"subscribers\":\"1-" + id(followerUri) + "\"}]").statusCode());
			Matcher type = Pattern.compile("name=\"assocType\"><option value=\"\"></option><option value=\"(\\d+)\"").matcher(page("proj/tracker/addAssociation.do?fromTypeId=9&fromId=" + second).body());
			assertTrue(type.find());
			assertTrue(admin.post("proj/tracker/addAssociation.do", form("method", "create", "fromTypeId", "9", "fromId", second.toString(), "assocType", type.group(1),
					"comment", "", "format", "W", "searchItem", "9-" + first)).body().contains("Your changes were saved."));
			assertTrue(admin.post("ajax/tracker/inlineComment.spr", form("task_id", first.toString(), "description", "Look, [USER:" + id(followerUri) + "]", "visibility", ""))
					.body().matches("\\d+"));

			assertTrue(mailServer.waitForIncomingEmail(10000, 2));
			Map<String, String> mails = new HashMap<>();
			for (MimeMessage sent : mailServer.getReceivedMessages()) {
				assertEquals("follower@example.org", sent.getAllRecipients()[0].toString());
				mails.put(sent.getSubject(), GreenMailUtil.getBody(sent));
			}
			assertTrue(mails.get("[Chores] Association: Update the screenshots").contains("/issue/" + second), mails.toString());
			assertTrue(mails.get("[Chores] Mentioned: Write the release notes").contains("/issue/" + first), mails.toString());
		} finally {
			Config.getMailServerConfig().setHost(null);
			mailServer.stop();
		}
	}

	@Test
	void reminderMail() throws Exception {
		GreenMail mailServer = startMailServer();
		ScheduledJobManager jobs = getBean(ScheduledJobManager.class);
		jobs.startup();
		try {
			String uri = (String) JSON.readValue(admin.json("POST", "rest/user", "{\"name\":\"reminded\",\"password\":\"reminded-pass\",\"email\":\"reminded@example.org\"}").body(), Map.class).get("uri");
			assertEquals(200, admin.json("PUT", "rest/project/" + projectId + "/role/Project%20Admin/members", "[{\"uri\":\"/user/1\"},{\"uri\":\"" + uri + "\"}]").statusCode());
			SignedInSession reminded = server.signIn(((UserDao) getBean("userDao")).findByName("reminded"));
			String item = reminded.get("issue/" + second).body();
			assertTrue(item.contains("return createIssueReminder(this, " + second + ");") && item.contains("function createIssueReminder("), item);
			// as the item menu's Reminder posts it: the time it asks for (in the user's time zone, here the default), due in two seconds
			String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
			assertEquals(200, reminded.json("POST", "trackers/ajax/addReminder.spr?task_id=" + second, "{\"level\":0,\"at\":\"" + at + "\"}").statusCode());
			getBean(TrackerItemManager.class).loadEscalations();
			// after the user's welcome mail
			assertTrue(mailServer.waitForIncomingEmail(10000, 2));
			MimeMessage sent = mailServer.getReceivedMessages()[1];
			assertEquals("[Chores] Reminder: Update the screenshots", sent.getSubject());
			assertTrue(GreenMailUtil.getBody(sent).contains("/issue/" + second), GreenMailUtil.getBody(sent));
		} finally {
			jobs.shutdown();
			Config.getMailServerConfig().setHost(null);
			mailServer.stop();
		}
	}

	/** @return a local SMTP server, which the application's mails now go to (at once) */
	private static GreenMail startMailServer() {
		GreenMail mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mailServer.start();
		Config.getMailServerConfig().setHost("127.0.0.1");
		Config.getMailServerConfig().setPort(mailServer.getSmtp().getPort());
		Config.getMailServerConfig().setFromAddress("cb@localhost");
		Config.getMailServerConfig().setBackground(false);
		return mailServer;
	}

	@Test
	void workflowMailAndScriptActions() throws Exception {
		GreenMail mailServer = startMailServer();
		try {
			HttpResponse<String> watcher = admin.json("POST", "rest/user", "{\"name\":\"watcher\",\"password\":\"watcher-pass\",\"email\":\"watcher@example.org\"}");
			assertEquals(201, watcher.statusCode(), watcher.body());
			String watcherUri = (String) JSON.readValue(watcher.body(), Map.class).get("uri");
			// a member of the project, who may read its items
			HttpResponse<String> member = admin.json("PUT", "rest/project/" + projectId + "/role/Project%20Admin/members", "[{\"uri\":\"/user/1\"},{\"uri\":\"" + watcherUri + "\"}]");
			assertEquals(200, member.statusCode(), member.body());
			Integer errands = createTracker("Task", "Errands", "ERR");

			// the Start transition mails the watcher (with the templates of the item change mail) and runs a script of the classpath
			Matcher start = Pattern.compile("transitionId=(\\d+)[^\"]*\">Start</a>").matcher(page("proj/tracker/configuration.spr?tracker_id=" + errands).body());
			assertTrue(start.find());
			String url = "proj/tracker/stateTransition.spr?tracker_id=" + errands + "&transitionId=" + start.group(1);
			Matcher json = Pattern.compile("var transition = (\\{.*\\});\n").matcher(page(url).body());
			assertTrue(json.find());
			@SuppressWarnings("unchecked")
			Map<String, Object> transition = JSON.readValue(json.group(1), Map.class);
			Map<String, Object> mail = new java.util.HashMap<>(Map.of("name", "customEmailSender", "parameters", Map.of(
					"recipients", Map.of("op", 0, "value", "1-" + id(watcherUri)),
					"subject", Map.of("op", 0, "value", "tracker_item_updated_notification_email_subject.vm"),
					"content", Map.of("op", 0, "value", "tracker_item_updated_notification_email_body.vm"))));
			Map<String, Object> script = new java.util.HashMap<>(Map.of("name", "customScriptExecutor", "parameters", Map.of(
					"scriptPath", Map.of("op", 0, "value", "workflow/started.js"), "exceptionVeto", Map.of("op", 0, "value", false))));
			mail.put("statusForTaggedSprints", null);
			script.put("statusForTaggedSprints", null);
			transition.put("actions", List.of(mail, script));
			HttpResponse<String> saved = admin.post(url, form("transitionJSON", JSON.writeValueAsString(transition), "SUBMIT", "Save"));
			assertEquals(302, saved.statusCode(), saved.body());
			String shown = page(url).body();
			assertTrue(shown.contains("\"customEmailSender\"") && shown.contains("\"customScriptExecutor\""), shown);

			// fired on two items
			Map<String, Integer> items = new HashMap<>();
			for (String name : List.of("Water the plants", "Feed the cat")) {
				Integer item = createItem(errands, name, "");
				items.put(name, item);
				HttpResponse<String> started = admin.post("proj/tracker/addUpdateTrackerItem.spr", form("tracker_id", errands.toString(), "task_id", item.toString(),
						"transition_id", start.group(1), "summary", name, "SUBMIT", "Save"));
				assertEquals(302, started.statusCode(), started.body());
				assertTrue(page("rest/item/" + item).body().contains("Started by the script of Start"));
			}
			// besides the watcher's welcome mail
			assertTrue(mailServer.waitForIncomingEmail(10000, 3));
			for (MimeMessage sent : mailServer.getReceivedMessages()) {
				assertEquals("watcher@example.org", sent.getAllRecipients()[0].toString());
				if (sent.getSubject().startsWith("Welcome")) {
					continue;
				}
				// each names its item, tracker and link
				Matcher subject = Pattern.compile("\\[Errands\\] Changed: (.+)").matcher(sent.getSubject());
				assertTrue(subject.find(), sent.getSubject());
				String body = GreenMailUtil.getBody(sent);
				assertTrue(body.contains("/issue/" + items.remove(subject.group(1))) && body.contains("in Errands"), body);
			}
			assertTrue(items.isEmpty(), items.toString());
		} finally {
			Config.getMailServerConfig().setHost(null);
			mailServer.stop();
		}
	}

	@Test
	void historyTab() throws Exception {
		// an item (of a tracker of its own) started (New -> In Progress) at the highest priority, then given a start date and the normal priority
		Integer letters = createTracker("Task", "Letters", "LTR");
		Integer item = createItem(letters, "Sort the letters", "");
		Matcher start = Pattern.compile("transitionId=(\\d+)[^\"]*\">Start</a>").matcher(page("proj/tracker/configuration.spr?tracker_id=" + letters).body());
		assertTrue(start.find());
		assertEquals(302, admin.post("proj/tracker/addUpdateTrackerItem.spr", form("tracker_id", letters.toString(), "task_id", item.toString(),
				"transition_id", start.group(1), "summary", "Sort the letters", "fieldValues[2].choiceFieldValues", "1", "SUBMIT", "Save")).statusCode());
		assertEquals(302, admin.post("proj/tracker/addUpdateTrackerItem.spr", form("tracker_id", letters.toString(), "task_id", item.toString(),
				"summary", "Sort the letters", "fieldValues[2].choiceFieldValues", "3", "fieldValues[8].customFieldValue", "2027-03-01", "SUBMIT", "Save")).statusCode());
		// the item page's History tab shows the options' names and the date; its state history starts with New
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "issue/" + item);
			browser.click("details[data-tab=itemHistory] summary");
			browser.waitUntil("!!document.querySelector('.itemHistoryTab .stateHistory')");
			String tab = (String) browser.eval("document.querySelector('.itemHistoryTab').innerText");
			assertTrue(tab.contains("Priority\tHighest\tNormal") && tab.contains("Start Date\t--\tMar 01 2027") && tab.contains("Status\tNew\tIn Progress"), tab);
			assertEquals(List.of("New", "In Progress"), browser.eval("Array.from(document.querySelectorAll('.trackerItemStateHistory-plugin tr td:last-child'), td => td.innerText)"));
		}
	}

	@Test
	void associationWording() throws Exception {
		// the form names each type by what this item does to the others: "Depends on" makes the item depend on the other
		Integer item = createItem(tasks, "Print the letters", ""), other = createItem(tasks, "Buy toner", "");
		Matcher type = Pattern.compile("<option value=\"(\\d+)\"\\s*>Depends on</option>").matcher(page("proj/tracker/addAssociation.do?fromTypeId=9&fromId=" + item).body());
		assertTrue(type.find());
		assertTrue(admin.post("proj/tracker/addAssociation.do", form("method", "create", "fromTypeId", "9", "fromId", item.toString(), "assocType", type.group(1),
				"comment", "", "format", "W", "searchItem", "9-" + other)).body().contains("Your changes were saved."));
		assertTrue(page("rest/item/" + item + "/associations").body().contains("\"name\":\"depends on\"},\"to\":{\"uri\":\"/item/" + other + "\""));
		// each item's References tab reads it from its side
		assertTrue(page("trackers/ajax/getTrackerItemRelations.spr?task_id=" + item).body().contains("\"Chores\" tracker item <b>is depended on by</b> this \"Chores\" tracker item"));
		assertTrue(page("trackers/ajax/getTrackerItemRelations.spr?task_id=" + other).body().contains("\"Chores\" tracker item <b>depends on</b> this \"Chores\" tracker item"));
	}

	@Test
	void urlAssociationWithoutScheme() throws Exception {
		// a web address typed without "http://" on the form is stored with it, so the link leads to that site and not into codeBeamer
		Integer item = createItem(tasks, "Read the vendor's notes", "");
		Matcher type = Pattern.compile("<option value=\"(\\d+)\"\\s*>Depends on</option>").matcher(page("proj/tracker/addAssociation.do?fromTypeId=9&fromId=" + item).body());
		assertTrue(type.find());
		assertTrue(admin.post("proj/tracker/addAssociation.do", form("method", "create", "fromTypeId", "9", "fromId", item.toString(), "assocType", type.group(1),
				"comment", "", "format", "W", "urlItems", "www.example.com/notes")).body().contains("Your changes were saved."));
		assertEquals("http://www.example.com/notes", new JdbcTemplate((DataSource) getBean("dataSource")).queryForObject(
				"SELECT url FROM object_reference WHERE from_id = ? AND url IS NOT NULL", String.class, item));
	}

	@Test
	void copyProposalNamesTheLostFields() throws Exception {
		// a defect copied to the tasks without a mapping: the proposal names the defect's fields that the tasks lack
		Integer bugs = createTracker("Bug", "Defects", "DEF"), bug = createItem(bugs, "The logo is blurred", form("fieldValues[14].choiceFieldValues", "3"));
		HttpResponse<String> proposal = admin.json("POST", "trackers/ajax/copyTrackerItems.spr?tracker_id=" + bugs,
				"{\"items\":[{\"id\":" + bug + "}],\"destination\":{\"tracker\":{\"id\":" + tasks + "}}}");
		assertEquals(200, proposal.statusCode(), proposal.body());
		assertTrue(proposal.body().contains("\"lost\""), proposal.body());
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

	/** @return the id of the tracker the tracker form made, on which Project Admin may do everything */
	private static Integer createTracker(String type, String name, String key) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId,
				form("type", type, "name", name, "keyName", key, "description", name, "descriptionFormat", "W", "usingWorkflow", "true", "SUBMIT", "Save"));
		assertEquals(302, created.statusCode(), created.body());
		Matcher id = Pattern.compile("tracker_id=(\\d+)").matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(id.find(), created.headers().toString());
		Integer tracker = Integer.valueOf(id.group(1));
		assertEquals(200, admin.json("POST", "trackers/ajax/permissions.spr?tracker_id=" + tracker, "[{\"role\":2,\"access\":33554431}]").statusCode());
		return tracker;
	}

	/** @return the id of the item the item form made */
	private static Integer createItem(Integer tracker, String summary, String moreFields) throws Exception {
		HttpResponse<String> created = admin.post("proj/tracker/submitNew.spr", form("tracker_id", tracker.toString(), "summary", summary, "SUBMIT", "Save")
				+ (moreFields.isEmpty() ? "" : "&" + moreFields));
		assertEquals(302, created.statusCode(), created.body());
		Matcher id = ITEM_ID.matcher(created.headers().firstValue("Location").orElse(""));
		assertTrue(id.find(), created.headers().toString());
		return Integer.valueOf(id.group(1));
	}
}
