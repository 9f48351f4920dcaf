/*
 * Maps user records to and from directory entries through a Spring LdapTemplate, using one context
 * mapper for both writing and reading entries. Create, update and delete address entries by the
 * DTO's own LDAP name, while the lookups and searches trim string bases first. Authentication
 * first resolves the login name to a user entry through the normal template. It then binds again
 * with that entry's full DN and the supplied password on a separate, unpooled context source. The
 * template must be set before any method is called.
 */
package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.naming.Name;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.ldap.core.AuthenticationSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapEncoder;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.EqualsFilter;

/**
 * User Data Access Implementation.
 */
public class LdapDaoImpl implements LdapDao {

	private static Logger logger = Logger.getLogger(LdapDaoImpl.class);
	private LdapTemplate ldapTemplate;
	private LdapUserContextMapper contextMapper;
	
	public LdapDaoImpl() {
		// The same mapper instance is used for every write and every read in this class.
		this.contextMapper = new LdapUserContextMapper();
	}
	
	public void setLdapTemplate(LdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void create(final UserDto newUser) {
		final DirContextAdapter context = new DirContextAdapter();
		contextMapper.mapToContext(newUser, context);
		// Attributes are passed as null because the adapter already carries them from the mapper.
		this.ldapTemplate.bind(newUser.getLdapName(), context, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(final UserDto newUser) {
		this.ldapTemplate.unbind(newUser.getLdapName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(final UserDto updatedUser) {
		// Loading the existing entry first lets the adapter record only the changes the mapper
		// makes, so modifyAttributes sends modifications rather than a full replacement.
		final DirContextOperations context = this.ldapTemplate.lookupContext(updatedUser.getLdapName());
		contextMapper.mapToContext(updatedUser, context);
		this.ldapTemplate.modifyAttributes(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<UserDto> listBindings(final String base) {
		// A null or blank base becomes an empty name, which the template reads relative to its own
		// base path.
		return this.ldapTemplate.listBindings(StringUtils.trimToEmpty(base), this.contextMapper);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> list(final String base) {
		return this.ldapTemplate.list(StringUtils.trimToEmpty(base));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserDto lookup(final String dn) {
		return (UserDto) this.ldapTemplate.lookup(StringUtils.trimToEmpty(dn), this.contextMapper);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserDto lookup(final Name dn) {
		return (UserDto) this.ldapTemplate.lookup(dn, this.contextMapper);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<UserDto> search(final String base, final String filter) {
		final List<UserDto> users = this.ldapTemplate.search(StringUtils.trimToEmpty(base), filter, this.contextMapper);
		return users;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<UserDto> findAll() {
		// A presence test on objectclass matches every entry under the template's base, because
		// search turns the null base into an empty one.
		final String allFilter = "(objectclass=*)";
		return search(null, allFilter);
	}

	/**
	 * Holds the principal as mutable state so that authenticate can point one context source at
	 * each candidate DN in turn. The principal stays null until setUserDn is called.
	 */
	@SuppressWarnings("unchecked")
	class LdapAuthenticationSource implements AuthenticationSource {
		private String userDn;
		private String credentials;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getPrincipal() {
			return this.userDn;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getCredentials() {
			return this.credentials;
		}

		/**
		 * @return the userDn
		 */
		public String getUserDn() {
			return userDn;
		}

		/**
		 * @param userDn
		 *            the userDn to set
		 */
		public void setUserDn(String userDn) {
			this.userDn = userDn;
		}

		/**
		 * @param credentials
		 *            the credentials to set
		 */
		public void setCredentials(String credentials) {
			this.credentials = credentials;
		}
	}

	/**
	 * @see com.oblavel.codebeamer.ldap.LdapDao#authenticate(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public UserDto authenticate(String base, String name, String credentials) {
		base = StringUtils.trimToEmpty(base);
		name = StringUtils.trimToEmpty(name);
		// an empty password would be accepted by the server as an anonymous bind
		if (StringUtils.isEmpty(credentials)) {
			return null;
		}
		try {
			final LdapAuthenticationSource authenticationSource = new LdapAuthenticationSource();
			authenticationSource.setCredentials(credentials);

			final LdapContextSource sourceContext = (LdapContextSource) this.ldapTemplate.getContextSource();
			// Pooling and environment caching are turned off so that each getReadOnlyContext call
			// builds a fresh environment from the principal set at that moment.
			final LdapDaoContextSource authenticationSourceContext = new LdapDaoContextSource();
			authenticationSourceContext.setUrls(sourceContext.getUrls());
			authenticationSourceContext.setPooled(false);
			authenticationSourceContext.setCacheEnvironmentProperties(false);
			authenticationSourceContext.setAuthenticationSource(authenticationSource);
			authenticationSourceContext.afterPropertiesSet();

			UserDto authenticatedUser = null;
			try {
				// Strategy one treats the name as a DN relative to base and looks it up directly.
				// Any failure, such as an unparsable name or a missing entry, is logged and falls
				// through to the search.
				final DistinguishedName baseName = new DistinguishedName(base);
				final DistinguishedName ldapName = new DistinguishedName(baseName);
				ldapName.append(new DistinguishedName(name));
				final UserDto user = lookup(ldapName);
				if (user != null) {
					// The context source's base path is put before the entry's name, so the bind
					// uses an absolute DN.
					final DistinguishedName fullName = new DistinguishedName(sourceContext.getBaseLdapPath());
					fullName.addAll(user.getLdapName());
					authenticationSource.setUserDn(fullName.toString());
					// binding with the user's credentials fails if they are wrong
					authenticationSourceContext.getReadOnlyContext().close();
					authenticatedUser = user;
				}
			} catch (Exception ex) {
				logger.debug(ex);
				// skip
			}

			if (authenticatedUser == null) {
				// Strategy two turns the name into a filter, for example "uid=jdoe" into an
				// equality filter on uid with value jdoe. A name without '=', or one starting with
				// it, is only escaped and used as the whole filter.
				final int eq = name.indexOf('=');
				final String filter = eq > 0 ? new EqualsFilter(name.substring(0, eq), name.substring(eq + 1)).encode()
						: LdapEncoder.filterEncode(name);
				final List<UserDto> users = search(base, filter);
				// Each match is tried in order, and the first one whose bind succeeds is returned.
				// If none succeeds, the result is null.
				for (final UserDto user : users) {
					final DistinguishedName fullName = new DistinguishedName(sourceContext.getBaseLdapPath());
					fullName.addAll(user.getLdapName());
					authenticationSource.setUserDn(fullName.toString());
					if (logger.isDebugEnabled()) {
						logger.info("Name <" + authenticationSource.getUserDn() + ">");
					}
					try {
						authenticationSourceContext.getReadOnlyContext();
						authenticatedUser = user;
						break;
					} catch (Exception ex) {
						logger.debug(ex);
						// skip
					}
				}
			}
			return authenticatedUser;
		} catch (Exception ex) {
			// Failures outside the per-candidate handlers, such as setup or search errors, reach
			// the caller as unchecked exceptions.
			throw new RuntimeException(ex);
		}
	}
}
