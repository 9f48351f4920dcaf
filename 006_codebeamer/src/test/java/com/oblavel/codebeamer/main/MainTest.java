package com.oblavel.codebeamer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the loader through Main.run against a local server that asks for basic authentication and
 * answers the schema, create, edit, update and attachment calls.
 */
class MainTest {

	private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("bond:secret".getBytes(StandardCharsets.UTF_8));
	private static final String SCHEMA = "{\"type\":{\"properties\":{\"summary\":{\"type\":\"string\"},"
			+ "\"description\":{\"type\":\"string\"},\"priority\":{\"type\":\"object\"}}},"
			+ "\"item\":{\"tracker\":\"/tracker/2\",\"summary\":\"--\",\"description\":\"default\",\"priority\":{\"name\":\"Normal\"}}}";

	private final ObjectMapper mapper = new ObjectMapper();
	/** "METHOD path" of each authenticated request, and its body. */
	private final List<String> calls = new ArrayList<>();
	private final List<String> bodies = new ArrayList<>();
	private final List<String> types = new ArrayList<>();
	private final StringWriter log = new StringWriter();
	private WriterAppender appender;
	private HttpServer server;

	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/cb/rest/", this::answer);
		server.start();
		appender = new WriterAppender(new PatternLayout("%p %m%n"), log);
		Logger.getLogger(Main.class).addAppender(appender);
	}

	@AfterEach
	void stop() {
		Logger.getLogger(Main.class).removeAppender(appender);
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
			send(ex, 401, "");
			return;
		}
		String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring("/cb/rest".length());
		calls.add(call);
		bodies.add(body);
		types.add(ex.getRequestHeaders().getFirst("Content-Type"));
		switch (call) {
		case "GET /project/1/tracker/2/newItem":
			send(ex, 200, SCHEMA);
			break;
		case "GET /item/7/edit":
			send(ex, 200, "{\"item\":{\"uri\":\"/item/7\",\"summary\":\"old\",\"description\":\"kept\"}}");
			break;
		case "POST /item":
			if (body.contains("refuse")) {
				send(ex, 500, "{\"message\":\"refused\"}");
			} else {
				send(ex, 201, "{\"uri\":\"/item/" + (100 + calls.size()) + "\"}");
			}
			break;
		case "GET /item/9/edit":
			send(ex, 200, "{\"item\":{\"uri\":\"/item/9\",\"summary\":\"old\"}}");
			break;
		case "PUT /item":
			if (body.contains("/item/9")) {
				send(ex, 204, "");
			} else {
				send(ex, 200, body);
			}
			break;
		default:
			if (call.matches("POST /item/\\d+/attachment")) {
				send(ex, 201, "");
			} else {
				send(ex, 404, "{\"message\":\"not found\"}");
			}
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private String[] args(String project, Path csv) {
		return new String[] { "-e", "http://localhost:" + server.getAddress().getPort() + "/cb", "-pr", project, "-tr", "2",
				"-u", "bond", "-p", "secret", "--fielname", csv.toString() };
	}

	private Map<?, ?> json(int call) throws Exception {
		return mapper.readValue(bodies.get(call), Map.class);
	}

	@Test
	void loadsCsvCreatingAndUpdatingItemsWithAttachments() throws Exception {
		Path note = Files.writeString(dir.resolve("note.txt"), "attached text");
		Path csv = Files.writeString(dir.resolve("items.csv"), "id,summary,description,priority,attachment\n"
				+ ",First,,High," + note + "\n"
				+ "7,Renamed,,,," + "\n"
				+ ",,Third,,\n");

		new Main().run(args("1", csv));

		assertEquals(List.of("GET /project/1/tracker/2/newItem", "POST /item", "POST /item/102/attachment",
				"GET /item/7/edit", "PUT /item", "POST /item"), calls);
		// Row 1: string cells fill the schema, an empty cell keeps its value, an "object" field is not taken.
		assertEquals(Map.of("tracker", "/tracker/2", "summary", "First", "description", "default", "priority", Map.of("name", "Normal")), json(1));
		assertTrue(bodies.get(2).contains("filename=\"note.txt\"") && bodies.get(2).contains("attached text"));
		// Row 2 updates the stored item, row 3 starts again from the schema, not from row 1.
		assertEquals(Map.of("uri", "/item/7", "summary", "Renamed", "description", "kept"), json(4));
		assertEquals(Map.of("tracker", "/tracker/2", "summary", "--", "description", "Third", "priority", Map.of("name", "Normal")), json(5));
		assertTrue(log.toString().contains("Items are created."));
	}

	@Test
	void refusedRowIsLoggedAndNextRowStillGoes() throws Exception {
		Path csv = Files.writeString(dir.resolve("items.csv"), "summary,attachment\nrefuse," + dir.resolve("none.txt") + "\nSecond,\n");

		new Main().run(args("1", csv));

		assertEquals(List.of("GET /project/1/tracker/2/newItem", "POST /item", "POST /item"), calls);
		assertTrue(log.toString().contains("ERROR Error occurred at 1. item."), log.toString());
		assertTrue(log.toString().contains("http status: 500"), log.toString());
		assertEquals("Second", json(2).get("summary"));
		assertTrue(log.toString().contains("Items are created."));
	}

	@Test
	void nonAsciiTextGoesOutInUtf8() throws Exception {
		Path note = Files.writeString(dir.resolve("melléklet.txt"), "text");
		Path csv = Files.writeString(dir.resolve("items.csv"), "summary,attachment\nKód – ő ű," + note + "\n");

		new Main().run(args("1", csv));

		assertEquals("application/json; charset=UTF-8", types.get(1));
		assertEquals("Kód – ő ű", json(1).get("summary"));
		assertTrue(bodies.get(2).contains("filename=\"melléklet.txt\""), bodies.get(2));
	}

	@Test
	void unknownIdIsLoggedAndNextRowStillGoes() throws Exception {
		Path csv = Files.writeString(dir.resolve("items.csv"), "id,summary\n8,Gone\n,Next\n");

		new Main().run(args("1", csv));

		assertEquals(List.of("GET /project/1/tracker/2/newItem", "GET /item/8/edit", "POST /item"), calls);
		assertTrue(log.toString().contains("ERROR Error occurred at 1. item.") && log.toString().contains("http status: 404"), log.toString());
		assertTrue(log.toString().contains("Items are created."));
	}

	@Test
	void updateAnsweredWithoutBodyStillUploadsTheAttachment() throws Exception {
		Path note = Files.writeString(dir.resolve("note.txt"), "attached text");
		Path csv = Files.writeString(dir.resolve("items.csv"), "id,summary,attachment\n9,Renamed," + note + "\n");

		new Main().run(args("1", csv));

		assertEquals(List.of("GET /project/1/tracker/2/newItem", "GET /item/9/edit", "PUT /item", "POST /item/9/attachment"), calls);
		assertFalse(log.toString().contains("ERROR"), log.toString());
	}

	@Test
	void refusedSchemaStopsBeforeAnyRow() throws Exception {
		Path csv = Files.writeString(dir.resolve("items.csv"), "summary\nFirst\n");

		new Main().run(args("9", csv));

		assertEquals(List.of("GET /project/9/tracker/2/newItem"), calls);
		assertTrue(log.toString().contains("download item schema, http status: 404"), log.toString());
		assertFalse(log.toString().contains("Items are created."));
	}

	@Test
	void missingOptionPrintsHelp() throws Exception {
		String[] args = args("1", dir.resolve("items.csv"));
		String[] withoutFile = java.util.Arrays.copyOf(args, args.length - 2);
		PrintStream out = System.out;
		ByteArrayOutputStream help = new ByteArrayOutputStream();
		System.setOut(new PrintStream(help, true, StandardCharsets.UTF_8));
		try {
			new Main().run(withoutFile);
		} finally {
			System.setOut(out);
		}

		assertTrue(log.toString().contains("ERROR Option <f (fielname)> is missing!"), log.toString());
		assertTrue(help.toString(StandardCharsets.UTF_8).contains("-f,--fielname <arg>"));
		assertEquals(List.of(), calls);
	}
}
