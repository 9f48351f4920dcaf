/*
 * Moves legacy XML application configuration into the database, but only when the database holds
 * none yet. The XML text from the file-based manager is parsed, turned into a JSON-style
 * configuration without its database subtree and stored through the DAO-based manager. A
 * DatabaseConfigurationMigrator then runs against a new PropertyFileStaticConfigurationManager,
 * and the legacy file is renamed. With no legacy text, a default configuration is saved through
 * Config.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.oblavel.codebeamer.ApplicationServerInfo;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.utils.ConfigWriter;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.util.Optional;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class XmlConfigurationMigrator {
	private static Logger logger = Logger.getLogger(XmlConfigurationMigrator.class);

	private DaoBasedConfigurationManager daoBasedConfigurationManager;
	private FileBasedConfigurationManager fileBasedConfigurationManager;
	private ApplicationServerInfo applicationServerInfo;

	public XmlConfigurationMigrator(final DaoBasedConfigurationManager daoBasedConfigurationManager,
			final FileBasedConfigurationManager fileBasedConfigurationManager,
			final ApplicationServerInfo applicationServerInfo) {
		this.daoBasedConfigurationManager = daoBasedConfigurationManager;
		this.fileBasedConfigurationManager = fileBasedConfigurationManager;
		this.applicationServerInfo = applicationServerInfo;
	}

	public void migrate() throws ConfigurationException, CodebeamerException {
		Optional<ApplicationConfiguration> existingConfiguration = daoBasedConfigurationManager.getConfiguration();

		// An existing database configuration makes the whole call a no-op, so a later call after a
		// configuration has been stored does nothing.
		if (existingConfiguration.isPresent()) {
			logger.debug("There is configuration in the database already, migraiton is skipped");
			return;
		}

		ApplicationConfiguration legacyApplicationConfiguration = fileBasedConfigurationManager.loadConfiguration();

		// Blank or whitespace-only legacy text is handled the same as having no legacy file.
		if (StringUtils.isNotBlank(legacyApplicationConfiguration.getConfiguration())) {
			saveLegacyConfigurationToDatabase(legacyApplicationConfiguration);

			// Constructing the property file manager may already write configuration.properties
			// from environment values before this migrator runs.
			new DatabaseConfigurationMigrator(new PropertyFileStaticConfigurationManager(), fileBasedConfigurationManager).migrate();

			logger.info("Xml configuration has been migrated");

			// The rename comes after both migrations, so an exception from either leaves the
			// legacy file under its old name.
			fileBasedConfigurationManager.renameTo("unused_");
			logger.info("Xml configuration has been renamed");
		} else {
			logger.info("There is not general.xml, default configuration is saved");
			// Config is initialised with the DAO-based manager and server info first, then saved
			// with a null argument.
			Config.init(daoBasedConfigurationManager, applicationServerInfo);
			Config.save(null);
		}
	}

	private void saveLegacyConfigurationToDatabase(final ApplicationConfiguration legacyApplicationConfiguration) throws ConfigurationException {
		XMLConfiguration legacyConfiguration = XmlConfigLoader.loadXMLConfiguration(legacyApplicationConfiguration.getConfiguration(), false);

		String legacyConfigurationAsString = ConfigWriter.writeConfiguration(createJsonConfiguration(legacyConfiguration));

		daoBasedConfigurationManager.doSave(new ApplicationConfiguration(legacyConfigurationAsString));
	}

	private ExtendedJsonConfiguration createJsonConfiguration(final XMLConfiguration legacyConfiguration) {
		ExtendedJsonConfiguration configAsJson = new ExtendedJsonConfiguration("text", legacyConfiguration);

		// The database subtree is cleared so connection settings from the XML are not copied into
		// the configuration stored in the database.
		configAsJson.clearTree("database");

		return configAsJson;
	}
}
