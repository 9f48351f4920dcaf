/*
 * Static helpers for web controllers. They keep the current project, user and license map in
 * request and session attributes, and build pagination settings from request parameters. They also
 * rebuild the originating URI and base URL, find a Spring context to look up or autowire beans,
 * render a servlet path into a string through a buffered response, and check referrers, robots and
 * ajax headers. Most accessors catch Throwable and return null or do nothing. Context lookup tries
 * ApplicationContextHolder or the dispatcher servlet's published context first. Mock requests have
 * a context bound so rendering and injection also work outside a live HTTP request.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.utils.BufferedHttpResponseWrapper;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.UrlRewriteFilter;
import com.oblavel.codebeamer.servlet.perffilters.CacheControlFilter;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;
import com.oblavel.codebeamer.utils.URLCoder;
import com.opensymphony.module.sitemesh.Factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;

/**
 * A few utility methods to use in controllers only.
 *
 */
@Configuration
public class ControllerUtils {
	private static final Logger logger = Logger.getLogger(ControllerUtils.class);

	/**
	 * Session attribute key: setCurrentUser stores the license map under it and
	 * getCurrentUserLicenses reads it back.
	 */
	public static final String USER_LICENSES = "userLicenses";
	/**
	 * Ends in "targetURL=" so createCloseInlinePopupUrl can append the encoded target directly.
	 * CLOSE_POPUP_URL instead gets its query string added only when a target is given.
	 */
	public static final String CLOSE_INLINE_POPUP_URL = "/menu/closeInlinePopup.jsp?targetURL=";
	public static final String CLOSE_POPUP_URL = "/menu/closePopup.jsp";

	/**
	 * Default name of the page-number parameter, which getCurrentPage prefixes. PAGE_SIZE is read
	 * without a prefix and is also the request attribute name that setCurrentPage writes.
	 */
	public static final String PAGE_NO = "page";
	public static final String PAGE_SIZE = "pagesize";
	/**
	 * Upper bound for a requested page size and for the item count that setCurrentPage publishes.
	 */
	public static final int MAX_PAGE_SIZE = 500;
	public static final String ITEM_COUNT = "itemNumber";

	/**
	 * Submit value of cancel button.
	 */
	public static final String CANCEL = "_cancel";

	/**
	 * Used by autoWire: properties whose names match a bean are filled, and with the dependency
	 * check off, unmatched properties are left as they are without an error.
	 */
	private static int AUTOWIRE_MODE = AutowireCapableBeanFactory.AUTOWIRE_BY_NAME;
	private static boolean AUTOWIRE_DEPENDENCY_CHECK = false;

	/**
	 * A null project removes the session attribute and a null session does nothing. Any exception
	 * from the session, such as one from an invalidated session, is swallowed.
	 */
	public static void setCurrentProject(HttpSession session, ProjectDto project) {
		if (session != null) {
			try {
				if (project != null) {
					session.setAttribute("PROJECT_DTO", project);
				} else {
					session.removeAttribute("PROJECT_DTO");
				}
			} catch (Throwable th) {
				//ignore
			}
		}
	}

	/**
	 * Returns null when the session is null, the attribute is absent, or reading or casting it
	 * fails.
	 */
	public static ProjectDto getCurrentProject(HttpSession session) {
		ProjectDto project = null;
		if (session != null) {
			try {
				project = (ProjectDto)session.getAttribute("PROJECT_DTO");
			} catch (Throwable th) {
				//ignore
			}
		}
		return project;
	}

	/**
	 * Always updates the request attribute. getSession(false) never creates a session, so with no
	 * existing session only the request carries the project.
	 */
	public static void setCurrentProject(HttpServletRequest request, ProjectDto project) {
		try {
			if (project == null) {
				request.removeAttribute("PROJECT_DTO");
			} else {
				request.setAttribute("PROJECT_DTO", project);
			}
			setCurrentProject(request.getSession(false), project);
		} catch (Throwable th) {
			//ignore
		}
	}

	/**
	 * A project set on the request overrides the one in the session, so a per-request project
	 * takes precedence. A null request ends in a caught exception and null.
	 */
	public static ProjectDto getCurrentProject(HttpServletRequest request) {
		ProjectDto project = null;
		try {
			project = (ProjectDto)request.getAttribute("PROJECT_DTO");
			if (project == null) {
				project = getCurrentProject(request.getSession(false));
			}
		} catch (Throwable th) {
			//ignore
		}
		return project;
	}

	/**
	 * A null session or a value of another type raises an exception that is caught here, so the
	 * result is null.
	 */
	public static UserDto getCurrentUser(HttpSession session) {
		UserDto user = null;
		try {
			user = (UserDto)session.getAttribute("userData");
		} catch (Throwable th) {
			//Ignore
		}
		return user;
	}

