package com.calsanix.jspwiki;

/**
 * String helpers of the wiki engine.
 */
public class TextUtil {

	/**
	 * Replaces every occurrence of <code>src</code> in <code>orig</code> with <code>dest</code>.
	 */
	public static String replaceString(String orig, String src, String dest) {
		// An empty src would match at every position and never advance, so it returns orig
		// unchanged.
		if (orig == null || src == null || dest == null || src.length() == 0) {
			return orig;
		}
		StringBuilder res = new StringBuilder(orig.length());
		int start = 0;
		int end;
		while ((end = orig.indexOf(src, start)) != -1) {
			res.append(orig, start, end).append(dest);
			// The search resumes after the match, so a dest that contains src is not replaced
			// again.
			start = end + src.length();
		}
		res.append(orig.substring(start));
		return res.toString();
	}

	/**
	 * Replaces the characters &amp;, &lt;, &gt; and &quot; with their HTML entities.
	 */
	public static String replaceEntities(String src) {
		// '&' must go first, or the '&' of the entities added below would be escaped again.
		src = replaceString(src, "&", "&amp;");
		src = replaceString(src, "<", "&lt;");
		src = replaceString(src, ">", "&gt;");
		src = replaceString(src, "\"", "&quot;");
		return src;
	}

	/**
	 * Encodes a string for use in an URL (UTF-8, space as '+').
	 */
	public static String urlEncodeUTF8(String text) {
		try {
			return java.net.URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
