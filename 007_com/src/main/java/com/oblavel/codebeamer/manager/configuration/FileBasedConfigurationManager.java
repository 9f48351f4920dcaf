/*
 * Reads and writes the configuration file found on the classpath under configurationFileName,
 * plugging it into the save and load steps of AbstractConfigurationManager. It can also rename
 * that file in place by adding a prefix to its name.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.google.common.io.Files;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;

/**
 * This manager responsible only for reading and updating given configuration file in file system
 */
public class FileBasedConfigurationManager extends AbstractConfigurationManager {

	private static final Logger logger = Logger.getLogger(FileBasedConfigurationManager.class);

	/**
	 * Set only by the one-argument constructor. The no-argument constructor leaves it null.
	 */
	private String configurationFileName;

	public FileBasedConfigurationManager() {
	}

	public FileBasedConfigurationManager(String configurationFileName) {
		this.configurationFileName = configurationFileName;
	}

	/**
	 * The prefix must not be blank. It goes in front of the current name, so "backup-" plus
	 * "config.xml" gives "backup-config.xml", placed in the same directory. An IOException,
	 * including one from a resource that is not a plain file, is rethrown as CodebeamerException.
	 */
	public void renameTo(String newFileNamePrefix) throws CodebeamerException {
		Assert.isTrue(StringUtils.isNotBlank(newFileNamePrefix));
		String newFileName = newFileNamePrefix + configurationFileName;

		try {
			ClassPathResource resource = findResource(configurationFileName);

			File fileToMove = resource.getFile();
			File destDir = fileToMove.getParentFile();
			File targetFile = new File(destDir, newFileName);

			logger.info(configurationFileName + " was moved from " + fileToMove.getPath() + " to " + targetFile.getPath());
			Files.move(fileToMove, targetFile);
		} catch (IOException e) {
			throw new CodebeamerException("Configuration file cannot be renamed to " + newFileName, e);
		}
	}

	@Override
	protected void doSave(ApplicationConfiguration configuration) throws ConfigurationException {
		ClassPathResource resource = findResource(configurationFileName);

		if (!resource.exists()) {
			throw new ConfigurationException("Configuration file is not found");
		}

		try (FileOutputStream out = new FileOutputStream(resource.getFile())) {
			IOUtils.write(configuration.getConfiguration(), out);
		} catch (IOException e) {
			throw new ConfigurationException("Configuration file cannot be saved", e);
		}
	}

	@Override
	protected ApplicationConfiguration loadConfiguration() throws ConfigurationException {
		// Wraps the raw text read from the classpath file, with no parsing at this step.
		return new ApplicationConfiguration(loadFromClasspath(configurationFileName));
	}
}