	/**
	 * A non-null user is stored together with its license map; a null map removes any stale
	 * licenses. When the stored user has the same identity as the SessionCache user, the cache
	 * gets the new object and the license codes are activated from the map's key set (null when
	 * there is no map). A null user clears both attributes. All failures are ignored.
	 */
	public static void setCurrentUser(HttpSession session, UserDto user, Map<String, UserLicenseType> licenses) {
		if (session==null) {
			return;
		}
		try {
			if (user != null) {
				session.setAttribute("userData", user);

				if (licenses!=null) {
					session.setAttribute(USER_LICENSES, licenses);
				} else {
					session.removeAttribute(USER_LICENSES);
				}

				SessionCache sessionCache = SessionCache.getInstance();
				if (sessionCache != null) {
					if (IdentifiableDto.equals(user, sessionCache.getUser())) {
						sessionCache.setUser(user);
						LicenseCodeImpl.activate(licenses!=null ? licenses.keySet() : null);
					}
				}
			} else {
				session.removeAttribute("userData");
				session.removeAttribute(USER_LICENSES);
			}
		} catch (Throwable th) {
			//Ignore
		}
	}

	/**
	 * The session user comes first. The request principal is used only when no session user exists
	 * and the principal is itself a UserDto. A null request gives null.
	 */
	public static UserDto getCurrentUser(HttpServletRequest request) {
		UserDto user = null;
		if (request != null) {
			user = getCurrentUser(request.getSession(false));
			if (user == null && (request.getUserPrincipal() instanceof UserDto)) {
				user = (UserDto)request.getUserPrincipal();
			}
		}
		return user;
	}

	public static void setCurrentUser(HttpServletRequest request, UserDto user, Map<String, UserLicenseType> licenses) {
		try {
			// A session is created only when a user is being stored. Clearing a user on a request
			// with no session passes a null session, which returns at once.
			setCurrentUser(request.getSession(user!=null), user, licenses);
		} catch (Throwable th) {
			//Ignore
		}
	}

	public static void setCurrentUser(HttpServletRequest request, UserDto user) {
		// Looks up the user's license types through UserManager, then stores them together with
		// the user.
		setCurrentUser(request, user, UserManager.getInstance().getUserLicenseTypes(user));
	}

