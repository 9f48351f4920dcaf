package com.oblavel.codebeamer.taglib;

import java.text.MessageFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks that at most one of two objects is set; either exports the check result to "var" or
 * throws when both are set.
 */
public class MutuallyExclusiveParameterValidator extends TagSupport {

	private static final String EXCEPTION_MESSAGE = "Only one of the objectss ( either {0} or {1} ) is allowed to be non-null.";

	private String var = null;
	private Object object = null;
	private Object otherObject = null;
	private String message = null;

	/**
	 * Get the name of the variable to export.
	 */
	public String getVar() {
		return this.var;
	}

	/**
	 * Set the name of the variable to export.
	 *
	 * @param var
	 *            the name of the variable to export.
	 */
	public void setVar(final String var) {
		this.var = var;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getOtherObject() {
		return otherObject;
	}

	public void setOtherObject(Object otherObject) {
		this.otherObject = otherObject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int doStartTag() throws JspException {
		// True means both are non-null, that is the rule is broken; one or none set gives false.
		boolean result = (object != null && otherObject != null);

		try {
			// If var given then export it as a variable.
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, result);
			} else {
				// Else throw exception.
				if (result) {
					// A blank custom message falls back to the template filled with both objects'
					// string forms.
					String exceptionMessage = StringUtils.isNotBlank(message) ? message
						: MessageFormat.format(EXCEPTION_MESSAGE, object, otherObject);
					throw new IllegalArgumentException(exceptionMessage);
				}
			}
		} catch (Exception ex) {
			// The IllegalArgumentException above also ends up here, so the page sees a
			// JspException carrying its message.
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Reset state so that tag handlers can be reused.
			this.object = null;
			this.otherObject = null;
			this.message = null;
		}

		return SKIP_BODY;
	}
}
