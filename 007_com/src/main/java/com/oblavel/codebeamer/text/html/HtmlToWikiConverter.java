/*
 * Converts an HTML string into wiki markup. The input loses its carriage returns and is normalised
 * by JTidy, with placeholder characters protecting newlines, tabs and spaces before closing tags.
 * It is then parsed by the bliki HtmlCleaner and walked from the body node. During the walk each
 * token is pushed onto a parent stack while it is converted, so tag handlers on the same thread
 * can reach the converter through a thread-local and ask which tags enclose them. Afterwards
 * escape markers are removed, runs of newlines are capped and "/%" sequences are escaped; the
 * thread-local is cleared when the conversion ends, even on an exception.
 */
package com.oblavel.codebeamer.text.html;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.HTMLTag;
import info.bliki.html.wikipedia.IHTMLToWiki;
import info.bliki.htmlcleaner.BaseToken;
import info.bliki.htmlcleaner.ContentToken;
import info.bliki.htmlcleaner.EndTagToken;
import info.bliki.htmlcleaner.HtmlCleaner;
import info.bliki.htmlcleaner.TagNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.tidy.Tidy;

/**
 * Holds per-conversion state (context and parent stack) in instance fields, so a single instance
 * carries that state for whichever conversion is running on it.
 */
public class HtmlToWikiConverter extends AbstractHTMLToWiki implements IHTMLToWiki {
	private static final Logger logger = Logger.getLogger(HtmlToWikiConverter.class);

	public static final boolean useJtidy = true;

	/**
	 * Supplies the tag-name-to-handler map; the constructor hands one map from it to the
	 * superclass and keeps the supplier itself.
	 */
	protected Supplier<Map<String, HTMLTag>> tagMapFactory;

	/**
	 * Replaced on each convertHtmlToWiki call and not reset afterwards, so it keeps the context of
	 * the last conversion.
	 */
	private ConversionContext conversionContext;

	/**
	 * @return the conversionContext
	 */
	public ConversionContext getConversionContext() {
		return this.conversionContext;
	}

	/**
	 * Lets static helpers such as findParentNode reach the converter running on this thread;
	 * nodeToWiki sets it too, but only convertHtmlToWiki removes it.
	 */
	private static ThreadLocal<HtmlToWikiConverter> currentInstance = new ThreadLocal<HtmlToWikiConverter>();

	/**
	 * Allow HtmlToWiki Handlers to access the Converter instance for the current conversion (thread)
	 * 
	 * @return the converter running on the current thread, or null
	 */
	public static HtmlToWikiConverter get() {
		return currentInstance.get();
	}

	/**
	 * A null input is treated as empty; if parsing throws IOException the warning is logged and
	 * the remaining steps run with wiki still null.
	 */
	public String convertHtmlToWiki(String html, final ConversionContext context) {
		currentInstance.set(this);

		this.conversionContext = context;

		try {

			if (logger.isDebugEnabled()) {
				logger.debug("Converting html: <" + html + ">");
			}

			if (html == null)
				html = "";

			SafeStopWatch sw = new SafeStopWatch();
			sw.start("jtidy & cleanup");

			html = dropWindowsLineEnding(html);
			html = cleanHtmlWithJTidy(html);
			// Removes any carriage returns written by JTidy itself, since the earlier pass only
			// covers the input.
			html = dropWindowsLineEnding(html);

			sw.stop();
			sw.start("conversion");

			String wiki = null;
			HtmlCleaner cleaner = null;

			// Input length is only a starting capacity; the builder grows as needed.
			StringBuilder resultBuffer = new StringBuilder(html.length());

			try {
				// Returning the content unchanged keeps whitespace-only text as the single space
				// the parser produced, so words separated only by tags stay apart.
				cleaner = parseHtml(html, new IEmptyContentHandler() {

					@Override
					public String handleEmptyContent(String emptyContent) {
						return emptyContent;
					}

				});

				TagNode body = cleaner.getBodyNode();

				nodeToWiki(body, resultBuffer);

				wiki = resultBuffer.toString();

			} catch (IOException ex) {
				logger.warn(ex.toString(), ex);
			}

			// Escape markers are stripped before newline capping and slash escaping, so those
			// later steps see the final text.
			wiki = LinesEscaper.removeEscapeMarkers(wiki);

			if (cleanupExcessiveNewLines) {
				wiki = cleanupExcessiveNewLines(wiki);
			}

			wiki = fixSlashEscape(wiki);

			sw.stop();

			if (logger.isDebugEnabled()) {
				logger.debug("Wiki result: <" + wiki + ">");
			}

			logger.info("HtmlToWikiConversion took: " + sw.printTasksGrouped());

			return wiki;

		} finally {
			// Clearing here stops a reused thread from keeping a reference to this converter after
			// the conversion.
			currentInstance.remove();
		}
	}

