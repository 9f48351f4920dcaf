/*
 * Activates a user account from a link whose "user" parameter carries the account name encrypted
 * by generateSecureId. The request handler decrypts the name and looks up the user. Only a user
 * with status "inactivation" is marked activated, saved, made the session's current user, added to
 * the default projects and redirected to the success view. Every other outcome resolves a message
 * and renders it through the nested ErrorView popup page, which sets a localized title before the
 * base page renders.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

/**
 * This controller handles account activation.
 */
public class ActivateAccountController extends AbstractController {
	private static final Logger logger = Logger.getLogger(ActivateAccountController.class);

	private static final String USER = "user";
	private UserManager userManager;
	private ProjectManager projectManager;
	/**
	 * The static crypter and CRYPT_KEY are shared by the decrypt in handleRequestInternal and the
	 * encrypt in generateSecureId, so both sides must use the same key for issued links to
	 * resolve.
	 */
	private static Crypter crypter = Crypter.getInstance();
	private String successView;
	private static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// trimToNull turns a blank parameter into null, which leaves user null and leads to the
		// unknown-user message.
		String userName = StringUtils.trimToNull(request.getParameter(USER));
		userName = crypter.decrypt(userName, CRYPT_KEY);
		UserDto user = userName == null ? null : userManager.findByName(null, userName);

		Map model = new HashMap();
		// The model carries the decrypted name, not the raw parameter, into whichever view is
		// returned.
		model.put(USER, userName);

		SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);

		String errorMessage = null;

		if (user == null) {
			errorMessage = simpleMessageResolver.getMessage("user.activate.user.unknown", StringEscapeUtils.escapeHtml(userName));
		} else if ("inactivation".equals(user.getStatus())) {
			user = (UserDto) user.clone();

			user.setActivated(true);
			user.setLastLogin(new Date());
			userManager.updateUserWithGeoLocation(user, request, true);

			try {
				ActionData info = new ActionData<UserDto>(request);
				// The DontCheckUserAdminPermission option reaches update through the ActionData
				// passed with it.
				info.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission));

				userManager.update(null, user, null, null, info);
				// Reloads by id after update, so the session and the default-project assignment
				// get the stored state.
				user = userManager.findById(null, user.getId());

				ControllerUtils.setCurrentUser(request, user);
				projectManager.addUserToDefaultProjects(user);

				return new ModelAndView("redirect:" + successView);
			} catch (Throwable ex) {
				errorMessage = simpleMessageResolver.getMessage("user.activate.failed.technical", StringEscapeUtils.escapeHtml(user.getName()), ex.getMessage());
				logger.error(ex.toString(), ex);
			}
		} else {
			UserDto loggedIn = ControllerUtils.getCurrentUser(request);
			// An activated user who is already the session's current user is redirected as a
			// success. Any other status outside "inactivation" gets the already-activated message.
			if (user.isActivated() && user.equals(loggedIn)) {
				logger.info("Account " + user + " is already logged in");
				return new ModelAndView("redirect:" + successView);
			}
			else {
				errorMessage = simpleMessageResolver.getMessage("user.activate.user.already.activated", StringEscapeUtils.escapeHtml(user.getName()));
			}
		}

		return new ModelAndView(new ErrorView(errorMessage), model);
	}

	static class ErrorView extends AbstractSimplePageView {
		private String msg;

		public ErrorView(String msg) {
			super(true);
			setModule(null);
			setPopup(true);
			this.msg = msg;
		}

		@Override
		public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws IOException {
			SimpleMessageResolver simpleMessageResolver = SimpleMessageResolver.getInstance(request);
			setPageTitle(simpleMessageResolver.getMessage("user.activate.failed.page.title"));

			super.render(model, request, response);
		}

		@Override
		protected void renderContent(Map model, PrintWriter out, HttpServletRequest request, HttpServletResponse response) {
			logger.warn(msg);
			// msg is written as given. User names were escaped when the message was built in
			// handleRequestInternal.
			out.println("<div class='error'>" + msg + "</div>");
		}
	}

	/**
	 * Produces the value the handler expects in the "user" parameter, encrypted with the same key
	 * it decrypts with.
	 */
	public static String generateSecureId(UserDto user) {
		return crypter.encrypt(user.getName(), CRYPT_KEY);
	}
}
