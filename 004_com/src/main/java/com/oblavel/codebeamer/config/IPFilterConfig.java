package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.security.ipfilter.CachingIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IPFilterParseExcepton;
import com.oblavel.codebeamer.security.ipfilter.IPFilterParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class IPFilterConfig implements ISaveableToConfig {
	private static final Logger logger = Logger.getLogger(IPFilterConfig.class);

	/**
	 * Map of configurations, The format of the String List is the following: <br>
	 * 	"ip-address ACL-direction(...)"
	 *  <blockquote> <pre>
	 *      	 172.31.045.0/255.255.255.0 deny,allow
	 *               *:*:*:*:*:*:*:1 allow,deny
	 *               ::1/127 deny,allow
	 *               0:0:0:0:0:0:0:1%42 allow
	 *               0:0:0:0:0:0:127.0.0.1 allow
	 *      	 0:0:0:0 deny
	 *               fe80::20c:29ff:bffe:e169 allow
	 *               8.8.8.8%42/7 allow
	 *               /NAME:fe80::225:90ff:fe29:504a allow
	 *               # Disable both IPv6 and IPv4
	 *               !::,0.0.0.0 deny
	 *      </pre> </blockquote>
	 */
	private Map<String, String> configs = new LinkedHashMap<String, String>();

	/**
	 * if IPFilter is enabled globally
	 */
	private boolean enabled = true;

	/**
	 * Default IP-Filter
	 */
	private IIPFilter globalIPFilter = null;

	/**
	 * IP-Filter for SVN/GIT/HG SCC.
	 */
	private IIPFilter sourcesIPFilter = null;

	public static final String GLOBAL_FILTER_NAME = "global";
	public static final String SOURCE_VIEW_FILTER_NAME = "source_view";

	/**
	 * The xml path to the container of IP filter configurations.
	 */
	private static final String IPFILTERS_PATH = "IPFilters";

	/**
	 * The xml path to single IP filter configuration.
	 */
	private static final String CONFIG_PATH = IPFILTERS_PATH + ".IPFilter";

	public void read(final Configuration config) {
		// Clearing first means a re-read drops filters that are no longer in the configuration.
		configs.clear();

		final String prefix = CONFIG_PATH;
		this.enabled = config.getBoolean(IPFILTERS_PATH + "[@enabled]", this.enabled);

		// no IPFilters section means disabled
		final Configuration ipFilterSubset = config.subset(IPFILTERS_PATH);
		// A missing IPFilters section disables filtering even if the enabled attribute was read as
		// true.
		if (ipFilterSubset.isEmpty()) {
			this.enabled = false;
		}

		logger.debug("IP-filter is enabled:" + this.enabled);

		// The number of name attributes sets how many indexed entries are visited; entries lacking
		// a name or a text are skipped.
		final List connector = config.getList(prefix + "[@name]");
		for (int i = 0; i < connector.size(); i++) {
			final String name = config.getString(prefix + "(" + i + ")[@name]", null);
			final String value = config.getString(prefix + "(" + i + ")", null);
			if ((name == null) || (value == null)) {
				continue;
			}

			// Names are map keys, so a later entry with a duplicate name replaces the earlier one
			// while keeping its first position.
			this.configs.put(name, reformat(value));
		}

		parseIPFilters();
	}

	/**
	 * Trims every line and ends each with a newline, so "a \n  b" becomes "a\nb\n".
	 */
	private String reformat(final String value) {
		final StringBuilder buf = new StringBuilder(value.length());
		final String[] lines = value.split("\n");
		for (final String line : lines) {
			buf.append(line.trim()).append("\n");
		}

		return buf.toString();
	}

	/**
	 * Parse {@link #configs} and store the resulting {@link #globalIPFilter} and
	 * other filters for the given configurations.
	 */
	protected void parseIPFilters() {
		// Both filters are rebuilt together, so changing either text re-parses the other as well.
		this.globalIPFilter = parseIPFilter(GLOBAL_FILTER_NAME);
		this.sourcesIPFilter = parseIPFilter(SOURCE_VIEW_FILTER_NAME);
	}

	private IIPFilter parseIPFilter(final String name) {
		// When disabled, both filters are null whatever text is stored.
		if (!this.enabled) {
			return null;
		}

		final String ipConfiguration = this.configs.get(name);
		if (StringUtils.isEmpty(ipConfiguration)) {
			logger.debug("IP-Configuration for <" +name+ "> is empty.");
			return null;
		}

		final IIPFilter ipFilter = parseIPFilter(name, ipConfiguration);
		return ipFilter;
	}

	/**
	 * @param name Name of the IP Filter, as in <IPFilters><IPFilter name="...
	 * @param ipConfiguration The text of the IP Filter
	 * @return The caching filter, or null if the text is invalid
	 */
	protected IIPFilter parseIPFilter(final String name, final String ipConfiguration) {
		final IPFilterParser parser = new IPFilterParser();
		final IIPFilter ipFilter;
		try {
			ipFilter = parser.parse(ipConfiguration);
		} catch (IPFilterParseExcepton ex) {
			logger.error(String.format("IP filter for '%s' is invalid, disabling it. Please verify the <IPFilters><IPFilter name='%s'>...</IPFilter></IPFilters> section", name, name));
			return null;
		}
		final CachingIPFilter cachingIPFilter = new CachingIPFilter(ipFilter);
		return cachingIPFilter;
	}

	//====================================================
	// configuration saving
	public void save(final Configuration config) {
		// The whole IPFilters tree is cleared first so entries removed from the map do not survive
		// the rewrite. The enabled attribute is not written back.
		ConfigUtils.clearTree(config, IPFILTERS_PATH);

		int idx = 0;
		for (final String name : this.configs.keySet()) {
			final String value = this.configs.get(name);
			config.setProperty(IPFILTERS_PATH + ".IPFilter(" + idx + ")", value);
			config.setProperty(IPFILTERS_PATH + ".IPFilter(" + idx + ")[@name]", name);
			idx++;
		}
	}

	public IIPFilter getGlobalIPFilter() {
		return this.globalIPFilter;
	}

	public IIPFilter getSourcesIPFilter() {
		return this.sourcesIPFilter;
	}

	public String getGlobalIPFilterText() {
		return this.configs.get(GLOBAL_FILTER_NAME);
	}

	/**
	 * The text is stored as given, without the per-line trimming that read applies.
	 */
	public void setGlobalIPFilterText(final String ipFilterConfiguration) {
		this.configs.put(GLOBAL_FILTER_NAME, ipFilterConfiguration);
		parseIPFilters();
	}

	public String getSourcesIPFilterText() {
		return this.configs.get(SOURCE_VIEW_FILTER_NAME);
	}

	public void setSourcesIPFilterText(final String ipFilterConfiguration) {
		this.configs.put(SOURCE_VIEW_FILTER_NAME, ipFilterConfiguration);
		parseIPFilters();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