	/**
	 * Comments, doctype, XML declarations, xmlns attributes and unknown tags are dropped while
	 * deprecated tags are kept; blank text under the body is then passed to the handler.
	 */
	public static HtmlCleaner parseHtml(String html, final IEmptyContentHandler emptyContenthandler) throws IOException {
		HtmlCleaner cleaner = new HtmlCleaner(html);
		cleaner.setOmitComments(true);
		cleaner.setOmitDeprecatedTags(false);
		cleaner.setOmitDoctypeDeclaration(true);
		cleaner.setOmitUnknownTags(true);
		cleaner.setOmitXmlDeclaration(true);
		cleaner.setOmitXmlnsAttributes(true);
		cleaner.clean();
		handleEmptyContent(cleaner.getBodyNode(), emptyContenthandler);
		return cleaner;
	}

	/**
	 * Decides what becomes of whitespace-only text between tags (the parser has made it a single
	 * space): the returned text replaces it, null drops it.
	 */
	public interface IEmptyContentHandler {
		String handleEmptyContent(String emptyContent);
	}

	/**
	 * Recurses into every tag; the ListIterator allows a blank ContentToken to be removed or
	 * replaced in place without disturbing the iteration.
	 */
	private static void handleEmptyContent(TagNode node, IEmptyContentHandler emptyContenthandler) {
		for (ListIterator<Object> it = node.getChildren().listIterator(); it.hasNext();) {
			Object child = it.next();
			if (child instanceof TagNode) {
				handleEmptyContent((TagNode) child, emptyContenthandler);
			} else if (child instanceof ContentToken && StringUtils.isBlank(((ContentToken) child).getContent())) {
				String content = emptyContenthandler.handleEmptyContent(((ContentToken) child).getContent());
				if (content == null) {
					it.remove();
				} else {
					it.set(new ContentToken(content));
				}
			}
		}
	}

	/**
	 * Fix this mess
	 * 
	 * {{
	 * 
	 * See (((http
	 * ://images.example/folder/anotherfolder/yetanotherfolder/someimage.png/
	 * %!w="200"%)))too {{
	 * 
	 * Looks like the practical workaround ot it to escape the whole URL and not
	 * only the {{/%!w="200"%}} part. For example: {{
	 * (((http://images.example/
	 * folder/anotherfolder/yetanotherfolder/someimage.png/~ %!w="200"%))) }}}
	 * This is what we will do :)
	 * 
	 */
	private static Pattern FIX_SLASH_ESCAPE = Pattern.compile(Pattern.quote("/%") + "[%!]");

	/**
	 * Rewrites each "/%" followed by "%" or "!" as "/~ %!", e.g. "img.png/%!w=200" becomes
	 * "img.png/~ %!w=200".
	 */
	public static String fixSlashEscape(String wiki) {
		if (wiki == null || wiki.isEmpty()) {
			return wiki;
		}

		Matcher m = FIX_SLASH_ESCAPE.matcher(wiki);
		// The extra 100 characters leave room for the inserted "~ " pairs before the buffer has to
		// grow.
		StringBuffer sb = new StringBuffer(wiki.length() + 100);

		while (m.find()) {
			m.appendReplacement(sb, "/~ %!");
		}

		m.appendTail(sb);

		return sb.toString();
	}

	/**
	 * When true (the default), convertHtmlToWiki caps newline runs via cleanupExcessiveNewLines.
	 */
	protected boolean cleanupExcessiveNewLines = true;

