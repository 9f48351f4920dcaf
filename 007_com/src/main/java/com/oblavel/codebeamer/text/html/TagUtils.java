package com.oblavel.codebeamer.text.html;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Splitter;

import info.bliki.htmlcleaner.TagNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for HTML tags.
 */
public class TagUtils {

	/**
	 * Returns CSS class names previously added to given node.
	 * 
	 * @param node the Node to get
	 * @return list of classes applied to the HTML tag
	 */
	public static List<String> getCSSClass(TagNode node) {
		if (node == null || node.getAttributes() == null) {
			return Collections.emptyList();
		}
		
		String clazz = node.getAttributes().get("class");
		// A class value of only whitespace gets past this check and splits into empty strings.
		if (StringUtils.isEmpty(clazz)) {
			return Collections.emptyList();
		}
		
		// Each whitespace character splits on its own, so two spaces together produce an empty
		// entry.
		List<String> classes = Splitter.on(CharMatcher.whitespace()).splitToList(clazz);
		return classes;
		
	}
	
	/**
	 * Tests whether the CSS class is added the node.
	 * 
	 * @param node the node to test
	 * @param cssClass the CSS class to test
	 * @return true if the tag has the CSS class applied, otherwise false
	 */
	public static boolean hasCSSClass(TagNode node, String... cssClass) {
		if (cssClass == null) {
			return false;
		}
		
		List<String> classes = getCSSClass(node);
		for (String _cssClass : cssClass) {
			if (_cssClass != null && classes.contains(_cssClass)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Applies to change to the HTML tag attributes.
	 * 
	 * @param tagAttributes the tag attributes to change
	 * @param modifier the modifier to apply to the tag attributes
	 * @param attributes the HTML attributes to change, if they exist
	 */
	public static void modifyTagAttributes(final Map<String, String> tagAttributes, Function<String, String> modifier, String... attributes) {
		if (tagAttributes == null || tagAttributes.isEmpty()) {
			return ;
		}
		
		// A null attributes array throws here unless the map is null or empty first.
		for (String attr : attributes) {
			String val = StringUtils.trimToNull(tagAttributes.get(attr));
			if (val != null) {
				String mod = modifier.apply(val);
				// Entries are rewritten only when the value changes; note the value checked is the
				// trimmed one.
				if (!val.equals(mod)) {
					tagAttributes.put(attr, mod);
				}
			}
		}
	}
}
