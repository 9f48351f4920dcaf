/*
 * Signs a user in for the current request and, only if remember-me is set, also issues the login
 * cookie through CookieUtils; a null user returns without touching the request or response.
 */
package com.oblavel.codebeamer.controller.social.user;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.CookieUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoLogin {

	public static void loginUser(UserDto aUser, boolean rememberMe, HttpServletRequest req, HttpServletResponse response) {
		if (aUser == null) {
			return;
		}

		ControllerUtils.setCurrentUser(req, aUser);

		if (rememberMe) {
			CookieUtils.loginUser(req, response, aUser);
		}
	}

}
