/*
 * Custom tag that renders its body into a string, wraps it in a tooltip for a DTO through
 * DefaultTooltipRenderer, and writes the result to the page; nothing is written when no dto is
 * set.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.ui.view.DefaultTooltipRenderer;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class TooltipWrapper extends SimpleTagSupport {
	private BaseDto dto = null;

	private String cssClass = null;
	
	public BaseDto getDto() {
		return dto;
	}

	public void setDto(BaseDto dto) {
		this.dto = dto;
	}	
	public String getCssClass() {
		return cssClass;
	}
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}	

	@Override
	public void doTag() throws JspException, IOException {
		JspWriter jspWriter = getJspContext().getOut();
		StringWriter stringWriter = new StringWriter();
		StringBuffer bodyContent = new StringBuffer();
		DefaultTooltipRenderer defaultTooltipRenderer = new DefaultTooltipRenderer();
		
		// The body is rendered before the dto check, so it is evaluated even when nothing is
		// output.
		getJspBody().invoke(stringWriter);
		try {
			if (dto != null) {
				bodyContent.append(defaultTooltipRenderer.renderTooltip(dto, stringWriter.toString(), cssClass));
				jspWriter.write(bodyContent.toString());
			}
		}
		catch (Exception ex) {
			// Any failure from rendering or writing becomes a JspException carrying only the
			// message.
			throw new JspException("Error: " + ex.getMessage());
		}
		finally {
			// Fields are cleared after each call, so values do not carry over to a later doTag on
			// this instance.
			dto = null;
			cssClass = null;
		}
	}
}
