/*
 * JSP tag that renders the breadcrumb link title of a tracker item. It uses the DtoFieldRenderers
 * bean from the web application's Spring context, HTML-encodes the result, and then either stores
 * it in a page attribute or prints it. The user defaults to the request's current user. All three
 * attributes are cleared in a finally block, so every use must set item again.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class BreadcrumbTitleRenderer extends TagSupport {

	private String var = null;
	private UserDto user = null;
	private TrackerItemDto item = null;

	/**
	 * @return Returns the var.
	 */
	public String getVar() {
        return var;
    }

	/**
	 * @param var
	 *            The var to set.
	 */
	public void setVar(String var) {
        // Validate throws IllegalArgumentException for a null or empty name, so var can only be
        // left out, never given as blank.
        Validate.notEmpty(var, "var should not be null or empty");
        this.var = var;
    }

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		Validate.notNull(user, "user should not be null");
		this.user = user;
	}

	public TrackerItemDto getItem() {
		return item;
	}

	public void setItem(TrackerItemDto item) {
		Validate.notNull(item, "item should not be null");
		this.item = item;
	}

	@Override
	public int doStartTag() throws JspException {
		
		// Checked here as well because item is cleared after each use and the setter may not have
		// been called.
		Validate.notNull(item, "item should not be null");
		
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
		// The bean is looked up on every use, and the lookup fails if the context holds no
		// DtoFieldRenderers bean.
		DtoFieldRenderers dtoFieldRenderers = ctx.getBean(DtoFieldRenderers.class);
			
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		
		// A user passed in as an attribute takes precedence over the request's current user.
		if (user == null) {
			user = ControllerUtils.getCurrentUser(request);
		}
		
		// Encoding happens before storing, so a page attribute receives already-escaped text.
		String result = Encode.forHtml(dtoFieldRenderers.renderBreadcrumbLinkTitle(user, item, request));
		
		try {
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, result);
			} else {
				JspWriter writer = pageContext.getOut();
				writer.print(result);
			}
		} catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			this.var = null;
			this.item = null;
			this.user = null;
		}
        return TagSupport.SKIP_BODY;
    }
}
