/*
 * Escapes plain text for wiki markup so it renders literally, except inside plugin source, pre
 * blocks or wiki comments, where content passes through unchanged. Carriage returns are stripped
 * first. Emoticons are escaped next, then each wiki special character gets a tilde prefix. Finally
 * a leading block-quote marker and line-start list markers are neutralised.
 */
package com.oblavel.codebeamer.text.html;

import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.wiki.EmoticonsResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WikiEscaper
{

	private static final Logger logger = Logger.getLogger(WikiEscaper.class);

	public static final Pattern LISTING_PATTERN = Pattern.compile("(?<=^|\\n)([ \t]*[*#])");
	
	private static EmoticonsResolver emoticonsResolver = new EmoticonsResolver();
	
	/**
	 * Returns content unchanged when none of the characters occur. Otherwise a tilde goes before
	 * each such character unless it already follows a single tilde or sits inside counted
	 * brackets, so "a|b" becomes "a~|b" while "a~|b" stays as it is.
	 */
	private static String escapeCharacter(String content, String charactersToEscape)
	{
		boolean found = false;
		for (char c : charactersToEscape.toCharArray())
		{
			found |= (content.indexOf(c) != -1);
		}
		if (!found)
			return content;

		StringBuilder buf = new StringBuilder(content.length() + 100);
		int openBracketCounter = 0;
		boolean escaped = false;
		for (int i = 0; i < content.length(); i++)
		{
			char c = content.charAt(i);

			if (charactersToEscape.indexOf(c) != -1)
			{
				if (!escaped && openBracketCounter == 0)
				{
					buf.append("~");
				}
				escaped = true;
			}

			if (!escaped)
			{
				if (c == '[')
					openBracketCounter++;
				if (c == ']')
					openBracketCounter--;
			}

			// A tilde toggles the escaped state, so "~~" counts as a literal tilde and leaves the
			// next character unescaped.
			if (c == '~')
			{
				escaped = !escaped;
			}
			else
			{
				escaped = false;
			}
			buf.append(c);
		}

		return buf.toString();
	}

	public static boolean shouldEscape()
	{
		boolean escape = !PluginSourceHandler.isInsidePluginSource() && !PreTag.isInsidePre()
				&& !WikiCommentHandler.isInsideComment();
		return escape;
	}

	public static String escapeToWiki(String content)
	{
		if (content == null)
		{
			return "";
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Escaping wiki:<" + content + ">");
		}
		content = content.replaceAll("\\r", "");

		boolean escape = shouldEscape();
		if (escape)
		{
			// escape them
			String escapeChars = "|[]";
			escapeChars += "\\#-!'_^{}%,";
			
			String escaped = emoticonsResolver.escape(content);
			escaped = escapeCharacter(escaped, escapeChars);

			// Without multiline mode this matches only at the very start of the text, not at each
			// line.
			String blockQuoteEscape = escaped.replaceAll("^>>", " >>");
			blockQuoteEscape = RegexpUtils.replaceAllRegexpMatches(blockQuoteEscape, LISTING_PATTERN, new RegexpUtils.IReplacementLogic()
			{

				@Override
				public String getReplacement(Matcher matcher)
				{
					// Puts the tilde right before the marker character and keeps the indentation,
					// so "  *" becomes "  ~*" and "*" becomes "~*".
					String match = matcher.group();
					// Escape last character
					return (match.length() > 1) ? match.substring(0, match.length() - 1) + "~"
							+ match.substring(match.length() - 1) : "~" + match;
				}
			});
			if (!blockQuoteEscape.equals(escaped))
			{
				escaped = blockQuoteEscape;
			}
			if (logger.isDebugEnabled())
			{
				logger.debug("Escaped:<" + escaped + ">");
			}
			return escaped;
		}
		else
		{
			// simply return the content
			if (logger.isDebugEnabled())
			{
				logger.debug("Not escaping <" + content + ">");
			}
			return content;
		}
	}
}
