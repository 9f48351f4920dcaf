/*
 * Carries the client and the issuer as the security context handed to JWT processing, so claim
 * checks can compare a token's audience and issuer against them. The constructor accepts null for
 * either value.
 */
package com.oblavel.codebeamer.security.jwt;

import com.nimbusds.jose.proc.SecurityContext;

import org.mitre.oauth2.model.ClientDetailsEntity;
import org.mitre.openid.connect.client.model.IssuerServiceResponse;

/**
 * The JWT Validation Context
 *  
 * @see JwtTokenService
 * @see JwtTokenVerifier
 */
public class JwtTokenContext implements SecurityContext {

	private ClientDetailsEntity client;
	private IssuerServiceResponse issuer;

	public JwtTokenContext(ClientDetailsEntity client, IssuerServiceResponse issuer) {
		this.client = client;
		this.issuer = issuer;
	}

	/**
	 * The issuer
	 */
	public IssuerServiceResponse getIssuer() {
		return issuer;
	}
	
	/**
	 * The Client
	 */
	public ClientDetailsEntity getClient() {
		return client;
	}
}
