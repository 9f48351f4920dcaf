/*
 * Keeps named IP filter texts read from the IPFilters section and turns the global and source_view
 * entries into caching filters. read must run first: it fills the name-to-text map, sets the
 * enabled flag and parses both filters. The text setters replace one entry and re-parse both
 * filters, and save writes the map back as indexed IPFilter entries. A filter is null when the
 * feature is disabled, when its text is empty or absent, or when parsing fails.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.security.ipfilter.CachingIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IPFilterParseExcepton;
import com.oblavel.codebeamer.security.ipfilter.IPFilterParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class IPFilterConfig implements ISaveableToConfig {

	private static final Logger logger = Logger.getLogger(IPFilterConfig.class);

	/**
	 * name-value pairs
	 * e.g.: global=
	 * 				127.0.0.1
	 * 				0.0.0.0 
	 * 			source_view=
	 * 				127.0.0.1
	 * 				0.0.0.0
	 */
	private Map<String, String> configs = new LinkedHashMap<String, String>();
	
	/**
	 * A flag that there is a <code>IPFilters</code> node in the <code>cb.xml</code> file 
	 */
	private boolean enabled = true;
	
	private IIPFilter globalIPFilter = null;
	private IIPFilter sourcesIPFilter = null;

	public static final String GLOBAL_FILTER_NAME = "global";
	public static final String SOURCE_VIEW_FILTER_NAME = "source_view";

	private static final String IPFILTERS_PATH = "IPFilters";
	private static final String CONFIG_PATH = IPFILTERS_PATH + ".IPFilter";

	public void read(Configuration config) {
		configs.clear();

		String prefix = CONFIG_PATH;

		// Enabled defaults to true from the attribute but is forced off when the IPFilters subset
		// has no keys.
		enabled = config.getBoolean(IPFILTERS_PATH + "[@enabled]", true);

		if (config.subset(IPFILTERS_PATH).isEmpty()){
			enabled = false;
		}
		
		logger.debug( "IP-filter is enabled:" + enabled);
		
		// The number of name attributes sets the loop bound. Entries missing a name or a text are
		// skipped, and a repeated name overwrites the earlier text while keeping its first
		// position in the map.
		List connector = config.getList(prefix + "[@name]");
		for (int i = 0; i < connector.size(); i++){
			String name = config.getString(prefix + "(" + i + ")[@name]", null);
			String value = config.getString(prefix + "(" + i + ")", null);
			if (name != null && value != null ) {
				configs.put(name, reformat(value));
			}
		}
		
		parseIPFilters();
	}
	
	/**
	 * Trims each line of the value and ends every line with a newline character.
	 * Here is the result:
	 * <pre>
	 * x
	 * y
	 * </pre>
	 */
	private  String reformat(String value) {
		StringBuilder buf = new StringBuilder(value.length());
		String[] lines = value.split("\n");
		for (String line : lines) {
			buf.append(line.trim()).append("\n");
		}
		return buf.toString();
	}

	protected void parseIPFilters(){
		globalIPFilter = parseIPFilter(GLOBAL_FILTER_NAME);
		sourcesIPFilter = parseIPFilter(SOURCE_VIEW_FILTER_NAME);
	}

	private IIPFilter parseIPFilter(String name) {
		// While disabled, both filters stay null whatever text the setters store.
		if (!enabled) return null;
		
		String ipConfiguration = configs.get(name);
		if (StringUtils.isEmpty(ipConfiguration)){
			logger.debug("IP-Configuration for <" + name + "> is empty.");
			return null;
		}
		
		return parseIPFilter(name, ipConfiguration);
	}
	
	/**
	 * Parse errors are logged and yield null, so one bad section drops only that filter. A valid
	 * result is wrapped in CachingIPFilter.
	 */
	protected IIPFilter parseIPFilter(String name, String ipConfiguration) {
		IPFilterParser parser = new IPFilterParser();
		IIPFilter ipFilter;
		try {
			ipFilter = parser.parse(ipConfiguration);
		} catch (IPFilterParseExcepton ex) {
			logger.error(String.format("IP filter for '%s' is invalid, disabling it. Please verify the <IPFilters><IPFilter name='%s'>...</IPFilter></IPFilters> section", name, name));
			return null;
		}
		CachingIPFilter cachingIPFilter = new CachingIPFilter(ipFilter);
		return cachingIPFilter;
	}
	
	@Override
	public void save(Configuration config) {
		// The IPFilters key is cleared first. Each map entry is then written at index 0, 1, … in
		// insertion order, with its text and name attribute together.
		config.clearProperty(IPFILTERS_PATH);
		int idx = 0;
		for (String name : configs.keySet()){
			String value = configs.get(name);
			config.setProperty(CONFIG_PATH + "(" + idx + ")", value);
			config.setProperty(CONFIG_PATH + "(" + idx + ")[@name]", name);
			idx++;
		}
	}

	public IIPFilter getGlobalIPFilter() {
		return globalIPFilter;
	}

	public IIPFilter getSourcesIPFilter() {
		return sourcesIPFilter;
	}

	public String getGlobalIPFilterText() {
		return configs.get(GLOBAL_FILTER_NAME);
	}

	public void setGlobalIPFilterText(String ipFilterConfiguration) {
		// Stores the text as given, without reformat, and re-parses both filters.
		configs.put(GLOBAL_FILTER_NAME, ipFilterConfiguration);
		parseIPFilters();
	}

	public String getSourcesIPFilterText() {
		return configs.get(SOURCE_VIEW_FILTER_NAME);
	}

	public void setSourcesIPFilterText(String ipFilterConfiguration) {
		configs.put(SOURCE_VIEW_FILTER_NAME, ipFilterConfiguration);
		parseIPFilters();
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString(){
		return ReflectionToStringBuilder.toString(this);
	}

}
