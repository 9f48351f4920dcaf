/*
 * Turns docx4j Property lists into CSS text, maps or single values. propsToCss applies a filter
 * such as TABLE_PROPERTY_FILTER to every property, and that filter drops cell padding and the
 * default border, background and alignment declarations listed here. getCSSValue reverses
 * Property.composeCss with a regex to pull a single value back out of a composed declaration.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.utils.PatternCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.model.properties.Property;
import org.docx4j.wml.TblWidth;

public class DocxModelUtils {
	private static final Logger logger = Logger.getLogger(DocxModelUtils.class);

	/**
	 * Whole declarations treated as defaults; RemoveDefaults compares them after stripping all
	 * whitespace and lowercasing, so a property is dropped only when its entire CSS text equals
	 * one entry.
	 */
	public static List<String> TABLE_CELL_CSS_DEFAULTS = Arrays.asList(
		"border-top-style:solid;border-top-width:1px;border-top-color:#000000;",
		"border-bottom-style:solid;border-bottom-width:1px;border-bottom-color:#000000;",
		"border-left-style:solid;border-left-width:1px;border-left-color:#000000;",
		"border-right-style:solid;border-right-width:1px;border-right-color:#000000;",
		"border-top-style:solid;border-top-width:1px;border-top-color:#000001;",
		"border-bottom-style:solid;border-bottom-width:1px;border-bottom-color:#000001;",
		"border-left-style:solid;border-left-width:1px;border-left-color:#000001;",
		"border-right-style:solid;border-right-width:1px;border-right-color:#000001;",
		"background-color:#FFFFFF;",
		"padding-top:0.97mm;",
		"padding-bottom:0.97mm;",
		"padding-left:0.97mm;",
		"padding-right:0.97mm;",
		"border-top-style:solid;border-top-width:0.26mm;border-top-color:#E5E5E5;",
		"border-bottom-style:solid;border-bottom-width:0.26mm;border-bottom-color:#E5E5E5;",
		"border-left-style:solid;border-left-width:0.26mm;border-left-color:#E5E5E5;",
		"border-right-style:solid;border-right-width:0.26mm;border-right-color:#E5E5E5;",
		"vertical-align:middle;",
		"border-top-style:none;",
		"border-bottom-style:none;",
		"border-left-style:none;",
		"border-right-style:none;"
		);

	/**
	 * Returns false for any property whose CSS name starts with "padding-", which removes it; null
	 * passes through.
	 */
	static final Predicate<Property> SKIP_PADDING = new Predicate<Property>() {
		@Override
		public boolean apply (Property input) {
			if (input != null && input.getCssName().startsWith("padding-")) return false;
			return true;
		}
	};

	/**
	 * Removes default css values for table cells
	 */
	static class RemoveDefaults implements Predicate<Property> {
		/**
		 * Holds the defaults already normalized by cleanProp, so apply only has to normalize the
		 * incoming property.
		 */
		protected Collection<String> _defaults = new ArrayList<>();
		public RemoveDefaults(Collection<String> defaults) {
			if (defaults != null) {
				for (String def : defaults) {
					_defaults.add(cleanProp(def));
				}
			}
		}

		/**
		 * "Border-Top-Style: none;" normalizes to "border-top-style:none;", matching the default
		 * entry.
		 */
		private String cleanProp(String css) {
			return StringUtils.trimToEmpty(css).replaceAll("\\s", "").toLowerCase();
		}

		@Override
		public boolean apply(Property input) {
			if (input != null) {
				String cssProp = input.getCssProperty();
				String css = cleanProp(cssProp);
				if (_defaults != null && _defaults.contains(css)) return false;
			}
			return true;
		}
	}

	/**
	 * A property survives only if both filters accept it: it is not padding and its full CSS is
	 * not a listed default.
	 */
	static final Predicate<Property> TABLE_PROPERTY_FILTER = Predicates.and(SKIP_PADDING, new RemoveDefaults(TABLE_CELL_CSS_DEFAULTS));

	/**
	 * Collects the css of the properties to a string
	 * @param propertyFilter a predicate to filter some properties
	 */
	protected static String propsToCss(List<Property> props, Predicate<Property> propertyFilter) {
		StringBuilder result = new StringBuilder();

		if (props != null) {
			for (Property prop : props) {
				if (prop == null) continue;
				if (prop.getCssProperty() == null) continue;


				boolean keep = propertyFilter == null || propertyFilter.apply(prop);
				if (!keep) continue;

				String css = prop.getCssProperty();
				result.append(css);
			}
		}
		return result.toString();
	}

	/**
	 * Converts property list to a map.
	 */
	protected static Map<String/*css name*/, Property> propertiesToMap(List<Property> props) {
		Map<String, Property> propsMap = new LinkedHashMap<String, Property>();
		if (props != null) {
			for (Property prop : props) {
				String cssName = prop.getCssName();
				if (StringUtils.isBlank(cssName)) continue;

				propsMap.put(cssName, prop);
			}
		}
		return propsMap;
	}

	private static PatternCache patternCache = new PatternCache();

	/**
	 * Extract only 1 css value. This does not suppose there are more css values in one property.
	 */
	public static String getCSSValue(Property prop) {
		if (prop == null) return null;
		String value = prop.getCssProperty();
		String cssName = prop.getCssName();
		return decomposeCss(prop, value, cssName);
	}




	/**
	 * Builds a regex by composing the CSS with a placeholder, quoting it, and turning the
	 * placeholder into a capture group; if composeCss gave "color:PLACEHOLDER;", then
	 * "color:#123456;" yields "#123456".
	 */
	private static String decomposeCss(Property prop, String value, String cssName) {
		try {
			if (StringUtils.isBlank(value) || StringUtils.isBlank(cssName)) return null;

			//value is like color:#123456
			//find regex of the value
			String pattern = Property.composeCss(cssName, "PLACEHOLDER");
			pattern = Pattern.quote(pattern).replace("PLACEHOLDER", "\\E(.*)\\Q");


			// Blank inputs, no match and any exception all end in null.
			Pattern p = patternCache.compileRegexp(pattern);
			Matcher matcher = p.matcher(value);
			boolean found = matcher.find();
			if (!found) {
				return null;
			}

			return matcher.group(1);

		} catch (Throwable th) {

			//it is a programmer error or an exception from regex pattern parsing
			logger.info("Can not extract css value from <" + value + "> of " + prop, th);
		}

		return null;
	}


	/**
	 * An absent width gives the shared immutable empty list; otherwise a single-element list wraps
	 * the width in TableWidthProperty.
	 */
	public static Collection<? extends Property> tableWidthToProperties(TblWidth tcW) {
		if (tcW == null) return Collections.EMPTY_LIST;
		return Arrays.asList(new TableWidthProperty(tcW));
	}

}
