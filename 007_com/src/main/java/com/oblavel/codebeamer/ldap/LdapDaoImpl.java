/*
 * Implements the user DAO on Spring LDAP. ldapTemplate does the reads and writes, and ldapServer
 * supplies the base path and the credential bind, so both setters must be called before use. The
 * inherited getMapper() turns users into directory attributes and back. Authentication first finds
 * exactly one user, either by DN lookup or by filter search over one or more bases. It then binds
 * as that user's full DN with the given password. Bind failures are turned into specific
 * LoginException subclasses by parsing the hexadecimal sub error code from the directory's error
 * message, and each exception message is a login message key.
 */
package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.security.auth.login.AccountException;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.AccountLockedException;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * LDAP provider implementation.
 */
public class LdapDaoImpl extends UserMapping implements LdapDao {
	/** Logger. */
	public static final Logger logger = Logger.getLogger(LdapDaoImpl.class);
	/**
	 * Sub error codes compared in throwLoginException against the value parsed by
	 * parseSubErrorCode.
	 */
	public static final int USERNAME_NOT_FOUND = 0x525;
	public static final int INVALID_PASSWORD = 0x52e;
	public static final int INVALID_LOGON_HOURS = 0x530;
	public static final int PASSWORD_EXPIRED = 0x532;
	public static final int ACCOUNT_DISABLED = 0x533;
	public static final int ACCOUNT_EXPIRED = 0x701;
	public static final int PASSWORD_MUST_CHANGE = 0x773;
	public static final int ACCOUNT_LOCKED = 0x775;

	/**
	 * Captures three or four lowercase hex digits after "data " anywhere in a single-line message.
	 * Uppercase digits or a message with line breaks do not match.
	 */
	private static final Pattern SUB_ERROR_CODE = Pattern.compile(".*data\\s([0-9a-f]{3,4}).*");
	/**
	 * Shared by all group searches; it holds no per-call state.
	 */
	private static final GroupMapper GROUP_MAPPER = new GroupMapper();

	// Spring specific:
	private LdapContextSource ldapServer;
	/**
	 * Used for all lookups, searches and writes. ldapServer is used only for the base path and the
	 * authentication bind.
	 */
	private LdapTemplate ldapTemplate;

	/** Setter. */
	public void setLdapServer(final LdapContextSource ldapServer) {
		this.ldapServer = ldapServer;
	}

	public void setLdapTemplate(final LdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}

	@Override
	public void create(final UserDto user) {
		// Attributes are filled into a fresh adapter by the mapper and then bound at the user's
		// LDAP name, so the name must be set on the user beforehand.
		DirContextAdapter context = new DirContextAdapter();

		getMapper().mapToContext(user, context);

		ldapTemplate.bind(user.getLdapName(), context, null);
	}

	@Override
	public void delete(final UserDto user) {
		ldapTemplate.unbind(user.getLdapName());
	}

	@Override
	public void update(final UserDto user) {
		// Loads the current entry first so that mapToContext records changes against it and
		// modifyAttributes sends only those. Skipping the lookup would leave nothing to compare
		// against.
		DirContextOperations context = ldapTemplate.lookupContext(user.getLdapName());

		getMapper().mapToContext(user, context);

		ldapTemplate.modifyAttributes(context);
	}

	@Override
	public List<UserDto> listBindings(final String base) {
		// A null or blank base becomes "", meaning the context source's own base.
		return ldapTemplate.listBindings(StringUtils.trimToEmpty(base), getMapper());
	}

	@Override
	public List<String> list(String base) {
		return ldapTemplate.list(StringUtils.trimToEmpty(base));
	}

	@Override
	public UserDto lookup(final String dn) {
		// Fetches only the attributes the mapper knows about. A missing DN surfaces as
		// NameNotFoundException, which the authenticate overloads translate.
		return (UserDto) ldapTemplate.lookup(StringUtils.trimToEmpty(dn), getMapper().getAttributes(), getMapper());
	}

	@Override
	public UserDto lookup(final Name dn) {
		return (UserDto) ldapTemplate.lookup(dn, getMapper().getAttributes(), getMapper());
	}

	@Override
	public List<UserDto> search(final String base, final String filter) {
		// Default scope is the whole subtree below the base.
		return search(base, SearchControls.SUBTREE_SCOPE, filter);
	}

	@Override
	public List<UserDto> search(final String base, final int scope, final String filter) {
		return ldapTemplate.search(StringUtils.trimToEmpty(base), filter, scope, getMapper().getAttributes(), getMapper());
	}

