/*
 * Turns emoticon tokens in plain text into HTML image tags. A static table of defaults is built
 * once, while each instance fills its own map from configuration entries under
 * "wiki.emoticons.emoticon" and copies the defaults only when no entry names are configured.
 * replaceEmoticons scans the text for every key and replaces each match that stands as a separate
 * token with the img markup built by getEmoReplacement.
 */
package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration.Configuration;
import org.springframework.web.util.HtmlUtils;

public class EmoticonsResolver {

	/**
	 * Maps each emoticon, in raw and HTML-escaped form, to an image path without file extension;
	 * getEmoReplacement looks up the matched key here.
	 */
	private Map<String, String> emoticons = new HashMap<String, String>();
	/**
	 * Shared by all instances and copied into an instance map only when configuration lists no
	 * emoticon names.
	 */
	public static final Map<String, String> DEFAULT_EMOTICONS = new HashMap<String, String>();
	static {
		addEmoticon(DEFAULT_EMOTICONS,"(/)", "/images/emoticons/check");
		addEmoticon(DEFAULT_EMOTICONS,"(x)", "/images/emoticons/error");
		addEmoticon(DEFAULT_EMOTICONS,"(!)", "/images/emoticons/warning");
		addEmoticon(DEFAULT_EMOTICONS,"(+)", "/images/emoticons/plus");
		addEmoticon(DEFAULT_EMOTICONS,"(-)", "/images/emoticons/minus");
		addEmoticon(DEFAULT_EMOTICONS,"(?)", "/images/emoticons/question");
		addEmoticon(DEFAULT_EMOTICONS,"(y)", "/images/emoticons/yes");
		addEmoticon(DEFAULT_EMOTICONS,"(n)", "/images/emoticons/no");
		addEmoticon(DEFAULT_EMOTICONS,"(*)", "/images/emoticons/star");
		addEmoticon(DEFAULT_EMOTICONS,"<3", "/images/emoticons/heart");
		addEmoticon(DEFAULT_EMOTICONS,"(heart)", "/images/emoticons/heart");
		addEmoticon(DEFAULT_EMOTICONS,":)", "/images/emoticons/smile");
		addEmoticon(DEFAULT_EMOTICONS,":-)", "/images/emoticons/smile");
		addEmoticon(DEFAULT_EMOTICONS,":(", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS,":l", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS,":|", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS,"%-(", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS,":-(", "/images/emoticons/sad");
		addEmoticon(DEFAULT_EMOTICONS,";)", "/images/emoticons/wink");
		addEmoticon(DEFAULT_EMOTICONS,"*)", "/images/emoticons/wink");
		addEmoticon(DEFAULT_EMOTICONS,";-)", "/images/emoticons/wink");
		addEmoticon(DEFAULT_EMOTICONS,":D", "/images/emoticons/grin");
		addEmoticon(DEFAULT_EMOTICONS,":-D", "/images/emoticons/grin");
		addEmoticon(DEFAULT_EMOTICONS,":O", "/images/emoticons/shocked");
		addEmoticon(DEFAULT_EMOTICONS,":-O", "/images/emoticons/shocked");
		addEmoticon(DEFAULT_EMOTICONS,"=-O", "/images/emoticons/shocked");
		addEmoticon(DEFAULT_EMOTICONS,":P", "/images/emoticons/tongue");
		addEmoticon(DEFAULT_EMOTICONS,":p", "/images/emoticons/tongue");
		addEmoticon(DEFAULT_EMOTICONS,":-P", "/images/emoticons/tongue");
		addEmoticon(DEFAULT_EMOTICONS,"B)", "/images/emoticons/cool");
		addEmoticon(DEFAULT_EMOTICONS,"B-)", "/images/emoticons/cool");
		addEmoticon(DEFAULT_EMOTICONS,"8-)", "/images/emoticons/cool");
		addEmoticon(DEFAULT_EMOTICONS,":@", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS,":-@", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS,">:O", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS,">:(", "/images/emoticons/angry");
		addEmoticon(DEFAULT_EMOTICONS,"0:)", "/images/emoticons/angel");
		addEmoticon(DEFAULT_EMOTICONS,"(angel)", "/images/emoticons/angel");
		addEmoticon(DEFAULT_EMOTICONS,"|)", "/images/emoticons/sleeping");
		addEmoticon(DEFAULT_EMOTICONS,"|-)", "/images/emoticons/sleeping");
		addEmoticon(DEFAULT_EMOTICONS,"(doh)", "/images/emoticons/doh");
		addEmoticon(DEFAULT_EMOTICONS,"(devil)", "/images/emoticons/devil");
		addEmoticon(DEFAULT_EMOTICONS,"(rotfl)", "/images/emoticons/rotfl");
		addEmoticon(DEFAULT_EMOTICONS,":*", "/images/emoticons/kissing");
		addEmoticon(DEFAULT_EMOTICONS,":-*", "/images/emoticons/kissing");
	}

