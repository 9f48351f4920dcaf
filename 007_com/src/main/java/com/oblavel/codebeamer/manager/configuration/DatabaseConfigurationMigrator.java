/*
 * Copies database settings from the general configuration file into the static configuration. The
 * file's text is parsed as XML and the "database" element is read. Values come first through
 * PropertyInjectorConfig, with the element's JDBC_* attributes as a fallback. The password is then
 * resolved through DatabasePasswordResolver. Finally the connection properties and the
 * databaseprovider sub-properties are added. The static configuration is saved only when the
 * resulting DatabaseConfig reports itself configured.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.PropertyInjectorConfig;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.config.installer.StaticLocationConfig;
import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;

public class DatabaseConfigurationMigrator {

	private static Logger logger = Logger.getLogger(DatabaseConfigurationMigrator.class);

	private static final String CONFIG_TAG = "database";

	private PropertyFileStaticConfigurationManager staticConfigurationManager;

	private FileBasedConfigurationManager configurationManager;

	public DatabaseConfigurationMigrator(PropertyFileStaticConfigurationManager staticConfigurationManager,
			FileBasedConfigurationManager configurationManager) {
		this.staticConfigurationManager = staticConfigurationManager;
		this.configurationManager = configurationManager;
	}

	/**
	 * Any failure while reading the file yields a fresh DatabaseConfig, so whether anything is
	 * saved then depends on that object's isConfigured.
	 */
	public void migrate() throws CodebeamerException {
		DatabaseConfig databaseConfigFromFile = getDatabaseConfigFromGeneral();

		if (databaseConfigFromFile.isConfigured()) {
			updateConfigurationWithDatabaseConfigFromGeneral(databaseConfigFromFile);
		}
	}

	private void updateConfigurationWithDatabaseConfigFromGeneral(DatabaseConfig databaseConfig)
			throws CodebeamerException {
		// The stored static configuration is loaded and only its database part is replaced, so its
		// other settings are saved back as they were.
		StaticConfiguration config = staticConfigurationManager.load();
		config.setDatabaseConfig(databaseConfig);

		// The location config gets a fresh default only when none is stored yet.
		if (config.getLocationConfig() == null) {
			config.setLocationConfig(new StaticLocationConfig());
		}

		staticConfigurationManager.save(config);
	}

	private DatabaseConfig getDatabaseConfigFromGeneral() {
		try {
			ApplicationConfiguration configuration = configurationManager.loadConfiguration();
			return populateDatabaseConfig(XmlConfigLoader.loadXMLConfiguration(configuration.getConfiguration(), false));
		} catch (Exception e) {
			// The exception is logged without its cause, and the caller gets a fresh
			// DatabaseConfig.
			logger.warn("configuration cannot be processed");
		}
		return new DatabaseConfig();
	}

	private DatabaseConfig populateDatabaseConfig(Configuration config) throws ConfigurationException {
		try {
			DatabaseConfig databaseConfig = new DatabaseConfig();

			new PropertyInjectorConfig(config, CONFIG_TAG, databaseConfig);

			// The flat JDBC_* attributes are read only when the injector left the config
			// unconfigured, so injected values win. A missing storage attribute defaults to PLAIN.
			if (!databaseConfig.isConfigured()) {
				databaseConfig.setConnectionURL(getValue(config, "JDBC_ConnectionURL"));
				databaseConfig.setDriver(getValue(config, "JDBC_Driver"));

				databaseConfig.setPassword(getValue(config, "JDBC_Password"));
				databaseConfig.setUsername(getValue(config, "JDBC_Username"));
				databaseConfig.setPasswordStorageType(
						getValue(config, "JDBC_Password_Storage", DatabaseConfig.PasswordStorageType.PLAIN.name()));
				databaseConfig.setTimeout(getValue(config, "JDBC_Default_Statement_Timeout"));
			}

			DatabasePasswordResolver passwordResolver = new DatabasePasswordResolver(databaseConfig);
			// Runs before the properties are copied, so for EXTERNAL or ENCRYPTED storage the
			// config ends up holding the decrypted password.
			passwordResolver.loadPassword();

			// Both property maps come from the "database" subset, the provider map from its nested
			// "databaseprovider" subset.
			Configuration subconfig = config.subset(CONFIG_TAG);
			Properties connectionProperties = ConfigUtils.readProperties(subconfig);
			databaseConfig.setConnectionProperties(this.convert(connectionProperties));

			Properties databaseProviderProperties = ConfigUtils
					.readProperties(subconfig.subset("databaseprovider"));
			databaseConfig.setDatabaseProviderProperties(this.convert(databaseProviderProperties));

			return databaseConfig;
		} catch (Exception e) {
			throw new ConfigurationException(e);
		}
	}

	private String getValue(Configuration config, String key) {
		return getValue(config, key, null);
	}

	private String getValue(Configuration config, String key, String defaultValue) {
		// Builds an attribute key on the "database" element, for example database[@JDBC_Driver].
		// The default applies when the attribute is absent.
		return config.getString(CONFIG_TAG + "[@" + key + "]", defaultValue);
	}

	/**
	 * Copies into a plain String map using stringPropertyNames, so only entries whose key and
	 * value are both strings are carried over.
	 */
	private Map<String, String> convert(Properties properties) {
		Map<String, String> map = new HashMap<>();
		for (String name : properties.stringPropertyNames()) {
			map.put(name, properties.getProperty(name));
		}
		return map;
	}
}
