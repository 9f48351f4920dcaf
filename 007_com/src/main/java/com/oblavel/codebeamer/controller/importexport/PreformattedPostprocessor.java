package com.oblavel.codebeamer.controller.importexport;

import com.google.common.base.Function;
import com.oblavel.codebeamer.utils.LinesScanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Preformatted texts keep line breaks in both UI, HTML preview and MS Word, but when converting the html to MS word prefromatted text is ignored.
 * This transform replaces the content of pre tag by adding '<br>' to the end of lines so that line breaks are kept in MS Word
 */
public class PreformattedPostprocessor  implements Function<String, String> {

	private static final Logger logger = Logger.getLogger(PreformattedPostprocessor.class);

	/**
	 * Only pre blocks with exactly the attribute class="wiki" are matched; the reluctant group
	 * stops at the first closing pre tag, so nested pre is not supported.
	 */
	private static Pattern PREFORMATTED_WIKI = Pattern.compile("<pre class=\"wiki\">(.*?)</pre>", Pattern.DOTALL | Pattern.MULTILINE);
	
	@Override
	public String apply(String html) {
		if (StringUtils.isEmpty(html)) {
			return html;
		}
		StringBuffer buf = new StringBuffer(html.length() + 200);
		
		Matcher m = PREFORMATTED_WIKI.matcher(html);
		while (m.find()) {
			String pre = m.group();
			if (logger.isDebugEnabled()) {
				logger.debug("Found pre block <" + pre + ">");
			}
			String preformattedContent = m.group(1);
			String modifiedContent = modifyPreBlockContent(preformattedContent);
			// Group offsets made relative to the whole match so only the content between the tags
			// is overlaid, keeping the pre tags themselves.
			int start =  m.start(1)-m.start();
			int end = m.end(1)-m.start();
			String replacement = StringUtils.overlay(pre, modifiedContent, start, end);
			if (logger.isDebugEnabled()) {
				logger.debug("Pre block is being replaced with <" + replacement + ">");
			}
			// Quoted so that '$' and '\' in the content are not read as group references.
			m.appendReplacement(buf, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(buf);
		
		return buf.toString();
	}

	private String modifyPreBlockContent(String preformattedContent) {
		StringBuffer modified = new StringBuffer(preformattedContent.length() + 200);
		LinesScanner scanner = new LinesScanner(preformattedContent);
		String line = null;
		boolean firstLine = true;
		 while((line = scanner.next()) != null) {
			 
			 // Skips only a leading empty line, the one right after the opening tag; every kept
			 // line, including the last, gets a trailing <br>.
			 if (!(line.length() == 0 && firstLine)) { // do not append first line which is empty
				 modified.append(line).append("<br>");
			 }
			 
			 firstLine = false;
		 }
		return modified.toString(); 
	}
	

}
