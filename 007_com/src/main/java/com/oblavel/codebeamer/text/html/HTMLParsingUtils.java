package com.oblavel.codebeamer.text.html;

import com.google.common.base.Function;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLParsingUtils {
	private static final Logger logger = Logger.getLogger(HTMLParsingUtils.class);
	/**
	 * Utility function to find (JSoup) selector within html and extract values for an attribute.
	 * 
	 * For example, we wanted to find all occurrences (there may be several) of "[... src=\"...\"]"
	 * to get list of src="..." attribute values corressponding with "[src=\"...\"]" selector
	 * 
	 * Elements where the attribute is absent or empty are not included in the result
	 * 
	 * @param html
	 * @param selector
	 * @param attribute
	 * @return empty set if nothing matches
	 */
	public static Set<String> findAttributesInHTMLBySelector(String html, String selector, final String attribute) {
		// An attribute that is missing or empty maps to null and so is left out of the result.
		return findAttributesInHTMLBySelector(html, selector, new Function<Element, String>(){
			@Override
			public String apply(Element input) {
				if(input == null) {
					return null;
				}
				String value = input.attr(attribute);
				if(StringUtils.isNotEmpty(value)) {
					return value;
				} else {
					return null;
				}
			}
		});
	}
	
	/* Converter accepts element, returns corresponding value, or null
	 * 
	 */
	public static <T> Set<T> findAttributesInHTMLBySelector(String html, String selector, Function<Element, T> converter) {
		if(logger.isDebugEnabled()) {
			logger.debug("Collecting attribute values in html:<" + html + ">, JSoup selector=<" + selector + ">");
		}
		Document doc = Jsoup.parse(html);
		Elements elements = doc.select(selector);
		// A HashSet removes duplicate values and does not keep document order.
		Set<T> values = new HashSet<>();
		for(Element el : elements) {
			T c = converter.apply(el);
			if(c != null) {
				values.add(c);
			}
		}
		return values;
	}

	/**
	 * Parse a CSS style attribute to a map
	 * 
	 * @param cssStyle
	 * @return
	 */
	public static Map<String, String> parseCSSStyleToMap(String cssStyle) {
		Map<String, String> styleMap = new LinkedHashMap<>();
		if(StringUtils.isBlank(cssStyle)) {
			return styleMap;
		}

		// Splitting on ";" also splits semicolons inside values, such as data URLs. Each piece
		// without a colon is dropped.
		String[] styles = cssStyle.trim().split(";"); 
		for(String style : styles) {
			int colon = style.indexOf(":");
			if(colon == -1) {
				continue;
			}
			
			String name = style.substring(0, colon);
			// Names are lowercased, but values keep their case and surrounding whitespace. For
			// example, " Color : Red" gives "color" -> " Red".
			name = StringUtils.trimToEmpty(name).toLowerCase();
			
			String value = style.substring(colon + 1);
			// A piece is kept when it has a value but no name, so an empty key is possible.
			if(StringUtils.isBlank(name) && StringUtils.isBlank(value)) {
				continue;
			}

			String trimmed = StringUtils.trimToEmpty(value);
			// These values are dropped, so such properties never reach the map.
			if("inherit".equalsIgnoreCase(trimmed) || "transparent".equalsIgnoreCase(trimmed)) {
				if(logger.isDebugEnabled()) {
					logger.debug("Drop 'inherit' style, this is just garbage: <" + style + ">");
				}
				continue;
			}
			// A repeated name overwrites the earlier value and keeps its first position in the
			// map.
			styleMap.put(name, value);
		}
		return styleMap;
	}
	
	public static class HtmlParts{
		public String head = "";
		public String body = "";

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}
	
	public HtmlParts tidyAndExtractHtmlParts(String html) throws Exception {
		HtmlParts parts = new HtmlParts();
		
		Document doc = Jsoup.parse(html);
		// XML syntax makes the extracted markup close void elements, for example "<br />".
		doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml);

		parts.head = extractPart(doc, "head");
		parts.body = extractPart(doc, "body");
		
		return parts;
	}

	private String extractPart(Document doc, String elementName) throws Exception {
		StringBuilder buf = new StringBuilder(10000);
		Elements elements = doc.select(elementName);
		// The inner HTML of every matching element is concatenated, so the part is empty when
		// there is no match.
		for(Element e : elements) {
			buf.append(e.html());
		}
		return buf.toString();
	}
}
