/*
 * Handles the "/signup" step of social login. With automatic account creation on, it builds a
 * local account from the pending provider connection and links the connection to the new user's
 * id. It then logs the user in, posts a message linking to the user page and redirects to the page
 * returned by InterceptedUrl. If no account is created it redirects to the root, and with
 * automatic creation off it throws UnsupportedOperationException.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.controller.social.user.CodeBeamerSignInAdapter;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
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

import sun.awt.image.ImageFormatException;

@Controller
public class SignUpController {

	@Autowired
	private SocialConfig socialConfig;
	@Autowired
	private SocialManager socialManager;


	@RequestMapping("/signup")
	public View singUp(NativeWebRequest request) throws ChangeVetoedException, IOException, ImageFormatException {
		// Reads the connection that the sign-in flow left pending for this request's session.
		Connection<?> pendingConnection = ProviderSignInUtils.getConnection(request);
		HttpServletRequest httpRequest = (HttpServletRequest) request.getNativeRequest();

		if (socialConfig.automaticallyCreateAccount) {
			UserDto user = socialManager.createCodebeamerAccount(pendingConnection, new ActionData(httpRequest));
			if (user != null) {
				// The user id is passed as a string, the same form SocialConfig uses when creating
				// a user's connection repository.
				ProviderSignInUtils.handlePostSignUp(String.valueOf(user.getId()), request);
				CodeBeamerSignInAdapter.loginUser(user, request, socialConfig.isRememberSocialLogins());
				String userPageUrl = httpRequest.getContextPath() + user.getUrlLink();
				GlobalMessages globalMessages = GlobalMessages.getInstance(httpRequest);
				globalMessages.info("login.social.account.created", userPageUrl);
				// The true flag makes the redirect relative to the context path.
				return new RedirectView(InterceptedUrl.removeInterceptedPageUrl((HttpServletRequest) request.getNativeRequest(HttpServletRequest.class)), true);
			}
			// A null user from createCodebeamerAccount leads to the root page without login or
			// message.
			return new RedirectView("/", true);
		} else {
			throw new UnsupportedOperationException("not yet implemented!");
		}
	}
}
