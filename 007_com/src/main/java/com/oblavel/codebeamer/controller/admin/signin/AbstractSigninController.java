/*
 * Handles sign-in and sign-out for the web UI. login first asks the realm for a custom login page
 * and forwards there unless it is the built-in one. Otherwise it stores any targetURL parameter as
 * the intercepted page and, on POST, runs authenticate; if nothing is returned, it renders the
 * login JSP with a model built by populateModel. authenticate checks credentials through the realm
 * and the configured login permission, records the user's location, allocates a license, and on
 * success redirects to the intercepted URL or a default. logout clears and invalidates the
 * session, ends the user's tracked sessions and redirects to the configured logoff address.
 */
package com.oblavel.codebeamer.controller.admin.signin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.saas.SaasManager;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.taglib.ServiceDeskUserDetector;
import com.oblavel.codebeamer.utils.Bundle;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public abstract class AbstractSigninController {

    private static final Logger logger = Logger.getLogger(SigninController.class);

    /**
     * Redirect target after login when no intercepted URL is stored, after logout when no logoff
     * URL is configured, and the plain return value of logout when there is no session.
     */
    private String defaultUrl = "/";

    /**
     * Fallback after login for support users when ServiceDesk is enabled and the user's licenses
     * include it.
     */
    private String defaultUrlForServiceDesk = "/servicedesk/serviceDesk.spr";

    /**
     * JSP for the login form; subclasses also render it when single sign-on fails.
     */
    protected static final String loginView = "/admin/loginInfo.jsp";

    @Autowired
    private LdapRealmConfigurator ldapConfigurator;

    @Autowired
    private UserManager userManager;

    @Autowired
    private UserDao userDao;

    @Autowired
    private Realm realm;

    @Autowired
    private SaasManager saasManager;

    /**
     * Built-in login path; a realm login URL starting with it is treated as the built-in page, not
     * as a custom one to forward to.
     */
    protected static final String LOGIN_URL = "/login.spr";

    /**
     * A request attribute; if it is {@link Boolean#FALSE}, the user's location is not updated on login.
     */
    protected static final String USER_LOGIN_LOCATION = "userGeoLocation";


    /**
     * Returns a forward to a realm's custom page, a redirect after Cancel or a successful POST, or
     * the login view. GET requests and failed POSTs both end in the login view.
     */
    public ModelAndView login(HttpServletRequest request, HttpServletResponse response,
        @Valid @ModelAttribute
        SigninCommand command, BindingResult bindingResult) {
        try {
            // Any failure here, including Errors, is logged, and the built-in page is used
            // instead.
            String realmCustomLoginUrl = realm.getLoginPageUrl(request, response, null);
            // redirect to a custom login page
            if (realmCustomLoginUrl != null && !realmCustomLoginUrl.startsWith(LOGIN_URL)) {
                return new ModelAndView("forward:" + realmCustomLoginUrl);
            }
        } catch (Throwable ex) {
            logger.warn("Error when evaluating realm's login page. Realm:<" + realm + ">, using default login page", ex);
        }

        // url the user wanted to see before login
        saveTargetUrlAsInterceptUrl(request);


        // The target URL was saved before this point, so a successful authentication below can
        // redirect to it.
        if (request.getMethod().equalsIgnoreCase("POST")) {
            // if cancel is pressed -> return interceptURL
            if (StringUtils.isNotEmpty(request.getParameter("_cancelled"))) {
                // Reading the intercepted URL also clears it, so a later login does not reuse it.
                return new ModelAndView("redirect:" + removeInterceptedUrl(request));
            }

            // authenticate
            ModelAndView result = authenticate(request, response, command, bindingResult);
            // A null result means the login failed and the reasons were added to bindingResult, so
            // the form is shown again.
            if (result != null) {
                return result;
            }
        }

        handleSocialLoginResults(request);
        // The password is cleared on errors so the re-rendered form does not carry it back to the
        // browser.
        if (bindingResult.hasErrors()) {
            command.setPassword("");
        }

        // prepare model for JSP
        Map model = populateModel(request, command);
        // Passed so the JSP can render the validation and login errors.
        model.put("bindingResult", bindingResult);

        // custom login text unless the default style is enabled
        Bundle bundle = (Bundle)ResourceBundle.getBundle(Bundle.class.getName());
        model.put("isCustomLoginText", !bundle.isDefaultStyleEnabled());

        return new ModelAndView(loginView, model);
    }

    /**
     * Returns and clears the stored intercepted URL, or fallbackUrl when none is stored.
     */
    protected String removeInterceptedUrl(HttpServletRequest request, String fallbackUrl) {
        return InterceptedUrl.removeInterceptedPageUrl(request, fallbackUrl);
    }

    protected String removeInterceptedUrl(HttpServletRequest request) {
        return InterceptedUrl.removeInterceptedPageUrl(request);
    }

    /**
     * Reads the stored URL without clearing it; used only to decide whether Cancel is shown.
     */
    protected String getInterceptedUrl(HttpServletRequest request) {
        return InterceptedUrl.getInterceptedPageUrl(request);
    }

    /**
     * Turns the error=multiple_users request parameter into a global error message; other error
     * values are ignored.
     */
    private void handleSocialLoginResults(HttpServletRequest request) {
        String error = request.getParameter("error");
        if ("multiple_users".equals(error)) {
            GlobalMessages globalMessages = GlobalMessages.getInstance(request);
            globalMessages.error("login.social.failed.multiple.users");
        }
    }

    /**
     * Create the model for JSP
     *
     * @param request servlet request
     * @return model for the login
     */
    private Map populateModel(HttpServletRequest request, SigninCommand command) {
        Map model = new HashMap();
        UserAgent userAgent = UserAgent.get(request);

        model.put("command", command);
        model.put("userAgent", userAgent);
        model.put("sslPort", Integer.toString(Config.getSSLPort()));
        // Registration from the login page is offered unless the registration setting is exactly
        // "sysadmin".
        model.put("canRegister", !"sysadmin".equals(Config.getRegistration()));
        model.put("isCookiesAllowed", Config.isCookiesAllowed());
        // True only when mailing lost passwords is allowed, the user agent is unknown or not a
        // robot, and no enabled LDAP realm is configured. For example, an enabled LDAP realm makes
        // it false even when mailing is allowed.
        boolean lostPasswordAvailable = (Config.isSendLostPasswordPerMailAllowed(ldapConfigurator) && ((userAgent == null) || !userAgent.isRobot()))
                && ((ldapConfigurator == null) || ((ldapConfigurator.getRealm() == null) || !ldapConfigurator.getRealm().isEnabled()));

        model.put("lostPasswordAvailable", lostPasswordAvailable);
        boolean hasInterceptedPageUrl = StringUtils.isNotEmpty(getInterceptedUrl(request));
        model.put("showCancel", hasInterceptedPageUrl);
        // Exposed on its own, without the robot and LDAP conditions applied above.
        boolean sendLostPasswordPerMailAllowed = Config.isSendLostPasswordPerMailAllowed(ldapConfigurator);
        model.put("sendLostPasswordPerMailAllowed", sendLostPasswordPerMailAllowed);

        // Used in the JSP for showing the log-in form
        model.put("isLoginView", true);

        return model;
    }

    /**
     * Authenticates the user of the command via the realm
     *
     * @param request current http request
     * @return a redirect on successful login, otherwise null
     */
    protected ModelAndView authenticate(HttpServletRequest request, HttpServletResponse response, SigninCommand command, BindingResult bindingResult) {
        // The error key starts as the generic "login.error"; the catch blocks below may replace it
        // and the message.
        UserDto user = null;
        String securityErrorKey = "login.error";
        String securityErrorMessage = null;
        String[] securityErrorParameters = null;

        try {
            // For a LoginException, the key and message come from the exception only when the
            // configuration shows the cause of a denied login; otherwise the generic key is kept
            // with a null parameter.
            user = authenticate(request, command.getUser(), command.getPassword(), bindingResult);
        } catch (javax.security.auth.login.LoginException e) {
            if (Config.isCauseOfDeniedLoginShown()) {
                securityErrorKey = e.getMessage();
                securityErrorMessage = e.getMessage();
            }
        } catch (Exception ex) {
            // Any other exception is logged and reported with the "errors.message" key, carrying
            // the exception's message.
            logger.warn("Authentication of '" + command.getUser() + "' failed", ex);
            securityErrorKey = "errors.message";
            securityErrorMessage = ex.getMessage();
        }

        // The parameters are always a one-element array, whose element may be null.
        securityErrorParameters = new String[] {
            securityErrorMessage
        };

        // In SaaS mode, a disabled account gets its own message, with the user name as parameter
        // instead of the exception message.
        if (saasManager.isSaasEnabled() && "login.error.account.disabled".equals(securityErrorKey)) {
            securityErrorKey = "saas.user.account.disabled";
            securityErrorParameters = new String[] {command.getUser()};
        }

        if (user == null) {
            bindingResult.addError(new ObjectError("user", new String[] {securityErrorKey}, securityErrorParameters, null));
        } else {
            // A license is allocated only after the credentials are accepted; a returned error
            // makes the login fail like a wrong password.
            ObjectError error = Ellenorzo.allocateLicense(request, user);

            if (error != null) {
                bindingResult.addError(error);
            }
        }

        // login success
        if (!bindingResult.hasErrors() && (user != null)) {
            // if 'remember me' -> write cookies to the response
            if (command.isRemember()) {
                // Remember-me cookies are written before the session check below, so they are set
                // even when the user is sent to the sessions page.
                CookieUtils.loginUser(request, response, user);
            }

            // check if the user is logged in more than one browser window
            Boolean userHasActivesession = (Boolean)request.getAttribute("userHasActivesession");

            // When the request attribute is TRUE, the user goes to the sessions page and not to
            // the intercepted URL.
            if ((userHasActivesession != null) && userHasActivesession.booleanValue()) {
                return new ModelAndView("redirect:/user_sessions.do");
            }

            // ServiceDesk license check
            boolean hasServiceDeskLicense = false;

            // The license code is activated with this user's license types only to test for
            // ServiceDesk; the finally block resets it with null even when the lookup throws.
            try {
                LicenseCodeImpl.activate(userManager.getUserLicenseTypes(user).keySet());
                hasServiceDeskLicense = LicenseCodeImpl.getInstance().isEnabled("serviceDesk");
            } finally {
                LicenseCodeImpl.activate(null);
            }

            // All three conditions must hold: ServiceDesk enabled, the user is a support user, and
            // the user's licenses enable it.
            boolean redirectToServiceDesk = Config.getServiceDeskConfig().isEnabled() && userManager.isSupportUser(user) && hasServiceDeskLicense;
            String fallbackUrl = redirectToServiceDesk ? defaultUrlForServiceDesk : defaultUrl;
            // A stored intercepted URL takes precedence; the fallback is used only when none is
            // stored.
            String url = removeInterceptedUrl(request, fallbackUrl);

            // Users who are only support users always land on the ServiceDesk page, whatever URL
            // was intercepted.
            if (redirectToServiceDesk && ServiceDeskUserDetector.isSupportUserOnly(user, userManager)) {
                url = fallbackUrl;
            }

            logger.info("Successfully logged in, redirecting to " + url);

            RedirectView redirectView = new RedirectView(url);
            // Template expansion is off, so braces in the target URL stay literal;
            // context-relative prefixes the path with the application context.
            redirectView.setExpandUriTemplateVariables(false);
            redirectView.setContextRelative(true);

            return new ModelAndView(redirectView);
        }

        // failed login
        return null;
    }

    /**
     * Authenticates through the realm and checks the configured login permission.
     */
    private UserDto authenticate(HttpServletRequest request, String user, String password, BindingResult bindingResult) throws LoginException {
        // Without a realm the caller sees a null user and reports the generic login error.
        if (realm == null) {
            logger.error("No realm found");
            return null;
        }

        UserDto loginUser = realm.authenticate(user, password, /*readOnly*/ true);
        String loginPermission = Config.getLoginPermission();

        // An unknown permission name makes valueOf throw; this is only logged, and the login goes
        // ahead without the check.
        if (loginUser != null && loginPermission != null) {
            try {
                UserPermission perm = UserPermission.valueOf(loginPermission);

                // A user lacking the permission is treated like a failed authentication.
                if (!EntityCache.getInstance(loginUser).hasPermission(perm)) {
                    logger.info("User is not allowed to login");
                    loginUser = null;
                }
            } catch (Throwable t) {
                logger.warn("Invalid login permission: " + loginPermission, t);
            }
        }

        if (loginUser != null) {
            // update the user's location unless the request disabled it
            if (!Boolean.FALSE.equals(request.getAttribute(USER_LOGIN_LOCATION))) {
                // The stored user is reloaded by id, and the location is written to a clone, which
                // is then saved through the DAO.
                UserDto persistent = userDao.findById(loginUser.getId());

                persistent = (UserDto) persistent.clone();
                userManager.updateUserWithGeoLocation(persistent, request, true);
                userDao.update(persistent);
            }
        }

        return loginUser;
    }

    /**
     * logout
     *
     * @param request  current HTTP request
     * @param response current HTTP response
     * @return the logout address
     */
    public String logout(HttpServletRequest request, HttpServletResponse response) {
        // create=false avoids creating a session just to log out; without one, the plain
        // defaultUrl is returned with no redirect prefix.
        HttpSession session = request.getSession(/*create*/false);

        if (session != null) {
            // User and address are read before invalidation and used afterwards to end the user's
            // tracked sessions.
            UserDto user = ControllerUtils.getCurrentUser(request);
            String host = request.getRemoteAddr();

            if (Config.isForgetCookies()) {
                CookieUtils.logout(request, response);
            }

            try {
                // Attributes are removed first and the session is invalidated after; a failure in
                // either step is only logged or ignored, so logout still completes.
                invalidateSessionAttributes(session);
            } catch (Throwable t) {
                logger.warn("Invalidating error;" + t.getMessage());
            }

            try {
                session.invalidate();
            } catch (Throwable t) {
                // ignored
            }

            SessionListener.destroyUserSessions(user, host);
            SessionListener.getUserCount(null);

            // A configured logoff URL overrides defaultUrl.
            String logoffURL = Config.getLogoffURL();

            if (logoffURL == null) {
                logoffURL = defaultUrl;
            }

            // Any targetURL is stored as the intercepted page, so the next login can redirect
            // there.
            saveTargetUrlAsInterceptUrl(request);

            return "redirect:" + logoffURL;
        }

        return defaultUrl;
    }

    protected void saveTargetUrlAsInterceptUrl(HttpServletRequest request) {
        // A blank parameter becomes null and does not overwrite an already stored URL.
        String targetURL = StringUtils.trimToNull(request.getParameter("targetURL"));
        if (targetURL!=null) {
            InterceptedUrl.setInterceptedPageUrl(request, targetURL);
        }
    }

    /**
     * Removes all attributes of the session, ignoring failures of single attributes.
     *
     * @param session the session that is being invalidated
     */
    private void invalidateSessionAttributes(HttpSession session) {
        Enumeration en = session.getAttributeNames();

        while (en.hasMoreElements()) {
            String attributeName = (String)en.nextElement();

            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("Removing session attribute <" + attributeName + ">");
                }

                // Each attribute is removed on its own; a failing one does not stop the removal of
                // the others.
                session.removeAttribute(attributeName);
            } catch (Throwable t) {
                // ignored
            }
        }
    }
}