	/**
	 * Never returns null. A missing attribute, a null session, or a value of the wrong type, whose
	 * ClassCastException is caught, all give an empty map.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, UserLicenseType> getCurrentUserLicenses(HttpSession session) {
		Map<String, UserLicenseType> result = null;
		if (session != null) {
			try {
				result = (Map<String, UserLicenseType>)session.getAttribute(USER_LICENSES);
			} catch (Throwable th) {
				//Ignore
			}
		}
		return result != null ? result : Collections.<String, UserLicenseType>emptyMap();
	}

	public static Map<String, UserLicenseType> getCurrentUserLicenses(HttpServletRequest request) {
		return request!=null ? getCurrentUserLicenses(request.getSession(false)) : Collections.<String, UserLicenseType>emptyMap();
	}

	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request) {
		// This and the next three overloads fill in the defaults: an empty prefix, the configured
		// items per page, and PAGE_NO as the page parameter.
		return getCurrentPage(request, Config.getItemsPerPage());
	}

	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request, int defaultPageSize) {
		return getCurrentPage(request, "", defaultPageSize);
	}

	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request, String paginationParamPrefix) {
		return getCurrentPage(request, paginationParamPrefix, Config.getItemsPerPage());
	}

	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request, String paginationParamPrefix, int defaultPageSize) {
		return getCurrentPage(request, paginationParamPrefix, defaultPageSize, PAGE_NO);
	}

	public static boolean isNoPaging(HttpServletRequest request, String paginationParamPrefix) {
		// Reads a request attribute, not a parameter. For a missing attribute String.valueOf gives
		// "null", so the result is false.
		return "true".equalsIgnoreCase(String.valueOf(request.getAttribute(paginationParamPrefix + "noPaging")));
	}

	public static void setNoPaging(HttpServletRequest request, String paginationParamPrefix, boolean noPaging) {
		// Stored as the string "true" or "false" so that isNoPaging can compare it without regard
		// to case.
		request.setAttribute(paginationParamPrefix + "noPaging", String.valueOf(noPaging));
	}

	/**
	 * Builds an empty page, with no items and a full size of 0, that only carries the page number,
	 * page size and sort settings for the caller's query. The page size parameter is read without
	 * the prefix, but the page number, "sort" and "dir" are read with it.
	 */
	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request, String paginationParamPrefix, int defaultPageSize, String pageNumberParam) {
		if (paginationParamPrefix == null) {
			paginationParamPrefix = "";
		}

		// A missing or non-numeric value gives the default.
		int requestedPageSize = NumberUtils.toInt(request.getParameter(PAGE_SIZE), defaultPageSize);
		// Clamps the size between the default and MAX_PAGE_SIZE. With a default of 25, a request
		// for 10 gives 25, 100 gives 100 and 1000 gives 500. A default above 500 wins over the
		// cap, because the outer max is applied last.
		int pageSize = Math.max(defaultPageSize, Math.min(MAX_PAGE_SIZE, requestedPageSize));
		// Values below 1, such as "0" or "-3", and missing or unparsable values all give page 1.
		int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter(paginationParamPrefix + pageNumberParam), 1));
		// No-paging mode turns the result into a single page large enough for every item.
		if (isNoPaging(request, paginationParamPrefix)) {
			pageSize = Integer.MAX_VALUE;
			pageNo = 1;
		}
		PaginatedDtoList<T> page = new PaginatedDtoList<T>(pageNo, pageSize, Collections.<T>emptyList(), 0);

		// A blank sort parameter becomes null, which leaves the direction unset. A "dir" of "desc"
		// in any case gives descending; any other value gives ascending.
		page.setSortCriterion(StringUtils.trimToNull(request.getParameter(paginationParamPrefix + "sort")));
		if (StringUtils.isNotBlank(page.getSortCriterion())) {
			page.setSortDirection(StringUtils.equalsIgnoreCase(request.getParameter(paginationParamPrefix + "dir"), "desc") ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING);
		}

		return page;
	}

	public static void setCurrentPage(HttpServletRequest request, PaginatedDtoList<?> page) {
		setCurrentPage(request, ITEM_COUNT, page);
	}

	/**
	 * Publishes the page size and the full list size, capped at 500; for example, 1200 items are
	 * published as 500. The count goes under maxPageSizeVar, or under ITEM_COUNT when that name is
	 * blank.
	 */
	public static void setCurrentPage(HttpServletRequest request, String maxPageSizeVar, PaginatedDtoList<?> page) {
		if (request == null || page == null) {
			return;
		}

		request.setAttribute(ControllerUtils.PAGE_SIZE, page.getObjectsPerPage());
		request.setAttribute(StringUtils.defaultIfBlank(maxPageSizeVar, ControllerUtils.ITEM_COUNT), Math.min(ControllerUtils.MAX_PAGE_SIZE, page.getFullListSize()));
	}

	/**
	 * One helper instance shared by all the static URI and query-string methods.
	 */
	private static UrlPathHelper urlPathHelper = new UrlPathHelper();

	/**
	 * Return the requesting URI for the given request.
	 * In case of a forwarded request, this will be the original request URI
	 * as determined by {@link UrlPathHelper#getOriginatingRequestUri(HttpServletRequest)}.
	 *
	 * Please note the query string has been removed automatically by UrlPathHelper.getOriginatingRequestUri() .
	 *
	 */
	public static String getOriginatingRequestUri(HttpServletRequest request, boolean withContextPath, boolean encodeQueryString) {
		// Always includes the query string.
		return getOriginatingRequestUri(request, withContextPath, true, encodeQueryString);
	}

	/**
	 * Return the requesting URI for the given request.
	 * In case of a forwarded request, this will be the original request URI
	 * as determined by UrlPathHelper.getOriginatingRequestUri()
	 *
	 */
	public static String getOriginatingRequestUri(HttpServletRequest request, boolean withContextPath, boolean withQueryString, boolean encodeQueryString) {
		// The helper returns the URI of the first request even after forwards. The context path is
		// cut off only when it is a prefix: with context "/app", "/app/proj/1" becomes "/proj/1",
		// and an empty context path leaves the URI unchanged.
		String uri = urlPathHelper.getOriginatingRequestUri(request);
		if (!withContextPath) {
			String contextPath = request.getContextPath();
			if (uri.startsWith(contextPath)) {
				uri = uri.substring(contextPath.length());
			}
		}

		// When requested, the whole query string is appended after "?", optionally passed through
		// URLCoder.encode first.
		if (withQueryString) {
			String queryString = getOriginatingQueryString(request);
			if (!StringUtils.isEmpty(queryString)) {
				uri = uri + "?" + (encodeQueryString ? URLCoder.encode(queryString) : queryString);
			}
		}

		return uri;
	}

	/**
	 * Return the originating query string for the given request.
	 *
	 */
	public static String getOriginatingQueryString(HttpServletRequest request) {
		// By default use saved request copy.
		String queryString = (String)request.getAttribute(UrlRewriteFilter.ORIGINAL_QUERY_STRING_ATTRIBUTE);
		// Falls back to the helper when the rewrite filter saved no original query string.
		if (queryString == null) {
			queryString = urlPathHelper.getOriginatingQueryString(request);
		}

		return queryString;
	}

	public static String getRemoteApiUrl(HttpServletRequest request) {
		// The base URL with the context path, plus "/remote-api". It is logged at info level on
		// every call.
		String url = getRequestBaseUrl(request, true) + "/remote-api";
		logger.info("RemoteApiUrl " + " <" + url + ">");
		return url;
	}

	public static String getRequestBaseUrl(HttpServletRequest request) {
		return getRequestBaseUrl(request, false);
	}

	public static String getRequestBaseUrl(HttpServletRequest request, boolean withContextPath) {
		if (request == null) {
			// Without a request the configured base URL is used, so the result does not depend on
			// any live request.
			String url = Config.getCodeBeamerBaseUrl(withContextPath);
			logger.info("Request is null, using configured CB url:" + url);
			return url;
		}

		StringBuilder buf = new StringBuilder(50);
		buf.append(request.getScheme());
		buf.append("://");
		buf.append(request.getServerName());

		int port = request.getServerPort();
		int defaultPort = request.isSecure() ? 443 : 80;

		if (port != defaultPort) {
			buf.append(':').append(port);
		}

		if (withContextPath) {
			buf.append(request.getContextPath());
		}

		String url = buf.toString();

		if (logger.isDebugEnabled()) {
			logger.debug("Url" + " <" + url + "> scheme <" + request.getScheme() + "> serverName <" + request.getServerName() + "> port: " + request.getServerPort()
					+ " contextPath <" + request.getContextPath() + ">");
		}

		return url;
	}

	/**
	 * Base URL without the context path, followed by the originating URI with the context path.
	 * The 3-argument overload keeps the query string, here unencoded.
	 */
	public static String getOriginatingRequestUrl(HttpServletRequest request) {
		String originatingURI = getOriginatingRequestUri(request, true, false);
		return getRequestBaseUrl(request) + originatingURI;
	}

	/**
	 * Get header containing the user from single sign in.
	 *
	 * @return the user configured by single sign in.  May be <CODE>null</CODE> if no user is specified in the request.
	 */
	public static UserDto getSingleSigninUser(HttpServletRequest request) {
		// Delegates entirely to the configured SSO settings.
		return Config.getSSOConfig().getSingleSigninUser(request);
	}

	protected static void mapRequestHeadersToAccountProperties(HttpServletRequest request, UserDto user) {
		Config.getSSOConfig().mapRequestHeadersToAccountProperties(request, user);
	}

	public static void putModelAndViewToRequest(HttpServletRequest request, ModelAndView mv) {
		// The ModelAndView must not be null, because its model is read directly.
		putModelToRequest(request, mv.getModel());
	}

	/**
	 * Copies every model entry into the request attributes.
	 */
	public static void putModelToRequest(HttpServletRequest request, Map<String, Object> model) {
		if (model == null || request == null) {
			return;
		}

		// Any request attribute with the same name as a model key is overwritten.
		for (Iterator<Map.Entry<String, Object>> iModel = model.entrySet().iterator(); iModel.hasNext();) {
			Map.Entry<String, Object> entry = iModel.next();
			String name = entry.getKey();
			Object value = entry.getValue();
			if (logger.isTraceEnabled())
				logger.trace("Putting model var to request <" + name + "> <" + value + ">");

			request.setAttribute(name, value);
		}
	}

	/**
	 * Reads the context that Spring's FrameworkServlet publishes under its prefix plus the servlet
	 * name. Only a dispatcher servlet named "springdispatcher" is found this way; otherwise the
	 * result is null.
	 */
	public static ApplicationContext getSpringDispatcherServletContext(ServletContext servletContext) {
		ApplicationContext ctx = null;
		if (servletContext != null) {
			String attr = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "springdispatcher";
			ctx = (ApplicationContext)servletContext.getAttribute(attr);
		}
		return ctx;
	}

	public static ApplicationContext getSpringDispatcherServletContext(HttpServletRequest request) {
		// request.getSession() creates a session when none exists, so this lookup can start a
		// session.
		return request != null && request.getSession() != null ? getSpringDispatcherServletContext(request.getSession().getServletContext()) : null;
	}

	public static Object getSpringBean(HttpServletRequest request, String beanName) {
		ApplicationContext ctx = getSpringDispatcherServletContext(request);
		// Returns null only when no dispatcher context exists. A missing bean makes getBean throw.
		return ctx != null ? ctx.getBean(beanName) : null;
	}

	public static <T> T getSpringBean(HttpServletRequest request, Class<T> beanClass) throws BeansException {
		return getSpringBean(request, null, beanClass);
	}

	public static <T> T getSpringBean(HttpServletRequest request, String beanName, Class<T> beanClass) throws BeansException {
		ApplicationContext ctx = getSpringDispatcherServletContext(request);
		// A null bean name means lookup by type alone.
		return ctx != null ? beanName != null ? ctx.getBean(beanName, beanClass) : ctx.getBean(beanClass) : null;
	}

	/**
	 * Injects spring dependencies into <code>obj</code> using dispatcher spring
	 * context located in the current session.
	 */
	public static <T> T autoWire(T bean, HttpServletRequest request) {
		// Creates a session when needed, only to reach the ServletContext.
		ServletContext servletContext = request.getSession(true).getServletContext();
		autoWire(bean, servletContext);
		return bean;
	}

	/**
	 * Injects spring dependencies into <code>obj</code> using either spring
	 * dispatcher or the main spring context. Main context is used if no dispatcher
	 * servlet is started.
	 */
	public static <T> T autoWire(T bean, ServletContext servletContext) {
		autoWire(bean, getApplicationContext(servletContext));
		return bean;
	}

	/**
	 * A null ServletContext is replaced by the one in ServletContextHolder. The dispatcher context
	 * is preferred; otherwise the root web context is used, and getRequiredWebApplicationContext
	 * throws IllegalStateException when there is none.
	 */
	public static ApplicationContext getApplicationContext(ServletContext servletContext) {
		if (servletContext == null) {
			servletContext = ServletContextHolder.getInstance().getServletContext();
		}

		ApplicationContext springDispatcherCtx = getSpringDispatcherServletContext(servletContext);
		if (springDispatcherCtx != null) {
			return springDispatcherCtx;
		}

		logger.info("SpringDispatcher's servlet context is not available yet, using main spring context");
		return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
	}

	/**
	 * Injects spring dependencies into <code>obj</code> using specified spring
	 * context.
	 */
	public static <T> T autoWire(T bean, ApplicationContext applicationContext) {
		// Fills the properties of an existing instance in place; no new bean is created or
		// registered.
		AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();
		factory.autowireBeanProperties(bean, AUTOWIRE_MODE, AUTOWIRE_DEPENDENCY_CHECK);
		return bean;
	}

	public static HttpServletRequest getCurrentRequest() {
		try {
			// Null when no request is bound to the current thread or the bound attributes are not
			// servlet-based. Any exception is logged at debug level and also gives null.
			RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
			if (attrs == null || !(attrs instanceof ServletRequestAttributes)) {
				return null;
			}
			return ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		} catch (Throwable th) {
			logger.debug("Can not get request", th);
			return null;
		}
	}

	/**
	 * Renders the page into string.
	 *
	 * Forward rendered page to JSP and return captures content (ussually JSP content or
	 * Velocity content) into (JSP demanded) 2-byte encoded String.
	 *
	 * @param request
	 * @param response
	 * @param page
	 * @return String
	 */
	public static String renderJSP(HttpServletRequest request, HttpServletResponse response, String page) {
		// Uses include rather than forward.
		return renderJSP(request, response, page, true);
	}

	public static String renderJSP(HttpServletRequest request, HttpServletResponse response, String page, boolean isInclude) {
		// A mock request with a blank method gets GET, so the dispatched target sees an HTTP
		// method.
		if (request instanceof MockHttpServletRequest) {
			MockHttpServletRequest mockRequest = (MockHttpServletRequest)request;
			if (StringUtils.isBlank(mockRequest.getMethod())) {
				mockRequest.setMethod(RequestMethod.GET.name());
			}
		}

		BufferedHttpResponseWrapper responseWrapper = execLocalRequest(request, response, page, isInclude);

		// An unsupported encoding is logged and gives an empty string.
		String result = "";
		try {
			result = responseWrapper.getContentAsString();
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.toString(), ex);
		}

		return result;
	}

	public static BufferedHttpResponseWrapper execLocalRequest(HttpServletRequest request, HttpServletResponse response, String page, boolean include) {
		// The page path is resolved against the context root and may create a session. The target
		// writes into the buffered wrapper, which callers read afterwards. Any dispatch failure is
		// rethrown as CodebeamerRuntimeException naming the page.
		ServletContext servletContext = request.getSession().getServletContext();
		BufferedHttpResponseWrapper responseWrapper = new BufferedHttpResponseWrapper(response);
		try {
			RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(page);
			if (include) {
				requestDispatcher.include(request, responseWrapper);
			} else {
				requestDispatcher.forward(request, responseWrapper);
			}
		} catch (Exception e) {
			throw new CodebeamerRuntimeException("Exception rendering page <" + page + ">", e);
		}
		return responseWrapper;
	}

	/**
	 * Renders the page into string.
	 *
	 * @param request
	 * @param page
	 * @return String
	 */
	public static String renderJSP(HttpServletRequest request, String page) {
		// Passes a null response to the 4-argument overload.
		return renderJSP(request, null, page);
	}

	/**
	 * Outside a DispatcherServlet no resolver is bound to the request. This binds the
	 * "localeResolver" bean from the dispatcher context under the attribute the dispatcher uses,
	 * so later RequestContextUtils lookups find it.
	 */
	public static void checkLocaleResolver(HttpServletRequest request) {
		if (RequestContextUtils.getLocaleResolver(request) == null) {
			ApplicationContext ctx = ControllerUtils.getSpringDispatcherServletContext(request);
			// Before the dispatcher context is registered no resolver is bound.
			LocaleResolver resolver = ctx != null ? ctx.getBean("localeResolver", LocaleResolver.class) : null;
			if (resolver != null) {
				request.setAttribute(DispatcherServlet.LOCALE_RESOLVER_ATTRIBUTE, resolver);
			}
		}
	}

	/**
	 * Looks for a context in ApplicationContextHolder, then in the dispatcher servlet context. It
	 * then resolves the locale through the "localeResolver" bean. A null request or no context
	 * gives Locale.US.
	 */
	@Bean
	@Scope(value = WebApplicationContext.SCOPE_REQUEST)
	@Primary
	public static Locale getLocale(HttpServletRequest request) {
		if (request != null) {
			ApplicationContext ctx = null;
			ApplicationContextHolder contextHolder = ApplicationContextHolder.getInstance();
			if (contextHolder!=null && contextHolder.getApplicationContext() != null) {
				ctx = contextHolder.getApplicationContext();
			}
			if (ctx == null) {
				ctx = ControllerUtils.getSpringDispatcherServletContext(request);
			}
			if (ctx != null) {
				LocaleResolver resolver = ctx.getBean("localeResolver", LocaleResolver.class);
				return resolver != null ? resolver.resolveLocale(request) : request.getLocale();
			}
		}
		return Locale.US;
	}

	/**
	 * Uses the same context search order as getLocale. When no "messageSource" bean is found, a
	 * MessageSource stored as a request attribute of that name is used instead. The result may be
	 * null.
	 */
	public static MessageSource getMessageSource(HttpServletRequest request) {
		MessageSource messageSource = null;
		ApplicationContext ctx = null;
		ApplicationContextHolder contextHolder = ApplicationContextHolder.getInstance();
		if (contextHolder != null && contextHolder.getApplicationContext() != null) {
			ctx = contextHolder.getApplicationContext();
		}
		if (ctx == null) {
			ctx = ControllerUtils.getSpringDispatcherServletContext(request);
		}
		if (ctx != null) {
			messageSource = ctx.getBean("messageSource", MessageSource.class);
		}

		if (messageSource == null && request != null) {
			Object attribute = request.getAttribute("messageSource");
			if (attribute instanceof MessageSource) {
				messageSource = (MessageSource)attribute;
			}
		}

		return messageSource;
	}

	/**
	 * Creates a new request scope web application context based on specified
	 * <code>ctx</code> and binds it into current servlet context.
	 *
	 * Used to manually enable dependency injection from custom spring beans.
	 *
	 * @param request
	 * @param ctx
	 */
	public static void bindContextToRequest(HttpServletRequest request, ApplicationContext ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		// Converts ctx to a web context, or uses it as is when it already is one.
		WebApplicationContext webCtx = wrapAsWebApplicationContext(request.getSession().getServletContext(), ctx);

		// An existing request context, such as one set by the dispatcher, is kept. The
		// ServletContext's root context attribute is always overwritten.
		Object alreadyBound = request.getAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		if (alreadyBound == null) {
			request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, webCtx);
		}

		bindContextToServletContext(request.getSession().getServletContext(), webCtx);
	}

	/**
	 * Creates a new mock request and register current web context into request
	 * attributes. This enables dependency injection to resolve custom spring beans.
	 *
	 * @param ctx spring application context to register at registered web context
	 * @return request
	 */
	public static MockHttpServletRequest createMockRequestWithSpringContext(ApplicationContext ctx) {
		return createMockRequestWithSpringContext(ctx, null);
	}

	/**
	 * The scheme, host, ports and context path come from the configured location, so
	 * getRequestBaseUrl on this request gives the configured base URL. The context is bound before
	 * the request is returned, so rendering and injection through it can find beans.
	 */
	public static MockHttpServletRequest createMockRequestWithSpringContext(ApplicationContext ctx, ServletContext servletContext) {
		MockHttpServletRequest request = new CBMockHttpServletRequest(servletContext);
		ControllerUtils.setupMockHttpServletRequest(request);
		LocationURL locationURL = Config.getLocationURL();
		request.setContextPath(locationURL.getContextPath());
		request.setScheme(locationURL.getScheme());
		request.setLocalPort(locationURL.getPort());
		request.setLocalName(locationURL.getHostName());
		request.setServerPort(locationURL.getPort());
		request.setServerName(locationURL.getHostName());

		ControllerUtils.bindContextToRequest(request, ctx);

		return request;
	}

	public static MockHttpServletRequest setupMockHttpServletRequest(MockHttpServletRequest request) {
		// A null request is returned as null.
		if (request == null) {
			return request;
		}

		// Only missing values are filled: GET as the method and a fixed desktop browser
		// User-Agent, so code that reads these headers finds values.
		if (request.getMethod() == null) {
			request.setMethod("GET");
		}

		if (UserAgent.getUserAgentHeader(request) == null) {
			UserAgent.setUserAgentHeader(request,
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/525.19 (KHTML, like Gecko) Chrome/1.0.154.36 Safari/525.19");
		}

		return request;
	}

	/**
	 * Wraps a common Spring application context as a web application context and
	 * returns it.
	 */
	public static WebApplicationContext wrapAsWebApplicationContext(ServletContext servletContext, ApplicationContext parentContext) {
		// A context that is already a web context is returned unchanged. Otherwise a new
		// GenericWebApplicationContext is built on the parent's factory. A
		// DefaultListableBeanFactory is shared directly; any other factory becomes the parent of a
		// new one. The new context is not refreshed here.
		if (parentContext instanceof WebApplicationContext) {
			return (WebApplicationContext)parentContext;
		}

		GenericWebApplicationContext ctx;

		AutowireCapableBeanFactory beanFactory = parentContext.getAutowireCapableBeanFactory();
		if (beanFactory instanceof DefaultListableBeanFactory) {
			ctx = new GenericWebApplicationContext((DefaultListableBeanFactory)beanFactory);
		} else {
			ctx = new GenericWebApplicationContext(new DefaultListableBeanFactory(beanFactory));
		}
		return ctx;
	}

	public static void bindContextToServletContext(ServletContext servletContext, ApplicationContext ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		// Registering the context as the root web context makes getRequiredWebApplicationContext,
		// and so getApplicationContext's fallback, return it.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wrapAsWebApplicationContext(servletContext, ctx));
	}

	/**
	 * The path checked is the servlet path plus the path info, with nulls treated as empty. The
	 * result is true only when a SiteMesh factory is registered in the ServletContext and does not
	 * exclude that path.
	 */
	public static boolean isSitemeshDecorated(HttpServletRequest request) {
		final String SITEMESH_FACTORY = "sitemesh.factory";

		ServletContext servletContext = request.getSession().getServletContext();
		Factory factory = (Factory)servletContext.getAttribute(SITEMESH_FACTORY);
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();

		String servletPathInfo = StringUtils.defaultString(servletPath) + StringUtils.defaultString(pathInfo);

		return factory != null && !factory.isPathExcluded(servletPathInfo);
	}

	/**
	 * Returns true when the User-Agent is a robot, after sending either a 403 with the localized
	 * message or a redirect to permissionDenied.do; callers should stop processing then. A failure
	 * while sending, such as an already committed response, is logged and the result is still
	 * true.
	 */
	public static boolean denyIfRobot(HttpServletRequest request, HttpServletResponse response, boolean withHttpError) {
		UserAgent ua = UserAgent.get(request);
		if (ua.isRobot()) {
			logger.warn("Robot requests must be rejected (robot=" + ua.getName() + ")");
			String msg = GlobalMessages.getInstance(request).error("error.robot.access.denied");
			try {
				if (withHttpError) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
				} else {
					response.sendRedirect(request.getContextPath() + "/permissionDenied.do");
				}
			} catch (Throwable ignored) {
				//Ignore any exception
				logger.warn("Exception when denying access", ignored);
			}
			return true;
		}

		return false;
	}

	public static void setNoCache(HttpServletResponse response) {
		CacheControlFilter.disableCaching(response);
	}

	public static void setCache(HttpServletResponse response) {
		CacheControlFilter.enableCaching(response);
	}

	public static boolean isAjaxRequest(HttpServletRequest request) {
		// Any non-empty X-Requested-With value counts, whatever its content.
		String header = request.getHeader("X-Requested-With");
		boolean ajax = StringUtils.isNotEmpty(header);

		return ajax;
	}

	/**
	 * For example "/x?a=b" becomes "/menu/closePopup.jsp?targetURL=" followed by the encoded
	 * target. An empty target gives the bare page.
	 */
	public static String createClosePopupUrl(String targetUrl) {
		String forwardUrl = CLOSE_POPUP_URL;
		if (StringUtils.isNotEmpty(targetUrl)) {
			forwardUrl += "?targetURL=" + URLCoder.encode(targetUrl);
		}
		return forwardUrl;
	}

	public static String createCloseInlinePopupUrl(String targetUrl) {
		String forwardUrl = CLOSE_INLINE_POPUP_URL;
		if (StringUtils.isNotEmpty(targetUrl)) {
			forwardUrl += URLCoder.encode(targetUrl);
		}
		return forwardUrl;
	}

	/**
	 * Reads the whole resource into memory; FileCopyUtils closes the stream when done. A null URL
	 * gives null, and a malformed URL or read failure throws.
	 */
	public static byte[] downloadUrl(String url) throws IOException {
		if (url == null) {
			return null;
		}

		URL urlObj = new URL(url);
		InputStream stream = urlObj.openStream();
		return FileCopyUtils.copyToByteArray(stream);
	}

	/**
	 * Passes the flag to this request's RequestResourceManager.
	 */
	public static void setAllowDelaying(HttpServletRequest request, boolean allowDelaying) {
		RequestResourceManager.getInstance(request).setAllowDelaying(allowDelaying);
	}

	/**
	 * Parameter names such as "d-16544-s" match the first pattern; "sort" and "sort-2" match the
	 * second.
	 */
	private static final Pattern DISPLAYTAG_REORDER = Pattern.compile("^d-\\d+-[a-z]$");
	private static final Pattern DISPLAYTAG_SORT = Pattern.compile("^sort(-\\d+)?$");

	/**
	 * Stops at the first parameter name that matches either pattern.
	 */
	public static boolean isDisplayTagSortRequest(HttpServletRequest request) {
		for (@SuppressWarnings("unchecked")
		Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (DISPLAYTAG_REORDER.matcher(name).matches()) {
				return true;
			}
			if (DISPLAYTAG_SORT.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the referrer only if it points back to this application, otherwise null. A blank
	 * value is returned unchanged, and a leading "window.opener:" is removed before checking.
	 * Accepted forms are a local URL per isLocalURL, or one that starts with this request's base
	 * URL with the context path.
	 */
	public static String safeReferrerURL(String referrerURL, HttpServletRequest request) {
		if (StringUtils.isBlank(referrerURL)) {
			return referrerURL; // Nothing to do
		}

		if (StringUtils.startsWith(referrerURL, "window.opener:")) {
			referrerURL = StringUtils.substringAfter(referrerURL, "window.opener:");
		}

		if (isLocalURL(referrerURL)) {
			return referrerURL;
		}

		if (request != null) {
			String serverURL = getRequestBaseUrl(request, true);
			if ((serverURL != null) && referrerURL.startsWith(serverURL)
					&& (referrerURL.length() == serverURL.length() || "/?#".indexOf(referrerURL.charAt(serverURL.length())) >= 0)) {
				if (logger.isDebugEnabled())
					logger.debug("It is OK to stay on the current server's URL:<" + referrerURL
							+ "> is matching with current request's base:<" + serverURL + ">");
				return referrerURL;
			}
		}

		logger.info("Dropping unsafe referrer URL <" + referrerURL + ">");
		return null;
	}

	/**
	 * A URL counts as local when it starts with the configured base URL with the context path, at
	 * the same boundary as in safeReferrerURL, or when it is a path starting with "/".
	 */
	public static boolean isLocalURL(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}

		String local = Config.getLocationURL().getCodeBeamerBaseUrl(true);
		if (url.startsWith(local) && (url.length() == local.length() || "/?#".indexOf(url.charAt(local.length())) >= 0)) {
			return true;
		}

		if (url.startsWith("/")) {
			//Possibly it starts with /testzone/...
			try {
				URI uri = new URI(url);
				// Protocol-relative URLs (//host/...) point to another server
				if (uri.isAbsolute() || uri.getAuthority() != null) {
					return false;
				}
				return true;
			} catch (Throwable th) {
				if (logger.isDebugEnabled()) {
					logger.debug("Not a relative local URL", th);
				}
				return false;
			}
		} else {
			return false;
		}
	}

	public static ActionData createActionData(ApplicationContext applicationContext, ServletContext context, EnumSet options) {
		// Builds a mock request from the configured location with the given context bound, then
		// wraps it.
		return createActionData(createMockRequestWithSpringContext(applicationContext, context), options);
	}

	/**
	 * Creates a new ActionData object to navigate to a new URL.
	 */
	public static ActionData createActionData(HttpServletRequest request, EnumSet options) {
		// The ActionData wraps the request and carries the given options as its data.
		ActionData ret = new ActionData(request);
		ret.setData(options);
		return ret;
	}
}
