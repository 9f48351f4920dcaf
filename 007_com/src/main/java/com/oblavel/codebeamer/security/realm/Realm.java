package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Depending on the service, authenticates the user.
 */
public interface Realm {
	/**
	 * Authenticate the user
	 * @param username the user-name
	 * @param password the password
	 * @param updateAccount if true, then the user account will be created/modified
	 * @return the authenticated user-dto, or null
	 * @throws LoginException the exception
	 */
	public UserDto authenticate(String username, String password, boolean updateAccount) throws LoginException;

	/**
	 * Authenticate user by the request
	 * @param request the request
	 * @return the authenticated user-dto, or null
	 * @throws LoginException the exception
	 */
	public UserDto authenticate(HttpServletRequest request) throws LoginException;

	/**
	 * Returns the URL of the login page
	 * @param request the request
	 * @param response the response
	 * @param return_to the intercepted URL
	 * @return the login page URL
	 * @throws FailedLoginException the exception
	 */
	public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String return_to) throws FailedLoginException;
}
