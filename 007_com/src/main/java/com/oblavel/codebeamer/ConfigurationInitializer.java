/*
 * Spring creates this bean with the database-backed configuration manager and the servlet context.
 * During construction it moves settings from general.xml into that manager, then passes the
 * manager and the server paths to Config.init. Any exception is logged and rethrown, so the bean
 * cannot be created.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.manager.configuration.DaoBasedConfigurationManager;
import com.oblavel.codebeamer.manager.configuration.FileBasedConfigurationManager;
import com.oblavel.codebeamer.manager.configuration.XmlConfigurationMigrator;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ConfigurationInitializer {
	private static final Logger logger = Logger.getLogger(ConfigurationInitializer.class);

	@Autowired
	public ConfigurationInitializer(DaoBasedConfigurationManager configurationManager,
			ServletContext servletContext) throws ConfigurationException, CodebeamerException {
		try {
			ApplicationServerInfo applicationServerInfo = new ApplicationServerInfo(servletContext);

			new XmlConfigurationMigrator(
					configurationManager,
					new FileBasedConfigurationManager("general.xml"),
					applicationServerInfo).migrate();

			// Runs after the migration, so Config is initialized with a manager that already holds
			// the settings moved from general.xml.
			Config.init(configurationManager, applicationServerInfo);
		} catch (Exception e) {
			logger.error("ConfigurationInitializer cannot be initialized", e);
			throw e;
		}
	}
}
