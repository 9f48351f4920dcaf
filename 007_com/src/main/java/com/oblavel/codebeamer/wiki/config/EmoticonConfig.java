/*
 * Builds the lookup from emoticon text to image path used for wiki rendering, taking entries
 * either from the wiki.emoticons keys of a Commons Configuration or from a built-in default set.
 * The constructor fills DEFAULT_EMOTICONS first and only then calls readEmoticons. That order
 * matters because readEmoticons copies those defaults when nothing is configured. Every emoticon
 * goes through addEmoticon, which registers its raw and HTML-escaped text in the target map. It
 * also records tilde-escaped forms in escapedEmoticons, a set shared by the defaults and the
 * configured entries alike.
 */
package com.oblavel.codebeamer.wiki.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;
import org.springframework.web.util.HtmlUtils;

public class EmoticonConfig {

	/**
	 * Null until readEmoticons runs; afterwards it is empty when emoticons are disabled, and
	 * otherwise filled from the configuration or from the defaults.
	 */
	private HashMap<String, String> emoticons;
	private Configuration config;
	private boolean enabled = true;
	private final String TILDE = "~";
	private final Map<String, String> DEFAULT_EMOTICONS = new HashMap<String, String>();
	/**
	 * Tilde-escaped forms of every emoticon passed to addEmoticon, the defaults included even when
	 * configured emoticons replace them in the map.
	 */
	private Set<String> escapedEmoticons = new HashSet<String>();

	public EmoticonConfig(Configuration config) {
		this.config = config;

		initializeDefaultEmoticons();

		// read custom emoticons if configured
		readEmoticons();
	}

