package com.oblavel.codebeamer.persistence.util.ibatis;

import com.ibatis.common.resources.Resources;
import com.ibatis.common.xml.NodeletUtils;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * ClassLoader that generates sqlmap resources for each database dialect from a single template.
 * A resource named &lt;BASE_PATH&gt;/gen/&lt;DATABASE_DIALECT&gt;/&lt;file&gt; is produced from the template
 * &lt;BASE_PATH&gt;/&lt;file&gt; (loaded by the parent classloader), replacing the property tokens in it
 * with the values from &lt;DATABASE_DIALECT&gt;-ddl.properties.
 */
public class DatabaseDialectGeneratorClassLoader extends ClassLoader {

	private static final Logger logger = Logger.getLogger(DatabaseDialectGeneratorClassLoader.class);

	/**
	 * Insertion order is kept, so when a name matches several registered paths, the first one
	 * added wins.
	 */
	private Map<Pattern, String> resourceNamePatterns = new LinkedHashMap<Pattern, String>();

	/**
	 * Registers a base path: resources named "&lt;path&gt;gen/&lt;dialect&gt;/&lt;file&gt;" will be generated
	 * from the template "&lt;path&gt;&lt;file&gt;".
	 */
	public void addPath(String path) {
		// The trailing slash is added so the "gen/" part always follows a separator. Special regex
		// characters in the path are not escaped.
		if (!path.endsWith("/")) {
			path += "/";
		}
		// Group 1 is the dialect, a single path segment, and group 2 is the rest of the name. For
		// example, "a/gen/mysql/x/y.xml" with path "a/" gives "mysql" and "x/y.xml".
		Pattern pattern = Pattern.compile(path + "gen/([^/]*)/(.*)");

		this.resourceNamePatterns.put(pattern, path);
	}

	/**
	 * Registers several base paths, see {@link #addPath(String)}.
	 */
	public void addPaths(String[] paths) {
		for (String path : paths) {
			addPath(path);
		}
	}

	/** Constructor */
	public DatabaseDialectGeneratorClassLoader() {
		this(Thread.currentThread().getContextClassLoader());
	}

	public DatabaseDialectGeneratorClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * Returns a URL for reading the specified resource; not supported for generated resources.
	 */
	@Override
	public URL getResource(String name) {
		// Generated resources exist only as in-memory streams, so there is no URL that could point
		// to them.
		if (isDynamicDatabaseResourcePath(name)) {
			throw new UnsupportedOperationException("getResource() for url is not supported.");
		}

		return super.getResource(name);
	}

	/**
	 * Returns an input stream for reading the specified resource.
	 *
	 * @param name
	 *            The resource name
	 * @return An input stream for reading the resource, or null if the resource could not be found
	 *         !
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		if (isDynamicDatabaseResourcePath(name)) {
			return generateResource(name);
		}

		return super.getResourceAsStream(name);
	}

	/**
	 * Checks that the given name is a resource path and it is locating an sqlmap.
	 *
	 * @return true if the name matches one of the registered paths
	 */
	private boolean isDynamicDatabaseResourcePath(String name) {
		return findMatchingResourceNamePattern(name) != null;
	}

	private Matcher findMatchingResourceNamePattern(String name) {
		for (Pattern pattern : this.resourceNamePatterns.keySet()) {
			Matcher matcher = pattern.matcher(name);
			if (matcher.matches()) {
				return matcher;
			}
		}

		return null;
	}

