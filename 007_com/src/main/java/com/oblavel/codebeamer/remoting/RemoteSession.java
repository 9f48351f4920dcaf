package com.oblavel.codebeamer.remoting;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents a session of the remote hessian API.
 * Contains the authentication token, optionally the HTTP session cookie, and the session user.
 */
public class RemoteSession {
	/** The current authentication token. */
	private String token;

	/** The flag marks that the session is shared. */
	private boolean shared;

	/** The current session user. */
	private UserDto user;

	/** The map of cookies. */
	private Map<String, String> cookies;

	/**
	 * Constructs a new remote session.
	 *
	 * @param token the hessian authentication token
	 * @param user the session user
	 */
	public RemoteSession(String token, UserDto user) {
		this.token = token;
		this.user = user;
	}

	/**
	 * Returns the current session token.
	 *
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Sets the hessian authentication token.
	 *
	 * @param token the hessian authentication token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Returns the flag of a shared session.
	 *
	 * @return true if the session is shared
	 */
	public boolean isShared() {
		return shared;
	}

	/**
	 * Sets the flag of a shared session.
	 *
	 * @param shared the shared flag to be set
	 */
	public void setShared(boolean shared) {
		this.shared = shared;
	}

	/**
	 * Returns the user of the session.
	 *
	 * @return the user
	 */
	public UserDto getUser() {
		return user;
	}

	/**
	 * Sets the session user.
	 *
	 * @param user the session user
	 */
	public void setUser(UserDto user) {
		this.user = user;
	}

	/**
	 * Sets the session cookie(s).
	 *
	 * @param cookieDef the cookie definition
	 */
	public void setCookie(String cookieDef) {
		// parse the cookie string
		if (cookieDef != null) {
			// A header value may hold several cookies separated by commas. Only the name=value
			// part before the first ';' is kept, so attributes such as Path are dropped. For
			// example, "A=1; Path=/, B=2" stores A=1 and B=2.
			StringTokenizer parser = new StringTokenizer(cookieDef, ",");
			while (parser.hasMoreTokens()) {
				String cookie = parser.nextToken().trim();
				int sepIdx = cookie.indexOf("=");
				int endIdx = cookie.indexOf(";");
				if (endIdx == -1) {
					// find until the end of the string
					endIdx = cookie.length();
				}
				// Tokens without '=', or with a ';' before the '=', are skipped.
				if (sepIdx != -1 && endIdx > sepIdx) {
					// split the cookie into key and value
					String name = cookie.substring(0, sepIdx).trim();
					String value = cookie.substring(sepIdx + 1, endIdx).trim();
					// store a new cookie
					if (cookies == null) {
						// The map is created lazily, so it stays null until the first valid cookie
						// arrives.
						cookies = new HashMap<String, String>();
					}
					cookies.put(name, value);
				}
			}
		}
	}

	/**
	 * Returns the cookie definition string.
	 *
	 * @return the cookie definition string
	 */
	public String getCookie() {
		// Returns null when there are no cookies, so no Cookie header is sent. Cookie order
		// follows the HashMap and is not stable.
		if (cookies != null && cookies.size() > 0) {
			StringBuilder buf = new StringBuilder(cookies.size() * 100);
			boolean first = true;
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				if (first) {
					first = false;
				} else {
					buf.append("; ");
				}
				buf.append(cookie.getKey()).append("=").append(cookie.getValue());
			}
			return buf.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns the map of the cookies.
	 *
	 * @return the map of the cookies
	 */
	public Map<String, String> getCookies() {
		return cookies;
	}

	/** {@inheritDoc} */
	public String toString() {
		return getToken();
	}

	/** {@inheritDoc} */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof RemoteSession) {
			RemoteSession other = (RemoteSession) obj;
			// Identity is the token alone: two sessions without a token are equal, and neither
			// cookies nor user are compared.
			return getToken() != null ? getToken().equals(other.getToken()) : other.getToken() == null;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	public int hashCode() {
		return getToken() != null ? getToken().hashCode() : 0;
	}
}
