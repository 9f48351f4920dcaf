package com.oblavel.codebeamer.security.openIdConnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTParser;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.AuthenticationRequiredException;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.security.auth.login.AccountLockedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mitre.openid.connect.client.service.impl.StaticServerConfigurationService;
import org.mitre.openid.connect.client.service.impl.StaticSingleIssuerService;
import org.mitre.openid.connect.config.ServerConfiguration;
import org.mitre.openid.connect.model.OIDCAuthenticationToken;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * OIDCRealm against an in-process HTTP server that answers as the provider's user info endpoint.
 */
class OIDCRealmTest {

	private HttpServer provider;
	/**
	 * Fields are new for each test, as JUnit makes an instance per test method, so setting an end
	 * session endpoint does not carry over.
	 */
	private ServerConfiguration server = new ServerConfiguration();
	private OIDCRealm realm = new OIDCRealm();

	@BeforeEach
	void startProvider() throws Exception {
		// the user info endpoint of a provider that accepts only the access token "abc", of user bond
		provider = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		provider.createContext("/userinfo", exchange -> {
			byte[] body = "{\"sub\":\"u1\",\"preferred_username\":\"bond\"}".getBytes(StandardCharsets.UTF_8);
			boolean accepted = "Bearer abc".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// -1 sends the 401 without a body; for 200 the length becomes the Content-Length.
			exchange.sendResponseHeaders(accepted ? 200 : 401, accepted ? body.length : -1);
			if (accepted) {
				exchange.getResponseBody().write(body);
			}
			// The exchange has to be closed, or the client keeps waiting for the rest of the
			// response.
			exchange.close();
		});
		provider.start();

		// The server was bound to port 0, so the issuer is built from the port it actually got.
		String issuer = "http://localhost:" + provider.getAddress().getPort() + "/";
		server.setIssuer(issuer);
		server.setUserInfoUri(issuer + "userinfo");
		StaticSingleIssuerService issuerService = new StaticSingleIssuerService();
		issuerService.setIssuer(issuer);
		StaticServerConfigurationService serverService = new StaticServerConfigurationService();
		// The realm finds the configuration by the issuer string, so this key must equal it
		// exactly, trailing slash included.
		serverService.setServers(Collections.singletonMap(issuer, server));
		realm.setIssuerService(issuerService);
		realm.setServerConfigurationService(serverService);

		UserDto bond = new UserDto();
		bond.setName("bond");
		// Deactivated, so an accepted token ends in AccountLockedException instead of a login.
		bond.setActivated(false);
		// Any other method, or any other name, gives null.
		realm.setUserDao((UserDao) Proxy.newProxyInstance(UserDao.class.getClassLoader(), new Class<?>[] { UserDao.class },
				(proxy, method, args) -> "findByName".equals(method.getName()) && "bond".equals(args[0]) ? bond : null));
	}

	@AfterEach
	void stopProvider() {
		provider.stop(0);
	}

	private static MockHttpServletRequest bearer(String token) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Authorization", "Bearer " + token);
		return request;
	}

	@Test
	void bearerTokenIsCheckedAtTheProvider() {
		// accepted: the token's user is found, but is deactivated
		AccountLockedException locked = assertThrows(AccountLockedException.class, () -> realm.authenticate(bearer("abc")));
		assertEquals("login.error.account.disabled", locked.getMessage());

		AuthenticationRequiredException refused = assertThrows(AuthenticationRequiredException.class, () -> realm.authenticate(bearer("xyz")));
		// The refusal's challenge names the bearer token error invalid_token.
		assertTrue(refused.getAuthentication().contains("error=\"invalid_token\""), refused.getAuthentication());
	}

	@Test
	void logoutEndsTheProviderSessionOnlyWhereItHasAnEndpoint() throws Exception {
		// The access token is "abc", the one the provider accepts; the ID token is given as it
		// stands.
		OIDCAuthenticationToken token = new OIDCAuthenticationToken("u1", server.getIssuer(), null, Collections.emptyList(),
				JWTParser.parse("eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1MSJ9."), "abc", null);
		// Without an end session endpoint there is nowhere to send the user, so the result is
		// null.
		assertNull(realm.revokeAuthentication(token));

		server.setEndSessionEndpoint(server.getIssuer() + "logout");
		// The ID token goes unchanged into id_token_hint.
		assertEquals(server.getIssuer() + "logout?id_token_hint=eyJhbGciOiJub25lIn0.eyJzdWIiOiJ1MSJ9.", realm.revokeAuthentication(token).toString());
	}
}
