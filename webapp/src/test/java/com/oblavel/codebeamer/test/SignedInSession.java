package com.oblavel.codebeamer.test;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Test code only: a browser session of {@link WebTestServer#signIn}, signed in behind the licence check (it keeps
 * the session cookie; redirects are not followed). Paths are relative to /cb/, e.g. "sysadmin/users.spr".
 */
public class SignedInSession {

	/**
	 * A browser-like agent is sent, so the application does not take these requests for a robot's.
	 */
	private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:115.0) Gecko/20100101 Firefox/115.0";

	private final URI base;
	/**
	 * The cookie manager keeps the session cookie across calls. HttpClient does not follow
	 * redirects by default, so redirects come back as responses.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	SignedInSession(URI base) {
		this.base = base;
	}

	/** a GET of the path (with its query string) */
	public HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return send(request(path).GET());
	}

	/** a GET of a download: the answer's bytes */
	public HttpResponse<byte[]> download(String path) throws IOException, InterruptedException {
		// This goes to the client directly, because send reads the body as a string.
		return client.send(request(path).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** a POST of a form (application/x-www-form-urlencoded, already encoded) */
	public HttpResponse<String> post(String path, String form) throws IOException, InterruptedException {
		return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)));
	}

	/** a call with a JSON body (null: none), as the REST API takes it */
	public HttpResponse<String> json(String method, String path, String body) throws IOException, InterruptedException {
		return send(request(path).header("Content-Type", "application/json; charset=UTF-8").header("Accept", "application/json")
				.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8) : HttpRequest.BodyPublishers.noBody()));
	}

	/**
	 * @return a request of this session to the path, to be completed and given to {@link #send}; it names a browser as
	 *         its agent (the application takes other agents for robots, e.g. the document view refuses them)
	 */
	public HttpRequest.Builder request(String path) {
		// The path is resolved against the base, e.g. base .../cb/ with "sysadmin/users.spr". A
		// leading '/' would drop /cb.
		return HttpRequest.newBuilder(base.resolve(path)).header("User-Agent", BROWSER);
	}

	public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
