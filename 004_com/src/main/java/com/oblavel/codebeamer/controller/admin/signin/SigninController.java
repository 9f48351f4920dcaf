/*
 * Handles sign-in and sign-out. On POST, login authenticates through the Realm stored in the
 * servlet context, checks the optional login permission, records geolocation, allocates a license
 * and redirects. logout clears and invalidates the session, ends the user's tracked sessions and
 * redirects to the logoff URL. Both accept a targetURL parameter, which is remembered as the
 * intercepted page only when it points at this server.
 */
package com.oblavel.codebeamer.controller.admin.signin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SigninController {
	/** The logger */
	private static final Logger logger = Logger.getLogger(SigninController.class);

	/**
	 * Fallback redirect target when there is no intercepted page or configured logoff URL.
	 */
	private String defaultUrl = "/";

	private String loginView = "/admin/loginInfo.jsp";

	@Autowired
	private LdapRealmConfigurator ldapConfigurator;

	@Autowired
	private UserManager userManager;

	@Autowired
	private UserDao userDao;

	@RequestMapping("/login")
	public ModelAndView login(HttpServletRequest request, HttpServletResponse response, @Valid @ModelAttribute SigninCommand command, BindingResult bindingResult) {
		// Runs for both GET and POST, so a local targetURL is recorded as the intercepted page
		// before any redirect below reads it.
		saveTargetUrlAsInterceptUrl(request);
		if (request.getMethod().equalsIgnoreCase("POST")) {
			if (StringUtils.isNotEmpty(request.getParameter("_cancelled"))) {
				return new ModelAndView("redirect:" + InterceptedUrl.removeInterceptedPageUrl(request));
			}

			UserDto loggedInUser = null;
			String message = null;
			String messageKey = "login.error";
			// An exception during authentication is reported with the "errors.message" key and its
			// message. A plain null user gets the generic "login.error" key.
			try {
				loggedInUser = authenticate(request, command.getUser(), command.getPassword(), bindingResult);
			} catch (Exception ex) {
				logger.warn(ex.toString(), ex);
				messageKey = "errors.message";
				message = ex.getMessage();
			}
			if (loggedInUser == null) {
				bindingResult.addError(new ObjectError("user", new String[] { messageKey }, new String[] { message }, null));
			} else {
				// Only an authenticated user reaches license allocation. A returned error is added
				// to the binding result and so blocks the redirect below.
				ObjectError error = Ellenorzo.allocateLicense(request, loggedInUser);
				if (error != null) {
					bindingResult.addError(error);
				}
			}

			// Success needs a user and no binding errors, including the @Valid errors on the
			// command.
			if (!bindingResult.hasErrors() && (loggedInUser != null)) {
				// Signin success
				if (command.isRemember()) {
					// Remember login
					CookieUtils.loginUser(request, response, loggedInUser);
				}

				// The userHasActivesession request attribute, checked after license allocation,
				// sends the user to the session list instead of the target page.
				Boolean hasActiveSession = (Boolean) request.getAttribute("userHasActivesession");
				if(hasActiveSession != null && hasActiveSession) {
					return new ModelAndView("redirect:/user_sessions.do");
				} else {
					String url = InterceptedUrl.removeInterceptedPageUrl(request, defaultUrl);
					logger.info("Successfully logged in, redirecting to " + url);
					return new ModelAndView("redirect:" + url);
				}
			}
		}

		// GET requests and failed POSTs end here and redisplay the login view.
		handleSocialLoginResults(request);

		if (bindingResult.hasErrors()) {
			// The password is blanked so it is not rendered back into the form after a failure.
			command.setPassword("");
		}

		Map model = populateModel(request, command);
		model.put("bindingResult", bindingResult);
		return new ModelAndView(loginView, model);
	}

	private void handleSocialLoginResults(HttpServletRequest request) {
		if("multiple_users".equals(request.getParameter("error"))) {
			GlobalMessages globalMessages = GlobalMessages.getInstance(request);
			globalMessages.error("login.social.failed.multiple.users");
		}
	}

	private Map populateModel(HttpServletRequest request, SigninCommand command) {
		Map model = new HashMap();

		UserAgent userAgent = UserAgent.get(request);
		model.put("command", command);
		model.put("userAgent", userAgent);
		model.put("sslPort", Integer.toString(Config.getSSLPort()));
		model.put("canRegister", !"sysadmin".equals(Config.getRegistration()));
		model.put("isCookiesAllowed", Config.isCookiesAllowed());

		// The lost-password link is offered only when mail sending is allowed, the client is not a
		// robot and no enabled LDAP realm is configured. An unknown user agent counts as not a
		// robot.
		boolean lostPasswordAvailable = Config.isSendLostPasswordPerMailAllowed()
										&& (userAgent == null || !userAgent.isRobot())
										&& ((this.ldapConfigurator == null)
												|| (this.ldapConfigurator.getRealm() == null)
												|| (!this.ldapConfigurator.getRealm().isEnabled()));
		model.put("lostPasswordAvailable",lostPasswordAvailable);

		boolean hasInterceptedPageUrl = StringUtils.isNotEmpty(InterceptedUrl.getInterceptedPageUrl(request));
		model.put("showCancel", hasInterceptedPageUrl);
		
		return model;
	}

	private UserDto authenticate(HttpServletRequest request, String user, String password, BindingResult bindingResult) {
		ServletContext servletContext = request.getSession().getServletContext();
		Realm realm = (Realm) servletContext.getAttribute("realm");
		// Without a realm in the servlet context nobody can sign in, and login then shows the
		// generic login error.
		if (realm == null) {
			logger.error("No realm found");
			return null;
		}

		UserDto loggedInUser = realm.authenticate(user, password);

		String loginPermission = Config.getLoginPermission();
		// When a login permission is configured, an authenticated user lacking it becomes a failed
		// login. A permission name that Acl cannot find is only logged and does not block the
		// user.
		if ((loggedInUser != null) && (loginPermission != null)) {
			PermissionDto perm = Acl.findPermission(loginPermission);
			if (perm == null) {
				logger.error("Wrong permission <" + loginPermission + ">");
			} else {
				boolean allow = Acl.hasUserPermission(loggedInUser, perm);
				if (!allow) {
					logger.info("User is not allowed to login");
					loggedInUser = null;
				}
			}
		}

		// After a successful login, a clone of the user returned by Acl.findUser gets its
		// geolocation set from the request and is written through UserDao.
		if (loggedInUser != null) {
			UserDto existingUser = Acl.findUser(loggedInUser.getId());
			existingUser = (UserDto) existingUser.clone();
			userManager.updateUserWithGeoLocation(existingUser, request, false);
			userDao.update(existingUser);
		}
		return loggedInUser;
	}

	@RequestMapping(value = "/logout", method = RequestMethod.GET)
	public String logout(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		if (session != null) {
			// The user and remote address are captured before the session is cleared, then passed
			// to SessionListener.destroyUserSessions after invalidation.
			UserDto user = ControllerUtils.getCurrentUser(request);

			String host = request.getRemoteAddr();

			// Remember-me cookies are removed only when Config asks for cookies to be forgotten.
			if (Config.isForgetCookies()) {
				CookieUtils.logout(request, response);
			}

			// Attribute removal and invalidation are guarded separately. A failure in the first
			// still lets the session be invalidated, and an already invalid session does not abort
			// logout.
			try {
				invalidateSessionAttributes(session);
			} catch (Throwable ex) {
				logger.warn("Invalidating error;" + ex.getMessage());
			}

			try {
				session.invalidate();
			} catch (Throwable ex) {
				// ignore session as if it was already expired.
			}

			SessionListener.destroyUserSessions(user, host);
			SessionListener.getUserCount(null);

			String logoffURL = Config.getLogoffURL();
			if (logoffURL == null) {
				logoffURL = defaultUrl;
			}
			saveTargetUrlAsInterceptUrl(request);
			return "redirect:" + logoffURL;
		}
		return defaultUrl;
	}

	private void saveTargetUrlAsInterceptUrl(HttpServletRequest request) {
		String targetURL = StringUtils.trimToNull(request.getParameter("targetURL"));
		if (targetURL != null && isLocalUrl(request, targetURL)) {
			InterceptedUrl.setInterceptedPageUrl(request, targetURL);
		}
	}

	/**
	 * Accepts relative references (no scheme and no authority) and http or https URLs whose host
	 * equals the request's server name, ignoring case; the port is not compared. "/issues/5"
	 * passes, "//other.host/x" fails because it has an authority but no scheme, and an unparsable
	 * string fails.
	 */
	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}

	/**
	 * Remove all attributes from the session.
	 */
	private void invalidateSessionAttributes(HttpSession session) {
		// Each attribute is removed inside its own try, so one failing removal does not stop the
		// rest.
		Enumeration en = session.getAttributeNames();
		while (en.hasMoreElements()) {
			String attributeName = (String) en.nextElement();
			try {
				if (logger.isTraceEnabled()) {
					logger.trace("Removing session attribute <" + attributeName + ">");
				}
				session.removeAttribute(attributeName);
			} catch (Throwable ex) {
				// ignore
			}
		}
	}
}
