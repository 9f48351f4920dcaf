package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;

import java.io.IOException;

import javax.security.auth.login.LoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Completes a login: authenticates the request, then either forwards to an error or reset page, or
 * redirects to the next page.
 */
public class SmLogin extends HttpServlet {
    private static final Logger log = Logger.getLogger(SmLogin.class);

    /**
     * Overrides service, so every HTTP method goes through this logic.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        SMRealm smRealm = ControllerUtils.getSpringBean(request, null, SMRealm.class);

        String targetURL = null;
        boolean redirect = true;
        ActionErrors errors = new ActionErrors();

        try {
            Pair<UserDto, SMRealm.Status> auth = smRealm.authenticateAndStatus(request);
            UserDto user = auth.getLeft();
            SMRealm.Status status = auth.getRight();

            if (user == null) {
                // forward to permissionDenied.do if the user is not found
                targetURL = "/permissionDenied.do";
                redirect = false;

                // Add to the error messages: Login failed because of unavailable service
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.unavailable"));
                // Forwarded rather than redirected, because a redirect would drop this request
                // attribute and the error message with it.
                request.setAttribute(Globals.ERROR_KEY, errors);
            } else if (Ellenorzo.allocateLicense(request, user) != null) {
                user = null;
                // if the maximum number of logged in users has been reached then forward to low_licenses.do
                targetURL = "/low_licenses.do";
                redirect = false;
            } else if (status != null) {
                targetURL = "/updateUser.spr?reset_password=true";
                if (status == SMRealm.Status.pending) {
                    // for pending we have to pass over the eauthid
                    targetURL += "&eauthid=" + user.getEauthid();
                    // Forwarding keeps this URL and its eauthid on the server side instead of
                    // sending them back to the browser as a redirect location.
                    redirect = false;
                }
            } else {
                // redirect to the user_sessions.do page if the user is already logged in and other sessions exist
                Boolean hasActiveSession = (Boolean) request.getAttribute("userHasActivesession");
                // A missing attribute counts as no active session.
                if (hasActiveSession != null && hasActiveSession) {
                    targetURL = "/user_sessions.do";
                } else {
                    targetURL = InterceptedUrl.removeInterceptedPageUrl(request);
                }
            }
        } catch (LoginException ex) {
            // forward to permissionDenied.do if some problem with the login (account deactivated or the user is not found)
            targetURL = "/permissionDenied.do";
            redirect = false;

            // Add to the error messages: Login failed because of unavailable service
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("login.unavailable"));
            request.setAttribute(Globals.ERROR_KEY, errors);
        }

        // A null or blank target becomes empty, so a redirect then lands on the context path
        // itself.
        targetURL = StringUtils.trimToEmpty(targetURL);

        if (redirect) {
            // Redirect targets are context-relative and need the context path, while the
            // dispatcher below resolves them within the context.
            String page =  request.getContextPath() + targetURL;
            log.info("sendRedirect: <" + page + ">");
            response.sendRedirect(page);
        } else {
            RequestDispatcher rd = request.getRequestDispatcher(targetURL);

            if (rd != null) {
                try {
                    rd.forward(request, response);
                } catch (ServletException ex) {
                    // The error is only logged, so the response is left as the failed forward made
                    // it.
                    log.fatal(ex.toString(), ex);
                }
            } else {
                log.fatal("Could not forward to page: <" + targetURL + ">");
            }
        }
    }
}
