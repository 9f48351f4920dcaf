package com.oblavel.codebeamer.config.utils;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Utility methods for configuration.
 */
public class ConfigUtils {

	/** Logger */
	private static final Logger logger = Logger.getLogger(ConfigUtils.class);

	/**
	 * Convert configuration extracted from XML formatted file to Properties.
	 * @param config the extracted configuration elements
	 * @return properties created based on the configuration
	 */
	public static Properties readProperties(final Configuration config) {
		// Never returns null; a null config gives empty properties.
		Properties properties = new Properties();
		if (config != null) {
			// Values are paired with keys by index, so the i-th key attribute must belong to the
			// i-th prop element.
			List<Object> keys = config.getList("props.prop[@key]");
			for (int i = 0; i < keys.size(); ++i) {
				String key = (String)keys.get(i);
				// A prop with no text reads as an empty string.
				String value = config.getString("props.prop(" + i + ")", "");
				properties.put(key, value);
			}
		}
		return properties;
	}

	/**
	 * Write properties of the configuration to the XML tree at "props.prop".
	 * Keys are written to the attribute "key".
	 *
	 * @param config the configuration (tree)
	 * @param props the configuration to be written
	 */
	public static void writeProperties(final Configuration config, final Properties props) {
		if (config == null) {
			return;
		}

		// Existing props are cleared first so removed keys do not survive a rewrite.
		clearTree(config, "props");

		if (!CollectionUtils.isEmpty(props)) {
			// idx advances only for written keys, so skipped blank keys leave no gaps in the
			// indices.
			int idx = 0;
			for (final String key : props.stringPropertyNames()) {
				if (StringUtils.isBlank(key)) {
                    continue;
                }
				final String value = props.getProperty(key);
				final String path = "props.prop(" + idx + ")";
				config.setProperty(path, value);
				config.setProperty(path + "[@key]", key);
				++idx;
			}
		}
	}

	/**
	 * Get all properties which are prefixed with the given prefix.
	 * These properties can be used to create Spring beans etc.
	 *
	 * @param props the whole configuration
	 * @param prefix the prefix of the properties
	 * @return the <b>copy</b> of the properties
	 */
	public static Properties filterPropertiesWithPrefix(final Properties props, final String prefix) {
		Properties filtered = new Properties();

		if (props == null || prefix == null) {
			return filtered;
		}

		// A prefix without a trailing dot gets one: "db" matches "db.url", giving key "url", but
		// not "dbx.url".
		String aprefix = (prefix.endsWith(".") ? prefix : (prefix + "."));

		Set<Map.Entry<Object, Object>> propEntries = props.entrySet();
		for (Map.Entry<Object, Object> entry : propEntries) {
			// Assumes every key is a String; a non-String key throws ClassCastException.
			String key = (String)entry.getKey();
			if (key.startsWith(aprefix)) {
				String newkey = key.substring(aprefix.length());
				Object value = entry.getValue();
				filtered.put(newkey, value);
			}
		}

		return filtered;
	}

	/**
	 * Remove all subnodes of the HierarchicalConfiguration node at {@code path}.
	 *
	 * @param config the configuration (tree)
	 * @param path the path of the HierarchicalConfiguration node
	 * @return true if the {@code tree} was removed, otherwise false
	 */
	public static boolean clearTree(final Configuration config, final String path) {
		// True when at least one node, here or in any composite child, was a hierarchical
		// configuration and got cleared.
		boolean success = false;

		if (config instanceof HierarchicalConfiguration) {
			((HierarchicalConfiguration) config).clearTree(path);
			success = true;
		}

		// Recurses into composite children so nested hierarchical configurations are also cleared.
		if (config instanceof CompositeConfiguration) {
			CompositeConfiguration cc = (CompositeConfiguration) config;
			int len = cc.getNumberOfConfigurations();
			for (int i = 0; i < len; ++i) {
				Configuration cfg = cc.getConfiguration(i);
				success |= clearTree(cfg, path);
			}
		}

		return success;
	}

	/**
	 * Helper method to collect the *.list issues. The value of the property in XMLConfiguration can be or a List or a String.
	 *
	 * Get configuration property as a List:
	 * 	- if it is of type String, convert it to a singleton list.
	 * 	- else if it is already a List convert each item to String.
	 *
	 * This method eliminates the problem of ClassCastException.
	 *
	 * @param config the configuration used to collect the property values
	 * @param key the property key
	 * @return the list (possibly empty) of string values of the property
	 */
	public static List<String> getList(final Configuration config, final String key) {
		return getList(config, key, null);
	}

