package com.oblavel.codebeamer.wiki.config;

import com.oblavel.codebeamer.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class WikiConfig {

	private static final Logger logger = Logger.getLogger(WikiConfig.class);
	
	/* the templates are read from the general.xml configuration when the instance is created */
	private static WikiConfig INSTANCE = new WikiConfig();

	/** Template used for an unknown namespace */
	public static final InterWikiLinkTemplate MISSING_TEMPLATE = new InterWikiLinkTemplate(null, "${name}", "${interwikiLink}", null);

	public static WikiConfig getInstance() {
		return INSTANCE;
	}

	public WikiConfig() {
		readConfigurationFromGeneralXML();
	}

	/** main map of templates */
	private Map<String, InterWikiLinkTemplate> interWikiLinkTemplatesMap = new HashMap<String, InterWikiLinkTemplate>();

	/** readable and editable list of templates, required for the configplugin */
	public List<InterWikiLinkTemplate> interwikiTemplates;
	
	public Map<String, InterWikiLinkTemplate> getInterWikiLinkTemplatesMap() {
		return interWikiLinkTemplatesMap;
	}

	/** for the configplugin */
	public List<InterWikiLinkTemplate> getInterwikiTemplates() {
		return interwikiTemplates;
	}
	/** for the configplugin */
	public void setInterwikiTemplates(List<InterWikiLinkTemplate> interwikiTemplates) {
		// The map is replaced with a new one instead of being cleared, so callers holding the old
		// map keep the old templates. With duplicate keys the later template wins.
		this.interwikiTemplates = interwikiTemplates;
		
		interWikiLinkTemplatesMap = new HashMap<String, InterWikiLinkTemplate>();
		for (InterWikiLinkTemplate templ : this.interwikiTemplates) {
			interWikiLinkTemplatesMap.put(templ.getKey(), templ);
		}
	}

	/**
	 * Reads the templates from the "wiki.interwiki" part of the configuration,
	 * using the "&lt;name&gt;.link", "&lt;name&gt;.body" and "&lt;name&gt;.popup" keys of each interwiki name.
	 */
	private void readConfigurationFromGeneralXML() {
        Configuration cfg = Config.getConfiguration();		    
		// Keys are read relative to "wiki.interwiki", so a key such as "jira.link" gives the name
		// "jira".
		cfg = cfg.subset("wiki.interwiki");
		
		Iterator<String> keys = cfg.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys without a '.' do not name a template and are skipped.
			int idx = key.indexOf(".");
			if (idx != -1) {
				// The name is lowercased for the map, while the values below are looked up with
				// the name as configured.
				String configuredName = key.substring(0, idx);
				String interwikiName = configuredName.toLowerCase();
				
				// Each name shows up once for each of its keys, so only the first key seen builds
				// the template.
				if (interWikiLinkTemplatesMap.containsKey(interwikiName))
					continue;
				
				String link = cfg.getString(configuredName + ".link");
				String body = cfg.getString(configuredName + ".body");
				String popup = cfg.getString(configuredName + ".popup");

				InterWikiLinkTemplate template = new InterWikiLinkTemplate(interwikiName, link, popup, body);
				if (logger.isDebugEnabled()) {
					logger.debug("adding " + template);
				}
				interWikiLinkTemplatesMap.put(interwikiName, template);
			}
		}
	}

	/** return template for the given namespace key, will return a default missing namespace template in case namespace is not known */
	public static InterWikiLinkTemplate getInterWikiLinkTemplate(String key) {
		// The lookup is case sensitive against the lowercased names read from the configuration.
		InterWikiLinkTemplate template = getInstance().getInterWikiLinkTemplatesMap().get(key);
		if (template == null) {
			logger.warn("Missing InterWikiTemplate definition for key='"+key+", using default template");
			return MISSING_TEMPLATE;
		}
		return template;
	}
}
