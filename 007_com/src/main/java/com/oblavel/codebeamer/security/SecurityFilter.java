package com.oblavel.codebeamer.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.ChatOpsAccountNotConnectedException;
import com.oblavel.codebeamer.chatops.ChatOpsIsNotEnabledException;
import com.oblavel.codebeamer.chatops.ChatOpsPlatformImplHelper;
import com.oblavel.codebeamer.chatops.ChatOpsRequestValidator;
import com.oblavel.codebeamer.chatops.InvalidChatOpsRequestException;
import com.oblavel.codebeamer.chatops.slack.utils.MissingPermissionException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.scm.provider.external.ExternalScmException;
import com.oblavel.codebeamer.scm.provider.external.ExternalScmProvider;
import com.oblavel.codebeamer.scm.provider.external.ExternalScmRequestWrapper;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.ipfilter.IIPFilter;
import com.oblavel.codebeamer.security.ipfilter.IPFilterPolicy;
import com.oblavel.codebeamer.security.realm.DefaultRealm;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.validation.ObjectError;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.NestedServletException;

public class SecurityFilter extends OncePerRequestFilter {
	
	private static final String REMOTE_ISSUE_PREFIX = "/remote/issue";
	
	private static final String REMOTE_ISSUE_CREATE = "/remote/issue/create";
	
	private static final Logger logger = Logger.getLogger(SecurityFilter.class);

	/** name of the HTTP authorization header */
	public static final String AUTHORIZATION_HEADER = "Authorization";

	/** name of UserDto instance in Session */
	public static final String USER_PRINCIPAL = "userData";

	/** name of HttpSession attribute holding the referrer URL **/
	public static final String REFERRER_URL = "referrer.url";
	
	/** inactive session timeout for robot sessions */
	public static final int ROBOTS_INACTIVE_SESSION_TIME = 30; /* sec */

	private enum FilterRule {
		DONT_FILTER, FILTER_WITHOUT_LOGIN, FILTER_WITH_LOGIN
	}

