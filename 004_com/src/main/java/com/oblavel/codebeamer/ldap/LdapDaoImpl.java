package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.naming.Name;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Extends UserMapping, so this DAO is itself the attribute template. Its UserDto properties
 * decide, through getMapper(), which LDAP attributes are read and written.
 */
public class LdapDaoImpl extends UserMapping implements LdapDao {

	/** Class logger. */
	public static final Logger logger = Logger.getLogger(LdapDaoImpl.class);

	/** Context source used to authenticate users relative to its base path. */
	private LdapContextSource ldapServer;

	/** Least-level interface to LDAP. */
	private LdapTemplate ldapTemplate;

	public LdapDaoImpl() {
	}

	public void setLdapServer(LdapContextSource ldapServer) {

		this.ldapServer = ldapServer;
	}

	public void setLdapTemplate(LdapTemplate ldapTemplate) {

		this.ldapTemplate = ldapTemplate;
	}

	public void create(UserDto user) {

		DirContextAdapter context = new DirContextAdapter();
		getMapper().mapToContext(user, context);
		// The adapter carries the mapped attributes itself, so no separate Attributes are passed.
		ldapTemplate.bind(user.getLdapName(), context, null);
	}

	public void delete(UserDto user) {

		ldapTemplate.unbind(user.getLdapName());
	}

	public void update(UserDto user) {

		// Looking the entry up first lets modifyAttributes send only the values that differ from
		// the stored entry.
		DirContextOperations context = ldapTemplate.lookupContext(user.getLdapName());
		getMapper().mapToContext(user, context);
		ldapTemplate.modifyAttributes(context);
	}

	/**
	 * @see LdapTemplate#listBindings(String, ContextMapper)
	 */
	public List<UserDto> listBindings(String base) {
		// trimToEmpty turns a null or blank base into "", which is the context source base itself.
		return ldapTemplate.listBindings(StringUtils.trimToEmpty(base), getMapper());
	}

	/**
	 * @see LdapTemplate#list(String)
	 */
	public List<String> list(String base) {
		return ldapTemplate.list(StringUtils.trimToEmpty(base));
	}

	/**
	 * Looks up the specified LDAP Distinguished Name ("DN")
	 * @return The mapped user.
	 *
	 * @see LdapTemplate#lookup(Name, ContextMapper)
	 */
	public UserDto lookup(String dn) {
		// Only the mapped attribute names are requested from the server.
		return (UserDto) ldapTemplate.lookup(StringUtils.trimToEmpty(dn), getMapper().getAttributes(), getMapper());
	}

	/**
	 * Looks up the specified LDAP Distinguished Name, {@link Name}.
	 * @see LdapTemplate#lookup(Name, ContextMapper)
	 */
	public UserDto lookup(Name dn) {
		return (UserDto) ldapTemplate.lookup(dn, getMapper().getAttributes(), getMapper());
	}

	/**
	 * Search entries in the directory, merged from {@link #getAttributes()}, using subtree scope.
	 * @see LdapTemplate#search(String, String, ContextMapper)
	 * @see #search(String, int, String)
	 */
	public List<UserDto> search(String base, String filter) {
		return search(base, SearchControls.SUBTREE_SCOPE, filter);
	}

	/**
	 * Search entries in the directory, merged from {@link #getAttributes()}.
	 * @see LdapTemplate#search(String, String, ContextMapper)
	 */
	public List<UserDto> search(final String base, int searchScope, final String filter) {
		List<UserDto> users = ldapTemplate.search(StringUtils.trimToEmpty(base), filter, searchScope, getMapper().getAttributes(), getMapper());
		return users;
	}

	/**
	 * Search all entries in the directory, merged from {@link #getAttributes()}.
	 * @see LdapTemplate#search(String, String, ContextMapper)
	 */
	public List<UserDto> findAll() {
		final String allFilter = "(objectclass=*)";
		// The null base becomes "" in search, so this covers the whole subtree below the context
		// source base.
		return search(null,allFilter);
	}

	/**
	 * Comparable to {@link #lookup(String)} plus {@link #authenticate(UserDto, String)}.
	 * The mapped LDAP fields will be returned in result.
	 *
	 * @see #authenticate(Name, String)
	 */
	public UserDto authenticate(String userAuthDN, String userPassword) {

		return authenticate(lookup(userAuthDN), userPassword);
	}

	/**
	 * Comparable to {@link #lookup(Name)} plus {@link #authenticate(UserDto, String)}.
	 * The mapped LDAP fields will be returned in result.
	 *
	 * @see #lookup(Name)
	 * @see #authenticate(UserDto, String)
	 */
	public UserDto authenticate(Name userAuthDN, String userPassword) {

		return authenticate(lookup(userAuthDN), userPassword);
	}

