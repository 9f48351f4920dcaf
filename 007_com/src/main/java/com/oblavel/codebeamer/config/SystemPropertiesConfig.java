/*
 * Reads key/value pairs under the cbSystemProperties prefix of the application configuration into
 * a Properties object, logs them, and copies them into JVM system properties when
 * activateProperties is called. saveConfig writes the same pairs back under that prefix.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.config.utils.ConfigUtils;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration2.Configuration;
import org.apache.log4j.Logger;

/**
 * Allow to add/overwrite system properties from the configuration.
 *
 */
public class SystemPropertiesConfig implements Cloneable {

	private static final Logger logger = Logger.getLogger(SystemPropertiesConfig.class);

	private static final String CONFIG_TAG = "cbSystemProperties";

	private Properties systemProperties = new Properties();

	public SystemPropertiesConfig(Configuration config) {
		// subset gives a view whose keys have the cbSystemProperties prefix stripped, so
		// "cbSystemProperties.foo" is read as "foo".
		Configuration subconfig = config.subset(CONFIG_TAG);
		systemProperties = ConfigUtils.readProperties(subconfig);
		if(systemProperties != null) {
			StringBuilder sb = new StringBuilder("System properties from config:");
			for(Map.Entry<Object,Object> currentProperty : systemProperties.entrySet()) {
				sb.append("\nname: ").append(currentProperty.getKey()).append("value: ").append(currentProperty.getValue());
			}
			logger.info(sb.toString());
		}
	}

	public void activateProperties() {
		logger.info("Activate system properties.");
		for(Map.Entry<Object,Object> currentProperty : systemProperties.entrySet()) {
			String propertyKey = currentProperty.getKey().toString();
			// A key already set in the JVM is replaced, not skipped; the warning records the old
			// and new value.
			String oldProperty = System.getProperty(propertyKey);
			if(oldProperty != null) {
				logger.warn(propertyKey + " will be overwritten: " + oldProperty + " -> "+currentProperty.getValue());
			}
			// Properties holds Object keys and values, so both are turned into strings before
			// being set.
			System.setProperty(propertyKey, currentProperty.getValue().toString());
		}
	}


	/**
	 * Creates and returns a copy of this object.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields only, so the copy shares the same Properties instance.
		return super.clone();
	}

	/**
	 * Save configuration to the given configuration object.
	 */
	public void saveConfig(Configuration config) {
		// The subset is backed by the given configuration, so writes under it land under the
		// cbSystemProperties prefix.
		Configuration subconfig = config.subset(CONFIG_TAG);
		ConfigUtils.writeProperties(subconfig, systemProperties);
	}
}
