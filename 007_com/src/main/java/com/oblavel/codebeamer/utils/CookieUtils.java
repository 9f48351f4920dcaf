package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.SavedUserCredentials;
import com.oblavel.codebeamer.struts.ActionUtils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cookies related utility methods
 *
 * <p>
 * The user's credentials are saved as a token in the CB_LOGIN cookie, and can also be passed as a token
 * in the CB_TOKEN URL parameter.
 * </p>
 *  
 */
public class CookieUtils {
	
	private static final Logger logger = Logger.getLogger(CookieUtils.class);
	
	/**
	 * 60 * 60 * 24 * 30 = 2,592,000 seconds.
	 */
	protected static final int COOKIE_MAX_AGE = 60 * 60 * 24 * 30; // One month in seconds
	public static final String CB_LOGIN = "CB_LOGIN";
	protected static final String CB_TOKEN = "CB_TOKEN";
	
	private static final UserDao userDao = UserDaoImpl.getInstance();
	
	/**
	 * Returns the value of the cookie or NULL if it is not found.
	 *
	 * @param request the web request
	 * @param name the name of the cookie
	 * @return the value of the cookie or NULL
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		if (StringUtils.isNotBlank(name)) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null && cookies.length > 0) {
				for (Cookie cookie: cookies) {
					if (name.equals(cookie.getName())) {
						if (logger.isDebugEnabled()) {
							logger.debug("Cookie " +  name + " found");
						}
						// A cookie with max age 0 counts as deleted and yields null.
						return (cookie.getMaxAge() == 0) ? null : cookie.getValue();
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Return the used credentials which were saved in a cookie while logged in the system.
	 * 
	 * @param request the HTTP request 
	 * @return the user credentials (username + password)
	 */
	public static SavedUserCredentials getUserCredentials(HttpServletRequest request) {
		String cookieValue = CookieUtils.getCookieValue(request, CookieUtils.CB_LOGIN);

		SavedUserCredentials userCredentials = null;
		// The cookie takes precedence; a value that yields no user name is discarded so the
		// CB_TOKEN parameter can still be tried.
		if (cookieValue != null) {
			userCredentials = new SavedUserCredentials(cookieValue, null);
			if (userCredentials.getUserName() == null) {
				userCredentials = null;
			}
		}

		// try to decode from URL parameter
		if (userCredentials == null) {
			userCredentials = decodeTokenFromRequestUrl(request);
		}
		return userCredentials;
	}

	/**
	 * Return the user's password; if it is not set in the user entity, it is decrypted from the stored one.
	 * 
	 * @param user
	 * @return the password
	 */
	public static String getUserPassword(UserDto user) {
		String passwd = user.getPassword();
		
		// A null password on the entity means only the encrypted stored form is available.
		if (passwd == null) {
			passwd = Crypter.decryptUserPassword(user);
		}
		
		return passwd;
	}

	/**
	 * Save a cookie to represent the user's credential to enable a SSO login.
	 * 
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @param user the user which credentials need to be saved, or null to clear the cookie
	 */
	public static void loginUser(HttpServletRequest request, HttpServletResponse response,
			UserDto user) {
		if (user == null) {
			setUserCredentials(request, response, (String)null, null);
		} else {
			String passwd = getUserPassword(user);
	
			setUserCredentials(request, response, user.getName(), passwd);
		}
	}

	public static void logout(HttpServletRequest request, HttpServletResponse response) {
		if (logger.isInfoEnabled()) {
			SavedUserCredentials previousLoggedIn = getUserCredentials(request);
			logger.info("Logging out user <"+(previousLoggedIn == null ? null : previousLoggedIn.getUserName())+">");
		}
		CookieUtils.setUserCredentials(request, response, (String)null, null);
	}

	/**
	 * Save user credentials to SSO cookie; when the user name is empty, the cookie is deleted (max age 0).
	 * 
	 * @param request
	 * @param response
	 * @param userName
	 * @param password
	 */
	public static void setUserCredentials(HttpServletRequest request,
			HttpServletResponse response, String userName, String password) {
		// Blank names become null, which sets max age 0 below and so deletes the cookie instead of
		// storing a login.
		userName = StringUtils.trimToNull(userName);
		
		String token = SavedUserCredentials.getToken(userName, password, null);
		
		Cookie cookie = new Cookie(CB_LOGIN, token);

		String contextPath = request.getContextPath();
		// An empty context path means the root application; "/" is used so the cookie covers the
		// whole site and a later delete matches the same path.
		if (contextPath.length() == 0) {
			contextPath = "/";
		}
		cookie.setPath(contextPath);
		// The cookie is marked secure only when the current request itself arrived over a secure
		// connection.
		cookie.setSecure(request.isSecure());
		cookie.setHttpOnly(true);

		int maxAge = (userName == null) ? 0 : COOKIE_MAX_AGE; // empty-->delete cookie; not-empty-->set a login cookie

		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}

