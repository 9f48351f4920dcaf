/*
 * Renders cite elements as wiki italics, wrapping the content in two apostrophes on each side. A
 * handler chain uses this class only for nodes without a style attribute; styled cite nodes fall
 * through to the chain's default handler.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.ConvertEmptyHTMLTag;
import info.bliki.htmlcleaner.TagNode;

import org.apache.commons.lang3.StringUtils;

/**
 * A &lt;cite&gt; tag handler for CITE tags without inline style.
 */
public class CiteHandler extends ConvertEmptyHTMLTag implements ITagHandlerChain {

	public boolean accepts(AbstractHTMLToWiki html2WikiConverter, TagNode node) {
		// isEmpty is true both for a missing (null) and an empty style value.
		return StringUtils.isEmpty(node.getAttributes().get("style"));
	}

	public void open(TagNode node, StringBuilder resultBuffer) {
		resultBuffer.append("''");
	}

	public void close(TagNode node, StringBuilder resultBuffer) {
		resultBuffer.append("''");
	}

	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		// do not handle style attribute
		node.getAttributes().remove("style");
		super.content(html2WikiConverter, node, resultBuffer, showWithoutTag);
	}

}
