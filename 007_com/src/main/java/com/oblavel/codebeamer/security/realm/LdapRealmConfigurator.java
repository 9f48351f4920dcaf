/*
 * Builds the LDAP object graph from a configuration subtree, keyed by subpath or LDAP by default.
 * The graph is a context source, a connection pool over it, a template over the pool, a DAO that
 * also acts as the user mapping, a synchronizing realm using the DAO, and a caching realm around
 * that realm. Construction runs in afterPropertiesSet, so the application context and
 * configuration must be set first. The current bean state can be written back into a
 * configuration, and reinitBeans rebuilds the beans from such a copy held in memory. The getters
 * and the rebuild share one monitor, so a getter cannot return while a rebuild is in progress.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ISaveableToConfig;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.ldap.LdapConnectionPool;
import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.ldap.LdapDaoContextSource;
import com.oblavel.codebeamer.ldap.LdapDaoImpl;
import com.oblavel.codebeamer.ldap.UserMapping;
import com.oblavel.codebeamer.manager.support.Crypter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;

/**
 * Programmatical configuration for the LDAP beans.
 *
 */
public class LdapRealmConfigurator implements ApplicationContextAware, InitializingBean, ISaveableToConfig {

	private static final Logger logger = Logger.getLogger(LdapRealmConfigurator.class);

	/**
	 * When false, buildLdapBeans creates nothing and only logs a warning.
	 */
	private boolean enabled = true;

	private ApplicationContext context;
	/**
	 * Source for buildLdapBeans and target of save(); buildLdapBeans throws
	 * IllegalArgumentException when it is unset.
	 */
	private Configuration config;
	/**
	 * Key of the LDAP subtree in config; null or empty means LDAP.
	 */
	private String subpath;

	private LdapContextSource server;
	private LdapConnectionPool pool;
	private UserMapping mapping;
	private LdapRealm realm;
	private CachingRealm cache;

