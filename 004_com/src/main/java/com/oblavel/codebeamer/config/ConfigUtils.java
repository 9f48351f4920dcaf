package com.oblavel.codebeamer.config;

import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Logger;
import org.xml.sax.SAXParseException;

/**
 * Common configuration utility methods
 */
public class ConfigUtils {
	private static final Logger logger = Logger.getLogger(ConfigUtils.class);

	/**
	 * Reads Java Properties into, from simple Properties XML format (not from .properties file!)
	 *
	 * <pre>
	 * &lt;props&gt;
	 *   &lt;prop key="user"&gt;dbuser&lt;/prop&gt;
	 *   &lt;prop key="password"&gt;secret&lt;/prop&gt;
	 * &lt;/props&gt;
	 * </pre>
	 *
	 * @param config
	 * @return
	 */
	@SuppressWarnings("unchecked")
	static public Properties readProperties(Configuration config) {
		Properties properties = new Properties();
		// A null config yields an empty Properties object, never null.
		if (config != null) {
			// The key list and the indexed values are matched by position, so the i-th key gets
			// the text of the i-th prop element.
			List<String> keys = config.getList("props.prop[@key]");
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				// A prop without text maps to an empty string rather than null, because Properties
				// rejects null values.
				String value = config.getString("props.prop(" + i + ")", "");
				properties.put(key, value);
			}
		}
		return properties;
	}

	/**
	 * @param validating whether XML file is DTD-validated or not
	 * @return Configuration object created from the XML file
	 * @throws ConfigurationException
	 */
	static public final XMLConfiguration loadXMLConfiguration(File file, boolean validating)
			throws ConfigurationException {
		// Only a regular file is accepted; a missing path or a directory fails here before any
		// parsing.
		if (!file.isFile()) {
			throw new ConfigurationException(file.getAbsolutePath() + " doesn't exist");
		}
		XMLConfiguration config = createXMLConfiguration(validating);
		logger.info("Loading " + file.getAbsolutePath() + ", exists: " + file.exists());
		config.setFile(file);
		try {
			config.load();
			return config;
		} catch (ConfigurationException ex) {
			// The SAX position is only logged; the original exception is rethrown unchanged so
			// callers still see the full cause.
			String saxErrorPosition = findCausingSAXParseExceptionPosition(ex);
			if (saxErrorPosition != null) {
				logger.error("Error parsing XML configuration file at position:" + saxErrorPosition);
			}
			throw ex;
		}
	}

	/**
	 * @param is
	 * @param validating whether XML file is DTD-validated or not
	 * @return Configuration object created from the XML file
	 * @throws ConfigurationException
	 */
	static public final XMLConfiguration loadXMLConfiguration(InputStream is, boolean validating)
			throws ConfigurationException {
		XMLConfiguration config = createXMLConfiguration(validating);
		if (logger.isDebugEnabled()) {
			logger.debug("Loading from input stream:" + is);
		}
		try {
			config.load(is);
			return config;
		} catch (ConfigurationException ex) {
			String saxErrorPosition = findCausingSAXParseExceptionPosition(ex);
			if (saxErrorPosition != null) {
				logger.error("Error parsing XML configuration file at position:" + saxErrorPosition);
			}
			throw ex;
		}
	}

	static public void setupXMLIndenting(Transformer transformer) {
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		final int indent = 4;
		// Both the xslt and xalan key forms are set, so indenting works whichever transformer
		// implementation is used.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", String.valueOf(indent));
	}

	static public XMLConfiguration createXMLConfiguration(boolean validating) {

		XMLConfiguration config = new XMLConfiguration() {
			@Override
			protected DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
				DocumentBuilder docBuilder = super.createDocumentBuilder();
				// Every builder created for this configuration resolves DTDs through DTDResolver,
				// which is what makes validation possible.
				docBuilder.setEntityResolver(new DTDResolver());
				return docBuilder;
			}

			@Override
			protected Transformer createTransformer() throws TransformerException {
				Transformer transformer = super.createTransformer();
				// Saved files are written with four-space indenting.
				setupXMLIndenting(transformer);
				return transformer;
			}
		};

		config.setValidating(validating);
		config.setLogger(new Log4JLogger(logger));
		return config;
	}

	/**
	 * Analyzes exception stack and returns the first available position if one
	 * is found
	 * 
	 * @param ex
	 * @return position String or null
	 */
	static public String findCausingSAXParseExceptionPosition(Exception ex) {
		Throwable cause = ex;
		// The walk starts at the first cause, so a SAXParseException passed in directly is not
		// reported; null is returned when no cause matches.
		while (cause != null) {
			cause = cause.getCause();
			if (cause instanceof SAXParseException) {
				SAXParseException saxex = (SAXParseException) cause;
				String position = "Line:" + saxex.getLineNumber() + ", column:" + saxex.getColumnNumber();
				return position;
			}
		}
		return null;
	}

	/**
	 * Returns only those properties from "props" object, that has specified
	 * prefix In case of: filterPropertiesWithPrefix(props,"xx."); Original:
	 * xx.aa=111, yy.b=222 New result: aa=111
	 * 
	 * If the prefix doesn't end with '.' it will automatically be appended
	 * 
	 * @param props
	 *            Properties to filter
	 * @param prefix
	 *            The prefix to search for
	 * @return The properties containing only those keys starting with the
	 *         prefix.
	 */
	static public Properties filterPropertiesWithPrefix(Properties props, String prefix) {
		Properties filtered = new Properties();
		if (props != null && prefix != null) {

			// "xx" and "xx." behave the same. For example, with prefix "xx" the key "xx.aa=111"
			// becomes "aa=111".
			if (!prefix.endsWith(".")) {
				prefix += '.';
			}

			Set<Map.Entry<Object, Object>> propEntries = props.entrySet();
			for (Map.Entry<Object, Object> entry : propEntries) {
				// Every key is assumed to be a String; any other key type throws
				// ClassCastException.
				String key = (String) entry.getKey();
				if (key.startsWith(prefix)) {
					String newkey = key.substring(prefix.length());
					Object value = entry.getValue();
					filtered.put(newkey, value);
				}
			}
		}
		return filtered;
	}

	/**
	 * Removes the node with the passed key from the current hierarchical
	 * configuration and its corresponding sub configurations.
	 * 
	 * @see HierarchicalConfiguration#clearTree(String)
	 * 
	 * @param config
	 * @param path
	 * @return true if any tree was removed
	 */
	public static boolean clearTree(Configuration config, String path) {
		boolean success = false;
		// A configuration can be both hierarchical and composite, so both checks run
		// independently.
		if (config instanceof HierarchicalConfiguration) {
			((HierarchicalConfiguration) config).clearTree(path);
			success = true;
		}
		if (config instanceof CompositeConfiguration) {
			CompositeConfiguration cc = (CompositeConfiguration) config;
			int len = cc.getNumberOfConfigurations();
			for (int i = 0; i < len; i++) {
				Configuration cfg = cc.getConfiguration(i);
				// Children are cleared recursively, and the result is true if any of them was
				// cleared.
				success |= clearTree(cfg, path);
			}
		}
		return success;
	}

	/**
	 * Parses the given value, and returns the bytes
	 * 
	 * @param value
	 *            - the value to parse, e.g. 64M, 32K, etc.
	 * @param label
	 *            - extra message to display with the set value
	 * @return the number of bytes the value represents
	 */
	static public int parseBytesNumber(String value, String label) {
		// A null value returns -1 and logs nothing.
		int nr = -1;
		if (value == null) {
			return nr;
		}
		final int MegaByte = 1024 * 1024;
		final int KiloByte = 1024;
		int factor = 1;
		value = value.toUpperCase();
		// The trailing B is removed first so that "64MB" and "64 KB" still reach the M or K check.
		if (value.endsWith("B")) {
			value = value.substring(0, value.length() - 1);
			value = value.trim();
		}
		if (value.endsWith("M")) {
			value = value.substring(0, value.length() - 1);
			factor = MegaByte;
		} else if (value.endsWith("K")) {
			value = value.substring(0, value.length() - 1);
			factor = KiloByte;
		}
		// Text that is not a number parses to 0. The factor is applied only to positive values, so
		// "-5M" stays -5.
		nr = NumberUtils.toInt(value.trim());
		if (nr > 0) {
			// Results too large for int are capped at Integer.MAX_VALUE. For example, "2048M" is
			// 2048 * 1048576 = 2^31, which does not fit in an int.
			nr = (int) Math.min((long) nr * factor, Integer.MAX_VALUE); // use scale factor
		}

		NumberFormat nf = NumberFormat.getInstance();
		String in_bytes = nf.format(nr) + " Bytes";
		if (nr < KiloByte) {
			logger.info(label + in_bytes);
		} else if (nr < 1024 * 1024) { // just simple K
			// Integer division, so a value of 1536 bytes is logged as 1 Kb.
			logger.info(label + nf.format(nr / KiloByte) + " Kb (" + in_bytes + ")");
		} else { // Mb
			logger.info(label + nf.format(nr / MegaByte) + " Mb (" + in_bytes + ")");
		}

		return nr;
	}
}
