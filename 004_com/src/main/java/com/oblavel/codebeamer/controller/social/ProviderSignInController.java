/*
 * Extends Spring Social's provider sign-in controller under /signin with this application's URLs
 * and error handling. The constructor sets the local login page as the sign-in URL,
 * "/social/signup" as the sign-up URL and the configured external base URL as the application URL.
 * A POST that starts a sign-in first logs out any current session through cookies. OAuth1 and
 * OAuth2 callbacks catch every Throwable, post a warning naming the provider and redirect to the
 * login page.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.utils.CookieUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.social.connect.ConnectionFactoryLocator;
import org.springframework.social.connect.UsersConnectionRepository;
import org.springframework.social.connect.web.SignInAdapter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.servlet.view.RedirectView;

@Controller
@RequestMapping("/signin")
public class ProviderSignInController extends org.springframework.social.connect.web.ProviderSignInController {

	private static final Logger logger = Logger.getLogger(ProviderSignInController.class);

	/**
	 * Used both as the sign-in URL and as the redirect target after a failed callback, where the
	 * context path is prefixed.
	 */
	private String signInUrl = "/login.spr";

	public ProviderSignInController(
			ConnectionFactoryLocator connectionFactoryLocator,
			UsersConnectionRepository usersConnectionRepository,
			SignInAdapter signInAdapter) {
		super(connectionFactoryLocator, usersConnectionRepository, signInAdapter);
		// Field initializers run before the rest of the constructor body, so signInUrl already
		// holds "/login.spr" here.
		setSignInUrl(signInUrl); //Actual sign in (login) page
		setSignUpUrl("/social/signup");

		useCodeBeamerExternalUrl();
	}

	private void useCodeBeamerExternalUrl() {
		LocationURL cbLocation = Config.getLocationURL();
		// This base URL becomes the application URL from which Spring Social builds provider
		// callback addresses, instead of one derived from the incoming request.
		String cbUrl = cbLocation.getCodeBeamerBaseUrl(true);
		logger.info("Social provider is using url <" + cbUrl + "> for social-login's callback");
		setApplicationUrl(cbUrl);
	}

	@Override
	@RequestMapping(value = "/{providerId}", method = RequestMethod.POST)
	public RedirectView signIn(@PathVariable String providerId, NativeWebRequest request) {
		logger.info("Forcing logout for CB account if the user was logged in previously, because the social login is used.");
		// Logout happens before super.signIn, so the provider redirect starts without an existing
		// local login.
		CookieUtils.logout(request.getNativeRequest(HttpServletRequest.class), request.getNativeResponse(HttpServletResponse.class));

		return super.signIn(providerId, request);
	}

	@Override
	@RequestMapping(value = "/{providerId}", method = RequestMethod.GET, params = "oauth_token")
	public RedirectView oauth1Callback(@PathVariable String providerId,
			NativeWebRequest request) {
		try {
			return super.oauth1Callback(providerId, request);
		} catch (Throwable th) {
			return handleCallbackError(providerId, request, th);
		}
	}

	@Override
	@RequestMapping(value = "/{providerId}", method = RequestMethod.GET, params = "code")
	public RedirectView oauth2Callback(@PathVariable String providerId,
			@RequestParam("code") String code, NativeWebRequest request) {
		try {
			return super.oauth2Callback(providerId, code, request);
		} catch (Throwable th) {
			return handleCallbackError(providerId, request, th);
		}
	}

	private RedirectView handleCallbackError(String providerId, NativeWebRequest request, Throwable th) {
		HttpServletRequest httpReq = request.getNativeRequest(HttpServletRequest.class);
		GlobalMessages globalMessages = GlobalMessages.getInstance(httpReq);
		// providerId must exactly match a SupportedProviders constant name, e.g. "facebook";
		// otherwise valueOf throws IllegalArgumentException out of this handler.
		globalMessages.warn("login.social.failed.technical.error", SupportedProviders.valueOf(providerId).getDisplayName());
		logger.warn("Failed to log in with " + providerId + ", error in callback", th);
		// The redirect goes to the login page under the context path, e.g. "/cb" + "/login.spr".
		return new RedirectView(httpReq.getContextPath() + signInUrl);
	}


}
