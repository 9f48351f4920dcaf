package com.oblavel.codebeamer.text.html;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Extracts the text of an HTML element, keeping the line structure: block elements and line
 * breaks become new lines, list items start with " * ".
 */
public class HtmlToPlainText {

	/**
	 * When true, every &lt;div&gt; starts a new line; otherwise a div styled "display:inline" does not.
	 */
	private boolean plainTextOnly = false;

	/**
	 * Returns this so the setting can be chained before getPlainText.
	 */
	public HtmlToPlainText setPlainTextOnly(boolean plainTextOnly) {
		this.plainTextOnly = plainTextOnly;
		return this;
	}

	/**
	 * head runs before a node's children and tail after them, so a block gets a line break before
	 * and after its text. newLine never doubles a break, so nested blocks give a single one.
	 */
	public String getPlainText(Element element) {
		final StringBuilder accum = new StringBuilder();
		NodeTraversor.traverse(new NodeVisitor() {
			@Override
			public void head(Node node, int depth) {
				String name = node.nodeName();
				if (node instanceof TextNode) {
					append(accum, ((TextNode) node).text());
				} else if (name.equals("li")) {
					newLine(accum);
					accum.append(" * ");
				} else if (isBlock(node)) {
					newLine(accum);
				}
			}

			@Override
			public void tail(Node node, int depth) {
				String name = node.nodeName();
				if (name.equals("br") || isBlock(node)) {
					newLine(accum);
				}
			}
		}, element);
		// The trim drops the break after a last block and any leading blanks, so a list at the
		// very start begins with "* ".
		return StringUtils.trim(accum.toString());
	}

	private boolean isBlock(Node node) {
		String name = node.nodeName();
		if (name.equals("div")) {
			// Whitespace is removed and case ignored before the test, so "Display: Inline"
			// matches, and so does "display:inline-block".
			return plainTextOnly || !StringUtils.deleteWhitespace(node.attr("style")).toLowerCase().contains("display:inline");
		}
		return StringUtils.equalsAny(name, "p", "h1", "h2", "h3", "h4", "h5", "h6", "dt", "dd", "tr", "ul", "ol", "table", "blockquote", "pre");
	}

	private static void newLine(StringBuilder accum) {
		// Never a break at the very start, and never two in a row.
		if (accum.length() > 0 && accum.charAt(accum.length() - 1) != '\n') {
			accum.append('\n');
		}
	}

	private static void append(StringBuilder accum, String text) {
		// no space at the start of a line, nor twice
		if (text.startsWith(" ") && (accum.length() == 0 || StringUtils.endsWithAny(accum, " ", "\n"))) {
			text = text.substring(1);
		}
		accum.append(text);
	}
}
