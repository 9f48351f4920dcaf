/*
 * Adds to an HTML tag handler a test of whether it handles a given node.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.HTMLTag;
import info.bliki.htmlcleaner.TagNode;

public interface ITagHandlerChain extends HTMLTag {

	boolean accepts(AbstractHTMLToWiki w, TagNode node);
}
