/*
 * Converts HTML nodes whose CSS classes match the pluginSource or wiki-error class names, as
 * checked by TagUtils.hasCSSClass, into wiki text wrapped in no-escape markers. The content method
 * first tags the node with an object attribute, so that while its children are converted,
 * isInsidePluginSource can find that marked ancestor through HtmlToWikiConverter.findParentNode.
 */
package com.oblavel.codebeamer.text.html;

import com.google.common.base.Predicate;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.TagNode;

public class PluginSourceHandler extends AbstractHTMLTag implements ITagHandlerChain {
	public static final String PLUGIN_SOURCE_CSS_CLASS = "pluginSource";
	public static final String WIKI_ERROR_CSS_CLASS = "wiki-error";

	private static final String INSIDE_PLUGIN_SOURCE = "INSIDE_PLUGIN_SOURCE";

	@Override
	public boolean accepts(AbstractHTMLToWiki html2WikiConverter, TagNode node) {
		boolean accepts = TagUtils.hasCSSClass(node, PLUGIN_SOURCE_CSS_CLASS, WIKI_ERROR_CSS_CLASS);
		return accepts;
	}

	@Override
	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		// Must run before super.content, so that child handlers calling isInsidePluginSource
		// already see this node as marked.
		setInsidePluginSource(node, true);
		node.getAttributes().remove("clazz");
		// Line breaks inside the block become plain newlines.
		BrTag.setBrInsideNode(node, "\n");

		resultBuffer.append(LinesEscaper.NOESCAPE_START);
		super.content(html2WikiConverter, node, resultBuffer, showWithoutTag);
		resultBuffer.append(LinesEscaper.NOESCAPE_END);
	}

	public static void setInsidePluginSource(TagNode node, boolean set) {
		node.addObjectAttribute(INSIDE_PLUGIN_SOURCE, set);
	}

	private static Predicate<BaseToken> isInsidePluginSource =
			new HasObjectAttribute(INSIDE_PLUGIN_SOURCE, Boolean.TRUE);

	/**
	 * Checks whether one of the parent nodes is marked as plugin source.
	 */
	public static boolean isInsidePluginSource() {
		// Returns null when no ancestor carries the attribute with value TRUE, giving false.
		BaseToken node = HtmlToWikiConverter.findParentNode(isInsidePluginSource);
		boolean inside = node != null;
		return inside;
	}
}
