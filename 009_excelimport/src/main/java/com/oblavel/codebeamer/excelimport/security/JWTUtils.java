/*
 * Holds a single HMAC-SHA256 JWT verifier built from the configured secret, issuer and clock
 * leeways, and checks tokens with it. initVerifier runs after Spring has injected the @Value
 * fields, so decodeToken depends on that step. Any failure while building the verifier is rethrown
 * as IllegalArgumentException, which stops the bean from being created.
 */
package com.oblavel.codebeamer.excelimport.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.oblavel.codebeamer.excelimport.utils.AnonymMaskUtil;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class JWTUtils {

	private static final Logger logger = LoggerFactory.getLogger(JWTUtils.class);

	@Value("${rest.import.jwt.secret}")
	private String secret;

	@Value("${rest.import.jwt.issuer}")
	private String issuer;

	@Value("${rest.export.jwt.expiresAtLeewayInSeconds}")
	private int expiresAtLeewayInSeconds;
	@Value("${rest.export.jwt.notBeforeLeewayInSeconds}")
	private int notBeforeLeewayInSeconds;
	@Value("${rest.export.jwt.issuedAtLeewayInSeconds}")
	private int issuedAtLeewayInSeconds;

	private JWTVerifier verifier;

	/**
	 * The three leeways are in seconds and loosen the exp, nbf and iat checks respectively; the
	 * secret is logged only in masked form.
	 */
	@PostConstruct
	public void initVerifier() {
		logger.debug("JWT secret: {}", AnonymMaskUtil.mask(secret));

		try {
			this.verifier = JWT.require(Algorithm.HMAC256(secret))
					.withIssuer(issuer)
					.acceptExpiresAt(expiresAtLeewayInSeconds)
					.acceptNotBefore(notBeforeLeewayInSeconds)
					.acceptIssuedAt(issuedAtLeewayInSeconds)
					.build();

		} catch (Throwable th) {
			logger.warn("Error occurred during initializing JWT verifier!", th);
			throw new IllegalArgumentException("Could not initialize JWT verifier", th);
		}
	}

	public DecodedJWT decodeToken(String token) {
		// Returns the decoded token only when signature, issuer and time claims all pass;
		// otherwise the library throws.
		return verifier.verify(token);
	}

}
