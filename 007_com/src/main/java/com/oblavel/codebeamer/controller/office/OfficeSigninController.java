/*
 * Signs users in for Office WebDAV access. login renders the form, and doLogin authenticates the
 * posted credentials through the realm proxy, records the login with OfficeUtils and redirects to
 * the verifier path. verify answers 403 with a Basic challenge when the request carries no user
 * credential cookie. The expected flow is GET login, then POST login, then the redirected GET
 * verify.
 */
package com.oblavel.codebeamer.controller.office;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.admin.signin.SigninCommand;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.RealmProxy;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Login controller for WebDAV access for MS Office
 *
 */
@Controller
public class OfficeSigninController {
	private static final Logger logger = Logger.getLogger(OfficeSigninController.class);

	public static final String LOGIN_URL = "/officelogin.spr";
	public static final String VERIFIER_PATH = "/officeverify.spr";

	/**
	 * 30 * 24 * 3600 = 2,592,000 seconds.
	 */
	protected static final int COOKIE_MAX_AGE = 30 * 24 * 3600; // 30 days

	protected static final String MAC_OS_USER_AGENT = "Mac OS";

	/**
	 * The same JSP is used for the first form and for re-display after a failed attempt.
	 */
	private String loginView = "/office/officelogin.jsp";

	@Autowired
	private RealmProxy realmProxy;

	/**
	 * Shows login page.
	 */
	@RequestMapping(value = LOGIN_URL, method = RequestMethod.GET)
	public ModelAndView login(HttpServletRequest request, HttpServletResponse response) {
		// The form is backed by a fresh, empty SigninCommand under the "command" key, which
		// doLogin receives back on POST.
		Map model = new HashMap();
		SigninCommand signinCmd = new SigninCommand();
		model.put("command", signinCmd);
		return new ModelAndView(loginView, model);
	}

	/**
	 * Verifies the logged user; responds with 403 Forbidden if the user is not signed in.
	 */
	@RequestMapping(value = VERIFIER_PATH, method = RequestMethod.GET)
	public void verify(HttpServletRequest request, HttpServletResponse response) {
		// Only the credential cookie is checked; when it is present, nothing is written to the
		// response.
		if (CookieUtils.getUserCredentials(request) == null) { // not logged in
			try {
				returnForbidden(request, response);
			} catch (IOException e) {
				logger.warn("Forbidden redirect failed!", e);
			}
		}

	}

	/**
	 * Processes the login action and redirects the user to the verifier path
	 *
	 * @param request
	 * @param response
	 * @param command
	 * @return the login page on failure, otherwise the redirect to the verifier path
	 * @throws IOException
	 */
	@RequestMapping(value = LOGIN_URL, method = RequestMethod.POST)
	public ModelAndView doLogin(HttpServletRequest request, HttpServletResponse response, @Valid @ModelAttribute SigninCommand command) throws IOException {
		String errorMessage = null;
		UserDto user = ControllerUtils.getCurrentUser(request);

		//If the user is already logged in, don't try to authenticate him.
		if (user == null && StringUtils.isNotBlank(command.getUser()) && StringUtils.isNotBlank(command.getPassword())) {
			try {
				user = realmProxy.authenticate(command.getUser(), command.getPassword(), false);
			} catch (LoginException ex) {
				// The realm's denial reason is shown only when configuration allows it; otherwise
				// errorMessage stays null.
				if (Config.isCauseOfDeniedLoginShown()) {
					errorMessage = ex.getMessage();
				}
			} catch (Exception ex) {
				// Other failures set a message key rather than text, and the cause is logged only
				// at debug level.
				errorMessage = "login.error";
				logger.debug("Authentication failed", ex);
			}
		}

		if (user == null) {
			Map model = new HashMap();

			// The password is cleared so it is not echoed back into the re-rendered form.
			command.setPassword("");
			model.put("command", command);
			model.put("errorMessage", errorMessage);

			return new ModelAndView(loginView, model);
		} else {
			OfficeUtils.loginUser(user, request, response);
			// The redirect is relative to the context path, so the client goes on to the verifier
			// check.
			return new ModelAndView(new RedirectView(VERIFIER_PATH, true));
		}
	}

	private void returnForbidden(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The Basic challenge header is sent together with 403 Forbidden.
		response.setHeader("WWW-Authenticate", "Basic realm=\"user\"");
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
	}

}
