/*
 * Finds the introspection endpoint and the client registration for an access token by first
 * working out its issuer. A token that parses as a JWT yields its iss claim. A token that fails to
 * parse falls back to the StaticSingleIssuerService's issuer when that service is set, and to the
 * issuer field otherwise. Both lookup methods then fetch the issuer's ServerConfiguration from
 * serverConfigurationService, and getClientConfiguration hands it on to
 * clientConfigurationService. Each failed step ends in an IllegalArgumentException rather than a
 * null result, and the services must be set through their setters before any lookup.
 */
package com.oblavel.codebeamer.security.jwt;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.mitre.oauth2.introspectingfilter.service.IntrospectionConfigurationService;
import org.mitre.oauth2.model.RegisteredClient;
import org.mitre.openid.connect.client.service.ClientConfigurationService;
import org.mitre.openid.connect.client.service.ServerConfigurationService;
import org.mitre.openid.connect.client.service.impl.StaticSingleIssuerService;
import org.mitre.openid.connect.config.ServerConfiguration;

/**
 * Delegates calls to the static implementations of all IntrospectionConfigurationService interfaces based on the iss parameter value on a JWT
 */
public class JwtIntrospectionConfigurationService implements IntrospectionConfigurationService {
	private StaticSingleIssuerService staticSingleIssuerService;
	private ServerConfigurationService serverConfigurationService;
	private ClientConfigurationService clientConfigurationService;
	/**
	 * Fallback issuer for tokens that are not JWTs; it is consulted only while
	 * staticSingleIssuerService is null.
	 */
	private String issuer;

	public JwtIntrospectionConfigurationService() {
	}

	public StaticSingleIssuerService getStaticSingleIssuerService() {
		return staticSingleIssuerService;
	}

	public void setStaticSingleIssuerService (StaticSingleIssuerService staticSingleIssuerService) {
		this.staticSingleIssuerService = staticSingleIssuerService;
	}

	public ServerConfigurationService getServerConfigurationService () {
		return serverConfigurationService;
	}

	public void setServerConfigurationService (ServerConfigurationService serverConfigurationService) {
		this.serverConfigurationService = serverConfigurationService;
	}

	public ClientConfigurationService getClientConfigurationService () {
		return clientConfigurationService;
	}

	public void setClientConfigurationService (ClientConfigurationService clientConfigurationService) {
		this.clientConfigurationService = clientConfigurationService;
	}

	public String getIssuer() {
		return issuer;
	}

	/**
	 * Set the issuer claim on the configuration service.  Only needed if the incoming token is an opaque string, as
	 * we have no way to discover the issuer at validation time otherwise.
	 *
	 * @param issuer
	 */
	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getIssuer(String accessToken) {
		try {
			JWT jwt = JWTParser.parse(accessToken);
			// A parsed JWT returns its iss claim as is, possibly null, and the callers below turn
			// a blank result into an error.
			return jwt.getJWTClaimsSet().getIssuer();
		} catch (ParseException e) {
			// if it's not a JWT, it's probably an access token string, so return the configured issuer instead
			String issuerId = staticSingleIssuerService != null ? staticSingleIssuerService.getIssuer() : getIssuer();
			if (StringUtils.isNotBlank(issuerId))
				return issuerId;

			// Reached only when neither fallback supplies a non-blank issuer.
			throw new IllegalArgumentException("Unable to parse JWT", e);
		}
	}

	@Override
	public String getIntrospectionUrl(String accessToken) {
		String issuerId = getIssuer(accessToken);
		if (StringUtils.isNotBlank(issuerId)) {
			// serverConfigurationService must be set before this call.
			ServerConfiguration server = serverConfigurationService.getServerConfiguration(issuerId);
			if (server != null) {
				String introspectionUrl = server.getIntrospectionEndpointUri();
				if (StringUtils.isNotBlank(introspectionUrl))
					return introspectionUrl;
				else
					throw new IllegalArgumentException("Issuer " + server.getIssuer() + " does not have Introspection Endpoint defined");
			} else {
				throw new IllegalArgumentException("Could not find server configuration for issuer " + issuerId);
			}
		} else {
			throw new IllegalArgumentException("No issuer claim found in JWT");
		}
	}

	@Override
	public RegisteredClient getClientConfiguration(String accessToken) {
		String issuerId = getIssuer(accessToken);
		if (StringUtils.isNotBlank(issuerId)) {
			ServerConfiguration server = serverConfigurationService.getServerConfiguration(issuerId);
			if (server != null) {
				// clientConfigurationService must be set before client lookups, and a null client
				// is reported together with the issuer id.
				RegisteredClient client = clientConfigurationService.getClientConfiguration(server);
				if (client != null)
					return client;
				else
					throw new IllegalArgumentException("Could not find client configuration for issuer " + issuerId);
			} else {
				throw new IllegalArgumentException("Could not find server configuration for issuer " + issuerId);
			}
		} else {
			throw new IllegalArgumentException("No issuer claim found in JWT");
		}
	}

}
