package com.oblavel.codebeamer.controller.importexport.export;

import com.google.common.base.Function;
import com.oblavel.codebeamer.utils.LinesScanner;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * In HTML you have to use the 'pre' tag to preserve space and line endings.
 */
public class PreformattedPostprocessor implements Function<String, String> {

	private static final Logger logger = Logger.getLogger(PreformattedPostprocessor.class);

	private boolean printBodyOnly = false;

	/**
	 * Whether to return only the body of the processed document (skipping the TITLE, META, etc. tags),
	 * or to return the whole document HTML markup (including header elements, etc.).
	 * 
	 * @return the flag to return body only
	 */
	public boolean isPrintBodyOnly() {
		return printBodyOnly;
	}

	/**
	 * Sets whether to return only the body of the processed document (skipping the TITLE, META, etc. tags),
	 * or to return the whole document HTML markup (including header elements, etc.).
	 */
	public PreformattedPostprocessor setPrintBodyOnly(boolean printBodyOnly) {
		this.printBodyOnly = printBodyOnly;
		return this;
	}

	@Override
	public String apply(String html) {
		// Null and empty input are returned unchanged.
		if (StringUtils.isEmpty(html)) {
			return html;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Processing <" + html + ">");
		}

		Document doc = Jsoup.parse(html);
		// Pretty printing is off so jsoup does not re-indent or reflow the whitespace this class
		// is meant to preserve.
		doc.outputSettings().prettyPrint(false);

		// process all pre blocks
		Elements preBlocks = doc.select("pre");
		if (preBlocks.isEmpty()) {
			// Without pre blocks the input is returned exactly as given, not jsoup's re-serialized
			// form.
			return html; // nothing to change
		}

		for (Element pre : preBlocks) {
			// Blocks marked "wiki-inline-pre" lose the pre element itself. All other blocks keep
			// it and only have their content rewritten.
			if (pre.hasClass("wiki-inline-pre")) {
				convertInlinePreBlock(pre);
			} else {
				handleNormalPreBlock(pre);
			}
		}

		String result = isPrintBodyOnly() ? doc.body().html() : doc.html();
		if (logger.isDebugEnabled()) {
			logger.debug("Result:<" + result + ">");
		}

		return result;
	}

	/**
	 * Replaces the inline pre block with its lines, each wrapped in a TT element and followed by a line break.
	 * 
	 * @param pre the pre block of inline
	 */
	private void convertInlinePreBlock(Element pre) {
		// The inner HTML is used, so markup inside each line is kept.
		String content = pre.html();
		final StringBuffer buf = new StringBuffer(content.length() + 200);
		LinesScanner scanner = new LinesScanner(content);

		String line = null;
		while ((line = scanner.next()) != null) {
			buf.append("<tt>").append(line).append("</tt><br/>");
		}

		String modified = buf.toString();
		// Each line the scanner yields becomes "<tt>line</tt><br/>". Empty content gives an empty
		// result, which equals the input, so such a pre block is left in place.
		if (!modified.equals(content)) {
			// The new markup is inserted before the pre is removed so it takes the pre block's
			// position.
			pre.after(modified);
			pre.remove();
		}
	}

	/**
	 * Handles the normal (block) pre blocks.
	 * 
	 * @param pre the block to process
	 */
	private void handleNormalPreBlock(Element pre) {
		String content = pre.html();
		String modified = modifyPreBlockContent(content);
		if (!modified.equals(content)) {
			pre.html(modified);
		}
	}

	/**
	 * Modifies the content of pre block.
	 * 
	 * @param preformattedContent the pre-formatted content
	 * @return the modified content
	 */
	private String modifyPreBlockContent(String preformattedContent) {
		final StringBuffer modified = new StringBuffer(preformattedContent.length() + 200);
		LinesScanner scanner = new LinesScanner(preformattedContent);

		String line = null;
		boolean firstLine = true;
		while ((line = scanner.next()) != null) {
			// skip an empty first line, end every other line with a line break
			if (!(line.length() == 0 && firstLine)) {
				modified.append(line).append("<br>");
			}
			firstLine = false;
		}
		return modified.toString();
	}
}
