/*
 * Authenticates the request through the SMRealm kept in the servlet context's RealmBase, then
 * picks a target page from the outcome. A null user forwards to the denial page with a global
 * error message, and a failed license allocation forwards to the license page. Otherwise the
 * status buffer and session state choose between the user edit page, the active-sessions page or a
 * stored target URL. The resulting user, null on either failure, is set as the current user before
 * redirecting or forwarding.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Ellenorzo;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * SMLogin servlet. This hooks to the login process and reads parameters from HTTP header and bypasses the login page.
 */
public class SmLogin extends HttpServlet {

	private static final Logger log = Logger.getLogger(SmLogin.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		// Assumes the attribute is present and wraps an SMRealm; otherwise these casts and calls
		// throw at runtime.
		RealmBase realm = (RealmBase) getServletContext().getAttribute(RealmBase.NAME);
		SMRealm smRealm = (SMRealm) realm.getRealm();
		// Filled by authenticate: it stays empty for an existing user and is non-empty when the
		// user was just created.
		StringBuffer status = new StringBuffer();
		UserDto user = (UserDto) smRealm.authenticate(request, status);
		String targetURL = null;
		boolean redirect = true;
		ActionErrors errors = new ActionErrors();
		if( user == null ) {
			// permission denied
			targetURL = "/permissionDenied.do";
			// Forwarding keeps the request attributes, so the error messages stored below reach
			// the denial page; a redirect would drop them.
			redirect = false;
			ActionMessage error = null;
			if(user == null) {
				error = new ActionMessage("login.unavailable");
			}
			errors.add(ActionErrors.GLOBAL_MESSAGE, error);
			request.setAttribute(Globals.ERROR_KEY, errors);
		}
		else if (!Ellenorzo.allocateLicense(request, user, errors)) {
			// Low licenses!
			user = null;
        	targetURL = "/low_licenses.do";
        	redirect = false;
		}
		else {
			if( status.length() != 0 ) {
				// user created, show user edit page
				targetURL = "/updateUser.spr?reset_password=true";
				// A pending user gets their eauthid appended to the query and is forwarded instead
				// of redirected.
				if( status.toString().equals(SMRealm.PENDING) ) {
					// user pending admin activation, show the wait page
					targetURL += "&eauthid=" + user.getEauthid();
					redirect = false;
				}
			}
			else {
				Boolean hasActiveSession = (Boolean) request.getAttribute("userHasActivesession");
				if (hasActiveSession != null && hasActiveSession) {
					// session was already established, ask the user	
					targetURL = "/user_sessions.do";
				}
				else {				
					// get targetURL that was stored or login was failed
	                HttpSession session = request.getSession();
	                targetURL = (String) session.getAttribute("targetURL");
	                // Removing the attribute means a stored target is used only once; if none was
	                // stored, targetURL is null here.
	                session.removeAttribute("targetURL");
				}
			}
		}

		ControllerUtils.setCurrentUser(request, user);

        // A null target becomes empty, so the redirect then goes to the bare context path.
        targetURL = StringUtils.trimToEmpty(targetURL);
        if( redirect ) {
            // redirect to the same context
        	String page = request.getContextPath()+targetURL;
        	log.info("sendRedirect: <"+page+">");
        	response.sendRedirect(page);
        }
        else {
            RequestDispatcher dispatcher = request.getRequestDispatcher(targetURL);
            if( dispatcher != null ) {
            	try {
                	dispatcher.forward(request, response);
            	}catch (ServletException ex) {
            		// The exception is logged and not rethrown, so the client may get an empty
            		// response.
            		log.fatal(ex.toString(), ex);
            	}
            }
            else {
            	log.fatal("Could not forward to page: <" + targetURL + ">");
            }
        }
	}

}