	/**
	 * Disables the whole bean creation. DEFAULT: true
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) {
		this.context = applicationContext;
	}

	public void setConfig(final Configuration config) {
		this.config = config;
	}

	public void setSubpath(final String subpath) {
		this.subpath = subpath;
	}

	public void setServer(LdapContextSource server) {
		this.server = server;
	}

	public synchronized LdapContextSource getServer() {
		return server;
	}

	public synchronized LdapConnectionPool getPool() {
		return pool;
	}

	public void setPool(LdapConnectionPool pool) {
		this.pool = pool;
	}

	public void setMapping(UserMapping mapping) {
		this.mapping = mapping;
	}

	public synchronized UserMapping getMapping() {
		return mapping;
	}

	public void setRealm(LdapRealm realm) {
		this.realm = realm;
	}

	public synchronized LdapRealm getRealm() {
		return realm;
	}

	public void setCache(CachingRealm cache) {
		this.cache = cache;
	}

	public synchronized CachingRealm getCache() {
		return cache;
	}

	private LdapDaoImpl ldapDao;
	private LdapTemplate ldapTemplate;

	public synchronized LdapDao getLdapDao() {
		return ldapDao;
	}

	public synchronized LdapTemplate getLdapTemplate() {
		return ldapTemplate;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		buildLdapBeans();
	}

	public void buildLdapBeans() {
		if (!enabled) {
			logger.warn("LDAP bean configuration is disabled.");
			return;
		}

		if (config == null) {
			throw new IllegalArgumentException("Missing configuration");
		}

		// The subset is keyed relative to the LDAP node, so later keys such as server[@password]
		// resolve inside it.
		Configuration LDAP = config.subset(StringUtils.defaultIfEmpty(subpath, "LDAP"));
		buildLdapBeans(LDAP);
	}

	private synchronized void buildLdapBeans(final Configuration LDAP) {
		// Server, mapping, realm and cache are cleared first, so the early return below leaves
		// them null.
		this.server = null;
		this.mapping = null;
		this.realm = null;
		this.cache = null;

		if (LDAP == null) {
			logger.warn("Ldap beans can not be configured, because the LDAP configuration is missing from general.xml");
			return;
		}
		
		logger.debug("Configuring LDAP-realm beans");

		server = context.getBean("ldapServerProto",LdapContextSource.class);
		try {
			// The injector instance is discarded, so only what its constructor does to the server
			// bean counts. Failures in this block are only logged, and construction continues with
			// this server.
			new PropertyInjectorConfig(LDAP, "server", server);
			// fetch and inject the password set manually by the user
			server.setPassword(LDAP.getString("server[@password]"));
			// Runs after every property, including the password, is in place so the context source
			// initialises from the final values.
			server.afterPropertiesSet();
		} catch (Throwable ex) {
			logger.warn("Configuring LdapContextSource failed", ex);
		}

		ldapConnectionPool = context.getBean("ldapConnectionPoolProto", LdapConnectionPool.class);
		// The pool wraps the server and the template reads through the pool, while the DAO gets
		// both the raw server and the template.
		ldapConnectionPool.setContextSource(server);
		pool = ldapConnectionPool;

		ldapTemplate = context.getBean("ldapTemplateProto",LdapTemplate.class);
		ldapTemplate.setContextSource(ldapConnectionPool);

		ldapDao = context.getBean("ldapDaoProto",LdapDaoImpl.class);
		ldapDao.setLdapServer(server);
		ldapDao.setLdapTemplate(ldapTemplate);

		// The DAO object itself serves as the UserMapping, so the mapping settings are injected
		// into the DAO.
		mapping = ldapDao;
		try {
			new PropertyInjectorConfig(LDAP, "mapping", mapping);
		} catch (Throwable ex) {
			logger.warn("Configuring UserMapping failed", ex);
		}

		// The realm is obtained as LdapSynchronizingRealm, which saveConfiguration checks for when
		// writing storePassword.
		realm = context.getBean("ldapRealmProto", LdapSynchronizingRealm.class);
		realm.setLdapDao(ldapDao);

		try {
			new PropertyInjectorConfig(LDAP, "realm", realm);

			Configuration realmConfig =  LDAP.subset("realm");
			if (realmConfig != null) {
				// element values take precedence over the attribute values
				realm.setUserBase(realmConfig.getString("userBase", realmConfig.getString("[@userBase]", null)));
				realm.setUserPattern(realmConfig.getString("userPattern", realmConfig.getString("[@userPattern]", null)));
				realm.setUserSearch(realmConfig.getString("userSearch", realmConfig.getString("[@userSearch]", null)));
			}

		} catch (Throwable ex) {
			logger.warn("Configuring LdapRealm failed", ex);
		}

		// The cache wraps whatever realm exists at this point, even if configuring that realm
		// failed above.
		cache = new CachingRealm(realm);
		try {
			new PropertyInjectorConfig(LDAP, "cache", cache);
		} catch (Throwable ex) {
			logger.warn("Configuring CachingRealm failed", ex);
		}
	}

	private LdapConnectionPool ldapConnectionPool;

	public void reinitBeans() {
		// save the in-memory representation of the bean configuration
		XMLConfiguration inMemoryConfiguration = new XMLConfiguration();
		// The in-memory copy always uses the key ldap, independent of subpath, and includes the
		// server password.
		this.saveConfiguration(inMemoryConfiguration, "ldap");

		if (logger.isDebugEnabled()) {
			// the logged copy does not contain the server password
			XMLConfiguration loggedConfiguration = new XMLConfiguration(inMemoryConfiguration);
			loggedConfiguration.clearProperty("ldap.server[@password]");
			logger.debug("Reinitializing beans using xml configuration:" + getXML(loggedConfiguration));
		}
		// initialize the bean based on the in-memory configuration
		buildLdapBeans(inMemoryConfiguration.subset("ldap"));
	}

	private String getXML(XMLConfiguration xmlConfig) {
		StringWriter savedXMLBuf = new StringWriter();
		try {
			// Write the configuration into the Writer
			xmlConfig.write(savedXMLBuf);
		} catch (ConfigurationException | IOException e) {
			// On a write failure the stack trace becomes the returned text, so the debug log shows
			// the error instead of the XML.
			e.printStackTrace(new PrintWriter(savedXMLBuf));
		}
		return savedXMLBuf.toString();
	}

	public void save() {
		// Writes into the configuration given to setConfig; a null configuration is ignored.
		save(config);
	}

	@Override
	public void save(final Configuration config) {
		if (config != null) {

			String ldap = StringUtils.defaultIfEmpty(subpath, "LDAP");

			saveConfiguration(config, ldap);
		}
	}

	/**
	 * Returns the default password (stored password) of the LDAP connection
	 * @return the stored password or null
	 */
	public String getDefaultPassword() {
		// Reads the global Config configuration, not the one given to setConfig.
		Configuration lconfig = Config.getConfiguration();
		if (lconfig != null) {
			return getStoredPassword(lconfig);
		}
		return null;
	}

