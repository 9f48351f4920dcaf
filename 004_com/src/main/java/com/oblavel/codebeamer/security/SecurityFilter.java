/*
 * Guards every request: it checks the global IP filter, sorts the path into one of three filter
 * rules, enforces product activation and robot limits, authenticates the user, then checks license
 * and per-URL permissions before passing the request down the chain. Login tries the session user
 * first, then the realm (with a Basic header or saved cookie credentials), single sign-in, and
 * finally the anonymous user. Configuration comes from the SecurityFilterConfig bean and the
 * collaborators are autowired, both in initFilterBean, so that must run before any request. Each
 * request sets the active user on Acl and clears it in a finally block. AccessRightsException ends
 * in a login prompt or the permission-denied page.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.ipfilter.IIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IPFilterPolicy;
import com.oblavel.codebeamer.security.realm.DefaultRealm;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.security.realm.RealmProxy;
import com.oblavel.codebeamer.security.realm.SMRealm;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.validation.ObjectError;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.NestedServletException;

public class SecurityFilter extends OncePerRequestFilter {
    private static final Logger logger = Logger.getLogger(SecurityFilter.class);

    public static final String AUTHORIZATION_HEADER = "Authorization";
    public static final String USER_PRINCIPAL = "userData";
    public static final String REFERRER_URL = "referrer.url";
    public static final String NEEDS_BASIC_AUTHENTICATION_HEADER = "WWW-Authenticate";

    /**
     * DONT_FILTER sends the request straight down the chain; FILTER_WITHOUT_LOGIN allows anonymous
     * access but still attempts auto login; FILTER_WITH_LOGIN requires a user, with the anonymous
     * user as fallback unless Basic authentication is forced.
     */
    private enum FilterRule { DONT_FILTER, FILTER_WITHOUT_LOGIN, FILTER_WITH_LOGIN };

    /** the key is the url (without context path) */
    private final Map<String, FilterRule> uriToFilterRuleMap = new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.HARD);

    /**
     * Null until initFilterBean fetches it; supplies the URL patterns, login URLs and per-URL
     * filter properties that every check below reads.
     */
    private SecurityFilterConfig securityFilterConfig;

    /**
     * Its delegate realm decides the login flow: an SMRealm authenticates from the request itself
     * and gets its own login URL, while other realms check a user name and password.
     */
    private RealmProxy realmProxy;
    /**
     * Used in place of the delegate realm for paths matching the default-login pattern.
     */
    private DefaultRealm defaultRealm;

    private MessageSource messageSource;
    private LicenseCode licenseCode;
    private UserManager userManager;

    private LicenseChecker licenseChecker = new LicenseChecker();

    /**
     * Setters are filled by ControllerUtils.autoWire in initFilterBean; this one sets realmProxy.
     */
    public void setCbRealm(RealmProxy realmProxy) {
        this.realmProxy = realmProxy;
    }

    public void setDefaultRealm(DefaultRealm defaultRealm) {
        this.defaultRealm = defaultRealm;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Runs the standard filter-bean init, which ends in initFilterBean, so the filter is wired as
     * soon as the config is set.
     */
    public void setFilterConfig(FilterConfig filterConfig) throws ServletException {
        init(filterConfig);
    }

    public SecurityFilterConfig getSecurityFilterConfig() {
        return securityFilterConfig;
    }

    /**
     * Autowiring must come first because realmProxy is read right after it and published as the
     * "realm" servlet context attribute.
     */
    protected @Override void initFilterBean() {
        ServletContext servletContext = getServletContext();
        WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);

        ControllerUtils.autoWire(this, applicationContext);

        servletContext.setAttribute("realm", realmProxy);

        securityFilterConfig = applicationContext.getBean(SecurityFilterConfig.class);
    }

    /**
     * An IllegalStateException from the filtering is logged with its stack trace only at debug
     * level. Its cause's text, or an empty string when there is none, becomes a local error
     * message, and the request is forwarded to the login URL.
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
            myInternalFilter(request, response, filterChain);
        } catch (IllegalStateException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug(ex);
            } else {
                logger.warn(ex.toString());
            }

            String cause = (ex.getCause() == null ? "" : ex.getCause().toString());

            addErrorMessage(request, cause);
            forward(request, response, securityFilterConfig.loginUrl, cause);
        }
    }

    protected void myInternalFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // When the IP is denied, the IP filter policy has already sent the error response, so the
        // filter only returns.
        if (!isIpAddressAllowed(request, response)) {
            return;
        }

        final String servletPath = getRequestPathInfo(request);

        UserDto currentUser = null;
        boolean isSearchEngineRequest = false;

        try {
            try {
                // Reads any existing session without creating one; creation waits until the
                // unfiltered-path, activation and robot checks have passed.
                HttpSession session = request.getSession(false);
                // A session whose attributes cannot be read is invalidated inside the check, and
                // the request gets a 401.
                if (isSessionExistingButInvalid(session)) {
                    reject(response, "Existing but invalid session for: " + servletPath);
                    return;
                }

                final FilterRule filterRule = getFilterRuleByUri(servletPath);
                // initialize the RequestContextData variables before running through the Filter chain
                initRequestContextData(request);

                saveRequestReferrerUrlToSession(request);

                // The logoff URL and unfiltered paths skip the activation, robot, login and
                // permission checks entirely.
                if (servletPath.equals(Config.getLogoffURL()) || filterRule == FilterRule.DONT_FILTER) {
                    filterChain.doFilter(request, response);
                    return;
                }

                // An evaluation license of any type except the one named edition must be activated
                // first, so every filtered request is redirected to the activation page.
                if (licenseCode.isEval() && !"codeBeamer FREE Edition".equals(licenseCode.getType())) {
                    redirect(request, response, "/activation.spr", "Product must be activated");
                    return;
                }

                // Robots may only make non-POST requests without sort or display-tag reorder
                // parameters; anything else gets a 401.
                UserAgent userAgent = UserAgent.get(request);
                isSearchEngineRequest = userAgent.isRobot();
                if (isSearchEngineRequest && !isSearchEngineRequestAllowed(request)) {
                    reject(response,
                            "Disallowed robot request: " + servletPath + ", " + StringUtils.defaultString(request.getQueryString(), "-") +
                            " remote-host: " + Common.getCanonicalHostName(request.getRemoteAddr()) +
                            ", agent <" + userAgent.getName() + ">");
                    return;
                }

                // Create new session if necessary
                session = request.getSession(true);

                // Called a second time because the session may have just been created; when no
                // session existed, the first call did nothing.
                saveRequestReferrerUrlToSession(request);

                // check whether basic authentication is forced for this URL
                boolean isBasicAuthentication = isBasicAuthenticationForced(request, servletPath);

                // run the authentication of the user
                if (filterRule == FilterRule.FILTER_WITH_LOGIN && !isUserAuthenticated(request, response, servletPath, session, !isBasicAuthentication)) {
                    // Anonymous fallback is offered only when Basic authentication isn't forced,
                    // so a forced-Basic path without credentials ends in a 401 with a challenge
                    // header.
                    requestAuthentication(request, response, isBasicAuthentication);
                    return;
                }
                // On anonymous-allowed paths, a Basic header or saved cookie can still identify
                // the user. The login page itself and default-realm paths are excluded from this
                // attempt.
                if (filterRule == FilterRule.FILTER_WITHOUT_LOGIN) {
                    UserDto user = ControllerUtils.getCurrentUser(request);
                    if (user == null && !servletPath.equals(securityFilterConfig.loginUrl) && !isUrlNeedsDefaultRealm(servletPath)) {
                        user = autoLogin(request, response, servletPath, true);
                    }
                }

                // Re-read after authentication so that Acl's active user includes any login just
                // performed; this is also the user the access-rights handler sees.
                currentUser = initRequestContextData(request);

                // The project read through the wrapper is copied onto the underlying request, so
                // code holding the raw request sees the same project.
                ProjectRequestWrapper wrappedRequest = new ProjectRequestWrapper(request);

                // Store the project in the request forced this way.
                ProjectDto project = (ProjectDto)wrappedRequest.getAttribute("PROJECT_DTO");
                request.setAttribute("PROJECT_DTO", project);

                wrappedRequest.setRobotRequest(isSearchEngineRequest);

                request = wrappedRequest;

                // A non-null result is the URL to forward to, and it stops the chain.
                final String forwardBecauseOfLicense = licenseChecker.checkIfLicensesValid(wrappedRequest);
                if (forwardBecauseOfLicense != null) {
                    forward(wrappedRequest, response, forwardBecauseOfLicense, "Forwarding because of license is invalid");
                    return;
                }

                // isUrlAccessible returns true, returns false only for forward-configured URLs, or
                // throws AccessRightsException for a missing license flag or permission.
                if (isUrlAccessible(wrappedRequest, response, servletPath, session)) {
                    // Components in "buy_me" mode are not served; their body and view name go on
                    // the request, and the wiki display page renders them instead.
                    if (!isUrlLicensed(servletPath)) {
                        ComponentFilterProperties component = securityFilterConfig.getComponentFilterPropertiesByUrl(servletPath);
                        if (component != null) {
                            request.setAttribute("pageContent", component.getBody());
                            request.setAttribute("viewName", component.getViewName());
                        }
                        forward(wrappedRequest, response, "/proj/wiki/displayWikiContent.spr", "Feature is not available");
                        return;
                    }

                    filterChain.doFilter(wrappedRequest, response);
                } else {
                    // Only reached when isUrlAccessible returned false, which happens only when
                    // properties exist and carry a forward URL. The redirect flag picks a client
                    // redirect over a server-side forward.
                    UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);
                    if (urlFilterProperties.getForward() != null) {
                        if (urlFilterProperties.isRedirect()) {
                            redirect(request, response, urlFilterProperties.getForward(), "URL not allowed: " + servletPath);
                        } else {
                            forward(request, response, urlFilterProperties.getForward(), "URL not allowed: " + servletPath);
                        }
                    }
                }
            } catch (NestedServletException ex) {
                // Exceptions thrown further down the chain arrive wrapped. Unwrapping sends
                // AccessRightsException to the handler below and IllegalStateException out to
                // doFilterInternal; any other cause leaves the wrapper to be rethrown.
                Throwable cause = ex.getCause();
                if (cause instanceof AccessRightsException) {
                    throw (AccessRightsException) cause;
                } if (cause instanceof IllegalStateException) {
                    throw (IllegalStateException)cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                } else if (cause instanceof IOException) {
                    throw (IOException)cause;
                } else if (cause instanceof ServletException) {
                    throw (ServletException)cause;
                }
                throw ex;
            }
        } catch (AccessRightsException ex) {
            // currentUser stays null if the exception came before it was read at the context
            // re-init; a null user is handled like an anonymous one.
            onAccessRightsExceptionCaught(currentUser, request, response, ex, servletPath);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        } catch (ServletException ex) {
            throw ex;
        } finally {
            // Each robot request has its session invalidated afterwards, so no session is left
            // behind. Any exception, including none existing or one already invalidated, is
            // ignored.
            if (isSearchEngineRequest) {
                try {
                    HttpSession session = request.getSession(false);
                    session.invalidate();
                } catch (Exception ex) {
                    // session already invalidated?
                }
            }
            // Runs on every path, including early returns and exceptions, so the user set on Acl
            // never outlives this request.
            clearRequestContextData();
        }
    }

    /**
     * Records the exception text under the access-denied message key. A null or anonymous user is
     * asked to authenticate. Anyone else is sent to the permission-denied URL: redirected when the
     * request is not sitemesh-decorated, forwarded when it is.
     */
    private void onAccessRightsExceptionCaught(UserDto user, HttpServletRequest request,
            HttpServletResponse response, AccessRightsException ex, String servletPath) throws IOException, ServletException {
        addErrorMessage(request, "error.access.denied.by.exception", StringUtils.trimToEmpty(ex.getMessage()));
        if (user == null || Acl.isAnonymousUser(user)) {
            boolean isBasicAuthentication = isBasicAuthenticationForced(request, servletPath);
            requestAuthentication(request, response, isBasicAuthentication);
        } else {
            if (!ControllerUtils.isSitemeshDecorated(request)) {
                redirect(request, response, securityFilterConfig.permissionDeniedUrl, "Permission denied");
            } else {
                forward(request, response, securityFilterConfig.permissionDeniedUrl, "Permission denied");
            }
        }
    }

    /**
     * Forced either by the URL's own properties or by the global pattern. The pattern is matched
     * against the full originating request URL, not the servlet path, and matches() requires the
     * whole URL to match.
     */
    private boolean isBasicAuthenticationForced(HttpServletRequest request, String servletPath) {
        UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);
        boolean isBasicAuthentication = urlFilterProperties != null && urlFilterProperties.isBasicAuthentication();
        if (!isBasicAuthentication) {
            Pattern basicPattern = securityFilterConfig.getBasicAuthenticationURLsPattern();
            if (basicPattern != null) {
                String url = ControllerUtils.getOriginatingRequestUrl(request);
                isBasicAuthentication = basicPattern.matcher(url).matches();
                logger.debug("Checked if url needs basic authentication url=<" + url + ">, result:" + isBasicAuthentication);
            }
        }
        return isBasicAuthentication;
    }

    /**
     * Request authentication, in case there is no previous authentication
     */
    private void requestAuthentication(HttpServletRequest request,
            HttpServletResponse response, boolean isBasicAuthentication) throws IOException, ServletException {
        // The challenge header plus a 401 makes clients prompt for Basic credentials.
        if (isBasicAuthentication) {
            response.setHeader(NEEDS_BASIC_AUTHENTICATION_HEADER, "Basic realm=\"CodeBeamer\"");
            reject(response, "Not authenticated");
            return;
        }

        // Ajax callers get a bare 401 instead of a login page they could not display.
        if (ControllerUtils.isAjaxRequest(request)) {
            reject(response, "Can not authenticate an ajax request");
            return;
        }

        // The intercepted target URL is passed on only in the SMRealm case, as a targetURL query
        // parameter on the SMRealm login URL.
        String targetURL = InterceptedUrl.interceptCurrentRequest(request);
        if (realmProxy.getDelegateRealm() instanceof SMRealm) {
            String path = securityFilterConfig.smLoginUrl;
            if (targetURL != null) {
                path += "?targetURL=" + targetURL;
            }
            redirect(request, response, path, "Redirecting to the Siteminder login screen");
        } else if (!ControllerUtils.isSitemeshDecorated(request)) {
            String path = securityFilterConfig.loginUrl;
            // TODO: handle targetURL:
            redirect(request, response, path, "Showing the login screen");
        } else {
            forward(request, response, securityFilterConfig.loginUrl, "Showing the login screen");
        }
    }

    /**
     * Checks if the session is invalid: if the session is not NULL then tries to run getAttribute
     * on the session. If the invalid session exists, it invalidates and returns TRUE; otherwise FALSE.
     */
    private boolean isSessionExistingButInvalid(HttpSession session) {
        // Any exception from reading an attribute counts as invalid; a missing session counts as
        // valid.
        if (session == null) {
            return false;
        }
        try {
            session.getAttribute(USER_PRINCIPAL);
            return false;
        } catch (Exception ex) {
            session.invalidate();
            return true;
        }
    }

    /**
     * Returns the session user, possibly null, and makes it Acl's active user. The SessionCache
     * attribute is set only when a user exists.
     */
    private UserDto initRequestContextData(HttpServletRequest request) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        Acl.setActiveUser(user);
        if (user != null) {
            request.setAttribute("SessionCache", SessionCache.getInstance());
        }
        return user;
    }

    private void clearRequestContextData() {
        Acl.setActiveUser(null);
    }

    /**
     * Checks the global ip filter; if the request is not allowed, the error response is sent.
     */
    private boolean isIpAddressAllowed(HttpServletRequest request, HttpServletResponse response) {
        // The policy sends the error response itself when the address is denied, so callers only
        // have to stop.
        IIPFilter globalIpFilter = Config.getIpFilterConfig().getGlobalIPFilter();
        boolean allowed = IPFilterPolicy.checkAndSendResponseError(globalIpFilter, request, response);
        return allowed;
    }

    /**
     * A session user counts as authenticated and is marked logged in with the current time. The
     * database copy is used when Acl finds one by id. Without a session user, autoLogin runs, and
     * a success is stored in the session. The anonymous user counts as success when allowAnonymous
     * is set.
     */
    private boolean isUserAuthenticated(HttpServletRequest request,
            HttpServletResponse response, String servletPath, HttpSession session, boolean allowAnonymous) {
        // we need the freshly-loaded user from database

        UserDto user = ControllerUtils.getCurrentUser(request);
        if (user != null) {
            UserDto u = Acl.findUser(user.getId());
            if (u != null) {
                user = u;
            }
            user.setLoggedIn(true);
            user.setLastLoginTime(System.currentTimeMillis());
            return true;
        }

        user = autoLogin(request, response, servletPath, allowAnonymous);

        if (user != null) {
            ControllerUtils.setCurrentUser(request, user);
        }

        return (user != null);
    }

    /**
     * No properties means the path is unrestricted. For non-project-aware URLs, the current
     * project is cleared before checking. Every license flag in the check set must be enabled, and
     * the first missing one throws. The permission string is passed whole to isUserInRole as one
     * role name. Both error texts take the user principal as argument {0}.
     */
    private boolean isUrlAccessible(ProjectRequestWrapper request, HttpServletResponse response
            , String servletPath, HttpSession session) throws AccessRightsException {

        UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);

        if (urlFilterProperties == null) {
            // not my url, or not a url to be filtered
            return true;
        }

        if (urlFilterProperties.getForward() != null) {
            // this will be forwarded
            return false;
        }

        // skip the current project
        if (!urlFilterProperties.isProjectAware()) {
            ControllerUtils.setCurrentProject(request, null);
        }

        Set<String> check = urlFilterProperties.getCheck();
        if (check != null) {
            for (String flag: check) {
                if (!licenseCode.isEnabled(flag)) {
                    String errorMessage = messageSource.getMessage(urlFilterProperties.getErrorMessageKey()
                            , new Object[] {request.getUserPrincipal()}, request.getLocale());

                    throw new AccessRightsException(errorMessage);
                }
            }
        }

        String permissionNames = urlFilterProperties.getPermission();
        if (permissionNames != null) {
            if (!request.isUserInRole(permissionNames)) {
                String errorMessage = messageSource.getMessage(urlFilterProperties.getErrorMessageKey()
                    , new Object[] {request.getUserPrincipal()}, request.getLocale());
                throw new AccessRightsException(errorMessage);
            }
        }

        return true;
    }

    /**
     * A path is unlicensed only when it maps to a component whose license mode is exactly
     * "buy_me"; paths without a component are always licensed.
     */
    private boolean isUrlLicensed(String servletPath) {
        ComponentFilterProperties component = securityFilterConfig.getComponentFilterPropertiesByUrl(servletPath);
        if (component != null && "buy_me".equals(licenseCode.getMode(component.getId()))) {
            return false;
        }
        return true;
    }

    /**
     * Matches whole parameter names such as "d-4821-o": "d-", digits, "-", then a single lowercase
     * letter. "d-4821-order" does not match.
     */
    private static final Pattern DISPLAYTAG_REORDER = Pattern.compile("^d-\\d+-[a-z]$");

    /**
     * Returns true if this (ROBOT) request is allowed.
     * It checks only POST request and parameters used by the displaytag.
     */
    private boolean isSearchEngineRequestAllowed(HttpServletRequest request) {
        // POST requests, a sort parameter, or any display-tag reorder parameter make a robot
        // request disallowed.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            return false;
        }
        if (request.getParameter("sort") != null) {
            return false;
        }
        Enumeration en = request.getParameterNames();
        while (en.hasMoreElements()) {
            String name = (String)en.nextElement();
            if (DISPLAYTAG_REORDER.matcher(name).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Perform BasicAuthentication or Login cookie authentication
     * Decode the BasicAuthentication information from the header or the saved cookie credentials to get the userName and password.
     */
    public static String[] performBasicOrCookieAuthentication(HttpServletRequest request) {

        String userName = null;
        String password = null;
        String auth = request.getHeader(AUTHORIZATION_HEADER);         // BasicAuthentication

        if (auth != null && auth.startsWith("Basic ")) {
            String[] decodedText = EnDecrypt.decodeCredentials(auth);
            userName = decodedText[0];
            password = decodedText[1];
        } else {
            SavedUserCredentials userCredentials = (Config.isCookiesAllowed() ? CookieUtils.getUserCredentials(request) : null);
            userName = userCredentials != null ? userCredentials.getUserName() : null;
            password = userCredentials != null ? userCredentials.getPassword() : null;
        }

        return new String[] {userName, password};
    }


    /**
     * A missing pattern means no path uses the default realm; otherwise the whole servlet path
     * must match.
     */
    private boolean isUrlNeedsDefaultRealm(String servletPath) {
        return securityFilterConfig.getUrlsWithDefaultLoginPattern() != null
                && securityFilterConfig.getUrlsWithDefaultLoginPattern().matcher(servletPath).matches();
    }

    /**
     * Process automatic login.
     */
    private UserDto autoLogin(HttpServletRequest request, HttpServletResponse response, String servletPath, boolean allowAnonymous) {
        UserDto user = null;
        boolean useDefaultRealm = isUrlNeedsDefaultRealm(servletPath);

        Realm realm = (useDefaultRealm ? defaultRealm : realmProxy.getDelegateRealm());

        if (realm instanceof SMRealm) {
            user = realm.authenticate(request);
        } else {
            // Try to log in with basic authentication or the saved cookie credentials
            String[] cred = performBasicOrCookieAuthentication(request);
            String userName = cred[0];
            String password = cred[1];

            if (userName != null && password != null) {
                UserDto existingUser = Acl.findUser(userName);
                if (existingUser != null) {
                    // Runs before the password check, so it happens even when authentication then
                    // fails.
                    userManager.updateUserWithGeoLocation(existingUser, request, false);
                    try {
                        user = realm.authenticate(userName, password);
                    } catch (@SuppressWarnings("all") Throwable th) { // NOSONAR
                        logger.warn("Realm login of user <" + userName + "> has failed", th);
                    }
                }
            }
        }

        // Try to log in with single signin if plain login fails
        if (user == null) {
            user = ControllerUtils.getSingleSigninUser(request);
        }

        // Login failed? Try to log in anonymously.
        if (user == null && allowAnonymous) {
            user = Config.getAnonymousUser();
        }

        if (user != null) {
            // check license!
            ObjectError allocationResult = Ellenorzo.allocateLicense(request, user);
            if (allocationResult != null) {
                logger.info("Auto login has failed, because " + allocationResult);
                user = null;
            }
        }

        logger.debug("Auto login "+((user == null) ? "failed" : "OK"));

        return user;
    }

    /**
     * Stores only the first referer per session. Storing a null header is treated like removing
     * the attribute, so a later request can still record a referer.
     */
    private void saveRequestReferrerUrlToSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);

        if (session != null && session.getAttribute(REFERRER_URL) == null) {
            String referrerUrl = request.getHeader("referer");
            session.setAttribute(REFERRER_URL, referrerUrl);
        }
    }

    /**
     * Results are cached per path in a map with soft keys, which may be dropped under memory
     * pressure and recomputed. Lookup and store are synchronized separately, so two threads may
     * compute the same rule at once; both derive it from the same patterns. The unfiltered pattern
     * wins: a path matching both it and the without-login pattern is DONT_FILTER. Anything
     * matching neither requires login.
     */
    private FilterRule getFilterRuleByUri(final String servletPath) {
        FilterRule rule;
        synchronized (uriToFilterRuleMap) {
            rule = uriToFilterRuleMap.get(servletPath);
        }
        if (rule != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("URI <" + servletPath + "> already cached, filter: " + rule);
            }
            return rule;
        }

        rule = FilterRule.DONT_FILTER;
        if (!securityFilterConfig.getUnfilteredUrlsPattern().matcher(servletPath).matches()) {
            if (securityFilterConfig.getFilteredUrlsWithoutLoginPattern().matcher(servletPath).matches()) {
                rule = FilterRule.FILTER_WITHOUT_LOGIN;
            } else {
                rule = FilterRule.FILTER_WITH_LOGIN;
            }
        }

        synchronized (uriToFilterRuleMap) {
            uriToFilterRuleMap.put(servletPath, rule);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Path <" + servletPath + "> filter: " + rule);
        }
        return rule;
    }

    /**
     * Returns the local part of this servlet's URL.
     *
     * The servlet path is the part of the URL (up to and including the servlet name) that is used to return the request.
     * For servlets that are not invoked by name, but by pattern, the servlet part of the path will only include the
     * pattern element. The path starts with a "/" character.
     */
    public static String getRequestPathInfo(HttpServletRequest request) {
        return StringUtils.defaultIfEmpty(request.getServletPath(), request.getPathInfo());
    }

    /**
     * Adds an error to the request's local GlobalMessages. The access-rights handler passes a
     * message key with the exception text as argument, while doFilterInternal passes the cause
     * text directly.
     */
    private void addErrorMessage(HttpServletRequest request, String message, Object... args) {
        GlobalMessages localMessages = GlobalMessages.getLocalMessages(request);
        localMessages.error(message, args);
    }

    /**
     * A server-side forward that keeps the same request. When no dispatcher is available, the
     * problem is only logged and no response is written.
     */
    private static void forward(HttpServletRequest request, HttpServletResponse response, String url, String message) throws ServletException, IOException {
        logger.debug("Forwarding to <" + url + "> - " + message);
        RequestDispatcher rd = request.getRequestDispatcher(url);
        if (rd != null) {
            rd.forward(request, response);
        } else {
            logger.error("Failed to forward as no RequestDispatcher available");
        }
    }

    /**
     * Prefixes the context path, so the given URL must start with "/". For example, "/cb" plus
     * "/activation.spr" becomes "/cb/activation.spr".
     */
    private static void redirect(HttpServletRequest request, HttpServletResponse response, String url, String message) throws IOException {
        final String page = request.getContextPath() + url;
        logger.debug("Redirecting to <" + page + "> - " + message);
        response.sendRedirect(page);
    }

    /**
     * Every rejection, whether an invalid session, a disallowed robot, an ajax request or a
     * missing Basic login, answers with 401 and logs its reason at warn level.
     */
    private static void reject(HttpServletResponse response, String message) throws IOException {
        logger.warn(message);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

}
