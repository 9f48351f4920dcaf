package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.CBFilter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * Read and parses the filter config.
 *
 */
public class SecurityFilterConfig {

	private static final Logger logger = Logger.getLogger(SecurityFilterConfig.class);

	/**
	 * A regexp which matches on urls, which are not subject to the filter.
	 */
	protected String unfilteredUrls = null;

	/**
	 * A regexp which matches on urls, which have a default login.
	 */
	protected String urlsWithDefaultLogin = null;

	/**
	 * A regexp which matches on urls, which are not subject to the filters if the user is not logged in.
	 */
	protected String filteredUrlsWithoutLogin = null;

	/**
	 * The url of the login page.
	 */
	protected String loginUrl = null;

	/**
	 * The url of the login page if SiteMinder is available.
	 */
	protected String smLoginUrl = null;

	/**
	 * The url the user has to be forwarded to, if the permission was
	 * denied.
	 */
	protected String permissionDeniedUrl = null;

	/**
	 * The url-bound filter properties, keyed by path.
	 */
	protected Map<String, UrlFilterProperties> urlPermissions = new HashMap<String, UrlFilterProperties>();

	/**
	 * The component filter properties, keyed by component id.
	 */
	protected Map<String, ComponentFilterProperties> componentPermissions = new HashMap<String, ComponentFilterProperties>();

