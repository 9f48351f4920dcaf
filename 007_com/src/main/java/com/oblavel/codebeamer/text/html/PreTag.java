package com.oblavel.codebeamer.text.html;

import com.google.common.base.Predicate;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.ConvertEmptyHTMLTag;
import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.TagNode;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Renders a pre tag as a preformatted wiki block, with its content
 * left unescaped and whitespace preserved.
 */
public class PreTag extends ConvertEmptyHTMLTag {
	private static final Logger logger = Logger.getLogger(PreTag.class);

	private static final String PRESERVE_WHITESPACE = "PRE_PRESERVE_WHITESPACE";

	@Override
	public void open(TagNode node, StringBuilder resultBuffer) {
		// we don't use this method
	}

	private void addOpen(TagNode node, StringBuilder resultBuffer) {
		if (isNestedPre())
			return;
		StringBuilder buf = new StringBuilder();

		String style = node.getAttributes().get("style");
		Map<String, String> styleMap = HTMLParsingUtils.parseCSSStyleToMap(style);
		// A missing style or display value becomes an empty string, so the check simply fails
		// instead of throwing.
		boolean isInlineBlock = StringUtils.defaultString(styleMap.get("display")).indexOf("inline-block") != -1;

		isInlineBlock = isInlineBlock || TagUtils.hasCSSClass(node, "wiki-inline-pre");
		if (!isInlineBlock) {
			// Block pre starts on its own line; inline-block pre continues on the current line.
			LinesEscaper.addNewLineIfMissing(resultBuffer);
		} else {
			logger.info("Inline block");
		}
		// The no-escape marker follows the opening braces so the content inside is not
		// wiki-escaped.
		buf.append("{{{").append(LinesEscaper.NOESCAPE_START);
		resultBuffer.append(buf);
	}

	@Override
	public void close(TagNode node, StringBuilder resultBuffer) {
		// we don't use this method
	}

	private void addClose(StringBuilder resultBuffer) {
		if (isNestedPre())
			return;
		resultBuffer.append(LinesEscaper.NOESCAPE_END).append("}}}");

		// no trailing newline inside a list item
		boolean isInslideList = HtmlToWikiConverter.get().isInsideTag("li") > 0;
		// Outside a list item a newline ends the block; inside one it would break the item.
		if (!isInslideList)
			resultBuffer.append("\n");
	}

	@Override
	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		BrTag.setBrInsideNode(node, "\n");

		// The marker is reset in finally so siblings after this node are not treated as
		// preformatted even if conversion throws.
		setPreserveWhiteSpaces(node, true);
		try {
			StringBuilder mybuf = new StringBuilder();
			// Content goes to a separate buffer first so its edges can be inspected before the
			// markers are written.
			super.content(html2WikiConverter, node, mybuf, showWithoutTag);

			String insidePre = mybuf.toString();

			// keep braces at the edges of the content apart from the {{{ and }}} markers
			if (insidePre.startsWith("{"))
				insidePre = "\n" + insidePre;
			if (insidePre.endsWith("}"))
				insidePre = insidePre + "\n";

			// Opening is deferred until the content is rendered, letting the nesting check see
			// this node's marker.
			addOpen(node, resultBuffer);
			resultBuffer.append(insidePre);
			addClose(resultBuffer);
		} finally {
			setPreserveWhiteSpaces(node, false);
		}
	}

	private static void setPreserveWhiteSpaces(TagNode node, boolean set) {
		node.addObjectAttribute(PRESERVE_WHITESPACE, set);
	}

	private static Predicate<BaseToken> isPreserveWhiteSpace = new HasObjectAttribute(PRESERVE_WHITESPACE, Boolean.TRUE);

	public static boolean isPreserveWhiteSpaces() {
		BaseToken node = HtmlToWikiConverter.findParentNode(isPreserveWhiteSpace);
		boolean preserve = node != null;
		return preserve;
	}

	/**
	 * Checks if we are inside pre block by looking at parent node in DOM
	 * structure, rather then the buffer in which the block is currently
	 * generated.
	 */
	public static boolean isInsidePre() {
		// Same as isPreserveWhiteSpaces: it looks at marked DOM ancestors, not at buffer text.
		return isPreserveWhiteSpaces();
	}

	private boolean isNestedPre() {
		// the current pre node is marked too, so more than one marked parent means nesting
		List<BaseToken> preParents = HtmlToWikiConverter.get().findParentNodes(isPreserveWhiteSpace);
		// A nested pre emits no markers of its own, so its text lands inside the outer block.
		if (preParents.size() > 1)
			return true;

		return false;
	}
}
