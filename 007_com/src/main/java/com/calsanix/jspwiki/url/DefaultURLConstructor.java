package com.calsanix.jspwiki.url;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;

/**
 * Builds the URLs of the wiki ("jspwiki.urlConstructor") from a pattern per request context:
 * %u stands for the base URL (the path of "jspwiki.baseURL", or all of it for absolute URLs),
 * %U for the absolute base URL, %n for the URL encoded page name, %p for the path prefix.
 */
public class DefaultURLConstructor {

	protected WikiEngine m_engine;

	/** The path of the base URL, without trailing '/'. */
	protected String m_pathPrefix = "";

	public void initialize(WikiEngine engine, Properties properties) {
		m_engine = engine;
		try {
			m_pathPrefix = stripSlash(new URL(engine.getBaseURL()).getPath());
		} catch (MalformedURLException ex) {
			// With a malformed base URL, relative URLs start at the root: "%u/Wiki.jsp" becomes
			// "/Wiki.jsp".
			m_pathPrefix = "";
		}
	}

	private static String stripSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	protected final String doReplacement(String baseptrn, String name, boolean absolute) {
		String baseurl = absolute ? stripSlash(m_engine.getBaseURL()) : m_pathPrefix;
		baseptrn = TextUtil.replaceString(baseptrn, "%u", baseurl);
		baseptrn = TextUtil.replaceString(baseptrn, "%U", stripSlash(m_engine.getBaseURL()));
		baseptrn = TextUtil.replaceString(baseptrn, "%n", TextUtil.urlEncodeUTF8(name));
		baseptrn = TextUtil.replaceString(baseptrn, "%p", m_pathPrefix);
		return baseptrn;
	}

	/**
	 * @return the URL pattern of the request context for the page
	 */
	public String getURLPattern(String context, String name) {
		if (context.equals(WikiContext.VIEW)) {
			return "%u/Wiki.jsp?page=%n";
		} else if (context.equals(WikiContext.EDIT)) {
			return "%u/Edit.jsp?page=%n";
		} else if (context.equals(WikiContext.ATTACH)) {
			return "%u/attach/%n";
		} else if (context.equals(WikiContext.INFO)) {
			return "%u/PageInfo.jsp?page=%n";
		} else if (context.equals(WikiContext.DIFF)) {
			return "%u/Diff.jsp?page=%n";
		} else if (context.equals(WikiContext.NONE)) {
			return "%u/%n";
		}
		// An unknown request context fails rather than giving a URL.
		throw new IllegalArgumentException("Unknown request context " + context);
	}

	protected String makeURL(String context, String name, boolean absolute) {
		return doReplacement(getURLPattern(context, name), name, absolute);
	}

	/**
	 * Builds the URL of the page in the request context, with the given parameters appended.
	 */
	public String makeURL(String context, String name, boolean absolute, String parameters) {
		String url = makeURL(context, name, absolute);
		// Null or empty parameters leave the URL as built.
		if (parameters != null && parameters.length() > 0) {
			// Further parameters are joined with "&amp;", e.g.
			// "/wiki/Wiki.jsp?page=Main&amp;version=2"; without '?' the first one starts the
			// query.
			url += (url.indexOf('?') == -1 ? "?" : "&amp;") + parameters;
		}
		return url;
	}
}
