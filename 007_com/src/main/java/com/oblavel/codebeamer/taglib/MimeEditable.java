package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.datatransfer.MimeTargetWindow;

import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

/**
 * Conditional TagLib handler, verifies whether mime-type uploaded file is editable in external application.
 *
 */
public class MimeEditable extends ConditionalTagSupport {

	private String varName = null;
	private String value = null;

	public MimeEditable() {
		init();
	}

	/**
	 * @param value Defines mime type
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Exports boolean evaluated result to the designated variable
	 * @param varName
	 */
	public void setVar(String varName) {
		this.varName = varName;
	}

	/**
	 * @see javax.servlet.jsp.jstl.core.ConditionalTagSupport#condition()
	 */
	public boolean condition() {
		// The result is computed before init() clears value, so it reflects the attribute set for
		// this tag use.
		boolean editable = MimeTargetWindow.isAvailableForOfficeEdit(value);
		if (this.varName != null) {
			this.pageContext.setAttribute(this.varName, Boolean.valueOf(editable));
		}
		// Clears the attributes after each evaluation so a reused handler does not carry var or
		// value into the next tag.
		init();
		return editable;
	}

	private void init() {
		this.varName = null;
		this.value = null;
	}
}
