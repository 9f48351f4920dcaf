package com.calsanix.jspwiki;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import com.calsanix.jspwiki.attachment.AttachmentManager;
import com.calsanix.jspwiki.filters.FilterManager;
import com.calsanix.jspwiki.parser.JSPWikiMarkupParser;
import com.calsanix.jspwiki.parser.WikiDocument;
import com.calsanix.jspwiki.plugin.PluginManager;
import com.calsanix.jspwiki.render.XHTMLRenderer;
import com.calsanix.jspwiki.url.DefaultURLConstructor;

/**
 * The wiki engine: holds the configuration (the "jspwiki.*" properties) and the managers that
 * build URLs, run plugins and filters and reach attachments. One engine per servlet context.
 */
public class WikiEngine {

	public static final String PROP_BASEURL = "jspwiki.baseURL";
	public static final String PROP_URLCONSTRUCTOR = "jspwiki.urlConstructor";
	public static final String PROP_PARSER = "jspwiki.renderingManager.parser";
	public static final String PROP_INTERWIKIREF = "jspwiki.interWikiRef.";

	/**
	 * One engine per servlet context, keyed by the context object. The map is only touched inside
	 * the synchronized getInstance.
	 */
	private static final Map<ServletContext, WikiEngine> c_engines = new HashMap<ServletContext, WikiEngine>();

	private final ServletContext m_servletContext;
	private final Properties m_properties;
	private final DefaultURLConstructor m_urlConstructor;
	private final PluginManager m_pluginManager;
	private final FilterManager m_filterManager;
	private final AttachmentManager m_attachmentManager;

	/**
	 * Returns the engine of the servlet context (which may be null), creating it with the
	 * given properties on first call.
	 */
	public static synchronized WikiEngine getInstance(ServletContext context, Properties props) throws WikiException {
		// props only matter on the first call for a context. Later calls get the stored engine,
		// whatever props they pass.
		WikiEngine engine = c_engines.get(context);
		if (engine == null) {
			// If the constructor throws, nothing is stored, so the next call tries again.
			engine = new WikiEngine(context, props);
			c_engines.put(context, engine);
		}
		return engine;
	}

	protected WikiEngine(ServletContext context, Properties props) throws WikiException {
		m_servletContext = context;
		m_properties = props;
		// The configured class must be DefaultURLConstructor or a subclass, or the cast throws
		// ClassCastException.
		m_urlConstructor = (DefaultURLConstructor) newInstance(props.getProperty(PROP_URLCONSTRUCTOR, DefaultURLConstructor.class.getName()));
		m_urlConstructor.initialize(this, props);
		m_pluginManager = new PluginManager(this, props);
		m_filterManager = new FilterManager(this, props);
		m_attachmentManager = new AttachmentManager(this, props);
	}

	private static Object newInstance(String className) throws WikiException {
		try {
			// The class needs a public no-argument constructor. Any failure becomes a
			// WikiException that names the class.
			return Class.forName(className.trim()).newInstance();
		} catch (Exception ex) {
			throw new WikiException("Cannot create " + className, ex);
		}
	}

	public ServletContext getServletContext() {
		return m_servletContext;
	}

	public Properties getWikiProperties() {
		return m_properties;
	}

	public String getBaseURL() {
		// Returns an empty string, never null, when no base URL is set.
		return m_properties.getProperty(PROP_BASEURL, "");
	}

	public String getApplicationName() {
		return m_properties.getProperty("jspwiki.applicationName", "JSPWiki");
	}

	public String getContentEncoding() {
		return m_properties.getProperty("jspwiki.encoding", "UTF-8");
	}

	/**
	 * Returns the URL pattern of an interwiki link type (e.g. "TRACKER"), "%s" standing for the id, or null.
	 */
	public String getInterWikiURL(String wikiName) {
		// Example: wiki name "TRACKER" reads key "jspwiki.interWikiRef.TRACKER". Property keys are
		// case sensitive.
		return m_properties.getProperty(PROP_INTERWIKIREF + wikiName);
	}

	public PluginManager getPluginManager() {
		return m_pluginManager;
	}

	public FilterManager getFilterManager() {
		return m_filterManager;
	}

	public AttachmentManager getAttachmentManager() {
		return m_attachmentManager;
	}

	public DefaultURLConstructor getURLConstructor() {
		return m_urlConstructor;
	}

	/**
	 * Returns the value of a variable: a variable of the context, else an attribute of its page,
	 * else the engine property of that name; null if none is set.
	 */
	public String getVariable(WikiContext context, String name) {
		Object value = context != null ? context.getVariable(name) : null;
		if (value == null && context != null && context.getPage() != null) {
			value = context.getPage().getAttribute(name);
		}
		if (value == null) {
			value = m_properties.getProperty(name);
		}
		// A non-string value, such as a page attribute, is returned through toString.
		return value != null ? value.toString() : null;
	}

	/**
	 * Builds an URL of the given request context (WikiContext.VIEW, EDIT...) for a page.
	 */
	public String getURL(String context, String pageName, String params, boolean absolute) {
		return m_urlConstructor.makeURL(context, pageName, absolute, params);
	}

	/**
	 * Creates the markup parser configured for this engine ("jspwiki.renderingManager.parser").
	 */
	public JSPWikiMarkupParser getParser(WikiContext context, Reader in) {
		String parserClass = m_properties.getProperty(PROP_PARSER);
		if (parserClass != null) {
			try {
				// A custom parser needs a public (WikiContext, Reader) constructor. A wrong class
				// only fails when rendering, as IllegalStateException.
				return (JSPWikiMarkupParser) Class.forName(parserClass.trim()).getConstructor(WikiContext.class, Reader.class).newInstance(context, in);
			} catch (Exception ex) {
				throw new IllegalStateException("Cannot create parser " + parserClass, ex);
			}
		}
		return new JSPWikiMarkupParser(context, in);
	}

	/**
	 * Renders wiki markup to XHTML in the given context.
	 */
	public String textToHTML(WikiContext context, String text) {
		try {
			WikiDocument doc = getParser(context, new StringReader(text)).parse();
			// The input is a StringReader, so an IOException is rethrown unchecked instead of
			// declared.
			return new XHTMLRenderer(context, doc).getString();
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
