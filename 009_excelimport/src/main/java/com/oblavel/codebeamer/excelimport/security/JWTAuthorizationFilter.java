/*
 * Servlet filter that authenticates requests whose Authorization header begins with "Bearer ". It
 * verifies such a token through JWTUtils and, on success, places a fixed JWTAuthenticationToken in
 * the security context before passing the request on. An invalid or absent token is only logged,
 * and the request still continues down the chain without authentication. The context is cleared
 * once the chain returns, so an authentication never carries over to the next request served by
 * the same thread.
 */
package com.oblavel.codebeamer.excelimport.security;

import com.oblavel.codebeamer.excelimport.utils.AnonymMaskUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class JWTAuthorizationFilter extends BasicAuthenticationFilter {

    private static final Logger logger = LogManager.getLogger(JWTAuthorizationFilter.class);

    public static final String TOKEN_PREFIX = "Bearer ";
    public static final String HEADER = "Authorization";

	private final JWTUtils jwtUtils;

    public JWTAuthorizationFilter(AuthenticationManager authManager, JWTUtils jwtUtils) {
        super(authManager);
        this.jwtUtils = jwtUtils;
    }

    @Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		String token = request.getHeader(HEADER);

		try {
			// The prefix test is case-sensitive, so a header such as "bearer abc" is skipped
			// without any log entry.
			if (token != null && token.startsWith(TOKEN_PREFIX)) {
				authenticateWithToken(token);
			}

			// The chain runs whatever the token outcome; rejecting unauthenticated requests is
			// left to later security checks.
			chain.doFilter(request, response);
		} finally {
			// This runs even when the chain throws, so the thread's security context is always
			// reset.
			SecurityContextHolder.clearContext();
		}
	}

	private void authenticateWithToken(String token) {
		if (isValidToken(token)) {
			logger.info("Valid JWT token: {}", AnonymMaskUtil.mask(token));

			Authentication authentication = new JWTAuthenticationToken();
			SecurityContextHolder.getContext().setAuthentication(authentication);

		} else {
			logger.warn("Invalid JWT token: {}", AnonymMaskUtil.mask(token));
		}
	}

	private boolean isValidToken(String token) {
		try {
			// String.replace removes every occurrence of the prefix, not only the leading one.
			String strippedToken = token.replace(TOKEN_PREFIX, "");
			jwtUtils.decodeToken(strippedToken);
			return true;

		} catch (Exception e) {
			logger.warn("Failed to parse token: {}", AnonymMaskUtil.mask(token), e);
			// Any verification exception, whether a bad signature, a wrong issuer or an expired
			// token, is reported to the caller as an invalid token.
			return false;
		}
	}

}
