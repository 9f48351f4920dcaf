/*
 * Reads and saves the application configuration text that subclasses load and store through
 * loadConfiguration() and doSave(). Text is parsed as JSON when its first non-whitespace character
 * is a brace, and as XML otherwise. The override-aware read can layer a classpath XML file onto
 * the stored configuration and decrypts known password properties. Saving accepts only
 * ExtendedJsonConfiguration, encrypts those passwords with a marker prefix, serialises them via
 * ConfigWriter and stores the text with the saving user. It then returns the override-aware read,
 * so callers get decrypted values back.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.RpeConfig;
import com.oblavel.codebeamer.config.utils.ConfigWriter;
import com.oblavel.codebeamer.config.utils.JsonConfigLoader;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfigCreator;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.diff.GoogleDiffMatchPatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ConfigurationUtils;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;

/**
 * Provides limited access to the read from the configuration storage.
 * Override files lays in the classpath.
 * {@link Configuration#getString(String)} could be called on the loaded {@link Configuration}.
 */
public abstract class AbstractConfigurationManager {

	private static final Logger logger = Logger.getLogger(AbstractConfigurationManager.class);

	/**
	 * The override file is on by default and named my-general.xml, and the setters below can
	 * change both.
	 */
	private boolean isOverrideConfigurationUsed = true;

	private String overrideConfigurationFileName = "my-general.xml";

	protected abstract ApplicationConfiguration loadConfiguration() throws ConfigurationException;

	protected abstract void doSave(ApplicationConfiguration configuration) throws ConfigurationException;