	@Override
	public List<UserDto> search(Enumeration<String> base, final int scope, final String filter) {
		// Searches each base in turn and concatenates the hits. A null or empty enumeration
		// returns an empty immutable list. The first non-empty result list is kept and later hits
		// are appended to it, e.g. bases giving 2, 0 and 1 users return 3. Users found under
		// overlapping bases appear more than once.
		List<UserDto> result = Collections.emptyList();
		if (base != null && base.hasMoreElements()) {
			UserMapper mapper = getMapper();
			String[] attribs = mapper.getAttributes();

			while (base.hasMoreElements()) {
				List<UserDto> found = ldapTemplate.search(StringUtils.trimToEmpty(base.nextElement()), filter, scope, attribs, mapper);
				if (found != null && found.size() > 0) {
					if (result.isEmpty()) {
						result = found;
					} else {
						result.addAll(found);
					}
				}
			}
		}

		return result;
	}

	@Override
	public List<UserDto> search(Iterable<String> base, final int scope, final String filter) {
		// Adapts the Iterable so that both overloads share one loop; null stays null and yields an
		// empty list.
		return search(base != null ? new IteratorEnumeration(base.iterator()) : null, scope, filter);
	}

	@Override
	public List<UserDto> findAll() {
		// A null base becomes "", so this lists every entry below the context base that the mapper
		// returns.
		final String allFilter = "(objectclass=*)";
		return search(null, allFilter);
	}

	@Override
	public UserDto authenticate(final String dn, final String password) throws LoginException {
		// Direct DN lookup. A DN that is not present is reported as an invalid user name, with the
		// directory exception kept as cause.
		UserDto found = null;
		try {
			found = lookup(dn);
		} catch (NameNotFoundException ex) {
			throw (AccountNotFoundException) new AccountNotFoundException("login.error.username.invalid").initCause(ex);
		}

		return authenticate(found, password);
	}

	@Override
	public UserDto authenticate(final Name dn, final String password) throws LoginException {
		UserDto found = null;
		try {
			found = lookup(dn);
		} catch (NameNotFoundException ex) {
			throw (AccountNotFoundException)new AccountNotFoundException("login.error.username.invalid").initCause(ex);
		}

		return authenticate(found, password);
	}

	@Override
	public UserDto authenticate(String base, String filter, String password) throws LoginException {
		// Delegates with subtree scope.
		return authenticate(base, SearchControls.SUBTREE_SCOPE, filter, password);
	}

	/**
	 * Find all user group that the user belongs to.
	 *
	 * @param userDN
	 *            DN of the user to search the user's groups for.
	 * @return Returns the list of the user's groups.
	 * @throws InvalidNameException
	 */
	@Override
	public List<LdapGroupDto> findUserGroups(Name userDN) throws InvalidNameException {
		// Builds the user's full DN by putting the context base path in front of the relative
		// userDN, because group member values hold full DNs. It then searches from the context
		// base for Group entries with that member, e.g. (&(objectClass=Group)(member=...)).
		DistinguishedName searchName = new DistinguishedName();

		DistinguishedName baseLdapPath = ldapServer.getBaseLdapPath();
		if (baseLdapPath != null) {
			searchName.addAll(baseLdapPath);
		}
		searchName.addAll(userDN);

		AndFilter filter = new AndFilter();
		filter.and(new EqualsFilter("objectClass", "Group"));
		filter.and(new EqualsFilter("member",searchName.toString()));
		String filterString = filter.encode();
		if (logger.isDebugEnabled()) {
			logger.debug("Execute search for user groups with filter: <" + filterString + ">");
		}
		// Base "" here is relative to the context source, and results are mapped by the shared
		// GroupMapper.
		List<LdapGroupDto> found = ldapTemplate.search("", filterString, GROUP_MAPPER);
		return found;
	}

	@Override
	public UserDto authenticate(String base, int searchScope, String filter, String password) throws LoginException {
		// Exactly one match is required. Zero or several matches are logged with the count and
		// refused as an unknown user name.
		List<UserDto> found = search(base, searchScope, filter);

		if (found.size() != 1) {
			logger.warn("Unable to find unique user matching in authentication; base: '" + base + "'; filter: '" + filter
					+ "'. Found " + found.size() + " matching entries");
			throw new AccountNotFoundException("login.error.username.invalid");
		}

		return authenticate(found.get(0), password);
	}

	/**
	 * Authenticate a user with the specified <param>password</param> in the listed <param>domains</param>. The <param>filter</param> is used to search for
	 * the user.
	 *
	 * @throws LoginException
	 *             when no user or more than one user found.
	 */
	@Override
	public UserDto authenticate(Enumeration<String> domains, final int scope, final String filter, final String password) throws LoginException {
		// Walks the domains in order and skips any domain with no match. The first domain with
		// exactly one match decides the outcome, whether that is success or a login exception. A
		// domain with several matches stops the whole search and ends in AccountNotFoundException,
		// even if a later domain would have one match; e.g. counts [0, 1] authenticate the second
		// domain's user, while [2, 1] fail.
		if (domains != null && domains.hasMoreElements()) {
			UserMapper mapper = getMapper();
			String[] attribs = mapper.getAttributes();

			while (domains.hasMoreElements()) {
				String base = StringUtils.trimToEmpty(domains.nextElement());
				List<UserDto> found = ldapTemplate.search(base, filter, scope, attribs, mapper);

				if (found != null && found.size() > 0) {
					if (found.size() > 1) {
						logger.warn("Found " + found.size() + " users, matching \"" + filter + "\" in \"" + base + "\"");
						break;
					} else {
						return authenticate(found.get(0), password);
					}
				}
			}
		}

		throw new AccountNotFoundException("login.error.username.invalid");
	}

