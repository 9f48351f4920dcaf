package com.oblavel.codebeamer.wiki.plugins.util;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for wiki plugins.
 */
public class WikiPluginUtils {

	/**
	 * @return the trimmed value of the plugin parameter, or null if it is missing or blank
	 */
	public static String getParameter(Map params, String name) {
		Object value = params != null ? params.get(name) : null;
		// Any value is turned to text first. For example, "  x " gives "x", while an empty or
		// all-space value gives null.
		return value != null ? StringUtils.trimToNull(value.toString()) : null;
	}
}
