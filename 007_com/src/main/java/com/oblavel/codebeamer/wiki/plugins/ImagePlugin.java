package com.oblavel.codebeamer.wiki.plugins;

import java.awt.Dimension;
import java.util.Map;

import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

/**
 * The markup of the Image plugin (<code>[{Image wiki='[!a.png!]' width='100' height='50'}]</code>), which
 * shows an image with attributes that the plain image reference (<code>[!a.png!]</code>) has not:
 * size, style, alt text, link.
 */
public class ImagePlugin {

	private static final String PLUGIN_START = "[{Image";
	private static final String PLUGIN_END = "}]";

	/**
	 * @param attributes the plugin's parameters in their order (e.g. wiki or src, alt, style, width, height, link)
	 * @param context the context the markup is made for (none while no conversion runs)
	 * @return the Image plugin markup with the parameters
	 */
	public static String buildImagePlugin(Map<String, String> attributes, CodeBeamerWikiContext context) {
		// The markup is built from the attributes alone, in the map's iteration order.
		StringBuilder markup = new StringBuilder(PLUGIN_START);
		appendParameters(markup, attributes);
		return markup.append(PLUGIN_END).toString();
	}

	/**
	 * @param imageReferenceMarkup the plain image reference, e.g. [!a.png!]
	 * @param dimension the size of the image (pixels), null to keep the image's own
	 * @param attributes further parameters (e.g. alt, link)
	 * @return the Image plugin markup showing the referenced image with the size and parameters
	 */
	public static String wrapWikiRefToImagePlugin(String imageReferenceMarkup, Dimension dimension, Map<String, String> attributes) {
		StringBuilder markup = new StringBuilder(PLUGIN_START);
		// "wiki" comes first, then width and height, then the other attributes, e.g. [{Image
		// wiki='[!a.png!]' width='100' height='50' alt='x'}].
		appendParameter(markup, "wiki", imageReferenceMarkup);
		if (dimension != null) {
			appendParameter(markup, "width", String.valueOf(dimension.width));
			appendParameter(markup, "height", String.valueOf(dimension.height));
		}
		appendParameters(markup, attributes);
		return markup.append(PLUGIN_END).toString();
	}

	private static void appendParameters(StringBuilder markup, Map<String, String> attributes) {
		// A null map adds nothing.
		if (attributes != null) {
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				appendParameter(markup, attribute.getKey(), attribute.getValue());
			}
		}
	}

	/**
	 * Appends name='value'; a single quote in the value is written as &amp;#39; so the value stays one parameter.
	 */
	private static void appendParameter(StringBuilder markup, String name, String value) {
		// A null value is written as name=''; a value it's becomes it&#39;s.
		markup.append(' ').append(name).append("='").append(value != null ? value.replace("'", "&#39;") : "").append('\'');
	}
}
