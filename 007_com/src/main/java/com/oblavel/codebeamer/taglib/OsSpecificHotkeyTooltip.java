package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.ui.view.table.renderer.HotkeyTooltipRenderer;
import com.oblavel.codebeamer.ui.view.table.renderer.ModifierKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Renders an OS specific hotkey tooltip for the given message code and modifier key,
 * and sets it to the optional "var" JSP EL variable or writes it to the jsp page.
 *
 */
public class OsSpecificHotkeyTooltip extends TagSupport {
	private String code = null;
	private String modifierKey = null;
	private String var = null;

	/**
	 * Get the message's key for retrieving it from the message bundle.
	 */
	public String getCode() {
		return this.code;
	}

	/**
	 * Set the message's key for retrieving it from the message bundle.
	 * @param code
	 */
	public void setCode(final String code) {
		Validate.notEmpty(code, "code should not be null or empty");
		this.code = code;
	}
	/**
	 * Get the name of the modifier key for the OS specific string.
	 */
	public String getModifierKey() {
		return this.modifierKey;
	}

	/**
	 * Set the name of the modifier key for the OS specific string.
	 *
	 * @param modifierKey
	 */
	public void setModifierKey(final String modifierKey) {
		Validate.notEmpty(modifierKey, "modifierKey should not be null or empty");
		this.modifierKey = modifierKey;
	}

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
		Validate.notEmpty(var, "var should not be null or empty");
		this.var = var;
	}

	@Override
	public int doStartTag() throws JspException {
		// The renderer comes from the Spring web context each time the tag starts.
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.pageContext.getServletContext());
		HotkeyTooltipRenderer hotkeyTooltipRenderer = ctx.getBean(HotkeyTooltipRenderer.class);

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		UserAgent userAgent = UserAgent.get(request);

		// modifierKey must match a ModifierKey constant name in any case, e.g. "ctrl" becomes
		// "CTRL"; an unknown name throws IllegalArgumentException before the try block, so it is
		// not wrapped in a JspException. A null modifierKey throws NullPointerException.
		String result = hotkeyTooltipRenderer.renderTooltip(code, request.getLocale(), ModifierKey.valueOf(modifierKey.toUpperCase()), userAgent);

		// Print the result to the Writer.
		try {
			if (!StringUtils.isEmpty(var)) {
				// If var given then export it as variable.
				pageContext.setAttribute(var, result);
			} else {
				// If not given then write it to the page.
				JspWriter writer = this.pageContext.getOut();
				writer.print(result);
			}
		} catch (Exception ex) {
			// Errors from exporting or writing are rethrown with only their message.
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Reset state so that tag handlers can be reused.
			this.var = null;
			this.code = null;
			this.modifierKey = null;
		}

		return SKIP_BODY;
	}
}
