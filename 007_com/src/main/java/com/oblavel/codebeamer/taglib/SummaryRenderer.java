/*
 * Renders a tracker item's name for a user through DtoFieldRenderers taken from the Spring web
 * application context, using the request locale. The result goes to the page attribute named by
 * var, or to the page output when var is empty. When no user was set, the request's current user
 * is used. var, item and user are cleared after every call; htmlEscape is not, so it keeps its
 * last value on a reused handler.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SummaryRenderer extends TagSupport {

	private String var = null;

	private UserDto user = null;

	private TrackerItemDto item = null;

	/**
	 * Defaults to false, which leaves the rendered name unescaped.
	 */
	private boolean htmlEscape;
	
	public String getVar() {
		return var;
	}

	public void setVar(String var) {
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
		// Checked again because item is cleared after every call, so a reused handler with no new
		// item fails here.
		Validate.notNull(item, "item should not be null");

		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.pageContext.getServletContext());
		DtoFieldRenderers dtoFieldRenderers = ctx.getBean(DtoFieldRenderers.class);

		HttpServletRequest request = (HttpServletRequest) this.pageContext.getRequest();
		Locale locale = request.getLocale();

		if (user == null) {
			// Only fills in a missing user; an explicitly set user wins over the current user.
			user = ControllerUtils.getCurrentUser(request);
		}
		// The user is passed along with the item, so the rendered name can depend on that user.
		String result = dtoFieldRenderers.renderNameWithPermissionChecking(user, locale, item);
		if (htmlEscape) {
			// escapeHtml4 turns markup characters into entities, for example < into &lt;.
			result = StringEscapeUtils.escapeHtml4(result);
		}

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
			this.item = null;
			// Clearing user makes the next call fall back to the current request's user instead of
			// reusing this one.
			this.user = null;
		}

		return SKIP_BODY;
	}

	public boolean isHtmlEscape() {
		return htmlEscape;
	}

	public void setHtmlEscape(boolean htmlEscape) {
		this.htmlEscape = htmlEscape;
	}
}