	/** Determines if a particular URI should be filtered and, in that case, what action should be taken */
	private final Map<String, FilterRule> uriToFilterRuleMap = new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.HARD);

	private SecurityFilterConfig securityFilterConfig;

	@Autowired
	private Realm realm;

	private DefaultRealm defaultRealm;

	private ChatOpsPlatformImplHelper chatOpsPlatformImplHelper;

	private MessageSource messageSource;

	private LicenseCode licenseCode;

	private LicenseChecker licenseChecker;

	private UserManager userManager;

	private boolean initialized = false;

	private ObjectMapper mapper = new ObjectMapper();

	public static final String NEEDS_BASIC_AUTHENTICATION_HEADER = "WWW-Authenticate";

	@Override
	protected void initFilterBean() {
		// Before installation finishes no beans are wired; the first request after installation
		// retries this from myInternalFilter.
		if (Config.isInstallationFinished()) {
			ServletContext servletContext = getServletContext();
			WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
			ControllerUtils.autoWire(this, applicationContext);
			securityFilterConfig = applicationContext.getBean(SecurityFilterConfig.class);
			initialized = true;
		}
	}
	
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		try {
			myInternalFilter(request, response, filterChain);
		} catch (IllegalStateException ex) {
			logger.warn(ex.toString(), ex);
			// turn the exception into a user message and return to the login screen
			String cause = ex.getCause() == null ? "" : ex.getCause().toString();
			addErrorMessage(request, GlobalMessages.getMessage(ex.getCause(), true));
			forward(request, response, securityFilterConfig.loginUrl, cause);
		}
	}

	protected void myInternalFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// During installation every request passes through unchecked.
		if (!Config.isInstallationFinished()) {
			filterChain.doFilter(request, response);
			return;
		}

		if (!initialized) {
			initFilterBean();
		}

		// exit if IP address is not allowed to access the application.
		if (!this.isIpAddressAllowed(request, response)) {
			return;
		}

		String servletPath = getRequestPathInfo(request);
		UserDto currentUser = null;
		boolean isSearchEngineRequest = false;
		try {
			try {
				HttpSession session = request.getSession(false);
				
				if (isSessionExistingButInvalid(session)) {
					reject(request, response, "Existing but invalid session for: " + servletPath);
					return;
				}

				boolean restRequest = false;
				if (servletPath.startsWith("/rest") || isApiRequest(request)) {
					restRequest = true;
					// first, check if the request comes from a chat-ops platform
					try {
						// A null validator means the request is not from a chat-ops platform, and
						// processing continues with the external-SCM check.
						ChatOpsRequestValidator chatOpsRequestValidator = chatOpsPlatformImplHelper.getRequestValidator(request);
						if (chatOpsRequestValidator != null) {
							SecurityRequestWrapper chatOpsRequest = chatOpsRequestValidator.processRequest(request, response, userManager, messageSource);
							currentUser = chatOpsRequest.getUser();
							request = chatOpsRequest;
						}
					} catch (ChatOpsIsNotEnabledException sine) {
						logger.warn(sine.getMessage(), sine);
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					} catch (ChatOpsAccountNotConnectedException | MissingPermissionException ex) {
						logger.warn(ex.getMessage(), ex);
						// No error status is set here, so the response is left as the validator
						// wrote it.
						return;
					} catch (InvalidChatOpsRequestException isre) {
						logger.warn(isre.getMessage(), isre);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
					// second, check for external-SCM authorization mechanism
					try {
						ExternalScmRequestWrapper wrapper = ExternalScmProvider.authenticateByExternalScm(request);
						if (wrapper != null && wrapper.getUser() != null) {
							request = wrapper;
							currentUser = wrapper.getUser();
						}
					} catch (ExternalScmException e) {
						logger.warn(e.getMessage(), e);
						// The body is written before the status is set; if the write commits the
						// response, the status change has no effect.
						response.getOutputStream().write(e.getMessage().getBytes());
						response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
						return;
					} catch (Exception e) {
						// any other failure is only logged
						logger.warn(e.getMessage(), e);
					}
					// then fall back to the standard authentication
					try {
						// The auto-login is skipped when a chat-ops or external-SCM step already
						// set the user; REST calls never fall back to the anonymous user and never
						// allocate a license here.
						if (currentUser == null && (currentUser = autoLogin(request, response, servletPath, false, false)) == null) {
							// if enabled that causes to display basic username/password chooser box on client side
							requestAuthentication(request, response, true);
							return;
						}
						// The session cache is registered for the REST user directly, because this
						// branch returns before initRequestContextData runs for the request.
						SessionCache.setInstance(new SessionCache(currentUser));
						SecurityRequestWrapper wrappedRequest = new SecurityRequestWrapper(request);
						wrappedRequest.setUser(currentUser);
						wrappedRequest.setRobotRequest(isSearchEngineRequest);
						// allow rest api call
						if (wrappedRequest.isUserInRole(UserPermission.api_permission.name())) {
							filterChain.doFilter(wrappedRequest, response);
						} else {
							logger.warn("User: " + currentUser.getId() + " doesn't have " + UserPermission.api_permission.name() + " permission.");
							if (isApiRequest(wrappedRequest)) {
								sendJsonErrorObject(response, currentUser);
							} else {
								response.sendError(HttpServletResponse.SC_FORBIDDEN);
							}
						}
					} catch (AuthenticationRequiredException ex) {
						response.setHeader(NEEDS_BASIC_AUTHENTICATION_HEADER, ex.getAuthentication());
						reject(request, response, "Not authenticated");
						return;
					} finally {
						// do not keep a session that was created only during this REST call
						if (session == null) {
							// A null original session means none existed before this REST call, so
							// any session present now was created while handling it and is
							// invalidated to keep REST calls stateless.
							if ((session = request.getSession(false)) != null) {
								try {
						            session.invalidate();
						        }
					            catch (Throwable ex2) {
									logger.warn("Could not invalidate unnecessary session created during REST call", ex2);
						        }
							}
						}
					}
					
					// REST requests never reach the page filtering below, whatever the outcome
					// above.
					return;
				}
				
				if (servletPath.startsWith(REMOTE_ISSUE_PREFIX)) {
					response.setHeader("P3P", "CP=\"DEV\"");
				}

				// filter which components should decide if the user is allowed to access a certain URL
				FilterRule filterRule = getFilterRuleByUri(servletPath);

				// Called once before the logoff and DONT_FILTER check so that even unfiltered
				// pages see the user and licenses; it is called again further down after a
				// possible auto-login.
				initRequestContextData(request);

				if (servletPath.equals(Config.getLogoffURL()) || filterRule == FilterRule.DONT_FILTER) {
					// ignore URIs which are not to be filtered
					filterChain.doFilter(request, response);
					return;
				}

				UserAgent userAgent = UserAgent.get(request);
				isSearchEngineRequest = userAgent.isRobot();
				if (isSearchEngineRequest && !isSearchEngineRequestAllowed(request)) {
					reject(request, response,
							"Disallowed robot request: " + servletPath + ", " + StringUtils.defaultString(request.getQueryString(), "-") //  no query params
							+ " remote-host: " + Common.getCanonicalHostName(request.getRemoteAddr())
							+ ", agent <" + userAgent.getName() + ">"
					);
					return;
				}

				// A session is created only after robot rejection, so disallowed robots never get
				// one.
				session = request.getSession(true);

				if (isSearchEngineRequest) {
					if (logger.isDebugEnabled()) {
						logger.debug("Using a short inactive time for robot session!");
					}
					// Robot sessions expire after 30 seconds of inactivity instead of the
					// container default.
					session.setMaxInactiveInterval(ROBOTS_INACTIVE_SESSION_TIME);
				}

				saveRequestReferrerUrlToSession(request);

				// if enabled that causes to display basic username/password chooser box on client side
				boolean isBasicAuthentication = isBasicAuthenticationForced(request, servletPath);

				// check if the user is authenticated, requesting authentication if necessary
				if (filterRule == FilterRule.FILTER_WITH_LOGIN &&
						!isUserAuthenticated(request, response, servletPath, session, !isBasicAuthentication)) {
					requestAuthentication(request, response, isBasicAuthentication);
					return;
				}
				
				UserDto user = null;
				if (filterRule == FilterRule.FILTER_WITHOUT_LOGIN) {
					// this is an anonymous access - still, try an auto-login if there is no user in the session
					user = ControllerUtils.getCurrentUser(request);
					// The login page and default-realm URLs skip the anonymous auto-login so that
					// a realm or anonymous user does not intercept an explicit login.
					if (user != null || servletPath.equals(securityFilterConfig.loginUrl) || isUrlNeedsDefaultRealm(servletPath)) {
						// user logged in, or login page, or needs authentication on default realm - will not attempt unsecured access
					} else {
						// no user in session - see if an auto-login succeeds, accepting anonymous login
						try {
							user = autoLogin(request, response, servletPath, true, true);
						} catch (AuthenticationRequiredException ex) {
							user = null;
						}
					}
				}
				
				// Called again because the auto-login above may have put a user into the request,
				// and the user, session cache and licenses must follow it.
				currentUser = initRequestContextData(request);

				// Users holding only the API permission are sent to a notice page for any
				// login-protected page except logout, so they can still log out.
				if (filterRule == FilterRule.FILTER_WITH_LOGIN	&& !servletPath.equals("/logout.spr") && !restRequest && currentUser != null) {
					EntityCache entityCache = EntityCache.getInstance(currentUser);
					if (entityCache.hasPermission(UserPermission.only_api_permission)) {
						forward(request, response, "/onlyRestApi.jsp", "Forwarding because user can access codeBeamer only via Rest-Api");
						return;
					}
				}

				ProjectRequestWrapper wrappedRequest = new ProjectRequestWrapper(request);
				// The project is copied from the wrapper onto the original request, which is still
				// the one used by later forwards and redirects in this method.
				ProjectDto project = (ProjectDto) wrappedRequest.getAttribute("PROJECT_DTO");
				request.setAttribute("PROJECT_DTO", project);
				wrappedRequest.setRobotRequest(isSearchEngineRequest);
				request = wrappedRequest;

				// A non-null value is the URL to forward to because the licenses are not valid;
				// null means continue.
				String forwardBecauseOfLicense = licenseChecker.checkIfLicensesValid(wrappedRequest);
				if (forwardBecauseOfLicense != null) {
					forward(wrappedRequest, response, forwardBecauseOfLicense, "Forwarding because of license is invalid");
					return;
				}

				// check if the URL is accessible by the logged-in user
				if (isUrlAccessible(wrappedRequest, response, servletPath, session)) {
					if (!isUrlLicensed(servletPath)) {
						// URL is not licensed: display the content of the feature's component page
						ComponentFilterProperties componentFilterProperties = securityFilterConfig.getComponentFilterPropertiesByUrl(servletPath);
						if (componentFilterProperties != null) {
							request.setAttribute("pageContent", componentFilterProperties.getBody());
							request.setAttribute("viewName", componentFilterProperties.getViewName());
						}
						forward(wrappedRequest, response, "/proj/wiki/displayWikiContent.spr", "Feature is not available");						
						return;
					}
					
					filterChain.doFilter(wrappedRequest, response);
				} else {
					// URL is not accessible: forward or redirect to the configured page
					UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);
					// With no forward configured nothing is written, and the response is left
					// empty.
					if (urlFilterProperties.getForward() != null) {
						if (urlFilterProperties.isRedirect()) {
							redirect(request, response, urlFilterProperties.getForward(), "URL not allowed: " + servletPath);
						} else {
							forward(request, response, urlFilterProperties.getForward(), "URL not allowed: " + servletPath);
						}
					}
				}
			}
			// unwrap the cause of nested servlet exceptions
			catch (NestedServletException ex) {
				Throwable cause = ex.getCause();
				if (cause instanceof AccessRightsException) {
					throw (AccessRightsException)cause;
				} else if (cause instanceof IllegalStateException) {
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
			 // The handler needs a SecurityRequestWrapper, so the request is wrapped if no earlier
			 // step already did so.
			 if (!(request instanceof SecurityRequestWrapper)) {
				 request = new SecurityRequestWrapper(request);
			 }
			 
			onAccessRightsExceptionCaught(currentUser, request, response, ex, servletPath);
		} catch (RuntimeException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (ServletException ex) {
			throw ex;
		} finally {
			// Always clears the thread-bound session cache and licenses, so a pooled thread never
			// carries one request's user into the next.
			clearRequestContextData();
		}
	}

	private void sendJsonErrorObject(HttpServletResponse response, String requestPath) throws IOException {
		ResourceUnauthorizedException unauthorizedException = new ResourceUnauthorizedException("Authentication is required", requestPath);
		int scUnauthorized = HttpServletResponse.SC_UNAUTHORIZED;
		try {
			String exception = mapper.writeValueAsString(unauthorizedException);
			response.setStatus(scUnauthorized);
			response.setContentType("application/json");
			IOUtils.write(exception, response.getOutputStream());
		} catch (JsonProcessingException e) {
			response.sendError(scUnauthorized);
		}
	}

	private void sendJsonErrorObject(HttpServletResponse response, UserDto currentUser) throws IOException {
		ResourceForbiddenException forbiddenException = new ResourceForbiddenException(String.format("User: %s doesn't have %s permission.", currentUser.getId(), UserPermission.api_permission.name()), "/");
		try {
			String exception = mapper.writeValueAsString(forbiddenException);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.setContentType("application/json");
			IOUtils.write(exception, response.getOutputStream());
		} catch (JsonProcessingException e) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	private void onAccessRightsExceptionCaught(UserDto user, HttpServletRequest request, HttpServletResponse response,
			AccessRightsException ex, String servletPath) throws IOException, ServletException {
		addErrorMessage(request, "error.access.denied.by.exception", GlobalMessages.getMessage(ex, false));
		// A real logged-in user gets the permission-denied page; a missing or anonymous user is
		// asked to authenticate instead.
		if (user != null && !Config.isAnonymousUser(user)) {
			// Undecorated requests are redirected and decorated ones forwarded; the same rule is
			// used for the login page in requestAuthentication.
			if (!ControllerUtils.isSitemeshDecorated(request)) {
				redirect(request, response, securityFilterConfig.permissionDeniedUrl, "Permission denied");			
			} else {
				forward(request, response, securityFilterConfig.permissionDeniedUrl, "Permission denied");
			}
		} else {
			requestAuthentication(request, response, isBasicAuthenticationForced(request, servletPath));
		}
	}

	private boolean isBasicAuthenticationForced(HttpServletRequest request, String servletPath) {
		UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);
		// A per-URL basic-authentication flag is checked first; the global URL pattern is only
		// consulted when the flag is absent or false.
		boolean isBasicAuthentication = urlFilterProperties != null && urlFilterProperties.isBasicAuthentication();
		if (!isBasicAuthentication) {
			Pattern basicPattern = securityFilterConfig.getBasicAuthenticationURLsPattern();
			if (basicPattern != null) {
				// apply basic authentication for the configured urls
				String url = ControllerUtils.getOriginatingRequestUrl(request);
				// The pattern must match the whole originating URL, not only a part of it.
				isBasicAuthentication = basicPattern.matcher(url).matches();
				logger.debug("Checked if url needs basic authentication url=<" + url + ">, result:" + isBasicAuthentication);
			}
		}
		return isBasicAuthentication;
	}

	private void requestAuthentication(HttpServletRequest request, HttpServletResponse response, boolean isBasicAuthentication) throws IOException, ServletException {
		if (isBasicAuthentication) {
			response.setHeader(NEEDS_BASIC_AUTHENTICATION_HEADER, "Basic realm=\"CodeBeamer\"");
			// The header must be set before reject sends the 401 so the client shows its
			// credential prompt.
			reject(request, response, "Not authenticated"); // sets HttpServletResponse.SC_UNAUTHORIZED
			return;
		}
		if (ControllerUtils.isAjaxRequest(request)) {
			// Ajax requests get a plain 401 instead of a redirect to a login page they could not
			// render.
			reject(request, response, "Can not authenticate an ajax request");
			return;
		}
		String interceptedUrl = InterceptedUrl.interceptCurrentRequest(request);
		String loginUrl = null;
		try {
			// A realm may supply its own login page; a null result or a FailedLoginException falls
			// back to the built-in login pages.
			loginUrl = realm.getLoginPageUrl(request, response, interceptedUrl);
		} catch (FailedLoginException ex) {
			logger.info("Realm <" + realm + "> is throwing an exception, using default login url", ex);
		}
		if (loginUrl != null) {
			logger.info("Realm <" + realm + "> is using a special login url:<" + loginUrl + ">");
			redirect(request, response, loginUrl, "Redirecting to the <" + realm + "> login screen");
		
		} else if 	(StringUtils.trimToEmpty(interceptedUrl).startsWith(REMOTE_ISSUE_CREATE)) {
			redirect(request, response, REMOTE_ISSUE_PREFIX + "/login.spr", "Showing the login screen");
			
		} else if (!ControllerUtils.isSitemeshDecorated(request)) {
			String path = securityFilterConfig.loginUrl;
			redirect(request, response, path, "Showing the login screen");
		} else {
			forward(request, response, securityFilterConfig.loginUrl, "Showing the login screen");
		}
	}

	private boolean isSessionExistingButInvalid(HttpSession session) {
		if (session != null) {
			// accessing an attribute of an invalid session throws an exception
			try {
				session.getAttribute(USER_PRINCIPAL);
				return false;
			} catch (Exception ex) {
				session.invalidate();
				return true;
			}
		}
		return false;
	}

	/** initializes the security context (sets up user, session cache, license code); to be called by forked threads too */
	public static final UserDto initRequestContextData(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// register the session cache only after retrieving the current user
		SessionCache.setInstance(new SessionCache(user));
		if (user != null) {
			// activate the licenses of the current user
			@SuppressWarnings("unchecked")
			Map<String, UserLicenseType> userLicenses = (Map<String, UserLicenseType>) ControllerUtils
					.getCurrentUserLicenses(request);
			// A null set of license keys is passed when the user has no licenses recorded.
			LicenseCodeImpl.activate(userLicenses != null ? userLicenses.keySet() : null);

			String SESSIONCACHE_ATTR = "SessionCache";
			SessionCache sessionCache = (SessionCache) request.getAttribute(SESSIONCACHE_ATTR);
			// A session cache stored on the request by an earlier filter pass is reused, so all
			// passes over one request share one cache; otherwise this pass's cache is stored for
			// them.
			if (sessionCache != null) {
				// reuse session cache if it is originated by another filter
				SessionCache.setInstance(sessionCache);
			} else {
				sessionCache = SessionCache.getInstance();
				request.setAttribute(SESSIONCACHE_ATTR, sessionCache);
			}
		} else {
			// Without a user, licenses are reset to none.
			LicenseCodeImpl.activate((Set<String>) null);
		}
		return user;
	}

	public static final void clearRequestContextData() {
		SessionCache.setInstance(null);
		LicenseCodeImpl.activate((Set<String>) null);
	}

	/**
	 * @param request the servlet request.
	 * @param response the servlet response.
	 * @return <code>true</code> if the IPFilter allows access for the internet address of the <code>request</code>.
	 */
	private boolean isIpAddressAllowed(HttpServletRequest request, HttpServletResponse response) {
		final IIPFilter globalIpFilter = Config.getIpFilterConfig().getGlobalIPFilter();
		return IPFilterPolicy.checkAndSendResponseError(globalIpFilter, request, response);
	}

	private boolean isUserAuthenticated(HttpServletRequest request, HttpServletResponse response, String servletPath,
			HttpSession session, boolean allowAnonymous) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		if (user != null) {
			// user present in SessionCache might be stale
			UserDto u = userManager.findById(null, user.getId());
			if (u != null) {
				user = u;
			}
			
			// Marks the session user as logged in once and records the time only on that first
			// transition.
			if(!user.isLoggedIn()) {
				user.setLoggedIn(true);
				user.setLastLoginTime(System.currentTimeMillis());
			}
			return true;
		}

		try {
			user = autoLogin(request, response, servletPath, allowAnonymous, true);
		} catch (AuthenticationRequiredException ex) {
			user = null;
		}
		return user != null;
	}

	private boolean isUrlAccessible(ProjectRequestWrapper request, HttpServletResponse response, String servletPath,
			HttpSession session) throws AccessRightsException {
		UrlFilterProperties urlFilterProperties = securityFilterConfig.getUrlFilterProperties(servletPath);
		// if there is no url filter properties, then we allow
		if (urlFilterProperties == null) {
			return true;
		}

		// there is a forward property set for the URL, so it is not accessible
		if (urlFilterProperties.getForward() != null) {
			return false;
		}

		// Non-project-aware pages clear the current project so project-specific context does not
		// leak into site-level pages.
		if (!urlFilterProperties.isProjectAware()) {
			// site-level page: clear the current project
			ControllerUtils.setCurrentProject(request, null);
		}
		
		Set<String> check = urlFilterProperties.getCheck();
		if (check != null) {
			for (String flag : check) {
				// Every required license flag must be enabled; the first missing one denies
				// access.
				if (!licenseCode.isEnabled(flag)) {
					return rejectAccess(request, urlFilterProperties);
				}
			}
		}

		String permissionNames = urlFilterProperties.getPermission();
		if (permissionNames != null && !request.isUserInRole(permissionNames)) {
			rejectAccess(request, urlFilterProperties);
		}

		return true;
	}

	private boolean rejectAccess(HttpServletRequest request, UrlFilterProperties urlFilterProperties) throws AccessRightsException {
		// The message key comes from the URL settings and gets the user principal as its only
		// argument.
		String message = messageSource.getMessage(urlFilterProperties.getErrorMessageKey(), new Object[] {
				request.getUserPrincipal() }, request.getLocale());
		throw new AccessRightsException(message);
	}

	private boolean isUrlLicensed(String servletPath) {
		ComponentFilterProperties componentFilterProperties = securityFilterConfig.getComponentFilterPropertiesByUrl(servletPath);
		// A component whose license mode is "buy_me" is shown as the feature's component page
		// instead of the URL itself.
		if (componentFilterProperties != null && "buy_me".equals(licenseCode.getMode(componentFilterProperties.getId()))) {
			// user can not access url, because functionality is not licensed (buy me)
			return false;
		}
		return true;
	}

	private boolean isSearchEngineRequestAllowed(HttpServletRequest request) {
		// Robots may not send POSTs or display-tag sort requests; every other robot request is
		// allowed.
		if ("POST".equalsIgnoreCase(request.getMethod())) {
			// never allow repost for robots :-)
			return false;
		}
		if (ControllerUtils.isDisplayTagSortRequest(request)) 
			return false;
		
		return true;
	}

	/**
	 * Determines if the user can be authenticated using HTTP Basic Authentication in the request
	 * (includes cookie authentication as well)
	 * @return a String[size 2] containing the user name and the plain text password; the elements are null if the request does not contain authentication information
	 */
	public static String[] performBasicOrCookieAuthentication(HttpServletRequest request) {
		String userName = null;
		String password = null;
		String auth = request.getHeader(AUTHORIZATION_HEADER);
		if (auth != null && auth.startsWith("Basic ")) {
			String[] decodedText = EnDecrypt.decodeCredentials(auth);
			userName = decodedText[0];
			password = decodedText[1];
		} else {
			SavedUserCredentials userCredentials = Config.isCookiesAllowed() ? CookieUtils.getUserCredentials(request) : null;
			userName = userCredentials != null ? userCredentials.getUserName() : null;
			password = userCredentials != null ? userCredentials.getPassword() : null;
		}
		return new String[] {userName, password};
	}

	private boolean isUrlNeedsDefaultRealm(String servletPath) {
		if ((securityFilterConfig.getUrlsWithDefaultLoginPattern() != null)
				&& securityFilterConfig.getUrlsWithDefaultLoginPattern().matcher(servletPath).matches()) {
			return true;
		}
		return false;
	}

	/**
	 * allows reusing the code segment for (REST and normal) standard authentication; can also fetch authentication data from cookies
	 * @param allowAnonymous allow falling back to the anonymous user
	 * @param allocateLicense allocate a license for the authenticated user
	 * @return null if not authenticated AND not allowed anonymously
	 * @throws AuthenticationRequiredException if the realm requires further authentication
	 */
	private UserDto autoLogin(HttpServletRequest request, HttpServletResponse response, String servletPath, boolean allowAnonymous, boolean allocateLicense) throws AuthenticationRequiredException {
		UserDto user = null;

		// URLs matching the default-login pattern use the default realm for username and password
		// logins.
		boolean useDefaultRealm = isUrlNeedsDefaultRealm(servletPath);
		Realm realmUsed = useDefaultRealm ? this.defaultRealm : this.realm;

		/* first, let's try to authenticate by the realm */
		try {
			user = realm.authenticate(request);
		} catch (AuthenticationRequiredException ex) {
			throw ex;
		} catch (Throwable th) {
			logger.debug("Authentication with request has failed:" + realm, th);
		}

		/* in case authentication didn't yield a user, try the single sign-in user */
		if (user == null) {
			user = ControllerUtils.getSingleSigninUser(request);
		}

		/* no user authenticated? see if HTTP basic or cookie authentication had some info */
		if (user == null) {
			String[] cred = performBasicOrCookieAuthentication(request);
			String userName = cred[0];
			String password = cred[1];

			// Both name and password must be non-blank, and the user must exist, before the realm
			// is asked to check the password.
			if (StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(password)) {
				UserDto existingUser = userManager.findByName(null, userName);

				// User is really exists
				if (existingUser != null) {
					try {
						user = realmUsed.authenticate(userName, password, true);
						userManager.updateUserWithGeoLocation(existingUser, request, false);
					} catch (Throwable th) {
						// Note: password must not written to logfile for security reasons!
						logger.warn("Realm login of user <" + userName + "> has failed", th);
					}
				}
			}
		}

		/* last chance: accept as anonymous user if we can */
		if ((user == null) && allowAnonymous && (Config.getAnonymousUser() != null) && Config.getAnonymousUser().isActivated()) {
			user = Config.getAnonymousUser();
		}

		/* allocate a license if requested */
		if (user != null && allocateLicense) {
			// A non-null result means no license could be allocated, and the login fails even
			// though the user was identified.
			ObjectError allocationResult = Ellenorzo.allocateLicense(request, user);
			if (allocationResult != null) {
				logger.info("Auto login has failed, because " + allocationResult);
				user = null;
			}
		}

		logger.debug("Auto login " + (user == null ? "failed" : "OK"));
		return user;
	}

	private void saveRequestReferrerUrlToSession(HttpServletRequest request) {
		// Only an existing session is used; the first referrer stored is kept for later requests.
		HttpSession session = request.getSession(false); // if the session is not valid, do not create a new one
		if (session != null) {
			// the redirect URL from logon.jsp will be able to find here the URL to be redirected to
			if (session.getAttribute(REFERRER_URL) == null) {
				// save the referrer URL to the SESSION
				String referrerUrl = request.getHeader("referer");
				// The raw Referer header is passed through safeReferrerURL before being stored.
				referrerUrl = ControllerUtils.safeReferrerURL(referrerUrl, request);
				session.setAttribute(REFERRER_URL, referrerUrl);
			}
		}
	}

	private FilterRule getFilterRuleByUri(String servletPath) {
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

		// Unfiltered patterns win over everything else; a path that matches neither the unfiltered
		// nor the without-login pattern needs a login.
		rule = FilterRule.DONT_FILTER;
		
		if (!securityFilterConfig.getUnfilteredUrlsPattern().matcher(servletPath).matches()) {
			if (securityFilterConfig.getFilteredUrlsWithoutLoginPattern().matcher(servletPath).matches()) {
				rule = FilterRule.FILTER_WITHOUT_LOGIN;
			} else {
				rule = FilterRule.FILTER_WITH_LOGIN;
			}
		}

		// The map is read and written under its own lock; the cached value is only derived from
		// the configured patterns, so a lost or repeated put just recomputes the same rule.
		synchronized (uriToFilterRuleMap) {
			uriToFilterRuleMap.put(servletPath, rule);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Path <" + servletPath + "> filter: " + rule);
		}

		return rule;
	}

	public static String getRequestPathInfo(HttpServletRequest request) {
		String servletPath = request.getServletPath(); // this url (that is set to url-pattern in web.xml) can be empty if request is for default servlet
		// When the servlet path is empty, as for the default servlet, the path info is used; the
		// result is never null.
		servletPath = StringUtils.defaultIfEmpty(StringUtils.defaultIfEmpty(servletPath, request.getPathInfo()), ""); 
		return servletPath;
	}	

	private void addErrorMessage(HttpServletRequest request, String message, Object... args) {
		GlobalMessages localMessages = GlobalMessages.getLocalMessages(request);
		localMessages.error(message, args);
	}

	private static void forward(HttpServletRequest request, HttpServletResponse response, String url, String message)
			throws ServletException, IOException {
		logger.debug("Forwarding to <" + url + "> - " + message);
		RequestDispatcher rd = request.getRequestDispatcher(url);
		// A missing dispatcher is only logged, leaving the response unwritten.
		if (rd != null) {
			rd.forward(request, response);
		} else {
			logger.error("Failed to forward as no RequestDispatcher available");
		}
	}

	private static void redirect(HttpServletRequest request, HttpServletResponse response, String url, String message)
			throws IOException {
		// The URL is relative to the web application, so the context path is prepended.
		String page = request.getContextPath() + url;
		logger.debug("Redirecting to <" + page + "> - " + message);
		response.sendRedirect(page);
	}

	private void reject(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
		logger.warn(message);
		// Nothing is sent once the response is committed, since setting a status then has no
		// effect.
		if (!response.isCommitted()) {
			// Paths under /api get a JSON 401 body; all other requests get a plain 401.
			if (isApiRequest(request)) {
				sendJsonErrorObject(response, request.getRequestURI());
			} else {
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			}
		} else {
			logger.warn("Can not send HTTP error because response is already committed:" + message);
		}
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}
	
	public Realm getRealm() {
		return realm;
	}

	@Autowired
	@Qualifier("defaultRealm")
	public void setDefaultRealm(DefaultRealm defaultRealm) {
		this.defaultRealm = defaultRealm;
	}

	public void setChatOpsPlatformImplHelper(ChatOpsPlatformImplHelper chatOpsPlatformImplHelper) {
		this.chatOpsPlatformImplHelper = chatOpsPlatformImplHelper;
	}
	
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
		// The license checker is rebuilt on each call so it always uses the current license code.
		this.licenseChecker = new LicenseChecker(licenseCode);
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}
	
	public void setFilterConfig(FilterConfig filterConfig) throws ServletException {
		init(filterConfig);
	}

	public SecurityFilterConfig getSecurityFilterConfig() {
		return securityFilterConfig;
	}
	
	private boolean isApiRequest(HttpServletRequest request) {
		return getRequestPathInfo(request).startsWith("/api");
	}

}
