/*
 * Writes a wiki line break for each br tag, both on open and on emptyContent. The nearest ancestor
 * that holds a replacement set through setBrInsideNode overrides the default, which is two
 * backslashes and a newline.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

/**
 * Converts the HTML br tag to a wiki line break
 *
 */
public class BrTag extends AbstractHTMLTag {

	/**
	 * The Java literal yields two backslash characters.
	 */
	public static final String NL = "\\\\";
	private static final String REPLACEMENT = NL + "\n";
	private String replacement;

	private static final String BR_REPLACEMENT_ATTR = "BR_REPLACEMENT";

	public BrTag() {
		this(REPLACEMENT);
	}

	private BrTag(String replacement) {
		this.replacement = replacement;
	}
	
	public static void setBrInsideNode(TagNode node, String replacement) {
		node.addObjectAttribute(BR_REPLACEMENT_ATTR, replacement);
	}
	
	private static String findBrReplacement(TagNode node) {
		// The search starts at the node itself, then goes up through its parents. The first stored
		// replacement wins, and null means none was found.
		while (node != null) {
			if (node.getObjectAttributes() != null) {
				String replacement = (String) node.getObjectAttributes().get(BR_REPLACEMENT_ATTR);
				if (replacement != null) {
					return replacement;
				}
			}
			node = node.getParent();			
		}
		return null;		
	}

	private void add(TagNode node, StringBuilder resultBuffer) {
		String br = findBrReplacement(node);
		if (br != null) {
			resultBuffer.append(br);
			return;
		} else {
			resultBuffer.append(replacement);
		}
	}

	@Override
	public void open(TagNode node, StringBuilder resultBuffer) {
		add(node, resultBuffer);
	}

	@Override
	public void emptyContent(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		add(node, resultBuffer);
	}
}
