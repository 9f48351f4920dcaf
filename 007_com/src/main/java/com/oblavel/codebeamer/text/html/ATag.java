/*
 * Converts an HTML anchor element into wiki link markup. content() first looks for an image child
 * and, if there is one, converts only the image. Otherwise it reads the link attributes, flattens
 * the children to one-line plain text, and tries two cases in order: a footnote reference, then a
 * footnote. After that it drops links with empty text and writes a "[text|target]" link. The
 * converter passed in must be an HtmlToWikiConverter, because its plain-text conversion is used.
 */
package com.oblavel.codebeamer.text.html;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.oblavel.codebeamer.utils.Common;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.TagNode;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class ATag extends AbstractHTMLTag {

	private static final Logger logger = Logger.getLogger(ATag.class);

	private static final String openStr = "[";
	private static final String closeStr = "]";

	// remove links which content is empty,
	// because the WYSIWYG editor shows them as an empty string
	// We log when we drop the link exact which "a" tag our HtmlCleaner parsed
	private static final boolean REMOVE_LINKS_WITH_BLANK = true;

	@Override
	public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		// The cast throws ClassCastException for any other AbstractHTMLToWiki subclass.
		HtmlToWikiConverter converter = (HtmlToWikiConverter)w;

		List<Object> children = node.getChildren();

		BaseToken tok = getFirstContent(children, "img");
		// When an img tag is found, only the image is converted and the anchor's href is not
		// written at all.
		if (tok != null && tok instanceof TagNode) {
			// do not ignore image node under the "a" tag
			w.nodeToWiki(tok, resultBuffer);
		} else {
			Map<String, String> attrs = node.getAttributes();
			
			String hrefStr = HtmlEntitiesToLiterals.replaceLiterals(StringUtils.trimToEmpty(attrs.get("href")));
			// data-wikilink wins over rev, and data-targetdesc wins over alt.
			String wikiLink = HtmlEntitiesToLiterals.replaceLiterals(StringUtils.trimToEmpty(StringUtils.defaultString(attrs.get("data-wikilink"), attrs.get("rev"))));
			String descStr = HtmlEntitiesToLiterals.replaceLiterals(StringUtils.trimToEmpty(StringUtils.defaultString(attrs.get("data-targetdesc"), attrs.get("alt"))));

			StringBuilder content = new StringBuilder();
			converter.nodesToPlainText(children, content);
			// Newlines and tabs would break the single-line "[...]" markup, so they become spaces
			// before trimming.
			replaceWhitespaces(content);
			
			String contentStr = StringUtils.trimToEmpty(content.toString());

			// Both footnote forms are checked before the empty-text check, so a footnote whose
			// text is empty is still written, e.g. "[3]".
			if (handleFootNoteRef(attrs, hrefStr, contentStr, resultBuffer)) {
				return;
			}
			if (handleFootNote(attrs, contentStr, resultBuffer)) {
				return;
			}

			if (REMOVE_LINKS_WITH_BLANK) {
				if (contentStr.isEmpty()) {
					logger.info("Removing HTML link because its content is empty therefore it is invisible in the WYSIWYG editor:<"
							+ attrs + ">");
					return;
				}
			}

			// TODO somehow the wikiLink version should have precedence over descStr
            // Because if the text on the page would be changed without modifying the href attribute then 
            // nonsense wiki markup would be generated 
			String orighref = StringUtils.trimToEmpty(attrs.get("orighref"));
			// Compares the raw trimmed href, before entity replacement. If orighref exists and
			// differs from it, the stored wiki link is stale, so the plain href is used instead.
			boolean changedInWysiwyg = StringUtils.isNotBlank(orighref) && !StringUtils.trimToEmpty(attrs.get("href")).equals(orighref);
			
			if (!changedInWysiwyg && !wikiLink.isEmpty()) {
				// Only one leading "[" and one trailing "]" are stripped, so "[Page]" becomes
				// "Page".
				if (wikiLink.startsWith(openStr)) {
					wikiLink = wikiLink.substring(1);
				}
				if (wikiLink.endsWith(closeStr)) {
					wikiLink = wikiLink.substring(0, wikiLink.length()-1);
				}
				
				String anchor = Common.getAnchor(hrefStr);
				// For example, an href anchor "sec" with wikiLink "Page" gives "Page#sec". The
				// anchor is not added again if the wiki link already contains it.
				if (StringUtils.isNotBlank(anchor) && !StringUtils.contains(wikiLink, anchor)) {
					wikiLink = wikiLink + "#" + anchor;
				}
				
				// If the text still equals the stored description, the wiki link alone becomes the
				// text, giving "[Page]". If the text was edited, it stays as the alias, giving
				// "[edited|Page]".
				if (descStr.equals(contentStr)) {
					contentStr = wikiLink;
					hrefStr = "";
				} else {
					hrefStr = wikiLink;
				}
			}
			if (!contentStr.isEmpty()) {
				resultBuffer.append(openStr);
				resultBuffer.append(contentStr);
				// The target is left out when it is empty or equal to the text, so the output is
				// "[Home]" rather than "[Home|Home]".
				if (!hrefStr.isEmpty() && !hrefStr.equals(contentStr)) {
					resultBuffer.append("|" + hrefStr);
				}
				resultBuffer.append(closeStr);
			}
		}
	}

	/**
	 * Handles anchors with class "footnote" and a name. For example, name "fn-3" with text "[3]"
	 * gives "[#3]", and with text "note" gives "[note|#3]".
	 */
	private boolean handleFootNote(Map<String, String> attrs, String contentStr, StringBuilder resultBuffer) {
		if (!hasClass(attrs, "footnote")) {
			return false;
		}
		
		String name = attrs.get("name");
		if (StringUtils.isBlank(name)) {
			return false;
		}

		Pair<String, String> aliasAndFootNoteNum = parseFootNoteWithAlias(name, contentStr, "#");
		String alias = aliasAndFootNoteNum.getLeft();
		String footnote = aliasAndFootNoteNum.getRight();
		
		String wiki = openStr + alias + "#" + footnote + closeStr;

		resultBuffer.append(wiki);
		return true;
	}

	/**
	 * Strips one "[" and one "]" from the text to get the alias. The number is whatever follows
	 * the last "-", or "" when there is no "-". An alias equal to the number, or to prefix plus
	 * the number, is dropped.
	 */
	private Pair<String, String> parseFootNoteWithAlias(String hrefOrName, String contentStr, String prefix) {
		String alias = StringUtils.removeEnd(StringUtils.removeStart(contentStr, "["), "]");
		String footnoteNum = StringUtils.substringAfterLast(hrefOrName, "-");
		if (alias.equals(footnoteNum) || alias.equals(prefix + footnoteNum)) {
			alias = "";
		}
		if (!StringUtils.isBlank(alias)) {
			alias = alias + "|";
		}
		return Pair.of(alias, footnoteNum);
	}

	/**
	 * For class "footnoteref", href "#ref-2" with text "[2]" gives "[2]", and with text "see"
	 * gives "[see|2]".
	 */
	private boolean handleFootNoteRef(Map<String, String> attrs, String hrefStr, String contentStr, StringBuilder resultBuffer) {
		if (!hasClass(attrs, "footnoteref")) {
			return false;
		}
		
		if (StringUtils.isBlank(hrefStr)) {
			return false;
		}

		Pair<String, String> aliasAndFootNoteNum = parseFootNoteWithAlias(hrefStr, contentStr, "");
		String alias = aliasAndFootNoteNum.getLeft();
		String footnote = aliasAndFootNoteNum.getRight();
		
		String wiki = openStr + alias + footnote + closeStr;

		resultBuffer.append(wiki);
		return true;
	}
	
	private static boolean hasClass(Map<String, String> attrs, String cssClass) {
		String classAttr = StringUtils.trimToEmpty(attrs.get("class"));
		if (StringUtils.isBlank(classAttr)) {
			return false;
		}
		// Matching is exact and case-sensitive against each whitespace-separated class name.
		Iterable<String> classes = Splitter.on(CharMatcher.whitespace()).trimResults().split(classAttr);
		for (String clazz : classes) {
			if (cssClass.equals(clazz)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works in place and keeps the length, turning only \n, \r and \t into spaces.
	 */
	private void replaceWhitespaces(StringBuilder content) {
		for(int i=0; i<content.length();i++) {
			char ch = content.charAt(i);
			if (ch == '\n' || ch == '\r' || ch == '\t') {
				content.setCharAt(i, ' ');
			}
		}
	}
}
