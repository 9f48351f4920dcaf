/*
 * Loads and reshapes Apache Commons Configuration data. XML files or streams are read through a
 * configuration built by createXMLConfiguration, which adds an entity resolver for parsing and
 * 4-space indenting for saving. Parse failures are logged with the SAX line and column, then
 * rethrown. Other helpers turn configuration or Properties content into plain Properties or string
 * lists, clear a subtree across composite configurations, and parse byte sizes with K or M
 * suffixes.
 */
package com.oblavel.codebeamer.config;

import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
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

public class ConfigUtils {
	
	private static final Logger logger = Logger.getLogger(ConfigUtils.class);

	public static Properties readProperties(Configuration config) {
		Properties properties = new Properties();

		// A null configuration yields an empty Properties.
		if (config != null) {
			@SuppressWarnings("rawtypes")
			List keys = config.getList("props.prop[@key]");
	
			// Keys and values are paired by position: the i-th prop's key attribute goes with the
			// text of the i-th prop element. Missing text becomes an empty string, and a repeated
			// key keeps its last value.
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.get(i);
				String value = config.getString("props.prop(" + i + ")", "");
				properties.put(key, value);
			}
		}
		return properties;

	}
	
	public final static XMLConfiguration loadXMLConfiguration(File file, boolean validating) throws ConfigurationException {
		// Fails before any parser is built when the path is missing or is a directory.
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
			// The parse position is only logged; the original exception is rethrown unchanged so
			// callers still see the failure.
			String saxErrorPosition = findCausingSAXParseExceptionPosition(ex);
			if (saxErrorPosition != null) {
				logger.error("Error parsing XML configuration file at position:" + saxErrorPosition);
			}
			throw ex;
		}
	}
	
	public final static XMLConfiguration loadXMLConfiguration(InputStream is, boolean validating) throws ConfigurationException {
		XMLConfiguration config = createXMLConfiguration(validating);
		if (logger.isDebugEnabled()) logger.debug("Loading from input stream:" + is);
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
	
	/**
	 * Sets the standard INDENT flag, then sets the indent amount of 4 under two processor-specific
	 * output property names, since different transformers read different ones.
	 */
	public static void setupXMLIndenting(Transformer transformer) {
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		final int indent = 4;
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indent));
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", String.valueOf(indent));
	}
	
	public static XMLConfiguration createXMLConfiguration(boolean validating) {
		// The anonymous subclass hooks two builders: the document builder used for parsing, to
		// install DTDResolver as its entity resolver, and the transformer used for saving, to
		// apply indenting.
		XMLConfiguration config = new XMLConfiguration() {
			@Override
			protected DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
				DocumentBuilder docBuilder = super.createDocumentBuilder();
				docBuilder.setEntityResolver(new DTDResolver());
				return docBuilder;
			}
			@Override
			protected Transformer createTransformer() throws TransformerException {
				Transformer transformer = super.createTransformer();
				setupXMLIndenting(transformer);
				return transformer;
			}
		};
		config.setValidating(validating);
		config.setLogger(new Log4JLogger(logger));
		return config;
	}
	
	public static String findCausingSAXParseExceptionPosition(Exception ex) {
		// Walks the cause chain starting from ex's direct cause and reports the first
		// SAXParseException found; returns null when the chain holds none.
		Throwable cause = ex;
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
	
	public static Properties filterPropertiesWithPrefix(Properties props, String prefix) {
		Properties filtered = new Properties();
		// A null props or prefix yields an empty result.
		if (props != null && prefix != null) {
			// A dot is appended when missing, so prefix "mail" matches "mail.host", giving key
			// "host", but does not match "mailbox".
			if (!prefix.endsWith(".")) {
				prefix = prefix + ".";
			}
		
			Set<Map.Entry<Object, Object>> propEntries = props.entrySet();
			for (Map.Entry<Object, Object> entry : propEntries) {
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
	 * Clear a tree of the configuration, also in every part of a composite configuration.
	 * 
	 * @return true if at least one hierarchical configuration was cleared
	 */
	public static boolean clearTree(Configuration config, String path) {
		boolean success = false;
		if (config instanceof HierarchicalConfiguration) {
			((HierarchicalConfiguration)config).clearTree(path);
			success = true;
		}
		// A composite is searched part by part, recursively; the |= keeps success true once any
		// part was cleared.
		if (config instanceof CompositeConfiguration) {
			CompositeConfiguration cc = (CompositeConfiguration)config;
			int len = cc.getNumberOfConfigurations();
			for (int i = 0; i < len; i ++) {
				Configuration cfg = cc.getConfiguration(i);
				success |= clearTree(cfg, path);
			}
		}
		return success;
		
	}
	
	/**
	 * Returns a list of key values, not odd stuff but strings
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getList(Configuration config, String key) {
		return getList(config, key, null);
	}
	
	@SuppressWarnings("unchecked")
	public static List<String> getList(Configuration config, String key, List<String> defaultValue) {
		// Defaults are copied into a List<Object> to fit the untyped getList signature; with no
		// default, the plain getList(key) is used.
		List<Object> dv = defaultValue == null ? null : new ArrayList<Object>(defaultValue);
		List<String> result = new ArrayList<String>();
		List<Object> values = defaultValue == null ? config.getList(key) : config.getList(key, dv);
		// Null entries are dropped and non-strings are converted with toString, so values [1,
		// null, "a"] become ["1", "a"].
		for (Object v : values) {
			if (v != null) {
				if (v instanceof String) {
					result.add((String) v);
				} else {
					result.add(v.toString());
				}	
			}
		}
		return result;
	}
	
	public static int parseBytesNumber(String value, String label) {
		// A null input returns -1, while an unparsable number becomes 0 through NumberUtils.toInt.
		int nr = -1;
		if (value == null)
			return nr;
		final int MegaByte = 1024 * 1024;
		final int KiloByte = 1024;
		int factor = 1;
		value = value.toUpperCase();
		// The optional B is stripped first, so "2 MB" becomes "2 M". Then M or K selects the
		// factor: "2 M" gives 2 * 1048576 = 2097152.
		if (value.endsWith("B"))	{
			value = value.substring(0, value.length()-1);
			value = value.trim(); /* may be there is space between Number and Unit B*/
		}
		if (value.endsWith("M")) {
			value = value.substring(0, value.length()-1);
			factor = MegaByte;
		} else if (value.endsWith("K")) {
			value = value.substring(0, value.length()-1);
			factor = KiloByte;
		}
		nr = NumberUtils.toInt(value.trim());
		// Only positive values are scaled, so zero and negative numbers are returned unchanged.
		// Results too large for an int are capped at Integer.MAX_VALUE.
		if (nr > 0) nr = (int) Math.min((long) nr * factor, Integer.MAX_VALUE);
		NumberFormat nf = NumberFormat.getInstance();
		String in_bytes = nf.format(nr) + " Bytes";
		// The size is logged in the largest unit it reaches, using integer division, so 1536 logs
		// as 1 Kb plus the full byte count.
		if (nr < KiloByte) {
			logger.info(label + in_bytes);
		} else if (nr < MegaByte) {
			logger.info(label + nf.format(nr/KiloByte) + " Kb (" + in_bytes +")");
		} else {
			logger.info(label + nf.format(nr/MegaByte) + " Mb (" + in_bytes +")");
		}
		return nr;
	}
}
