package com.oblavel.codebeamer.security.openIdConnect;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.mitre.openid.connect.client.OIDCAuthenticationFilter;
import org.mitre.openid.connect.client.UserInfoFetcher;
import org.mitre.openid.connect.client.model.IssuerServiceResponse;
import org.mitre.openid.connect.config.ServerConfiguration;
import org.mitre.openid.connect.model.OIDCAuthenticationToken;
import org.mitre.openid.connect.model.PendingOIDCAuthenticationToken;
import org.mitre.openid.connect.model.UserInfo;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.provider.authentication.BearerTokenExtractor;

/**
 * Runs the OpenID Connect login against the provider that the inherited filter settings name
 * (issuer, server and client configuration, authentication manager), checks bearer access tokens
 * at that provider, and tells where the provider's session ends.
 */
public class OIDCAuthenticationFlowManager extends OIDCAuthenticationFilter {

	/**
	 * Session attribute holding the token of a user logged in through OpenID Connect.
	 */
	public static final String OIDC_AUTH_TOKEN = OIDCAuthenticationFlowManager.class.getName() + ".authToken";

	private final BearerTokenExtractor bearerTokenExtractor = new BearerTokenExtractor();

	private final UserInfoFetcher userInfoFetcher = new UserInfoFetcher();

	/**
	 * One step of the login: a request without an authorization code is redirected to the
	 * provider's authorization endpoint and gives null; the provider's callback with the code gives
	 * the authenticated token; an error sent back by the provider is thrown as
	 * {@link org.mitre.openid.connect.client.AuthorizationEndpointException}.
	 */
	@Override
	public OIDCAuthenticationToken attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException, ServletException {
		// The cast holds for a completed login. The redirect step gives null, which casts to null.
		return (OIDCAuthenticationToken) super.attemptAuthentication(request, response);
	}

	/**
	 * @return the bearer access token sent with the request (Authorization header or
	 *         access_token parameter), or null
	 */
	public String getAccessToken(HttpServletRequest request) {
		Authentication bearer = bearerTokenExtractor.extract(request);
		// The extractor puts the token value itself in as the principal, hence the String cast.
		return bearer != null ? (String) bearer.getPrincipal() : null;
	}

	/**
	 * Checks the access token at the user info endpoint of the configured issuer, which accepts
	 * only valid tokens, and returns the authenticated token with the user's claims.
	 *
	 * @throws AuthenticationException if no issuer is configured or the provider refuses the token
	 */
	public OIDCAuthenticationToken introspect(String accessToken) throws AuthenticationException {
		// This throws AuthenticationServiceException when no issuer or no server configuration is
		// found, before any call is made to the provider.
		ServerConfiguration serverConfig = getServerConfiguration(getConfiguredIssuer());

		// The subject is not known before the user info comes back (the token needs a non-null one).
		UserInfo userInfo = userInfoFetcher.loadUserInfo(new PendingOIDCAuthenticationToken("", serverConfig.getIssuer(), serverConfig, null, accessToken, null));
		// A null user info, or one without a subject, counts as the provider refusing the token. A
		// blank subject cannot name a user.
		if (userInfo == null || StringUtils.isBlank(userInfo.getSub())) {
			throw new BadCredentialsException("The OAuth2 access token was not accepted by " + serverConfig.getIssuer());
		}

		// No authorities are granted here. The id token and refresh token are null because only an
		// access token was presented.
		return new OIDCAuthenticationToken(userInfo.getSub(), serverConfig.getIssuer(), userInfo, Collections.emptyList(), null, accessToken, null);
	}

	/**
	 * @return the provider's end session endpoint for the token's issuer, with the token's id token
	 *         as hint, or null if the provider has none
	 */
	public URI revokeAuthentication(OIDCAuthenticationToken authentication) {
		// The configuration is looked up by the token's own issuer, not the configured one.
		ServerConfiguration serverConfig = getServerConfigurationService().getServerConfiguration(authentication.getIssuer());
		if (serverConfig == null || StringUtils.isBlank(serverConfig.getEndSessionEndpoint())) {
			return null;
		}

		try {
			URIBuilder uri = new URIBuilder(serverConfig.getEndSessionEndpoint());
			// The hint is added only when the login produced an id token. Tokens made by
			// introspect have none.
			if (authentication.getIdToken() != null) {
				uri.addParameter("id_token_hint", authentication.getIdToken().serialize());
			}
			return uri.build();
		} catch (Exception ex) {
			logger.warn("Invalid end session endpoint of " + authentication.getIssuer(), ex);
			return null;
		}
	}

	/**
	 * The issuer that the issuer service gives without a login request, as a single configured
	 * issuer does.
	 */
	private String getConfiguredIssuer() {
		IssuerServiceResponse issuer = getIssuerService().getIssuer(null);
		if (issuer == null || StringUtils.isBlank(issuer.getIssuer())) {
			throw new AuthenticationServiceException("No OpenID Connect issuer is configured");
		}
		return issuer.getIssuer();
	}

	private ServerConfiguration getServerConfiguration(String issuer) {
		ServerConfiguration serverConfig = getServerConfigurationService().getServerConfiguration(issuer);
		if (serverConfig == null) {
			throw new AuthenticationServiceException("No server configuration for OpenID Connect issuer " + issuer);
		}
		return serverConfig;
	}
}
