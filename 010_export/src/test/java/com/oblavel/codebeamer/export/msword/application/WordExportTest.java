package com.oblavel.codebeamer.export.msword.application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.oblavel.codebeamer.export.api.loader.CbExportCallbackUrls;
import com.oblavel.codebeamer.export.api.loader.CbExportDataLoaderException;
import com.oblavel.codebeamer.export.api.loader.ExportOptions;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.msword.application.context.VelocityContextDi;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the Word export on a small template built here, with every callback URL served by a local
 * HTTP server.
 */
class WordExportTest {

	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	/**
	 * Both items belong to tracker 77; their modifiedAt values come out in the first test as
	 * "05-03-2024 14:07" and "01-04-2024 09:30".
	 */
	private static final String ITEMS = "["
			+ "{\"uri\":\"/item/1001\",\"name\":\"Login page\",\"tracker\":{\"uri\":\"/tracker/77\"},\"status\":{\"name\":\"New\"},"
			+ "\"description\":\"Sign in\",\"modifiedAt\":\"2024-03-05T14:07:00Z\"},"
			+ "{\"uri\":\"/item/1002\",\"name\":\"Password reset\",\"tracker\":{\"uri\":\"/tracker/77\"},\"status\":{\"name\":\"Accepted\"},"
			+ "\"description\":\"Reset link\",\"modifiedAt\":\"2024-04-01T09:30:00Z\"}]";

	@TempDir
	Path dir;

	private HttpServer server;
	/**
	 * Keyed by path only: getPath drops the query, so ".../associations?inout=true" and
	 * ".../outline?paragraph=true&flat=true" match these keys.
	 */
	private final Map<String, String> answers = new ConcurrentHashMap<>();
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final AtomicReference<byte[]> uploaded = new AtomicReference<>();
	/**
	 * Counted down on upload, because the REST app uploads after it has already answered.
	 */
	private final CountDownLatch uploadDone = new CountDownLatch(1);

