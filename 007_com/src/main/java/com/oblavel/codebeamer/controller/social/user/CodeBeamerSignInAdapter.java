/*
 * Logs a user into the web session after Spring Social has matched a provider connection to a
 * local user id. The static helpers are also called by SignUpController right after it creates an
 * account. Login sets the current user on the request, and when remembering is enabled it also
 * sets a login cookie.
 */
package com.oblavel.codebeamer.controller.social.user;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.social.SocialConfig;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.utils.CookieUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.web.SignInAdapter;
import org.springframework.web.context.request.NativeWebRequest;

public final class CodeBeamerSignInAdapter implements SignInAdapter {
	private static final Logger logger = Logger.getLogger(CodeBeamerSignInAdapter.class);

	@Autowired
	private SocialConfig socialConfig;

	@Autowired
	private UserDao userDao;

	@Override
	public String signIn(String userId, Connection<?> connection, NativeWebRequest request) {
		HttpServletRequest req = (HttpServletRequest) request.getNativeRequest();
		try {
			logger.info("Logging in user with id <" + userId + ">");

			// userId is the local id stored when the connection was linked. A non-numeric id
			// throws NumberFormatException, which the catch below handles.
			UserDto user = userDao.findById(Integer.valueOf(userId));
			loginUser(user, request, socialConfig.isRememberSocialLogins());

			// The returned URL tells Spring Social where to redirect: the page whose access was
			// intercepted before sign-in.
			return InterceptedUrl.removeInterceptedPageUrl(request.getNativeRequest(HttpServletRequest.class));
		} catch (Exception ex) {
			logger.warn("Failed to log in user with cookie ", ex);
			GlobalMessages.getInstance(req).warn("Failed to log with exception:" + ex.getMessage());
		}
		return "/";
	}

	public static void loginUser(UserDto user, NativeWebRequest request, boolean remember) {
		loginUser(user, remember, (HttpServletRequest)request.getNativeRequest(), (HttpServletResponse)request.getNativeResponse());
	}

	/**
	 * A null user, for example from a failed id lookup, is ignored, so no one is logged in.
	 */
	public static void loginUser(final UserDto user, boolean remember, final HttpServletRequest req, final HttpServletResponse response) {
		if (user == null) {
			return;
		}

		ControllerUtils.setCurrentUser(req, user);
		if (remember) {
			CookieUtils.loginUser(req, response, user);
		}
	}
}
