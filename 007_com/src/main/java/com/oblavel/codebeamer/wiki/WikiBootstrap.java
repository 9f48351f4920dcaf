package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.providers.BasicAttachmentProvider;
import com.calsanix.jspwiki.providers.CodeBeamerPageProvider;
import com.calsanix.jspwiki.search.CodeBeamerSearchProvider;
import com.calsanix.jspwiki.url.CodeBeamerUrlConstructor;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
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
import org.springframework.web.context.ServletContextAware;

/**
 * Initializes JSPWiki.
 */
public class WikiBootstrap implements ServletContextAware {

	private static final Logger logger = Logger.getLogger(WikiBootstrap.class);
	
	/** The global instance. */
	private static final WikiBootstrap instance = new WikiBootstrap();


	/** Contains the current servlet context. */
	private ServletContext servletContext = null;

	/** Contains the current wiki engine. */
	private WikiEngine wikiEngine = null;

	public static WikiBootstrap getInstance() {
		return instance;
	}

	/**
	 * Updates the servlet context. If the context changed, the wiki engine will be re-initialized on next access.
	 * 
	 * @param context current servlet context
	 */
	@Override
	public synchronized void setServletContext(ServletContext context) {
		// Identity comparison, so handing in the same context again keeps the current engine,
		// while any other context object discards it.
		if (this.servletContext == context) {
			return;
		}

		this.servletContext = context;
		// Dropping the engine here makes the next getWikiEngine() build a new one against the new
		// context.
		this.wikiEngine = null;
	}

	/**
	 * Retrieves the wiki engine. It will be initialized if necessary.
	 * 
	 * @return wiki engine
	 */
	public WikiEngine getWikiEngine() {
		// This check runs without holding the lock. initWikiEngine itself is synchronized, but two
		// threads can both see null, and then each builds and stores its own engine.
		if (this.wikiEngine == null) {
			this.wikiEngine = initWikiEngine();
		}

		return this.wikiEngine;
	}

	/**
	 * Sets the wiki engine to the specified one. Normally the wiki engine is 
	 * persistent and you should use the <code>getWikiEngine</code> method to
	 * retrieve it.
	 * 
	 * @param engine the wiki engine to use
	 */
	public void setWikiEngine(WikiEngine engine) {
		this.wikiEngine = engine;
	}