	/**
	 *
	 * Similar to {@link #getList(Configuration, String)} but takes a default
	 * value.
	 *
	 * @param config the configuration used to collect the property values
	 * @param key the key of the property
	 * @param defaultValue the default value of the property
	 * @return the list (possibly empty) of string values of the property
	 */
	public static List<String> getList(final Configuration config, final String key, final List<String> defaultValue) {
		// The default is copied into a List<Object> to fit the getList(String, List<?>) signature.
		final List<Object> dv = defaultValue == null ? null : new ArrayList<>(defaultValue);
		final List<String> result = new ArrayList<>();
		// With no default, Configuration.getList decides what an absent key returns.
		final List<?> values = defaultValue == null ? config.getList(key) : config.getList(key, dv);

		for (final Object v : values) {
			// Null entries are dropped, and non-String values are converted with toString.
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

	/**
	 * Parse 'value' to bytes. The 'value' may contain 'B', 'Kb', 'Mb' characters recognized suffixes.
	 * The method is case-insensitive.
	 * <table>
	 * <caption>Suffixes</caption>
	 * <tr><td>No suffix</td>	<td>e.g.      100</td>		<td>= bytes</td></tr>
	 * <tr><td>B</td>			<td>e.g.     100B</td>		<td>= bytes</td></tr>
	 * <tr><td>K or Kb</td>		<td>e.g.  100Kb or 100k</td>	<td>= 100 * 1024 bytes</td></tr>
	 * <tr><td>M or Mb</td>		<td>e.g.  100Mb or 100m</td>	<td>= 100 * 1024 * 1024 bytes</td></tr>
	 * </table>
	 *
	 * Examples: 100, 100B, 100Kb, 100K, 100Mb, 100M are recognized.
	 *
	 * @param value the value to parse
	 * @param label the prefix of the logged message
	 * @return parsed number of bytes or -1 if cannot parse
	 */
	public static int parseBytesNumber(String value, String label) {

		int nr = -1;
		if (value == null) {
			return nr;
		}

		final int MegaByte = 1024 * 1024;
		final int KiloByte = 1024;

		int factor = 1;
		// Upper-casing makes suffixes case-insensitive; "100kb" becomes "100KB", then "100K", then
		// 102400.
		value = value.toUpperCase();
		// The optional B is stripped first, so both "K" and "KB" leave the bare K for the next
		// check.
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

		// Unparseable text gives 0 from NumberUtils.toInt, not -1.
		nr = NumberUtils.toInt(value.trim());
		// Zero and negative numbers are returned unscaled: "-5M" gives -5. Values too large for
		// an int are capped at Integer.MAX_VALUE.
		if (nr > 0) {
			nr = (int) Math.min((long) nr * factor, Integer.MAX_VALUE);
		}

		// In codebeamer log.
		NumberFormat nf = NumberFormat.getInstance();
		String in_bytes = nf.format(nr) + " Bytes";
		// Log unit is chosen by size; integer division truncates, so 1536 bytes logs as "1 Kb".
		if (nr < KiloByte) {
			logger.info(label + in_bytes);
		} else if (nr < MegaByte) {
			logger.info(label + nf.format((nr / KiloByte)) + " Kb ("+ in_bytes + ")");
		} else {
			logger.info(label + nf.format((nr / MegaByte)) + " Mb ("+ in_bytes + ")");
		}

		return nr;
	}

	/**
	 * Checks if the specified directory exists and is writable
	 *
	 * @param directoryPath - path of the file
	 * @return true if the directory is writable, false otherwise
	 */
	public static boolean checkDirectoryIsWritable(final String directoryPath) {
		File testFile = null;
		boolean isWritable = false;

		try {
			// Creating a real temp file is the writability check; it fails when the directory is
			// missing or read-only.
			testFile = File.createTempFile("test", ".tmp", new File(directoryPath));
			if (testFile.exists()) {
				isWritable = true;
				logger.info("Directory checked - it is writable: " + directoryPath);
			} else {
				logger.error("File cannot be created in directory: " + directoryPath);
			}
		} catch (IOException ex) {
			logger.error("IOException occurred when creating a file in directory: " + directoryPath, ex);
		} catch (SecurityException ex) {
			logger.error("SecurityException occurred when creating a file in directory: " + directoryPath, ex);
		} catch (Throwable t) {
			logger.error("Failed to check the temp directory!", t);
		} finally {
			// Runs on every path; deleteQuietly accepts null when creation failed.
			FileUtils.deleteQuietly(testFile);
		}

		return isWritable;
	}

	/**
	 * Check whether the subconfiguration with the specified prefix exists within the given configuration.
	 *
	 * @param config the configuration to check the subconfiguration
	 * @param prefix the prefix of the subconfiguration
	 * @return true if the subconfiguration with the specified prefix exists within the configuration
	 */
	public static boolean isExistingSubset(final Configuration config, final String prefix) {
		// True when at least one key sits under the prefix.
		return !config.subset(prefix).isEmpty();
	}

}
