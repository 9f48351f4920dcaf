/*
 * Holds wiki settings in one eagerly created shared instance, together with interwiki link
 * templates looked up by name. init first builds templates from the wiki.interwiki keys of a
 * configuration. It then passes the configuration, the prefix wiki and this instance to
 * PropertyInjectorConfig, and any failure there is rethrown unchecked. Templates can also be
 * replaced wholesale through setInterwikiTemplates. getInterWikiLinkTemplate falls back to
 * MISSING_TEMPLATE for unknown names.
 */
package com.oblavel.codebeamer.wiki.config;

import com.oblavel.codebeamer.config.PropertyInjectorConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class WikiConfig {
	private static final Logger logger = Logger.getLogger(WikiConfig.class);

	private static WikiConfig INSTANCE = new WikiConfig();

	// used when the key is missing from the config
	public final static InterWikiLinkTemplate MISSING_TEMPLATE = new InterWikiLinkTemplate(null, "${name}", "${interwikiLink}", null);

	private boolean generalIframeSupport = false;
	private boolean editWikiFieldsInOverlay = false;
	/** Set to {@code true} to enable HTML cleanup of text. */
	private boolean cleanupHTML = true;

	private WikiConfig() {
		super();
	}

	public static WikiConfig getInstance() {
		return INSTANCE;
	}


	/**
	 * Keyed by template key; readInterwikiConfig stores names lower-cased, so lookups must use
	 * lower-case names to find those entries.
	 */
	private Map<String, InterWikiLinkTemplate> interWikiLinkTemplatesMap = new HashMap<>();
	/**
	 * Null until setInterwikiTemplates is called; readInterwikiConfig fills only the map, not this
	 * list.
	 */
	public List<InterWikiLinkTemplate> interwikiTemplates;

	public Map<String, InterWikiLinkTemplate> getInterWikiLinkTemplatesMap() {
		return interWikiLinkTemplatesMap;
	}


	public List<InterWikiLinkTemplate> getInterwikiTemplates() {
		return interwikiTemplates;
	}

	/**
	 * Replaces the templates and rebuilds the key to template map from them.
	 */
	public void setInterwikiTemplates(List<InterWikiLinkTemplate> interwikiTemplates) {
		// When two templates share a key, the later one in the list wins the map entry.
		this.interwikiTemplates = interwikiTemplates;
		this.interWikiLinkTemplatesMap = new HashMap<>();
		for (InterWikiLinkTemplate templ : interwikiTemplates) {
			this.interWikiLinkTemplatesMap.put(templ.getKey(), templ);
		}

	}

	/** Initializes this instance from the provided configuration, then returns it. */
	public WikiConfig init(Configuration configuration) {
		readInterwikiConfig(configuration);
		try {
			new PropertyInjectorConfig(configuration, "wiki", this);
			return this;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void readInterwikiConfig(Configuration cfg){
		cfg = cfg.subset("wiki.interwiki");
		for (Iterator<String> it = cfg.getKeys(); it.hasNext();) {
			// Each key has the form name.property relative to the subset, for example Jira.link.
			// Keys without a dot are ignored, and the first key seen for a name builds that name's
			// whole template.
			String key = it.next();
			int idx = key.indexOf(".");
			if (idx != -1) {
				String configuredName = key.substring(0, idx);
				String interwikiName = configuredName.toLowerCase();
				// Entries already present, including ones from earlier calls, are kept, so this
				// method only adds names not yet in the map.
				if (!this.interWikiLinkTemplatesMap.containsKey(interwikiName)) {
					// Values are looked up with the name as configured, so a name written in mixed
					// case finds its values too.
					String link = cfg.getString(configuredName + ".link");
					String body = cfg.getString(configuredName + ".body");
					String popup = cfg.getString(configuredName + ".popup");

					InterWikiLinkTemplate template = new InterWikiLinkTemplate(interwikiName, link, popup, body);
					if(logger.isDebugEnabled()) {
						logger.debug("adding " + template);
					}
					//put interwiki-template into iterwiki-template-map. Otherwise it will be overwritten by a later interwiki-config-node.
					this.interWikiLinkTemplatesMap.put(interwikiName, template);
				}
			}
		}

	}

	public static InterWikiLinkTemplate getInterWikiLinkTemplate(final String key) {
		InterWikiLinkTemplate template = getInstance().getInterWikiLinkTemplatesMap().get(key);
		// An unknown key gets the shared MISSING_TEMPLATE after a warning is logged.
		if (template == null) {
			logger.warn("Missing InterWikiTemplate definition for key='" + key + ", using default template");
			return MISSING_TEMPLATE;
		} else {
			return template;
		}
	}

	public boolean isCleanupHTML() {
		return cleanupHTML;
	}

	public void setCleanupHTML(boolean cleanupHTML) {
		this.cleanupHTML = cleanupHTML;
	}

	public boolean isGeneralIframeSupport() {
		return generalIframeSupport;
	}

	public void setGeneralIframeSupport(boolean generalIframeSupport) {
		this.generalIframeSupport = generalIframeSupport;
	}

	public boolean isEditWikiFieldsInOverlay() {
		return editWikiFieldsInOverlay;
	}

	public void setEditWikiFieldsInOverlay(boolean editWikiFieldsInOverlay) {
		this.editWikiFieldsInOverlay = editWikiFieldsInOverlay;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}


}
