package com.oblavel.codebeamer.excelimport;

import static org.assertj.core.api.Assertions.assertThat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** Both endpoints over HTTP, through the security filter chain, as Application wires them. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImportEndpointsTest {

	@LocalServerPort
	private int port;

	@Value("${rest.import.jwt.secret}")
	private String secret;

	@Value("${rest.import.jwt.issuer}")
	private String issuer;

	@Test
	void issueImportAnswersZipWithResultJsonAndImage() throws Exception {
		// The issue import takes a request zip holding the xlsx and answers with a zip of
		// import_result.json and the sheet's picture.
		HttpResponse<byte[]> response = post("/import-excel", TestFiles.requestZip(TestFiles.issueXlsx()), token(secret), Map.of());

		assertThat(response.statusCode()).isEqualTo(200);
		Map<String, String> entries = unzip(response.body());
		// Exactly two entries: the JSON and the one PNG taken from the sheet.
		assertThat(entries.keySet()).hasSize(2).contains("import_result.json").anyMatch(name -> name.endsWith(".png"));
		String json = entries.get("import_result.json");
		String image = entries.keySet().stream().filter(name -> name.endsWith(".png")).findFirst().get();
		// Counts keep their size: 42 stays an Integer, while 3000000000 passes Integer.MAX_VALUE
		// (2147483647) and becomes a Long. The picture is referenced by its entry name as
		// [!name!].
		assertThat(json).contains("\"partName\":\"Items\"", "\"value\":\"Login fails\"", "\"value\":\"Logo blurry\"",
				"{\"className\":\"java.lang.Integer\",\"value\":42}", "{\"className\":\"java.lang.Long\",\"value\":3000000000}", "[!" + image + "!]");
	}

	@Test
	void testRunWithInlineStringsKeepsItsTextsAndWholeNumbersPastTheIntRange() throws Exception {
		// Inline strings, as SXSSF writes them, must still be read as text, and 3000000000 must
		// come out whole, not as 3.0E9.
		HttpResponse<byte[]> response = post("/import-test-run-excel", TestFiles.inlineStringTestRunXlsx(), token(secret), Map.of());

		assertThat(response.statusCode()).isEqualTo(200);
		assertThat(new String(response.body(), StandardCharsets.UTF_8)).contains("<testRunId>42</testRunId>", "<testCaseRunId>7</testCaseRunId>",
				"<headerValue>ACTUAL RESULT</headerValue><value>3000000000</value>", "<conclusion>Login mostly works</conclusion>");
	}

	@Test
	void testRunImportAnswersXml() throws Exception {
		HttpResponse<byte[]> response = post("/import-test-run-excel", TestFiles.testRunXlsx(TestFiles.TEST_RUN_COLUMNS), token(secret), Map.of());

		assertThat(response.statusCode()).isEqualTo(200);
		String xml = new String(response.body(), StandardCharsets.UTF_8);
		// The run id "TR-42" gives testRunId 42, and the running time written as '00:02 is
		// expected without its leading apostrophe.
		assertThat(xml).contains("<testRunId>42</testRunId>", "<testCaseRunId>7</testCaseRunId>",
				"<conclusion>Login mostly works</conclusion>", "<value>00:02</value>");
		// the merged TEST CASE cell gives its value to the second step as well
		assertThat(xml.split("<headerValue>TEST CASE</headerValue><value>Login</value>", -1)).hasSize(3);
	}

	@Test
	void missingOrWrongTokenIsForbidden() throws Exception {
		byte[] body = TestFiles.testRunXlsx(TestFiles.TEST_RUN_COLUMNS);

		assertThat(post("/import-test-run-excel", body, null, Map.of()).statusCode()).isEqualTo(403);
		assertThat(post("/import-test-run-excel", body, token("another-secret"), Map.of()).statusCode()).isEqualTo(403);
		assertThat(post("/import-excel", body, "Bearer " + JWT.create().withIssuer("someone-else").sign(Algorithm.HMAC256(secret)), Map.of()).statusCode()).isEqualTo(403);
	}

	@Test
	void rejectedInputsAnswer500WithTheReason() throws Exception {
		HttpResponse<byte[]> xls = post("/import-excel", TestFiles.requestZip(TestFiles.xls()), token(secret), Map.of());
		assertThat(xls.statusCode()).isEqualTo(500);
		// An .xls (HSSF) workbook is rejected, and the 500 body is the reason alone.
		assertThat(new String(xls.body())).isEqualTo("Excel file was not an XLSX (OOXML) file format");

		// header, blank, column names and the three rows of run 7: five non-empty rows
		byte[] testRun = TestFiles.testRunXlsx(TestFiles.TEST_RUN_COLUMNS);
		assertThat(post("/import-test-run-excel", testRun, token(secret), Map.of("maxRows", "5")).statusCode()).isEqualTo(200);
		// 5 is the exact count of non-empty rows, so 4 is the first limit that fails.
		HttpResponse<byte[]> tooManyRows = post("/import-test-run-excel", testRun, token(secret), Map.of("maxRows", "4"));
		assertThat(tooManyRows.statusCode()).isEqualTo(500);
		assertThat(new String(tooManyRows.body())).isEqualTo("Worksheet has too many rows, max is 4");

		// Renaming column 7 (RUNNING TIME) to DURATION leaves that standard header missing; the
		// clone leaves the shared array as it was.
		String[] withoutRunningTime = TestFiles.TEST_RUN_COLUMNS.clone();
		withoutRunningTime[7] = "DURATION";
		HttpResponse<byte[]> missingColumn = post("/import-test-run-excel", TestFiles.testRunXlsx(withoutRunningTime), token(secret), Map.of());
		assertThat(missingColumn.statusCode()).isEqualTo(500);
		assertThat(new String(missingColumn.body())).isEqualTo("Missing standard header: RUNNING TIME");
	}

	/**
	 * Bearer token with the configured issuer, signed with HMAC256; the configured secret gives a
	 * valid token.
	 */
	private String token(String signingSecret) {
		return "Bearer " + JWT.create().withIssuer(issuer).sign(Algorithm.HMAC256(signingSecret));
	}

	private HttpResponse<byte[]> post(String path, byte[] body, String authorization, Map<String, String> headers) throws Exception {
		// A fresh importId for every call, taken from nanoTime.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
				.header("importId", "test-" + System.nanoTime())
				.POST(HttpRequest.BodyPublishers.ofByteArray(body));
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		headers.forEach(request::header);
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Each entry is read whole as UTF-8 text; a later entry of the same name replaces an
			// earlier one.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}
}
