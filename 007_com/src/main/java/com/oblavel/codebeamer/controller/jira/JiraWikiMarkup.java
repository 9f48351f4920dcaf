package com.oblavel.codebeamer.controller.jira;

import com.Ostermiller.util.StringTokenizer;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class converts back and forth between Jira and Codebeamer markup formats.
 */
public class JiraWikiMarkup {

	public static final Logger logger = Logger.getLogger(JiraWikiMarkup.class);

	/** Codebeamer inlined image @see CB_2_JIRA. */
	public static final String CB_INLINED_IMAGE_EXPR = "\\[\\!(.+?)\\!\\]|\\[\\{Image(.+?)\\}\\]";

	/** Codebeamer bold text. */
	public static final String CB_BOLD_TEXT_EXPR = "__(.+?)__";

	/** Codebeamer emphasized text. */
	public static final String CB_EMPH_TEXT_EXPR = "''(.+?)''";

	/** Codebeamer superscript text. */
	public static final String CB_SUP_TEXT_EXPR = "\\^\\^(.+?)\\^\\^";

	/** Codebeamer subscript text. */
	public static final String CB_SUB_TEXT_EXPR = "\\,\\,(.+?)\\,\\,";

	/** Codebeamer strike-through text. */
	public static final String CB_STRIKE_TEXT_EXPR = "%%\\(\\s*text\\-decoration\\s*:\\s*line\\-through;\\s*\\)(.+?)%[%!]";

	/** Codebeamer underlined text. */
	public static final String CB_UNDER_TEXT_EXPR = "%%\\(\\s*text\\-decoration\\s*:\\s*underline;\\s*\\)(.+?)%[%!]";

	/** Codebeamer colored text. */
	public static final String CB_COLOR_TEXT_EXPR = "%%\\(\\s*color\\s*:\\s*([^;]+);\\s*\\)(.+?)%[%!]";

	/** Codebeamer unformatted text. */
	public static final String CB_NO_FORMAT_EXPR = "\\{\\{\\{(.+?)\\}\\}\\}";

	/** Codebeamer headings. */
	public static final String CB_HEADING_EXPR = "\\!([1-6])";

	/** Codebeamer quote block. */
	public static final String CB_QUOTE_EXPR = "(?<=(?:^|\\n))>+\\s*([^\\r\\n]+)(?=(?:$|\\r|\\n))";

	/** Codebeamer markup pattern. */
	public static final Pattern CB_MARKUP_PATTERN = Pattern.compile(StringUtils.join(Arrays.asList(
		CB_INLINED_IMAGE_EXPR,
		CB_BOLD_TEXT_EXPR,
		CB_EMPH_TEXT_EXPR,
		CB_SUP_TEXT_EXPR,
		CB_SUB_TEXT_EXPR,
		CB_STRIKE_TEXT_EXPR,
		CB_UNDER_TEXT_EXPR,
		CB_COLOR_TEXT_EXPR,
		CB_NO_FORMAT_EXPR,
		CB_HEADING_EXPR,
		CB_QUOTE_EXPR), '|'), Pattern.DOTALL);

	/**
	 * Parses Codebeamer style parameters and returns them in a ordered map.
	 * @param params the parameter expression.
	 * @return the parsed parameters.
	 */
	public static Map<String, String> pluginParams(String params) {
		// Note: Codebeamer supports also quoted parameter expressions !

		Map<String, String> result = new LinkedHashMap<String, String>(8);

		// find the next parameter-start
		int sepIdx = StringUtils.indexOf(params, '=');
		// The loop needs a name before the '=', so it stops when the '=' is at index 0 or missing.
		// Text after the last value that holds no '=' is ignored.
		while (sepIdx > 0) {
			// extract the parameter-name
			String name = StringUtils.trimToNull(params.substring(0, sepIdx));

			// skip the equation char
			sepIdx++;
			// An '=' at the very end leaves no value, so parsing stops there.
			if (sepIdx < params.length()) {
				int endIdx = -1;
				boolean skip = true;

				// check for quoted parameter
				if (params.charAt(sepIdx) == '\'') {
					sepIdx++;
					// A quoted value runs up to the matching quote. A missing closing quote makes
					// indexOf return -1, and the code below then takes the rest of the string as
					// the value.
					endIdx = params.indexOf('\'', sepIdx);
				} else if (params.charAt(sepIdx) == '\"') {
					sepIdx++;
					endIdx = params.indexOf('\"', sepIdx);
				} else {
					// no, parameter is followed by space or the end of the expression
					for (endIdx = sepIdx; endIdx < params.length() && !Character.isWhitespace(params.charAt(endIdx)); endIdx++) {
						;
					}

					// An unquoted value has no closing quote to step over.
					skip = false;
				}

				if (endIdx < 0) {
					endIdx = params.length();
				}

				if (endIdx > sepIdx) {
					// extract the parameter-value
					String value = StringUtils.trimToNull(params.substring(sepIdx, endIdx));
					// Blank values are dropped. A repeated name overwrites the earlier value but
					// keeps its original position in the map. A blank name is stored under a null
					// key.
					if (value != null) {
						result.put(name, value);
					}
				}

				if (skip) {
					// skip the trailing quote char
					endIdx++;
				}

				if (endIdx < params.length()) {
					// extract the remaining part
					params = params.substring(endIdx);
				} else {
					params = null;
				}
			} else {
				params = null;
			}

			// find the next parameter-start
			sepIdx = (params != null) ? StringUtils.indexOf(params, '=') : -1;
		}

		return result;
	}

