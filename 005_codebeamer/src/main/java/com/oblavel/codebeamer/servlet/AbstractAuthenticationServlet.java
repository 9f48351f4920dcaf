package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.security.realm.RealmProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractAuthenticationServlet extends AutowiringServlet {

	private static final Logger logger = Logger.getLogger(AbstractAuthenticationServlet.class);

	protected static final String AUTHORIZATION_HEADER = "authorization";

	@Autowired
	private RealmProxy realmProxy;

	/**
	 * Case-insensitive prefix match; a null header yields false.
	 */
	protected boolean isBasicAuthorization(final String authorization) {
		final boolean isBasic = StringUtils.startsWithIgnoreCase(authorization, "Basic");
		if (logger.isDebugEnabled()) {
			logger.debug("Authorization basic: " + isBasic);
		}
		return isBasic;
	}

	/**
	 * The request encoding is tried first and UTF-8 second; a null request encoding stays in the
	 * list as its own entry.
	 */
	protected List<String> getPossibleUserCredentialsEncoding(final String requestEncoding) {
		final List<String> encoding = new ArrayList<String>();

		// the request encoding is the first choice
		encoding.add(requestEncoding);

		// keep UTF-8 as default if not the request encoding
		if (!"UTF-8".equalsIgnoreCase(requestEncoding)) {
			encoding.add("UTF-8");
		}

		return encoding;
	}

	protected UserDto authenticate(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// The session user is tried first, then single sign-on, and only then the Basic header.
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (user == null) {
			user = ControllerUtils.getSingleSigninUser(request);
			if (user == null) {
				// try basic authentication if no one is found in session
				final String auth = request.getHeader(AUTHORIZATION_HEADER);
				if (this.isBasicAuthorization(auth)) {
					for (final String encoding : getPossibleUserCredentialsEncoding(request.getCharacterEncoding())) {
						// the request should contains the name and the password of the user
						final String[] userCredentials = EnDecrypt.decodeCredentials(auth, encoding);
						if (userCredentials != null &&
							userCredentials.length == 2 &&
							StringUtils.isNotBlank(userCredentials[0]) &&
							StringUtils.isNotBlank(userCredentials[1])) {
							// An exception from one attempt is swallowed so the next encoding is
							// still tried.
							try {
								// try to authenticate provided user
								user = realmProxy.authenticate(userCredentials[0], userCredentials[1], false);
								if (user != null) {
									break;
								}
							} catch (Exception e) {
								// ignored, the next encoding is tried
							}
						}
					}
				}
			}
		}
		// if no basic authorization request user authorization
		if (user == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"CodeBeamer\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
		return user;
	}

}