	public Configuration readConfigurationWithOverride() throws ConfigurationException {
		// The inner call fetches the stored record from the subclass, and its text is parsed by
		// the String overload.
		Configuration config = loadConfiguration(loadConfiguration().getConfiguration());
		CompositeConfiguration compositeConfiguration = new CompositeConfiguration(config);

		if (isOverrideConfigurationUsed) {
			String overrideConfiguration = loadOverrideConfiguration();
			// A missing, unreadable or blank override file leaves only the stored configuration in
			// the composite.
			if (StringUtils.isNotBlank(overrideConfiguration)) {
				Configuration loadXMLConfiguration = loadXmlConfiguration(overrideConfiguration);
				compositeConfiguration.addConfiguration(loadXMLConfiguration);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(ConfigurationUtils.toString(compositeConfiguration));
		}
		// Passwords are decrypted only on this path, so readConfiguration() returns them still
		// encrypted with the marker prefix.
		return processBeforeRead(compositeConfiguration);
	}

	public Configuration readConfiguration() throws ConfigurationException {
		Configuration config = loadConfiguration(loadConfiguration().getConfiguration());

		if (logger.isDebugEnabled()) {
			logger.debug(ConfigurationUtils.toString(config));
		}

		return config;
	}

	public Configuration saveConfiguration(String configuration, UserDto user) throws ConfigurationException {
		Assert.notNull(configuration, "Configuration cannot be null");
		// An empty string fails this check with IllegalArgumentException before any parsing.
		Assert.isTrue(StringUtils.isNotEmpty(configuration));

		// Whether the parsed text passes the type check in the overload below depends on what the
		// JSON or XML loader returns.
		saveConfiguration(loadConfiguration(configuration), user);
		return readConfigurationWithOverride();
	}

	public Configuration saveConfiguration(Configuration configuration, UserDto user) throws ConfigurationException {
		Assert.notNull(configuration, "Configuration cannot be null");
		if (!(configuration instanceof ExtendedJsonConfiguration)) {
			throw new ConfigurationException("Only ExtendedJsonConfiguration type of configuration can be saved");
		}

		// processBeforeSave writes the encrypted values back into the caller's configuration
		// object, so after saving that object holds encrypted passwords.
		save(ConfigWriter.writeConfiguration(processBeforeSave(configuration)), user);

		return readConfigurationWithOverride();
	}

	private Configuration processBeforeSave(Configuration configuration) {
		// A blank password is stored as null rather than as an encrypted empty value.
		configuration.setProperty("scc.bitbucket[@password]",
				encryptPassword(configuration.getString("scc.bitbucket[@password]")));
		configuration.setProperty("LDAP.server[@password]", encryptPassword(configuration.getString("LDAP.server[@password]")));
		RpeConfig.encryptPassword(configuration, password -> encryptPassword(password));
		return configuration;
	}

	private Configuration processBeforeRead(Configuration configuration) {
		configuration.setProperty("scc.bitbucket[@password]",
				decryptPassword(configuration.getString("scc.bitbucket[@password]")));
		configuration.setProperty("LDAP.server[@password]", decryptPassword(configuration.getString("LDAP.server[@password]")));
		RpeConfig.decryptPassword(configuration, password -> decryptPassword(password));
		return configuration;
	}

	protected void logDiffsOfXMLChange(String newConfiguration, String oldConfiguration) {
		// Identical texts skip the diff, which avoids a needless patch computation.
		if (newConfiguration.equals(oldConfiguration)) {
			logger.debug("There is not change in configuration");
			return;
		}

		try {
			logger.debug("Old content:\n" + oldConfiguration);
			logger.debug("Diff between:\n" + GoogleDiffMatchPatch.createPlainTextPatch(oldConfiguration, newConfiguration, false));
		} catch (Exception ex) {
			logger.warn("Failed to create diff of configuration changes", ex);
		}
	}

	protected String loadOverrideConfiguration() {
		if (!isOverrideConfigurationUsed) {
			return null;
		}

		return loadFromClasspath(overrideConfigurationFileName);
	}

	protected String loadFromClasspath(String fileName) {
		ClassPathResource resource = findResource(fileName);

		// A missing resource returns null, which the override-aware read treats as having no
		// override.
		if (!resource.exists()) {
			logger.debug(fileName + " is not found");
			return null;
		}

		try {
			return IOUtils.toString(resource.getInputStream(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.debug(fileName + " cannot be converted to string");
			return null;
		}
	}

	/**
	 * Subclasses can override this to resolve configuration files from another location.
	 */
	protected ClassPathResource findResource(String configurationFileName) {
		return new ClassPathResource(configurationFileName);
	}

	private void save(String configuration, UserDto user) throws ConfigurationException {
		if (logger.isDebugEnabled()) {
			// The extra load of the stored text for the diff happens only when debug logging is
			// on.
			logDiffsOfXMLChange(configuration, loadConfiguration().getConfiguration());
		}
		doSave(new ApplicationConfiguration(configuration, new ApplicationConfigCreator(user)));
	}

	protected Configuration loadConfiguration(String configuration) throws ConfigurationException {
		if (isJsonConfiguration(configuration)) {
			return loadJsonConfiguration(configuration);
		}
		return loadXmlConfiguration(configuration);
	}

	protected boolean isJsonConfiguration(String configuration) {
		// Whitespace is removed first, so leading spaces or newlines before the brace still mean
		// JSON, while null or any other text goes to the XML loader.
		return StringUtils.startsWith(StringUtils.deleteWhitespace(configuration), "{");
	}

	protected Configuration loadXmlConfiguration(String configuration) throws ConfigurationException {
		return XmlConfigLoader.loadXMLConfiguration(configuration, false);
	}

	protected Configuration loadJsonConfiguration(String configuration) throws ConfigurationException {
		return JsonConfigLoader.loadJsonConfiguration(configuration);
	}

	public boolean isOverrideConfigurationUsed() {
		return isOverrideConfigurationUsed;
	}

	public void setOverrideConfigurationUsed(boolean isOverrideConfigurationUsed) {
		this.isOverrideConfigurationUsed = isOverrideConfigurationUsed;
	}

	public void setOverrideConfigurationFileName(String overrideConfigurationFileName) {
		this.overrideConfigurationFileName = overrideConfigurationFileName;
	}

	private String decryptPassword(String password) {
		if (StringUtils.isBlank(password)) {
			return null;
		}

		// Every occurrence of the marker is removed, and a value without the marker is passed to
		// decrypt as it is.
		String clearedPassword = password.replace("CB-ENCRYPTED-", "");
		return Crypter.getInstance().decrypt(clearedPassword, Config.getCryptographyKey());
	}

	private String encryptPassword(String password) {
		if (StringUtils.isBlank(password)) {
			return null;
		}

		// A value that already carries the marker is returned unchanged, so saving twice does not
		// encrypt it twice: "secret" becomes the marker plus the ciphertext, and a second save
		// keeps that value.
		if (StringUtils.startsWith(password, "CB-ENCRYPTED-")) {
			return password;
		}

		return "CB-ENCRYPTED-" + Crypter.getInstance().encrypt(password, Config.getCryptographyKey());
	}
}
