/*
 * Static helpers shared by the web controllers. The current project and user live as request and
 * session attributes. Paging parameters become an empty PaginatedDtoList for the caller to fill.
 * The URL the user originally requested is rebuilt from the request. A user can be logged in from
 * a single sign-on request header. The dispatcher servlet's Spring context is looked up for beans,
 * autowiring, locale and messages. Smaller helpers render a JSP into a string, deny robots and set
 * no-cache headers.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.UrlRewriteFilter;
import com.oblavel.codebeamer.utils.URLCoder;
import com.opensymphony.module.sitemesh.Factory;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.UrlPathHelper;

@Configuration
public class ControllerUtils {

	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger(ControllerUtils.class);

	/**
	 * The value ends with an open targetURL parameter, so callers append the target after it.
	 */
	public static final String CLOSE_INLINE_POPUP_URL = "/menu/closeInlinePopup.jsp?targetURL=";

	/** The request-parameter/parameter-bean name to tell the page no */
	public static final String PAGE_NO = "page";

	/** The request-parameter/parameter-bean name to tell the page size */
	public static final String PAGE_SIZE = "pagesize";

	/** The maximum page size to be used */
	public static final int MAX_PAGE_SIZE = 500;

	/** The parameter/parameter-bean name to tell the item count */
	public static final String ITEM_COUNT = "itemNumber";

	/** The request-parameter to tell that the user cancelled an input. */
	public static final String CANCEL = "_cancel";

	/**
	 * This enumerated type defines the ids of the current user's settings.
	 */
	public static enum UserSetting {
		/**
		 * The ids run 1 to 5 and are fixed per constant; getId returns them boxed as Integer.
		 */
		SHOW_IDS_PREFERENCE(1),
		SHOW_PARAGRAPH_PREFERENCE(2),
		MARK_SUSPECTED_LINKS(3),
		PREFERRED_EDITOR_MODE(4),
		MAXIMUM_ISSUE_COUNT(5),;

		private int id;

		private UserSetting(int id) {
			this.id = id;
		}

		/**
		 * Returns the ID of the setting.
		 */
		public Integer getId() {
			return id;
		}
	}

	/**
	 * Both singletons are fetched once when the class loads and are shared by every request.
	 */
	private static final UserDao userDao = UserDaoImpl.getInstance();

	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	/**
	 * The project is stored in both the request and the session so later requests in the session
	 * see it; null clears both. request.getSession() creates a session if none exists. Any
	 * Throwable is swallowed, so a failure after the request attribute is set leaves the two out
	 * of step.
	 */
	public static void setCurrentProject(HttpServletRequest request, ProjectDto project) {
		try {
			if (project==null) {
				request.removeAttribute("PROJECT_DTO");
				request.getSession().removeAttribute("PROJECT_DTO");
			} else {
				request.setAttribute("PROJECT_DTO", project);
				request.getSession().setAttribute("PROJECT_DTO", project);
			}
		} catch (Throwable ex) {
			// no session
		}
	}

	/**
	 * The request attribute wins; the session is consulted only when the request has none. Because
	 * getSession() is used, this lookup can create a session. Any failure yields null.
	 */
	public static ProjectDto getCurrentProject(HttpServletRequest request) {
		ProjectDto project = null;
		try {
			project = (ProjectDto)request.getAttribute("PROJECT_DTO");
			if (project==null) {
				project = (ProjectDto)request.getSession().getAttribute("PROJECT_DTO");
			}
		} catch (Throwable ex) {
			// no session
		}
		return project;
	}

	public static UserDto getCurrentUser(HttpServletRequest request) {
		UserDto user = null;
		try {
			// getSession(false) returns null when there is no session; the resulting exception is
			// caught, so a missing session simply yields a null user.
			user = (UserDto)request.getSession(false).getAttribute("userData");
		} catch (Throwable ex) {
			// no session
		}
		return user;
	}

	/**
	 * Setting a user always creates a session. Clearing never does, and with no session the failed
	 * removal is swallowed.
	 */
	public static void setCurrentUser(HttpServletRequest request, UserDto user) {
		try {
			if (user!=null) {
				request.getSession(true).setAttribute("userData", user);
			} else {
				request.getSession(false).removeAttribute("userData");
			}
		} catch (Throwable ex) {
			// no session
		}
	}

	/**
	 * @return a new empty {@link PaginatedDtoList} object for the current request as specified in other request parameters
	 */
	@SuppressWarnings("unchecked")
	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request) {
		// Uses the configured items-per-page as the default page size.
		return getCurrentPage(request, Config.getItemsPerPage());
	}

	/**
	 * @return a new empty {@link PaginatedDtoList} object for the current request as specified in other request parameters
	 */
	@SuppressWarnings("unchecked")
	public static <T> PaginatedDtoList<T> getCurrentPage(HttpServletRequest request, int defaultPageSize) {
		SortOrderEnum direction;
		String criteria;
		// Clamps the requested size: min with 500, then max with the default. With default 25:
		// pagesize=10 gives 25, pagesize=1000 gives 500, a missing or non-numeric value gives 25.
		// A default above 500 always wins over the cap.
		int pageSize = Math.max(defaultPageSize, Math.min(MAX_PAGE_SIZE, NumberUtils.toInt(request.getParameter(PAGE_SIZE), defaultPageSize)));
		// A missing, non-numeric, zero or negative page number becomes 1.
		int pageNo = Math.max(1, NumberUtils.toInt(request.getParameter(PAGE_NO), 1));

		// The list starts empty with a total of 0; the caller is expected to fill in the rows and
		// the full size.
		PaginatedDtoList<T> page = new PaginatedDtoList<T>(pageNo, pageSize, Collections.EMPTY_LIST, 0);

		// Blank sort values become null. A direction is set only when a criterion exists: "desc"
		// in any case means descending, and any other dir value or none means ascending.
		criteria = StringUtils.trimToNull(request.getParameter("sort"));
		page.setSortCriterion(criteria);
		if (StringUtils.isNotBlank(criteria)) {
			direction = StringUtils.equalsIgnoreCase(request.getParameter("dir"), "desc") ? SortOrderEnum.DESCENDING : SortOrderEnum.ASCENDING;
			page.setSortDirection(direction);
		}

		return page;
	}

	public static void setCurrentPage(HttpServletRequest request, PaginatedDtoList<?> page) {
		// A null request or page is silently ignored.
		if ( request == null || page == null ) {
			return;
		}
		request.setAttribute(PAGE_SIZE, page.getObjectsPerPage());
		// The item count is capped at the maximum page size, so a full list of 1200 is published
		// as 500.
		request.setAttribute(ITEM_COUNT, Math.min(MAX_PAGE_SIZE, page.getFullListSize()));
	}

	/**
	 * One helper instance is shared by all threads and all methods below.
	 */
	private static UrlPathHelper urlPathHelper = new UrlPathHelper();
	/**
	 * @param encodeQueryString if true then the query string will be encoded with {@link URLCoder}
	 */
	public static String getOriginatingRequestUri(HttpServletRequest request, boolean withContextPath, boolean encodeQueryString) {
		// Request.getRequestURI returns the URL the user have typed in full URL, uri, context path and query string
		// For a request like http://myserver/demo/main?command=reverse&value=151
		// return "/demo/main"
		// For redirected request, redirected URL is what the user originally typed
		// For JSP forwarded request, forwarded URL is what the user originally typed
		String uri = urlPathHelper.getOriginatingRequestUri(request);

		// Strip off the context path?
		if ( !withContextPath ) {
			// The context path is removed only when the URI actually starts with it; otherwise the
			// URI is kept whole.
			String contextPath = request.getContextPath();
			if (uri.startsWith(contextPath)) {
				uri = uri.substring(contextPath.length());
			}
		}

		// The whole query string, including its & and = separators, is handed to the encoder, not
		// just the parameter values. An empty or null query string adds nothing, not even the "?".
		String queryString = getOriginatingQueryString(request);
		if ( !StringUtils.isEmpty(queryString) ) {
			uri += "?" + (encodeQueryString ? URLCoder.encode(queryString) : queryString);
		}

		return uri;
	}

	/**
	 * @return "command=reverse&value=151", the original query string
	 */
	public static String getOriginatingQueryString(HttpServletRequest request) {
		// A query string stored under the UrlRewriteFilter attribute takes precedence over the one
		// the servlet API reports as originating.
		String queryString = (String) request.getAttribute(UrlRewriteFilter.ORIGINAL_QUERY_STRING_ATTRIBUTE);
		if (queryString == null) {
			queryString = urlPathHelper.getOriginatingQueryString(request);
		}

		return queryString;
	}

	/**
	 * @return "http://myserver" for the requested URL http://myserver/demo/main?command=reverse&value=151
	 */
	public static String getRequestBaseUrl(HttpServletRequest request) {
		final StringBuilder buf = new StringBuilder();
		buf.append(request.getScheme());
		buf.append("://");
		buf.append(request.getServerName());
		int port = request.getServerPort();
		// if non-standard port, then we append it
		if ((!request.isSecure() && port != 80) || (request.isSecure() && port != 443)) {
			   buf.append(':');
			   buf.append(port);
		}
		return buf.toString();
	}


	/**
	 * @return http://myserver/demo/main?command=reverse&value=151 the full URL with query-strings as requested by the user
	 */
	public static String getOriginatingRequestUrl(HttpServletRequest request) {
		// Keeps the context path and leaves the query string unencoded, so the result is the URL
		// as the user typed it.
		String originatingURI = getOriginatingRequestUri(request, true, false);
		final String url = getRequestBaseUrl(request) + originatingURI;
		return url;
	}

	/**
	 * @return the user if the login request has gone through the single sign-on logic
	 */
	public static UserDto getSingleSigninUser(HttpServletRequest request) {
		UserDto user = null;

		// Single sign-on runs only when the "LDAP" license feature is on and a header name is
		// configured; otherwise null is returned.
		if (request!=null && licenseCode.isEnabled("LDAP")) {
			String accountNameInRequestHeader = Config.getAccountAutoLoginRequestHeader();
			if (accountNameInRequestHeader!=null) {
				// A missing or blank header value skips the lookup, leaving user null.
				String userName = StringUtils.trimToNull(request.getHeader(accountNameInRequestHeader));
				if (userName!=null) {
					user = userDao.findByNameOrId(userName);
					// Unknown or non-activated accounts are not logged in; user is reset to null.
					if (user!=null && user.isActivated()) {
						// The changes below are made on a clone rather than on the instance the
						// DAO returned.
						user = (UserDto)user.clone();
						UserManager userManager = UserManager.getInstance();
						// The order is: geo location, then the authenticated flag, then
						// header-mapped properties, then the last login time. The last step
						// persists all of these in one update.
						userManager.updateUserWithGeoLocation(user, request, false);
						user.setAuthentication(true);
						mapRequestHeadersToAccountProperties(request, user);
						user.setLastLogin(new java.util.Date());
						userDao.update(user);
					} else {
						// No activated account for the user name sent by the SSO
						user = null;
					}
				}
				// Logged whether or not a user was found, so failed header logins are traceable at
				// debug level.
				if (logger.isDebugEnabled()) {
					logger.debug("Found user name <" + userName + "> in request header <" + accountNameInRequestHeader + "> authenticated: " + (user!=null));
				}
			}
		}
		return user;
	}

	/**
	 * Update user account properties from request headers in single sign-on mode
	 */
	protected static void mapRequestHeadersToAccountProperties(HttpServletRequest request, UserDto user) {
		// id and name are never set from headers, so a header cannot change which account is being
		// updated.
		final Set<String> notMappedProperties = new HashSet<String>();
		notMappedProperties.add("id");
		notMappedProperties.add("name");
		boolean isTrace = logger.isTraceEnabled();
		Map<String, String> headerToProperty = Config.getSingleSignOnRequestHeaderPopertiesMap();
		if (headerToProperty!=null) {
			// Each configured header is applied only when it is present and non-blank, and only
			// when its mapped property is non-null and allowed.
			for(String requestHeaderName : headerToProperty.keySet()) {
				String requestHeaderValue = StringUtils.trimToNull(request.getHeader(requestHeaderName));
				if (requestHeaderValue!=null) {
					String accountProperty = headerToProperty.get(requestHeaderName);
					if (accountProperty!=null && !notMappedProperties.contains(accountProperty)) {
						try {
							// The header value is turned back into its raw bytes and reread as
							// UTF-8. For example, the UTF-8 bytes of "é" that arrived as the two
							// Latin-1 characters "Ã©" become "é" again.
							String decoded = new String(requestHeaderValue.getBytes("ISO8859-1"), "UTF-8"); //NOSONAR
							if (isTrace) {
								logger.trace("header-name <" + requestHeaderName + "> value <" + requestHeaderValue + "> decoded <" + decoded + "> account-property <" + accountProperty + ">");
							}
							requestHeaderValue = decoded;
						} catch (UnsupportedEncodingException e) {
							// just ignore this one
						}
						try {
							// BeanUtils converts the string to the property's type. A failure for
							// one property is only logged, and the remaining headers are still
							// applied.
							BeanUtils.setProperty(user, accountProperty, requestHeaderValue);
						} catch (Throwable ex) {
							logger.warn("Couldn't set property <" + accountProperty + "> to value <" + requestHeaderValue + ">");
						}
					}
				}
			}
		}
	}

	/**
	 * This method is used by the MVC controllers to put data to the request
	 */
	public static void putModelAndViewToRequest(HttpServletRequest request, ModelAndView mv) {
		// Every model entry becomes a request attribute, replacing any attribute of the same name;
		// the view itself is not used.
		@SuppressWarnings("unchecked")
		Iterator<Map.Entry<String, Object>> iModel = mv.getModel().entrySet().iterator();
		while (iModel.hasNext()) {
			Map.Entry<String, Object> entry = iModel.next();
			String name = entry.getKey();
			Object value = entry.getValue();
			if (logger.isTraceEnabled()) {
				logger.trace("Putting model var to request <" + name + "> <" + value + ">");
			}
			request.setAttribute(name, value);
		}
	}

	public static ApplicationContext getSpringDispatcherServletContext(ServletContext servletContext) {
		ApplicationContext ctx = null;
		if (servletContext!=null) {
			// The key is FrameworkServlet's prefix plus the servlet name "springdispatcher", so
			// only that dispatcher's own context is found. The result is null before that servlet
			// has initialised.
			String attr = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "springdispatcher";
			ctx = (ApplicationContext)servletContext.getAttribute(attr);
		}
		return ctx;
	}

	public static ApplicationContext getSpringDispatcherServletContext(HttpServletRequest request) {
		// request.getSession() is called, so this lookup can create a session.
		return (request!=null && request.getSession()!=null) ? getSpringDispatcherServletContext(request.getSession().getServletContext()) : null;
	}

	public static Object getSpringBean(HttpServletRequest request, String beanName) {
		ApplicationContext ctx = getSpringDispatcherServletContext(request);
		// Returns null when no dispatcher context exists; when the context exists but the bean
		// does not, getBean throws instead.
		return ctx!=null ? ctx.getBean(beanName) : null;
	}

	public static <T> T getSpringBean(HttpServletRequest request, String beanName, Class<T> beanClass) throws BeansException {
		ApplicationContext ctx = getSpringDispatcherServletContext(request);
		return ctx!=null ? ctx.getBean(beanName, beanClass) : null;
	}

	/**
	 * Properties are matched to beans by name only.
	 */
	private static int AUTOWIRE_MODE = AutowireCapableBeanFactory.AUTOWIRE_BY_NAME;

	/**
	 * With dependency checking off, properties with no matching bean are simply left unset.
	 */
	private static boolean AUTOWIRE_DEPENDENCY_CHECK = false;

	/**
	 * Autowires a bean by names from the spring container of the servlet
	 */
	public static void autoWire(Object bean, HttpServletRequest request) {
		// Creates a session if needed, only to reach the servlet context.
		ServletContext servletContext = request.getSession(true).getServletContext();
		autoWire(bean, servletContext);
	}

	/**
	 * Autowires a bean by names from the spring container of the servlet
	 */
	public static void autoWire(Object bean, ServletContext servletContext) {
		autoWire(bean, getApplicationContext(servletContext));
	}

	/**
	 * Return the application context suitable for autowiring objects of non-MVC classes (non-Controller, non-Filter, etc.)
	 */
	public static ApplicationContext getApplicationContext(ServletContext servletContext) {
		// Falls back to the root web context when the dispatcher has not started yet.
		// getRequiredWebApplicationContext throws IllegalStateException if that is missing too.
		ApplicationContext springDispatcherCtx = getSpringDispatcherServletContext(servletContext);
		if (springDispatcherCtx!=null) {
			return springDispatcherCtx;
		}
		logger.info("SpringDispatcher's servlet context is not available yet, using main spring context");
		ApplicationContext webContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
		return webContext;
	}

	/**
	 * Autowires a bean by names from the spring container of the servlet
	 */
	public static void autoWire(Object bean, ApplicationContext applicationContext) {
		// Two passes run in order. First, by-name property injection through setters. Then a fresh
		// annotation post-processor injects @Autowired and @Value members from the same factory.
		AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();
		factory.autowireBeanProperties(bean, AUTOWIRE_MODE, AUTOWIRE_DEPENDENCY_CHECK);

		AutowiredAnnotationBeanPostProcessor bpp = new AutowiredAnnotationBeanPostProcessor();
		bpp.setBeanFactory(factory);
		bpp.processInjection(bean);
	}

	/**
	 * Renders a JSP page inside the current request
	 * @param request the current request
	 * @param response the current response
	 * @param page the JSP page to render
	 * @return rendered JSP content
	 */
	public static String renderJSP(HttpServletRequest request, HttpServletResponse response, String page) {
		// request.getSession() is called, so rendering can create a session.
		ServletContext servletContext = request.getSession().getServletContext();

		// Write JSP content to this stream
		BufferedHttpResponseWrapper responseWrapper = new BufferedHttpResponseWrapper(response);

		String result;
		try {
			RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(page);
			requestDispatcher.include(request, responseWrapper);

			// Placeholder value. If reading the buffer fails with an encoding error, the error is
			// logged and "" is returned.
			result = "";
		} catch (Exception e) {
			// Any failure to get the dispatcher or to include the page is rethrown unchecked with
			// the page path.
			throw new CodebeamerRuntimeException("Exception rendering page <" + page + ">", e);
		}

		try {
			result = responseWrapper.getContentAsString();
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.toString(), ex);
		}

		return result;
	}

	public static String renderJSP(HttpServletRequest request, String page) {
		return renderJSP(request, null, page);
	}

	public static void checkLocaleResolver(HttpServletRequest request) {
		// Only when no resolver is bound yet, the dispatcher's "localeResolver" bean is bound
		// under DispatcherServlet's attribute. RequestContextUtils can then resolve locales for
		// this request.
		if (RequestContextUtils.getLocaleResolver(request) == null) {
			ApplicationContext ctx = getSpringDispatcherServletContext(request);
			LocaleResolver resolver = ctx != null ? ctx.getBean("localeResolver", LocaleResolver.class) : null;
			if (resolver != null) {
				request.setAttribute(DispatcherServlet.LOCALE_RESOLVER_ATTRIBUTE, resolver);
			}
		}
	}

	/**
	 * Locale.US is returned when there is no request or no dispatcher context. A missing
	 * "localeResolver" bean makes getBean throw rather than return null.
	 */
	@Bean
	@Scope("request")
	public static Locale getLocale(HttpServletRequest request) {
		if (request != null) {
			ApplicationContext ctx = getSpringDispatcherServletContext(request);
			if (ctx != null) {
				LocaleResolver resolver = ctx.getBean("localeResolver", LocaleResolver.class); //not null
				return resolver != null ? resolver.resolveLocale(request) : request.getLocale();
			}
		}
		return Locale.US;
	}

	public static MessageSource getMessageSource(HttpServletRequest request) {
		MessageSource messageSource = null;
		ApplicationContext ctx = getSpringDispatcherServletContext(request);
		if (ctx != null) {
			// The dispatcher's "messageSource" bean is preferred. The "messageSource" request
			// attribute is used only when that yields null, in practice when no dispatcher context
			// exists. It is accepted only if it really is a MessageSource.
			messageSource = ctx.getBean("messageSource", MessageSource.class); //not null
		}
		if (messageSource == null && request != null) {
			Object attribute = request.getAttribute("messageSource");
			if (attribute instanceof MessageSource ) {
				messageSource = (MessageSource)attribute;
			}
		}
		return messageSource;
	}

	public static void bindContextToRequest(HttpServletRequest request, ApplicationContext ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// The context is wrapped if needed and bound to the request under DispatcherServlet's
		// attribute. It is then also made the servlet context's root context, which affects every
		// later root-context lookup in the application.
		final WebApplicationContext webCtx = wrapAsWebApplicationContext(request.getSession().getServletContext(), ctx);
		request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, webCtx);

		// Also bind context to the servlet
		bindContextToServletContext(request.getSession().getServletContext(), webCtx);
	}

	/**
	 * Returns a ApplicationContext object as WebApplicationContext.
	 * If parentContext is a WebApplicationContext already then this is returned.
	 * If parentContext is not a valid WebApplicationContext, then it is wrapped in one.
	 */
	public static WebApplicationContext wrapAsWebApplicationContext(ServletContext servletContext, ApplicationContext parentContext) {
		// Is it already an web application context?
		if (parentContext instanceof WebApplicationContext) {
			return (WebApplicationContext) parentContext;
		}

		// We have to wrap ctx in a web application ctx
		GenericWebApplicationContext ctx = new GenericWebApplicationContext();
		ctx.setServletContext(servletContext);
		ctx.setParent(parentContext);
		return ctx;
	}

	public static void bindContextToServletContext(ServletContext servletContext, ApplicationContext ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("Context must not be null");
		}
		// Wrapping again is harmless: an existing WebApplicationContext is returned as is.
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE,
				wrapAsWebApplicationContext(servletContext, ctx));
	}

	public static boolean isSitemeshDecorated(HttpServletRequest request) {
		final String SITEMESH_FACTORY = "sitemesh.factory";
		ServletContext servletContext = request.getSession().getServletContext();
		Factory factory = (Factory) servletContext.getAttribute(SITEMESH_FACTORY);
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		// Null path parts count as "", so a servlet path "/proj" with no path info is checked as
		// "/proj".
		String servletPathInfo = StringUtils.defaultString(servletPath) + StringUtils.defaultString(pathInfo);
		// A page counts as decorated only if a SiteMesh factory is registered in the servlet
		// context and the path is not excluded.
		return factory != null && !factory.isPathExcluded(servletPathInfo);
	}

	public static boolean denyIfRobot(HttpServletRequest request, HttpServletResponse response, boolean withHttpError) {
		// Forbiden pages from robots.
		final UserAgent ua = UserAgent.get(request);
		// For robots, a 403 with the localized message is sent when withHttpError is set;
		// otherwise the robot is redirected to the permission-denied page. True is returned even
		// if sending failed, so the caller must stop handling the request either way.
		if (ua.isRobot()) {
			logger.warn("Robot requests must be rejected (robot=" + ua.getName() + ")");
			String msg = GlobalMessages.getInstance(request).error("error.robot.access.denied");
			try {
				if ( withHttpError ) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, msg); //403
				} else {
					response.sendRedirect(request.getContextPath() + "/permissionDenied.do");
				}
			} catch (Throwable ignored) {
				logger.warn("Exception when denying access", ignored);
			}
			return true;
		}

		return false;
	}

	public static void setNoCache(HttpServletResponse response) {
		response.addHeader("Pragma", "no-cache");
		response.addHeader("Cache-Control", "no-cache, no-store, max-age=0");
		// Expires is set to 1 ms after the epoch, a date in the past, so the response is treated
		// as already stale.
		response.addDateHeader ("Expires", 1);
	}

	public static boolean isAjaxRequest(HttpServletRequest request) {
		String header = request.getHeader("X-Requested-With"); // return null on non-ajax and "XMLHttpRequest" on ajax request, jQuery also
		// Any non-empty X-Requested-With value counts as Ajax, not only "XMLHttpRequest".
		boolean ajax = StringUtils.isNotEmpty(header);
		return ajax;
	}
}