	/**
	 * Initializes the wiki engine.
	 * 
	 * @return wiki engine
	 */
	private synchronized WikiEngine initWikiEngine() {
		// If the properties file is missing or unreadable, only an error is logged. The engine
		// still starts, using just the codeBeamer overrides added below.
		Properties props = new Properties();
		
		InputStream in = null;
		String propertyFilePath = null;
		try {
			// getRealPath is called on servletContext with no null check, so setServletContext
			// must have run before the first engine access.
			propertyFilePath = this.servletContext.getRealPath("/WEB-INF/jspwiki.properties");
			in = new FileInputStream(propertyFilePath);
			
			props.load(in);
			logger.info(props.size() + " configuration properties successfully loaded from <" + propertyFilePath + ">");
		} catch (IOException ex) {
			logger.error("Failed to load wiki configuration from properties file", ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		
		// Overrides are applied after loading the file, so every key set in
		// addCodeBeamerConfigurationProperties wins over the same key in jspwiki.properties.
		props = addCodeBeamerConfigurationProperties(props);
		
		// This filter must run last, because it copies the properties into a new object, and the
		// engine has to receive that filtered copy.
		props = removeLog4jConfigurationProperties(props);
		
		try {
			return WikiEngine.getInstance(this.servletContext, props);
		} catch (Exception ex) {
			// Any startup failure is rethrown unchecked. wikiEngine stays null, so the next access
			// tries again.
			logger.fatal("Couldn't start wiki engine", ex);
			throw new CodebeamerRuntimeException("Couldn't start wiki engine", ex);
		}
	}
	
	
	
	/**
	 * @return {@link #initWikiEngine()} properties
	 */
	public Properties getInitWikiEngineProperties() {
	  // This repeats the loading steps of initWikiEngine without starting an engine. Keep the two
	  // in step, or callers will see properties that differ from the ones the engine actually
	  // used.
	  Properties props = new Properties();
	  
    InputStream in = null;
    String propertyFilePath = null;
    try {
      propertyFilePath = this.servletContext.getRealPath("/WEB-INF/jspwiki.properties");
      in = new FileInputStream(propertyFilePath);
      
      props.load(in);
      logger.info(props.size() + " configuration properties successfully loaded from <" + propertyFilePath + ">");
    } catch (IOException ex) {
      logger.error("Failed to load wiki configuration from properties file", ex);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }
    
    props = addCodeBeamerConfigurationProperties(props);
    
    props = removeLog4jConfigurationProperties(props);
    
    return props;
	}
	
	private String pluginSearchPackages = "";
	
	public void setPluginSearchPackages(String pluginSearchPackages) {
		// Removes every whitespace character, including inner ones. For example, "a.b, c.d"
		// becomes "a.b,c.d". Null becomes "".
		this.pluginSearchPackages = pluginSearchPackages == null ? "" : pluginSearchPackages.replaceAll("\\s*", "");
	}
	

	/**
	 * Adds codeBeamer-specific configuration options.
	 * 
	 * @param props wiki engine properties
	 * @return updated wiki engine properties wih codeBeamer-specific options added
	 */
	private Properties addCodeBeamerConfigurationProperties(Properties props) {
		final String cbAbsoluteUrl = Config.getCodeBeamerBaseUrl(true);
		final String cbRelativeUrl = Config.getLocationURL().getContextPath();
		
		props.setProperty("jspwiki.applicationName", "codeBeamer");

		props.setProperty("jspwiki.baseURL", cbAbsoluteUrl);
		
		props.setProperty("jspwiki.encoding", "UTF-8");
		props.setProperty("jspwiki.runFilters", "true");
		
		// don't match plural and singular forms of page names
		props.setProperty("jspwiki.translatorReader.matchEnglishPlurals", "false");
		// we don't split the page name into multiple words
		props.setProperty("jspwiki.breakTitleWithSpaces", "false");
		

		// disable HTML markup in wiki pages
		props.setProperty("jspwiki.translatorReader.allowHTML", "false");
		
		props.setProperty("jspwiki.translatorReader.plainUris", "true");
		
	    // disable automatic links on camel case (WikiWord) words
		props.setProperty("jspwiki.translatorReader.camelCaseLinks", "false");

		// properties for turning off permission validation
		props.setProperty("jspwiki.security", "off");
		
		// we need to make sure the 'live' data is rendered - and not cached
		props.setProperty("jspwiki.cachingProvider.capacity", "0");
		props.setProperty("jspwiki.groupdatabase", CodeBeamerGroupDatabase.class.getName());
		
		props.setProperty("jspwiki.urlConstructor", CodeBeamerUrlConstructor.class.getName());
		
		props.setProperty("jspwiki.usePageCache", "false");		
		
		// These properties control the storage of attachments and pages, and the search
		props.setProperty("jspwiki.attachmentProvider", BasicAttachmentProvider.class.getName());
		props.setProperty("jspwiki.pageProvider", CodeBeamerPageProvider.class.getName());
		props.setProperty("jspwiki.searchProvider", CodeBeamerSearchProvider.class.getName());		
		
		// use the codeBeamer specific markup parser
		props.setProperty("jspwiki.renderingManager.parser", CodeBeamerWikiMarkupParser.class.getName());
		
		// always enabled inline option for these images
		props.setProperty("jspwiki.translatorReader.inlinePattern.1", "*.gif");
		props.setProperty("jspwiki.translatorReader.inlinePattern.2", "*.jpg");
		props.setProperty("jspwiki.translatorReader.inlinePattern.3", "*.jpeg");
		props.setProperty("jspwiki.translatorReader.inlinePattern.4", "*.png");

		// enable the full sized images in wiki content
		props.setProperty("jspwiki.translatorReader.inlinePattern.5", "*/displayDocument/*.gif?*");
		props.setProperty("jspwiki.translatorReader.inlinePattern.6", "*/displayDocument/*.jpg?*");
		props.setProperty("jspwiki.translatorReader.inlinePattern.7", "*/displayDocument/*.jpeg?*");
		props.setProperty("jspwiki.translatorReader.inlinePattern.8", "*/displayDocument/*.png?*");

		// prepend the configured plugin packages to the plugin search path
		String pluginSearchPath = StringUtils.trimToEmpty(props.getProperty("jspwiki.plugin.searchPath"));
		if (StringUtils.isNotBlank(pluginSearchPath)) {
			// Together with the separator added on the next line, this produces a doubled comma,
			// so the result always contains an empty entry.
			pluginSearchPath = "," + pluginSearchPath;
		}
		pluginSearchPath = this.pluginSearchPackages + "," + pluginSearchPath;
		props.setProperty("jspwiki.plugin.searchPath", pluginSearchPath);

		// register all entities to point at codeBeamer resources
		registerInterwikiLink(props, "jspwiki.interWikiRef.CB", cbRelativeUrl + "%s");
		// The link name and URL pattern both come from the DTO itself. These overloads need
		// getInterwikiLink() to return text shaped like "[NAME:".
		registerInterwikiLink(props, cbRelativeUrl, new ProjectDto());
		registerInterwikiLink(props, cbRelativeUrl, new WikiPageDto());
		registerInterwikiLink(props, "jspwiki.interWikiRef.DIR", cbRelativeUrl + "/dir/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.DOC", cbRelativeUrl + "/doc/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.TAG", cbRelativeUrl + "/proj/wiki/displayWikiPageRevision.spr" + "?doc_id=%s");

		// document id based links
		{
			String notesUrl = cbRelativeUrl + "/proj/doc/displayWikiDocument.do?doc_id=" + "%s";
			registerInterwikiLink(props, "jspwiki.interWikiRef.NOTES", notesUrl);
			registerInterwikiLink(props, "jspwiki.interWikiRef.NOTE", notesUrl);
		}

		registerInterwikiLink(props, "jspwiki.interWikiRef.DASHBOARD", cbRelativeUrl + "/wiki/" + "%s");

		registerInterwikiLink(props, cbRelativeUrl, new TrackerDto());
		registerInterwikiLink(props, cbRelativeUrl, new TrackerItemDto());
		
		// the item abbreviations are registered after the generic item links
		registerInterwikiLink(props, "jspwiki.interWikiRef.BUG", cbRelativeUrl, new TrackerItemDto());
		registerInterwikiLink(props, "jspwiki.interWikiRef.TASK", cbRelativeUrl, new TrackerItemDto());
		registerInterwikiLink(props, "jspwiki.interWikiRef.REQ", cbRelativeUrl, new TrackerItemDto());
		
		registerInterwikiLink(props, "jspwiki.interWikiRef.CMDB", cbRelativeUrl + "/category/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.ITEM", cbRelativeUrl + "/item/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.PULL", cbRelativeUrl + "/pullrequest/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.PUSH", cbRelativeUrl + "/push/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.REPO", cbRelativeUrl + "/repository/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.REPORT", cbRelativeUrl + "/report/" + "%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.CHANGESET", cbRelativeUrl + "/changeset/" + "%s");
		
		registerInterwikiLink(props, "jspwiki.interWikiRef.CARDBOARD", cbRelativeUrl + "/cardboard/%s");
		registerInterwikiLink(props, "jspwiki.interWikiRef.KANBAN", cbRelativeUrl + "/cardboard/%s/tracker");
		registerInterwikiLink(props, "jspwiki.interWikiRef.PLANNER", cbRelativeUrl + "/category/%s/planner");
		
		// new item types
		registerInterwikiLink(props, cbRelativeUrl, new CbQLDto());
		registerInterwikiLink(props, cbRelativeUrl, new ForumDto());
		registerInterwikiLink(props, cbRelativeUrl, new ForumPostDto());
		registerInterwikiLink(props, cbRelativeUrl, new BuildDto());
		registerInterwikiLink(props, cbRelativeUrl, new BuildLogDto());
		registerInterwikiLink(props, cbRelativeUrl, new UserDto());
		registerInterwikiLink(props, cbRelativeUrl, new RoleDto());
		
		// fall back to the default working dir if the configured page or attachment dirs are missing
		File cbInstallDir = new File(CBPaths.getInstance().getCbInstallDir());
		File wikiWorkDir = new File(cbInstallDir, "repository/wiki");
		String wikiWorkDirAbsolutePath = wikiWorkDir.getAbsolutePath();

		logger.debug("Default wiki working dir: <" + wikiWorkDirAbsolutePath + ">");

		String pageDir = (String)props.get("jspwiki.fileSystemProvider.pageDir");
		File dir = null;
		if (pageDir != null && pageDir.trim().length() != 0) {
		  dir = new File(pageDir);
		}
		
		if (dir == null || ! dir.exists()) {
		  props.put("jspwiki.fileSystemProvider.pageDir", wikiWorkDirAbsolutePath);
		}
		

		// Reset so that a page directory value left over from the check above cannot count for the
		// attachment storage check.
		dir = null;
		String storageDir = (String)props.get("jspwiki.basicAttachmentProvider.storageDir");
		if (storageDir != null && storageDir.trim().length() != 0) {
		  dir = new File(storageDir);
		}
		
		if (dir == null || ! dir.exists()) {
		props.put("jspwiki.basicAttachmentProvider.storageDir", wikiWorkDirAbsolutePath);
		}
		
		return props;
	}
	
	/**
	 * Removes every key starting with "log4j", so the wiki configuration cannot change logging.
	 * Only entries in the Properties table itself are copied; defaults are not.
	 */
	private Properties removeLog4jConfigurationProperties(Properties props) {
	  Properties filtered = new Properties();
	  
	  Iterator it = props.keySet().iterator();
	  while (it.hasNext()) {
	    // This cast assumes every key is a String. props.load and setProperty only ever produce
	    // String keys.
	    String key = (String)it.next();
	    if (! key.startsWith("log4j")) {
	      filtered.put(key, props.get(key));
	    }
	  }
	  
	  return filtered;
	}
	
	protected void registerInterwikiLink(Properties properties, String cbRelativelUrl, ReferableDto referable) {
		registerInterwikiLink(properties, null, cbRelativelUrl, referable);
	}
	
	/**
	 * Registers the specified entity-type to point to a specific url with a given name.
	 * 
	 * @param properties the property set to store the entries
	 * @param interwikiLink the registered interwiki name
	 * @param cbRelativelUrl a url pointing to the codebeamer application
	 * @param referable the entity to reference.
	 */
	protected void registerInterwikiLink(Properties properties, String interwikiLink, String cbRelativelUrl, ReferableDto referable) {
		if (interwikiLink == null) {
			// When no name is given, it is taken from the DTO's interwiki link text. For example,
			// "[TASK:" followed by text gives the key "jspwiki.interWikiRef.TASK".
			interwikiLink = referable.getInterwikiLink();
			// take the name between '[' and ':'
			interwikiLink = StringUtils.substringBetween(interwikiLink, "[", ":");
			
			interwikiLink = "jspwiki.interWikiRef." + interwikiLink;
		}

		String urlLink = referable.getUrlLink();
		
		// The literal text "null" in the DTO's URL, which is what an unset id prints as, is turned
		// into the %s placeholder. For example, "/issue/null" becomes cbRelativeUrl + "/issue/%s".
		urlLink = cbRelativelUrl + StringUtils.replace(urlLink, "null", "%s");
		
		registerInterwikiLink(properties, interwikiLink, urlLink);
	}
	
	/**
	 * Registers an interwiki link into the properties.
	 * 
	 * @param properties the set of properties to register interwiki links
	 * @param interwikiLink interwiki link reference name (e.g. DOC, REPO)
	 * @param urlLink the url to point to.
	 */
	protected void registerInterwikiLink(Properties properties, String interwikiLink, String urlLink) {
		if (logger.isDebugEnabled()) {
			logger.debug("Registering interwiki link <" + interwikiLink + "> to <" + urlLink + ">");
		}
		properties.setProperty(interwikiLink, urlLink);
	}
	
}
