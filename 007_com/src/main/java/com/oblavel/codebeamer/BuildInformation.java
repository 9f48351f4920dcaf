/*
 * Reads build metadata from the classpath resource cb-build.properties and exposes it through
 * static getters. The file is loaded on the first call to getProperties and kept in a static
 * field, so each later lookup reuses the same Properties object. Each getter goes through
 * getProperty, which trims the value and turns a missing key into an empty string. Version getters
 * join the main and minor values with DatabaseVersionDto, and getBuildDate parses the build.date
 * value with a fixed pattern.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class BuildInformation {
	private static final Logger logger = Logger.getLogger(Config.class);
	private static final String CB_BUILD_PROPERTIES = "cb-build.properties";
	private static final SimpleDateFormat BUILD_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

	private static Properties cachedCbBuildProperties = null;

	public static Properties getProperties() {
		if (cachedCbBuildProperties == null) {
			cachedCbBuildProperties = loadPropertiesFileFromClasspath(CB_BUILD_PROPERTIES);
		}

		return cachedCbBuildProperties;
	}

	public static ReleaseId getReleaseId() {
		// Wraps the same string that getRuntimeVersion returns, so both reflect the same main and
		// minor values.
		return new ReleaseId(new DatabaseVersionDto(getMainVersion(), getMinorVersion()).toString());
	}

	/**
	 * @return the version of the running application: main and minor version joined
	 */
	public static String getRuntimeVersion() {
		return new DatabaseVersionDto(getMainVersion(), getMinorVersion()).toString();
	}

	public static String getMainVersion() {
		return getProperty("version.main");
	}

	public static String getMinorVersion() {
		return getProperty("version.minor");
	}

	public static String getOsVersion() {
		return getProperty("os.name");
	}

	public static String getJavaVersion() {
		return getProperty("java.version");
	}

	public static Date getBuildDate() {
		String dateAsString = getBuildDateAsString();

		try {
			// A missing build.date arrives here as an empty string, which makes parse throw, so
			// the method returns null instead of a date.
			return BUILD_DATE_FORMAT.parse(dateAsString);
		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				logger.debug("Invalid build date:" + dateAsString, ex);
			}

			return null;
		}
	}

	public static String getBuildDateAsString() {
		return getProperty("build.date");
	}

	public static Properties loadPropertiesFileFromClasspath(String url) {
		ClassPathResource resource = new ClassPathResource(url);

		if (!resource.exists()) {
			// A missing resource fails at once instead of yielding empty properties; through
			// getProperties this failure also reaches every getter on its first use.
			throw new IllegalStateException(url + "cannot be found");
		}

		try (
			InputStream stream = resource.getInputStream();
		) {
			Properties properties = new Properties();
			properties.load(stream);
			return properties;
		} catch (Exception ex) {
			throw new IllegalStateException(url + "cannot be loaded");
		}
	}

	private static String getProperty(String key) {
		// For example, if version.minor is absent, getProperty returns null and trimToEmpty turns
		// it into "", so callers never get null from here.
		return StringUtils.trimToEmpty(getProperties().getProperty(key));
	}
}
