/*
 * Holds the data the configuration form page renders: the configuration being displayed, the list
 * of stored versions offered for selection, whether a version older than the current one is
 * displayed, and the current user's date-time pattern. ApplicationConfigurationController fills it
 * in buildConfigurationModel, and the class only stores the values it is given.
 */
package com.oblavel.codebeamer.controller.admin.configuration;

import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;

import java.util.List;

public class ConfigurationPageModel {

    /**
     * True only when the requested version is older than the current one, as computed by the
     * controller; it stays false for a fresh model.
     */
    private boolean previusConfigurationSelected = false;

    private String dateTimeFormatPattern;

    private ApplicationConfiguration configuration;

    /**
     * Stored versions listed on the page, limited by the controller to 50.
     */
    private List<ApplicationConfiguration> configurations;

    public ConfigurationPageModel() {
    }

    public ApplicationConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ApplicationConfiguration applicationConfiguration) {
        this.configuration = applicationConfiguration;
    }

    public List<ApplicationConfiguration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<ApplicationConfiguration> configurations) {
        this.configurations = configurations;
    }

    public boolean isPreviusConfigurationSelected() {
        return previusConfigurationSelected;
    }

    public void setPreviusConfigurationSelected(boolean previusConfigurationSelected) {
        this.previusConfigurationSelected = previusConfigurationSelected;
    }

    public String getDateTimeFormatPattern() {
        return dateTimeFormatPattern;
    }

    public void setDateTimeFormatPattern(String dateTimeFormatPattern) {
        this.dateTimeFormatPattern = dateTimeFormatPattern;
    }
}
