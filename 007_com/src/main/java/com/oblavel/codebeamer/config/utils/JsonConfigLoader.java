package com.oblavel.codebeamer.config.utils;

import com.oblavel.codebeamer.manager.configuration.ExtendedJsonConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.ConfigurationLogger;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for the Configuration2 library JSON file loading.
 * Feel free to extend this class with load methods from other sources if you need.
 */
public class JsonConfigLoader {

	/**
	 * Reads the whole stream as UTF-8 before parsing; an IOException is rethrown as a
	 * ConfigurationException so every overload reports one exception type.
	 */
	public static Configuration loadJsonConfiguration(final InputStream stream) throws ConfigurationException {
		try {
			return loadJsonConfiguration(IOUtils.toString(stream, StandardCharsets.UTF_8));
		} catch (final IOException e) {
			throw new ConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Passing null means the handler the configuration is created with stays in place.
	 */
	public static Configuration loadJsonConfiguration(final String configuration) throws ConfigurationException {
		return loadJsonConfiguration(configuration, null);
	}

	public static Configuration loadJsonConfiguration(final String configuration, final char listDelimiter) throws ConfigurationException {
		return loadJsonConfiguration(configuration, Character.valueOf(listDelimiter));
	}

	/**
	 * Missing keys come back as null or defaults instead of throwing, and parse errors are also
	 * sent to the error log listener.
	 */
	public static Configuration loadJsonConfiguration(final String configurationAsString, final Character listDelimiter) throws ConfigurationException {
		final ExtendedJsonConfiguration configuration = new ExtendedJsonConfiguration();
		// For debugging purpose, a custom logger will be used, in order to distinguish this logger
		configuration.setLogger(new ConfigurationLogger(ExtendedJsonConfiguration.class));
		// Do not throw exception for missing properties
		configuration.setThrowExceptionOnMissing(false);

		configuration.addErrorLogListener();
		// Use the given list delimiter, if any
		if (listDelimiter != null) {
			// A blank character such as a space or tab is ignored, so it never becomes a list
			// delimiter.
			if (StringUtils.isNotBlank(listDelimiter.toString())) {
				configuration.setListDelimiterHandler(new DefaultListDelimiterHandler(listDelimiter));
			}
		}

		// The encoding set on the handler applies to byte input; this reader already supplies
		// characters.
		try (StringReader stringReader = new StringReader(configurationAsString)) {
			FileHandler fileHandler = new FileHandler(configuration);
			fileHandler.setEncoding(StandardCharsets.UTF_8.name());
			fileHandler.load(stringReader);
		}

		return configuration;
	}
}
