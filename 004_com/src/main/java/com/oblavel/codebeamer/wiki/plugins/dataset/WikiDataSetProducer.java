package com.oblavel.codebeamer.wiki.plugins.dataset;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Map;

import org.jfree.data.general.Dataset;

/**
 * A producer to produce data set from wiki plugin parameters
 *
 */
public interface WikiDataSetProducer {

    /**
     * Set the current logged in user.
     * 
     * @param user
     *            The logged in user
     */
    void setUser(UserDto user);

    /**
     * Set the current selected project
     * 
     * @param project
     *            The selected project
     */
    void setProject(ProjectDto project);

    /**
     * Set the current plugin parameters
     *
     * @param params
     *            The plugin parameters
     */
    void setParams(Map<String, String> params);

    /**
     * Produce data set from the specified parameters
     *
     * @param params
     *            The user parameters
     * @return The data set
     * @throws PluginException
     *             If there is any error
     */
    Dataset produce(Map<String, String> params) throws PluginException;

}
