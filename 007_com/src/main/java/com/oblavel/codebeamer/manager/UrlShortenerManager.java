package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.security.SecureRandom;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * Manager class for URL shortening and getting the user from security token
 */
public class UrlShortenerManager {

	private static final Logger log = Logger.getLogger(UrlShortenerManager.class);

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Token length in characters, letters and digits only.
	 */
	private final int SECURITY_TOKEN_SIZE = 10;

	private Cache cache;

	private static UrlShortenerManager urlShortenerManager = new UrlShortenerManager();

	public static UrlShortenerManager getInstance() {
		return urlShortenerManager;
	}

	/**
	 * Gives back (generates if it is necessary) a security token to an user
	 * 
	 * @param user
	 *            an authenticated and validated user
	 * @return shortened security token
	 */
	public String getSecurityToken(UserDto user) {
		if (user != null) {
			String usersSecurityTokenKey = "user-" + user.getId();
			// The user's cached token is reused only while its reverse entry (token to user id) is
			// still cached; otherwise a new pair is issued.
			Element element = cache.get(usersSecurityTokenKey);
			if (element != null) {
				if (cache.get(element.getValue()) != null) {
					return element.getValue().toString();
				}
			}
			String securityToken = generateRandomKey();
			// Both directions are cached: token to user id for lookup, and user key to token for
			// reuse.
			cache.put(new Element(securityToken, user.getId()));
			cache.put(new Element(usersSecurityTokenKey, securityToken));
			return securityToken;
		}
		// With no user, an empty string is returned instead of a token.
		return "";
	}

	private String generateRandomKey() {
		String randomAscii = RandomStringUtils.random(SECURITY_TOKEN_SIZE, 0, 0, true, true, null, RANDOM);
		// Regenerates on collision with any existing cache key, which includes the user-prefixed
		// entries.
		if (cache.get(randomAscii) != null) {
			log.warn("Same key is already used, generating a new one");
			return generateRandomKey();
		}
		return randomAscii;
	}

	/**
	 * Get the user id belonging to the security token
	 * 
	 * @param securityToken
	 *            the security token
	 * @return User id or <code>null</code> if the user is not logged in
	 */
	public Integer getUserForSecurityToken(String securityToken) {

		Element element = cache.get(securityToken);
		if (element != null) {
			// The value is assumed to be a user id; a token equal to a user-key entry would hold a
			// String here instead.
			return (Integer) element.getValue();
		}

		log.warn("No cached element for the given security token");
		return null;

	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}
}
