package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.wiki.config.EmoticonConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.HtmlUtils;

/**
 * Resolves emoticons found within HTML pages and converts them to icons.
 * 
 */
public class EmoticonsResolver {

	private EmoticonConfig emoticonConfig;

	private boolean enabled;

	private Set<String> escapedEmoticons;

	/** Emoticon start & end tilde character */
	private final String TILDE = "~";

	/** Character mask for conversion purposes */
	private final char ascii = 127;

	/** Space character */
	private final char space = 32;

	/**
	 * Config is read once here, so toggling emoticons or changing the escaped set later has no
	 * effect on an existing resolver.
	 */
	public EmoticonsResolver() {
		emoticonConfig = Config.getEmoticonConfig();
		enabled = emoticonConfig.isEnabled();
		escapedEmoticons = emoticonConfig.getEscapedEmoticons();
	}

	/**
	 * Searches for emoticon strings within the text and replaces them with corresponding emoticon image tags.
	 * 
	 * @param txt
	 *            text to be processed
	 * @return result
	 */
	public String replaceEmoticons(HttpServletRequest request, String txt) {
		if (enabled) {
			if (emoticonConfig.getEmoticons() == null) {
				return txt;
			}

			for (String emo : emoticonConfig.getEmoticons().keySet()) {
				int start = 0;

				while ((start = txt.indexOf(emo, start)) != -1) {
					int end = start + emo.length();

					// The neighbour character is masked to 7 bits before the checks; the start of
					// the text counts as a space, so an emoticon at offset 0 still matches.
					char before = start > 0 ? (char)(txt.charAt(start - 1) & ascii) : space;
					char after = end < txt.length() ? (char)(txt.charAt(end) & ascii) : space;

					// An emoticon is only replaced when whitespace precedes it and whitespace or
					// one of ! . ? , ; follows it, so emoticon-like sequences inside words stay
					// untouched.
					if (Character.isWhitespace(before)
							&& (Character.isWhitespace(after) || after == '!' || after == '.' || after == '?'
									|| after == ',' || after == ';')) {

						String replacement = getEmoReplacement(request, emo);
						// The builder is sized for the whole text plus the replacement, which is
						// always at least as large as the result.
						StringBuilder buf = new StringBuilder(txt.length() + replacement.length());
						buf.append(txt.subSequence(0, start)).append(replacement).append(txt.substring(end));
						txt = buf.toString();
						// The search resumes after the inserted tag, so the image markup is never
						// rescanned for this or later emoticons of the same pass.
						end = start + replacement.length();
					}
					start = end;
				}
			}
		}
		return txt;
	}

	/**
	 * Escapes emoticon strings found within the text, in order to avoid misinterpretation by the wiki engine.
	 * 
	 * @param txt
	 *            wiki text to be processed
	 * @return result
	 */
	public String escape(String txt) {
		return escapeEmoticonStrings(txt, false);
	}

	/**
	 * Removes escape characters from escaped emoticon strings.
	 * 
	 * @param txt
	 *            wiki text to be processed
	 * @return result
	 */
	public String unescape(String txt) {
		return escapeEmoticonStrings(txt, true);
	}

	/**
	 * Replaces single emoticons with image tags.
	 * 
	 * @param request
	 *            - the HttpServletRequest.
	 * @param src
	 *            - source text to be replaced
	 * @return replacement text (image tag)
	 */
	private String getEmoReplacement(HttpServletRequest request, String src) {
		String contextPath = null;
		if (request == null) {
			// Without a request the context path comes from the configured location URL, so
			// rendering outside a servlet request still builds absolute image paths.
			contextPath = Config.getLocationURL().getContextPath();
		} else {
			contextPath = request.getContextPath();
		}

		String image = emoticonConfig.getEmoticon(src);
		String urlEncodedSrc = "";
    	try {
    		urlEncodedSrc = URLEncoder.encode(src, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		//ignore
    	}
		String htmlEncodedSrc = HtmlUtils.htmlEscape(src);
		// The alt text carries the URL-encoded source with a trailing encoded space, and the title
		// holds the HTML-escaped source; if UTF-8 encoding fails the alt keeps an empty source.
		String html = "<img src='" + contextPath + image + ".png' class='emoticon' title='" + htmlEncodedSrc + "' alt='ALT_WIKI:EMOTICON:" + urlEncodedSrc + "%20' />";
		return html;
	}

	/**
	 * Escapes or unescapes emoticon patterns found in wiki-text.
	 * 
	 * @param txt
	 *            wiki text to be processed
	 * @param isUnescape
	 *            boolean switch indicates whether text should be escaped (false) or unescaped (true)
	 * @return result
	 */
	private String escapeEmoticonStrings(String txt, boolean isUnescape) {
		if (emoticonConfig.getEmoticons() == null) {
			return txt;
		}

		// Unescaping searches the configured escaped forms, while escaping searches the plain
		// emoticon keys.
		Set<String> emoSet = isUnescape ? escapedEmoticons : emoticonConfig.getEmoticons().keySet();
		for (String emo : emoSet) {

			int start = 0;

			while ((start = txt.indexOf(emo, start)) != -1) {
				int end = start + emo.length();

				char before = start > 0 ? (char)(txt.charAt(start - 1) & ascii) : space;
				char after = end < txt.length() ? (char)(txt.charAt(end) & ascii) : space;

				if (Character.isWhitespace(before)
						&& (Character.isWhitespace(after) || after == '!' || after == '.' || after == '?'
								|| after == ',' || after == ';')) {

					String replacement = isUnescape ? unescapeEmoticon(emo) : escapeEmoticon(emo);
					StringBuilder buf = new StringBuilder(txt.length() + replacement.length());
					buf.append(txt.subSequence(0, start)).append(replacement).append(txt.substring(end));
					txt = buf.toString();
					// As in replaceEmoticons, the scan continues after the replacement so escaped
					// text is not escaped twice in one pass.
					end = start + replacement.length();
				}
				start = end;
			}
		}

		return txt;
	}

	/**
	 * Converts escaped emoticon string to an unescaped form (removes escape characters)
	 * 
	 * @param emoticon
	 *            string to be processed
	 * @return result
	 */
	private String unescapeEmoticon(String emoticon) {
		return emoticon.replace(TILDE, "");
	}

	/**
	 * Escapes an emoticon string to avoid picking up emoticon sequences by the parser (escape unpaired emoticon characters)
	 * 
	 * @param emoticon
	 *            string to be processed
	 * @return result
	 */
	private String escapeEmoticon(String emoticon) {
		// add escape character (tilde-sign) before all unpaired emoticon characters
		StringBuilder buf = new StringBuilder(emoticon.length() * 2);
		for (int i = 0; i < emoticon.length(); i++) {
			char c = emoticon.charAt(i);
			// Characters in "!-*|%" are copied as they are; every other character gets a tilde in
			// front, so ":)" becomes "~:~)".
			if ("!-*|%".indexOf(c) > -1)
				buf.append(c);
			else
				buf.append(TILDE).append(c);

			// For an entity the text up to the first ';' of the emoticon is copied without tildes
			// and the loop index skips over it, e.g. "&lt;3" yields "~&lt;" plus "~3".
			if (c == '&') { // handle HTML entities
				// no error checking: ';' following & must exist for valid entities
				String entity = emoticon.substring(i + 1, emoticon.indexOf(';') + 1);
				buf.append(entity);
				i += entity.length();
			}
		}
		return buf.toString();
	}
}
