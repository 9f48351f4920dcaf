package com.oblavel.codebeamer.config.utils;

import com.oblavel.codebeamer.manager.configuration.ExtendedJsonConfiguration;
import com.oblavel.codebeamer.manager.configuration.XmlConfigurationPrettyPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.CombinedConfiguration;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileBased;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.configuration2.tree.OverrideCombiner;
import org.apache.commons.configuration2.tree.TreeUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * ConfigWriter (convert; merge; write).
 */
public class ConfigWriter {

	/** Logger */
	private static final Logger logger = Logger.getLogger(ConfigWriter.class);

	/**
	 * Helper method to write configurations as string.
	 * Does null handling
	 * Writes FileBased configurations.
	 * Writes the contents of all composite configurations.
	 *
	 * @param config the configuration to be written into String
	 * @return configuration as a String
	 * @throws ConfigurationException in case of any exception when writing the configuration
	 */
	public static String writeConfiguration(final Configuration config) throws ConfigurationException {
		// File-based configurations are written in their own format; only XML is pretty-printed.
		if (config instanceof FileBased) {
			if (config instanceof XMLConfiguration) {
				return prettyPrint(write((FileBased) config));
			}
			return write((FileBased) config);
		}

		if (config instanceof CompositeConfiguration) {
			CompositeConfiguration compositeConfiguration = (CompositeConfiguration) config;
			StrBuilder configurations = new StrBuilder();
			for (int i = 0; i < compositeConfiguration.getNumberOfConfigurations(); i++) {
				String title = (i + 1) + ". configuration";
				// Each child is framed by hash lines; the closing line's length of 82 plus the
				// title length equals the header's 40 + space + title + space + 40 hashes.
				configurations.appendln("").append(StringUtils.repeat('#', 40)).append(" ").append(title).append(" ").appendln(StringUtils.repeat('#', 40));
				// Children are written recursively, so nested composites are expanded too.
				configurations.appendln(writeConfiguration(compositeConfiguration.getConfiguration(i)));
				configurations.appendln(StringUtils.repeat('#', 82 + title.length()));
			}
			return configurations.toString();
		}

		// Other hierarchical configurations print their node tree; unsupported types yield an
		// empty string.
		if (config instanceof BaseHierarchicalConfiguration) {
			try (ByteArrayOutputStream out = new ByteArrayOutputStream(); PrintStream stream = new PrintStream(out)) {
				TreeUtils.printTree(stream, ((BaseHierarchicalConfiguration) config).getNodeModel().getRootNode());
				// PrintStream uses the platform charset, so decoding as UTF-8 can garble non-ASCII
				// text on non-UTF-8 platforms.
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				logger.warn("Configuration cannot be printed", e);
				throw new ConfigurationException(e);
			}
		}

		return "";
	}

	private static String prettyPrint(final String config) {
		try {
			return new XmlConfigurationPrettyPrinter().print(config);
		} catch (Exception e) {
			// Pretty-printing is optional; on any failure the unformatted XML is returned.
			return config;
		}
	}

	private static String write(final FileBased config) throws ConfigurationException {
		StringWriter writer = new StringWriter();
		FileHandler fileHandler = new FileHandler(config);
		// Output is always UTF-8 regardless of platform default.
		fileHandler.setEncoding(StandardCharsets.UTF_8.name());
		fileHandler.save(writer);
		return writer.toString();
	}

	/**
	 * Helper method to convert the XML String to JSON String.
	 *
	 * @param configuration the configuration as string
	 * @return the configuration as string
	 * @throws ConfigurationException in case of any exception when converting the configuration
     */
	public static String convertXmlToJson(String configuration) throws ConfigurationException {
		ExtendedJsonConfiguration jsonConfiguration = new ExtendedJsonConfiguration((HierarchicalConfiguration) XmlConfigLoader.loadXMLConfiguration(configuration, false));
		return writeConfiguration(jsonConfiguration);
	}

	/**
	 * Helper method to merge configurations in String format. Override values of config1 by the ones in config2.
	 *
	 * @param xmlConfiguration the configuration in a xml format  as string
	 * @param jsonConfiguration the configuration in a xml/json format as string
	 * @return the merged configuration as string
	 * @throws ConfigurationException in case of any exception when merging the configuration
	 * */
	public static String merge(final String xmlConfiguration, final String jsonConfiguration) throws ConfigurationException {
		// A blank XML base has nothing to merge, so the JSON string is returned as given, without
		// parsing.
		if (StringUtils.isBlank(xmlConfiguration)) {
			return jsonConfiguration;
		}
		final Configuration config1 = XmlConfigLoader.loadXMLConfiguration(xmlConfiguration, false);
		final Configuration config2 = JsonConfigLoader.loadJsonConfiguration(jsonConfiguration);

		return merge(config1, config2);
	}

	/**
	 * Merge two Configurations, returns the merged result in JSON format. Override values of config1 by the ones in config2.
	 *
	 * @param configuration1 base configuration
	 * @param configuration2 values from that will override the values of the first configuration
     * @return merged configuration in JSON format
	 * @throws ConfigurationException in case of any exception when merging the configuration
     */
	public static String merge(final Configuration configuration1, final Configuration configuration2) throws ConfigurationException {
		// OverrideCombiner lets the first-added configuration win on conflicts, so configuration2
		// is added first and its values take precedence.
		CombinedConfiguration configuration = new CombinedConfiguration(new OverrideCombiner());
		configuration.addConfiguration(configuration2);
		configuration.addConfiguration(configuration1);
		return write(new ExtendedJsonConfiguration((HierarchicalConfiguration)configuration));
	}
}
