package com.oblavel.codebeamer.config.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.convert.DisabledListDelimiterHandler;
import org.apache.commons.configuration2.convert.ListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.resolver.DefaultEntityResolver;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.xml.sax.SAXParseException;

/**
 * Utility class for the XML Configuration2 library file loading.
 * Feel free to extend this class with load methods from other sources if you need.
 */
public class XmlConfigLoader {

	private static final Logger logger = Logger.getLogger(XmlConfigLoader.class);

	public static Configuration loadXMLConfiguration(final InputStream rulesStream, final DisabledListDelimiterHandler disabledListDelimiterHandler) throws ConfigurationException {
		return loadXMLConfiguration(rulesStream, disabledListDelimiterHandler, false);
	}

	/**
	 * Load configuration from XML file.
	 */
	public static final XMLConfiguration loadXMLConfiguration(final File file, final boolean validating) throws ConfigurationException {
		if (!file.isFile()) {
			throw new ConfigurationException(file.getAbsolutePath() + " doesn't exist");
		}

		try {
			return loadXMLConfiguration(new FileInputStream(file), validating);
		} catch (final FileNotFoundException e) {
			throw new ConfigurationException(e);
		}
	}

	public static final XMLConfiguration loadXMLConfiguration(final String configuration, final boolean validating) throws ConfigurationException {
		return loadXMLConfiguration(IOUtils.toInputStream(configuration, StandardCharsets.UTF_8), validating);
	}

	public static final XMLConfiguration loadXMLConfiguration(final InputStream is, final boolean validating) throws ConfigurationException {
		return loadXMLConfiguration(is, new DefaultListDelimiterHandler('\u0000'), validating);
	}

	private static final XMLConfiguration loadXMLConfiguration(final InputStream is, final ListDelimiterHandler listDelimiterHandler, final boolean validating)
			throws ConfigurationException {
		if (logger.isDebugEnabled()) {
			logger.debug("Loading from input stream:" + is);
		}

		try {
			return createXMLConfiguration(is, listDelimiterHandler, validating);
		} catch (final ConfigurationException ex) {
			final String saxErrorPosition = findCausingSAXParseExceptionPosition(ex);
			if (saxErrorPosition != null) {
				logger.warn("Error parsing XML configuration file at position:" + saxErrorPosition);
			}
			throw ex;
		} catch (final Exception ex) {
			final String saxErrorPosition = findCausingSAXParseExceptionPosition(ex);
			if (saxErrorPosition != null) {
				logger.warn("Error parsing XML configuration file at position:" + saxErrorPosition);
			}
			throw new ConfigurationException(ex);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	private static XMLConfiguration createXMLConfiguration(final InputStream configurationStream, final ListDelimiterHandler listDelimiterHandler, final boolean validating)
			throws ConfigurationException, IOException {
		final DefaultEntityResolver resolver = new DefaultEntityResolver();
		final URL dtdURL = new ClassPathResource("codebeamer-config-1.0.dtd").getURL();
		resolver.registerEntityId("-//codebeamer.com//DTD Codebeamer Config 1.0//EN", dtdURL);

		final XMLConfiguration configuration = new XMLConfiguration();
		configuration.setEntityResolver(resolver);
		configuration.setSchemaValidation(false);
		configuration.setValidating(validating);
		configuration.setListDelimiterHandler(listDelimiterHandler);

		final FileHandler fh = new FileHandler(configuration);
		fh.setEncoding(StandardCharsets.UTF_8.name());

		fh.load(configurationStream);

		return configuration;
	}

	private static String findCausingSAXParseExceptionPosition(final Exception ex) {
		Throwable cause = ex;
		while (cause != null) {
			cause = cause.getCause();
			if (cause instanceof SAXParseException) {
				final SAXParseException saxex = (SAXParseException) cause;

				return "Line:" + saxex.getLineNumber() + ", column:" + saxex.getColumnNumber();
			}
		}

		return null;
	}
}
