package com.oblavel.codebeamer.security.jwt;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.util.List;

import org.mitre.openid.connect.client.model.IssuerServiceResponse;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.util.StringUtils;

/**
 * Checks the following<br/>
 * * the default claim checks of {@link DefaultJWTClaimsVerifier}
 * * a non-empty iss that equals the issuer of {@link JwtTokenContext#getIssuer()}, if one is configured
 * * a non-empty and not larger than 255 characters sub  
 * * a non-empty aud that contains the client ID of {@link JwtTokenContext#getClient()}, if one is configured<br/>
 * <br/>
 * @see JwtTokenService
 */
public class JwtTokenVerifier extends DefaultJWTClaimsVerifier<JwtTokenContext> {

	@Override
	public void verify(JWTClaimsSet claimsSet, JwtTokenContext context) throws BadJWTException {
		// Runs the default checks first, such as expiry and not-before, before the stricter claim
		// rules below.
		super.verify(claimsSet, context);
		
		if (!StringUtils.hasText(claimsSet.getIssuer()))
			throw new BadJWTException("JWT \"iss\"uer claim is missing or empty");
		
		// With no context or no configured issuer, any non-empty iss value is accepted.
		IssuerServiceResponse	issuer = context != null ? context.getIssuer() : null;
		
		if (issuer != null && !claimsSet.getIssuer().equals(issuer.getIssuer()))
			throw new BadJWTException("JWT \"iss\"uer claim does not contain issuer_id");
		
		if (!StringUtils.hasText(claimsSet.getSubject()))
			throw new BadJWTException("JWT \"sub\"ject claim is missing or empty");

		// Subjects longer than 255 characters are rejected, so a 256-character sub fails even if
		// everything else matches.
		if (claimsSet.getSubject().length() > 255)
			throw new BadJWTException("JWT \"sub\"ject longer than 255 char");
		
		List<String>				aud = claimsSet.getAudience();
		
		if (aud == null || aud.isEmpty()) throw new BadJWTException("JWT \"aud\"ience claim is missing or empty");
		
		ClientDetails				client = context != null ? context.getClient() : null;
		
		// The audience must contain the client ID exactly; a list holding other audiences besides
		// it still passes.
		if (client != null && !aud.contains(client.getClientId()))
			throw new BadJWTException("JWT \"aud\"ience claim does not contain client_id");
	} 
}
