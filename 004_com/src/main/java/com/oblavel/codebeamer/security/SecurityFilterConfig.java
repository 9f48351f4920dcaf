/*
 * Parses an XML security-filter document into login and error page URLs, four URL lists used as
 * regular expressions, and two lookup maps of per-URL and per-component filter properties. load
 * reads the single-valued settings first, then walks the indexed urls.action and
 * components.component elements, storing UrlFilterProperties by path and ComponentFilterProperties
 * by id. Multi-line URL lists are flattened by joinString, and the pattern getters compile them
 * through a PatternCache on demand. load never clears the maps, so a second load adds to or
 * overwrites earlier entries rather than replacing them.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.PatternCache;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * This class contains the configuration parameters of the security filter.
 * These parameters are loaded from a security filter xml file.
 *
 */
public class SecurityFilterConfig {
	private static final Logger logger = Logger.getLogger(SecurityFilterConfig.class);

	/**
	 * The list fields hold the joined text produced by load and stay null until load runs.
	 */
	protected String unfilteredUrls = null;
	protected String urlsWithDefaultLogin = null;
	protected String filteredUrlsWithoutLogin = null;
	protected String loginUrl = null;
	protected String smLoginUrl = null;
	protected String permissionDeniedUrl = null;
	protected String basicAuthenticationURLs = null;

	/**
	 * Keys are the path attribute exactly as written, while the stored properties hold a trimmed
	 * path without trailing slashes; for example "/proj/" is the key, but getPath() returns
	 * "/proj".
	 */
	protected Map<String, UrlFilterProperties> urlPermissions = new HashMap<String, UrlFilterProperties>();
	protected Map<String, ComponentFilterProperties> componentPermissions = new HashMap<String, ComponentFilterProperties>();

	private PatternCache patternCache = new PatternCache();

	public SecurityFilterConfig() {
	}

	/**
	 * Loads the configuration from the default XML file
	 */
	public void loadFromDefaultConfiguration() {
		InputStream in = null;
		try {
			in = getClass().getResourceAsStream("/urlSecurityFilter.xml");
			// Any exception from load, including a missing resource, is logged and swallowed, so
			// the fields keep whatever values they had before.
			load(in);
		} catch (Exception ex) {
			logger.error("Failed to read urlSecurityFilter.xml", ex);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Initializes this configuration with parameters from an input source containing an
	 * XML document.
	 */
	@SuppressWarnings("unchecked")
	public void load(InputStream stream) throws ConfigurationException {
		XMLConfiguration urlSecurityFilterConfig = new XMLConfiguration();
		urlSecurityFilterConfig.load(stream);

		// trimToEmpty turns a missing element into an empty string instead of null.
		loginUrl = StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("loginUrl"));
		smLoginUrl = StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("smLoginUrl"));
		logger.info("loginUrl <" + loginUrl + "> smLoginUrl <" + smLoginUrl + ">");

		permissionDeniedUrl = StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("permissionDeniedUrl"));
		logger.info("permissionDeniedUrl <" + permissionDeniedUrl + ">");