	/**
	 * Add a special security token parameter to the URL so that as soon as someone clicks the link in an email,
	 * it automatically logs in the user.
	 *
	 * @param url the URL where the security token should be added
	 * @return the URL with the security token attached to a param called "CB_TOKEN"
	 */
	public static String addSecurityTokenToUrl(UserDto user, HttpServletRequest request, String url) {
		String token = getSecurityTokenForUrl(user, request, url);
		if (token != null) {
			url = ActionUtils.appendParam(url, CB_TOKEN, token);
		}
		return url;
	}

	/**
	 * Add a special security token parameter to the URL so that as soon as someone clicks the link  in an email,
	 * it automatically logs in the user.
	 *
	 * @param request the HTTP request
	 * @param url the URL where the security token should be added
	 * @return the URL with the security token attached to a param called "CB_TOKEN"
	 */
	public static String addSecurityTokenToUrl(HttpServletRequest request, String url) {
		return addSecurityTokenToUrl(null, request, url);
	}

	/**
	 * Return the security token to add to the URL so that the CB_TOKEN param added to the URL so that
	 * as soon as someone clicks the link in an email, it automatically logs in the user.
	 *
	 * @param user the user to create the token for; if null, the current user of the request is used
	 * @param request the HTTP request, may be null
	 * @param url the URL where the security token should be added
	 * @return the security token to be set in the CB_TOKEN parameter or NULL (if the user id is not set properly)
	 */
	public static String getSecurityTokenForUrl(UserDto user, HttpServletRequest request, String url) {
		String base = Config.getLocationURL().getCodeBeamerBaseUrl(false);
		// The configured base URL, or else the request's base URL, is stripped so the token is
		// tied only to the path part; a URL matching neither is used whole.
		String salt = url;
		if (salt.startsWith(base)) {
			salt = salt.substring(base.length());
		} else if (request != null) {
			base = ControllerUtils.getRequestBaseUrl(request);
			if (salt.startsWith(base)) {
				salt = salt.substring(base.length());
			}
		}

		// With no explicit user, the current user of the request is used; with neither, no token
		// is produced.
		if (user == null) {
			if (request != null) {
				user = ControllerUtils.getCurrentUser(request);
			}
		}
		if (user != null) {
			// reload the user from the database to get the stored password
			user = userDao.findById(user.getId());
			if (user != null) {
				// The token is built from the stored, decrypted password of the reloaded user, not
				// from the given entity; an unknown id yields null.
				String passwd = Crypter.decryptUserPassword(user);
				String token = SavedUserCredentials.getToken(user.getName(), passwd, salt);
				if (token != null) {
					return token;
				}
			}
		}
		return null;
	}
	
	/**
	 * Decode token from CB_TOKEN URL parameter
	 * 
	 * @param request
	 * @return SavedUserCredentials if token found in URL, null else
	 */
	public static SavedUserCredentials decodeTokenFromRequestUrl(HttpServletRequest request) {
		String url = ControllerUtils.getOriginatingRequestUri(request, true, false);
		String tokenVal = request.getParameter(CB_TOKEN);
		// Without a CB_TOKEN parameter there is nothing to decode, so the login cookie result
		// stays null.
		if (tokenVal == null)
		{
			return null;
		}

		// cut off the "CB_TOKEN=XXX" part and the separator before it
		int idx = url.indexOf(CB_TOKEN + "=" + tokenVal);
		if (idx == -1)
		{
			return null;
		}
				
		// Drops the parameter, the '?' or '&' before it and anything after it, e.g.
		// "/item/5?CB_TOKEN=abc" gives "/item/5", which is passed along with the token.
		url = url.substring(0, idx - 1);

		SavedUserCredentials credential = new SavedUserCredentials(tokenVal, url);
		// A token that yields no user name is treated as absent.
		if (credential.getUserName() == null)
		{
			return null;
		}
		logger.debug("Successfully retrieved user-info <" + credential.getUserName() + "> from the " + CB_TOKEN + " url parameter");
		return credential;
	}
}
