/*
 * Keeps a static configuration in a Java properties file, mapping it to and from
 * StaticConfiguration with Jackson's properties mapper. Construction may write the file at once
 * from JDBC settings found in system properties or environment variables, replacing whatever the
 * file held. load reads the file and then resolves the database password; when the stored value is
 * not a valid encrypted value, it saves and reloads so the file is rewritten in its saved form.
 * save writes a processed clone, and both load and save create the file empty when it is missing.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.servlet.CBPaths;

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
 * Static configuration manager
 */
public class PropertyFileStaticConfigurationManager implements StaticConfigurationManager {
    private static Logger logger = Logger.getLogger(PropertyFileStaticConfigurationManager.class);

    private JavaPropsMapper propsMapper = new JavaPropsMapper();
    private String configurationPath;

    public PropertyFileStaticConfigurationManager() throws CodebeamerException {
        this(Paths.get(CBPaths.getInstance().getConfigurationDir().getPath(), "configuration.properties").toString());
    }

    public PropertyFileStaticConfigurationManager(String configurationPath) throws CodebeamerException {
        // NON_NULL keeps unset fields out of the written file, and turning off
        // FAIL_ON_UNKNOWN_PROPERTIES lets file keys with no matching field be ignored instead of
        // failing the load.
        propsMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        propsMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.configurationPath = configurationPath;

        // Must come after configurationPath is assigned, because it may call save, which resolves
        // that path.
        createFileFromSystemProperties();
    }

    @Override
    public StaticConfiguration load() throws CodebeamerException {
        File configurationFile = getConfigurationFile();

        try (InputStream stream = new FileInputStream(configurationFile);
             Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            StaticConfiguration staticConfiguration = propsMapper.readValue(reader, StaticConfiguration.class);
            // May call save and then load again before returning, via saveAndLoad.
            return processAfterLoad(staticConfiguration);
        } catch (IOException e) {
            logger.error("Static configuration cannot be loaded", e);
            throw new CodebeamerException("Static configuration cannot be loaded", e);
        }
    }

    @Override
    public void save(StaticConfiguration configuration) throws CodebeamerException {
        File configurationFile = getConfigurationFile();

        try {
            // touch creates missing parent directories and the file; the output stream then
            // truncates it before writing.
            FileUtils.touch(configurationFile);
            try (OutputStream stream = new FileOutputStream(configurationFile);
                 Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
                // Cloning first means savePassword changes only the copy's DatabaseConfig, leaving
                // the caller's object as it was.
                propsMapper.writeValue(writer, processBeforeSave(getCloneOf(configuration)));
            }
        } catch (Exception e) {
            // Every failure, including reflection errors from cloning, is wrapped; unlike load,
            // nothing is logged here.
            throw new CodebeamerException("Static configuration cannot be saved", e);
        }
    }

    public boolean exists() {
        try {
            File configurationFile = new File(configurationPath);
            // A file that exists but holds only whitespace counts as not existing.
            return configurationFile.exists() && StringUtils.isNotBlank(IOUtils.toString(configurationFile.toURI()));
        } catch (IOException e) {
            return false;
        }
    }

    StaticConfiguration processAfterLoad(StaticConfiguration configuration) throws CodebeamerException {
        DatabasePasswordResolver databasePasswordResolver = new DatabasePasswordResolver(configuration.getDatabaseConfig());
        // Both branches resolve the password; for a value that is not validly encrypted, the
        // configuration is then saved, which runs savePassword on a clone, and read back.
        if (databasePasswordResolver.isValidEncryptedValue()) {
            databasePasswordResolver.loadPassword();
            return configuration;
        } else {
            databasePasswordResolver.loadPassword();
            StaticConfiguration fixedConfiguration = saveAndLoad(configuration);
            new DatabasePasswordResolver(fixedConfiguration.getDatabaseConfig()).loadPassword();
            return fixedConfiguration;
        }
    }

    StaticConfiguration processBeforeSave(StaticConfiguration configuration) {
        new DatabasePasswordResolver(configuration.getDatabaseConfig()).savePassword();
        return configuration;
    }

    StaticConfiguration getCloneOf(StaticConfiguration configuration) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // cloneBean copies properties shallowly, so the clone would share the same DatabaseConfig;
        // it gets its own copy below.
        StaticConfiguration clone = (StaticConfiguration) BeanUtils.cloneBean(configuration);
        if (configuration.getDatabaseConfig() != null) {
            BeanUtils.setProperty(clone, "databaseConfig", BeanUtils.cloneBean(configuration.getDatabaseConfig()));
        }
        return clone;
    }

    private void createFileFromSystemProperties() throws CodebeamerException {
        DatabaseConfig database = new DatabaseConfig();
        database.setPasswordStorageType(DatabaseConfig.PasswordStorageType.PLAIN.name());

        database.setConnectionURL(getProperty("CB_database_JDBC_ConnectionURL"));
        database.setDriver(getProperty("CB_database_JDBC_Driver"));
        database.setUsername(getProperty("CB_database_JDBC_Username"));
        database.setPassword(getProperty("CB_database_JDBC_Password"));
        // Only when isConfigured holds is the file overwritten; otherwise the existing file is
        // left untouched.
        if (database.isConfigured()) {
            save(new StaticConfiguration(database));
        }
    }

    private String getProperty(String key) {
        // A system property wins over an environment variable of the same name; the result is null
        // when neither is set.
        return System.getProperty(key, System.getenv().get(key));
    }

    private StaticConfiguration saveAndLoad(StaticConfiguration configuration) throws CodebeamerException {
        save(configuration);
        return load();
    }

    private File getConfigurationFile() throws CodebeamerException {
        File configurationFile =  new File(configurationPath);
        // A missing file is created empty rather than reported; a creation failure becomes a
        // CodebeamerException naming the path.
        if (configurationFile.exists()) {
            logger.info("Configuration file is found: " + configurationFile.getPath());
        } else {
            try {
                FileUtils.touch(configurationFile);
                logger.warn("Empty configuration file is created: " + configurationFile);
            } catch (IOException e) {
                throw new CodebeamerException(configurationFile.getPath() + " cannot be created");
            }
        }
        return configurationFile;
    }
}
