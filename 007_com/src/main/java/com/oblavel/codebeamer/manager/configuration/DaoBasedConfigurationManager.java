/*
 * Stores application configurations through ConfigurationDao, plugging the DAO into the save and
 * load steps of AbstractConfigurationManager. Reads go to the latest stored configuration, a given
 * version, or a limited list of recent ones.
 */
package com.oblavel.codebeamer.manager.configuration;

import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.dao.configuration.ConfigurationDao;

import java.util.List;
import java.util.Optional;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This manager responsible only for reading and updating latest configuration
 */
public class DaoBasedConfigurationManager extends AbstractConfigurationManager {

    private ConfigurationDao configurationDao;

    @Autowired
    public DaoBasedConfigurationManager(ConfigurationDao configurationDao) {
        this.configurationDao = configurationDao;
    }

    @Override
    protected void doSave(ApplicationConfiguration configuration) throws ConfigurationException {
        configurationDao.saveConfiguration(configuration);
    }

    @Override
    protected ApplicationConfiguration loadConfiguration() throws ConfigurationException {
        // When nothing is stored yet, the base class gets an empty JSON object, "{}", rather than
        // null.
        return getConfiguration().orElse(new ApplicationConfiguration("{}"));
    }

    /**
     * Wraps the DAO result so that a missing latest configuration becomes an empty Optional.
     */
    public Optional<ApplicationConfiguration> getConfiguration() {
        return Optional.ofNullable(configurationDao.loadLastConfiguration());
    }

    public List<ApplicationConfiguration> getConfigurations(int limit) {
        return configurationDao.getConfigurations(limit);
    }

    /**
     * Passes the version straight to the DAO, so any missing-version handling is the DAO's.
     */
    public ApplicationConfiguration getConfiguration(Integer version) {
        return configurationDao.loadConfiguration(version);
    }

    @Override
    public String loadOverrideConfiguration() {
        return super.loadOverrideConfiguration();
    }
}
