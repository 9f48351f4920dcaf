package com.oblavel.codebeamer.persistence.dao.configuration;

import java.util.List;

/**
 * Dao for Application's configuration
 *
 */
public interface ConfigurationDao {

    /**
     * loads the last Application configuration
     *
     * @return the last configuration of the Application
     */
    public ApplicationConfiguration loadLastConfiguration();

    /**
     * loads a concrete version of the Application configuration
     *
     * @param version version of the requested configuration
     * @return the requested version of the Application configuration
     */
    public ApplicationConfiguration loadConfiguration(Integer version);

    /**
     * loads all configuration for the application
     *
     * @param requestSizeLimit limiting the size of the response
     * @return list of Application configurations
     */
    public List<ApplicationConfiguration> getConfigurations(int requestSizeLimit);

    /**
     * store the actual Application configuration
     *
     * @param configuration to save
     */
    public void saveConfiguration(ApplicationConfiguration configuration);

    /**
     * Removes all the application's configurations
     */
    public void removeAll();

}
