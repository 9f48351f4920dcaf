/*
 * Maps the login and logout URLs onto the shared sign-in flow and adds OpenID Connect. On a GET
 * login, when the realm proxy delegates to an OIDC flow manager, the token that flow yields is
 * checked through authenticate with a bearer-token command and kept in the session on success;
 * otherwise the form login of the base class runs. POST login always uses the form login. Logout
 * ends the local session through the base class and, for a session holding an OIDC token, asks the
 * flow manager to revoke it and redirects to its end-session endpoint when one is returned.
 */
package com.oblavel.codebeamer.controller.admin.signin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.openIdConnect.OIDCAuthenticationFlowManager;
import com.oblavel.codebeamer.security.realm.RealmProxy;

import java.net.URI;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.mitre.openid.connect.client.AuthorizationEndpointException;
import org.mitre.openid.connect.model.OIDCAuthenticationToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SigninController extends AbstractSigninController {

    @Autowired
    @Qualifier("cbRealm")
    private RealmProxy realmProxy;

    @RequestMapping(value = LOGIN_URL, method = RequestMethod.GET)
    public ModelAndView getLogin(HttpServletRequest request, HttpServletResponse response, SigninCommand command,
            BindingResult bindingResult) throws Exception {
        ModelAndView result = null;
        // The delegate is checked on each request, so the OIDC path is used only while the proxied
        // realm is an OIDC flow manager.
        if (realmProxy.getDelegateRealm() instanceof OIDCAuthenticationFlowManager) {
            // OIDC
            try {
                OIDCAuthenticationToken authentication = ((OIDCAuthenticationFlowManager) realmProxy.getDelegateRealm())
                        .attemptAuthentication(request, response);
                // When no token is returned, only the target URL is stored and the method returns
                // null.
                if (authentication != null) {
                    try {
                        // The token is placed in the security context only for the authenticate
                        // call; the finally block clears it from the thread even if authentication
                        // throws.
                        SecurityContextHolder.getContext().setAuthentication(authentication);
                        // The location update done in the base class is skipped for OIDC logins.
                        request.setAttribute(USER_LOGIN_LOCATION, Boolean.FALSE);
                        // The fixed user name marks the password as a bearer access token, so the
                        // realm receives the token in place of a password.
                        result = authenticate(request, response,
                                new SigninCommand("OAuth2.Bearer.access_token", authentication.getAccessTokenValue()),
                                bindingResult);
                        if (result!=null) {
                            // The token is stored only after a successful login, so logout can
                            // later find and revoke it.
                            request.getSession().setAttribute(OIDCAuthenticationFlowManager.OIDC_AUTH_TOKEN, authentication);
                        }
                    } finally {
                        SecurityContextHolder.clearContext();
                    }
                } else {
                    // url the user wanted to see before login
                    saveTargetUrlAsInterceptUrl(request);
                }
            } catch (AuthorizationEndpointException ex) {
                // On an authorization endpoint error, any existing session is dropped, and the
                // login view shows the error description, or the error code when the description
                // is blank; its model holds only the ssoFailed flag.
                HttpSession session = request.getSession(false);
                if (session!=null) {
                    session.invalidate();
                }
                GlobalMessages.getLocalMessages(request).error("login.openIDConnect.failed",
                        StringUtils.defaultIfBlank(ex.getErrorDescription(), ex.getError()));
                result = new ModelAndView(loginView, Collections.singletonMap("ssoFailed", Boolean.TRUE));
            }
        } else {
            result = super.login(request, response, command, bindingResult);
        }
        return result;
    }

    @Override
    @RequestMapping(value = LOGIN_URL, method = RequestMethod.POST)
    public ModelAndView login(HttpServletRequest request, HttpServletResponse response, SigninCommand command,
            BindingResult bindingResult) {
        // POST always uses the form login of the base class, even when the realm is OIDC.
        return super.login(request, response, command, bindingResult);
    }

    @RequestMapping(value = "/logout", method = RequestMethod.GET)
    public String logout(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(value = "iss", required = false) String issuer,
            @RequestParam(value = "targetURL", required = false) String targetUrl) {
        // User and token are read before the base logout invalidates the session, which would make
        // them unavailable afterwards.
        UserDto user = ControllerUtils.getCurrentUser(request);
        HttpSession session = request.getSession(false);
        Object authentication = session!=null?session.getAttribute(OIDCAuthenticationFlowManager.OIDC_AUTH_TOKEN):null;
        String result = super.logout(request, response);
        // Revocation happens only when the session held an OIDC token and the realm is still an
        // OIDC flow manager.
        if (authentication instanceof OIDCAuthenticationToken) {
            if (realmProxy.getDelegateRealm() instanceof OIDCAuthenticationFlowManager) {
                URI endSessionEndpoint = ((OIDCAuthenticationFlowManager) realmProxy.getDelegateRealm())
                        .revokeAuthentication((OIDCAuthenticationToken) authentication);
                if (endSessionEndpoint!=null) {
                    result = "redirect:" + endSessionEndpoint;
                }
            }
        }
        // The confirmation page replaces any redirect computed above when an issuer is given or no
        // targetURL was passed. For example, /logout shows logoutBox.jsp, while
        // /logout?targetURL=/x keeps the redirect.
        if (StringUtils.isNotBlank(issuer) || (targetUrl==null)) {
            // show logout confirm page
            request.setAttribute("loggedOut", user);
            result = "/admin/logoutBox.jsp";
        }
        return result;
    }

}
