/*
 * Builds and caches one JSPWiki WikiEngine for the current servlet context. setServletContext
 * records the context and drops any cached engine. getWikiEngine then builds the engine on demand:
 * it reads /WEB-INF/jspwiki.properties, lays the codeBeamer settings over it (providers, parser,
 * inline image patterns, plugin search path, interwiki links, storage directories), strips log4j
 * keys and passes the result to WikiEngine.getInstance. Because initWikiEngine reads the stored
 * context, setServletContext must be called before the first getWikiEngine.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.providers.BasicAttachmentProvider;
import com.calsanix.jspwiki.providers.CodeBeamerPageProvider;
import com.calsanix.jspwiki.search.CodeBeamerSearchProvider;
import com.calsanix.jspwiki.url.CodeBeamerUrlConstructor;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Bootstraps the wiki.
 */
public class WikiBootstrap {

	private static final Logger logger = Logger.getLogger(WikiBootstrap.class);

	/**
	 * Eager singleton, created when the class loads, so getInstance never returns null.
	 */
	private static final WikiBootstrap instance = new WikiBootstrap();

	public static WikiBootstrap getInstance() {
		return instance;
	}

	private ServletContext servletContext = null;
	private WikiEngine wikiEngine = null;

	/**
	 * The check compares references, so passing the same context again keeps the cached engine. A
	 * different context clears it, and the next getWikiEngine rebuilds against the new one.
	 */
	public synchronized void setServletContext(ServletContext context) {
		if (servletContext == context) {
			return;	// already initialized
		}
		servletContext = context;
		wikiEngine = null;
	}

	/**
	 * The engine is built on the first call and cached after that. It is built again only after
	 * setServletContext receives a different context, or after a failed build left the field null.
	 */
	public WikiEngine getWikiEngine() {
		if (wikiEngine == null) {
			wikiEngine = initWikiEngine();
		}
		return wikiEngine;
	}

