package com.oblavel.codebeamer.struts;

import com.oblavel.codebeamer.utils.URLCoder;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForward;

/**
 * URL helpers for actions: appending request parameters to URLs and forwards.
 */
public class ActionUtils {

	/**
	 * Appends parameters to the URL: after a '?' if the URL has no query yet, else after a '&amp;'.
	 *
	 * @param url the URL, e.g. 'trackers/list.spr'
	 * @param params the parameters, e.g. 'tab=mine' or 'a=1&amp;b=2'
	 * @return the URL with the parameters, e.g. 'trackers/list.spr?tab=mine'
	 */
	public static String appendParam(String url, String params) {
		return appendParam(url, params, false);
	}

	/**
	 * Appends parameters to the URL (see {@link #appendParam(String, String)}).
	 *
	 * @param skipEmpty true to return the URL unchanged when the parameters are blank
	 */
	public static String appendParam(String url, String params, boolean skipEmpty) {
		// Without skipEmpty, blank parameters still get a separator, e.g. "list.spr" and "" give
		// "list.spr?".
		if (skipEmpty && StringUtils.isBlank(params)) {
			return url;
		}
		StringBuilder result = new StringBuilder(url);
		// A URL that already ends in '?' or '&' gets no extra separator, e.g. "list.spr?" and
		// "a=1" give "list.spr?a=1".
		if (url.indexOf('?') < 0) {
			result.append('?');
		} else if (!url.endsWith("?") && !url.endsWith("&")) {
			result.append('&');
		}
		return result.append(params).toString();
	}

	/**
	 * Appends one parameter to the URL, its value URL-encoded.
	 */
	public static String appendParam(String url, String name, String value) {
		// Only the value is encoded and the name is appended as given. A null encoding is written
		// as "name=".
		return appendParam(url, name + "=" + StringUtils.defaultString(URLCoder.encode(value)));
	}

	/**
	 * Returns a new forward to the path of the given forward with one more parameter (the configured
	 * forward itself is left unchanged).
	 *
	 * @param redirect whether the new forward is a redirect
	 */
	public static ActionForward appendParam(ActionForward forward, String name, String value, boolean redirect) {
		// The forward's name is kept, and only the path gets the parameter.
		return new ActionForward(forward.getName(), appendParam(forward.getPath(), name, value), redirect);
	}
}