	@Override
	public UserDto authenticate(Iterable<String> base, final int scope, final String filter, final String password) throws LoginException {
		// Same adaptation as the Iterable search.
		return authenticate(base != null ? new IteratorEnumeration(base.iterator()) : null, scope, filter, password);
	}

	/**
	 * Authenticates a user.
	 *
	 * @param user
	 *            the looked up user.
	 * @param password
	 *            the user's password.
	 * @return the found user, if there is one.
	 */
	protected UserDto authenticate(final UserDto user, final String password) throws LoginException {
		// Clears the flag first so that the returned user is marked authenticated only after a
		// successful bind in this call.
		if (user != null) {
			user.setAuthentication(false);
		} else {
			throw new AccountNotFoundException("login.error.username.invalid");
		}

		// A blank password is refused before any bind is attempted.
		if (StringUtils.isNotBlank(password)) {
			Name userDN = user.getLdapName();

			try {
				// The base path is appended to a new DistinguishedName, so the context source's
				// base is not extended; the user's LDAP name must therefore be relative to that
				// base.
				DistinguishedName basePath = new DistinguishedName(ldapServer.getBaseLdapPath());
				userDN = basePath.addAll(user.getLdapName());

				if (logger.isDebugEnabled()) {
					logger.debug("BasePath: " + basePath + "; userDN: " + userDN + "; pwd length: " + StringUtils.length(password));
				}

				// binding with the user's DN and password verifies the credentials
				DirContext ctx = ldapServer.getContext(userDN.toString(), password);

				// A null context is only logged, and the user is returned with authentication
				// still false.
				if (ctx != null) {
					user.setAuthentication(true);
					ctx.close();
				} else {
					logger.warn("Got no context for: " + userDN);
				}
			} catch (Exception ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("Authentication failed for user '" + userDN + "' pwd length: " + StringUtils.length(password), ex);
				} else if (logger.isInfoEnabled()) {
					logger.info("Authentication failed for user '" + userDN + "' pwd length: " + StringUtils.length(password));
				}

				// throwLoginException always throws, so a failed bind never reaches the return
				// below.
				throwLoginException(parseSubErrorCode(ex.getMessage()), ex);
			}
		} else {
			throw new CredentialNotFoundException("login.error.password.required");
		}

		return user;
	}

	/** Extract the hexadecimal sub error code from a LDAP error message, e.g. "Error 49 (Invalid Credentials); data 775, v1db1" */
	public static int parseSubErrorCode(final String message) {
		// -1 is not a case in throwLoginException, so an unparsable or null message ends as the
		// generic "login.error".
		if (message == null) {
			return -1;
		}

		Matcher match = SUB_ERROR_CODE.matcher(message);

		if (match.matches()) {
			// The digits are read as hex, e.g. "...; data 775, v1db1" gives 0x775, i.e.
			// ACCOUNT_LOCKED.
			return Integer.parseInt(match.group(1), 16);
		}

		return -1;
	}

	public static void throwLoginException(final int code, Exception cause) throws LoginException {
		LoginException ex = null;
		// Both PASSWORD_EXPIRED and PASSWORD_MUST_CHANGE map to CredentialExpiredException, told
		// apart only by their message keys. Any other code falls to the generic LoginException.
		switch (code) {
		case USERNAME_NOT_FOUND:
			ex = new AccountNotFoundException("login.error.username.invalid");
			break;

		case INVALID_PASSWORD:
			ex = new CredentialNotFoundException("login.error.password.invalid");
			break;

		case INVALID_LOGON_HOURS:
			ex = new FailedLoginException("login.error.hours.invalid");
			break;

		case PASSWORD_EXPIRED:
			ex = new CredentialExpiredException("login.error.password.expired");
			break;

		case ACCOUNT_DISABLED:
			ex = new AccountException("login.error.account.disabled");
			break;

		case ACCOUNT_EXPIRED:
			ex = new AccountExpiredException("login.error.account.expired");
			break;

		case PASSWORD_MUST_CHANGE:
			ex = new CredentialExpiredException("login.error.password.must.change");
			break;

		case ACCOUNT_LOCKED:
			ex = new AccountLockedException("login.error.account.locked");
			break;

		default:
			ex = new LoginException("login.error");
			break;
		}

		// Every branch above assigns ex, so this method always throws. It attaches the cause when
		// one is given.
		if (ex != null) {
			if (cause != null) {
				ex.initCause(cause);
			}

			throw ex;
		}
	}
}
