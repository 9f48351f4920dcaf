/*
 * Reads the URL security filter XML into joined regex strings, URL filter entries and component
 * entries, and answers lookups against them. load parses the stream with XmlConfigLoader, trims
 * the login and error URLs, and joins each multi-line URL list into one regex string. It then
 * builds the URL filters into a list and a path index, and the components into a map keyed by id.
 * getUrlFilterProperties tries the exact path first and then each filter's regex in list order.
 * The pattern getters compile through one shared PatternCache, so lookups only give results after
 * load has run.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.config.utils.ConfigUtils;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.PatternCache;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.util.AntPathMatcher;

/**
 * Reader of the <code>urlSecurityFilter.xml</code> configuration file.
 *
 */
public class SecurityFilterConfig {
	private static final Logger logger = Logger.getLogger(SecurityFilterConfig.class);

	/**
	 * Url's that need not pass through the request filter.
	 */
	protected String unfilteredUrls=null;

	/**
	 * Url's that are filtered with the default login.
	 */
	protected String urlsWithDefaultLogin=null;

	/**
	 * Filtered url-s without login.
	 */
	protected String filteredUrlsWithoutLogin=null;

	protected String loginUrl=null;
	public String smLoginUrl=null;

	protected String permissionDeniedUrl=null;

	/**
	 * Url patterns that are filtered with basic authentication
	 */
	protected String basicAuthenticationURLs = null;

	/**
	 * Filters in document order; the pattern scan walks this list, so when several patterns match
	 * a path the earliest entry wins.
	 */
	protected List<UrlFilterProperties> urlFilterProperties=new ArrayList<>();

	/**
	 * Holds only filters whose normalised path is non-null; if two entries share a path, the later
	 * one replaces the earlier here while the list keeps both.
	 */
	protected Map<String, UrlFilterProperties> urlFiltersByPath=new HashMap<>();

	/**
	 * Keyed by component id; a repeated id replaces the earlier entry.
	 */
	protected Map<String, ComponentFilterProperties> componentPermissions=new HashMap<>();

	/**
	 * Shared by the four pattern getters and by the per-filter pattern scan, so the same regex
	 * string is compiled through one cache.
	 */
	private PatternCache patternCache = new PatternCache();

	/**
	 * Returns an instance of SecurityFilterConfig initialized acording to
	 * the defaults of the application, or null if reading failed.
	 *
	 */
	public static SecurityFilterConfig loadFromDefaultConfiguration() {
		// Any exception thrown while loading is logged and turned into a null result, so callers
		// must handle null.
		try {
			SecurityFilterConfig cfg = new SecurityFilterConfig();
			cfg.load(cfg.getClass().getResourceAsStream("/urlSecurityFilter.xml"));
			return cfg;
		} catch(Exception ex) {
			logger.error("Failed to read urlSecurityFilter.xml", ex);
		}
		return null;
	}