	/**
	 * Combination of {@link LdapOperations#search(String, String, int, ContextMapper)} and
	 * {@link #authenticate(UserDto, String)} using ever {@link SearchControls#SUBTREE_SCOPE subtree
	 * scope}. The mapped LDAP fields will be returned in result.
	 * <ul>
	 *  <li>The filter could be {@code (&(objectclass=inetOrgPerson)(uid=$USERNAME$))}, i.e.
	 *      {@code uid == $USERNAME$}
	 *  <li>The filter could be {@code (&(objectclass=inetOrgPerson)(cn=$USERNAME$))} for the RDN
	 *      being completed with the possible {@code base}.
	 * </ul>
	 * If not exactly one entry matches, <code>null</code> is returned.
	 */
	public UserDto authenticate(String base, String filter, final String userPassword) {

		return authenticate(base, SearchControls.SUBTREE_SCOPE, filter, userPassword);
	}

	/**
	 * Combination of {@link LdapOperations#search(String, String, int, ContextMapper)} and
	 * {@link #authenticate(UserDto, String)}.
	 * The mapped LDAP fields will be returned in result.
	 * If not exactly one entry matches, <code>null</code> is returned.
	 */
	public UserDto authenticate(String base, int searchScope, String filter, final String userPassword) {
		// Zero matches and several matches are both treated as failure. An ambiguous filter
		// therefore never binds as one of several users.
		List<UserDto> found = ldapTemplate.search(StringUtils.trimToEmpty(base), filter, searchScope, getMapper().getAttributes(), getMapper());
		if (found.size() != 1) {
			logger.warn("Unable to find unique user matching in authentication; base: '" + base + "'; filter: '" + filter + "'. Found " + found.size() + " matching entries");
			return null; // invalid authentication
		}
		// The found entry's DN is relative to the context source base. authenticate(UserDto,
		// String) adds the base.
		return authenticate(found.get(0), userPassword);
	}

	/**
	 * Using the {@link #setLdapServer(LdapContextSource) base of the LDAP server}, the supplied
     * <code>user</code> {@link UserDto#getLdapName() ldap name} will be used
	 * to {@link org.springframework.ldap.core.ContextSource#getContext(String, String) get context}.
	 * Sets {@link UserDto#setAuthentication(boolean)} to the outcome of the authentication.
	 * @return <code>user</code>
	 */
	protected UserDto authenticate(UserDto user, final String userPassword) {

		// A null user is returned unchanged as null.
		if (user != null) {
			// Reset first, so an instance reused from an earlier call cannot keep a stale
			// successful result.
			user.setAuthentication(false);
			// A blank password is refused without contacting the server. LDAP servers may accept a
			// bind with an empty password as an unauthenticated bind.
			if (StringUtils.isNotBlank(userPassword)) {
				Name userDN = user.getLdapName();
				try {
					// Prefixes the base to get the full bind DN. Example: base dc=example,dc=com
					// plus uid=jdoe gives uid=jdoe,dc=example,dc=com.
					DistinguishedName basePath = new DistinguishedName(this.ldapServer.getBaseLdapPath());
					userDN = basePath.addAll(user.getLdapName());
					if (logger.isDebugEnabled()) {
						logger.debug("BasePath: " + basePath + "; userDN: " + userDN + "; pwd length: " + StringUtils.length(userPassword));
					}
					// Binding as the user is the password check. Any exception, such as bad
					// credentials or no connection, leaves authentication false.
					DirContext ctx = this.ldapServer.getContext(userDN.toString(), userPassword);
					if (ctx != null) {
						// Don't want to do anything with the returned context -> discard
						user.setAuthentication(true);
						// Closed at once to release the connection; only the bind outcome matters.
						ctx.close();
					} else {
						logger.warn("Got no context for: " + userDN);
					}
				} catch (Exception ex) {
					// Authentication failed -> user stays unauthenticated
					if (logger.isDebugEnabled()) {
						logger.debug("Authentication failed for user '" + userDN + "' pwd length: " + StringUtils.length(userPassword), ex);
					} else if (logger.isInfoEnabled()) {
						logger.info("Authentication failed for user '" + userDN + "' pwd length: " + StringUtils.length(userPassword));
					}
				}
			}
		}
		// The same instance comes back whether or not the bind succeeded. Callers must check the
		// authentication flag, not just test for non-null.
		return user;
	}

}
