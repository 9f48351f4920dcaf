package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.OpenCloseTag;

/**
 * Default implementation for all unsupported tags.
 * The content of the tag within the html is yielded out.
 */
public class DefaultTag extends OpenCloseTag {
	public DefaultTag() {
		// Empty open and close markers mean only the tag's content is written out.
		super("", "");
	}

}
