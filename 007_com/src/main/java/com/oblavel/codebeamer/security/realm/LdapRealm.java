/*
 * Authenticates users against an LDAP directory through an LdapDao. It delegates to the inherited
 * DefaultRealm logic when LDAP is disabled, or on some failures when fallback is allowed. User
 * lookup runs in one of two modes. In the first, a list of DN patterns is each formatted with the
 * escaped user name and tried in order. In the second, a search filter is run under one or more
 * base DNs, and the DN patterns win when both are set. The string setters parse their input once
 * into arrays and MessageFormat objects, which the authenticate and lookup methods then read.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.monitoring.provider.ldap.LdapInfoProvider;
import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.naming.directory.SearchControls;
import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.support.LdapEncoder;

/**
 * extension to DefaultRealm, tries to authenticate from LDAP server,
 * fallbacks to the default authentication, if necessary (configurable)
 *
 */
public class LdapRealm extends DefaultRealm {

	private final static Logger log = Logger.getLogger(LdapRealm.class);

	/**
	 * When false, both doAuthenticate overloads skip LDAP entirely and use the inherited
	 * DefaultRealm behaviour.
	 */
	private boolean enabled = false;
	/**
	 * Lets doFallback retry with the inherited authentication, but only for errors that do not
	 * show the account itself was rejected.
	 */
	private boolean fallback = true;

	private String userPattern;
	private String userSearch;
	private String userBase;
	/**
	 * Parsed from userBase by setUserBase; null when no base is configured, which
	 * getUserBaseEnumeration turns into a single null base.
	 */
	private String[] userBaseArray;
	private boolean userSubtree;

	/**
	 * Kept in step with userPattern by setUserPattern; userDNFormatArray holds one MessageFormat
	 * per entry, in the same order.
	 */
	private String[] userPatternArray;
	private MessageFormat[] userDNFormatArray;
	/**
	 * Built from userSearch; null when no search filter is configured.
	 */
	private MessageFormat userSearchFormat;

	private LdapDao ldapDao;

	@Autowired
	private LdapInfoProvider ldapInfoProvider;

	public LdapRealm() {
	}

