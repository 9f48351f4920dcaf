package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.support.UserAgent;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * Determines if the User-Agent of the client machine is Macintosh,
 * and sets the result to the optional "var" JSP EL variable or writes it to the jsp page.
 *
 */
public class MacintoshUserAgent extends TagSupport {

	/**
	 * The name of the variable to export (optional).
	 */
	private String var = null;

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
	 */
	public void setVar(final String var) {
		// Rejects null or empty names, so an empty var can only come from the attribute being left
		// unset.
		Validate.notEmpty(var, "var should not be null or empty");
		this.var = var;
	}

	@Override
	public int doStartTag() throws JspException {
		UserAgent userAgent = UserAgent.get((HttpServletRequest) pageContext.getRequest());

		// Print the result to the Writer.
		try {
			// With no var the boolean is printed as "true" or "false" into the page.
			if (!StringUtils.isEmpty(var)) {
				// If var given then export it as variable.
				pageContext.setAttribute(var, userAgent.isMac());
			} else {
				// If not given then write it to the page.
				JspWriter writer = pageContext.getOut();
				writer.print(userAgent.isMac());
			}
		} catch (Exception ex) {
			// Only the message of the cause is kept; its type and stack trace are lost.
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Reset state so that tag handlers can be reused.
			this.var = null;
		}

		return SKIP_BODY;
	}
}
