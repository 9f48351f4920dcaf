package com.oblavel.codebeamer.controller.support.planner.stats;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The {@link IssueMoveResponseBuilder} is a helper class used for easier building and generating
 * the JSON string of an issue move response.
 */
public class IssueMoveResponseBuilder {
	
	/** Should be false by default */
	private boolean success = false;
	
	private String message;
	private String reference;
	
	public IssueMoveResponseBuilder() {
		
	}
	
	
	public IssueMoveResponseBuilder setSuccess(boolean success) {
		this.success = success;
		return this;
	}
	
	public IssueMoveResponseBuilder setMessage(String message) {
		this.message = message;
		return this;
	}

	public IssueMoveResponseBuilder setReference(String reference) {
		this.reference = reference;
		return this;
	}
	

	/**
	 * Builds a JSON object; "success" is always present, while message and reference are added
	 * only when non-null.
	 */
	public String build() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"success\":");
		sb.append(success);
		if (message != null) {
			sb.append(",");
			sb.append("\"message\":\"");
			// Escaping keeps quotes, backslashes and control characters in the text from breaking
			// the JSON string.
			sb.append(StringEscapeUtils.escapeJson(message));
			sb.append("\"");
		}
		if(reference != null) {
			sb.append(",");
			sb.append("\"reference\":\"");
			sb.append(StringEscapeUtils.escapeJson(reference));
			sb.append("\"");
		}
		sb.append("}");
		
		return sb.toString();
	}
}
