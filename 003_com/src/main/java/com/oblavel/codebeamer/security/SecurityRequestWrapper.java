package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper which resolves the user principal and roles from the current application user.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	public static final String ORIGINAL_SERVLET_PATH = "originalServletPath";
	public static final String ORIGINAL_PATH_INFO = "originalPathInfo";

	/**
	 * Request is initialized by robot.<br/>
	 * Only boolean values are stored in the request as request attribute
	 */
	private static final String IS_ROBOT_REQUEST = "IS_ROBOT_REQUEST";

	/**
	 * @param request the original HTTP request
	 */
	public SecurityRequestWrapper(final HttpServletRequest request) {
		// Attributes are set on the wrapped request after super, so the originals are kept before
		// any later forward changes the servlet path.
		super(request);

		// keep the original servlet path and path info as request attributes
		setAttribute(ORIGINAL_SERVLET_PATH, request.getServletPath());
		setAttribute(ORIGINAL_PATH_INFO, request.getPathInfo());
	}

	/**
	 * If the current user of this request has got the specified
	 * permission then the method returns true. otherwise it
	 * returns false.
	 * 
	 * @param permissionCode (It is a JSTL Permission like: sysadmin, any etc.)
	 * @return true if the user-principal is in role identified by the permissionCode
	 *         false on the contrary.
	 */
	public boolean isUserInRole(final String permissionCode) {
		// The principal is cast to UserDto; this holds because getUserPrincipal below only returns
		// ControllerUtils.getCurrentUser.
		return Acl.isUserInRole((UserDto) getUserPrincipal(), permissionCode, this);
	}

	/**
	 * @return the name of the user logged in.
	 */
	@Override
	public String getRemoteUser() {
		final Principal principal = getUserPrincipal();
		// Returns null when no user is current, as the servlet API expects for unauthenticated
		// requests.
		final String username = (principal != null) ? principal.getName() : null;
		return username;
	}

	/**
	 * @return an application specific user principal represented by userName.
	 */
	@Override
	public Principal getUserPrincipal() {
		// The principal is resolved on every call from the application's current user, not from
		// the container login.
		final UserDto user = ControllerUtils.getCurrentUser(this);
		return user;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServletRequestWrapper#getServletPath()
	 */
	@Override
	public String getServletPath() {

		String path = super.getServletPath();

		// Servlets mapped explicitly to servlet name only?
		if (path == null || path.length() == 0) {
			// Servlets mapped by name only can leave the servlet path empty, so the path info
			// stands in for it; the result may still be null.
			path = super.getPathInfo();
		}

		return path;
	}
	
	/**
	 * Set true in case if the request is made by robot.
	 * 
	 * @param robotRequest
	 */
	public void setRobotRequest(final boolean robotRequest) {
		if(robotRequest) {
			// Only TRUE is ever stored; false removes the attribute, so presence alone marks a
			// robot request.
			setAttribute(IS_ROBOT_REQUEST, Boolean.TRUE);
		}else {
			removeAttribute(IS_ROBOT_REQUEST);
		}
	}

	/**
	 * 
	 * @return true if the associated request is done by robot.
	 */
	public boolean isRobotRequest() {
		return getAttribute(IS_ROBOT_REQUEST) != null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// May return null when both servlet path and path info are absent.
		return getServletPath();
	}
}