	private void saveConfiguration(final Configuration config, final String ldap) {
		if (server != null) {
			final String path = ldap + ".server";
			config.clearProperty(path + "[@url]");
			config.clearProperty(path + "[@urls]");
			final String[] urls = server.getUrls();
			if (urls != null && urls.length > 0) {
				StringBuilder buf = new StringBuilder(urls.length * 80);
				boolean multiple = false;
				for (String url : urls) {
					if ((url = StringUtils.trimToNull(url)) != null) {
						if (buf.length() > 0) {
							buf.append(", ");
							multiple = true;
						}
						buf.append(url);
					}
				}
				if (multiple) {
					config.setProperty(path + "[@urls]", buf.toString());
				} else {
					config.setProperty(path + "[@url]", buf.toString());
				}
			} else {
				config.setProperty(path + "[@url]", "");
			}
			config.setProperty(path + "[@base]", server.getBaseLdapPathAsString());
			config.setProperty(path + "[@anonymousReadOnly]", Boolean.toString(server.isAnonymousReadOnly()));
			if (server instanceof LdapDaoContextSource) {
				LdapDaoContextSource ldapServer = (LdapDaoContextSource)server;
				config.setProperty(path + "[@userDn]", ldapServer.getUserDn());
				// The password is written exactly as the server bean returns it.
				config.setProperty(path + "[@password]", ldapServer.getPassword());
				config.setProperty(path + "[@connectTimeout]", String.valueOf(ldapServer.getConnectTimeout()));
				config.setProperty(path + "[@readTimeout]", String.valueOf(ldapServer.getReadTimeout()));
				config.setProperty(path + "[@referral]", ldapServer.getReferral());
			}
		}

		if (mapping != null) {
			final String path = ldap + ".mapping";
			// The whole mapping node is cleared first, so attributes not written below do not
			// survive.
			config.clearProperty(path);
			final Map<String, String> map = mapping.getMapper().getMapping();
			if (map != null && map.size() > 0) {
				// Each of the sixteen attributes is written every time, as an empty string when
				// the mapper has no entry for it.
				addProperty(config, path, "name", map);
				addProperty(config, path, "password", map);
				addProperty(config, path, "title", map);
				addProperty(config, path, "firstName", map);
				addProperty(config, path, "lastName", map);
				addProperty(config, path, "company", map);
				addProperty(config, path, "address", map);
				addProperty(config, path, "zip", map);
				addProperty(config, path, "city", map);
				addProperty(config, path, "state", map);
				addProperty(config, path, "country", map);
				addProperty(config, path, "timeZonePattern", map);
				addProperty(config, path, "email", map);
				addProperty(config, path, "mailSuffix", map);
				addProperty(config, path, "phone", map);
				addProperty(config, path, "mobile", map);

				// Overwrites the mailSuffix attribute written from the map above with the
				// mapping's own value.
				config.setProperty(path + "[@mailSuffix]", mapping.getMailSuffix());
			}
		}

		if (realm != null) {
			final String path = ldap + ".realm";
			config.setProperty(path + "[@enabled]", Boolean.toString(realm.isEnabled()));
			config.setProperty(path + "[@fallback]", Boolean.toString(realm.isFallback()));

			// Patterns are saved as child elements and their attribute forms removed, matching the
			// element-first reading in buildLdapBeans.
			config.setProperty(path + ".userPattern", realm.getUserPattern());
			config.setProperty(path + ".userSearch", realm.getUserSearch());
			config.setProperty(path + ".userBase", realm.getUserBase());

			config.clearProperty(path + "[@userPattern]");
			config.clearProperty(path + "[@userSearch]");
			config.clearProperty(path + "[@userBase]");

			config.setProperty(path + "[@userSubtree]", Boolean.toString(realm.isUserSubtree()));

			if (realm instanceof LdapSynchronizingRealm) {
				LdapSynchronizingRealm ldapRealm = (LdapSynchronizingRealm)realm;
				config.setProperty(path + "[@storePassword]", Boolean.toString(ldapRealm.isStorePassword()));
			}
		}
		if (cache != null) {
			final String path = ldap + ".cache";
			config.setProperty(path + "[@enabled]", Boolean.toString(cache.isEnabled()));
			config.setProperty(path + "[@successTTL]", String.valueOf(cache.getSuccessTTL()));
			config.setProperty(path + "[@failureTTL]", String.valueOf(cache.getFailureTTL()));
		}
	}