	/**
	 * Generates the resource object for the specified name depending on the DB engine/vendor.
	 * Each iBatis XML syntax conforming sqlmap file can be the input and it is a copy but with the support of
	 * (simple) variables which are replaced by the values of properties for each database dialect.
	 *
	 * @param name
	 *            the resource name which format is: <BASE_PATH> / gen / <DATABASE_DIALECT> / <sqlmap-dir> / filename.xml
	 * @return contains the generated sqlmap for the particular database dialect
	 */
	private InputStream generateResource(String name) {
		logger.debug("Serving resource for <" + name + ">");

		// The name is matched a second time to get the Matcher groups; it was already checked by
		// isDynamicDatabaseResourcePath.
		Matcher matcher = findMatchingResourceNamePattern(name);
		if (matcher == null) {
			return null;
		}

		String dbdialect = matcher.group(1);
		String sqlmap = matcher.group(2);
		logger.debug("Serving sqlmap-resource <" + sqlmap + "> for database dialect <" + dbdialect + ">");

		String templatePath = this.resourceNamePatterns.get(matcher.pattern());
		String templateResourceName = templatePath + sqlmap;
		String templateContent = loadTemplate(templateResourceName);
		String converted = transformContent(dbdialect, templateContent);

		// The text is encoded with the platform default charset, although the template was read as
		// UTF-8.
		return new ByteArrayInputStream(converted.getBytes());
	}

	/**
	 * Loads the main template from parent classloader
	 *
	 * @param templateResourceName
	 * 			resource name of the template
	 *
	 * @return
     * 			content of the template (as string)
	 */
	private String loadTemplate(String templateResourceName) {
		// The template is read through the parent loader, not this one, so a template name never
		// leads back into generation.
		InputStream templateResource = getParent().getResourceAsStream(templateResourceName);
		if (templateResource == null) {
			throw new IllegalArgumentException("Template resource not found: '" + templateResourceName + "'");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(10000);
		String templateContent;
		try {
			Common.copyStream(templateResource, buf);
			templateContent = null;
		} catch (IOException ex) {
			throw new RuntimeException("Could not load resource: '" + templateResourceName + "'");
		}
		try {
			// If UTF-8 is unavailable, the bytes are decoded with the platform default instead.
			templateContent = new String(buf.toString("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			templateContent = buf.toString();
		}
		return templateContent;
	}

	/**
	 * Performs template transformation. Currently we replace properties
	 * in the template with values from <vendor>-ddl.properties.
	 *
	 * @param dbdialect
	 * 			database vendor
	 * @param templateContent
	 * 			template content
	 *
	 * @return
	 * 			transformed content
	 */
	 private String transformContent(String dbdialect, String templateContent) {
		if (logger.isDebugEnabled()) {
			logger.debug("Template content:<" + templateContent + ">");
		}

		// properties contain the values for the dbdialect in a given name
		Properties variables;
		try {
			variables = DatabaseDialectGeneratorClassLoader.getDatabaseDdlProperties(dbdialect);
		} catch (IOException ex) {
			throw new RuntimeException("Could not load database specific properties for db='" + dbdialect + "'");
		}

		// Property tokens with no matching key in the dialect properties are handled by iBatis's
		// token parser.
		String converted = NodeletUtils.parsePropertyTokens(templateContent, variables);
		if (logger.isTraceEnabled()) {
			logger.trace("Converted content from:\n" + templateContent + "\n------- to--->\n" + converted);
		}

		return converted;
	}

	/**
	 * Plain HashMap with no locking, filled lazily. Entries are never evicted, so a change to a
	 * properties file needs a restart.
	 */
	private static Map<String, Properties> databaseDDLPropertiesCache = new HashMap<String, Properties>();
	
	public static Properties getDatabaseDdlProperties(String providerName) throws IOException {
		// A cached entry is used only if it is not null; a null result from loading is never
		// reused and is loaded again.
		Properties propsCached = databaseDDLPropertiesCache.containsKey(providerName) ? databaseDDLPropertiesCache.get(providerName) : null;
		if (propsCached != null) {
			return propsCached;
		}
		
		Properties props = Resources.getResourceAsProperties(providerName + "-ddl.properties");
		if (logger.isDebugEnabled()) {
			logger.debug("Database " + providerName + "'s DDL properties are loaded:" + props);
		}
		databaseDDLPropertiesCache.put(providerName, props);

		return props;
	}
}
