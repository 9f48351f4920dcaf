package com.oblavel.codebeamer.wiki.plugins.dataset;

import com.calsanix.jspwiki.plugin.PluginException;

import org.jfree.data.general.Dataset;

/**
 * A formatter to format data set.
 *
 */
public interface WikiDataSetFormatter {

    /**
     * Format the specified data set into string
     *
     * @param dataSet
     *            The data set
     * @return The formatted data set
     * @throws PluginException
     *             If there is any error
     */
    String format(Dataset dataSet) throws PluginException;

}
