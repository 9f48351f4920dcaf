package com.oblavel.codebeamer.text.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Handles CSS style processing, mostly tries to remove unnecessary styles.
 */
public class CSSStyleCleaner {

	private static final Logger logger = Logger.getLogger(CSSStyleCleaner.class);
	/**
	 * One shared instance, so setStylesToDrop changes the result for every caller.
	 */
	private static CSSStyleCleaner instance = new CSSStyleCleaner();

	public static CSSStyleCleaner getInstance() {
		return instance;
	}

	public static class CSSStyleResult extends LinkedHashMap<String, String> {
		private String wikiPrefix = "";
		private String wikiPostfix = "";

		/**
		 * The prefix is appended and the postfix prepended so markup nests: bold then italic gives
		 * "__''" … "''__".
		 */
		private void addWikiStyle(String prefix, String postfix) {
			wikiPrefix += prefix;
			wikiPostfix = postfix + wikiPostfix;
		}

		public String getWikiPrefix() {
			return wikiPrefix;
		}

		public String getWikiPostfix() {
			return wikiPostfix;
		}

		public String getAsCSSStyle() {
			return styleMapToString(this);
		}

		public void putIfNotExist(String key, String value) {
			if (get(key) == null) {
				put(key, value);
			}
		}
	}

	/**
	 * Cleans up styles in a CSS style attribute
	 */
	public String cleanupCSSStyle(String cssStyle) {
		// Returns null when no style survives, because styleMapToString maps an empty map to null.
		CSSStyleResult result = cleanupCSSStyle(cssStyle, false);
		return result.getAsCSSStyle();
	}

	/**
	 * Cleans up styles in a CSS style attribute
	 */
	public CSSStyleResult cleanupCSSStyle(String cssStyle, boolean allowStyleToWikiConversion) {
		CSSStyleResult result = new CSSStyleResult();

		if (cssStyle == null) {
			return result;
		}

		Map<String, String> styleMap = parseCSSStyleToMap(cssStyle);

		result = filterStyles(styleMap, allowStyleToWikiConversion);

		return result;
	}

	private static String styleMapToString(Map<String, String> styleMap) {
		if ((styleMap == null) || (styleMap.isEmpty())) {
			return null;
		}
		StringBuffer result = new StringBuffer(100);
		for (Map.Entry<String, String> entry : styleMap.entrySet()) {
			result.append(entry.getKey() + ":" + entry.getValue() + ";");
		}
		return result.toString();
	}

	/**
	 * Styles that we do not want to preserve
	 */
	private List<String> stylesToDrop = Arrays.asList(
		"font", "font-family", "font-weight", "font-variant", "font-size", "line-height");

	/**
	 * Styles that we do not want to preserve
	 */
	public void setStylesToDrop(List<String> stylesToDrop) {
		this.stylesToDrop = stylesToDrop;
	}

	/**
	 * Let's try to remove all useless values (like inherit), and remove all empty styles. 
	 */
	private CSSStyleResult filterStyles(Map<String, String> styleMap, boolean allowStyleToWikiConversion) {
		CSSStyleResult result = new CSSStyleResult();

		if (logger.isDebugEnabled()) {
			logger.debug("Filtering styles " + styleMap);
		}

		for (Map.Entry<String, String> entry : styleMap.entrySet()) {
			String style = entry.getKey();
			String value = entry.getValue();

			style = StringUtils.trimToEmpty(style);
			// Each whitespace-separated token is judged on its own, e.g. "font: bold 12px" keeps
			// "12px" unless "font" itself is dropped.
			List<String> valueSplit = Arrays.asList(StringUtils.trimToEmpty(value).split("\\s"));

			List<String> kept = new ArrayList<>(); 
			for (String val : valueSplit) {
				String valTrimmed = StringUtils.trimToEmpty(val);
				boolean keep = true;

				// Drop styling that inherit things 
				if ("inherit".equalsIgnoreCase(valTrimmed)) {
					keep = false; // do not keep
				}

				boolean isFont = "font".equalsIgnoreCase(style);

				// font-weight is matched ignoring case; font-style below only matches in lower
				// case.
				if (("font-weight".equalsIgnoreCase(style) || isFont) &&
					allowStyleToWikiConversion &&
					("bold".equalsIgnoreCase(valTrimmed) || "bolder".equalsIgnoreCase(valTrimmed))) {
					keep = false;
					result.addWikiStyle("__", "__");
				}

				// Italic font style is converted to ''..'' wiki markup
				if (("font-style".equals(style) || isFont) &&
					allowStyleToWikiConversion &&
					"italic".equalsIgnoreCase(valTrimmed)) {
					keep = false;
					result.addWikiStyle("''", "''");
				}

				// Drop styling the not have a style name at all
				if (style.length() == 0) {
					keep = false;
				}

				// Wiki markup has already been recorded at this point, so a dropped style such as
				// font can still yield "__" or "''".
				for (String toDrop : stylesToDrop) {
					if (toDrop.equalsIgnoreCase(style)) {
						keep = false;
					}
				}
				if (keep) {
					kept.add(val); // Keep it
				}
			}
			// A style whose tokens were all dropped is left out entirely.
			if (!kept.isEmpty()) {
				result.put(style, StringUtils.join(kept, " "));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Cleaned styles:" + result);
		}

		return result;
	}

	private static Map<String, String> parseCSSStyleToMap(String cssStyle) {
		return HTMLParsingUtils.parseCSSStyleToMap(cssStyle);
	}

}