	public EmoticonsResolver() {
		readEmoticons();
	}

	/**
	 * Both the raw and the HTML-escaped form are stored, so for example "<3" also matches "&lt;3"
	 * in text that has already been escaped.
	 */
	private static void addEmoticon(Map<String, String> emomap, String emoticon, String replacement) {
		// Keys and paths are trimmed, so configured values with surrounding blanks still match
		// tokens like ":)".
		emoticon = emoticon.trim();
		replacement = replacement.trim();
		emomap.put(emoticon, replacement);
		String escaped = HtmlUtils.htmlEscape(emoticon);
		if (!escaped.equals(emoticon)) {
			emomap.put(escaped, replacement);
		}
	}

	protected void readEmoticons() {
		final Configuration config = Config.getConfiguration();
		if (config != null) {
			final String prefix = "wiki.emoticons.emoticon";
			final List entries = config.getList(prefix+"[@name]");
			// Once any name is configured the defaults are skipped entirely, even if every entry
			// lacks a name or value and the map stays empty.
			if (!entries.isEmpty()) {
				for (int i = 0; i < entries.size(); i++) {
					final String name = config.getString(prefix+"("+i+")[@name]", null);
					final String value = config.getString(prefix+"("+i+")", null);
					if (name != null && value != null ) {
						EmoticonsResolver.addEmoticon(emoticons, name, value);
					}
				}
				return;
			}
		}
		// If there are no configs, set the defaults here.
		emoticons.putAll(DEFAULT_EMOTICONS);
	}

	public String replaceEmoticons(HttpServletRequest request, String txt) {
		final char space= ' ';
		// Characters next to a match are masked to their low seven bits before the whitespace and
		// punctuation tests.
		final char ascii=127;

			// HashMap order is not defined, so keys are tried in no fixed order.
			for (String emo : emoticons.keySet()) {
			int end;
			for (int start = 0; (start=txt.indexOf(emo, start))!=-1; start = end) {
				// For "ok :) now" and key ":)", the match is at start 3 with end 5, and both
				// neighbours are spaces.
				end = start + emo.length(); // end position of the match
				// Text start and text end count as a space, so a token at either edge still
				// qualifies.
				char b = start>0 ? (char)(txt.charAt(start-1) & ascii):space; // position before match
				char a = end<txt.length() ? (char)(txt.charAt(end) & ascii):space; // position after match

				// A match needs whitespace before it and whitespace or one of ! . ? , ; after it,
				// so "x:)" or ":)x" is left unchanged.
				if (Character.isWhitespace(b) && (Character.isWhitespace(a) || a=='!' || a=='.' || a=='?' || a==',' || a==';'))	{
					String replacement = getEmoReplacement(request, emo);
					StringBuilder buf = new StringBuilder(txt.length() + replacement.length());
					buf.append(txt.subSequence(0, start)).append(replacement).append(txt.substring(end));
					txt = buf.toString();
						// Search resumes after the inserted markup, so the img tag just added is
						// not scanned again for this key.
						end = start+replacement.length();
				} 
			}
		}
		return txt;
	}

	/**
	 * Uses the request's context path, or the configured location URL when there is no request. A
	 * browser whose user agent reports a nonzero IE version below 7 gets ".gif", any other gets
	 * ".png".
	 */
	private String getEmoReplacement(HttpServletRequest request, String src) {
		boolean ie6 = false;
		String contextPath = null;
		if (request == null){
			contextPath = Config.getLocationURL().getContextPath();
		}
		else {
			contextPath = request.getContextPath();
			UserAgent userAgent = UserAgent.get(request);
			ie6 = userAgent.ie != 0 && userAgent.ie < 7;
		}
		String browserDependentImageFileExtension = ie6 ? ".gif" : ".png";

		final String image = emoticons.get(src);
		// For ":)" under context path "/cb" with the default table, src becomes
		// "/cb/images/emoticons/smile.png", and title and alt repeat ":)".
		String html = "<img src='" + contextPath + image + browserDependentImageFileExtension + "' class='emoticon' title='" + src + "' alt='" + src + "' />";
		return html;
	}
}
