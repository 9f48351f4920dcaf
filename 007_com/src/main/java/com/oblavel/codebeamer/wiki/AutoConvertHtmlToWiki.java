/*
 * Converts input to wiki markup only when, after trimming and lowercasing, it starts with "<html>"
 * and ends with "</html>". Anything else, including blank input, is returned unchanged. Conversion
 * uses HtmlToWikiConverter with a ConversionContext built from the wiki context. Any failure is
 * logged and the original input is returned.
 */
package com.oblavel.codebeamer.wiki;

import com.google.common.base.Function;
import com.oblavel.codebeamer.text.html.ConversionContext;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Auto convert html to wiki . We only convert inputs which are decorated with special tags like as follows:
 * <html>hello world</html> ("hello world" is the original html)
 */
public class AutoConvertHtmlToWiki implements Function<String, String> {

	public static final Logger logger = Logger.getLogger(AutoConvertHtmlToWiki.class);

	/**
	 * Not final, and compared against lowercased input, so the values must stay lowercase to ever
	 * match.
	 */
	public static String UNCONVERTED_DECORATE_START = "<html>";
	public static String UNCONVERTED_DECORATE_END = "</html>";

	private CodeBeamerWikiContext wikiContext;

	public AutoConvertHtmlToWiki(CodeBeamerWikiContext wikiContext) {
		this.wikiContext = wikiContext;
	}

	@Override
	public String apply(String input) {
		if (isHtml(input)) {
			logger.info("Found unconverted HTML fragment, converting it to wiki "
					+ "before saving it <" + StringUtils.abbreviateMiddle(input, "...", 100) + ">");
			try {
				HtmlToWikiConverter converter = new HtmlToWikiConverter();

				// The converter receives the original input, not the trimmed and lowercased copy
				// used by the check.
				String wiki = converter.convertHtmlToWiki(input, new ConversionContext(wikiContext));

				if (logger.isDebugEnabled()) {
					logger.debug("Auto convert wiki result:<" + wiki + ">");
				}

				return wiki;
			} catch (Throwable th) {
				logger.warn("Failed to convert HTML <"+input+"> to wiki", th);

				return input;
			}
		}

		return input;
	}

	protected boolean isHtml(String input) {
		if (StringUtils.isBlank(input)) {
			return false;
		}

		// Example: "  <HTML><b>x</b></HTML> " passes, while "<html>x" fails because of the missing
		// end tag.
		String trimmed = input.trim().toLowerCase();
		if (!trimmed.startsWith(UNCONVERTED_DECORATE_START) || !trimmed.endsWith(UNCONVERTED_DECORATE_END)) {
			return false;
		}

		return true;
	}


}
