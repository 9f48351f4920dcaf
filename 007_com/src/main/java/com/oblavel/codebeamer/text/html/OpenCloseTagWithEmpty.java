/*
 * Extends the bliki open/close tag converter so that an element with no child nodes either still
 * emits its opening and closing markup or emits nothing, depending on a per-instance flag.
 * Elements with children go through the inherited conversion unchanged.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.OpenCloseTag;
import info.bliki.htmlcleaner.TagNode;

import java.util.List;

public class OpenCloseTagWithEmpty extends OpenCloseTag {

	public OpenCloseTagWithEmpty(String opener, String closer, boolean convertPlainText,
			boolean formatContent) {
		super(opener, closer, convertPlainText, formatContent);
	}

	public OpenCloseTagWithEmpty(String opener, String closer, boolean convertPlainText) {
		super(opener, closer, convertPlainText);
	}

	public OpenCloseTagWithEmpty(String opener, String closer) {
		super(opener, closer);
	}
	
	/**
	 * Defaults to true, so an empty element is written as a bare opener and closer unless a caller
	 * turns this off.
	 */
	protected boolean keepTagIfEmpty = true;

	public boolean isKeepTagIfEmpty() {
		return keepTagIfEmpty;
	}

	/**
	 * Sets whether the opening and closing markup is still written when the tag contains
	 * no children nodes.
	 * 
	 * @param keepTagIfEmpty
	 */
	public void setKeepTagIfEmpty(boolean keepTagIfEmpty) {
		this.keepTagIfEmpty = keepTagIfEmpty;
	}
	
	@Override
	public void content(AbstractHTMLToWiki w, TagNode node,
			StringBuilder resultBuffer, boolean showWithoutTag) {
		List<Object> children = node.getChildren();
		// Only a node with zero children counts as empty here, and in that case showWithoutTag is
		// not consulted.
		if (children.isEmpty()) {
			if (keepTagIfEmpty) {
				open(node, resultBuffer);
				close(node, resultBuffer);
			}
		}
		else {
			// Non-empty elements, including how showWithoutTag applies to them, are handled
			// entirely by the parent class.
			super.content(w, node, resultBuffer, showWithoutTag);
		}
	}

}