	/**
	 * Translates inlined-image markup into Jira style.
	 * @param params the codebeamer image markup.
	 * @return the Jira style markup.
	 * @see #CB_INLINED_IMAGE_EXPR
	 */
	public static String imagePlugin2jira(String params) {
		// gather parameters
		Map<String, String> paramValue = pluginParams(params);

		// not supported Jira parameter
		paramValue.remove("alt");

		// grab mandatory wiki image reference
		String image = paramValue.remove("wiki");
		// Without a "wiki" parameter there is no image to reference, so the whole markup turns
		// into an empty string.
		if (image != null) {
			StringBuilder buf = new StringBuilder(80).append("!");

			// trim Codebeamer markup around image
			if (image.startsWith("[!") && image.endsWith("!]")) {
				// "[!a.png!]" becomes "a.png".
				image = image.substring(2, image.length() - 2);
			}

			buf.append(image);

			// add optional parameters
			if (paramValue.size() > 0) {
				boolean first = true;

				buf.append("|");
				for (Map.Entry<String, String> param : paramValue.entrySet()) {
					if (first) {
						first = false;
					} else {
						buf.append(", ");
					}
					// Jira writes options as "!a.png|width=10, height=5!", with a "|" after the
					// file name and ", " between options. Map order keeps the source order.
					buf.append(param.getKey()).append("=").append(param.getValue());
				}
			}

			buf.append("!");
			return buf.toString();
		}

		return "";
	}

