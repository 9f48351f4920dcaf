/*
 * Decides whether the current request's user counts as a service-desk-only user and exposes the
 * answer as a Boolean. doStartTag gets UserManager from the Spring web application context and the
 * current user from ControllerUtils, then requires both static checks to pass. The result is
 * stored in the page attribute named by var, or printed to the page when var is empty. var is
 * cleared after every call, so a reused handler prints unless var is set again.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ServiceDeskConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ServiceDeskUserDetector extends TagSupport {

	private String var = null;

	/**
	 * The conditions short-circuit in order, so a null user never reaches the config or
	 * userManager checks; the result is true only when the service desk is enabled, the user is a
	 * support user and the license flag is on.
	 */
	public static boolean isServiceDeskEnabledForUser(UserDto user, UserManager userManager) {
		ServiceDeskConfig serviceDeskConfig = Config.getServiceDeskConfig();

		return (user != null && serviceDeskConfig.isEnabled() && userManager.isSupportUser(user) && serviceDeskConfig.isLicenseEnabled());
	}

	/**
	 * Requires the user to be a support user with exactly one group, so membership in any further
	 * group makes this false.
	 */
	public static boolean isSupportUserOnly(UserDto user, UserManager userManager) {
		List<UserGroup> groups = userManager.getUserGroups(user);

		return (user != null && userManager.isSupportUser(user) && groups.size() == 1);
	}

	public String getVar() {
		return var;
	}

	public void setVar(String var) {
		// Validate.notEmpty throws IllegalArgumentException for a null or empty name.
		Validate.notEmpty(var, "var should not be null or empty");
		this.var = var;
	}

	@Override
	public int doStartTag() throws JspException {

		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
		UserManager userManager = ctx.getBean(UserManager.class);

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		UserDto user = ControllerUtils.getCurrentUser(request);


		// Starts as FALSE, so a missing user or any failed check leaves false.
		Boolean result = Boolean.FALSE;

		if (isServiceDeskEnabledForUser(user, userManager) && isSupportUserOnly(user, userManager)) {
			result = Boolean.TRUE;
		}

		try {
			if (!StringUtils.isEmpty(var)) {
				// The two-argument setAttribute stores the Boolean in page scope; the else branch
				// prints it as the text true or false.
				pageContext.setAttribute(var, result);
			} else {
				JspWriter writer = pageContext.getOut();
				writer.print(result);
			}
		} catch (Exception ex) {
			throw new JspException("Error: " + ex.getMessage());
		} finally {
			// Cleared in finally so the reset also happens when writing fails.
			var = null;
		}

		return SKIP_BODY;
	}
}
