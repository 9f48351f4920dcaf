package com.calsanix.jspwiki;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.calsanix.jspwiki.parser.DefaultPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.IPluginRenderingInterceptor;

/**
 * The context a piece of wiki markup is parsed and rendered in: the engine, the page, the
 * HTTP request (may be null) and the variables set while rendering.
 */
public class WikiContext {

	/** Request contexts (the kinds of URL the engine builds). */
	public static final String VIEW = "view";
	public static final String EDIT = "edit";
	public static final String DIFF = "diff";
	public static final String ATTACH = "att";
	public static final String INFO = "info";
	public static final String NONE = "";

	protected WikiEngine m_engine;
	protected WikiPage m_page;
	protected HttpServletRequest m_request;
	/**
	 * The context is VIEW until setRequestContext is called.
	 */
	private String m_requestContext = VIEW;
	/**
	 * These variables belong to this context only. The parser keeps its heading anchor counts here
	 * under "previousAnchors".
	 */
	private final Map<String, Object> m_variableMap = new HashMap<String, Object>();
	/**
	 * Each context starts with the default interceptor, which runs every plugin.
	 */
	private IPluginRenderingInterceptor m_pluginRenderingInterceptor = new DefaultPluginRenderingInterceptor();

	public WikiContext(WikiEngine engine, WikiPage page) {
		// There is no HTTP request, so getHttpParameter always returns null.
		this(engine, null, page);
	}

	public WikiContext(WikiEngine engine, HttpServletRequest request, WikiPage page) {
		m_engine = engine;
		m_request = request;
		m_page = page;
	}

	public WikiEngine getEngine() {
		return m_engine;
	}

	public WikiPage getPage() {
		return m_page;
	}

	public void setPage(WikiPage page) {
		m_page = page;
	}

	public HttpServletRequest getHttpRequest() {
		return m_request;
	}

	public String getHttpParameter(String name) {
		// Without a request, every parameter reads as null.
		return m_request != null ? m_request.getParameter(name) : null;
	}

	public String getRequestContext() {
		return m_requestContext;
	}

	public void setRequestContext(String requestContext) {
		m_requestContext = requestContext;
	}

	public Object getVariable(String key) {
		return m_variableMap.get(key);
	}

	public void setVariable(String key, Object value) {
		m_variableMap.put(key, value);
	}

	public IPluginRenderingInterceptor getPluginRenderingInterceptor() {
		return m_pluginRenderingInterceptor;
	}

	public void setPluginRenderingInterceptor(IPluginRenderingInterceptor interceptor) {
		m_pluginRenderingInterceptor = interceptor;
	}

	/**
	 * Builds an URL of the given request context for a page.
	 */
	public String getURL(String context, String page, String params) {
		// The URL is always relative, because the engine is asked with absolute false.
		return m_engine.getURL(context, page, params, false);
	}

	public String getURL(String context, String page) {
		return getURL(context, page, null);
	}
}
