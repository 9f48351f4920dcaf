/*
 * Decides, for the wiki editor's rendering pass, which plugins actually run and how the rest
 * appear. shouldExecute lets only Table, Image and MxGraph plugins, with or without a "Plugin"
 * suffix, execute; other plugins' markup goes through interceptNotRenderedPluginMarkup, which
 * HTML-escapes it, optionally turns line breaks into br tags and wraps it in a tag with class
 * pluginSource. The wrapper tag and the newline switch are per-instance settings, while the static
 * helpers also work alone; createPluginSourceWrapperElement builds the same structure as a JDOM
 * element.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.DefaultPluginRenderingInterceptor;
import com.calsanix.jspwiki.parser.PluginContent;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.springframework.web.util.HtmlUtils;

public class PluginRenderingInterceptorForEditing extends DefaultPluginRenderingInterceptor {

	private static final Logger logger = Logger.getLogger(PluginRenderingInterceptorForEditing.class);

	public static final String DEFAULT_PLUGIN_SOURCE_WRAPPER_TAG = "pre";
	protected String pluginSourceWrapperTag = DEFAULT_PLUGIN_SOURCE_WRAPPER_TAG;

	public static boolean isTablePlugin(final PluginContent pluginContent) {
		return isPluginWithName(pluginContent, "Table");
	}

	public static boolean isImagePlugin(final PluginContent pluginContent) {
		return isPluginWithName(pluginContent, "Image");
	}

	public static boolean isMxGaphPlugin(final PluginContent pluginContent) {
		return isPluginWithName(pluginContent, "MxGraph");
	}

	/**
	 * The name is trimmed and must match exactly, case included, e.g. " TablePlugin " matches
	 * "Table" but "table" or "MyTable" do not; a null name is treated as empty.
	 */
	public static boolean isPluginWithName(final PluginContent pluginContent, final String shortPluginName) {
		final String pluginName = StringUtils.trimToEmpty(pluginContent.getPluginName());
		return pluginName.equals(shortPluginName) || pluginName.equals(shortPluginName + "Plugin");
	}

	/**
	 * Checks whether this plugin is to be always rendered or not...
	 *
	 * @param context
	 * @param pluginContent
	 * @return true if this plugin should be rendered
	 */
	protected boolean isAlwaysRenderedPlugin(final WikiContext context, final PluginContent pluginContent) {
		final boolean tablePlugin = isTablePlugin(pluginContent);
		final boolean imagePlugin = isImagePlugin(pluginContent);
		final boolean mxGraphPlugin = isMxGaphPlugin(pluginContent);

		return tablePlugin || imagePlugin || mxGraphPlugin;
	}

	/**
	 * Only the always rendered plugins are executed, all others are kept as source
	 */
	@Override
	public boolean shouldExecute(final WikiContext context, final PluginContent pluginContent) {
		final boolean render = isAlwaysRenderedPlugin(context, pluginContent);

		return render;
	}

	/**
	 * Delegates to the default post-processing
	 */
	@Override
	public String interceptRenderedPluginResult(final WikiContext context, final PluginContent pluginContent, final String rendered) {
		return super.interceptRenderedPluginResult(context, pluginContent, rendered);
	}

	/**
	 * Exports the not rendered plugin markup as escaped and wrapped plugin source
	 */
	@Override
	public String interceptNotRenderedPluginMarkup(final WikiContext context, final PluginContent pluginContent, final String pluginMarkup) {
		// Null markup yields an empty string rather than an empty wrapper; otherwise the escaped
		// HTML goes through decoratePluginSource, so subclasses can change the wrapping without
		// touching the escaping.
		if (pluginMarkup == null) {
			return "";
		} else {
			String html = convertPluginSourceToHtml(pluginMarkup, replaceNewlinesWithBR);
			html = decoratePluginSource(html, pluginContent);
			return html;
		}
	}

	/**
	 * Delegates the exception handling to the default interceptor
	 */
	@Override
	public String handleException(final WikiContext context, final PluginContent pluginContent, final Exception exception, final String defaultErrorMessage) {
		return super.handleException(context, pluginContent, exception, defaultErrorMessage);
	}

	//#########################
	// Properties
	//#########################


	public String getPluginSourceWrapperTag() {
		return pluginSourceWrapperTag;
	}

	/**
	 * Returns this so configuration calls can be chained; a blank tag is accepted here but
	 * replaced by "pre" when the wrapper is written.
	 */
	public PluginRenderingInterceptorForEditing setPluginSourceWrapperTag(final String pluginSourceWrapperTag) {
		this.pluginSourceWrapperTag = pluginSourceWrapperTag;
		return this;
	}

	/**
	 * By default, simply wrap the plugin source with the given tag (default is PRE)
	 *
	 * @param html
	 * @return the wrapped html
	 */
	protected String decoratePluginSource(final String html, final PluginContent pluginContent) {
		return addPluginSourceWrapper(html, getPluginSourceWrapperTag());
	}

	/**
	 * Defaults to true and is read by interceptNotRenderedPluginMarkup on each call, so changing
	 * it affects later exports.
	 */
	protected boolean replaceNewlinesWithBR = true;

	public void setReplaceNewlinesWithBR(boolean replaceNewlinesWithBR) {
		this.replaceNewlinesWithBR = replaceNewlinesWithBR;
	}

	public boolean isReplaceNewlinesWithBR() {
		return replaceNewlinesWithBR;
	}

	//#########################
	// Helpers
	//#########################

	public static String convertPluginSourceToHtml(final String pluginMarkup, final boolean replaceNewlinesWithBR) {
		if (pluginMarkup == null) {
			return "";
		} else {
			if (logger.isDebugEnabled()) logger.debug("Exporting plugin source: <" + pluginMarkup + ">");

			// Escaping comes before the br tags are inserted, so the inserted tags stay markup
			// while the source's own '<' becomes "&lt;". CRLF is replaced first so it yields one
			// br rather than two, then lone LF, and lone CR is dropped. Example: "a<b\r\nc"
			// becomes "a&lt;b<br class="br"/>c".
			String html = HtmlUtils.htmlEscape(pluginMarkup);
			if (replaceNewlinesWithBR) {
				html = html.replaceAll("\\r\\n", "<br class=\"br\"/>");
				html = html.replaceAll("\\n", "<br class=\"br\"/>");
				html = html.replaceAll("\\r", "");
			}

			if (logger.isDebugEnabled()) logger.debug("Plugin source prepared for export:<" + html + ">");

			return html;
		}
	}

	public static String addPluginSourceWrapper(final String html, String tag) {
		if (StringUtils.isBlank(tag)) tag = DEFAULT_PLUGIN_SOURCE_WRAPPER_TAG; // fallback
		// The tag is inserted as given and the class is fixed, e.g. html "x" with the default tag
		// gives "<pre class='pluginSource'>x</pre>".
		final String decorated = String.format("<%s class='%s'>%s</%s>", tag, "pluginSource", html, tag);
		return decorated;
	}

	/**
	 * @param wikiSource
	 * @return the wrapper element holding the plugin source
	 */
	public static Element createPluginSourceWrapperElement(final String wikiSource) {
		// Uses the default pre tag, not an instance's configurable tag, since this helper is
		// static.
		final Element el = new Element(DEFAULT_PLUGIN_SOURCE_WRAPPER_TAG);
		el.setAttribute("class", "pluginSource");

		// sets wrapper's text and perform HTML decoration
		final String[] lines = StringUtils.defaultString(wikiSource).split("\\r\\n|\\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) el.addContent(new Element("br").setAttribute("class", "br"));
			el.addContent(lines[i].replace("\r", ""));
		}

		return el;
	}

}