	public boolean isCleanupExcessiveNewLines() {
		return this.cleanupExcessiveNewLines;
	}

	public void setCleanupExcessiveNewLines(boolean cleanupExcessiveNewLines) {
		this.cleanupExcessiveNewLines = cleanupExcessiveNewLines;
	}

	/**
	 * <p>
	 * Due to an occasional weirdness in bliki it produces several excessive
	 * linebreaks, for example if you have multiple divs then between each div
	 * there will be at least 2 linebreaks.
	 * </p>
	 * <p>
	 * This function makes sure that there are no more than 3 linebreaks in the
	 * resulting wiki markup.
	 * </p>
	 * 
	 * @param wiki
	 *            The Wiki markup to clean.
	 * @return The excess newlines are removed.
	 */
	public static String cleanupExcessiveNewLines(String wiki) {
		if (StringUtils.isEmpty(wiki)) {
			return wiki;
		}

		// Four or more consecutive newlines collapse to exactly three: six become three, while
		// three are left alone.
		wiki = wiki.replaceAll("\n{4,}", "\n\n\n");

		return wiki;
	}

	/**
	 * Removes every carriage return, including lone ones, not just those in CRLF pairs.
	 */
	private String dropWindowsLineEnding(String html) {
		return html.replaceAll("\r", "");
	}

	/**
	 * Increments base until it finds a character absent from txt; e.g. if txt holds base and
	 * base+1 but not base+2, it returns base+2.
	 */
	public static char findNextUnusedChar(String txt, char base) {
		while (txt.indexOf(base) != -1) {
			base++;
		}

		return base;
	}

	public String cleanHtmlWithJTidy(String html) {
		final boolean NEW_LINES_WORKAROUND = true; // Seems that JTidy modifies
													// \n to \n\r ...

		final char NEW_LINE_REPLACEMENT_UNUSED_CHAR = findNextUnusedChar(html, '\u7f50');
		// Each search starts one above the previous result, so the three placeholders are distinct
		// and none occurs in the input.
		final char TAB_REPLACEMENT_CHAR = findNextUnusedChar(html, (char) (NEW_LINE_REPLACEMENT_UNUSED_CHAR + 1));
		final char HACK_LOST_SPACES = findNextUnusedChar(html, (char) (TAB_REPLACEMENT_CHAR + 1));

		String tidyHTML = html;

		if (NEW_LINES_WORKAROUND) {
			tidyHTML = tidyHTML.replace("\r", "");

			// Newlines and tabs become placeholders so JTidy cannot reflow or rewrite them; the
			// real characters are restored after tidying.
			tidyHTML = tidyHTML.replace('\n', NEW_LINE_REPLACEMENT_UNUSED_CHAR);

			tidyHTML = tidyHTML.replace('\t', TAB_REPLACEMENT_CHAR);
			// A placeholder after a space that precedes a closing tag stops JTidy trimming that
			// space: "a </b>" becomes "a X</b>" and X is removed afterwards.
			tidyHTML = tidyHTML.replace(" </", " " + HACK_LOST_SPACES + "</");

		}

		final boolean DROP_EMPTY_PARAGRAPHS = false;
		// Keeps empty paragraphs and elements, adds no line break before br, turns off all
		// indentation and asks for LF line endings.
		JTidyCleaner jtidy = new JTidyCleaner() {
			@Override
			protected void initJTidy(Tidy tidy) {
				super.initJTidy(tidy);

				tidy.setDropEmptyParas(DROP_EMPTY_PARAGRAPHS);
				tidy.setTrimEmptyElements(false);

				tidy.setBreakBeforeBR(false); // no new line before <br />

				tidy.setIndentAttributes(false);
				tidy.setSmartIndent(false);
				tidy.setIndentContent(false);
				tidy.setSpaces(0);

				Properties props = new Properties();
				props.setProperty("newline", "lf");

				tidy.getConfiguration().addProps(props);
			}
		};

		tidyHTML = jtidy.tidyHtmlToXhtml(tidyHTML);

		if (NEW_LINES_WORKAROUND) {
			// Every remaining newline was written by JTidy, because input newlines were
			// placeholders; removing them before restoring leaves only the original line breaks.
			tidyHTML = tidyHTML.replace("\n", ""); // Reverse replace of \n to
													// \r\n

			String changed = tidyHTML.replace(NEW_LINE_REPLACEMENT_UNUSED_CHAR, '\n');

			changed = changed.replace(TAB_REPLACEMENT_CHAR, '\t');
			changed = changed.replace("" + HACK_LOST_SPACES, "");

			if (!changed.equals(tidyHTML))
				tidyHTML = changed;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("JTidi-ed html: <" + tidyHTML + ">");
		}

		return tidyHTML;

	}

