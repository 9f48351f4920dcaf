package com.oblavel.codebeamer.excelimport;

import static org.assertj.core.api.Assertions.assertThat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/** With no free slot, ExportCallCounterAspect turns the call away before the import runs. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "rest.import.maxRequests=0")
class ParallelRequestLimitTest {

	@LocalServerPort
	private int port;

	@Value("${rest.import.jwt.secret}")
	private String secret;

	@Value("${rest.import.jwt.issuer}")
	private String issuer;

	@Test
	void callBeyondTheLimitGets429() throws Exception {
		// maxRequests=0 leaves no free slot, so even this single call gets 429, with the current
		// and max counts in the body.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/import-test-run-excel"))
				.header("importId", "limit")
				.header("Authorization", "Bearer " + JWT.create().withIssuer(issuer).sign(Algorithm.HMAC256(secret)))
				.POST(HttpRequest.BodyPublishers.ofByteArray(TestFiles.testRunXlsx(TestFiles.TEST_RUN_COLUMNS)))
				.build();

		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

		assertThat(response.statusCode()).isEqualTo(429);
		assertThat(response.body()).isEqualTo("Exceeded max calls, current: 0, max: 0");
	}
}
