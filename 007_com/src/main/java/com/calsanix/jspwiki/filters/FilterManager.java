package com.calsanix.jspwiki.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.WikiException;

/**
 * Runs the page filters listed (class names, comma separated) in "jspwiki.filters" on the
 * markup before it is rendered and on the HTML after, in the order listed.
 */
public class FilterManager {

	public static final String PROP_FILTERS = "jspwiki.filters";

	/**
	 * A filter of the markup before and the HTML after rendering.
	 */
	public interface PageFilter {
		String preTranslate(WikiContext context, String content);

		String postTranslate(WikiContext context, String htmlContent);
	}

	private final List<PageFilter> m_filters = new ArrayList<PageFilter>();

	public FilterManager(WikiEngine engine, Properties props) throws WikiException {
		// An unset or empty property gives no filters. Blank entries, as in "a,,b", are skipped.
		for (String className : props.getProperty(PROP_FILTERS, "").split(",")) {
			if (className.trim().length() > 0) {
				try {
					// One name that cannot be created fails this constructor, and with it the
					// WikiEngine constructor.
					m_filters.add((PageFilter) Class.forName(className.trim()).newInstance());
				} catch (ReflectiveOperationException ex) {
					throw new WikiException("Cannot create page filter " + className, ex);
				}
			}
		}
	}

	public String doPreTranslateFiltering(WikiContext context, String pageData) {
		for (PageFilter filter : m_filters) {
			// Each filter gets the previous filter's output, so the listed order matters.
			pageData = filter.preTranslate(context, pageData);
		}
		return pageData;
	}

	public String doPostTranslateFiltering(WikiContext context, String htmlData) {
		for (PageFilter filter : m_filters) {
			htmlData = filter.postTranslate(context, htmlData);
		}
		return htmlData;
	}
}
