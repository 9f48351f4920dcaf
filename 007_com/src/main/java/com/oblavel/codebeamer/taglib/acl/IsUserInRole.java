package com.oblavel.codebeamer.taglib.acl;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.ConditionalTagSupport;

import org.apache.log4j.Logger;
import org.apache.taglibs.standard.tag.common.core.Util;

/**
 * The implementation of a conditional custom tag. Returns true or false for
 * the current user matching the supplied role expression.
 */
public class IsUserInRole extends ConditionalTagSupport {
	/** Log instance */
	private static final Logger log = Logger.getLogger(IsUserInRole.class);

	/** Role expression, which resolves to true or false */
	private String roleExpression = null;
	/** Name of exported scoped variable */
	private String varName = null;
	/** Scope of exported variable */
	private String scope = null;

	/**
	 * Calling release in the constructor puts a new instance into the same cleared state as a
	 * reused one.
	 */
	public IsUserInRole() {
		super();
		release();
	}

	/**
	 * Condition that evaluates to true or false.
	 */
	public boolean condition() {
		String role = roleExpression;

		// A missing or empty expression throws instead of evaluating to false, so a broken page
		// fails visibly rather than hiding content quietly.
		if (role == null || role.length() == 0) {
			String msg = "Cannot evaluate role expression: \"" + roleExpression + "\"";
			
			log.error(msg);
			// The message quotes the raw value, which may be the word null.
			throw new IllegalArgumentException(msg);
		}

		// test the condition
		boolean isInRole = isUserInRole(role);

		if (varName != null) {
			pageContext.setAttribute(varName, isInRole, Util.getScope(scope));
		}

		if (log.isDebugEnabled()) {
			log.debug("isUserInRole: <" + role + "> " + isInRole);
		}

		return isInRole;
	}

	/**
	 * Checks if current user is having the specified set of project roles defined as role
	 * expression.
	 * 
	 * @param role
	 *            mandatory role expression to be tested
	 * @return true if user is in role
	 */
	private boolean isUserInRole(String role) {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		UserDto user = ControllerUtils.getCurrentUser(request);
		// The role expression is checked against the current user on this request; how the
		// expression is parsed is left to SecurityRequestWrapper.
		return SecurityRequestWrapper.isUserInRole(user, request, role);
	}	

	@Override
	public void release() {
		super.release();
		this.roleExpression = null;
		this.varName = null;
		this.scope = null;
	}

	/**
	 * JSP attribute which sets the role expression.
	 */
	public void setValue(String exp) {
		this.roleExpression = exp;
	}
	
	/**
	 * JSP attribute which enables to store the condition result in a scoped variable.
	 */
	public void setVar (String value) {
	    this.varName = value;
	}

	/**
	 * Set the scope of the stored variable. Default is PAGE_SCOPE.
	 */
	public void setScope(String scope) {
	    this.scope = scope;
	}
}
