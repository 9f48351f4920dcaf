/*
 * Spring Security authentication token that is marked authenticated as soon as it is built. It has
 * no authorities, null credentials and a fixed principal string, and carries nothing from the
 * verified token itself.
 */
package com.oblavel.codebeamer.excelimport.security;

import java.util.HashSet;

import org.springframework.security.authentication.AbstractAuthenticationToken;

public class JWTAuthenticationToken extends AbstractAuthenticationToken  {

	private final String principal;

	public JWTAuthenticationToken() {
		super(new HashSet<>());
		principal = "cb-import-user";
		super.setAuthenticated(true);
	}

	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public Object getPrincipal() {
		return principal;
	}

}
