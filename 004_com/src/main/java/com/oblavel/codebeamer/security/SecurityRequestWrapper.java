package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This is an extended HttpServletRequestWrapper. It overrides the methods
 * isUserInRole, getRemoteUser and getUserPrincipal.
 *
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * An attribute to store the original, untouched servlet path
	 */
	public static final String ORIGINAL_SERVLET_PATH = "originalServletPath";

	/**
	 * An attribute to store the original, untouched path info
	 */
	public static final String ORIGINAL_PATH_INFO = "originalPathInfo";

	/**
	 * Only the presence of this request attribute marks a robot request; its value is never read.
	 */
	private static final String IS_ROBOT_REQUEST = "IS_ROBOT_REQUEST";

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
		// Records the container's values before any code can change them. getServletPath below can
		// return path info instead, so these attributes keep the untouched originals.
		setAttribute(ORIGINAL_SERVLET_PATH, request.getServletPath());
		setAttribute(ORIGINAL_PATH_INFO, request.getPathInfo());
	}

	public boolean isUserInRole(String role) {
		// The cast holds because getUserPrincipal only ever returns a UserDto, possibly null.
		boolean inRole = Acl.isUserInRole((UserDto) getUserPrincipal(), role, this);
		return inRole;
	}

	public String getRemoteUser() {
		Principal principal = this.getUserPrincipal();
		String username = (principal != null) ? principal.getName() : null;
		return username;
	}

	/**
	 * Resolved again on every call from the current request, not cached in the wrapper.
	 */
	public Principal getUserPrincipal() {
		UserDto user = ControllerUtils.getCurrentUser(this);
		return user;
	}

	@Override
	public String getServletPath() {
		String path = super.getServletPath();

		// fall back to the path info when the servlet path is empty
		if( path == null || path.length() == 0 ) {
			path = super.getPathInfo();
		}

		return path;
	}

	/**
	 * Set up as the current request as originated from Robot.
	 * @param robotRequest
	 */
	public void setRobotRequest(boolean robotRequest) {
		if (robotRequest) {
			this.setAttribute(IS_ROBOT_REQUEST, Boolean.TRUE);
		} else {
			this.removeAttribute(IS_ROBOT_REQUEST);
		}
	}

	public boolean isRobotRequest() {
		return getAttribute(IS_ROBOT_REQUEST) != null;
	}

	@Override
	public String toString() {
		// Gives log output the effective path rather than the object identity.
		return getServletPath();
	}
}
