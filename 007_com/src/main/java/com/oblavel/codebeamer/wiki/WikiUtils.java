package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WikiUtils {

	private static final Logger log = Logger.getLogger(WikiUtils.class);

	public static final String WIKI_LINK_COMMENT = "#";
	public static final String WIKI_LINK_SEPARATOR = "|";
	public static final String WIKI_LINK_VERSION_SEPARATOR = "/";
	public static final String WIKI_LINK_START = "[";
	public static final String WIKI_LINK_END = "]";
	public static final String WIKI_LINK_ID_SEPARATOR = ":";

	public static class Link {
		public enum Type {
			ID, LINK
		};

		private Type type;
		private String value;
		private Integer version;

		public Link(Type type, String value, Integer version) {
			this.type = type;
			this.value = value;
			this.version = version;
		}

		public Type getType() {
			return this.type;
		}

		public String getValue() {
			return this.value;
		}

		public Integer getVersion() {
			return this.version;
		}

	}

	/**
	 * @param text must start with either USER: or an interwiki prefix followed by a numeric id
	 */
	public static boolean isWellFormattedInterwikiLink(final String text) {
		// Takes everything after the first colon, then cuts off a version part after "/" and a
		// comment part after "#"; for "ISSUE:1234/5#note" this leaves "1234".
		String idString = StringUtils.trim(StringUtils.substringAfter(text, ":"));
		if (StringUtils.contains(idString, "/")) {
			idString = StringUtils.substringBefore(idString, "/");
		}
		if (StringUtils.contains(idString, "#")) {
			idString = StringUtils.substringBefore(idString, "#");
		}
		// A text starting with "USER" passes with any non-empty id, every other prefix needs a
		// purely numeric id.
		return StringUtils.isNotEmpty(idString) && (StringUtils.startsWith(text, "USER") || StringUtils.isNumeric(idString));
	}

	public static boolean isWikiLink(final String text, HttpServletRequest request, UserDto user, TrackerItemDto item) {
		boolean valid = true;
		try {
			CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, (item != null ? item.getProject() : null), item, user);
			String content = WikiMarkupProcessor.getInstance().transformToHtml(text, "W", false, false, wikiContext, true);

			Document doc = Jsoup.parseBodyFragment(content);
			Element body = doc.body();

			// Jsoup wraps the fragment in html/head/body, and getAllElements on body includes body
			// itself, so one is subtracted.
			int numberOfAllElements = body.getAllElements().size() - 1; // exclude the body element itself
			int numberOfSpans = body.select("span").size();
			int numberOfImages = body.select("img").size();
			Elements anchors = body.select("a");
			int numberOfAnchors = anchors.size();
			// a wiki link renders only to anchors, spans and images
			if (numberOfAllElements != numberOfSpans + numberOfImages + numberOfAnchors) {
				valid = false;
			}

			if (numberOfImages > 2) {
				valid = false;
			}

			// When there are no anchors, first() returns null and attr throws; the catch below
			// turns that into false.
			if (numberOfAnchors > 2) {
				valid = false;
			} else { // the first anchor must have a target
				Element anchor = anchors.first();
				String href = anchor.attr("href");
				if (StringUtils.isEmpty(href)) {
					valid = false;
				}
			}

		} catch (Exception ex) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Transform markup to html, and obtain values from html
	 * 
	 * @param value the markup
	 */
	public static Link obtainUrlOrIdFromMarkup(UserDto user, HttpServletRequest request, TrackerItemDto item, String value) {
		Link link = null;
		if (StringUtils.isEmpty(value)) {
			return link;
		}

		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, (item != null ? item.getProject() : null), item, user);
		String content = WikiMarkupProcessor.getInstance().transformToHtml(value, "W", false, false, wikiContext, true);

		try {
			// A plain valid URL is returned as is, without looking at the rendered HTML.
			if (URLUtils.isValidURL(value, true)) { // possibly the value contains an url, but
													// not markup
				link = new Link(Link.Type.LINK, value, null);
			} else {
				Document doc = Jsoup.parseBodyFragment(content);

				// Only anchors carrying a data-wikilink attribute are treated as links to an
				// entity id; the first one wins.
				Elements anchors = doc.select("a[data-wikilink]");
				if (!anchors.isEmpty()) {
					Element anchor = anchors.first();
					String wikiLink = anchor.attr("data-wikilink");
					if (StringUtils.isNotEmpty(wikiLink)) {
						// May return null when the link has no "[" or ":"; the contains call below
						// then throws and the catch logs a warning.
						String idAndVersion = obtainIdAndVersionFromWikiLink(wikiLink);
						Integer id = null;
						Integer version = null;
						// "1234/5" gives id 1234 and version 5; "1234/" gives only an id and "/5"
						// only a version, which yields no link.
						if (idAndVersion.contains(WIKI_LINK_VERSION_SEPARATOR)) {
							int versionIndex = idAndVersion.indexOf(WIKI_LINK_VERSION_SEPARATOR);
							if (versionIndex > 0) {
								id = Common.tryToCreateInteger(idAndVersion.substring(0, versionIndex));
							}
							if (versionIndex + 1 < idAndVersion.length()) {
								version = Common.tryToCreateInteger(idAndVersion.substring(versionIndex + 1));
							}
						} else {
							id = Common.tryToCreateInteger(idAndVersion);
						}

						// A link of type ID is only produced when the id part parses as an
						// integer.
						if (id != null) {
							link = new Link(Link.Type.ID, String.valueOf(id), version);
						}
					}
				} else {
					// no wiki link, so fall back to an external link written by hand in the markup
					Elements externalAnchors = doc.select("a");
					if (!externalAnchors.isEmpty()) {
						String href = externalAnchors.first().attr("href");
						if (StringUtils.isNotEmpty(href) && URLUtils.isValidURL(href, true)) {
							link = new Link(Link.Type.LINK, href, null);
						}
					}
				}
			}
		} catch (Exception ex) {
			log.warn("Error occurred when tried to obtain url or artifact id from WIKI markup.", ex);
		}

		return link;
	}

	/**
	 * Extracts the text between the first ":" after "[" and the following "]", minus any "#"
	 * comment; "[ISSUE:1234/5#x]" gives "1234/5". Returns null if the pieces are missing.
	 */
	public static String obtainIdAndVersionFromWikiLink(String value) {
		String id = null;

		if (StringUtils.isEmpty(value)) {
			return id;
		}

		int index = value.indexOf(WIKI_LINK_START);
		if (index != -1 && value.length() > index + 1) {
			index = value.indexOf(WIKI_LINK_ID_SEPARATOR, index);
			// Requires at least two characters after the colon, so "[A:]" yields null.
			if (index != -1 && value.length() > index + 2) {
				int start = index + 1;
				int end = value.indexOf(WIKI_LINK_END, start);
				if (end != -1) {
					String wikiLink = value.substring(start, end);

					if (wikiLink.contains(WIKI_LINK_COMMENT)) {
						int commentIndex = wikiLink.indexOf(WIKI_LINK_COMMENT);
						// A "#" at position zero is kept, so "[A:#x]" returns "#x".
						if (commentIndex > 0) {
							wikiLink = wikiLink.substring(0, commentIndex);
						}
					}
					id = wikiLink;
				}
			}
		}

		return id;
	}

	public static Integer objectToGroupType(IdentifiableDto obj) {
		return GroupTypeClassUtils.objectToGroupType(obj);
	}

	/**
	 * Converts WIKI text (used inside <code>"[" ... "]"</code>) to code beamer referenced object type
	 * 
	 * @param interwikiReferenceType
	 *            the WIKI text to be converted
	 * @return the resource type initialized
	 */
	public static int interwikiReferenceTypeToGroupType(String interwikiReferenceType) {
		Integer typeId = InterwikiReferenceTypeDescriptor.getEntityType(interwikiReferenceType);
		// Unknown interwiki types map to 0.
		return (typeId != null ? typeId.intValue() : 0);
	}

	public static org.jdom.Element createDirectDomElement(String text) {
		return new org.jdom.Element("span").setText(text);
	}

	/**
	 * Creates an error element. It contains a simple text element wrapped into &lt;span class="wiki-error"&gt; tag.
	 */
	public static org.jdom.Element createErrorDomElement(String errorText) {
		return new org.jdom.Element("span").setAttribute("class", "wiki-error").setText(errorText);
	}

	/**
	 * Trims the provided WIKI text to <code>null</code> from both sides
	 * 
	 * @param wiki
	 *            the WIKI text to trim
	 * @return the trimmed version of the WIKI text or <code>null</code>
	 */
	public static String trimWikiToNull(String wiki) {
		String trimmed = StringUtils.trimToNull(wiki);
		if (trimmed == null) {
			return null;
		}

		// Heading and tailing blanks are removed separately, then trimToNull turns an all-blank
		// result into null.
		trimmed = trimWikiHeading(trimmed);
		trimmed = trimWikiTailing(trimmed);

		trimmed = StringUtils.trimToNull(trimmed);

		return trimmed;
	}

	/**
	 * Trims the heading blank characters/lines from the provided WIKI text.
	 * <p>
	 * The heading blank characters are:
	 * <ul>
	 * <li>additional <code>'\'</code> characters, because they make the following line blank</li>
	 * <li>spaces</li>
	 * </ul>
	 * </p>
	 * 
	 * @param wiki
	 *            the WIKI text to trim
	 * @return the trimmed WIKI text
	 */
	public static String trimWikiHeading(String wiki) {
		int numBlanks = scanForBlankWikiChars(wiki, true);
		if (numBlanks == 0) {
			return wiki;
		}

		// Safe when the whole text is blank: the scan then returns its full length, giving an
		// empty string.
		return wiki.substring(numBlanks);
	}

	/**
	 * Trims the tailing blank characters/lines from the provided WIKI text.
	 * 
	 * <p>
	 * The tailing blank characters are:
	 * <ul>
	 * <li>additional <code>'\'</code> characters, because they make the following line blank</li>
	 * <li>spaces</li>
	 * </ul>
	 * </p>
	 * 
	 * @param wiki
	 *            the WIKI text to trim
	 * @return the trimmed WIKI text
	 */
	public static String trimWikiTailing(String wiki) {
		int numBlanks = scanForBlankWikiChars(wiki, false);
		if (numBlanks == 0) {
			return wiki;
		}

		// Safe when the whole text is blank: the scan then returns its full length, giving an
		// empty string.
		return wiki.substring(0, wiki.length() - numBlanks);
	}

	/**
	 * Scans the provided WIKI text for blank characters from the direction provided.
	 * <p>
	 * The blank characters are:
	 * <ul>
	 * <li>spaces</li>
	 * <li>additional <code>'\'</code> characters, because they make the following line blank</li>
	 * </ul>
	 * </p>
	 * <p>
	 * Scanning stops when finds a non-blank character or the end of the provided WIKI text is reached.
	 * </p>
	 * 
	 * @param wiki
	 *            the WIKI text to scan
	 * @param heading
	 *            whether to scan from the HEAD to TAIL, or from the TAIL to HEAD
	 * @return the number of chars that were found blank, or the length of the whole WIKI text if only blank characters were found
	 */
	public static int scanForBlankWikiChars(String wiki, boolean heading) {
		// A null argument throws here, since isBlank accepts null but length does not.
		if (StringUtils.isBlank(wiki)) {
			return wiki.length();
		}

		int cursor = heading ? 0 : wiki.length() - 1;

		// initialize the number of found blank WIKI chars
		int numBlanks = 0;

		// initialize the number of found backslash WIKI chars
		int backslashes = 0;

		while ((cursor >= 0) && (cursor < wiki.length())) {
			char c = wiki.charAt(cursor);

			if (c == '\\') {
				// found backslash char
				backslashes++;
			} else {
				// found NON-backslash char

				// process backslashes first, before determining the type of this char
				if (backslashes != 0) {
					// check if the number of backslashes will make this NON-backslash char blank too
					if (backslashes % 2 == 1) {
						// once found a NON-blank char, we can stop
						return numBlanks;
					}

					// increase number of whitespace chars
					numBlanks += backslashes;
				}

				backslashes = 0;

				// process the NON-backslash char
				if (Character.isWhitespace(c)) {
					// count blank chars
					numBlanks++;
				} else {
					// once found a NON-blank char, we can stop
					return numBlanks;
				}
			}

			if (heading) {
				cursor++;
			} else {
				cursor--;
			}
		}

		// Reached only when every character was blank, including a trailing run of backslashes
		// that is never flushed.
		return wiki.length();
	}

}
