package com.calsanix.jspwiki.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

import com.calsanix.jspwiki.CodeBeamerUtils;
import com.calsanix.jspwiki.ObjectTransmutator;
import com.calsanix.jspwiki.StringTransmutator;
import com.calsanix.jspwiki.TextUtil;
import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;

/**
 * Parses wiki markup into a {@link WikiDocument} (XHTML elements):
 * <ul>
 * <li>headings <code>!!!</code> or <code>!1</code> (h2), <code>!!</code> or <code>!2</code> (h3), <code>!</code> or <code>!3</code> and deeper (h4) at line start; <code>----</code> rule</li>
 * <li><code>__bold__</code>, <code>''italic''</code>, <code>{{monospace}}</code>, <code>\\</code> line break, <code>~</code> escape</li>
 * <li>lists <code>*</code> and <code>#</code> (nested by repeating), tables <code>|| heading | cell</code></li>
 * <li><code>{{{</code> preformatted <code>}}}</code>, <code>%%class</code> or <code>%%(style)</code> blocks ended by <code>/%</code> or <code>%%</code></li>
 * <li>links <code>[page]</code>, <code>[text|link]</code>, <code>[#anchor]</code>, external, interwiki
 * <code>[TYPE:id]</code>, images <code>[!image!]</code>, plugins <code>[{Name param='value'}]</code>,
 * page variables <code>[{SET name='value'}]</code></li>
 * <li>lines starting with <code>//</code> are comment lines</li>
 * </ul>
 * Empty lines separate paragraphs. Text nodes hold HTML-escaped text.
 */
public class JSPWikiMarkupParser extends MarkupParser {

	/** Link types of {@link #createLink(int, String, String, String, String)}. */
	public static final int READ = 0;
	public static final int EDIT = 1;
	public static final int EMPTY = 2;
	public static final int LOCAL = 3;
	public static final int LOCALREF = 4;
	public static final int IMAGE = 5;
	public static final int EXTERNAL = 6;
	public static final int INTERWIKI = 7;
	public static final int IMAGELINK = 8;
	public static final int IMAGEWIKILINK = 9;
	public static final int ATTACHMENT = 10;
	/** An image given as <code>!image!</code>. */
	public static final int IMAGEREF = 1000;

	public static final String PROP_CAMELCASELINKS = "jspwiki.translatorReader.camelCaseLinks";
	public static final String PROP_PLAINURIS = "jspwiki.translatorReader.plainUris";
	public static final String PROP_INLINEIMAGEPTRN = "jspwiki.translatorReader.inlinePattern";

	private static final Pattern EXTERNAL_LINK = Pattern.compile("^(?:https?|ftp|mailto|news|file|webdav|irc|nntp):.*", Pattern.DOTALL);
	private static final Pattern INTERWIKI_LINK = Pattern.compile("^\\s*([A-Za-z][\\w]*)\\s*:\\s*(.*)$", Pattern.DOTALL);
	private static final Pattern PLAIN_URI = Pattern.compile("(?:https?|ftp|mailto):[^\\s<>\"'\\]\\[|]+[^\\s<>\"'\\]\\[|.,;:!?)]");
	private static final Pattern CAMEL_CASE = Pattern.compile("\\b[A-Z][a-z0-9]+[A-Z][A-Za-z0-9]*\\b");

	private Element m_currentElement;
	private final StringBuilder m_plainTextBuf = new StringBuilder();
	private boolean m_newLine = true;
	private boolean m_isPre;
	private String m_headingTag;
	private boolean m_isBold;
	private boolean m_isItalic;
	private boolean m_isTypedText;
	private boolean m_isPreInline;
	private boolean m_isTableRow;
	private boolean m_isTable;
	private String m_listStack = "";
	private int m_styleDepth;

	private boolean m_camelCaseLinks;
	private boolean m_plainUris;
	private final List<Pattern> m_inlineImagePatterns = new ArrayList<Pattern>();

	public JSPWikiMarkupParser(WikiContext context, Reader in) {
		super(context, in);
		if (m_engine != null) {
			m_camelCaseLinks = "true".equals(m_engine.getWikiProperties().getProperty(PROP_CAMELCASELINKS));
			m_plainUris = "true".equals(m_engine.getWikiProperties().getProperty(PROP_PLAINURIS));
			for (String key : m_engine.getWikiProperties().stringPropertyNames()) {
				if (key.startsWith(PROP_INLINEIMAGEPTRN)) {
					m_inlineImagePatterns.add(globToPattern(m_engine.getWikiProperties().getProperty(key)));
				}
			}
		}
	}