	/**
	 * Path of tokens from the outermost node to the one being converted; nodeToWiki pushes before
	 * converting and pops in finally.
	 */
	private Stack<BaseToken> parentNodes = new Stack<BaseToken>();

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[parentNodes=" + Objects.toString(parentNodes) + "]";
	}

	public Stack<BaseToken> getParentNodes() {
		return parentNodes;
	}

	/**
	 * Stack iteration runs from the bottom, so the outermost match is returned; the token
	 * currently being converted is also on the stack and can match.
	 */
	private BaseToken _findParentNode(Predicate<BaseToken> predicate) {
		if (predicate == null) {
			return null;
		}

		for (BaseToken node : parentNodes) {
			if (predicate.apply(node)) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Collects every match, outermost first; a null predicate yields an empty list.
	 */
	public List<BaseToken> findParentNodes(Predicate<BaseToken> predicate) {
		List<BaseToken> nodes  = new ArrayList<BaseToken>(10);

		if (predicate == null) {
			return nodes;
		}

		for (BaseToken node : parentNodes) {
			if (predicate.apply(node)) {
				nodes.add(node);
			}
		}

		return nodes;
	}

	/**
	 * Returns a nesting count rather than a flag: 0 when outside, 2 inside two nested tables; the
	 * current node counts if it is that tag.
	 */
	public int isInsideTag(String tagName) {
		List<BaseToken> parents = findParentNodes(isTag(tagName));
		return parents.size();
	}

	/**
	 * Matches tag names case-insensitively; content and other non-TagNode tokens never match.
	 */
	public static Predicate<BaseToken> isTag(final String tagName) {
		return new Predicate<BaseToken>() {
			@Override
			public boolean apply(BaseToken input) {
				if (input instanceof TagNode) {
					return tagName.equalsIgnoreCase(((TagNode) input).getName());
				}

				return false;
			}
		};
	}

	/**
	 * Returns null when no converter is registered on the calling thread.
	 */
	public static BaseToken findParentNode(Predicate<BaseToken> predicate) {
		HtmlToWikiConverter me = get();
		if (me != null) {
			return me._findParentNode(predicate);
		}

		return null;
	}

	@Override
	public void nodeToWiki(BaseToken node, StringBuilder wikiText) {
		// Re-registering here covers handlers reached when nodeToWiki is called directly rather
		// than through convertHtmlToWiki.
		currentInstance.set(this);

		String wikiLink = null;

		// A tag marked to skip its alias emits its stored original link verbatim, and its children
		// are not converted.
		if (shouldSkipAlias(node)) {
			wikiLink = getOriginalWikiLink(node);
		}

		// Pushing before the early return is balanced by the pop in finally, so the stack stays
		// consistent on every path.
		pushParentNode(node);
		try {
			if (wikiLink != null) {
				wikiText.append(wikiLink);
				return;
			}

			if (node instanceof ContentToken) {
				handleContentToken(node, wikiText);
			} else {
				super.nodeToWiki(node, wikiText);
			}
		} finally {
			popParentNode();
		}
	}

	public void pushParentNode(BaseToken node) {
		parentNodes.push(node);
	}

	public void popParentNode() {
		parentNodes.pop();
	}

	/**
	 * Checks whether a "data-skip-alias=true" property is added to the a-TagNode in the wiki HTML expression.
	 * @param node
	 * @return true if the "skip-alias" property is added for this node, otherwise false.
	 */
	private boolean shouldSkipAlias(BaseToken node) {
		if (node instanceof TagNode) {
			TagNode tagNode = (TagNode)node;
			Map<String, String> attributes = tagNode.getAttributes();
			// The value must be exactly "true"; any other case or value is ignored.
			if (attributes.get("data-skip-alias") != null && attributes.get("data-skip-alias").equals("true")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param node the node which should be a doku wiki tag ("{wiki:...}")
	 * @return the wiki link expression if this tag has the "skip-alias" property, otherwise null
	 */
	private String getOriginalWikiLink(BaseToken node) {
		try {
			if (node instanceof TagNode) {
				TagNode tagNode = (TagNode)node;
				List<Object> children = tagNode.getChildren();
				for (Object child: children) {
					if (child instanceof TagNode) {
						TagNode childTagNode = (TagNode) child;
						if (childTagNode.getName() != null && childTagNode.getName().equalsIgnoreCase("a")) {
							Map<String, String> childTagAttributes = childTagNode.getAttributes();
							Map<String, String> nodeAttributes = tagNode.getAttributes();

							// the wiki HTML expression should have a "data-wikilink" property (contains the original wiki link)
							String wikiLink = childTagAttributes.get("data-wikilink");
							if (wikiLink == null) {
								return null;
							}

							String urlAnchor = null;
							if (nodeAttributes.get("data-url-anchor") != null) {
								urlAnchor = nodeAttributes.get("data-url-anchor");
							}

							if (urlAnchor != null) {
								return wikiLink.substring(0, wikiLink.length() - 1) + "#" + urlAnchor + "]";
							} else {
								return wikiLink;
							}
						}
					}
				}
				
				return null;
			} else {
				return null;
			}
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Newlines are dropped unless PreTag asks to keep whitespace; entities are decoded before wiki
	 * escaping, so the decoded characters get escaped too.
	 */
	private void handleContentToken(BaseToken node, StringBuilder wikiText) {
		ContentToken contentToken = (ContentToken) node;
		String content = contentToken.getContent();
		
		if (!PreTag.isPreserveWhiteSpaces()) {
			content = content.replaceAll("\n", "");
		}

		content = HtmlEntitiesToLiterals.replaceLiterals(content);
		content = WikiEscaper.escapeToWiki(content);

		wikiText.append(content);
	}

	static HTMLTag decorateHTMLTagHandler(HTMLTag handler) {
		return handler;
	}

	/**
	 * The supplier is called once here; its map goes to the superclass raw-typed, together with
	 * the noDiv and noFont flags.
	 */
	public HtmlToWikiConverter(Supplier<Map<String, HTMLTag>> tagMapFactory, boolean noDiv, boolean noFont) {
		super((Map) tagMapFactory.get(), noDiv, noFont);

		this.tagMapFactory = tagMapFactory;
	}

	public HtmlToWikiConverter() {
		this(new DefaultTagMapFactory(), false, false);
	}

	@Override
	public void nodesToText(List nodes, StringBuilder resultBuffer) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}

		for (Iterator childrenIt = nodes.iterator(); childrenIt.hasNext();) {
			Object item = childrenIt.next();
			if (item != null) {
				if (item instanceof List) {
					nodesToText((List) item, resultBuffer);
				} else if (item instanceof EndTagToken) {
					EndTagToken node = (EndTagToken) item;

					if (node.getName().equals("br")) {
						// wiki line break
						resultBuffer.append("\\\\\n");
					} else if (node.getName().equals("hr")) {
						resultBuffer.append("\n----\n");

					}
				} else if (item instanceof BaseToken) {
					nodeToWiki((BaseToken) item, resultBuffer);
				}
			}
		}
	}

	@Override
	protected void nodesToPlainText(List nodes, StringBuilder resultBuffer) {
		super.nodesToPlainText(nodes, resultBuffer);
	}

	/**
	 * Delegates unchanged to the superclass, as does the protected overload above.
	 */
	@Override
	public void nodesToPlainText(BaseToken node, StringBuilder plainText) {
		super.nodesToPlainText(node, plainText);
	}

}