	@BeforeEach
	void startCallbackServer() throws IOException {
		answers.put("/cb/rest/export/items/summary", "{\"items\":[{\"id\":1001},{\"id\":1002}]}");
		answers.put("/cb/rest/export/tracker/schema", "{\"title\":\"Requirement\",\"properties\":{\"name\":{\"type\":\"string\"}}}");
		answers.put("/cb/rest/project/3", "{\"uri\":\"/project/3\",\"name\":\"Web Shop\"}");
		answers.put("/cb/rest/tracker/77", "{\"uri\":\"/tracker/77\",\"name\":\"Requirements\",\"keyName\":\"REQ\"}");
		answers.put("/cb/rest/export/items", ITEMS);
		answers.put("/cb/rest/tracker/77/outline", "[{\"id\":1001,\"chapter\":\"1\"},{\"id\":1002,\"chapter\":\"1.1\"}]");
		// Item 1001 has two downstream references and 1002 none, giving counts 2 and 0; the one
		// association links both items, so each shows 1.
		answers.put("/cb/rest/export/items/references/downstream", "{\"1001\":[{\"uri\":\"/item/2001\"},{\"uri\":\"/item/2002\"}]}");
		answers.put("/cb/rest/export/items/references/upstream", "{}");
		answers.put("/cb/rest/export/items/associations", "[{\"from\":{\"uri\":\"/item/1001\"},\"to\":{\"uri\":\"/item/1002\"}}]");
		answers.put("/cb/rest/export/items/history", "{}");
		answers.put("/cb/rest/export/items/reviewstat", "{}");
		answers.put("/cb/rest/export/items/wiki2mhtml", "{}");

		// Port 0 takes a free port; request() reads the real one back from the server.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			calls.add(exchange.getRequestMethod() + " " + path);
			if (path.equals("/cb/uploadRenderedExportDocx.spr")) {
				uploaded.set(body);
				exchange.sendResponseHeaders(200, -1);
				uploadDone.countDown();
			} else if (answers.containsKey(path)) {
				byte[] answer = answers.get(path).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
			} else {
				// Any path without an answer gets 500, which is how removing an answer makes that
				// callback fail.
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopCallbackServer() {
		server.stop(0);
	}

	@Test
	void exportFillsTemplateWritesDocumentAndUploadsIt() throws Exception {
		ExportRequest request = request(false, Arrays.asList("1", "1.1"));

		WordExportAppMain.main(new String[] { requestFile(request) });

		File result = new File(request.getExportFilePath());
		String xml = documentXml(result);
		// Order: tracker name, project name, author, then per item name, tracker key, status,
		// date, url, downstream count, association count. The url shows the name because of the
		// itemUrl macro in mergefields.vm.
		assertEquals("Requirements|Web Shop|Jane Doe|Login page|REQ|New|05-03-2024 14:07|Login page|2|1|Password reset|REQ|Accepted|01-04-2024 09:30|Password reset|0|1",
				String.join("|", fieldValues(xml)));
		// the loop copies are renamed per item, headings follow the outline (chapter 1 and 1.1)
		assertTrue(xml.contains("MERGEFIELD  item.name.0 ") && xml.contains("MERGEFIELD  item.name.1 "));
		assertTrue(xml.indexOf("w:val=\"Heading3\"") < xml.indexOf("w:val=\"Heading4\""));
		// internal links: the link of each item jumps to the bookmark at the item's name
		assertTrue(xml.contains("w:name=\"[ISSUE:1002]\"") && xml.contains("w:anchor=\"[ISSUE:1002]\""));
		// The uploaded bytes must be exactly the file written to the export path.
		assertArrayEquals(Files.readAllBytes(result.toPath()), uploaded.get());
	}

	@Test
	void callbackAnsweringAnErrorStopsTheExport() throws Exception {
		// This callback now answers 500.
		answers.remove("/cb/rest/export/items/references/downstream");
		ExportRequest request = request(false, Arrays.asList("1", "1.1"));

		CbExportDataLoaderException error = assertThrows(CbExportDataLoaderException.class,
				() -> WordExportAppMain.main(new String[] { requestFile(request) }));

		assertTrue(error.getMessage().endsWith("/cb/rest/export/items/references/downstream"), error.getMessage());
		// A failed loader leaves neither an output file nor an upload.
		assertFalse(new File(request.getExportFilePath()).exists());
		assertNull(uploaded.get());
	}

	@Test
	void multiTrackerExportTakesChaptersFromTheRequest() throws Exception {
		// Multi-tracker requests carry no tracker id, and their chapters come from this list.
		ExportRequest request = request(true, Arrays.asList("3.1", "4"));

		WordExportAppMain.main(new String[] { requestFile(request) });

		String xml = documentXml(new File(request.getExportFilePath()));
		// chapter 3.1 is level 1, chapter 4 level 0; no summary, outline or relation callbacks
		assertTrue(xml.indexOf("w:val=\"Heading4\"") < xml.indexOf("w:val=\"Heading3\""));
		assertTrue(fieldValues(xml).containsAll(Arrays.asList("Login page", "Password reset")));
		assertFalse(calls.stream().anyMatch(call -> call.contains("summary") || call.contains("outline") || call.contains("references")), calls.toString());
	}

	@Test
	void asyncExportServiceOfTheRestStartHandsTheDocumentToItsCallbackOnAnotherThread() throws Exception {
		ExportRequest request = request(false, Arrays.asList("1", "1.1"));
		VelocityContextDi.setVelocityLibPath(request.getVelocityLibPath());
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Thread> callbackThread = new AtomicReference<>();
		AtomicReference<byte[]> document = new AtomicReference<>();

		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.oblavel.codebeamer.export.msword.application.context")) {
			DefaultExportService asyncExportService = ctx.getBean("asyncExportService", DefaultExportService.class);
			asyncExportService.exportAsync(request, (InputStream stream, ExportRequest exportRequest) -> {
				callbackThread.set(Thread.currentThread());
				document.set(readAll(stream));
				done.countDown();
			});
			// Waiting inside the try keeps the context open until the callback has run.
			assertTrue(done.await(60, TimeUnit.SECONDS));
		}

		// The callback must run on a thread other than the caller's.
		assertNotEquals(Thread.currentThread(), callbackThread.get());
		assertArrayEquals(Files.readAllBytes(Path.of(request.getExportFilePath())), document.get());
	}

	@Test
	void restStartServesTheExportOnItsPortAndUploadsTheDocument() throws Exception {
		ExportRequest request = request(false, Arrays.asList("1", "1.1"));
		Thread restApp = new Thread(() -> {
			try {
				WordExportRestApp.main(new String[] { request.getVelocityLibPath() });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// As a daemon the app thread does not keep the test JVM alive after the tests.
		restApp.setDaemon(true);
		restApp.start();
		HttpClient client = HttpClient.newHttpClient();
		// The REST app uses port 8081; its /test endpoint is polled up to 300 times every 100 ms,
		// about 30 s.
		URI export = URI.create("http://localhost:8081/cb-word-export/export");
		for (int i = 0; i < 300 && !answersTest(client, export); i++) {
			Thread.sleep(100);
		}

		HttpResponse<String> response = client.send(HttpRequest.newBuilder(export).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(request))).build(), HttpResponse.BodyHandlers.ofString());

		assertEquals(200, response.statusCode());
		// The upload follows the 200 response, so the test waits on the latch before reading it.
		assertTrue(uploadDone.await(60, TimeUnit.SECONDS));
		assertTrue(String.join("|", fieldValues(documentXml(new File(request.getExportFilePath())))).startsWith("Requirements|Web Shop|Jane Doe|Login page|REQ|New"));
		assertArrayEquals(Files.readAllBytes(Path.of(request.getExportFilePath())), uploaded.get());
	}

	private static boolean answersTest(HttpClient client, URI export) {
		try {
			// Any I/O error or interrupt counts as "not up yet".
			return client.send(HttpRequest.newBuilder(URI.create(export + "/test")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}

	private ExportRequest request(boolean multiTracker, List<String> outline) throws Exception {
		Path vmDir = Files.createDirectories(dir.resolve("vm"));
		// defaultMacro prints $defaultValue, or nothing if it is unset, and itemUrl prints the
		// item's name.
		Files.writeString(vmDir.resolve("mergefields.vm"), "#macro(defaultMacro $failed)$!defaultValue#end\n#macro(itemUrl)$leaf.name#end\n");
		String cb = "http://localhost:" + server.getAddress().getPort() + "/cb";
		String rest = cb + "/rest/export/items";
		// The URLs are positional, so their order must follow the constructor.
		CbExportCallbackUrls urls = new CbExportCallbackUrls(rest, rest + "/descriptions", rest + "/comments", rest + "/comments/content",
				rest + "/references/downstream", rest + "/references/upstream", rest + "/associations?inout=true", rest + "/history",
				rest + "/reviewstat", cb + "/rest/export/testruns/testcases", cb + "/rest/export/testruns/testcaseruns",
				cb + "/rest/export/testruns/stats", cb + "/rest/project/3", cb + "/rest/tracker/77", cb + "/rest/export/tracker/schema",
				cb + "/rest/tracker/77/outline?paragraph=true&flat=true", rest + "/summary", cb + "/uploadRenderedExportDocx.spr?project_id=3",
				rest + "/wiki2mhtml");
		// Ids 1001 and 1002 match ITEMS; the tracker id is null in multi-tracker mode.
		return new ExportRequest(template().toString(), vmDir.toString(), dir.resolve("out.docx").toString(), 3,
				multiTracker ? null : 77, multiTracker, null, null, Arrays.asList(1001, 1002), outline, Collections.emptyList(),
				"Jane Doe", cb, urls, new ExportOptions(false, false, false, false, false));
	}

	/**
	 * Title with the tracker, a line of metadata, then a loop over the items (bookmark "loop_item")
	 * of a heading with the name, the tracker key, status and date, and the link and counts.
	 */
	private Path template() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		List<Object> body = pkg.getMainDocumentPart().getContent();
		body.add(p("", text("Export of ") + field("tracker.name")));
		body.add(p("", text("Project ") + field("project.name") + text(" by ") + field("author")));
		// The "loop_item" bookmark runs from this heading to the bookmarkEnd in the last
		// paragraph, marking the block repeated per item.
		body.add(p("<w:pPr><w:pStyle w:val=\"Heading2\"/></w:pPr><w:bookmarkStart w:id=\"1\" w:name=\"loop_item\"/>", field("item.name")));
		body.add(p("", field("item.tracker.keyName") + text(" ") + field("item.status") + text(" since ") + field("item.modifiedAt")));
		body.add(p("", field("item.url") + text(" downstream ") + field("item.downstreamCount")
				+ text(" associations ") + field("item.assocCount") + "<w:bookmarkEnd w:id=\"1\"/>"));
		Path template = dir.resolve("template.docx");
		pkg.save(template.toFile());
		return template;
	}

	private static Object p(String head, String content) throws Exception {
		// Declaring the namespace on the fragment lets unmarshalString parse the w: prefixes.
		return XmlUtils.unmarshalString("<w:p xmlns:w=\"" + W + "\">" + head + content + "</w:p>");
	}

	private static String text(String text) {
		return "<w:r><w:t xml:space=\"preserve\">" + text + "</w:t></w:r>";
	}

	private static String field(String name) {
		// The two spaces after MERGEFIELD are what the first test's "MERGEFIELD  item.name.0 "
		// check relies on.
		return "<w:fldSimple w:instr=\" MERGEFIELD  " + name + " \"><w:r><w:t>" + name + "</w:t></w:r></w:fldSimple>";
	}

	private String requestFile(ExportRequest request) throws IOException {
		Path file = dir.resolve("request.json");
		Files.writeString(file, new Gson().toJson(request));
		return file.toString();
	}

	private static String documentXml(File docx) throws IOException {
		assertTrue(docx.exists(), docx + " was not written");
		try (ZipFile zip = new ZipFile(docx)) {
			assertNotNull(zip.getEntry("word/document.xml"));
			return new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The texts shown for the fields: the w:t runs after each field's "separate" mark (merged
	 * values), or inside hyperlinks.
	 */
	private static List<String> fieldValues(String xml) {
		List<String> values = new java.util.ArrayList<>();
		// Group 1 is the first run after a field's separate mark, with optional run properties;
		// group 2 is the first text in a hyperlink. DOTALL lets ".*?" cross lines.
		Matcher m = Pattern.compile("w:fldCharType=\"separate\"/>\\s*</w:r>\\s*(?:<w:r>\\s*(?:<w:rPr>.*?</w:rPr>\\s*)?<w:t[^>]*>([^<]*)</w:t>"
				+ "|<w:hyperlink[^>]*>.*?<w:t[^>]*>([^<]*)</w:t>)", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			// Only one of the two groups matches on each find.
			values.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return values;
	}

	private static byte[] readAll(InputStream stream) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			stream.transferTo(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