	private static Pattern globToPattern(String glob) {
		StringBuilder regex = new StringBuilder();
		for (char ch : glob.trim().toCharArray()) {
			if (ch == '*') {
				regex.append(".*");
			} else if (ch == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * @return a parser of the same context with no input
	 */
	protected JSPWikiMarkupParser createCleanTranslator() {
		return new JSPWikiMarkupParser(m_context, null);
	}

	// ------------------------------------------------------------------ input

	private int nextChar() throws IOException {
		return m_in != null ? m_in.read() : -1;
	}

	private void pushBack(int ch) throws IOException {
		if (ch != -1) {
			m_in.unread(ch);
		}
	}

	private void pushBack(String s) throws IOException {
		for (int i = s.length() - 1; i >= 0; i--) {
			m_in.unread(s.charAt(i));
		}
	}

	/** Reads the rest of the line (without the line end) and pushes it back. */
	private String peekAheadLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int ch;
		while ((ch = nextChar()) != -1 && ch != '\n') {
			line.append((char) ch);
		}
		pushBack(ch);
		pushBack(line.toString());
		return line.toString();
	}

	/** Reads characters as long as they equal ch; returns how many. */
	private int countChars(char c) throws IOException {
		int count = 0;
		int ch;
		while ((ch = nextChar()) == c) {
			count++;
		}
		pushBack(ch);
		return count;
	}

	// ------------------------------------------------------------------ element stack

	public Element pushElement(Element e) {
		flushPlainText();
		m_currentElement.addContent(e);
		m_currentElement = e;
		return e;
	}

	/**
	 * Closes the innermost open element with the given name and everything opened inside it.
	 *
	 * @return the element now current, or null if no such element was open
	 */
	public Element popElement(String s) {
		flushPlainText();
		Element e = m_currentElement;
		while (e != null && !(e.getName().equals(s) && e != m_root)) {
			e = e.getParentElement();
		}
		if (e == null || e.getParentElement() == null) {
			return null;
		}
		m_currentElement = e.getParentElement();
		return m_currentElement;
	}

	private Element m_root;

	private void addElement(Content c) {
		flushPlainText();
		m_currentElement.addContent(c);
	}

	/** Adds the text gathered so far to the current element. */
	private void flushPlainText() {
		if (m_plainTextBuf.length() == 0 || m_currentElement == null) {
			return;
		}
		String text = m_plainTextBuf.toString();
		m_plainTextBuf.setLength(0);
		if (m_isPre) {
			m_currentElement.addContent(escapeHTMLEntities(text));
			return;
		}
		Pattern linkPattern = m_plainUris ? PLAIN_URI : (m_camelCaseLinks ? CAMEL_CASE : null);
		Matcher m = linkPattern != null ? linkPattern.matcher(text) : null;
		int start = 0;
		while (m != null && m.find()) {
			addPlainText(text.substring(start, m.start()));
			String link = m.group();
			Element el = linkPattern == PLAIN_URI ? createLink(EXTERNAL, null, callMutatorChain(m_externalLinkMutatorChain, link), link, null) : makeCamelCaseLink(link);
			if (el != null) {
				m_currentElement.addContent(el);
			}
			start = m.end();
		}
		addPlainText(text.substring(start));
	}

	private void addPlainText(String text) {
		if (text.length() > 0) {
			m_currentElement.addContent(escapeHTMLEntities(handlePlainText(text)));
		}
	}

	/**
	 * Hook for the plain text of the markup before it is added to the document.
	 */
	protected String handlePlainText(String string) {
		return string;
	}

	// ------------------------------------------------------------------ block level

	/** Closes the open inline formatting, lists, tables and paragraphs. */
	private void startBlockLevel() {
		flushPlainText();
		closeInline();
		m_isTable = m_isTableRow = false;
		m_listStack = "";
		m_headingTag = null;
		// an open %% block stays open over paragraph breaks
		Element block = m_root;
		int depth = 0;
		for (Element e = m_currentElement; e != null && e != m_root; e = e.getParentElement()) {
			if (e.getName().equals("div")) {
				if (depth == 0) {
					block = e;
				}
				depth++;
			}
		}
		m_styleDepth = depth;
		m_currentElement = block;
	}

	private void closeInline() {
		if (m_isBold) {
			popElement("b");
			m_isBold = false;
		}
		if (m_isItalic) {
			popElement("i");
			m_isItalic = false;
		}
		if (m_isTypedText) {
			popElement("tt");
			m_isTypedText = false;
		}
		if (m_isPreInline) {
			popElement("span");
			m_isPreInline = false;
		}
	}

	@Override
	public WikiDocument parse() throws IOException {
		WikiDocument doc = new WikiDocument(m_context.getPage());
		doc.setContext(m_context);
		m_root = new Element("domroot");
		doc.setRootElement(m_root);
		m_currentElement = m_root;
		fillBuffer();
		startBlockLevel();
		paragraphify(m_root);
		return doc;
	}

	private static boolean isBlockElement(Content c) {
		if (c instanceof PluginContent) {
			return true;
		}
		if (!(c instanceof Element)) {
			return false;
		}
		String name = ((Element) c).getName();
		return name.matches("h[1-6]|p|ul|ol|table|pre|hr|div|dl");
	}

	/**
	 * Puts the text and inline elements directly under the root into paragraphs, and drops
	 * empty paragraphs.
	 */
	@SuppressWarnings("unchecked")
	private void paragraphify(Element root) {
		List<Content> contents = new ArrayList<Content>(root.getContent());
		root.removeContent();
		Element para = null;
		for (Content c : contents) {
			if (c instanceof Element && ((Element) c).getName().equals("p") && ((Element) c).getContentSize() == 0) {
				para = null;
				continue;
			}
			if (isBlockElement(c)) {
				para = null;
				root.addContent(c);
			} else {
				if (para == null) {
					if (c instanceof Text && ((Text) c).getText().trim().length() == 0) {
						continue;
					}
					para = new Element("p");
					root.addContent(para);
				}
				para.addContent(c);
			}
		}
	}

	// ------------------------------------------------------------------ main loop

	private void fillBuffer() throws IOException {
		int ch;
		while ((ch = nextChar()) != -1) {
			if (ch == '\r') {
				continue;
			}
			if (m_isPre) {
				if (ch == '}' && tryString("}}")) {
					flushPlainText();
					m_isPre = false;
					popElement("pre");
				} else {
					m_plainTextBuf.append((char) ch);
				}
				continue;
			}
			if (m_newLine) {
				m_newLine = false;
				if (handleLineStart(ch)) {
					continue;
				}
			}
			switch (ch) {
			case '\n':
				handleNewLine();
				break;
			case '\\':
				handleBackslash();
				break;
			case '_':
				handleToggle('_', "b");
				break;
			case '\'':
				handleToggle('\'', "i");
				break;
			case '{':
				handleOpenbrace();
				break;
			case '}':
				handleClosebrace();
				break;
			case '~':
				handleTilde();
				break;
			case '[':
				handleOpenbracket();
				break;
			case '|':
				if (m_isTable) {
					handleTableCell();
				} else {
					m_plainTextBuf.append('|');
				}
				break;
			case '%':
				handleDiv();
				break;
			case '/':
				if (m_styleDepth > 0 && tryString("%")) {
					closeStyle();
				} else {
					m_plainTextBuf.append('/');
				}
				break;
			default:
				m_plainTextBuf.append((char) ch);
			}
		}
	}

	/** Reads s if the input goes on with it; else leaves the input as it was. */
	private boolean tryString(String s) throws IOException {
		StringBuilder read = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			int ch = nextChar();
			if (ch != s.charAt(i)) {
				pushBack(ch);
				pushBack(read.toString());
				return false;
			}
			read.append((char) ch);
		}
		return true;
	}

	/**
	 * Handles the first character of a line.
	 *
	 * @return true if the character was consumed
	 */
	private boolean handleLineStart(int ch) throws IOException {
		if (m_listStack.length() > 0 && ch != '*' && ch != '#') {
			closeLists();
		}
		if (m_isTable && ch != '|') {
			flushPlainText();
			m_isTable = false;
			m_currentElement = m_root;
		}
		switch (ch) {
		case '!':
			handleHeading();
			return true;
		case '*':
		case '#':
			handleList((char) ch);
			return true;
		case '|':
			handleTableRow();
			return true;
		case '-':
			if (tryString("---")) {
				countChars('-');
				startBlockLevel();
				addElement(new Element("hr"));
				return true;
			}
			return false;
		case '{':
			if (tryString("{{")) {
				startBlockLevel();
				pushElement(new Element("pre"));
				m_isPre = true;
				// a line end right after the start mark is not part of the text
				int next = nextChar();
				if (next != '\n') {
					pushBack(next);
				}
				return true;
			}
			return false;
		case '/':
			if (tryString("/")) {
				String line = peekAheadLine();
				consume(line.length());
				Element comment = handleCommentLine("//" + line);
				if (comment != null) {
					startBlockLevel();
					addElement(comment);
				}
				int next = nextChar();
				if (next != '\n') {
					pushBack(next);
				}
				m_newLine = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private void consume(int count) throws IOException {
		for (int i = 0; i < count; i++) {
			nextChar();
		}
	}

	/**
	 * Hook for a comment line (a line starting with "//").
	 *
	 * @return the element to show for it, or null to leave the line out
	 */
	protected Element handleCommentLine(String line) {
		return null;
	}

	private void handleNewLine() throws IOException {
		flushPlainText();
		if (m_headingTag != null) {
			closeInline();
			popElement(m_headingTag);
			m_headingTag = null;
			m_newLine = true;
			return;
		}
		if (m_isTableRow) {
			closeInline();
			popElement("tr");
			m_isTableRow = false;
			m_newLine = true;
			return;
		}
		int next = nextChar();
		pushBack(next);
		if (next == '\n' || next == '\r' || next == -1) {
			// an empty line ends the paragraph
			if (next != -1) {
				nextChar();
				startBlockLevel();
				pushElement(new Element("p"));
			}
		} else {
			m_plainTextBuf.append('\n');
		}
		m_newLine = true;
	}

	private void handleBackslash() throws IOException {
		if (tryString("\\")) {
			if (tryString("\\")) {
				addElement(new Element("br").setAttribute("clear", "all"));
			} else {
				addElement(new Element("br"));
			}
		} else {
			m_plainTextBuf.append('\\');
		}
	}

	private void handleToggle(char c, String tag) throws IOException {
		if (!tryString(String.valueOf(c))) {
			m_plainTextBuf.append(c);
			return;
		}
		boolean open = tag.equals("b") ? m_isBold : m_isItalic;
		if (open) {
			popElement(tag);
		} else {
			pushElement(new Element(tag));
		}
		if (tag.equals("b")) {
			m_isBold = !open;
		} else {
			m_isItalic = !open;
		}
	}

	private void handleOpenbrace() throws IOException {
		if (tryString("{{")) {
			pushElement(new Element("span").setAttribute("style", "font-family:monospace; white-space:pre;"));
			m_isPreInline = true;
		} else if (tryString("{")) {
			pushElement(new Element("tt"));
			m_isTypedText = true;
		} else {
			m_plainTextBuf.append('{');
		}
	}

	private void handleClosebrace() throws IOException {
		if (m_isPreInline && tryString("}}")) {
			popElement("span");
			m_isPreInline = false;
		} else if (m_isTypedText && tryString("}")) {
			popElement("tt");
			m_isTypedText = false;
		} else {
			m_plainTextBuf.append('}');
		}
	}

	private void handleTilde() throws IOException {
		int ch = nextChar();
		if (ch != -1 && "|~\\*#-!{}'_[%/".indexOf(ch) != -1) {
			m_plainTextBuf.append((char) ch);
		} else {
			m_plainTextBuf.append('~');
			pushBack(ch);
		}
	}

	private void handleHeading() throws IOException {
		int level = 1 + countChars('!');
		if (level > 3) {
			level = 3;
		}
		// "!<digit> ", as the Word and HTML importers write a heading: !1 is the top level (h1. in Jira), !2 the next
		int digit = nextChar();
		int next = nextChar();
		pushBack(next);
		if (level == 1 && digit >= '1' && digit <= '9' && Character.isWhitespace(next)) {
			level = Heading.HEADING_LARGE + '1' - digit;
		} else {
			pushBack(digit);
		}
		startBlockLevel();
		String title = peekAheadLine();
		Heading hd = new Heading();
		hd.originalTitle = title;
		Element el = makeHeading(level, cleanHeadingTitle(title), hd);
		callHeadingListenerChain(hd);
		pushElement(el);
		m_headingTag = el.getName();
	}

	/** The text of a heading title, without markup. */
	private static String cleanHeadingTitle(String title) {
		String clean = title.replaceAll("__|''|\\{\\{|\\}\\}", "");
		clean = clean.replaceAll("\\[([^\\]|]*)\\|[^\\]]*\\]", "$1").replaceAll("\\[([^\\]]*)\\]", "$1");
		return clean.trim();
	}

	/**
	 * Makes the element of a heading (h4 for HEADING_SMALL, h3 for HEADING_MEDIUM, h2 for HEADING_LARGE).
	 */
	public Element makeHeading(int level, String title, Heading hd) {
		hd.m_level = level;
		String tag = level == Heading.HEADING_LARGE ? "h2" : (level == Heading.HEADING_MEDIUM ? "h3" : "h4");
		String pageName = m_context.getPage() != null ? m_context.getPage().getName() : null;
		return new Element(tag).setAttribute("id", makeHeadingAnchor(pageName, title, hd));
	}

	/**
	 * Makes the anchor of a heading, "section-" and the encoded title, and fills the title
	 * fields of the heading. A title repeated in the same context gets a number ("-2", "-3"...).
	 * The page name is not part of the anchor.
	 */
	@SuppressWarnings("unchecked")
	public String makeHeadingAnchor(String baseName, String title, Heading hd) {
		hd.m_titleText = title;
		hd.m_titleSection = encodeSectionAnchor(TextUtil.urlEncodeUTF8(cleanLink(title)));
		String anchor = "section-" + hd.m_titleSection;
		Map<String, Integer> previousAnchors = (Map<String, Integer>) m_context.getVariable("previousAnchors");
		if (previousAnchors == null) {
			previousAnchors = new HashMap<String, Integer>();
			m_context.setVariable("previousAnchors", previousAnchors);
		}
		Integer count = previousAnchors.get(anchor);
		previousAnchors.put(anchor, count == null ? 1 : count + 1);
		hd.m_titleAnchor = count == null ? anchor : anchor + "-" + (count + 1);
		return hd.m_titleAnchor;
	}

	/**
	 * Makes an URL encoded section title usable as element id: '%' and '/' become '_'.
	 */
	public static String encodeSectionAnchor(String section) {
		return section.replace('%', '_').replace('/', '_');
	}

	// ------------------------------------------------------------------ lists and tables

	private void closeLists() {
		flushPlainText();
		closeInline();
		m_listStack = "";
		m_currentElement = m_root;
	}

	private void handleList(char first) throws IOException {
		StringBuilder marks = new StringBuilder().append(first);
		int ch;
		while ((ch = nextChar()) == '*' || ch == '#') {
			marks.append((char) ch);
		}
		pushBack(ch);
		String target = marks.toString();
		if (m_listStack.length() == 0) {
			startBlockLevel();
		} else {
			flushPlainText();
			closeInline();
		}
		// the common beginning of the open lists and the new item stays open
		int common = 0;
		while (common < m_listStack.length() && common < target.length() && m_listStack.charAt(common) == target.charAt(common)) {
			common++;
		}
		// from the innermost open item go up to the item of depth "common" (the root for 0)
		Element item = m_currentElement;
		for (int depth = m_listStack.length(); depth > common; depth--) {
			item = item.getParentElement().getParentElement();
		}
		if (common == target.length()) {
			// the next item of an open list
			m_currentElement = item.getParentElement();
			pushElement(new Element("li"));
		} else {
			m_currentElement = item;
			for (int i = common; i < target.length(); i++) {
				pushElement(new Element(target.charAt(i) == '*' ? "ul" : "ol"));
				pushElement(new Element("li"));
			}
		}
		m_listStack = target;
		// skip the blank after the marks
		int next = nextChar();
		if (next != ' ') {
			pushBack(next);
		}
	}

	private void handleTableRow() throws IOException {
		if (!m_isTable) {
			startBlockLevel();
			pushElement(new Element("table").setAttribute("class", "wikitable").setAttribute("border", "1"));
			m_isTable = true;
		} else {
			m_currentElement = findOpen("table");
		}
		pushElement(new Element("tr"));
		m_isTableRow = true;
		handleTableCell();
	}

	private Element findOpen(String name) {
		Element e = m_currentElement;
		while (e != null && !e.getName().equals(name)) {
			e = e.getParentElement();
		}
		return e;
	}

	/** Called after a '|': closes the cell and opens the next ("||" a heading cell). */
	private void handleTableCell() throws IOException {
		flushPlainText();
		closeInline();
		boolean heading = tryString("|");
		String rest = peekAheadLine();
		m_currentElement = findOpen("tr");
		if (rest.trim().length() == 0) {
			// a '|' at the line end closes the row
			return;
		}
		pushElement(new Element(heading ? "th" : "td"));
	}

	// ------------------------------------------------------------------ styles

	private void handleDiv() throws IOException {
		if (!tryString("%")) {
			m_plainTextBuf.append('%');
			return;
		}
		int ch = nextChar();
		String clazz = null;
		String style = null;
		if (ch == '(') {
			StringBuilder sb = new StringBuilder();
			while ((ch = nextChar()) != -1 && ch != ')') {
				sb.append((char) ch);
			}
			style = sb.toString();
		} else if (ch != -1 && Character.isLetter(ch)) {
			StringBuilder sb = new StringBuilder().append((char) ch);
			while ((ch = nextChar()) != -1 && (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_')) {
				sb.append((char) ch);
			}
			pushBack(ch);
			clazz = sb.toString();
		} else {
			// "%%" alone closes a style
			pushBack(ch);
			if (m_styleDepth > 0) {
				closeStyle();
			}
			return;
		}
		style = overrideStyle(clazz, style);
		Element el = new Element(m_currentElement == m_root ? "div" : "span");
		if (clazz != null) {
			el.setAttribute("class", clazz);
		}
		if (style != null) {
			el.setAttribute("style", escapeHTMLEntities(style));
		}
		pushElement(el);
		m_styleDepth++;
	}

	private void closeStyle() {
		flushPlainText();
		Element e = m_currentElement;
		while (e != null && !e.getName().equals("div") && !e.getName().equals("span")) {
			e = e.getParentElement();
		}
		if (e != null && e.getParentElement() != null) {
			m_currentElement = e.getParentElement();
			m_styleDepth--;
		}
	}

	/**
	 * Hook to change the style of a %% block of the given class.
	 */
	protected String overrideStyle(String clazz, String style) {
		return style;
	}

	// ------------------------------------------------------------------ links

	private void handleOpenbracket() throws IOException {
		StringBuilder sb = new StringBuilder();
		int ch = nextChar();
		if (ch == '[') {
			// "[[" is a '['
			m_plainTextBuf.append('[');
			return;
		}
		if (ch == '{') {
			// a plugin call: up to the '}' that closes the brace, then ']'
			int depth = 0;
			do {
				if (ch == '{') {
					depth++;
				} else if (ch == '}') {
					depth--;
				}
				sb.append((char) ch);
				ch = nextChar();
			} while (ch != -1 && !(depth == 0 && ch == ']'));
		} else {
			while (ch != -1 && ch != ']') {
				sb.append((char) ch);
				ch = nextChar();
			}
		}
		if (ch == -1) {
			// not closed: keep it as text
			m_plainTextBuf.append('[').append(sb);
			return;
		}
		Element el = handleHyperlinks(sb.toString());
		if (el != null && el.getParent() == null) {
			addElement(el);
		}
	}

	/**
	 * Handles the text between '[' and ']'.
	 *
	 * @return the element made for it, or null
	 */
	@SuppressWarnings("rawtypes")
	protected Element handleHyperlinks(String link) {
		if (link.startsWith("{")) {
			if (link.matches("(?s)^\\{\\s*SET\\s.*")) {
				return handleMetadata(link);
			}
			try {
				PluginContent pluginContent = PluginContent.parsePluginLine(m_context, link);
				Object result = callMutatorChain((Collection) m_pluginMutatorChain, pluginContent, link);
				addElement(result instanceof Content ? (Content) result : pluginContent);
			} catch (PluginException ex) {
				m_plainTextBuf.append(escapeHTMLEntities("[" + link + "]"));
			}
			return null;
		}

		String text = link;
		String target = link;
		int cut = link.indexOf('|');
		if (cut != -1) {
			text = link.substring(0, cut);
			target = link.substring(cut + 1);
			int attrs = target.indexOf('|');
			if (attrs != -1) {
				target = target.substring(0, attrs);
			}
		}
		String trimmed = target.trim();
		if (trimmed.startsWith("!") && trimmed.endsWith("!") && trimmed.length() > 1) {
			String image = callMutatorChain(m_attachmentLinkMutatorChain, target);
			return createLink(IMAGEREF, null, image, text.equals(link) ? image : text, null);
		}
		if (trimmed.startsWith("#")) {
			return createLink(LOCALREF, null, trimmed.substring(1), text.equals(link) ? trimmed.substring(1) : text, null);
		}
		if (EXTERNAL_LINK.matcher(trimmed).matches() || trimmed.startsWith("/")) {
			String url = callMutatorChain(m_externalLinkMutatorChain, target).trim();
			if (isInlineImage(url)) {
				return makeInlineImage(url, text.equals(link) ? url : text);
			}
			return createLink(EXTERNAL, null, url, text.equals(link) ? url : text, null);
		}
		Matcher interwiki = INTERWIKI_LINK.matcher(trimmed);
		if (interwiki.matches() && m_engine != null && m_engine.getInterWikiURL(interwiki.group(1)) != null) {
			String reference = interwiki.group(2).trim();
			String section = null;
			int hash = reference.indexOf('#');
			if (hash != -1) {
				section = reference.substring(hash + 1);
				reference = reference.substring(0, hash);
			}
			String pattern = m_engine.getInterWikiURL(interwiki.group(1));
			String url = pattern.indexOf("%s") != -1 ? TextUtil.replaceString(pattern, "%s", reference) : pattern + reference;
			url = callMutatorChain(m_externalLinkMutatorChain, url);
			return createLink(INTERWIKI, interwiki.group(1), url, text, section);
		}
		if (trimmed.indexOf('/') != -1) {
			String attachment = callMutatorChain(m_attachmentLinkMutatorChain, target).trim();
			return createLink(ATTACHMENT, null, attachment, text.equals(link) ? attachment : text, null);
		}
		String page = callMutatorChain(m_localLinkMutatorChain, target).trim();
		String section = null;
		int hash = page.indexOf('#');
		if (hash != -1) {
			section = page.substring(hash + 1);
			page = page.substring(0, hash);
		}
		return makeLocalLink(page, text.equals(link) ? page : text, section);
	}

	/**
	 * Makes the link to a wiki page: a read link if the page has an URL, else a link to create it.
	 */
	private Element makeLocalLink(String page, String text, String section) {
		String name = page;
		if (m_context.getPage() != null && m_context.getPage().getAttribute("cbUserId") != null) {
			Object projectId = m_context.getPage().getAttribute("cbProjectId");
			name = CodeBeamerUtils.decoratePageName(Integer.valueOf(m_context.getPage().getAttribute("cbUserId").toString()),
					projectId != null ? Integer.valueOf(projectId.toString()) : null, page);
		}
		String url = m_context.getURL(WikiContext.VIEW, name, null);
		if (url != null && url.length() > 0) {
			return createLink(READ, null, url, text, section);
		}
		return createLink(EDIT, null, m_context.getURL(WikiContext.EDIT, name, null), text, section);
	}

	/**
	 * Makes the link of a CamelCase word.
	 */
	protected Element makeCamelCaseLink(String wikiname) {
		return makeLocalLink(wikiname, wikiname, null);
	}

	private boolean isInlineImage(String url) {
		for (Pattern p : m_inlineImagePatterns) {
			if (p.matcher(url).matches()) {
				return true;
			}
		}
		return false;
	}

	private Element makeInlineImage(String url, String text) {
		Element a = new Element("a");
		addNewContentImage(a, escapeHTMLEntities(url));
		a.addContent(new Element("img").setAttribute("class", "inline").setAttribute("src", escapeHTMLEntities(url)).setAttribute("alt", escapeHTMLEntities(text)));
		return a;
	}

	/**
	 * Makes the link around an inline image open the image itself in a new window.
	 */
	protected void addNewContentImage(Element el, String link) {
		el.setAttribute("href", link);
		el.setAttribute("onclick", "window.open(this.href); return false;");
	}

	/**
	 * Handles <code>{SET name='value'}</code>: sets the page attribute.
	 */
	protected Element handleMetadata(String link) {
		String args = link.replaceFirst("(?s)^\\{\\s*SET\\s", "");
		if (args.endsWith("}")) {
			args = args.substring(0, args.length() - 1);
		}
		int eq = args.indexOf('=');
		if (eq != -1 && m_context.getPage() != null) {
			String name = args.substring(0, eq).trim();
			String value = args.substring(eq + 1).trim();
			if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
				value = value.substring(1, value.length() - 1);
			}
			m_context.getPage().setAttribute(name, value);
		}
		return m_currentElement;
	}

	/**
	 * Makes the element of a link of the given type (READ, EDIT, LOCALREF, EXTERNAL, INTERWIKI,
	 * ATTACHMENT, IMAGEREF).
	 *
	 * @param interwikiLinkType the interwiki type for INTERWIKI links
	 * @param link the URL (for LOCALREF the anchor, for IMAGEREF "!image!")
	 * @param text the text of the link
	 * @param section the anchor to append, or null
	 */
	protected Element createLink(int type, String interwikiLinkType, String link, String text, String section) {
		String href = escapeHTMLEntities(link) + (section != null ? "#" + encodeSectionAnchor(TextUtil.urlEncodeUTF8(cleanLink(section))) : "");
		Element el;
		switch (type) {
		case IMAGEREF: {
			String src = link.trim();
			src = src.substring(1, src.length() - 1).trim();
			return new Element("img").setAttribute("class", "inline").setAttribute("src", escapeHTMLEntities(src)).setAttribute("alt", escapeHTMLEntities(text.equals(link) ? src : text));
		}
		case LOCALREF:
			el = new Element("a").setAttribute("class", "wikipage").setAttribute("href", "#" + escapeHTMLEntities(link));
			break;
		case EDIT:
			el = new Element("a").setAttribute("class", "createpage").setAttribute("title", escapeHTMLEntities("Create '" + text + "'")).setAttribute("href", href);
			break;
		case EXTERNAL:
			el = new Element("a").setAttribute("class", "external").setAttribute("href", href);
			break;
		case INTERWIKI:
			el = new Element("a").setAttribute("class", "interwiki").setAttribute("href", href);
			break;
		case ATTACHMENT:
			el = new Element("a").setAttribute("class", "attachment").setAttribute("href", href);
			break;
		default:
			el = new Element("a").setAttribute("class", "wikipage").setAttribute("href", href);
		}
		el.addContent(escapeHTMLEntities(text));
		return el;
	}

	// ------------------------------------------------------------------ hooks

	/**
	 * Passes the text through the StringTransmutators of the list.
	 */
	@SuppressWarnings("rawtypes")
	protected String callMutatorChain(Collection list, String text) {
		for (Object mutator : list) {
			text = ((StringTransmutator) mutator).mutate(m_context, text);
		}
		return text;
	}

	/**
	 * Passes the source object through the ObjectTransmutators of the list and its text through
	 * the StringTransmutators.
	 *
	 * @return the source object as changed by the ObjectTransmutators
	 */
	@SuppressWarnings("rawtypes")
	protected Object callMutatorChain(Collection list, Object source, String text) {
		for (Object mutator : list) {
			if (mutator instanceof ObjectTransmutator) {
				source = ((ObjectTransmutator) mutator).mutate(m_context, source);
			} else if (mutator instanceof StringTransmutator) {
				text = ((StringTransmutator) mutator).mutate(m_context, text);
			}
		}
		return source;
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Escapes &lt;, &gt;, &quot; and &amp; for HTML; an '&amp;' that starts an entity
	 * (<code>&amp;name;</code> or <code>&amp;#123;</code>) is kept.
	 */
	public static String escapeHTMLEntities(String buf) {
		if (buf == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(buf.length() + 20);
		for (int i = 0; i < buf.length(); i++) {
			char ch = buf.charAt(i);
			if (ch == '<') {
				out.append("&lt;");
			} else if (ch == '>') {
				out.append("&gt;");
			} else if (ch == '"') {
				out.append("&quot;");
			} else if (ch == '&') {
				int j = i + 1;
				if (j < buf.length() && buf.charAt(j) == '#') {
					j++;
				}
				int nameStart = j;
				while (j < buf.length() && Character.isLetterOrDigit(buf.charAt(j))) {
					j++;
				}
				boolean entity = j > nameStart && j < buf.length() && buf.charAt(j) == ';';
				out.append(entity ? "&" : "&amp;");
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
}
