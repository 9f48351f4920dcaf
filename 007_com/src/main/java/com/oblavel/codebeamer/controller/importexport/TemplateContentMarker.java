package com.oblavel.codebeamer.controller.importexport;

import com.google.common.base.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class deal with 2 things:<br>
 * - decorate a stored velocity template with a begin and end markers<br>
 * - help to determine if the HTML representation of a velocity template has no content.
 */
public class TemplateContentMarker {
	private static final Logger logger = Logger.getLogger(TemplateContentMarker.class);

	/**
	 * The fixed number makes the marker comments unlikely to appear in ordinary template text.
	 */
	private static final String RND = "790951718963806329312057";

	static final String BEGIN_OF_CONTENT =
			"<!-- /////////// BEGIN_OF_CONTENT " + RND + " /////////// -->";

	static final String END_OF_CONTENT =
			"<!-- /////////// END_OF_CONTENT " + RND + " /////////// -->";

	/**
	 * Adds BEGIN/END content markers
	 */
	public static String decorateTemplate(String velocityTemplate) {
		// Blank input gives "" with no markers.
		if (StringUtils.isBlank(velocityTemplate)) {
			return "";
		}

		velocityTemplate = new StringBuilder()
				.append(BEGIN_OF_CONTENT).append("\n")
				.append(velocityTemplate).append("\n")
				.append(END_OF_CONTENT).toString();
		return velocityTemplate;
	}

	/**
	 * Returns the text among the BEGIN/END markers; if at least one of them is missing then tries
	 * to produce a workable result ...
	 */
	public static String getContent(String html) {
		// Blank input is returned unchanged, so null stays null.
		if (StringUtils.isBlank(html)) {
			return html;
		}

		String content = html;
		// Each missing marker is skipped on its own. Text with only an END marker keeps everything
		// before that marker.
		if (html.contains(BEGIN_OF_CONTENT)) {
			content = StringUtils.substringAfter(content, BEGIN_OF_CONTENT);
		}
		if (content.contains(END_OF_CONTENT)) {
			content = StringUtils.substringBefore(content, END_OF_CONTENT);
		}
		return content;
	}

	/**
	 * @return true if <code>html</code> is blank OR if the text between the BEGIN/END markers is
	 *         blank
	 */
	public static boolean isEmptyHtml(String html) {
		if (StringUtils.isBlank(html)) {
			return true;
		}

		String content = getContent(html);
		// getContent returns null only for null input, which the blank check above already
		// handles, so this branch is not reached.
		if (content == null) {
			logger.info("BEGIN/END content decoration is not found in <" + html + ">");
		} else if (StringUtils.isBlank(content)) {
			if (logger.isDebugEnabled()) {
				logger.debug("HTML's content is empty <" + html + ">");
			}
			return true;
		}

		return false;
	}

	/**
	 * Applies a transformer function transforming just the text between BEGIN/END markers
	 */
	public static String transformContent(String html, Function<String/* input */, String/*
																						 * output
																						 */> contentTransform) {
		if (StringUtils.isBlank(html) || contentTransform == null) {
			return html;
		}

		// Only the first BEGIN and first END count. Both must be present, or the HTML is returned
		// unchanged.
		int start = html.indexOf(BEGIN_OF_CONTENT);
		if (start == -1) {
			return html;
		}
		int end = html.indexOf(END_OF_CONTENT);
		if (end == -1) {
			return html;
		}

		start += BEGIN_OF_CONTENT.length();
		// Assumes END comes after BEGIN; if END comes first, substring throws.
		String content = html.substring(start, end);
		String transformed = contentTransform.apply(content);
		// A null result from the transform leaves the HTML unchanged.
		if (transformed == null) {
			return html;
		}
		// Only the text between the markers is replaced; the markers themselves are kept.
		String modified = StringUtils.overlay(html, transformed, start, end);
		return modified;
	}
}
