package com.oblavel.codebeamer.controller.support;

import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;

/**
 * A view resolver that handles only view names beginning with {@value #VIEW_PREFIX}: the prefix is stripped, the
 * remaining name is resolved by the superclass and the resolved view is wrapped into a {@linkplain ResponseViewHandler}.
 * Other view names resolve to {@code null}.
 */
public class ResponseViewResolver extends ContentNegotiatingViewResolver {
	public static final String VIEW_PREFIX = "response:";

	/**
	 * With an empty delegate list, the superclass can only resolve through views configured on it
	 * directly.
	 */
	public ResponseViewResolver() {
		// no delegate view resolvers
		setViewResolvers(Collections.EMPTY_LIST);
	}

	/**
	 * Overridden so the superclass does not look up view resolvers from the application context at
	 * startup.
	 */
	@Override
	protected void initServletContext(ServletContext servletContext) {
		// intentionally empty
	}

	@Override
	public View resolveViewName(String viewName, Locale locale) throws Exception {
		View result = null;

		// Null or non-prefixed names return null, letting the next view resolver in the chain try.
		if (StringUtils.startsWith(viewName, VIEW_PREFIX)) {
			// Blank remainders become null, so "response:" and "response:  " resolve the same way.
			viewName = StringUtils.trimToNull(viewName.substring(VIEW_PREFIX.length()));

			// Only a view the superclass found is wrapped; otherwise null is returned.
			if ((result = super.resolveViewName(viewName, locale)) != null) {
				result = new ResponseViewHandler(viewName, locale, result);
			}
		}

		return result;
	}
}
