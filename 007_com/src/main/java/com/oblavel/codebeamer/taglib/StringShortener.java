/*
 * Shortens a string by putting "..." in its middle once it is longer than a target length, then
 * stores the result in the page attribute named by var or prints it. value must be set before
 * every use; targetSize falls back to 35. All three fields are cleared after every call, so each
 * use starts from the defaults.
 */
package com.oblavel.codebeamer.taglib;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper JSP tag to insert "..." into middle of a string when it is longer than a specified limit
 */
public class StringShortener extends TagSupport {

	private static final String PLACEHOLDER = "...";

	private static final int DEFAULT_TARGET_SIZE = 35;

	private String var = null;

	private Integer targetSize = null;

	private String value = null;

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		Validate.notEmpty(var, "var should not be null or empty");
		this.var = var;
	}

	public Integer getTargetSize() {
		return targetSize;
	}

	public void setTargetSize(Integer targetSize) {
		Validate.notNull(targetSize, "targetSize should not be null");
		this.targetSize = targetSize;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		Validate.notEmpty(value, "value should not be null or empty");
		this.value = value;
	}

	@Override
	public int doStartTag() throws JspException {
		// Checked again here because the finally block clears value, so a reused handler with no
		// new value throws IllegalArgumentException.
		Validate.notEmpty(value, "value should not be null or empty");

		String result = calculateShortValue();

		try {
			if (!StringUtils.isEmpty(var)) {
				this.pageContext.setAttribute(var, result);
			} else {
				JspWriter writer = this.pageContext.getOut();
				writer.print(result);
			}
		} catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// reset the fields for the next possible call
			this.var = null;
			// Clearing targetSize brings the default of 35 back for the next use.
			this.targetSize = null;
			this.value = null;
		}

		return SKIP_BODY;
	}

	private String calculateShortValue() {
		
		int actualTargetSize = this.targetSize == null ? DEFAULT_TARGET_SIZE : this.targetSize.intValue();

		// abbreviateMiddle returns the value unchanged when it is not longer than the target. A
		// 40-character value with target 35 keeps 32 characters, the first 16 and the last 16,
		// around "...", for 35 in total.
		return StringUtils.abbreviateMiddle(this.value, PLACEHOLDER, actualTargetSize);
	}
}
