/*
 * Produces no dataset: produce ignores its parameters and throws a PluginException on every call,
 * so any chart or table that relies on this producer fails with that message.
 */
package com.oblavel.codebeamer.wiki.plugins.dataset.producer;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.dataset.WikiDataSetProducer;

import java.util.Map;

import org.jfree.data.general.Dataset;

public class TrackerItemsPerSourceTrendProducer extends AbstractWikiDataSetProducer implements WikiDataSetProducer {

    /*
     * (non-Javadoc)
     * 
     * @see com.oblavel.codebeamer.wiki.plugins.dataset.WikiDataSetProducer#produce(java.util.Map)
     */
    @Override
    public Dataset produce(Map<String, String> params) throws PluginException {
        throw new PluginException("TrackerItemsPerSourceTrendProducer not refactored yet");
    }

}