	/**
	 * An IOException while reading the file is only logged, so the engine can still start from the
	 * codeBeamer settings alone. A failure in WikiEngine.getInstance is rethrown as
	 * CodebeamerRuntimeException, which leaves the cached field null so a later call retries.
	 */
	private synchronized WikiEngine initWikiEngine() {
		Properties props = new Properties();

		InputStream in = null;
		try {
			String propertyFilePath = servletContext.getRealPath("/WEB-INF/jspwiki.properties");
			in = new FileInputStream(propertyFilePath);
			props.load(in);
			logger.info(props.size() + " configiration properties successfully loaded from <" + propertyFilePath + ">");
		} catch (IOException ex) {
			logger.error("Failed to load wiki configuration from properties file", ex);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException ex) { }
			}
		}

		// The log4j filter runs after the codeBeamer settings are added, so it applies to every
		// key, including those read from the file.
		props = addCodeBeamerConfigurationProperties(props);
		props = removeLog4jConfigurationProperties(props);

		try {
			WikiEngine engine = WikiEngine.getInstance(servletContext, props);
			return engine;
		} catch (Exception ex) {
			logger.fatal("Couldn't start wiki engine", ex);
			throw new CodebeamerRuntimeException("Couldn't start wiki engine", ex);
		}
	}

	/**
	 * Adds code beamer specific configuration properties.
	 *
	 * @param props Original properties
	 * @return Modified properties
	 */
	private Properties addCodeBeamerConfigurationProperties(Properties props) {
		// The absolute base URL feeds only jspwiki.baseURL. The context path prefixes every
		// interwiki target, so those links stay relative to the server.
		String cbAbsoluteUrl = Config.getCodeBeamerBaseUrl();
		String cbRelativeUrl = Config.getLocationURL().getContextPath();

		// for creating absolute links
		props.setProperty("jspwiki.applicationName", "codeBeamer");
		props.setProperty("jspwiki.baseURL",  cbAbsoluteUrl);

		// set encoding as UTF-8
		props.setProperty("jspwiki.encoding", "UTF-8");

		// run filters
		props.setProperty("jspwiki.runFilters", "true");
		props.setProperty("jspwiki.translatorReader.matchEnglishPlurals", "false");
		props.setProperty("jspwiki.breakTitleWithSpaces", "false");

		// do not allow HTML
		props.setProperty("jspwiki.translatorReader.allowHTML", "false");

		props.setProperty("jspwiki.translatorReader.plainUris", "true");
		props.setProperty("jspwiki.translatorReader.camelCaseLinks", "false");

		// switch off JSPWiki's security
		props.setProperty("jspwiki.security", "off");
		props.setProperty("jspwiki.cachingProvider.capacity", "0");
		props.setProperty("jspwiki.groupdatabase", CodeBeamerGroupDatabase.class.getName());

		// URL constructor
		props.setProperty("jspwiki.urlConstructor", CodeBeamerUrlConstructor.class.getName());

		// no page cache
		props.setProperty("jspwiki.usePageCache", "false");

		// wiki providers/managers
		props.setProperty("jspwiki.attachmentProvider", BasicAttachmentProvider.class.getName());
		// setProperty overwrites, so these codeBeamer providers and the parser replace whatever
		// jspwiki.properties set for the same keys.
		props.setProperty("jspwiki.pageProvider", CodeBeamerPageProvider.class.getName());
		props.setProperty("jspwiki.searchProvider",CodeBeamerSearchProvider.class.getName());
		props.setProperty("jspwiki.renderingManager.parser", CodeBeamerWikiMarkupParser.class.getName());

		// inline image patterns
		props.setProperty( "jspwiki.translatorReader.inlinePattern.1", "*.gif" );
		props.setProperty( "jspwiki.translatorReader.inlinePattern.2", "*.jpg"  );
		props.setProperty( "jspwiki.translatorReader.inlinePattern.3", "*.jpeg" );
		props.setProperty( "jspwiki.translatorReader.inlinePattern.4", "*.png"  );
		// inline image patterns for codebeamer pages
		props.setProperty( "jspwiki.translatorReader.inlinePattern.5", "*/displayDocument/*.gif?*" );
		// Patterns 5 to 8 match document URLs that carry a query string, for example
		// ".../displayDocument/logo.png?x=1", which the plain patterns 1 to 4 would not match.
		props.setProperty( "jspwiki.translatorReader.inlinePattern.6", "*/displayDocument/*.jpg?*"  );
		props.setProperty( "jspwiki.translatorReader.inlinePattern.7", "*/displayDocument/*.jpeg?*" );
		props.setProperty( "jspwiki.translatorReader.inlinePattern.8", "*/displayDocument/*.png?*"  );

		// register plugin search paths
		String pluginSearchPath = StringUtils.trimToEmpty(props.getProperty("jspwiki.plugin.searchPath"));
		// A configured path is appended after the built-in packages with a leading comma. For
		// example, "my.plugins" yields "...,brushed.jspwiki.tableplugin,my.plugins". A blank or
		// missing value leaves only the built-ins, with no trailing comma.
		if (StringUtils.isNotBlank(pluginSearchPath)) pluginSearchPath = "," + pluginSearchPath;
		pluginSearchPath = "com.oblavel.codebeamer.wiki.plugins,com.oblavel.codebeamer.wiki.plugins.colorcode," +
				"com.oblavel.codebeamer.wiki.plugins.dataset,com.oblavel.codebeamer.wiki.plugins.googlemaps," +
				"org.nascif.jspwiki.plugin.imagegen.jfreechart,org.nascif.jspwiki.plugin.imagegen.sequence," +
				"org.nascif.jspwiki.plugin.imagegen.snipgraph,fr.univ.reunion.iremia.rss,brushed.jspwiki.tableplugin" +
				pluginSearchPath;
		props.setProperty("jspwiki.plugin.searchPath", pluginSearchPath);

		// register interwiki links to Code Beamer objects
		registerInterwikiLink(props, "jspwiki.interWikiRef.CB", cbRelativeUrl + "%s");

		// This form takes both the property key and the URL from the DTO's own interwiki and URL
		// forms.
		registerInterwikiLink(props, cbRelativeUrl, new ProjectDto());
		registerInterwikiLink(props, cbRelativeUrl, new WikiPageDto());

		registerInterwikiLink(props, "jspwiki.interWikiRef.DIR", cbRelativeUrl + "/proj/doc.do?doc_id=%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.DOC", cbRelativeUrl + "/proj/doc/details.do?doc_id=%s");

		String notesUrl = cbRelativeUrl + "/proj/doc/displayWikiDocument.do?doc_id=%s";
		registerInterwikiLink(props, "jspwiki.interWikiRef.NOTES", notesUrl);
		registerInterwikiLink(props, "jspwiki.interWikiRef.NOTE", notesUrl);

		registerInterwikiLink(props, cbRelativeUrl, new TrackerDto());
		registerInterwikiLink(props, cbRelativeUrl, new TrackerItemDto());
		// BUG and TASK give their keys explicitly but reuse the tracker item's URL pattern.
		registerInterwikiLink(props, "jspwiki.interWikiRef.BUG", cbRelativeUrl, new TrackerItemDto());
		registerInterwikiLink(props, "jspwiki.interWikiRef.TASK", cbRelativeUrl, new TrackerItemDto());

		registerInterwikiLink(props, "jspwiki.interWikiRef.CMDB", cbRelativeUrl + "/proj/cmdb/browseCategory.do?tracker_id=%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.ITEM", cbRelativeUrl + "/item/" + "%s");

		registerInterwikiLink(props, "jspwiki.interWikiRef.REPORT", cbRelativeUrl + "/proj/report/execute.do?doc_id=%s");

		registerInterwikiLink(props, cbRelativeUrl, new ForumDto());
		registerInterwikiLink(props, cbRelativeUrl, new ForumPostDto());

		registerInterwikiLink(props, cbRelativeUrl, new BuildDto());
		registerInterwikiLink(props, cbRelativeUrl, new BuildLogDto());
		registerInterwikiLink(props, cbRelativeUrl, new SourceFileDto());
		registerInterwikiLink(props, cbRelativeUrl, new UserDto());

		// path settings if not specified
		String cbInstallDir = CBPaths.getInstance().getCbInstallDir();
		// Default directory under the install dir, used for pages and attachments when the
		// configured ones are unusable.
		File wikiWorkDir = new File(cbInstallDir + "/repository/wiki");
		String wikiWorkDirAbsolutePath = wikiWorkDir.getAbsolutePath();
		logger.debug("Default wiki working dir: <" + wikiWorkDirAbsolutePath + ">");

		File dir = null;
		// A configured page directory is kept only if it is non-blank and already exists. For
		// example, a path that does not exist, or "  ", is replaced by the default.
		String pageDir = (String)props.get( "jspwiki.fileSystemProvider.pageDir" );
		if (null != pageDir && pageDir.trim().length() != 0) {
			dir = new File(pageDir);
		}
		if (null == dir || !dir.exists()) {
			props.put( "jspwiki.fileSystemProvider.pageDir", wikiWorkDirAbsolutePath );
		}

		dir = null;
		String storageDir = (String)props.get( "jspwiki.basicAttachmentProvider.storageDir" );
		if (null != storageDir && storageDir.trim().length() != 0) {
			dir = new File(storageDir);
		}
		// Same rule as for pages, so both settings can end up pointing at the same default
		// directory.
		if (null == dir || !dir.exists()) {
			props.put( "jspwiki.basicAttachmentProvider.storageDir", wikiWorkDirAbsolutePath );
		}

		return props;
	}

	/**
	 * Removes log4j specific properties from JSPWiki configuration properties.
	 *
	 * @param props Original properties
	 * @return Properties without Log4J-specific settings
	 */
	private Properties removeLog4jConfigurationProperties(Properties props) {
		// Copies into a new Properties object, leaving out every key that starts with "log4j",
		// such as "log4j.rootCategory". The String cast relies on every key having been stored as
		// a String by load, setProperty or put.
		Properties filtered = new Properties();
		Iterator it = props.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (!key.startsWith("log4j")) {
				filtered.put(key, props.get(key));
			}
		}
		return filtered;
	}

	/**
	 * Registers an interwiki link of a code beamer referenza object.
	 *
	 * @param properties JSPWiki properties
	 * @param cbRelativelUrl external code beamer URL
	 * @param referable code beamer object to (JSPWiki) referencable
	 *
	 */
	protected void registerInterwikiLink(Properties properties, String cbRelativelUrl, ReferableDto referable) {
		// A null key tells the four-argument form to derive the key from the DTO.
		registerInterwikiLink(properties, null, cbRelativelUrl, referable);
	}

	/**
	 * @param properties JSPWiki properties
	 * @param interwikiLink interwiki link
	 * @param cbRelativelUrl external code beamer URL
	 * @param referable code beamer object to (JSPWiki) referencable
	 */
	protected void registerInterwikiLink(Properties properties, String interwikiLink,
			String cbRelativelUrl, ReferableDto referable) {

		// retrieve interwiki link if not defined yet
		if (interwikiLink == null) {
			interwikiLink = referable.getInterwikiLink();
			// The key is the text between the first "[" and the following ":". For example, a link
			// of the form "[ABC:12]" gives "jspwiki.interWikiRef.ABC". If either delimiter is
			// missing, substringBetween yields null and the key ends in "null".
			interwikiLink = "jspwiki.interWikiRef." + StringUtils.substringBetween(interwikiLink, "[", ":");
		}

		String urlLink = referable.getUrlLink();
		// Every literal "null" in the DTO's URL becomes the %s placeholder. For example,
		// "/proj/x.do?id=null" with context "/cb" becomes "/cb/proj/x.do?id=%s".
		urlLink = cbRelativelUrl + StringUtils.replace(urlLink, "null", "%s");
		registerInterwikiLink(properties, interwikiLink, urlLink);
	}

	/**
	 * @param properties JSPWiki properties
	 * @param interwikiLink interwiki link
	 * @param urlLink URL the interwiki link points to
	 */
	protected void registerInterwikiLink(Properties properties, String interwikiLink, String urlLink) {

		// add properties
		if (logger.isDebugEnabled()) {
			logger.debug("Registering interwiki link <" + interwikiLink + "> to <" + urlLink + ">");
		}
		// setProperty overwrites, so a later registration under the same key replaces an earlier
		// one.
		properties.setProperty(interwikiLink, urlLink);
	}


}
