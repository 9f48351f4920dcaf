/*
 * JSP tag that builds the common menu markup from the CommonMenuComponentsRenderer bean in the web
 * application's Spring context. It takes the search menu in its header or toolbar form, chosen by
 * isHeader, and appends the user link and history. The combined text is stored in a page attribute
 * or written to the page. Both attributes return to their defaults after each use.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.CommonMenuComponentsRenderer;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Renders the search menu (header or toolbar variant) followed by the user link and history.
 */
public class CommonMenuComponents extends TagSupport {
	private String var = null;
	/**
	 * Defaults to the header form; the setter rejects null.
	 */
	private Boolean isHeader = true;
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
        Validate.notEmpty(var, "var should not be null or empty");
        this.var = var;
    }

	/**
	 * @return the isHeader
	 */
	public Boolean getIsHeader() {
		return isHeader;
	}

	/**
	 * @param isHeader the isHeader to set
	 */
	public void setIsHeader(Boolean isHeader) {
		Validate.notNull(isHeader, "isHeader should not be null");
		this.isHeader = isHeader;
	}

	@Override
	public int doStartTag() throws JspException {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
		CommonMenuComponentsRenderer commonMenuComponentsRenderer = ctx.getBean(CommonMenuComponentsRenderer.class);
		
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		Locale locale = request.getLocale();
		UserDto user = ControllerUtils.getCurrentUser(request);
		StringBuilder builder = new StringBuilder();
		
		// Any value other than TRUE selects the toolbar form of the search menu.
		if (Boolean.TRUE.equals(isHeader))
		    builder.append(commonMenuComponentsRenderer.getSearchMenuInHeader(request, user, locale));
		else
		    builder.append(commonMenuComponentsRenderer.getSearchMenuInToolbar(request, user, locale));
		
		// Appended after the search menu in both forms, using the same request, user and locale.
		builder.append(commonMenuComponentsRenderer.getUserLinkAndHistory(request, user, locale));
		
		try {
			// With no var the markup is printed; with one it only goes into page scope.
			if (!StringUtils.isEmpty(var)) {
				pageContext.setAttribute(var, builder.toString());
			} else {
				JspWriter writer = pageContext.getOut();
				writer.print(builder.toString());
			}
		} catch (Exception ex) {
			// Any failure while storing or writing is wrapped, keeping only its message.
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Resets to the defaults, so a reused instance starts with no var and the header form.
			this.var = null;
			this.isHeader = true;
		}
        return TagSupport.SKIP_BODY;
    }
}
