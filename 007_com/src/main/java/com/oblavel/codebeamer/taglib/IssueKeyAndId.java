/*
 * Renders a referable object's key-and-id text through KeyAndIdUtils. It stores the text in var
 * when var is non-empty, or else prints it. var and dto are cleared after each use, but
 * useKeyInLabel keeps its last value.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

public class IssueKeyAndId extends TagSupport {
	private String var = null;
	private ReferableDto dto = null;
	private boolean useKeyInLabel = false;

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		// Validate throws IllegalArgumentException for a null or empty name.
		Validate.notEmpty(var, "var should not be null or empty");
		this.var = var;

	}

	public ReferableDto getDto() {
		return dto;
	}

	public void setDto(ReferableDto dto) {
		Validate.notNull(dto, "dto should not be null");
		this.dto = dto;
	}

	public boolean isUseKeyInLabel() {
		return useKeyInLabel;
	}

	public void setUseKeyInLabel(boolean useKeyInLabel) {
		this.useKeyInLabel = useKeyInLabel;
	}

	@Override
	public int doStartTag() throws JspException {
		// Checked again because dto is cleared after each call, so a reused handler may have none.
		Validate.notNull(dto, "dto should not be null");

		String result = KeyAndIdUtils.renderKeyAndId(dto, useKeyInLabel);

		try {
			// An unset or empty var means the text is printed instead of stored.
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, result);
			} else {
				JspWriter writer = pageContext.getOut();
				writer.print(result);
			}
		} catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Runs even when writing fails, so the next use cannot see this call's object.
			this.var = null;
			this.dto = null;
		}
		return SKIP_BODY;
	}
}
