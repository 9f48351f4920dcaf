package com.oblavel.codebeamer.text.html;

import com.oblavel.codebeamer.wiki.config.WikiConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

/**
 * <code>HtmlCleaner</code> is responsible for cleaning up HTML markup, so it becomes more
 * digestible for the rendering.
 */
public class HtmlCleaner {

	private static final Logger logger = Logger.getLogger(HtmlCleaner.class);
	public final static String YOUTUBE_URL_PATTERN = "^https?:\\/\\/(?:www\\.)?youtube.com\\/.+";
	private final static String OUTPUT_ENCODING = "UTF-8";
	private final static String BASE_URI = "http://";
	/**
	 * This must be set through setWikiConfig before cleanUp runs, otherwise cleanUp fails on a
	 * null config.
	 */
	private static WikiConfig wikiConfig;
	private static boolean generalIframeSupport = false;
	private String markup;
	private Document doc;
	private String head;
	private String html;
	private String body;
	private String cleaned;
	
	/**
	 * A flag that specifies that we drop head part of the document.
	 * Useful for more aggressive cleanup.
	 * 
	 * @param markup
	 * @param dropHead
	 */
	public HtmlCleaner(String markup, boolean dropHead) {
		super();
		// With null markup, doc stays null and every lazy getter returns null.
		if (markup != null) {
			this.markup = markup;
			this.doc = Jsoup.parse(markup, BASE_URI);
			this.doc.outputSettings().charset(OUTPUT_ENCODING);
			this.doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
			// The head is removed after cleaning, so the cleaned document is the one that gets
			// modified.
			this.doc = cleanUp(this.doc);
			if(dropHead) {
				this.doc.head().remove();
			}
		}
	}
	
	private static String printDocument(Document doc) {
		doc.outputSettings().charset(OUTPUT_ENCODING);
		doc.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
		// no pretty printing, keep the markup as it is
		doc.outputSettings().prettyPrint(false);
		return doc.body().html();
	}
	
	public static Document cleanUp(Document doc) {
		// When cleanup is disabled, the parsed document is returned unchanged, including its
		// iframes.
		if(!wikiConfig.isCleanupHTML()) {
			if(logger.isDebugEnabled()) {
				logger.debug("Clean up of HTML is disabled, keepting it as-is");
			}
			return doc;
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug("Clean up HTML <" + printDocument(doc) + ">");
			}
		}
		
		
		// @formatter:off
		Whitelist whitelist = Whitelist.relaxed()
										.preserveRelativeLinks(true)
										.addTags("iframe")
										.addAttributes(":all", "style", "class", "title")
										.addAttributes("iframe", "width", "height", "src", "frameborder", "allowfullscreen")
										.addProtocols("a", "href", "http", "https")
										.addProtocols("img", "src", "http", "https");
		// @formatter:on

		// jsoup HEAVILY cleans up the HTML
		Cleaner cleaner = new Cleaner(whitelist);
		Document cleanDocument = cleaner.clean(doc);
		if(!generalIframeSupport) {
			Elements iframes = cleanDocument.select("iframe");
			// Only iframes whose src matches the YouTube pattern survive; every other iframe is
			// removed.
			Elements youtubeIframes = cleanDocument.select("iframe[src~="+HtmlCleaner.YOUTUBE_URL_PATTERN+"]");
			iframes.removeAll(youtubeIframes);
			for(Element iframe : iframes) {
				iframe.remove();
			}
		}
		return cleanDocument;
	}
	
	public HtmlCleaner(String markup) {
		this(markup, false);
	}
	
	public String getMarkup() {
		return markup;
	}

	public String getHead() {
		// Each part is computed once and cached; the document is not changed after construction.
		if (this.head == null && this.doc != null) {
			this.head = this.doc.head().html();
		}
		return head;
	}

	public String getHtml() {
		if (this.html == null && this.doc != null) {
			this.html = this.doc.html();
		}
		return html;
	}

	public String getBody() {
		if (this.body == null && this.doc != null) {
			this.body = this.doc.body().html();
		}
		return body;
	}

	public String getCleaned() {
		if (this.cleaned == null && this.doc != null) {
			this.cleaned = printDocument(this.doc);
			if(logger.isDebugEnabled()) {
				logger.debug("Cleaned up HTML is:" + cleaned);
			}
		}
		return cleaned;
	}

	/**
	 * <p>
	 * Drops HTML components that can not work in our HTML editor, like html, head, head/title, body
	 * 
	 * <p>It will drop the <code>HEAD</code> tag and remove the non-whitelisted tags/attributes
	 *
	 * @param markup
	 * @return
	 */
	public static String dropSpecialHtmlTags(String markup) {
		return new HtmlCleaner(markup, true).getCleaned();
	}

	@Override
	public String toString() {
		return "HtmlCleaner[cleaned='" + cleaned + "']";
	}

	/**
	 * Enable general iframe support. By default only YouTube videos are supported.
	 */
	public static void setGeneralIframeSupport(boolean generalIframeSupport) {
		HtmlCleaner.generalIframeSupport = generalIframeSupport;
	}

	public static void setWikiConfig(WikiConfig wikiConfig) {
		// Setting the config also resets the iframe flag, overriding any earlier call to
		// setGeneralIframeSupport.
		setGeneralIframeSupport(wikiConfig.isGeneralIframeSupport());
		HtmlCleaner.wikiConfig = wikiConfig;
	}
	
	/**
	 * Extract plain text (w/o HTML styling) from html
	 *  
	 * @param html
	 * @return
	 */
	public static String htmlToText(String html) {
		return htmlToText(html, false);
	}
	
	/**
	 * Use boolean parameter to decide if applying css style or add line break for <div> tags
	 */
	public static String htmlToText(String html, boolean plainTextOnly) {
		// Null or blank input gives an empty string without parsing.
		if (StringUtils.isBlank(html)) {
			return "";
		}
		Document doc = Jsoup.parse(html);

		return htmlToText(doc.body(), plainTextOnly);
	}
	
	/**
	 * Use boolean parameter to decide if applying css style or add line break for <div> tags
	 */
	public static String htmlToText(Node node, boolean plainTextOnly) {
		HtmlToPlainText htmlToPlainText = new HtmlToPlainText().setPlainTextOnly(plainTextOnly);
		// The node must be an Element, otherwise the cast throws ClassCastException.
		String text = htmlToPlainText.getPlainText((Element) node);
		return text;
	}
	

}