	/**
	 * Copies the settings of another realm; the parsed arrays and formats are assigned by
	 * reference rather than re-parsed, and a null source keeps the defaults.
	 */
	public LdapRealm(LdapRealm realm) {
		super(realm);
		if (realm != null) {
			this.enabled = realm.isEnabled();
			this.fallback = realm.isFallback();
			this.ldapDao = realm.getLdapDao();
			this.userPattern = realm.getUserPattern();
			this.userSearch = realm.getUserSearch();
			this.userBase = realm.getUserBase();
			this.userSubtree = realm.isUserSubtree();

			this.userPatternArray = realm.userPatternArray;
			this.userDNFormatArray = realm.userDNFormatArray;
			this.userSearchFormat = realm.userSearchFormat;
			this.userBaseArray = realm.userBaseArray;
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}

	public boolean isFallback() {
		return fallback;
	}

	public String getUserPattern() {
		return userPattern;
	}

	public void setUserPattern(final String pattern) {
		// Blank input is stored as null, which clears both derived arrays so ldapAuthenticate and
		// findUserByName switch to search mode. For example (uid={0},ou=a)(uid={0},ou=b) yields
		// two formats, tried in that order, and invalid MessageFormat syntax makes the
		// MessageFormat constructor throw IllegalArgumentException.
		this.userPattern = StringUtils.trimToNull(pattern);
		if (this.userPattern != null) {
			this.userPatternArray = parseUserPatternString(this.userPattern);

			final int len = this.userPatternArray.length;
			this.userDNFormatArray = new MessageFormat[len];
			for (int i = 0; i < len; i++) {
				this.userDNFormatArray[i] = new MessageFormat(this.userPatternArray[i]);
			}
		} else {
			this.userPatternArray = null;
			this.userDNFormatArray = null;
		}
	}

	public String getUserSearch() {
		return userSearch;
	}

	public void setUserSearch(final String filter) {
		this.userSearch = StringUtils.trimToNull(filter);
		if (this.userSearch != null) {
			// The {0} placeholder is later filled with the filter-escaped user name from
			// filterArgs.
			this.userSearchFormat = new MessageFormat(userSearch);
		} else {
			this.userSearchFormat = null;
		}
	}

	public String getUserBase() {
		return userBase;
	}

	public void setUserBase(final String dns) {
		this.userBase = StringUtils.trimToNull(dns);
		if (this.userBase != null) {
			// Several bases use the same bracket syntax as the user pattern, so
			// (ou=a,dc=x)(ou=b,dc=x) gives two bases, while a value without parentheses becomes a
			// single base.
			this.userBaseArray = parseUserPatternString(this.userBase);
		} else {
			this.userBaseArray = null;
		}
	}

	public Enumeration<String> getUserBaseEnumeration() {
		// Each call returns a fresh enumeration over the current base array. With no base
		// configured it still yields exactly one element, null, because hasMoreElements is true
		// while pos is 0, so a search is attempted once with a null base.
		return new Enumeration<String>() {
			private int pos = 0;

			@Override
			public boolean hasMoreElements() {
				return (LdapRealm.this.userBaseArray != null) ? (LdapRealm.this.userBaseArray.length > pos) : (0 == pos);
			}

			@Override
			public String nextElement() {
				final int i = pos++;
				return (LdapRealm.this.userBaseArray != null && LdapRealm.this.userBaseArray.length > i) ? LdapRealm.this.userBaseArray[i] : null;
			}
		};
	}

	public boolean isUserSubtree() {
		return userSubtree;
	}

	public void setUserSubtree(final boolean userSubtree) {
		this.userSubtree = userSubtree;
	}

	/**
	 * Takes a String in the format of a bracket-separated list and parses it into an array of
	 * strings in the same order.
	 * <p>
	 * e.g. (attribute1=value1)(attribute2=value2)(attribute3=value3) would be parsed to an array
	 * of size 3, with value1 held in array slot 0 etc.
	 * 
	 * @param userPatternString string to be parsed.
	 * @return String array, each element having one of the parsed strings.
	 */
	protected String[] parseUserPatternString(String userPatternString) {
		if (userPatternString != null) {
			int startingPoint = 0;
			int parenLoc = 0;
			int startParenLoc = userPatternString.indexOf('(');

			if (startParenLoc == -1) {
				// no parentheses
				return new String[] { userPatternString };
			}

			List<String> pathList = new ArrayList<String>();

			// Worked example: for (|(uid={0})(mail={0})) the first '(' is at index 0 and is
			// followed by '|', so the scan moves to the '(' at index 2. It takes uid={0} up to the
			// ')' at index 10, then the next '(' at 11 gives mail={0}, and the result has two
			// elements.
			while (startParenLoc > -1) {
				// carry on the start parenthesis search if
				// 1. either next char after start parenthesis is the logical OR char
				// 2. or previous char is the escape char
				while ((userPatternString.charAt(startParenLoc + 1) == '|')
						|| ((startParenLoc != 0) && (userPatternString.charAt(startParenLoc - 1) == '\\'))) {
					// An opening parenthesis preceded by a backslash is escaped text, not the
					// start of a list element.
					startParenLoc = userPatternString.indexOf("(", startParenLoc + 1);
				}
				parenLoc = userPatternString.indexOf(")", startParenLoc + 1);

				// Likewise an escaped closing parenthesis does not end the element, so the search
				// continues to the next ')'.
				while (userPatternString.charAt(parenLoc - 1) == '\\') {
					parenLoc = userPatternString.indexOf(")", parenLoc + 1);
				}

				// Whitespace just inside the brackets is dropped.
				String nextPathPart = userPatternString.substring(startParenLoc + 1, parenLoc).trim();
				pathList.add(nextPathPart);
				startingPoint = parenLoc + 1;
				startParenLoc = userPatternString.indexOf('(', startingPoint);
			}

			return pathList.toArray(new String[pathList.size()]);
		}
		return null;
	}

	@Override
	protected final UserDto doAuthenticate(final String username, final String password, final boolean updateAccount) throws LoginException {
		UserDto user = null;

		if (isEnabled()) {

			long startTime = System.currentTimeMillis();

			try {
				// Any LoginException here, including AccountNotFoundException when no pattern or
				// search matches, goes to doFallback.
				user = ldapAuthenticate(username, password, updateAccount);

				if (log.isInfoEnabled()) {
					long elapsed = System.currentTimeMillis() - startTime;
					log.info("User <" + username + "> successfully authenticated, elapsed: " + elapsed + " ms.");
				}
			} catch (LoginException ex) {
				user = doFallback(ex, username, password, updateAccount);
			} catch (Exception ex) {
				log.warn(ex.getMessage(), ex);

				// Other failures, such as directory errors, are wrapped in a plain LoginException,
				// which doFallback treats as eligible for fallback.
				user = doFallback(new LoginException(ex.getMessage()), username, password, updateAccount);
			}
		} else {
			user = super.doAuthenticate(username, password, updateAccount);
		}
		return user;
	}

	private UserDto doFallback(LoginException firstError, final String username, final String password, final boolean updateAccount) throws LoginException {
		if (log.isInfoEnabled()) {
			// The password is logged only as asterisks of the same length; a null password logs as
			// an empty string.
			String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
			log.info("Failed to login user <" + username + "> with password <" + loggedPassword + ">", firstError);
		}
		// the account exists but was rejected (e.g. wrong or expired credentials), so no fallback is tried

		boolean fallbackNotRequired =
				firstError instanceof CredentialNotFoundException
				|| firstError instanceof FailedLoginException
				|| (firstError instanceof AccountException && !(firstError instanceof AccountNotFoundException))
				|| (firstError instanceof CredentialExpiredException);

		// AccountNotFoundException is excluded from the AccountException test above, so an unknown
		// LDAP user can still fall back to a local account while a known but rejected one cannot.
		if (!fallbackNotRequired && isFallback()) {
			/**
			 * do fallback to default system authentication
			 */
			try {
				log.info("Fallback to default system authentication.");

				return super.doAuthenticate(username, password, updateAccount);
			} catch (Exception e) {
				log.info("Failback authentication failed: " + username, e);
			}
		}

		// A failed fallback only logs its own error; the caller receives the original LDAP error.
		throw firstError;
	}

	/**
	 * Escapes the user name for use as a value in an LDAP search filter.
	 */
	private static Object[] filterArgs(String username) {
		return new Object[] { username != null ? LdapEncoder.filterEncode(username) : null };
	}

	/**
	 * Escapes the user name for use as an attribute value in a distinguished name.
	 */
	private static Object[] dnArgs(String username) {
		return new Object[] { username != null ? LdapEncoder.nameEncode(username) : null };
	}

	public UserDto ldapAuthenticate(String username, String password, final boolean updateAccount) throws LoginException {
		UserDto user = null;
		// DN-escaped because the value is inserted into a distinguished name; search mode uses
		// filterArgs instead.
		final Object[] args = dnArgs(username);
		long startLdapAuth = System.currentTimeMillis();
		log.debug("Starting authentication");

		if (userDNFormatArray != null) {
			for (MessageFormat dnFormat : userDNFormatArray) {
				if (dnFormat != null) {
					try {
						final String dn = dnFormat.format(args);
						// The first pattern whose DN authenticates wins, and later patterns are
						// not tried.
						if ((user = ldapDao.authenticate(dn, password)) != null) {
							break;
						}
					} catch (javax.security.auth.login.AccountNotFoundException ex) {
						user = null;
					}
				}
			}
		} else if (userSearchFormat != null) {
			final String filter = userSearchFormat.format(filterArgs(username));
			// Subtree scope searches everything below each base, while one-level scope searches
			// only its direct children.
			user = ldapDao.authenticate(getUserBaseEnumeration(), isUserSubtree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE, filter, password);
		}

		// User is also null here when neither patterns nor a search filter are configured, so that
		// case is reported as an unknown account.
		if (user == null) {
			throw new AccountNotFoundException("login.error.username.invalid");
		}

		// Only successful LDAP logins are timed and recorded.
		if (ldapInfoProvider != null) {
			long finishLdapAuth = System.currentTimeMillis();
			long timeOfLdapAuth = finishLdapAuth - startLdapAuth;
			ldapInfoProvider.addNewLdapLogin(timeOfLdapAuth);
		} else {
			log.warn("LDAP Monitoring is disabled");
		}

		return user;
	}

	@Override
	protected UserDto doAuthenticate(HttpServletRequest request) throws LoginException {
		UserDto user = null;
		if (isEnabled()) {
			String name = null;
			if (request != null) {
				// The container's remote user is preferred; the SSO request header is read only
				// when that is blank and the header option is enabled in Config.
				name = StringUtils.trimToNull(request.getRemoteUser());
				if (log.isDebugEnabled()) {
					log.debug("Request remote user: " + name);
				}
				if (name == null) {
					final String accountNameInRequestHeader = Config.getAccountAutoLoginRequestHeader();
					if (Config.isAccountAutoLoginRequestHeaderEnabled() && accountNameInRequestHeader != null) {
						name = StringUtils.trimToNull(request.getHeader(accountNameInRequestHeader));
						if (log.isDebugEnabled()) {
							log.debug("Request SSO user: " + name + " for header: " + accountNameInRequestHeader);
						}
					}
				}
			}

			// No password is checked on this path: the name is only looked up in LDAP, and a null
			// name yields null and hence AccountNotFoundException.
			user = findUserByName(name);
		} else {
			user = super.doAuthenticate(request);
		}

		if (user == null) {
			throw new AccountNotFoundException("login.error.username.invalid");
		}
		// set authentication
		user.setAuthentication(true);
		return user;
	}

	/**
	 * Search the LDAP tree for a user with a given name, but do not perform authentication.
	 * 
	 * @param username user name to search for
	 * @return the LDAP user or <code>null</code>
	 */
	public UserDto findUserByName(String username) {
		UserDto user = null;
		if (username != null) {
			final Object[] args = dnArgs(username);

			if (userDNFormatArray != null) {
				for (MessageFormat dnFormat : userDNFormatArray) {
					if (dnFormat != null) {
						final String dn = dnFormat.format(args);
						if ((user = ldapDao.lookup(dn)) != null) {
							break;
						}
					}
				}
			} else if (userSearchFormat != null) {
				final int scope = isUserSubtree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
				final String filter = userSearchFormat.format(filterArgs(username));
				for (Enumeration<String> base = getUserBaseEnumeration(); base.hasMoreElements();) {
					List<UserDto> found = ldapDao.search(base.nextElement(), scope, filter);
					// Only a unique match is accepted; zero or several hits under a base move on
					// to the next base, and if no base gives exactly one the result stays null.
					if (found != null && found.size() == 1) {
						user = found.get(0);
						break;
					}
				}
			}
		}

		return user;
	}
	
	public LdapDao getLdapDao() {
		return ldapDao;
	}

	public void setLdapDao(LdapDao ldapDao) {
		this.ldapDao = ldapDao;
	}

}