	/**
	 * Reader for the <code>urlSecurityFilter.xml</code> configuration file.
	 */
	public void load(InputStream stream) throws ConfigurationException {
		// Times the whole load for the closing log message.
		SafeStopWatch sw=new SafeStopWatch();
		sw.start();
		Configuration urlSecurityFilterConfig=XmlConfigLoader.loadXMLConfiguration(stream, false);

	    loginUrl=StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("loginUrl"));
	    smLoginUrl=StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("smLoginUrl"));
	    logger.info("loginUrl <"+loginUrl+"> smLoginUrl <"+smLoginUrl+">");

	    permissionDeniedUrl=StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("permissionDeniedUrl"));
	    logger.info("permissionDeniedUrl <"+permissionDeniedUrl+">");

	    // joinString turns a multi-line XML value into one regex, e.g. "/a.*|\n   /b.*" becomes
	    // "/a.*|/b.*".
	    unfilteredUrls=joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("unfilteredUrls")));
	    logger.info("unfilteredUrls <"+unfilteredUrls+">");

	    filteredUrlsWithoutLogin=joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("filteredUrlsWithoutLogin")));
	    logger.info("filteredURIsWithoutLogin <"+filteredUrlsWithoutLogin+">");

	    urlsWithDefaultLogin=joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("urlsWithDefaultLogin")));
	    logger.info("urlsWithDefaultLogin <"+urlsWithDefaultLogin+">");

	    basicAuthenticationURLs=joinString(StringUtils.trimToEmpty(urlSecurityFilterConfig.getString("basicAuthenticationURLs")));
	    logger.info("basicAuthenticationURLs <"+basicAuthenticationURLs+">");

	    // url filters
	    String urlPrefix="urls.action";
	    // setPath strips surrounding blanks and trailing slashes, so "/proj//" is indexed as
	    // "/proj".
	    List<UrlFilterProperties> filters=loadUrlFilters(urlSecurityFilterConfig, urlPrefix);
	    urlFilterProperties.addAll(filters);
	    for(UrlFilterProperties filter: urlFilterProperties) {
	    	String path=filter.getPath();
	    	// Entries that only give a pathPattern have a null path and can be found only by the
	    	// pattern scan.
	    	if (path!=null) {
	    		urlFiltersByPath.put(path, filter);
	    	}
	    }

	    // components
	    loadComponents(urlSecurityFilterConfig);
	    sw.stop();
		logger.info("Load took " + sw.getLastTaskTimeMillis()+"ms");
	}

	private void loadComponents(Configuration urlSecurityFilterConfig) {
		String componentPrefix="components.component";
		// The component count is the number of id attributes; each index i is then read as
		// components.component(i).
		List<String> components=ConfigUtils.getList(urlSecurityFilterConfig, componentPrefix+"[@id]");
		for(int i=0;i<components.size();i++) {
			String prefix=componentPrefix+"("+i+")";
			Configuration cfg=urlSecurityFilterConfig.subset(prefix);
			String id=cfg.getString("[@id]");
			String urlPattern=cfg.getString("[@urlPattern]");
			String viewName=cfg.getString("[@viewName]");

			// Read from the full configuration with the indexed key, so this is the component
			// element's own text value.
			String body=urlSecurityFilterConfig.getString(prefix);

			ComponentFilterProperties prop=new ComponentFilterProperties();
			try {
				prop.setId(id);
				prop.setUrlPattern(urlPattern);
				prop.setViewName(viewName);
				prop.setBody(body);

				componentPermissions.put(id, prop);
			} catch(Exception ex) {
				String msg="Could not initialize ModuleFilterProperties at: "+components.get(i);
				logger.error(msg, ex);
				throw new CodebeamerRuntimeException(msg, ex);
			}
		}
	}

	/**
	 * Loads the list of action URL-s matching the security rules defined in urlSecurityFilter.xml
	 *
	 * @param urlSecurityFilterConfig the configuration object loaded from urlSecurityFilter.xml
	 * @param urlPrefix prefix path like <code>urls.action</code>
	 * @return list of URL-s in the urlSecurityFilter.xml to be added to <code>urlFilterProperties</code> map
	 */
	private static List<UrlFilterProperties> loadUrlFilters(Configuration urlSecurityFilterConfig, String urlPrefix) {
		List<UrlFilterProperties> filters=new ArrayList<>();
	    // Reads urls.action(0), urls.action(1) and so on until the first index whose subset is
	    // empty; the 100000 bound caps the loop.
	    for(int i=0;i<100000;i++) {
	    	String prefix=urlPrefix+"("+i+")";
	    	Configuration cfg=urlSecurityFilterConfig.subset(prefix);
	    	if (cfg==null || cfg.isEmpty()) {
	    		// not found
	    		break;
	    	}
	    	String path=cfg.getString("[@path]");
	    	// Defaults when an attribute is absent: pathPattern, errorMessageKey and forward are
	    	// null, redirect is false, projectAware is true, basic_authentication is false.
	    	String pathPattern=cfg.getString("[@pathPattern]", null);
	    	String check=cfg.getString("[@check]");
	    	String permission=cfg.getString("[@permission]");
	    	String errorMessageKey = cfg.getString("[@errorMessageKey]", null);
	    	String forward=cfg.getString("[@forward]", null);
	    	boolean redirect=cfg.getBoolean("[@redirect]", false);
	    	boolean projectAware=cfg.getBoolean("[@projectAware]", true);
	    	boolean basicAuthentication = cfg.getBoolean("[@basic_authentication]", false);

	    	UrlFilterProperties prop=new UrlFilterProperties();
	    	try {
	    		// The setters normalise values; setCheck splits the comma list into a sorted set,
	    		// dropping blank tokens.
	    		prop.setPath(path).setPathPattern(pathPattern).setCheck(check).setPermission(permission)
	    			.setForward(forward).setRedirect(redirect).setErrorMessageKey(errorMessageKey).setProjectAware(projectAware)
	    			.setBasicAuthentication(basicAuthentication);
	    		filters.add(prop);
	    	} catch(Exception ex) {
	    		// A failing entry aborts the whole load with a runtime exception, which
	    		// loadFromDefaultConfiguration turns into a null result.
	    		String msg="Could not initialize UrlFilterProperties at: "+i+", cfg:"+cfg;
	    		logger.error(msg, ex);
	    		throw new CodebeamerRuntimeException(msg, ex);
	    	}
	    }// for
		return filters;
	}

	private static String joinString(String str) {
		  StringBuffer buf = new StringBuffer();
		  // Splits on newlines only, trims each line and concatenates with no separator; null
		  // gives "". Spaces inside a line are kept.
		  StringTokenizer st = new StringTokenizer(str==null ? "" : str, "\n", false);
		  while( st.hasMoreTokens() )
		    buf.append( st.nextToken().trim() );

		  return buf.toString();
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public String getPermissionDeniedUrl() {
		return permissionDeniedUrl;
	}

	public UrlFilterProperties getUrlFilterProperties(String path) {
		// A blank path returns null without looking up either the map or the patterns.
		if (StringUtils.isBlank(path)) {
			return null;
		}

		// The path is looked up as given, while stored paths had trailing slashes removed, so
		// "/proj/" misses the exact entry "/proj" and falls through to the pattern scan.
		UrlFilterProperties byPath=urlFiltersByPath.get(path);
		if (byPath!=null) {
			if (logger.isDebugEnabled()) {
				logger.debug("UrlFilterProperties found by exact path match:<"+path+">: "+byPath);
			}
			return byPath;
		}

		// not found, need to match the path to url-patterns
		return findUrlFilterPropertiesByPathPattern(path);
	}

	private UrlFilterProperties findUrlFilterPropertiesByPathPattern(String path) {
		// Returns the first filter, in document order, whose pattern matches; null if none does.
		for(UrlFilterProperties filter: urlFilterProperties) {
			try {
				// Filters without a pattern, including ones whose pattern was cleared as invalid,
				// are skipped.
				if (StringUtils.isBlank(filter.getPathPattern())) {
					continue;
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Checking if "+filter+" matches with "+path);
				}

				// compile the pathPattern
				Pattern pathPatternCompiled=null;
				try {
					pathPatternCompiled=patternCache.compileRegexp(filter.getPathPattern());
				}
				catch (Exception ex) {
					logger.warn("Path pattern is invalid, ignoring it: <"+filter.getPathPattern()+">", ex);
					// Clears the pattern on the shared filter object, so later lookups skip it
					// through the blank check rather than failing again.
					filter.setPathPattern(null);
				}

				// check if the filters pattern matches
				if (pathPatternCompiled!=null && pathPatternCompiled.matcher(path).matches()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Path pattern <"+filter.getPathPattern()+"> matches path <"+path+">");
					}
					return filter;
				}
			}
			catch (Exception ex) {
				// Any other failure on one filter is logged and the scan goes on with the next
				// filter.
				logger.warn("Failed to check url-filter:<"+filter+">", ex);
			}
		}// for
		return null;
	}

	public ComponentFilterProperties getComponentFilterPropertiesByKey(String key) {
		return componentPermissions.get(key);
	}

	public ComponentFilterProperties getComponentFilterPropertiesByUrl(String url) {
		// Components are tried in HashMap order, which is not defined, so if several Ant patterns
		// match the URL the one returned is not fixed.
		AntPathMatcher matcher=new AntPathMatcher();
		for(ComponentFilterProperties componentFilterProperties: componentPermissions.values()) {
			if (matcher.match(componentFilterProperties.getUrlPattern(), url)) {
				return componentFilterProperties;
			}
		}
		return null;
	}

	public Pattern getUnfilteredUrlsPattern() {
		// Compiles the joined string from load; an unconfigured list is "", which compiles to a
		// pattern that matches only the empty string.
		return patternCache.compileRegexp(unfilteredUrls);
	}

	public Pattern getUrlsWithDefaultLoginPattern() {
		return patternCache.compileRegexp(urlsWithDefaultLogin);
	}

	public Pattern getFilteredUrlsWithoutLoginPattern() {
		return patternCache.compileRegexp(filteredUrlsWithoutLogin);
	}

	public Pattern getBasicAuthenticationURLsPattern() {
		return patternCache.compileRegexp(basicAuthenticationURLs);
	}

	public String getBasicAuthenticationURLs() {
		return basicAuthenticationURLs;
	}

	public void setBasicAuthenticationURLs(final String basicAuthenticationURLs) {
		// Replaces the joined string; the next getBasicAuthenticationURLsPattern call compiles the
		// new value.
		this.basicAuthenticationURLs = basicAuthenticationURLs;
	}

	@Override
	public String toString() {
		// Reflection lists every field, including the filter list and maps, so the output can be
		// long.
		return ReflectionToStringBuilder.toString(this);
	}

}
