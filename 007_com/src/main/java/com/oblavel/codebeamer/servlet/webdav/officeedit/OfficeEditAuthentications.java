/*
 * Handles authentication for Office editing over WebDAV. It rejects clients whose user agent
 * mentions neither webdav nor office, chooses how to challenge an unauthenticated client, and
 * resolves the requesting user. Both the challenge and the user lookup follow the office edit
 * config's authentication type (url, msofba or basic), and a digest challenge is used when
 * passwords are recoverable. getUser checks the Spring security context first. It then falls back
 * to the Authorization header, the user id in the URL, or credentials saved in a cookie, and
 * verifies passwords through the injected realm.
 */
package com.oblavel.codebeamer.servlet.webdav.officeedit;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.security.SavedUserCredentials;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebdavServlet;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class OfficeEditAuthentications {

	private static final Logger logger = Logger.getLogger(OfficeEditAuthentications.class);
	
	/**
	 * These header names and the dialog size are sent in the forms-based challenge that
	 * requestMSOFBAuthentication builds.
	 */
	public final static String X_FORMS_BASED_AUTH_REQUIRED_HEADER = "X-FORMS_BASED_AUTH_REQUIRED";
	public final static String X_FORMS_BASED_AUTH_RETURN_URL = "X-FORMS_BASED_AUTH_RETURN_URL";
	public final static String X_FORMS_BASED_AUTH_DIALOG_SIZE = "X-FORMS_BASED_AUTH_DIALOG_SIZE";
	
	public final static String X_FORMS_DIALOG_SIZE = "240x320";
	public final static String AUTHORIZATION_HEADER = "Authorization";

	@Autowired
	protected DigestAuthenticationEntryPoint digestAuthenticationEntryPoint;

	@Autowired
	private UserManager userManager;

	@Autowired
	protected Realm realm;

	/**
	 * We don't allow robots to edit documents
	 * @param request
	 * @param response
	 * @return true if the request must be rejected
	 * @throws IOException
	 */
	public boolean rejectRobotRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
	    String userAgent = getUserAgent(request);
	    // Rejects an agent that contains neither webdav nor office, ignoring case. For example, an
	    // agent naming Microsoft Office Word passes, while a crawler agent such as SomeBot/1.0
	    // gets a 403 with a localized message.
	    if (!isUserAgentIsNotOfficeOrWebdav(userAgent)) {
	        logger.warn("Robot requests must be rejected (robot=" + userAgent + ")");

	        String msg = GlobalMessages.getInstance(request).error("error.robot.access.denied");
	        response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
	        return true;
	    }
	    return false;
	}

	/**
	 * Returns the user agent from the HTTP request.
	 *
	 * @param request the request
	 * @return the user agent
	 */
	public static String getUserAgent(HttpServletRequest request) {
	    return AbstractCBWebdavServlet.getUserAgent(request);
	}

	private static OfficeEditConfig getOfficeEditConfig() {
		return Config.getOfficeEditConfig();
	}

	public void requestAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException, MalformedURLException, ServletException {
		String userAgent = getUserAgent(request);

		// Picks one challenge in this order. Url mode answers 403 with no challenge at all. Msofba
		// mode with an office user agent gets the forms-based headers. Recoverable passwords with
		// a digest entry point get a digest challenge. Everything else gets a Basic challenge with
		// a 401.
		if (getOfficeEditConfig().isUrlAuthentication()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else if (getOfficeEditConfig().isMSOFBAuthentication() && StringUtils.isNotBlank(userAgent)
				&& userAgent.toLowerCase().contains("office")) {
			requestMSOFBAuthentication(request, response);
		} else if (Config.isRecoverablePasswords() && digestAuthenticationEntryPoint != null) {
			digestAuthenticationEntryPoint.commence(request, response, new InsufficientAuthenticationException("Authentication required"));
		} else {
			response.setHeader("WWW-Authenticate", "BASIC realm=\"user\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	private static void requestMSOFBAuthentication(HttpServletRequest request, HttpServletResponse response) throws MalformedURLException, IOException {
		String requestUrl = request.getRequestURL().toString();
		URL url = new URL(requestUrl);
		StringBuffer myUrl = new StringBuffer();
		myUrl.append(url.getProtocol());
		myUrl.append("://");
		myUrl.append(url.getHost());
		if (url.getPort() > 0) {
			myUrl.append(":");
			myUrl.append(url.getPort());
		}
		myUrl.append(request.getContextPath());
		String hostUrl = myUrl.toString();

		// Logs the full request URL only at debug level; otherwise only the host URL is logged, at
		// info.
		if (logger.isDebugEnabled()) {
			logger.debug("host-Url <" + hostUrl + "> requestUrl <" + requestUrl + ">");
		} else {
			logger.info("host-Url <" + hostUrl + ">");
		}

		response.setHeader(X_FORMS_BASED_AUTH_REQUIRED_HEADER, hostUrl + "/officelogin.spr");
		response.setHeader(X_FORMS_BASED_AUTH_RETURN_URL, hostUrl + "/officeverify.spr");
		response.setHeader(X_FORMS_BASED_AUTH_DIALOG_SIZE, X_FORMS_DIALOG_SIZE);

		// The forms-based headers go out with a 403 rather than a 401.
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	/**
	 * Despite its name, returns true when the agent contains webdav or office, so
	 * rejectRobotRequest negates it. userAgent must be non-null because it is lower-cased
	 * directly.
	 */
	private static boolean isUserAgentIsNotOfficeOrWebdav(String userAgent) {
		String lowerUserAgent = userAgent.toLowerCase();

		if (!lowerUserAgent.contains("webdav") && !lowerUserAgent.contains("office")) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null when no credentials are found or the realm rejects them.
	 */
	public UserDto getUser(HttpServletRequest request, HttpServletResponse response) {
		UserDto user = null;

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			String userName = null;
			String password = null;

			String auth = request.getHeader(AUTHORIZATION_HEADER);

			// Header credentials are used only in basic mode. The decoded array holds the name at
			// index 0 and the password at index 1.
			if (getOfficeEditConfig().isBasicAuthentication() && auth != null && auth.startsWith("Basic ")) {
				String[] decodedText = EnDecrypt.decodeCredentials(auth);
				userName = decodedText[0];
				password = decodedText[1];
			} else {
				// In url mode, the user id parsed from the request URI is accepted if that user
				// exists and is activated, and the method returns at once without any password
				// check.
				if (getOfficeEditConfig().isUrlAuthentication()) {
					try {
						OfficeEditUriParsed parsedPath = OfficeUtils.parseOfficeEditUri(request.getRequestURI());
						Integer userId = parsedPath.userId;
						if (userId == null) { // bad case: should never happen
							logger.warn("There is no user in the URI cache for the following URI: " + request.getRequestURI());
						}
						// user is still null here, so the lookup runs with no acting user.
						UserDto userForUrl = userManager.findById(user, userId);
						if (userForUrl != null && userForUrl.isActivated()) {
							return userForUrl;
						}
					} catch (IllegalArgumentException ex) {
						logger.info("Can't authenticate " + request.getRequestURI(), ex);
					}
				}

				// userName is always blank at this point, so the cookie fallback runs whenever url
				// mode did not return a user.
				if (StringUtils.isBlank(userName)) {
					// fall back to the username, password stored in cookie
					SavedUserCredentials userCredentials = CookieUtils.getUserCredentials(request);

					userName = userCredentials != null ? userCredentials.getUserName() : null;
					password = userCredentials != null ? userCredentials.getPassword() : null;
				}
			}

			// A blank name, whether from the header or a cookie, skips authentication and yields
			// null.
			if (StringUtils.isNotBlank(userName)) {
				user = authenticate(userName, password);
			}
		} else {
			// An authentication that exists but is not yet authenticated is checked against the
			// realm with its credentials turned into a string. For example, null credentials
			// become the text null.
			if (!authentication.isAuthenticated()) {
				user = authenticate(authentication.getName(), String.valueOf(authentication.getCredentials()));
			} else {
				// the user already logged-in
				user = userManager.findByName(null, authentication.getName());
			}

			// reset the current authentication in the Spring security context, otherwise this prompt-authenticated user gets stored in user session
			// and it might override the already logged-in user.
			SecurityContextHolder.getContext().setAuthentication(null);
		}

		return user;
	}

	/**
	 * Maps LoginException to null, the same result the caller gets when no credentials are
	 * present.
	 */
	private UserDto authenticate(String userName, String password) {
		try {
			return realm.authenticate(userName, password, false);
		} catch (LoginException ex) {
			return null;
		}
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Always returns false in url mode. Otherwise it compares the user's id with the one parsed
	 * from the URI: user 5 against a URI carrying 7 returns true, and a URI with no user id also
	 * returns true. Requires a user with a non-null id.
	 */
	public static boolean isAnotherUserLoggedIn(UserDto user, String requestUri) {
		if (getOfficeEditConfig().isUrlAuthentication()) {
			return false;
		}
		OfficeEditUriParsed parsed = OfficeUtils.parseOfficeEditUri(requestUri);
		Integer userId = parsed.userId;
		// check if logged-in user differ from the previous operation's user
		if (user.getId().equals(userId)) {
			return false;
		}
		return true;
	}
}
