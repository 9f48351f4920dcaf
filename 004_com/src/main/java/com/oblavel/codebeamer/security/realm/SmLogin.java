/*
 * Authenticates the request through the delegate realm stored in the servlet context, then picks
 * one target page and either redirects or forwards to it. A failed login forwards to a
 * permission-denied page with a global error message. A failed license allocation clears the user
 * and forwards to a license page. A non-empty status from authenticate leads to a password-reset
 * page, which is forwarded only when the status equals PENDING. Otherwise the user goes to the
 * session list or to the intercepted page.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Servlet to authenticate user using SiteMinder.
 */
public class SmLogin extends HttpServlet {

	private static final Logger log = Logger.getLogger(SmLogin.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The context attribute "realm" must hold a RealmProxy whose delegate is an SMRealm, or
		// the casts throw.
		RealmProxy realm = (RealmProxy) getServletContext().getAttribute("realm");

		SMRealm smRealm = (SMRealm) realm.getDelegateRealm();

		// authenticate appends to this buffer, and an empty buffer afterwards means no password
		// reset is needed.
		StringBuffer status = new StringBuffer();
		UserDto user = smRealm.authenticate(request, status);

		String targetURL = null;
		// Redirects go through the client with the context path prefixed, while forwards stay on
		// the server so request attributes such as errors reach the target.
		boolean redirect = true;

		// errors to be displayed
		ActionErrors errors = new ActionErrors();

		if (user == null) {
			targetURL = "/permissionDenied.do";
			redirect = false;

			ActionMessage error = null;
			if (user == null) {
				error = new ActionMessage("login.unavailable");
			}
			errors.add(ActionErrors.GLOBAL_MESSAGE, error);

			// set the error information into the request variables
			request.setAttribute(Globals.ERROR_KEY, errors);
		} else {
			// allocate floating license for the codeBeamer user
			if (Ellenorzo.allocateLicense(request, user) != null) {
				user = null;
				targetURL = "/low_licenses.do";
				redirect = false;
			} else {
				if (status.length() != 0) {
					targetURL = "/updateUser.spr?reset_password=true";

					if (status.toString().equals(SMRealm.PENDING)) {
						// For example, eauthid 42 gives
						// "/updateUser.spr?reset_password=true&eauthid=42", which is forwarded.
						targetURL += "&eauthid=" + user.getEauthid();
						redirect = false;
					}
				} else {
					Boolean hasActiveSession = (Boolean) request.getAttribute("userHasActivesession");

					if (hasActiveSession != null && hasActiveSession) {
						targetURL = "/user_sessions.do";
					} else {
						// If this returns null, trimToEmpty below turns it into "", so the
						// redirect goes to the bare context path.
						targetURL = InterceptedUrl.removeInterceptedPageUrl(request);
					}
				}
			}
		}

		// This runs on every path, so a failed login or license stores null as the current user.
		ControllerUtils.setCurrentUser(request, user);

		targetURL = StringUtils.trimToEmpty(targetURL);
		if (redirect) {
			String page = request.getContextPath() + targetURL;
			log.info("sendRedirect: <" + page + ">");
			response.sendRedirect(page);
		} else {
			RequestDispatcher rd = request.getRequestDispatcher(targetURL);
			if (rd != null) {
				try {
					rd.forward(request, response);
				} catch (ServletException ex) {
					// A ServletException is only logged, while an IOException propagates out of
					// service.
					log.fatal(ex.toString(), ex);
				}
			} else {
				log.fatal("Could not forward to page: <" + targetURL + ">");
			}
		}
	}
}
