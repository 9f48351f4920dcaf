package com.oblavel.codebeamer.wiki.hook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for the Markup modification hook functionality.
 * 
 *
 */
public class WikiHookUtils {

	/**
	 * This takes the listed changes, and performs them on the original markup. Then it returns the final string,
	 * the original modified by all the instructions in the listed changes. The changes are sorted before they are applied.
	 * 
	 * @param originalMarkup the original markup to which the changes needs to be applied
	 * @param markupChanges the set of the changes to be applied 
	 * 
	 * @return the new string (or the original string, if nothing was needed to change)
	 */
	public static String applyMarkupChanges(String originalMarkup, Set<MarkupChange> markupChanges) {
		if (markupChanges.isEmpty()) {
			return originalMarkup;
		}
		
		List<MarkupChange> sortedMarkupChanges = new ArrayList<MarkupChange>();
		sortedMarkupChanges.addAll(markupChanges);
		Collections.sort(sortedMarkupChanges);
		
		StringBuilder buffer = new StringBuilder(originalMarkup);
		for (MarkupChange change : sortedMarkupChanges) {
			String changedString = change.getChangedString();
			
			// check whether the change is preceded by a pipe character, ignoring whitespace
			if (changedString.indexOf("") != -1 && change.getStartIndex() > 0) {
				int index = change.getStartIndex() - 1;
				while (index > 0 && StringUtils.isWhitespace(Character.toString(buffer.charAt(index)))) {
					index--;
				}
				if (buffer.charAt(index) == '|') {
					// if there is a pipe character, then only the last part of the changed string is kept
					changedString = StringUtils.substringAfterLast(changedString, "");
				}
			}
			buffer.replace(change.getStartIndex(), change.getEndIndex(), changedString);
		}
		return buffer.toString();
	}

	private static final Pattern eol = Pattern.compile("\r\n|\r|\n");

	/**
	 * Fixes the line endings in wiki markup string by replacing the end-of-line matches with <code>\r\n</code> to make 
	 * JSPWiki able to parse the markup. Furthermore, it trims white spaces at the beginning and end of the returned String. 
	 * 
	 * @param markup
	 *        wiki markup content to be fixed
	 *        
	 * @return wiki markup with appropriate line terminators
	 */
	public static String fixLineEndings(String markup) {
		return fixLineEndings(markup, true);
	}

	/**
	 * Fixes the line endings in wiki markup string by replacing the end-of-line matches with <code>\r\n</code> to make 
	 * JSPWiki able to parse the markup. 
	 * 
	 * @param markup
	 *        wiki markup content to be fixed
	 * @param trim
	 *        whether the returned value must be trimmed or not
	 *        
	 * @return wiki markup with appropriate line terminators
	 */
	public static String fixLineEndings(String markup, boolean trim) {
		if (markup == null) {
			return "";
		}
		Matcher m = eol.matcher(markup);
		markup = m.replaceAll("\r\n");
		if (trim) {
			markup = markup.trim();
		}
		return markup;
	}
}
