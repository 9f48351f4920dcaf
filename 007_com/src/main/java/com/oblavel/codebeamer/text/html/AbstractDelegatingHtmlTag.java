/*
 * Implements every HTMLTag callback by forwarding it to a tag the subclass picks per node. open
 * and close pass a null converter, so getDelegate must work without one for those calls.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.HTMLTag;
import info.bliki.htmlcleaner.TagNode;

public abstract class AbstractDelegatingHtmlTag implements HTMLTag {

	@Override
	public void close(TagNode node, StringBuilder resultBuffer) {
		getDelegate(null, node).close(node, resultBuffer);
		
	}

	/**
	 * Called once per callback, so the same node may resolve to a different delegate on each call.
	 */
	protected abstract HTMLTag getDelegate(AbstractHTMLToWiki html2WikiConverter, TagNode node);

	@Override
	public void emptyContent(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		getDelegate(html2WikiConverter, node).emptyContent(html2WikiConverter, node, resultBuffer, showWithoutTag);
		
	}

	@Override
	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		getDelegate(html2WikiConverter, node).content(html2WikiConverter, node, resultBuffer, showWithoutTag);		
	}

	@Override
	public void open(TagNode node, StringBuilder resultBuffer) {
		getDelegate(null, node).open(node, resultBuffer);		
	}
}
