package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.CodebeamerApplicationInitializer;
import com.oblavel.codebeamer.inbox.BackgroundInboxTimerTask;
import com.oblavel.codebeamer.mail.CodebeamerMimeMessage;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The import and export screens through the real dispatcher, the web flows and Tomcat's JSP engine
 * ({@link WebTestServer}), in the system administrator's signed-in session behind the licence check: items and accounts
 * imported from CSV files through the import flows (each once with a required input missing), a tracker exported to
 * Excel and that workbook, edited, imported back, the tracker exported to Word with the default template, the project exported to ReqIF, the DOORS and document generation calls up to the answer of their outside server, and
 * an e-mail inbox whose mails become items.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportExportScreensTest extends DispatcherTestBase {

	private static final Pattern FLOW_URL = Pattern.compile("action=\"/cb/([a-zA-Z]+\\.spr\\?execution=e\\d+s\\d+)\"");
	private static final Pattern CONVERSATION = Pattern.compile("name=\"uploadConversationId\" value=\"(\\d+)\"");

	private static WebTestServer server;
	private static SignedInSession admin;
	private static Integer projectId;
	private static Integer trackerId;
	private static byte[] exportedWorkbook;
	private static byte[] exportedReqIF;

	@BeforeAll
	static void signIn() throws Exception {
		licenseModules();
		getBean(CodebeamerApplicationInitializer.class).initialize();
		server = WebTestServer.start(context);
		admin = server.signIn(admin());

		HttpResponse<String> project = admin.json("POST", "rest/project", "{\"name\":\"Imports\",\"keyName\":\"IMP\",\"description\":\"Imports and exports\"}");
		assertEquals(201, project.statusCode(), project.body());
		projectId = id((String) ((Map<?, ?>) JSON.readValue(project.body(), Map.class)).get("uri"));
		HttpResponse<String> tracker = admin.post("proj/tracker/editTracker.spr?proj_id=" + projectId, form("type", "Requirement", "name", "Reqs",
				"keyName", "REQ", "description", "Requirements", "descriptionFormat", "W", "usingWorkflow", "true", "SUBMIT", "Save"));
		assertEquals(302, tracker.statusCode(), tracker.body());
		trackerId = Integer.valueOf(found(Pattern.compile("tracker_id=(\\d+)"), tracker.headers().firstValue("Location").orElse("")));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	@Order(1)
	void importItems() throws Exception {
		HttpResponse<String> start = page("importIssue.spr?tracker_id=" + trackerId);
		assertTrue(start.body().contains("Import items: Reqs"), start.body());
		String conversation = found(CONVERSATION, start.body());
		String upload = form("fileFormat", "excelCSV", "uploadConversationId", conversation, "charsetName", "UTF-8", "fieldSeparator", ",",
				"startImportAtRow", "2", "_eventId_next", "Next");

		assertTrue(event(start, upload).body().contains("The file is empty."));

		upload(conversation, "items.csv", "Summary,Description,Priority\nFirst item,Read from the CSV,High\nSecond item,Also from the CSV,Normal\n"
				+ "Third item,Last row of the CSV,Low\n");
		HttpResponse<String> columns = event(start, upload);
		// the automatic guess: each header names its field
		assertTrue(columns.body().matches("(?s).*name=\"columnToFieldMapping\\[0\\]\">.*?<option value=\"3\" selected=\"selected\">Summary<.*"), columns.body());

		HttpResponse<String> unmapped = event(columns, form("columnToFieldMapping[0]", "", "columnToFieldMapping[1]", "80", "defaultUserId", "1",
				"_eventId_next", "Next"));
		assertTrue(unmapped.body().contains("These required fields are not mapped: Summary"), unmapped.body());

		HttpResponse<String> preview = event(unmapped, form("columnToFieldMapping[0]", "3", "columnToFieldMapping[1]", "80", "defaultUserId", "1",
				"_eventId_next", "Next"));
		assertTrue(preview.body().contains("<td>Third item</td>") && !preview.body().contains("<td>Summary</td>"), preview.body());

		HttpResponse<String> result = event(preview, form("rowsSelectedForImport", "2", "rowsSelectedForImport", "3", "rowsSelectedForImport", "4",
				"_rowsSelectedForImport", "on", "_eventId_next", "Import"));
		assertTrue(result.body().contains("3 items were imported."), result.body());
		List<TrackerItemDto> items = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId);
		assertEquals(List.of("First item", "Second item", "Third item"), items.stream().map(TrackerItemDto::getName).sorted().collect(Collectors.toList()));
	}

	@Test
	@Order(13)
	void importInTheBrowser() throws Exception {
		// a CSV file chosen in the Browser, each step's defaults kept (the comma separator, no conversion): the names as written
		try (Browser browser = server.browser(admin())) {
			browser.open(server.getBase() + "importIssue.spr?tracker_id=" + trackerId);
			browser.click("input[name=fileFormat][value=excelCSV]");
			browser.eval("var files = new DataTransfer(); files.items.add(new File(['Summary,Description\\nKettle boils,In two minutes\\nTea steeps,In four\\n'],"
					+ " 'tea.csv')); importFile.files = files.files; importFile.dispatchEvent(new Event('change'))");
			browser.waitUntil("importFileStatus.textContent == 'tea.csv'");
			for (int step = 0; step < 3; step++) {
				browser.clickAndWait("input[name=_eventId_next]");
			}
			assertTrue(browser.text().contains("2 items were imported."), browser.text());
		}
		List<String> names = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId).stream().map(TrackerItemDto::getName).collect(Collectors.toList());
		assertTrue(names.containsAll(List.of("Kettle boils", "Tea steeps")), names.toString());
	}

	@Test
	@Order(2)
	void importAccounts() throws Exception {
		HttpResponse<String> start = page("importAccount.spr");
		String conversation = found(CONVERSATION, start.body());
		String upload = form("fileFormat", "excelCSV", "uploadConversationId", conversation, "charsetName", "UTF-8", "fieldSeparator", ",",
				"startImportAtRow", "2", "_eventId_next", "Next");
		assertTrue(event(start, upload).body().contains("Invalid uploaded file."));

		upload(conversation, "accounts.csv", "Account,First name,Last name,Email\nanna,Anna,Smith,anna@example.com\nbert,Bert,Jones,bert@example.com\n");
		HttpResponse<String> columns = event(start, upload);
		HttpResponse<String> preview = event(columns, form("columnToFieldMapping[0]", "name", "columnToFieldMapping[1]", "firstName",
				"columnToFieldMapping[2]", "lastName", "columnToFieldMapping[3]", "email", "_eventId_next", "Next"));
		assertTrue(preview.body().contains("<td>anna</td><td>Anna</td><td>Smith</td><td>anna@example.com</td>"), preview.body());

		HttpResponse<String> result = event(preview, form("rowsSelectedForImport", "2", "rowsSelectedForImport", "3", "_rowsSelectedForImport", "on",
				"_eventId_next", "Finish"));
		assertTrue(result.body().contains(": bert</li>"), result.body());
		assertEquals("bert@example.com", ((UserDao) getBean("userDao")).findByName("bert").getEmail());
	}

	@Test
	@Order(3)
	void exports() throws Exception {
		HttpResponse<String> options = page("exportRequirementsAsOffice.spr?tracker_id=" + trackerId);
		assertTrue(options.body().contains("value=\"excelExport\""), options.body());
		HttpResponse<String> exported = admin.post("exportRequirementsAsOffice.spr", form("tracker_id", trackerId.toString(), "exportKind", "roundtripExcelExport",
				"templateSelection.templateName", "", "paragraphReNumbering", "keepOriginalNumbers", "exportChildren", "true"));
		assertEquals(200, exported.statusCode(), exported.body());
		String download = found(Pattern.compile("href=\"/cb/(tmp\\.spr\\?id=[^\"]+)\""), exported.body());
		HttpResponse<byte[]> workbook = admin.download(download);
		assertEquals(200, workbook.statusCode());
		assertTrue(unzip(workbook.body(), "xl/sharedStrings.xml").contains("Second item"));
		exportedWorkbook = workbook.body();

		// ReqIF: the export configuration (the tracker, its items of any status, two fields), once without a tracker
		assertEquals(400, admin.json("POST", "proj/ajax/setReqIFExportConfig.spr", "{\"id\":" + projectId + "}").statusCode());
		HttpResponse<String> config = admin.json("POST", "proj/ajax/setReqIFExportConfig.spr", "{\"id\":" + projectId + ",\"trackers\":[{\"id\":" + trackerId
				+ ",\"items\":{\"id\":0},\"fields\":[{\"id\":3,\"name\":\"summary\"},{\"id\":80,\"name\":\"description\"}]}]}");
		assertEquals(200, config.statusCode(), config.body());
		HttpResponse<byte[]> reqif = admin.download("proj/exportAsReqIF.spr?proj_id=" + projectId);
		assertEquals(200, reqif.statusCode());
		exportedReqIF = reqif.body();
		String document = unzip(reqif.body(), "Imports.reqif");
		assertTrue(document.contains("<SPEC-OBJECTS>") && document.contains("Third item"), document);
	}

	@Test
	@Order(7)
	void wordExport() throws Exception {
		// the default template of docxtemplates: its title field filled, each item's name and description parts in its place
		HttpResponse<String> exported = admin.post("exportRequirementsAsOffice.spr", form("tracker_id", trackerId.toString(), "exportKind", "simpleWordExport",
				"templateSelection.templateName", "", "paragraphReNumbering", "keepOriginalNumbers", "exportChildren", "true"));
		HttpResponse<byte[]> word = admin.download(found(Pattern.compile("href=\"/cb/(tmp\\.spr\\?id=[^\"]+)\""), exported.body()));
		String document = unzip(word.body(), "word/document.xml");
		assertTrue(document.contains(">Export of Reqs<") && document.split("<w:altChunk ", -1).length == 7
				&& document.lastIndexOf("<w:altChunk ") < document.indexOf("DOCPROPERTY cbContent") && !document.contains("NameTemplate"), document);
		Integer third = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId).stream().filter(item -> item.getName().equals("Third item"))
				.findFirst().orElseThrow().getId();
		// each part a page of html/mhtml-decoration.vm with its CSS (html/mhtml-export-css.vm) beside it
		String name = unzip(word.body(), "name" + third + ".mht");
		assertTrue(name.contains("Third item") && name.contains("href=\"/mhtml-export.css\"") && name.contains("table.wikitable {"), name);
		assertTrue(unzip(word.body(), "desc" + third + ".mht").contains("Last row of the CSV"));
	}

	@Test
	@Order(8)
	void wordExportProgram() throws Exception {
		// a template named cb-mm... is rendered by the Word export program (010_export), which loads the items from the
		// server's callback URLs and uploads the document to the project's documents
		File jar = new File("../010_export/target/word-export-1.0-SNAPSHOT.jar");
		Assumptions.assumeTrue(jar.isFile(), "010_export is built before this module");
		System.setProperty("cb.msoffice.export.jar", jar.getPath());
		Config.getLocationURL().setHostName("localhost");
		Config.getLocationURL().setPort(server.getBase().getPort());
		// the callbacks sign in with the user's password, which the installer's administrator has
		UserDto bond = new UserDto(admin());
		bond.setPassword("Export-1");
		((UserDao) getBean("userDao")).updatePassword(bond);
		String w = "<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">";
		WordprocessingMLPackage template = WordprocessingMLPackage.createPackage();
		template.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString(w + "<w:bookmarkStart w:id=\"1\" w:name=\"loop_item\"/>"
				+ "<w:fldSimple w:instr=\" MERGEFIELD  item.name \"><w:r><w:t>name</w:t></w:r></w:fldSimple><w:bookmarkEnd w:id=\"1\"/></w:p>"));
		java.io.ByteArrayOutputStream docx = new java.io.ByteArrayOutputStream();
		template.save(docx);

		String conversation = found(Pattern.compile("name=\"templateSelection.uploadConversationId\" value=\"(\\d+)\""),
				page("exportRequirementsAsOffice.spr?tracker_id=" + trackerId).body());
		admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + conversation).header("X-File-Name", "cb-mm-items.docx")
				.header("X-File-Size", String.valueOf(docx.size())).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(docx.toByteArray())));
		HttpResponse<String> exported = admin.post("exportRequirementsAsOffice.spr", form("tracker_id", trackerId.toString(), "exportKind", "simpleWordExport",
				"templateSelection.uploadConversationId", conversation, "templateSelection.templateName", "", "paragraphReNumbering", "keepOriginalNumbers"));
		HttpResponse<byte[]> word = admin.download(found(Pattern.compile("href=\"/cb/(tmp\\.spr\\?id=[^\"]+)\""), exported.body()));
		String document = unzip(word.body(), "word/document.xml");
		assertTrue(document.matches("(?s).*First item.*Second item, edited.*Third item.*"), document);
		// and the program's upload of it: a document of the project
		assertEquals(Integer.valueOf(1), new JdbcTemplate((DataSource) getBean("dataSource")).queryForObject("SELECT COUNT(*) FROM object_revision"
				+ " WHERE proj_id = ? AND name LIKE ?", Integer.class, projectId, "word-export-%-" + bond.getName() + ".docx"));
	}

	@Test
	@Order(6)
	void outsideServers() throws Exception {
		HttpResponse<String> noServer = admin.json("POST", "ajax/doors/hierarchy.spr", "{}");
		assertTrue(noServer.body().contains("Please enter the URL"), noServer.body());
		HttpResponse<String> bridge = admin.json("POST", "ajax/doors/hierarchy.spr", "{\"server\":\"http://localhost:9/doors\",\"username\":\"u\",\"password\":\"p\"}");
		assertTrue(bridge.body().contains("\"exception\":\"ConnectException\""), bridge.body());

		Integer item = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId).get(0).getId();
		assertEquals("ERROR", admin.post("rpe/generate.spr", form("itemId", item.toString())).body());
		assertTrue(page("rpe/item.spr?itemId=" + item).body().contains("\"value\":\"" + item + "\""));
	}

	@Test
	@Order(4)
	void roundTrip() throws Exception {
		// the exported workbook, one summary changed, imported back: that item is updated, the others are left alone
		java.io.ByteArrayOutputStream edited = new java.io.ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(exportedWorkbook)); java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(edited)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				byte[] content = in.readAllBytes();
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(entry.getName().equals("xl/sharedStrings.xml") ? new String(content, StandardCharsets.UTF_8).replace(">Second item<", ">Second item, edited<")
						.getBytes(StandardCharsets.UTF_8) : content);
			}
		}
		HttpResponse<String> start = page("importIssue.spr?tracker_id=" + trackerId);
		String conversation = found(CONVERSATION, start.body());
		HttpResponse<String> uploaded = admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + conversation).header("X-File-Name", "Reqs.xlsx")
				.header("X-File-Size", String.valueOf(edited.size())).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(edited.toByteArray())));
		assertTrue(uploaded.body().contains("success: true"), uploaded.body());
		HttpResponse<String> columns = event(start, form("fileFormat", "excel", "uploadConversationId", conversation, "startImportAtRow", "2", "_eventId_next", "Next"));

		// the automatic guess of each column, as the page shows it
		StringBuilder mapping = new StringBuilder("defaultUserId=1&_eventId_next=Next");
		Matcher column = Pattern.compile("<select name=\"(columnToFieldMapping\\[\\d+\\])\">(.*?)</select>", Pattern.DOTALL).matcher(columns.body());
		while (column.find()) {
			Matcher selected = Pattern.compile("<option value=\"([^\"]*)\" selected=\"selected\">").matcher(column.group(2));
			mapping.append('&').append(form(column.group(1), selected.find() ? selected.group(1) : ""));
		}
		HttpResponse<String> preview = event(columns, mapping.toString());
		String changed = found(Pattern.compile("name=\"rowsSelectedForImport\" value=\"(\\d+)\" checked=\"checked\""), preview.body());
		assertEquals(1, preview.body().split("checked=\"checked\"", -1).length - 1, preview.body());
		assertTrue(preview.body().contains("Update #"), preview.body());

		HttpResponse<String> result = event(preview, form("rowsSelectedForImport", changed, "_rowsSelectedForImport", "on", "_eventId_next", "Import"));
		assertTrue(result.body().contains("1 items were imported."), result.body());
		List<TrackerItemDto> items = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId);
		assertEquals(List.of("First item", "Second item, edited", "Third item"), items.stream().map(TrackerItemDto::getName).sorted().collect(Collectors.toList()));
	}

	@Test
	@Order(5)
	void inbox() throws Exception {
		String add = page("sysadmin/configAnInbox.spr?action=Add").body();
		// the allowed senders are one of the three that the inbox's poll reads (it needs one)
		assertTrue(add.contains("name=\"inboxDto.server\"") && add.contains("<option value=\"all_cb\">All users</option>"), add);
		String inbox = form("action", "Add", "inboxDto.description", "Mails to items", "inboxDto.server", "localhost", "inboxDto.protocol", "pop3",
				"inboxDto.allowedEmails", "all_cb",
				"inboxDto.account", "support", "inboxDto.passwd", "secret", "inboxDto.email", "support@example.com", "inboxDto.enabled", "true",
				"addOrSaveAction", "Save");
		HttpResponse<String> unnamed = admin.post("sysadmin/configAnInbox.spr", inbox + "&inboxDto.name=");
		assertTrue(unnamed.body().contains("The name is required."), unnamed.body());
		assertEquals(302, admin.post("sysadmin/configAnInbox.spr", inbox + "&inboxDto.name=Support").statusCode());
		// an inbox of no project or tracker is the default inbox (the list of /sysadmin/configPeriodicalInbox.spr leaves it out)
		assertTrue(((InboxDao) getBean("inboxDao")).findAllEnabled().stream().anyMatch(found -> "support@example.com".equals(found.getEmail())));
	}

	@Test
	@Order(11)
	void inboxOfATracker() throws Exception {
		GreenMail mailServer = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3") });
		mailServer.start();
		try {
			// two inboxes made at the system administrator's page; the tracker's form binds one
			for (String name : new String[] { "helpdesk", "sales" }) {
				mailServer.setUser(name + "@localhost", name, "secret");
				admin.get("sysadmin/configAnInbox.spr?action=Add");
				assertEquals(302, admin.post("sysadmin/configAnInbox.spr", form("inboxDto.name", name, "inboxDto.description", "Mails to " + name,
						"inboxDto.email", name + "@localhost", "inboxDto.protocol", "pop3", "inboxDto.server", "127.0.0.1:" + mailServer.getPop3().getPort(),
						"inboxDto.account", name, "inboxDto.passwd", "secret", "inboxDto.allowedEmails", "all_cb", "inboxDto.enabled", "true",
						"addOrSaveAction", "Save")).statusCode());
			}
			String helpdesk = found(Pattern.compile("<option value=\"(\\d+)\" >helpdesk</option>"), page("proj/tracker/editTracker.spr?tracker_id=" + trackerId).body());
			assertEquals(302, admin.post("proj/tracker/editTracker.spr?tracker_id=" + trackerId, form("type", "Requirement", "name", "Reqs", "keyName", "REQ",
					"description", "Requirements", "descriptionFormat", "W", "usingWorkflow", "true", "inboxId", helpdesk, "SUBMIT", "Save")).statusCode());
			String other = page("proj/tracker/newTracker.spr?proj_id=" + projectId + "&type=Task").body();
			assertTrue(other.contains(">sales</option>") && !other.contains(">helpdesk</option>"), other);

			// a new mail becomes an item, a reply to the item's mail its comment
			UserDto bond = (UserDto) admin().clone();
			bond.setEmail("bond@localhost");
			((UserDao) getBean("userDao")).update(bond);
			String sender = bond.getEmail();
			GreenMailUtil.sendTextEmail("helpdesk@localhost", sender, "Printer is offline", "Since this morning.", mailServer.getSmtp().getServerSetup());
			new BackgroundInboxTimerTask().doExecute(null);
			TrackerItemDto item = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId).stream()
					.filter(found -> "Printer is offline".equals(found.getName())).findFirst().orElseThrow();
			MimeMessage reply = GreenMailUtil.createTextEmail("helpdesk@localhost", sender, "Re: Printer is offline", "It prints again.",
					mailServer.getSmtp().getServerSetup());
			reply.setHeader("In-Reply-To", "<1.1@localhost>" + CodebeamerMimeMessage.getMailId(new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId())));
			GreenMailUtil.sendMimeMessage(reply);
			new BackgroundInboxTimerTask().doExecute(null);
			assertTrue(page("issue/" + item.getId()).body().contains("It prints again."));
		} finally {
			mailServer.stop();
		}
	}

	@Test
	@Order(9)
	void wordImport() throws Exception {
		// a Word document of two Heading 1 chapters and a Heading 2 section in the first, each with its text: three items,
		// the headings their names, the section within its chapter
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		for (String chapter : new String[] { "Alpha", "Beta" }) {
			docx.getMainDocumentPart().addStyledParagraphOfText("Heading1", chapter + " chapter");
			docx.getMainDocumentPart().addParagraphOfText("The text of " + chapter);
			if (chapter.equals("Alpha")) {
				docx.getMainDocumentPart().addStyledParagraphOfText("Heading2", "Alpha section");
				docx.getMainDocumentPart().addParagraphOfText("The text of the section");
			}
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		docx.save(bytes);
		HttpResponse<String> start = page("importIssue.spr?tracker_id=" + trackerId);
		String conversation = found(CONVERSATION, start.body());
		admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + conversation).header("X-File-Name", "chapters.docx")
				.header("X-File-Size", String.valueOf(bytes.size())).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())));
		HttpResponse<String> preview = event(start, form("fileFormat", "word", "uploadConversationId", conversation, "_eventId_next", "Next"));
		Matcher element = Pattern.compile("<li id=\"(\\d+)\"[^>]*><a>[^<]*(Alpha|Beta) (chapter|section)").matcher(preview.body());
		StringBuilder selected = new StringBuilder(form("_eventId_next", "Finish"));
		while (element.find()) {
			selected.append("&issues=").append(element.group(1));
		}
		assertEquals(3, selected.toString().split("issues=").length - 1, preview.body());

		HttpResponse<String> result = event(preview, selected.toString());
		assertTrue(result.body().contains("3 items were imported."), result.body());
		Map<String, TrackerItemDto> imported = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId).stream()
				.filter(item -> item.getName().matches(".*(Alpha|Beta) (chapter|section)")).collect(Collectors.toMap(TrackerItemDto::getName, item -> item));
		assertEquals(Set.of("Alpha chapter", "Alpha section", "Beta chapter"), imported.keySet());
		assertTrue(imported.get("Beta chapter").getDescription().contains("The text of Beta"), imported.get("Beta chapter").getDescription());
		assertEquals(imported.get("Alpha chapter").getId(), imported.get("Alpha section").getParent().getId());
	}

	@Test
	@Order(12)
	void wordImportOfALinkWithinTheDocument() throws Exception {
		// a chapter whose text links to a bookmark of the document: the link's target is that bookmark, once
		WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
		docx.getMainDocumentPart().addStyledParagraphOfText("Heading1", "Gamma chapter");
		docx.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:p xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
				+ "<w:hyperlink w:anchor=\"Delta\"><w:r><w:t>the next chapter</w:t></w:r></w:hyperlink></w:p>"));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		docx.save(bytes);
		HttpResponse<String> start = page("importIssue.spr?tracker_id=" + trackerId);
		String conversation = found(CONVERSATION, start.body());
		admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + conversation).header("X-File-Name", "link.docx")
				.header("X-File-Size", String.valueOf(bytes.size())).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(bytes.toByteArray())));
		HttpResponse<String> preview = event(start, form("fileFormat", "word", "uploadConversationId", conversation, "_eventId_next", "Next"));
		String element = found(Pattern.compile("<li id=\"(\\d+)\"[^>]*><a>[^<]*Gamma chapter"), preview.body());

		HttpResponse<String> result = event(preview, form("_eventId_next", "Finish", "issues", element));
		assertTrue(result.body().contains("1 items were imported."), result.body());
		TrackerItemDto imported = ((TrackerItemDao) getBean("trackerItemDao")).findByTracker(trackerId).stream()
				.filter(item -> item.getName().equals("Gamma chapter")).findFirst().orElseThrow();
		assertTrue(imported.getDescription().contains("[the next chapter|#Delta]"), imported.getDescription());
	}

	@Test
	@Order(10)
	@SuppressWarnings("unchecked")
	void reqifImport() throws Exception {
		// the ReqIF archive that the export made; once a file that is none
		HttpResponse<String> none = uploadReqIF("notes.txt", "no ReqIF".getBytes(StandardCharsets.UTF_8));
		assertTrue(none.statusCode() == 400 && none.body().contains("not a ReqIF file"), none.body());
		HttpResponse<String> uploaded = uploadReqIF("Imports.reqifz", exportedReqIF);
		assertEquals(200, uploaded.statusCode(), uploaded.body());
		Map<String, Object> upload = JSON.readValue(uploaded.body(), Map.class);
		Map<String, Object> config = (Map<String, Object>) upload.get("importConfig");
		Map<String, Object> specification = ((List<Map<String, Object>>) config.get("specifications")).get(0);
		assertEquals(2, ((List<?>) ((List<Map<String, Object>>) specification.get("items")).get(0).get("fields")).size(), uploaded.body());

		// its specification into a new tracker
		specification.put("target", Map.of("name", "Imported", "keyName", "IMPD", "type", Map.of("id", 5)));
		HttpResponse<String> imported = admin.json("POST", "ajax/project/" + projectId + "/upload/" + upload.get("uploadId") + "/importReqIF.spr",
				JSON.writeValueAsString(config));
		assertEquals(200, imported.statusCode(), imported.body());
		assertTrue(imported.body().contains("name=Imported") && imported.body().contains("\"imported\":3"), imported.body());
		assertEquals(Integer.valueOf(3), new JdbcTemplate((DataSource) getBean("dataSource")).queryForObject("SELECT COUNT(*) FROM task WHERE type_id <> ?"
				+ " AND summary IN ('First item', 'Second item', 'Third item')", Integer.class, trackerId));
	}

	private static HttpResponse<String> uploadReqIF(String name, byte[] content) throws Exception {
		String boundary = "----reqif";
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return admin.send(admin.request("ajax/project/" + projectId + "/uploadReqIF.spr").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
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

	/** puts the file into the upload conversation, as the import page does */
	private static void upload(String conversation, String name, String content) throws Exception {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		HttpResponse<String> uploaded = admin.send(admin.request("dndupload/uploadoctetstream.spr?conversationId=" + conversation).header("X-File-Name", name)
				.header("X-File-Size", String.valueOf(bytes.length)).header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(bytes)));
		assertTrue(uploaded.body().contains("success: true"), uploaded.body());
	}

	private static String unzip(byte[] zip, String entry) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry next; (next = in.getNextEntry()) != null; ) {
				if (next.getName().equals(entry)) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		throw new AssertionError(entry + " is not in the file");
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