	/** Replacement algorithm from Codebeamer into Jira style. */
	public static final RegexpUtils.IReplacementLogic CB_2_JIRA = new RegexpUtils.IReplacementLogic() {
		@Override
		public String getReplacement(Matcher matcher) {
			String pattern = matcher.group();

			String result;
			if (StringUtils.startsWith(pattern, "[!") && StringUtils.endsWith(pattern, "!]")) {
				// Only the outer brackets are removed, so "[!a.png!]" becomes Jira's "!a.png!".
				result =  pattern.substring(1, pattern.length() - 1);
			} else if (StringUtils.startsWith(pattern, "[{Image") && StringUtils.endsWith(pattern, "}]")) {
				// prepare the Jira style inline-image
				result = imagePlugin2jira(matcher.group(2));
			} else if (StringUtils.startsWith(pattern, "__") && StringUtils.endsWith(pattern, "__")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("*");
				// Group numbers follow the order of the alternatives in CB_MARKUP_PATTERN: image
				// takes 1-2, bold 3, emphasis 4, superscript 5, subscript 6, strike 7, underline
				// 8, color 9-10, noformat 11, heading 12, quote 13. Reordering or adding a
				// capturing group there shifts every index used below.
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(3), CB_MARKUP_PATTERN, this));
				buf.append("*");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "''") && StringUtils.endsWith(pattern, "''")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("_");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(4), CB_MARKUP_PATTERN, this));
				buf.append("_");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "^^") && StringUtils.endsWith(pattern, "^^")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("^");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(5), CB_MARKUP_PATTERN, this));
				buf.append("^");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, ",,") && StringUtils.endsWith(pattern, ",,")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("~");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(6), CB_MARKUP_PATTERN, this));
				buf.append("~");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "%%") && StringUtils.contains(pattern, "line-through")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("-");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(7), CB_MARKUP_PATTERN, this));
				buf.append("-");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "%%") && StringUtils.contains(pattern, "underline")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("+");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(8), CB_MARKUP_PATTERN, this));
				buf.append("+");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "%%") && StringUtils.contains(pattern, "color")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 16).append("{color:");
				buf.append(matcher.group(9)).append("}");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(10), CB_MARKUP_PATTERN, this));
				buf.append("{color}");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "{{{") && StringUtils.endsWith(pattern, "}}}")) {
				result = "{noformat}" + matcher.group(11) + "{noformat}";
			} else if (StringUtils.startsWith(pattern, "!")) {
				// Only the heading marker changes, so "!2" becomes "h2." and the rest of the line
				// stays the same.
				result = "h" + matcher.group(12) + ".";
			} else if (StringUtils.startsWith(pattern, ">")) {
				result = "bq. " + RegexpUtils.replaceAllRegexpMatches(matcher.group(13), CB_MARKUP_PATTERN, this);
			} else  {
				result = pattern;
			}

			return result;
		}

	};

	/** Jira inlined image. */
	public static final String JIRA_INLINED_IMAGE_EXPR = "\\!([^\\|\\!\\n]+)(?:\\|([^\\!]+))?\\!";

	/** Jira bulleted or numbered id, just to keep them out of the bold or emphasized block */
    public static final String JIRA_LIST_PATTERN = "(?<=^|\\n)([ \t]*[-*#]+[ \t]+)";

	/** Jira bold text. */
	public static final String JIRA_BOLD_PATTERN = "(?<=^|\\s)\\*([^\\s*][^*]*)\\*(?=$|[\\s.:;,_!?)}\\]\"%/~+-])";

	/** Jira emphasized text. */
	public static final String JIRA_EMPH_PATTERN = "(?<=^|\\s)_([^\\s_][^_]*)_(?=$|[\\s.:;,!?)}\\]\"%*/+-])";

	/** Jira superscript text. */
	public static final String JIRA_SUP_TEXT_EXPR = "\\^([^\\^]+)\\^";

	/** Jira subscript text. */
	public static final String JIRA_SUB_TEXT_EXPR = "~([^~]+)~";

	/** Jira strike-through text. */
	public static final String JIRA_STRIKE_TEXT_EXPR = "(?<=^|\\s)\\-([^-+\\d\\s][^-]*)\\-(?=$|[\\s.:;,_!?)}\\]\"%/~+*])";

	/** Jira underlined text. */
	public static final String JIRA_UNDER_TEXT_EXPR = "(?<=^|\\s)\\+([^-+\\d\\s][^+]*)\\+(?=$|[\\s.:;,_!?)}\\]\"%/~*-])";

	/** Jira colored text. */
	public static final String JIRA_COLOR_TEXT_EXPR = "\\{color:([^}]+)\\}(.+?)\\{color\\}";

	/** Jira no format text. */
	public static final String JIRA_NO_FORMAT_EXPR = "\\{noformat\\}(.+?)\\{noformat\\}";

	/** Jira headings. */
	public static final String JIRA_HEADING_EXPR = "(?<=(?:^|\\n))h([1-6])\\.";

	/** Jira quote block. */
	public static final String JIRA_QUOTE_EXPR = "(?<=(?:^|\\n))bq\\.\\s+([^\\r\\n]+)(?=(?:$|\\r|\\n))";

	/** Jira markup pattern. */
	public static final Pattern JIRA_MARKUP_PATTERN = Pattern.compile(StringUtils.join(Arrays.asList(
		JIRA_INLINED_IMAGE_EXPR,
		JIRA_LIST_PATTERN,
		JIRA_BOLD_PATTERN,
		JIRA_EMPH_PATTERN,
		JIRA_SUP_TEXT_EXPR,
		JIRA_SUB_TEXT_EXPR,
		JIRA_STRIKE_TEXT_EXPR,
		JIRA_UNDER_TEXT_EXPR,
		JIRA_COLOR_TEXT_EXPR,
		JIRA_NO_FORMAT_EXPR,
		JIRA_HEADING_EXPR,
		JIRA_QUOTE_EXPR), '|'), Pattern.DOTALL);

	/**
	 * Translates inlined-image markup into Codebeamer style.
	 * @param image the image file name.
	 * @param params the Jira image parameter expression (optional)
	 * @return the Codebeamer style markup.
	 * @see #JIRA_INLINED_IMAGE_EXPR
	 */
	public static String jira2imagePlugin(String image, String params) {
		// The file name goes inside a wiki parameter with single quotes, which is the form
		// imagePlugin2jira reads back.
		StringBuilder buf = new StringBuilder(80).append("[{Image wiki='[!").append(image).append("!]'");

		// The options are split on commas. Entries without a name, or with an empty value, are
		// dropped.
		StringTokenizer parser = new StringTokenizer(params, ",");
		while (parser.hasMoreTokens()) {
			String param = StringUtils.trimToNull(parser.nextToken());

			int sepIdx = StringUtils.indexOf(param, '=');
			// A token that has no '=' or starts with '=' is skipped.
			if (sepIdx > 0) {
				String name = StringUtils.trimToNull(param.substring(0, sepIdx));
				String value = StringUtils.trimToNull(param.substring(sepIdx + 1));
				if (name != null && value != null) {
					buf.append(" ").append(name).append("='").append(value).append("'");
				}
			}
		}

		buf.append("}]");
		return buf.toString();
	}

	/** Replacement algorithm from Jira into Codebeamer style. */
	public static final RegexpUtils.IReplacementLogic JIRA_2_CB = new RegexpUtils.IReplacementLogic() {
		@Override
		public String getReplacement(Matcher matcher) {
			String pattern = matcher.group();
			String trim = pattern.trim();

			String result;
			// A match that starts and ends with "!" can only come from JIRA_INLINED_IMAGE_EXPR,
			// because the heading and quote alternatives never begin with "!".
			if (StringUtils.startsWith(pattern, "!") && StringUtils.endsWith(pattern, "!")) {
				String params = matcher.group(2);
				if (StringUtils.isNotBlank(params)) {
					result = jira2imagePlugin(matcher.group(1), params);
				} else {
					result = "[!" + matcher.group(1) + "!]";
				}
			} else if (StringUtils.startsWith(trim, "*") || StringUtils.startsWith(trim, "#")) {
				if (StringUtils.endsWith(pattern, "*")) {
					StringBuilder buf = new StringBuilder(pattern.length() + 8).append("__");
					// In JIRA_MARKUP_PATTERN the image takes groups 1-2, the list marker 3, bold
					// 4, emphasis 5, and so on up to quote 14. A pattern starting with "*" that
					// also ends with "*" is bold; otherwise it is a list marker such as "** ",
					// which ends in a space or tab.
					buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(4), JIRA_MARKUP_PATTERN, this));
					buf.append("__");
					result = buf.toString();
				} else {
					// A list marker keeps its "*" or "#" characters but loses its indentation and
					// gets exactly one trailing space, so "  ## " becomes "## ".
					result = matcher.group(3).trim() + " "; // bulleted or numbered list
				}
			} else if (StringUtils.startsWith(pattern, "_") && StringUtils.endsWith(pattern, "_")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("''");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(5), JIRA_MARKUP_PATTERN, this));
				buf.append("''");
				result =  buf.toString();
			}  else if (StringUtils.startsWith(pattern, "^") && StringUtils.endsWith(pattern, "^")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("^^");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(6), JIRA_MARKUP_PATTERN, this));
				buf.append("^^");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "~") && StringUtils.endsWith(pattern, "~")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append(",,");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(7), JIRA_MARKUP_PATTERN, this));
				buf.append(",,");
				result =  buf.toString();
			} else if (StringUtils.startsWith(trim, "-")) {
				if (StringUtils.endsWith(pattern, "-")) {
					StringBuilder buf = new StringBuilder(pattern.length() + 8).append("%%(text-decoration:line-through;)");
					buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(8), JIRA_MARKUP_PATTERN, this));
					buf.append("%!");
					result =  buf.toString();
				} else {
					// Jira "-" bullets become "*" bullets, so "- " becomes "* " and "-- " becomes
					// "** ".
					result = matcher.group(3).trim().replace('-', '*') + " "; // bulleted list
				}
			} else if (StringUtils.startsWith(pattern, "+") && StringUtils.endsWith(pattern, "+")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("%%(text-decoration:underline;)");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(9), JIRA_MARKUP_PATTERN, this));
				buf.append("%!");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "{color:") && StringUtils.endsWith(pattern, "{color}")) {
				StringBuilder buf = new StringBuilder(pattern.length() + 8).append("%%(color:");
				buf.append(matcher.group(10)).append(";)");
				buf.append(RegexpUtils.replaceAllRegexpMatches(matcher.group(11), JIRA_MARKUP_PATTERN, this));
				buf.append("%!");
				result =  buf.toString();
			} else if (StringUtils.startsWith(pattern, "{noformat}") && StringUtils.endsWith(pattern, "{noformat}")) {
				// Newlines inside an unformatted block are hidden as form feeds so that
				// JIRA_EXPLICIT_NEWLINES cannot add line breaks inside it. jira2cb turns them back
				// into newlines at the end.
				result = "{{{" + matcher.group(12).replace('\n', '\f') + "}}}";
			} else if (StringUtils.startsWith(pattern, "h") && StringUtils.endsWith(pattern, ".")) {
				result = "!" + matcher.group(13);
			} else if (StringUtils.startsWith(pattern, "bq. ")) {
				result = "> " + RegexpUtils.replaceAllRegexpMatches(matcher.group(14), JIRA_MARKUP_PATTERN, this);
			} else  {
				result = pattern;
			}

			return result;
		}
	};

	/**
	 * Jira newlines that are kept as explicit Codebeamer line breaks, except the ones
	 * already preceded by a line break or followed by table rows, bulleted or numbered
	 * list items or unformatted blocks.
	 */
	public static final Pattern JIRA_EXPLICIT_NEWLINES = Pattern.compile("(?<!\\\\{2})\\n(?!\\|+|[ \t]*[-*#]+\\s+|\\{{3,})");

	/** Replacement algorithm from Jira into Codebeamer newlines. */
	public static final RegexpUtils.IReplacementLogic JIRA_NL_2_CB_NL = new RegexpUtils.IReplacementLogic() {

        /** The Codebeamer line break markup, quoted for use as a regex replacement. */
        final String lineBreak = Matcher.quoteReplacement("\\\\");

        @Override
		public String getReplacement(Matcher matcher) {
			StringBuilder buf = new StringBuilder(matcher.group().length() + 2);
			// The match is the newline itself, so the result puts the Codebeamer line break in
			// front of it and keeps the newline.
			buf.append(lineBreak);
			buf.append(matcher.group());

			return buf.toString();
		}
	};

	/**
	 * Tries to convert the source Codebeamer markup into Jira style markup.
	 * @param markup the input.
	 * @return the provided markup or the converted markup.
	 */
	public static String cb2jira(String markup) {
	    String result = markup;
        // Blank or null input is returned as it is, without any conversion.
        if (StringUtils.isNotBlank(markup)) {
            result = RegexpUtils.replaceAllRegexpMatches(result, CB_MARKUP_PATTERN, CB_2_JIRA);
        }

        return result;
	}

	/**
	 * Tries to convert the source Jira markup into Codebeamer style markup.
	 * @param markup the input.
	 * @return the provided markup or the converted markup.
	 */
	public static String jira2cb(String markup) {
		return jira2cb(markup, markup);
	}

	/**
	 * Tries to convert the source Jira markup into Codebeamer style markup.
	 * @param markup the input.
	 * @param dflt the result if the conversion fails.
	 * @return the provided markup or the converted markup.
	 */
	public static String jira2cb(String markup, String dflt) {
		String result = markup;
		// Null or blank input is returned as it is. Any failure, including an Error, makes the
		// method log the problem and return dflt.
		if (StringUtils.isNotBlank(markup)) {
			try {
				result = RegexpUtils.replaceAllRegexpMatches(result, JIRA_MARKUP_PATTERN, JIRA_2_CB);
				result = result.replace("\r\n", "\n");

				// This must run after the markup pass and after CRLF has been reduced to LF,
				// because the newline pattern only looks at "\n" and must not see the newlines
				// hidden inside unformatted blocks.
				result = RegexpUtils.replaceAllRegexpMatches(result, JIRA_EXPLICIT_NEWLINES, JIRA_NL_2_CB_NL);
				// This restores the newlines that were hidden inside unformatted blocks. Any form
				// feed already present in the input also becomes a newline.
				result = result.replace('\f', '\n');
			} catch (Throwable ex) {
				logger.warn("jira2cb(" + markup + ") failed", ex);
				result = dflt;
			}
		}

		return result;
	}

	/** Test the functionality. */
	public static void main(String[] args) {
		System.out.println(jira2cb("* *Erstens*\n** Eins A\n* Zweitens"));
		String jira = "Ich _hoffe_ *wirklich* das geht jetzt !\n\n!picture.jpeg!\n\n# Erstens\n# Zweitens\n# Drittens\n- -Alt-\n- +Neu+\n";
		System.out.println(jira2cb(jira));

		for (String arg : args) {
			System.out.println(arg + ": " + ((StringUtils.startsWith(arg, "cb:")) ? cb2jira(arg.substring(3)) : jira2cb(arg)));
		}
	}
}