	private String getStoredPassword(final Configuration lconfig) {
		// Uses the same subpath-based key as saveConfiguration, so it returns what save last
		// stored there.
		final String ldap = StringUtils.defaultIfEmpty(subpath, "LDAP") + ".server";
		return lconfig.getString(ldap + "[@password]");
	}

	private void addProperty(final Configuration config, final String path, final String propertyName, final Map<String, String> map) {
		config.setProperty(path + "[@" + propertyName + "]", map.containsKey(propertyName) ? map.get(propertyName) : "");
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Returns the current password of the LDAP connection
	 * @return the password or null
	 */
	public String getPassword() {
		// Returns the password of the live server bean, which may differ from the stored value
		// returned by getDefaultPassword.
		LdapDaoContextSource ldapServer = (LdapDaoContextSource)this.server;
		if (ldapServer != null) {
			return ldapServer.getPassword();
		}
		return null;
	}

	/**
	 * Encrypt the LDAP server's password
	 *
	 * @param config configuration in which LDAP server's password needs to be set if it transitioned from unencrypted to encrypted
	 * @return true if encryption occurred, false if password already encrypted
	 */
	public static boolean encryptPassword(Configuration config) {
		// Reads the fixed key LDAP, regardless of any subpath.
		String password = config.getString("LDAP.server[@password]");
		// The prefix check ignores case, so a value already carrying the marker is left unchanged
		// and the call returns false.
		if (StringUtils.startsWithIgnoreCase(password, "CB-ENCRYPTED-")) {
			return false;
		}
		// Encrypts the current value with the configured cryptography key and stores the marker
		// followed by the cipher text under the same key.
		config.setProperty("LDAP.server[@password]", "CB-ENCRYPTED-" + Crypter.getInstance().encrypt(password, Config.getCryptographyKey()));
		return true;
	}

	/**
	 * Check whether the password of the LDAP server is in an encrypted form
	 *
	 * @param config configuration
	 * @return true if LDAP server's password is encrypted
	 */
	public static boolean isEncryptedPassword(Configuration config) {
		String password = config.getString("LDAP.server[@password]");
		return (StringUtils.startsWithIgnoreCase(password, "CB-ENCRYPTED-"));
	}
}
