/*
 * Guards every web request by sorting its path into three groups: no checks, checks with an
 * optional automatic login, and checks that require a login. It does this before handing the
 * request on to the rest of the chain. doFilter takes the user from the session and places it in
 * the Acl thread holder, then reads the cached group for the path from filterThisRequest. After
 * license and robot gates, userMustLogin or autoLogin supplies a user, a ProjectRequestWrapper
 * resolves the project, and filterUrlPermission applies the per-URL rules from
 * urlSecurityFilter.xml. init must run first, because doFilter depends on licenseCode,
 * geoLocation, the realm and the parsed securityFilterConfig.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.realm.RealmBase;
import com.oblavel.codebeamer.security.realm.SMRealm;
import com.oblavel.codebeamer.servlet.CBFilter;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.Realm;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SecurityFilter extends CBFilter {
    private static final Logger logger = Logger.getLogger(SecurityFilter.class);

    /**
     * Holds the value given to setFilterConfig; init does not set it.
     */
    private FilterConfig config = null;
    /**
     * Single realm wrapper shared by every request. init sets its delegate, and it is also
     * published as the servlet context attribute "realm".
     */
    private final RealmBase realm = new RealmBase();

    /**
     * The three results of filterThisRequest, which are cached per path in seenURI.
     */
    private static final byte DONT_FILTER = 1;
    private static final byte FILTER_WITHOUT_LOGIN = 2;
    private static final byte FILTER_WITH_LOGIN = 3;

    /**
     * Filled from urlSecurityFilter.xml by parseUrlSecurityFilter. If loading fails it stays as
     * constructed, and its regex fields then drive every path decision.
     */
    private SecurityFilterConfig securityFilterConfig = new SecurityFilterConfig();

    private LicenseCode licenseCode;

    private GeoLocation geoLocation;

    /**
     * The order of steps matters: an authentication gate may end the request early, and the ACL
     * user is reset to null at entry and again in the outer finally. This keeps a user from one
     * request from leaking into the next request handled on the same thread.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // set up the context path used by the mail templates
        Config.getLocationURL().setupMailContextPath(request);

        String servletPath = getRequestPathInfo(request);

        setEncoding(request, response, servletPath);

        // Remove the ACL for this thread
        Acl.setActiveUser(null);

        try {

            // getSession(false) avoids creating a session before it is known whether the path
            // needs one. Unfiltered requests therefore never start a session here.
            HttpSession session = request.getSession(false);
            if (session != null) {
                try {
                    // let everyone know the ACL for this thread
                    Acl.setActiveUser((UserDto) session.getAttribute("userData"));

                    saveExternalReferrer(request);
                } catch (Throwable t) {
                    try {
                        session.invalidate();
                    } catch (Throwable ignore) {
                    }
                    session = null;
                }
            }

            byte filterStatus = filterThisRequest(servletPath);
            // The logoff URL always passes unchecked, even when its path group says otherwise, so
            // logging off never triggers a login.
            if (Config.getLogoffURL().equals(servletPath) ||
                    filterStatus == DONT_FILTER) {
                // Don't do any security checking: allow everyone through
                chain.doFilter(request, servletResponse);
                return;
            }

            // On an evaluation license whose type is anything other than the FREE edition, every
            // filtered path is redirected to the activation page before any user is looked up.
            if (licenseCode.isEval() && !"codeBeamer FREE Edition".equals(licenseCode.getType())) {
                response.sendRedirect(request.getContextPath() + "/activation.spr");
                return;
            }

            // Don't allow robots to send POST requests, or to page through tables
            UserAgent userAgent = new UserAgent(request);
            boolean isSearchEngineRequest = userAgent.isRobot();
            if (isSearchEngineRequest) {
                // restrict POST from Robots
                if ("POST".equalsIgnoreCase(request.getMethod())) {
                    // A robot's POST request ends here with nothing written to the response.
                    logger.warn("Invalid POST request from Robot");
                    return;
                }
                // Restrict table paging parameters
                // page=2 => d-123-p
                Enumeration en = request.getParameterNames();
                while (en.hasMoreElements()) {
                    final String name = (String) en.nextElement();
                    // Table paging parameters have names such as "d-123-p". That name matches, so
                    // a robot request carrying it gets a 401, while "d-123-s" or "page" do not
                    // match and pass.
                    if (name.matches("^d-\\d+-p$")) {
                        logger.warn("Unauthorized robot request: " + servletPath + ", "
                                + StringUtils.defaultString(request.getQueryString(), "-")
                                + " remote-host: " + Common.getCanonicalHostName(request.getRemoteAddr())
                                + ", agent <" + userAgent.getName() + ">");
                        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                        return;
                    }
                }
            }
            // continue
            session = request.getSession(true);

            if (filterStatus == FILTER_WITH_LOGIN) {
                // First authenticate the user
                if (userMustLogin(request, response, servletPath, session)) {
                    return;
                }
            }

            if (filterStatus == FILTER_WITHOUT_LOGIN) {
                // If the user login is present in session then it will be used,
                // otherwise autoLogin tries cookies, request parameters,
                // single sign-on and the anonymous account.
                UserDto usr = (UserDto) session.getAttribute("userData");
                // Auto-login is attempted only when all four conditions hold. If
                // urlsWithDefaultLogin is null, this branch never calls autoLogin, and the ACL
                // user ends up null unless the session already held one.
                if (usr == null &&
                        !servletPath.matches(securityFilterConfig.loginUrl) &&
                        securityFilterConfig.urlsWithDefaultLogin != null &&
                        !servletPath.matches(securityFilterConfig.urlsWithDefaultLogin)) {
                    // do it only if no user was found in the session;
                    // the login pages are skipped
                    usr = autoLogin(request);
                }
                // This overwrites the ACL user set earlier from the session. It may be set to null
                // when autoLogin fails.
                Acl.setActiveUser(usr);
            }

            final Object sessionUser = session.getAttribute("userData");
            // The instanceof check yields null instead of a ClassCastException when the attribute
            // holds something else. currentUser is also read later in the AccessRightsException
            // handler to detect the anonymous account.
            final UserDto currentUser = sessionUser instanceof UserDto ? (UserDto) sessionUser : null;
            // This covers a user who was placed in the session during this request, after the
            // first ACL step ran, while the ACL slot is still empty.
            if (currentUser != null && Acl.getActiveUser() == null) {
                Acl.setActiveUser(currentUser);
            }

            try {
                // wrap the request to resolve the current project
                ProjectRequestWrapper wrappedRequest = new ProjectRequestWrapper(request);
                final ProjectDto project = (ProjectDto) wrappedRequest.getAttribute("PROJECT_DTO");
                // The project resolved by the wrapper is copied onto the original request as well.
                // Code that reads the unwrapped request then sees the same PROJECT_DTO.
                request.setAttribute("PROJECT_DTO", project);

                wrappedRequest.setRobotRequest(isSearchEngineRequest);
                request = wrappedRequest;

                // The license-state checks come before any URL permission check. A missing or
                // expired license therefore forwards to the license page whatever the URL.
                if (wrappedRequest.isGotoLicensePage()) {
                    // no licenses or license expired, goto the edit license page
                    forwardToPage(wrappedRequest, response, "/sysadmin/configLicense.do", false);
                    return;
                }

                if (wrappedRequest.isTooManyUsers()) {
                    forwardToPage(wrappedRequest, response, "/low_licenses.do", false);
                    return;
                }

                if (filterUrlPermission(wrappedRequest, response, servletPath, session)) {

                    final ComponentFilterProperties componentFilterProperties = securityFilterConfig
                            .getComponentFilterPropertiesByUrl(servletPath);

                    // A component whose license mode is "buy_me" is never run. The wiki display
                    // page is shown instead, with the component's configured body and view name.
                    if (componentFilterProperties != null && "buy_me".equals(licenseCode.getMode(componentFilterProperties.getId()))) {
                        logger.info("Call to URL is disabled");
                        GlobalMessages globalMessages = GlobalMessages.getInstance(wrappedRequest);
                        globalMessages.addMessage(1, "error.component.disabled.by.license");
                        request.setAttribute("pageContent", componentFilterProperties.getBody());
                        request.setAttribute("viewName", componentFilterProperties.getViewName());
                        forwardToPage(wrappedRequest, response, "/proj/wiki/displayWikiContent.spr", false);
                        return;
                    }

                    try {
                        chain.doFilter(wrappedRequest, servletResponse);
                    } catch (Throwable t) {
                        // The cause of the throwable is examined, not the throwable itself. Only a
                        // wrapped IllegalStateException becomes an error message on the login
                        // page, and everything else is rethrown with its checked type kept.
                        @SuppressWarnings("OverlyBroadCatchBlock")
                        final Throwable e = t.getCause();
                        if (e instanceof IllegalStateException) {
                            ActionMessages errors = new ActionMessages();
                            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.message", e.toString()));
                            request.setAttribute(Globals.ERROR_KEY, errors);
                            forwardToPage(wrappedRequest, response, securityFilterConfig.loginUrl, false);
                        } else {
                            if (t instanceof Error) {
                                throw (Error) t;
                            } else if (t instanceof RuntimeException) {
                                throw (RuntimeException) t;
                            } else if (t instanceof IOException) {
                                throw (IOException) t;
                            } else if (t instanceof ServletException) {
                                throw (ServletException) t;
                            } else {
                                // Checked throwables that doFilter cannot declare are wrapped in
                                // ServletException.
                                throw new ServletException(t);
                            }
                        }
                    }
                } else {
                    // filterUrlPermission already sent a 401, a forward or a redirect, so nothing
                    // more is written here.
                    logger.info("Call to URL is not allowed, servletPath <" + servletPath + ">");
                }

            } catch (AccessRightsException ex) {
                // An error message set earlier by filterUrlPermission takes precedence. The
                // exception's own message is used only when none was set.
                if (request.getAttribute(Globals.ERROR_KEY) == null) {
                    ActionMessages errors = new ActionMessages();
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(ex.getMessage(), false));
                    request.setAttribute(Globals.ERROR_KEY, errors);
                }
                String targetPage = securityFilterConfig.permissionDeniedUrl;
                final UserDto anonymousUser = Config.getAnonymousUser();
                // An anonymous visitor is sent to the login page rather than the permission-denied
                // page. The visitor should get a chance to log in, and the requested URL is kept
                // for afterwards.
                if (anonymousUser != null && anonymousUser.equals(currentUser)) {
                    // currently logged in as anonymous, show login page and remember the target URL
                    targetPage = securityFilterConfig.loginUrl;
                    String targetUrlAfterLogin = Utils.getFilteredRequestURI(request, null, false);
                    // The first contextPath-length characters are dropped. A URI
                    // "/cb/proj/a.spr?x=1" under context "/cb" becomes "/proj/a.spr?x=1".
                    targetUrlAfterLogin = targetUrlAfterLogin.substring(request.getContextPath().length());
                    request.setAttribute("targetURL", targetUrlAfterLogin);
                }
                forwardToPage(request, response, targetPage, false);
            } finally {
                // Robot sessions are thrown away after each request so that crawlers do not build
                // up sessions. Errors during invalidation are ignored.
                if (isSearchEngineRequest) {
                    // don't keep sessions created for robots
                    try {
                        session.invalidate();
                    } catch (Throwable ignore) {
                        // No operation.
                    }
                }
            }
        } finally {
            Acl.setActiveUser(null);
        }
    }

    /**
     * @param request not null
     * @param response not null
     * @param servletPath
     * @param session
     * @return true if the flitering can be applied to the current request,
     *             false if the filtering should be ended because the request was already handled
     *             by forward or redirect
     * @throws AccessRightsException
     */
    private boolean filterUrlPermission(ProjectRequestWrapper request, HttpServletResponse response, String servletPath, HttpSession session)
            throws ServletException, IOException, AccessRightsException {
        // A null result means no rule is configured for the path, and the request continues
        // unchecked.
        UrlFilterProperties urlFilterProperties = securityFilterConfig
                .getUrlFilterProperties(servletPath);

        if (urlFilterProperties != null) {

            // If the current url not in a project let we make sure the
            // request wrapper does not have old link
            if (!urlFilterProperties.isProjectAware()) {
                // The project is cleared on URLs that are not project aware, so a project from an
                // earlier request cannot remain on the wrapper.
                ControllerUtils.setCurrentProject(request, null);
            }

            // check license flags
            Set<String> check = urlFilterProperties.getCheck();
            if (check != null) {
                // Every listed license flag must be enabled. The first disabled one stores an
                // error and throws AccessRightsException, which doFilter turns into the login or
                // permission-denied page.
                for (String flag : check) {
                    if (!licenseCode.isEnabled(flag)) {
                        ActionMessages errors = new ActionMessages();
                        errors.add(ActionMessages.GLOBAL_MESSAGE,
                                new ActionMessage(urlFilterProperties.getErrorMessageKey(), request.getUserPrincipal()));
                        request.setAttribute(Globals.ERROR_KEY, errors);
                        throw new AccessRightsException();
                    }
                }
            }

            // check ACL permissions
            String permissionNames = urlFilterProperties.getPermission();
            //if url has set "permission" attribute in urlSecurityFilter.xml then check Acl permissions.
            if (permissionNames != null && !request.isUserInRole(permissionNames)) {

                // For basic-auth URLs, the session user is removed and a Basic challenge is sent.
                // The browser then resends credentials, and userMustLogin checks them on the next
                // request.
                if (urlFilterProperties.isBasicAuthentication()) {
                    // basic authentication forces the browser to send the authentication information
                    // for other request => remove the user session
                    if (session != null) {
                        session.removeAttribute("userData");
                    }
                    response.setHeader("WWW-Authenticate", "Basic realm=\"CodeBeamer\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                }

                ActionMessages errors = new ActionMessages();
                errors.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage(urlFilterProperties.getErrorMessageKey(), request.getUserPrincipal()));
                request.setAttribute(Globals.ERROR_KEY, errors);
                throw new AccessRightsException();
            }

            // A configured forward replaces the normal chain even after every check has passed.
            // isRedirect picks a client redirect over a server forward.
            if (urlFilterProperties.getForward() != null) {
                forwardToPage(request, response, urlFilterProperties.getForward(),
                        urlFilterProperties.isRedirect());
                return false;
            }

        }
        // continue with the filtering
        return true;
    }

    /**
     * Authenticates the user
     * @param request not null
     * @param response not null
     * @param servletPath
     * @param session not null
     * @return true if the request was already handled and the filtering must end, false to continue
     * @throws ServletException
     * @throws IOException
     */
    @SuppressWarnings("LoggingConditionalOrSeverity")
    private boolean userMustLogin(HttpServletRequest request, HttpServletResponse response, String servletPath, HttpSession session)
            throws ServletException, IOException {

        // A session user is refreshed by id through Acl.findUser, falling back to the session copy
        // when that returns null. It is marked logged in with the current time on every request
        // that reaches here.
        UserDto user = (UserDto) session.getAttribute("userData");
        if (user != null) {
            final UserDto u = Acl.findUser(user.getId());
            if (u != null) {
                user = u;
            }
            user.setLoggedIn(true);
            user.setLastLoginTime(System.currentTimeMillis());
        }

        try {
            // A failure while saving the referrer is only logged at debug level and never blocks
            // authentication.
            saveExternalReferrer(request);
        } catch (Throwable t) {
            logger.debug("Could not save the referrer: " + t);
        }

        if (user == null) {
            if (securityFilterConfig.urlsWithDefaultLogin == null ||
                    !servletPath.matches(securityFilterConfig.urlsWithDefaultLogin)) {

                // With an SM realm, the SM login page handles authentication. The method returns
                // true even for Java clients, which receive no redirect, so the request ends with
                // an empty response.
                if (realm.getRealm() instanceof SMRealm) {
                    // redirect to the SM login page, unless the client is Java
                    final UserAgent userAgent = new UserAgent(request);
                    if (!userAgent.isJava()) {
                        String targetURL = prepareTargetURL(request);
                        // The target URL is stored in the session rather than the request because
                        // a redirect loses request attributes.
                        session.setAttribute("targetURL", targetURL);
                        String url = request.getContextPath() + securityFilterConfig.smLoginUrl;
                        if (logger.isDebugEnabled()) {
                            logger.debug("sendRedirect to: <" + url + ">");
                        }
                        response.sendRedirect(url);
                    }
                    return true;
                }
            }

            // The user found by autoLogin is used only to decide whether to forward. It is not
            // written to the session here.
            user = autoLogin(request);
            if (user == null) {
                /* Allow basic authentication */
                UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);
                if (urlFilterProperties != null && urlFilterProperties.isBasicAuthentication()) {
                    user = getUserWithBasicAuthentication(request, response);
                    // Returns true when basic authentication failed, because
                    // getUserWithBasicAuthentication has already sent the 401. Returns false to
                    // let the request continue when a user was found.
                    return user == null;
                }
            }
        }
        String forwardToPageURL = securityFilterConfig.loginUrl;
        boolean redirect = false;
        boolean forward = user == null;
        if (!forward) {
            // a user with an active session elsewhere is redirected to the user sessions page
            Boolean hasActiveSession = (Boolean) request.getAttribute("userHasActivesession");
            // A user found by session or autoLogin is still diverted when the request attribute
            // "userHasActivesession" is Boolean.TRUE. That sends the user by redirect to the user
            // sessions page.
            forward = hasActiveSession != null && hasActiveSession;
            if (forward) {
                redirect = true;
                forwardToPageURL = "/user_sessions.do";
            }
        }
        // Login page needs to know where to go if login was succesful
        if (forward) {
            String targetURL = prepareTargetURL(request);
            // targetUrl might be null for POST or request without any data providing an URL
            if (targetURL != null) {
                if (redirect) {
                    // When redirecting, the target URL must be kept in the session, since request
                    // attributes do not survive a redirect. When forwarding, the request attribute
                    // is enough.
                    session.setAttribute("targetURL", targetURL);
                } else {
                    request.setAttribute("targetURL", targetURL);
                }
            }
            forwardToPage(request, response, forwardToPageURL, redirect);
        }
        // True means the response has been committed by a forward or redirect, and doFilter must
        // stop.
        return forward;
    }

    /**
     * Reads the Authorization header and, when the scheme is Basic, authenticates through the
     * shared realm. A successful user is stored with ControllerUtils.setCurrentUser. In every
     * other case a Basic challenge with status 401 is written and null is returned, so callers
     * must not write the response again.
     */
    protected UserDto getUserWithBasicAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserDto cbUser = null;
        String auth = request.getHeader("Authorization");
        if (auth != null && auth.toUpperCase().startsWith("BASIC")) {
            // obtain user and password
            String userpassEncoded = auth.substring(6);
            String userpassDecoded = EnDecrypt.decrypt(userpassEncoded);
            int pos = userpassDecoded.indexOf(':');
            String name = userpassDecoded.substring(0, pos);
            String pwd = userpassDecoded.substring(pos + 1);

            // validate
            cbUser = (UserDto) realm.authenticate(name, pwd);
            if (cbUser != null) {
                ControllerUtils.setCurrentUser(request, cbUser);
            }
        }
        if (cbUser == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"CodeBeamer\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
        return cbUser;
    }

    /**
     * Save external referrer into session if available; never reset it for internal requests
     */
    protected void saveExternalReferrer(HttpServletRequest request) {
        // Stores the Referer header of the first request that has a session, and never overwrites
        // it later. If that header is absent, the servlet API treats a null value as a removal, so
        // a later request gets another try.
        final HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute("referrer.url") == null) {
            final String referrerUrl = request.getHeader("referer");
            session.setAttribute("referrer.url", referrerUrl);
        }
    }

    /**
     * @param request
     * @return non-empty URL for redirect after login and help to save URL in session after session-timeout
     */
    protected String prepareTargetURL(HttpServletRequest request) {
        // Handle POST requests
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // can't create link from POST request, we don't known POST's data at this level
            return null;
        }
        // Handle GET requests
        if (request.getParameterMap().isEmpty() && StringUtils.isBlank(request.getPathInfo())) {
            // Do not need redirect after login if there is no parameter
            return null;
        }
        String targetURL = Utils.getFilteredRequestURI(request, null, false);
        targetURL = targetURL.substring(request.getContextPath().length());
        return targetURL;
    }

    /**
     * Returns with an allocated user if the user has already beed login either by cookies,
     * request parameters, single-signing or the anonymous account.
     *
     * @param request not null
     * @return
     */
    protected UserDto autoLogin(HttpServletRequest request) {

        String userName = null;
        String password = null;
        CookieUtils.UserPassword userData = null;
        if (Config.isCookiesAllowed()) {
            userData = CookieUtils.getUserPassword(request);
        }
        if (userData != null) {
            userName = userData.getUser();
            password = userData.getPassword();
        } else {
            userName = request.getParameter("USERNAME");
            // A USERNAME parameter without a PASSWORD parameter does not count as a credential
            // login. The request then falls through to single sign-on and the anonymous account.
            if (userName != null) {
                password = request.getParameter("PASSWORD");
            }
        }

        UserDto user = null;
        if (userName != null && password != null) {
            // An existing/external user wants to login with username and password
            ActionErrors errors;
            UserDto existingUser = Acl.findUser(userName);
            // A name unknown to Acl.findUser returns null without asking the realm. The host and
            // geolocation are written onto the user returned by findUser before the password is
            // checked.
            if (existingUser != null) {
                existingUser.setHostName(request.getRemoteAddr());
                existingUser.setGeoLocation(geoLocation.findByIpAddress(request.getRemoteAddr()));

                user = (UserDto) realm.authenticate(userName, password);
                if (user != null) {
                    errors = new ActionErrors();
                    if (!Ellenorzo.allocateLicense(request, user, errors)) {
                        user = null;
                    }
                }
            }
            // The credential path returns here, so the debug log at the end covers only the single
            // sign-on and anonymous paths.
            return user;
        } else {
            // authentication by single-sign-in returns containing the User only
            // it does not do the authentication
            user = ControllerUtils.getSingleSigninUser(request);

            // If the user was authenticated by single-sign-in
            // let's allocate its floating license
            if (user != null) {
                ActionErrors errors = new ActionErrors();
                if (!Ellenorzo.allocateLicense(request, user, errors)) {
                    user = null;
                }
                return user;
            } else {
                // Last option: try to log in with the default anonymous account

                if (user == null) {
                    // The anonymous account also uses up a license. When none can be allocated, or
                    // no anonymous user is configured, the result is null.
                    user = Config.getAnonymousUser();

                    // Try to authenticate with anonymous
                    if (user != null) {
                        ActionErrors errors = new ActionErrors();
                        if (!Ellenorzo.allocateLicense(request, user, errors)) {
                            user = null;
                        }
                    }
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Auto login " + (user == null ? "failed" : "OK"));
        }

        return user;
    }

    /**
     * Creates the target url for forward and redirect
     * @param request not null
     * @param response not null
     * @param pageURL not null
     * @throws ServletException
     * @throws IOException
     */
    protected void forwardToPage(HttpServletRequest request, HttpServletResponse response, String pageURL, boolean isRedirect)
            throws ServletException, IOException {
        // A redirect prefixes the context path because the browser needs an absolute path, for
        // example "/cb" plus "/login.spr". A forward uses pageURL unchanged, relative to the
        // context.
        String uri = pageURL;
        if (isRedirect) {
            uri = request.getContextPath() + uri;
            logger.debug("sendRedirect: <" + uri + ">");
            response.sendRedirect(uri);
        } else {
            logger.debug("forwardPage: <" + uri + ">");
            RequestDispatcher rd = request.getRequestDispatcher(uri);
            // When no dispatcher exists, the failure is only logged and nothing is written to the
            // response.
            if (rd != null) {
                rd.forward(request, response);
            } else {
                logger.info("Could not forwardPage: <" + uri + ">");
            }
        }
    }

    /**
     * Cache of path to filter group. Its keys are weakly held, so an entry may vanish once its
     * path string is no longer referenced and is then recomputed. The synchronized wrapper allows
     * concurrent requests to use it.
     */
    private final Map seenURI = Collections.synchronizedMap(new WeakHashMap());

    /**
     * The order of the tests decides the result. A path that matches both unfilteredUrls and
     * filteredUrlsWithoutLogin gets DONT_FILTER, and a path matching neither requires login.
     */
    private byte filterThisRequest(String servletPath) {

        final Byte value = (Byte) seenURI.get(servletPath);
        if (value != null) {
            final byte flt = value;
            if (logger.isTraceEnabled()) {
                logger.trace("URI <" + servletPath + "> already cached, filter: " + flt);
            }
            return flt;
        }

        byte filter = DONT_FILTER;
        if (servletPath.matches(securityFilterConfig.unfilteredUrls)) {
            filter = DONT_FILTER;
        } else if (securityFilterConfig.filteredUrlsWithoutLogin != null
                && servletPath.matches(securityFilterConfig.filteredUrlsWithoutLogin)) {
            filter = FILTER_WITHOUT_LOGIN;
        } else {
            filter = FILTER_WITH_LOGIN;
        }

        // cache the filter status of this path
        synchronized (seenURI) {
            seenURI.put(servletPath, new Byte(filter));
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Path <" + servletPath + "> filter: " + filter);
        }
        return filter;
    }

    /**
     * Fetches the realm bound at "cbrealm/RealmFactory" in the JNDI environment and starts it when
     * it implements Lifecycle. A start failure is logged, and the realm is still returned.
     */
    protected Realm lookupRealm(FilterConfig cnf) throws NamingException {
        Context initCtx = new InitialContext();
        Context envCtx = (Context) initCtx.lookup("java:comp/env");
        final Object realmInstance = envCtx.lookup("cbrealm/RealmFactory");
        if (realmInstance != null) {
            logger.info("JNDI Realm class: " + realmInstance.getClass().getName()
                    + " instanceof of Realm: " + (realmInstance instanceof Realm));
        }
        Realm serviceRealm = (Realm) realmInstance;
        if (serviceRealm instanceof Lifecycle) {
            try {
                ((Lifecycle) serviceRealm).start();
            } catch (Exception e) {
                logger.error("LifecycleException (start): " + e.getMessage(), e);
            }
        }
        return serviceRealm;
    }

    /**
     * The order matters for doFilter: the realm delegate and geoLocation come from the Spring
     * context, the realm wrapper is published to the servlet context, and the URL rules are
     * parsed. licenseCode is read last, and doFilter uses it on every filtered request.
     */
    public void init(FilterConfig filterConfig) {
        super.init(filterConfig);
        final WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());
        final Realm realmSpring = (Realm) applicationContext.getBean("cbrealm");
        geoLocation = (GeoLocation) applicationContext.getBean("geoLocation");

        // A failure to set the delegate is only logged. The wrapper is published regardless and
        // keeps whatever delegate it had.
        try {
            realm.setRealm(realmSpring);
        } catch (Exception e) {
            logger.error("NamingException", e);
        }
        filterConfig.getServletContext().setAttribute("realm", realm);

        parseUrlSecurityFilter();
        licenseCode = (LicenseCode) applicationContext.getBean("licenseCode");
    }

    @SuppressWarnings("LoggingConditionalOrSeverity")
    private void parseUrlSecurityFilter() {
        try {
            // The rules load from the classpath root. Any failure, including a missing resource,
            // is logged and leaves securityFilterConfig as it was.
            InputStream stream = this.getClass().getResourceAsStream("/urlSecurityFilter.xml");
            try {
                securityFilterConfig.load(stream);
            } finally {
                stream.close();
            }
        } catch (Exception ex) {
            logger.error("Loading error", ex);
        }
    }

    /**
     * @return the securityFilterConfig
     */
    public SecurityFilterConfig getSecurityFilterConfig() {
        return securityFilterConfig;
    }

    /**
     * Stops the realm delegate when it implements Lifecycle. A stop failure is logged and does not
     * prevent the parent's destroy.
     */
    public void destroy() {
        if (realm != null && realm.getRealm() instanceof Lifecycle) {
            try {
                ((Lifecycle) realm.getRealm()).stop();
            } catch (Exception e) {
                logger.error("LifecycleException (stop): " + e.getMessage());
            }
        }
        super.destroy();
    }

    /**
     * Set the filter configuration and initialize the filter with it.
     */
    public void setFilterConfig(FilterConfig cfg) {
        // Stores the configuration, then runs the full init, so calling this sets up the realm,
        // rules and license again.
        config = cfg;
        init(cfg);
    }

    /**
     * Get the filter configuration.
     */
    public FilterConfig getFilterConfig() {
        return config;
    }

}