	/**
	 * Reads and parses the filter config file.
	 * 
	 * @param stream the input stream of the xml file.
	 * @throws ConfigurationException if the xml could not be loaded.
	 * @throws CodebeamerRuntimeException if the properties could not be initialized.
	 */
	public void load(final InputStream stream) throws ConfigurationException {
		final XMLConfiguration urlSecurityFilterConfig = new XMLConfiguration();
		urlSecurityFilterConfig.load(stream);

		// Missing entries become empty strings rather than null, so the getters and log lines
		// never see null for these URLs.
		loginUrl = StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("loginUrl"));
		smLoginUrl = StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("smLoginUrl"));
		logger.info("loginUrl <" + loginUrl + "> smLoginUrl <" + smLoginUrl + ">");

		permissionDeniedUrl = StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("permissionDeniedUrl"));
		logger.info("permissionDeniedUrl <" + permissionDeniedUrl + ">");

		// The raw value is trimmed before joining, so an absent element yields an empty string
		// passed to CBFilter.joinString, never null.
		unfilteredUrls = CBFilter.joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("unfilteredUrls")));
		logger.info("unfilteredUrls <" + unfilteredUrls + ">");

		filteredUrlsWithoutLogin = CBFilter.joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("filteredUrlsWithoutLogin")));
		logger.info("filteredURIsWithoutLogin <" + filteredUrlsWithoutLogin + ">");
		
		urlsWithDefaultLogin = CBFilter.joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("urlsWithDefaultLogin")));
		logger.info("urlsWithDefaultLogin <" + urlsWithDefaultLogin + ">");
		
		// urls
		final String urlPrefix = "urls.action";
		// Only the count of path attributes drives the loop; each entry is then read by index, so
		// an action without a path attribute shifts the indexing relative to the list.
		final List<String> urls = urlSecurityFilterConfig.getList(urlPrefix + "[@path]");
		for (int urlIndex = 0; urlIndex < urls.size(); urlIndex++) {
			// Indexed key such as "urls.action(2)" addresses the third action element, letting its
			// attributes be read together.
			final String prefixI = urlPrefix + "(" + urlIndex + ")";
			// context parameter: path
			final String path = urlSecurityFilterConfig.getString(prefixI + "[@path]");
			final String check = urlSecurityFilterConfig.getString(prefixI + "[@check]");
			// context parameter: permission
			final String permission = urlSecurityFilterConfig.getString(prefixI + "[@permission]");
			// context parameter: errorMessageKey
			final String errorMessageKey = urlSecurityFilterConfig.getString(prefixI + "[@errorMessageKey]", null);

			// context parameter: forward
			final String forward = urlSecurityFilterConfig.getString(prefixI + "[@forward]", null);

			// Absent redirect and basic_authentication default to false, while absent projectAware
			// defaults to true.
			final boolean redirect = urlSecurityFilterConfig.getBoolean(prefixI + "[@redirect]", false);

			final boolean projectAware = urlSecurityFilterConfig.getBoolean(prefixI + "[@projectAware]", true);

            final boolean basicAuthentication = urlSecurityFilterConfig.getBoolean(prefixI + "[@basic_authentication]", false);

			final UrlFilterProperties prop = new UrlFilterProperties();
			try {
				prop.setPath(path);
				prop.setCheck(check);
				prop.setPermission(permission);
				prop.setForward(forward);
				prop.setRedirect(redirect);
				prop.setErrorMessageKey(errorMessageKey);
				prop.setProjectAware(projectAware);
                prop.setBasicAuthentication(basicAuthentication);
                // The map key is the raw attribute, not the trimmed and slash-stripped path kept
                // in the properties, so lookups must use the untrimmed form; a later action with
                // the same path replaces an earlier one.
                urlPermissions.put(path, prop);
			}
			catch (final Exception ex) {
				// Any setter failure aborts the whole load, leaving entries already put in the map
				// in place.
				final String msg = "Could not initialize UrlFilterProperties at: " + urls.get(urlIndex);
				logger.error(msg, ex);
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}
		
		// components
		final String componentPrefix = "components.component";
		final List<String> components = urlSecurityFilterConfig.getList(componentPrefix + "[@id]");
		for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
			final String prefixI = componentPrefix + "(" + componentIndex + ")";
			// context parameter: id
			final String id = urlSecurityFilterConfig.getString(prefixI + "[@id]");
			final String urlPattern = urlSecurityFilterConfig.getString(prefixI + "[@urlPattern]");
			final String viewName = urlSecurityFilterConfig.getString(prefixI + "[@viewName]");
			// Reading the indexed key itself returns the element's text content, kept as the
			// component body.
			final String body = urlSecurityFilterConfig.getString(prefixI);
			final ComponentFilterProperties prop = new ComponentFilterProperties();
			try {
				prop.setId(id);
				prop.setUrlPattern(urlPattern);
				prop.setViewName(viewName);
				prop.setBody(body);
				// A duplicate id overwrites the earlier component.
				componentPermissions.put(id, prop); //component id is the key
			}
			catch (Exception ex) {
				final String msg = "Could not initialize ModuleFilterProperties at: " + components.get(componentIndex);
				logger.error(msg, ex);
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}		
	}

	/**
	 * @return the url to redirect for permission denied
	 */
	public String getPermissionDeniedUrl() {
		return permissionDeniedUrl;
	}

	/**
	 * @param path
	 * @return the url filter properties by the specific path
	 */
	public UrlFilterProperties getUrlFilterProperties(final String path) {
		return urlPermissions.get(path);
	}

	/**
	 * @param key
	 * @return the component filter properties by the specific key
	 */
	public ComponentFilterProperties getComponentFilterPropertiesByKey(final String key) {
		return componentPermissions.get(key);
	}

	/**
	 * Find the first matching {@link ComponentFilterProperties} in {@link #componentPermissions}
	 * @param url
	 * @return the matching properties or null if none matches
	 */
	public ComponentFilterProperties getComponentFilterPropertiesByUrl(final String url) {
		// Matching iterates a HashMap, so when several url patterns match, which one wins is not
		// defined by config order.
		final PathMatcher pathMatcher = new AntPathMatcher();
		for (final ComponentFilterProperties componentFilterProperties : componentPermissions.values()) {
			// The stored pattern is the first argument; a component without urlPattern passes null
			// here.
			if (pathMatcher.match(componentFilterProperties.getUrlPattern(), url)) {
				return componentFilterProperties;
			}
		}
		return null;
	}

}
