package com.oblavel.codebeamer.security.util;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * The SiteminderChallengeInterceptor implements the invisible SM challenge-response authentication
 * to be able to communicate with remote servers protected by CA SM.
 */
@DependsOn(CookieHandlerInterceptor.class)
public class SiteminderChallengeInterceptor implements ClientHttpRequestInterceptor {

	/**
	 * Creates a new instance with the remote server url and a CookieHandlerInterceptor to store
	 * the sm-challenge cookie.
	 */
	public SiteminderChallengeInterceptor(RemoteConnection server, CookieHandlerInterceptor cookieHandler) throws URISyntaxException {
		// The server value must parse as a URI. A null server throws NullPointerException.
		URI serverURI = new URI(server.getServer());

		HttpCookie smChallenge = new HttpCookie("SMCHALLENGE", "yes");
		// The cookie path is the server's base path, or "/" if it has none, so the cookie
		// accompanies every request below it.
		smChallenge.setPath(StringUtils.defaultIfBlank(serverURI.getPath(), "/"));
		// Version 0 makes it a plain name=value cookie.
		smChallenge.setVersion(0);

		// The cookie is stored only once, in the given handler's store. That handler must be the
		// one the same client uses, which the DependsOn declares.
		cookieHandler.getCookieManager().getCookieStore().add(serverURI, smChallenge);
	}

	/**
	 * Intercepts the REST client request
	 */
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		// Requests pass through unchanged; the challenge relies only on the cookie stored at
		// construction.
		return execution.execute(request, body);
	}

}
