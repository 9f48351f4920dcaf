/*
 * Handles /signup, which finishes a social sign-in from the connection left pending in the
 * session. It creates a local account through SocialManager, links the pending connection to the
 * new user's id, logs the user in and redirects. If no account is created, the user is sent to the
 * root instead.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.controller.social.user.CodeBeamerSignInAdapter;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.InterceptedUrl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.web.ProviderSignInUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class SignUpController {
	@Autowired
	private SocialConfig socialConfig;

	@Autowired
	private SocialManager socialManager;

	@RequestMapping("/signup")
	public View singUp(NativeWebRequest request) throws ChangeVetoedException, IOException, AccessRightsException {
		// A fresh helper is built on each request from the configured locator and repository. It
		// reads and completes the sign-in attempt stored in the session.
		ProviderSignInUtils providerSignInUtils = new ProviderSignInUtils(socialConfig.connectionFactoryLocator(), socialConfig.usersConnectionRepository());
		Connection<?> pendingConnection = providerSignInUtils.getConnectionFromSession(request);

		HttpServletRequest httpRequest = (HttpServletRequest)request.getNativeRequest();
		if (socialConfig.automaticallyCreateAccount) {
			UserDto user = socialManager.createCodebeamerAccount(pendingConnection, new ActionData<HttpServletRequest>(httpRequest));
			if (user != null) {
				// Links the provider connection to the new account, with the new user's id as the
				// local user key. Later sign-ins with the same provider account can then resolve
				// to this user.
				providerSignInUtils.doPostSignUp(String.valueOf(user.getId()), request);
				//logged-in user
				CodeBeamerSignInAdapter.loginUser(user, request, socialConfig.isRememberSocialLogins());
				// The new user's page link is prefixed with the context path and passed as the
				// argument of the info message.
				String userPageUrl = httpRequest.getContextPath() + user.getUrlLink();
				GlobalMessages globalMessages = GlobalMessages.getInstance(httpRequest);
				globalMessages.info("login.social.account.created", userPageUrl);
				// Redirects to the page stored when access was intercepted and removes it from the
				// request state. The true flag makes the URL context-relative.
				return new RedirectView(InterceptedUrl.removeInterceptedPageUrl(request.getNativeRequest(HttpServletRequest.class)), true);
			} else {
				// A null user means no account was created, so the user is sent to the application
				// root without being logged in.
				return new RedirectView("/", true);
			}
		} else {
			throw new UnsupportedOperationException("not yet implemented!");
		}
	}
}
