package com.oblavel.codebeamer.taglib.acl;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * The implementation of a conditional custom tag. Returns true or false for the
 * current user being anonymous
 * 
 */
public class IsAnonymousUser extends ConditionalTagSupport {
	
	/** Name of exported scoped variable */
	private String varName = null;
	/** Scope of exported variable */
	private String scope = null;
	
	/**
	 * Condition that evaluates to true or false.
	 */
	public boolean condition() {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);

		// The result is exported only when var is set; a null scope is passed to Util.getScope,
		// which the doc comment says defaults to page scope.
		boolean isAnonymousUser = Config.isAnonymousUser(user);
		if (varName != null) {
			pageContext.setAttribute(varName, isAnonymousUser, Util.getScope(scope));
		}
		
		return isAnonymousUser;
	}
	
	/**
	 * Clears the exported variable settings so a reused tag does not keep the previous page's
	 * values.
	 */
	@Override
	public void release() {
		super.release();
		this.varName = null;
        this.scope = null;
	}	
	
	/**
	 * JSP attribute which enables to store the condition result in a scoped variable.
	 */
	public void setVar (String value) {
	    varName = value;
	}

	/**
	 * Set the scope of the stored variable. Default is PAGE_SCOPE.
	 */
	public void setScope(String scope) {
	    this.scope = scope;
	}
}