		// Lines are trimmed and concatenated with no separator, so "a|\n   b" becomes "a|b"; each
		// entry must carry its own regex alternation.
		unfilteredUrls = joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("unfilteredUrls")));
		logger.info("unfilteredUrls <" + unfilteredUrls + ">");

		filteredUrlsWithoutLogin = joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig
				.getString("filteredUrlsWithoutLogin")));
		logger.info("filteredURIsWithoutLogin <" + filteredUrlsWithoutLogin + ">");

		urlsWithDefaultLogin = joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig
				.getString("urlsWithDefaultLogin")));
		logger.info("urlsWithDefaultLogin <" + urlsWithDefaultLogin + ">");

		basicAuthenticationURLs = joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig
				.getString("basicAuthenticationURLs")));
		logger.info("basicAuthenticationURLs <" + basicAuthenticationURLs + ">");

		String urlPrefix = "urls.action";
		// The list is only used for its size; each index i then addresses the i-th action element
		// through "urls.action(i)", so every action element is expected to have a path attribute.
		List<String> urls = urlSecurityFilterConfig.getList(urlPrefix + "[@path]");
		for (int i = 0; i < urls.size(); i++) {
			String prefix = urlPrefix + "(" + i + ")";
			Configuration cfg = urlSecurityFilterConfig.subset(prefix);
			String path = cfg.getString("[@path]");
			String check = cfg.getString("[@check]");
			String permission = cfg.getString("[@permission]");
			// Defaults when an attribute is absent: errorMessageKey and forward null, redirect
			// false, projectAware true, basic_authentication false.
			String errorMessageKey = cfg.getString("[@errorMessageKey]", null);
			String forward =  cfg.getString("[@forward]", null);
			boolean redirect = cfg.getBoolean("[@redirect]", false);
			boolean projectAware = cfg.getBoolean("[@projectAware]", true);
			boolean basicAuthentication = cfg.getBoolean("[@basic_authentication]", false);
			UrlFilterProperties prop = new UrlFilterProperties();
			try {
				prop.setPath(path);
				prop.setCheck(check);
				prop.setPermission(permission);
				prop.setForward(forward);
				prop.setRedirect(redirect);
				prop.setErrorMessageKey(errorMessageKey);
				prop.setProjectAware(projectAware);
				prop.setBasicAuthentication(basicAuthentication);
				// A repeated path replaces the earlier entry.
				urlPermissions.put(path, prop);
			} catch (Exception ex) {
				String msg = "Could not initialize UrlFilterProperties at: " + urls.get(i);
				logger.error(msg, ex);
				// A failing setter aborts the whole load; entries already put into the map remain.
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}

		String componentPrefix = "components.component";
		List<String> components = urlSecurityFilterConfig.getList(componentPrefix + "[@id]");
		for (int i = 0; i < components.size(); i++) {
			String prefix = componentPrefix + "(" + i + ")";
			Configuration cfg = urlSecurityFilterConfig.subset(prefix);
			String id = cfg.getString("[@id]");
			String urlPattern = cfg.getString("[@urlPattern]");
			String viewName = cfg.getString("[@viewName]");
			// Read from the full configuration at the element's own key, which yields the
			// element's text content.
			String body = urlSecurityFilterConfig.getString(prefix);
			ComponentFilterProperties prop = new ComponentFilterProperties();
			try {
				prop.setId(id);
				prop.setUrlPattern(urlPattern);
				prop.setViewName(viewName);
				prop.setBody(body);
				componentPermissions.put(id, prop);
			} catch (Exception ex) {
				String msg = "Could not initialize ModuleFilterProperties at: " + components.get(i);
				logger.error(msg, ex);
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}
	}

	/**
	 * Returns the concatenated version of the string.
	 *
	 * @param  str  a string.
	 */
	private static String joinString(final String str) {
		StringBuffer buf = new StringBuffer();
		// Splits only on newlines; a null argument is treated as empty and yields an empty string.
		StringTokenizer st = new StringTokenizer(str == null ? "" : str, "\n", false);
		while (st.hasMoreTokens()) {
			buf.append(st.nextToken().trim());
		}
		return buf.toString();
	}

	/**
	 * @return Returns the loginUrl.
	 */
	public String getLoginUrl() {
		return loginUrl;
	}

	/**
	 * @return Returns the permissionDeniedUrl.
	 */
	public String getPermissionDeniedUrl() {
		return permissionDeniedUrl;
	}

	/**
	 * @param path the path - a URI identifying the permission filter properties
	 * @return returns the filter properties related to the specified path
	 */
	public UrlFilterProperties getUrlFilterProperties(String path) {
		return urlPermissions.get(path);
	}

	/**
	 * @param key Unique identifier of requested component-filter-property
	 * @return returns the filter properties related to the specified key
	 */
	public ComponentFilterProperties getComponentFilterPropertiesByKey(String key) {
		return  componentPermissions.get(key);
	}

	/**
	 * @param url URL of requested component-filter-properties
	 * @return returns the filter properties matched to the specified URL
	 */
	public ComponentFilterProperties getComponentFilterPropertiesByUrl(String url) {
		// A new matcher is created on each call and entries are tested in HashMap order, so when
		// several patterns match the URL, which one is returned is not fixed; null means no match.
		PathMatcher pathMatcher = new AntPathMatcher();

		for (ComponentFilterProperties componentFilterProperties : componentPermissions.values()) {
			if (pathMatcher.match(componentFilterProperties.getUrlPattern(), url)) {
				return componentFilterProperties;
			}
		}

		return null;
	}

	/**
	 * @return Returns the unfilteredUrls.
	 */
	public Pattern getUnfilteredUrlsPattern() {
		// Compiling through the cache lets repeated calls with the same string reuse one Pattern.
		return patternCache.compileRegexp(unfilteredUrls);
	}

	/**
	 * @return Returns the urlsWithDefaultLogin.
	 */
	public Pattern getUrlsWithDefaultLoginPattern() {
		return patternCache.compileRegexp(urlsWithDefaultLogin);
	}

	/**
	 * @return Returns the filteredUrlsWithoutLogin.
	 */
	public Pattern getFilteredUrlsWithoutLoginPattern() {
		return patternCache.compileRegexp(filteredUrlsWithoutLogin);
	}

	/**
	 * @return Returns the basicAuthenticationUrls.
	 */
	public Pattern getBasicAuthenticationURLsPattern() {
		return patternCache.compileRegexp(basicAuthenticationURLs);
	}

	/**
	 * @return Returns the basicAuthenticationUrls.
	 */
	public String getBasicAuthenticationURLs() {
		return basicAuthenticationURLs;
	}

	/**
	 * @param basicAuthenticationURLs The basicAuthenticationURLs to set.
	 */
	public void setBasicAuthenticationURLs(String basicAuthenticationURLs) {
		// The next call to getBasicAuthenticationURLsPattern compiles this new value.
		this.basicAuthenticationURLs = basicAuthenticationURLs;
	}

	@Override
	public String toString() {
		// Reflection includes every field, so the output also lists both maps and the pattern
		// cache.
		return ReflectionToStringBuilder.toString(this);
	}

}
