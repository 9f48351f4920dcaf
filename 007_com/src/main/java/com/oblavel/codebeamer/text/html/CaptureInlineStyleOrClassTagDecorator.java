/*
 * Wraps another HTML tag handler and surrounds its wiki output with "%%" blocks built from the
 * node's class and inline style attributes. The delegate's content is rendered first into a
 * separate buffer. The class block is then opened, followed by the style block. The style block is
 * closed before the class block, so the two nest. For div nodes, newlines keep the openers and
 * closers on their own lines. Classes in the ignored set, and styles that the cleaner reduces to
 * nothing, add no markup.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.HTMLTag;
import info.bliki.htmlcleaner.TagNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag capturing css style and class and decorating default handling with it
 */
public class CaptureInlineStyleOrClassTagDecorator extends AbstractDelegatingHtmlTag implements HTMLTag {

	/**
	 * Delegate returned by getDelegate for every node, so it does all rendering of the inner
	 * content.
	 */
	private HTMLTag decorated;

	/**
	 * For anonymous creation, decorate default tag handler
	 */
	public CaptureInlineStyleOrClassTagDecorator() {
		this(new DefaultTag());
	}

	public CaptureInlineStyleOrClassTagDecorator(HTMLTag decorated) {
		this.decorated = decorated;
	}

	@Override
	protected HTMLTag getDelegate(AbstractHTMLToWiki html2WikiConverter, TagNode node) {
		return decorated;
	}

	@Override
	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		// The content is rendered into a separate buffer so the openers can check whether it
		// begins with a blank line before they are written ahead of it.
		StringBuilder subResult = new StringBuilder();
		super.content(html2WikiConverter, node, subResult, showWithoutTag);
		boolean cssClassBlockOpen = handleCSSClass(node, resultBuffer, subResult);
		CSSStyleCleaner.CSSStyleResult cssStyleCleaned = handleCSSStyle(node, resultBuffer, subResult);
		resultBuffer.append(cssStyleCleaned.getWikiPrefix());
		resultBuffer.append(subResult);
		// The postfix and its "%!" are written only for a non-empty cleaned style; the class
		// block, when open, is closed after it so the blocks nest.
		if(!cssStyleCleaned.isEmpty()) {
			resultBuffer.append(cssStyleCleaned.getWikiPostfix());
			closePercentagesBlock(node, resultBuffer);
		}
		if(cssClassBlockOpen) {
			closePercentagesBlock(node, resultBuffer);
		}
	}

	/**
	 * Each opener written by appendStart needs exactly one call here; a div also gets a trailing
	 * newline.
	 */
	private void closePercentagesBlock(TagNode node, StringBuilder resultBuffer) {
		resultBuffer.append("%!");
		if(isDiv(node)) {
			resultBuffer.append("\n");
		}
	}

	/**
	 * Matched against the whole trimmed class attribute, so a value such as "wikitable sortable"
	 * is not ignored and still opens a block.
	 */
	private static Set<String> ignoredCssClasses = new HashSet<>();

	static {
		ignoredCssClasses.add("wikiContent");
		ignoredCssClasses.add("wikitable");
		ignoredCssClasses.add("external");
		ignoredCssClasses.addAll(Arrays.asList(new String[]{"interwikilink"}));
		ignoredCssClasses.add("cbcomment");
		ignoredCssClasses.add("wiki-error");
		ignoredCssClasses.add("wiki-warning");
	}

	/**
	 * A blank or missing style becomes null before cleaning. The opener "%%(style)" is written
	 * only when the cleaned style is non-null. The returned result tells content whether a closer
	 * is needed.
	 */
	private CSSStyleCleaner.CSSStyleResult handleCSSStyle(TagNode node, StringBuilder resultBuffer, StringBuilder subResult) {
		Map<String, String> attributes = node.getAttributes();
		String style = attributes.get("style");
		style = StringUtils.trimToNull(style);
		CSSStyleCleaner.CSSStyleResult cleaned = CSSStyleCleaner.getInstance().cleanupCSSStyle(style, true);
		style = cleaned.getAsCSSStyle();
		if(style != null) {
			appendStart(node, resultBuffer);
			if(style != null) {
				resultBuffer.append("(" + style + ")");
			}
			boolean divTag = isDiv(node);
			if(divTag && !startsWithAnEmptyLine(subResult)) {
				resultBuffer.append("\n");
			}
		}
		return cleaned;
	}

	/**
	 * When the node is the first child of a p element, a newline is written first so the "%%"
	 * block starts on a fresh line.
	 */
	private void appendStart(TagNode node, StringBuilder resultBuffer) {
		TagNode parent = node.getParent();
		if(parent != null && "p".equalsIgnoreCase(parent.getName())) {
			int myIdx = parent.getChildren().indexOf(node);
			if(myIdx == 0) {
				resultBuffer.append("\n");
			}
		}
		resultBuffer.append("%%");
	}

	/**
	 * Returns true only when an opener was written, which obliges the caller to close it once. A
	 * non-div gets a space after the class name, so "note" around "text" reads "%%note text".
	 */
	private boolean handleCSSClass(TagNode node, StringBuilder resultBuffer, StringBuilder subResult) {
		Map<String, String> attributes = node.getAttributes();
		String clazz = attributes.get("class");
		clazz = StringUtils.trimToNull(clazz);
		if(ignoredCssClasses.contains(clazz)) {
			clazz = null;
		}
		if(clazz == null) {
			return false;
		}

		appendStart(node, resultBuffer);
		if(clazz != null) {
			resultBuffer.append(clazz);
		}
		boolean divTag = isDiv(node);
		if(divTag) {
			if(!startsWithAnEmptyLine(subResult)) {
				resultBuffer.append("\n");
			}
		} else {
			if(clazz != null) {
				resultBuffer.append(" ");
			}
		}
		return true;
	}

	private boolean isDiv(TagNode node) {
		// trimToEmpty turns a null tag name into "", which never matches.
		return "div".equalsIgnoreCase(StringUtils.trimToEmpty(node.getName()));
	}

	/**
	 * Returns true if a newline is reached before any non-whitespace character, or if the buffer
	 * is empty or all whitespace. For example, "  \nfoo" gives true and " foo" gives false.
	 */
	private boolean startsWithAnEmptyLine(StringBuilder buf) {
		for(int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);
			if(c == '\n') {
				return true;
			}
			if(!Character.isWhitespace(c)) {
				return false;
			}
		}
		return true;
	}

}
