/*
 * Persists the static configuration, which carries at least the database connection settings, as a
 * UTF-8 Java properties file read and written through a Jackson JavaPropsMapper. Construction
 * fixes the file path and, when the database values found through EnvironmentUtils make up a
 * configured DatabaseConfig, saves them at once with a PLAIN password storage type. load reads the
 * file and hands the result to processAfterLoad. That method has a DatabasePasswordResolver load
 * the password and, when the stored value is not a valid encrypted value, first saves and reloads
 * the file. save clones the bean, lets the resolver store the password on the clone and writes it.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.EnvironmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A property file based persistence solution to store changes of the configuration.
 */
public class PropertyFileStaticConfigurationManager implements StaticConfigurationManager {

	private static Logger logger = Logger.getLogger(PropertyFileStaticConfigurationManager.class);

	/**
	 * Starts with Jackson defaults; the constructor adjusts it before any read or write, so every
	 * load and save uses the same settings.
	 */
	private JavaPropsMapper propsMapper = new JavaPropsMapper();
	private String configurationPath;

	/**
	 * Uses configuration.properties inside the directory that CBPaths reports as the configuration
	 * dir.
	 */
	public PropertyFileStaticConfigurationManager() throws CodebeamerException {
		this(Paths.get(CBPaths.getInstance().getConfigurationDir().getPath(), "configuration.properties").toString());
	}

	public PropertyFileStaticConfigurationManager(final String configurationPath) throws CodebeamerException {
		// Null properties are left out of the written file, and on reading, keys with no matching
		// bean property are ignored instead of failing the load.
		propsMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		propsMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this.configurationPath = configurationPath;

		// Runs last because save needs the mapper settings and path set above; when the
		// environment values form a configured DatabaseConfig, any existing file at the path is
		// overwritten.
		createFileFromSystemProperties();
	}

	@Override
	public StaticConfiguration load() throws CodebeamerException {
		// Creates an empty file when none exists, so a first load reads an empty file instead of
		// failing on a missing one.
		File configurationFile = getConfigurationFile();

		try (InputStream inputStream = new FileInputStream(configurationFile); Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			StaticConfiguration staticConfiguration = propsMapper.readValue(reader, StaticConfiguration.class);

			return processAfterLoad(staticConfiguration);
		} catch (IOException e) {
			logger.error("Static configuration cannot be loaded", e);
			throw new CodebeamerException("Static configuration cannot be loaded", e);
		}
	}

	@Override
	public void save(final StaticConfiguration config) throws CodebeamerException {
		File configurationFile = getConfigurationFile();

		try {
			// touch ensures the file exists before the stream opens it; the stream then truncates
			// it, so the file holds only the newly written configuration.
			FileUtils.touch(configurationFile);

			try (OutputStream outputStream = new FileOutputStream(configurationFile); Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
				// Password handling runs on a BeanUtils copy, not on the caller's object; the
				// catch of Exception below also turns the clone's reflection failures into a
				// CodebeamerException.
				StaticConfiguration processBeforeSave = processBeforeSave(getCloneOf(config));

				propsMapper.writeValue(writer, processBeforeSave);
			}
		} catch (Exception e) {
			throw new CodebeamerException("Static configuration cannot be saved", e);
		}
	}

	public boolean exists() {
		try {
			File file = new File(configurationPath);

			// An empty or whitespace-only file counts as absent, as does one that cannot be read,
			// so a file just created by getConfigurationFile still reports false.
			return file.exists() && StringUtils.isNotBlank(IOUtils.toString(file.toURI()));
		} catch (IOException e) {
			return false;
		}
	}

	StaticConfiguration processAfterLoad(StaticConfiguration staticConfiguration) throws CodebeamerException {
		DatabaseConfig config = staticConfiguration.getDatabaseConfig();

		DatabasePasswordResolver passwordResolver = new DatabasePasswordResolver(config);

		if (!passwordResolver.isValidEncryptedValue()) { // The password is not stored in a valid encrypted form, so it is saved again and reloaded
			passwordResolver.loadPassword();

			// saveAndLoad goes through save, which runs processBeforeSave on a copy, and then
			// load, which calls processAfterLoad again on the freshly read file; the reloaded
			// object, not the original, is returned.
			StaticConfiguration configWithFixedPasswordStorageType = saveAndLoad(staticConfiguration);

			new DatabasePasswordResolver(configWithFixedPasswordStorageType.getDatabaseConfig()).loadPassword();

			return configWithFixedPasswordStorageType;
		} else {
			passwordResolver.loadPassword();

			return staticConfiguration;
		}
	}

	StaticConfiguration processBeforeSave(StaticConfiguration staticConfiguration) {
		DatabaseConfig config = staticConfiguration.getDatabaseConfig();

		DatabasePasswordResolver passwordResolver = new DatabasePasswordResolver(config);

		// The same instance is returned after savePassword has run on its DatabaseConfig.
		passwordResolver.savePassword();

		return staticConfiguration;
	}

	StaticConfiguration getCloneOf(final StaticConfiguration staticConfiguration)
			throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
		return (StaticConfiguration) BeanUtils.cloneBean(staticConfiguration);
	}

	private void createFileFromSystemProperties() throws CodebeamerException {
		DatabaseConfig databaseConfig = new DatabaseConfig();
		// Values taken from the environment are plain text, so the storage type is set to PLAIN.
		databaseConfig.setPasswordStorageType(DatabaseConfig.PasswordStorageType.PLAIN.name());
		databaseConfig.setConnectionURL(getProperty("CB_database_JDBC_ConnectionURL"));
		databaseConfig.setDriver(getProperty("CB_database_JDBC_Driver"));
		databaseConfig.setUsername(getProperty("CB_database_JDBC_Username"));
		databaseConfig.setPassword(getProperty("CB_database_JDBC_Password"));

		// Nothing is written when isConfigured is false, which leaves any existing file untouched.
		if (databaseConfig.isConfigured()) {
			save(new StaticConfiguration(databaseConfig));
		}
	}

	private String getProperty(final String propertyName) {
		return EnvironmentUtils.getConfiguration(propertyName);
	}

	private StaticConfiguration saveAndLoad(final StaticConfiguration staticConfiguration) throws CodebeamerException {
		save(staticConfiguration);

		return load();
	}

	private File getConfigurationFile() throws CodebeamerException {
		File configurationFile = new File(configurationPath);

		if (configurationFile.exists()) {
			logger.info("Configuration file is found: " + configurationFile.getPath());
			return configurationFile;
		}

		// A failed touch surfaces as a CodebeamerException that names the path.
		try {
			FileUtils.touch(configurationFile);
			return configurationFile;
		} catch (IOException e) {
			logger.warn("Empty configuration file is created: " + configurationFile);
			throw new CodebeamerException(configurationFile.getPath() + " cannot be created");
		}
	}
}