	public String getEmoticon(String key) {
		return emoticons.get(key);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public HashMap<String, String> getEmoticons() {
		return emoticons;
	}

	public Set<String> getEscapedEmoticons() {
		return escapedEmoticons;
	}

	public Map<String, String> getDefaultEmoticons() {
		return DEFAULT_EMOTICONS;
	}

	/**
	 * The body runs only once, while emoticons is null. With no configuration the defaults are
	 * used, and with enabled set to false the map stays empty. If any emoticon name is configured,
	 * only the configured entries are loaded and the defaults are not added.
	 */
	protected void readEmoticons() {
		if (this.emoticons == null) {
			this.emoticons = new HashMap<String, String>();

			if (this.config != null) {
				// initialize skip flag
				this.enabled = this.config.getBoolean("wiki.emoticons[@enabled]", enabled);

				// whether to skip
				if (this.enabled == false) {
					return;
				}

				String prefix = "wiki.emoticons.emoticon";
				// Only the size of this list is used, to drive the indexed lookups of each entry's
				// name attribute and text below; an entry missing either one is skipped.
				List connector = this.config.getList(prefix + "[@name]");
				if (!connector.isEmpty()) {
					for (int i = 0; i < connector.size(); i++) {
						String name = this.config.getString(prefix + "(" + i + ")[@name]", null);
						String value = this.config.getString(prefix + "(" + i + ")", null);

						if (name != null && value != null) {
							addEmoticon(this.emoticons, name, value);
						}
					}

					return;
				}
			}

			// load default markup if not configured
			this.emoticons.putAll(DEFAULT_EMOTICONS);
		}
	}

	private void addEmoticon(Map<String, String> emomap, String emoticon, String replacement) {
		// Both sides are trimmed, so spaces around a configured emoticon or path do not become
		// part of the match.
		emoticon = emoticon.trim();
		replacement = replacement.trim();

		// add the original emoticon so it appears as original after the translation back to text
		emomap.put(emoticon, replacement);

		// also register the HTML escaped form of the emoticon
		String escaped = HtmlUtils.htmlEscape(emoticon);
		// only if escaping changed it
		if (!escaped.equals(emoticon)) {
			// For example "<3" is escaped to "&lt;3", so both texts map to the heart image, while
			// ":)" is unchanged by escaping and gets only one entry.
			emomap.put(escaped, replacement);
			escapedEmoticons.add(escapeEmoticon(escaped));
		}

		escapedEmoticons.add(escapeEmoticon(emoticon));
	}

	/**
	 * Prefixes every character except <code>!-*|%</code> with the {@link #TILDE} char; HTML entities are copied unchanged.
	 */
	private String escapeEmoticon(String emoticon) {
		// Example: "%-(" gives "%-~(". For "&lt;3" the ampersand becomes "~&", the entity text
		// "lt;" up to the next semicolon is copied as is and skipped, then "3" becomes "~3",
		// giving "~&lt;~3".
		StringBuilder buf = new StringBuilder(emoticon.length() * 2);

		for (int i = 0; i < emoticon.length(); i++) {
			char c = emoticon.charAt(i);

			// escape the char with tilde unless it is one of the excluded ones
			if ("!-*|%".indexOf(c) > -1) {
				buf.append(c);
			} else {
				buf.append(TILDE).append(c);
			}

			// copy entity
			if (c == '&' && emoticon.indexOf(';', i) > -1) {
				String entity = emoticon.substring(i + 1, emoticon.indexOf(';', i) + 1);

				buf.append(entity);

				// process next char
				i += entity.length();
			}
		}

		return buf.toString();
	}

	/**
	 * Several texts share one image path here, such as the smile, sad, wink and heart entries.
	 */
	private void initializeDefaultEmoticons() {
		addEmoticon(DEFAULT_EMOTICONS, "(/)", "/images/emoticons/check");
		addEmoticon(DEFAULT_EMOTICONS, "(x)", "/images/emoticons/error");
		addEmoticon(DEFAULT_EMOTICONS, "(!)", "/images/emoticons/warning");
		addEmoticon(DEFAULT_EMOTICONS, "(+)", "/images/emoticons/plus");
		addEmoticon(DEFAULT_EMOTICONS, "(-)", "/images/emoticons/minus");
		addEmoticon(DEFAULT_EMOTICONS, "(?)", "/images/emoticons/question");
		addEmoticon(DEFAULT_EMOTICONS, "(y)", "/images/emoticons/yes");
		addEmoticon(DEFAULT_EMOTICONS, "(n)", "/images/emoticons/no");
		addEmoticon(DEFAULT_EMOTICONS, "(*)", "/images/emoticons/star");
		addEmoticon(DEFAULT_EMOTICONS, "<3", "/images/emoticons/heart");
		addEmoticon(DEFAULT_EMOTICONS, "(heart)", "/images/emoticons/heart");

		addEmoticon(DEFAULT_EMOTICONS, ":)", "/images/emoticons/smile");
		addEmoticon(DEFAULT_EMOTICONS, ":-)", "/images/emoticons/smile");
		addEmoticon(DEFAULT_EMOTICONS, ":(", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS, ":l", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS, ":|", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS, "%-(", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS, ":-(", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS, ";)", "/images/emoticons/wink");
		addEmoticon(DEFAULT_EMOTICONS, ";-)", "/images/emoticons/wink");
		addEmoticon(DEFAULT_EMOTICONS, "*)", "/images/emoticons/wink");
		addEmoticon(DEFAULT_EMOTICONS, ":D", "/images/emoticons/grin");
		addEmoticon(DEFAULT_EMOTICONS, ":-D", "/images/emoticons/grin");
		addEmoticon(DEFAULT_EMOTICONS, ":O", "/images/emoticons/shocked");
		addEmoticon(DEFAULT_EMOTICONS, ":-O", "/images/emoticons/shocked");
		addEmoticon(DEFAULT_EMOTICONS, "=-O", "/images/emoticons/shocked");
		addEmoticon(DEFAULT_EMOTICONS, ":P", "/images/emoticons/tongue");
		addEmoticon(DEFAULT_EMOTICONS, ":p", "/images/emoticons/tongue");
		addEmoticon(DEFAULT_EMOTICONS, ":-P", "/images/emoticons/tongue");
		addEmoticon(DEFAULT_EMOTICONS, "(cool)", "/images/emoticons/cool");
		addEmoticon(DEFAULT_EMOTICONS, "B-)", "/images/emoticons/cool");
		addEmoticon(DEFAULT_EMOTICONS, "8-)", "/images/emoticons/cool");
		addEmoticon(DEFAULT_EMOTICONS, ":@", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS, ":-@", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS, ">:O", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS, ">:(", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS, "0:)", "/images/emoticons/angel");
		addEmoticon(DEFAULT_EMOTICONS, "(angel)", "/images/emoticons/angel");
		addEmoticon(DEFAULT_EMOTICONS, "|)", "/images/emoticons/sleeping");
		addEmoticon(DEFAULT_EMOTICONS, "|-)", "/images/emoticons/sleeping");
		addEmoticon(DEFAULT_EMOTICONS, "(doh)", "/images/emoticons/doh");
		addEmoticon(DEFAULT_EMOTICONS, "(devil)", "/images/emoticons/devil");
		addEmoticon(DEFAULT_EMOTICONS, "(rotfl)", "/images/emoticons/rotfl");
		addEmoticon(DEFAULT_EMOTICONS, ":*", "/images/emoticons/kissing");
		addEmoticon(DEFAULT_EMOTICONS, ":-*", "/images/emoticons/kissing");
	}

}
