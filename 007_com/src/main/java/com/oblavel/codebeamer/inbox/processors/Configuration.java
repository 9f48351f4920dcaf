package com.oblavel.codebeamer.inbox.processors;

/**
 * Settings of the email processors: which part of a mail is preferred, whether HTML is cleaned up,
 * and the description format of the stored parts.
 */
public class Configuration {

	/**
	 * By default the HTML part is preferred and cleaned up.
	 */
	private boolean preferHTMLPart = true;
	private boolean cleanupHTML = true;
	/**
	 * Format codes stored with the parts: "H" for the HTML part, "W" for the plain text part.
	 */
	private String formatForHTMLPart = "H";
	private String formatForPlainTextPart = "W";

	public boolean isPreferHTMLPart() {
		return preferHTMLPart;
	}

	public void setPreferHTMLPart(boolean preferHTMLPart) {
		this.preferHTMLPart = preferHTMLPart;
	}

	public boolean isCleanupHTML() {
		return cleanupHTML;
	}

	public void setCleanupHTML(boolean cleanupHTML) {
		this.cleanupHTML = cleanupHTML;
	}

	public String getFormatForHTMLPart() {
		return formatForHTMLPart;
	}

	public void setFormatForHTMLPart(String formatForHTMLPart) {
		this.formatForHTMLPart = formatForHTMLPart;
	}

	public String getFormatForPlainTextPart() {
		return formatForPlainTextPart;
	}

	public void setFormatForPlainTextPart(String formatForPlainTextPart) {
		this.formatForPlainTextPart = formatForPlainTextPart;
	}
}
