package com.oblavel.codebeamer.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class to work with Java regular expressions
 */
public class RegexpUtils {

	/**
	 * Helper logic interface for RegexpUtils.replaceAllRegexpMatches() calls
	 */
	public interface IReplacementLogic {
		
		/**
		 * This method is invoked once for each non-intersecting match of the used compiled pattern.
		 * @param m current pattern matcher of the text. Use its {@link Matcher#group()}
		 * (or the extended version {@link Matcher#group(int)}) to get the current match
		 * @return the string replacing the matched text, or null if no replacement is needed
		 */
		public String getReplacement(Matcher m);
	}
	
	/**
	 * Replaces all matches of text by a given pattern
	 * @param text text to be filtered
	 * @param patternToMatch compiled pattern to look for
	 * @param replacementLogic logic that extracts the content of the pattern 
	 * and returns the string to replace the text matched
	 * @return the filtered text or the original text if no match was found or replacementLogic is null
	 */
	public static String replaceAllRegexpMatches(String text, Pattern patternToMatch, IReplacementLogic replacementLogic) {
		// Blank or null text and a null logic skip matching, so the pattern is never used.
		if (!StringUtils.isNotBlank(text) || replacementLogic == null) {
			return text;
		}		
		
		Matcher m = patternToMatch.matcher(text);
		// Stays null until the first real replacement, so text with no replaced matches is
		// returned unchanged.
		StringBuffer tail = null;
		
		while (m.find()) {
			String replacedValue = replacementLogic.getReplacement(m);
			if (replacedValue != null) {
				if (tail == null) {
					tail = new StringBuffer(text.length());
				}
				// Literal replacements must escape '$' and '\', since appendReplacement reads them
				// as group references.
				m.appendReplacement(tail, Matcher.quoteReplacement(replacedValue));
			}			
		}
		
		if (tail != null) {
			m.appendTail(tail);
			text = tail.toString();
		}
		return text;
	}
}
