/*
 * Base Tomcat WebDAV servlet. Concrete endpoints extend it and supply their resource root through
 * createWebResourceRoot and their lock support through createCBResourceLocks. init autowires
 * Spring beans, builds the resource root, publishes it to the servlet context and runs the parent
 * initialization; service calls init itself until it has completed. Each request is stored in a
 * thread-local and its response optionally teed into a trace log, then handled by the parent
 * WebDAV code inside one transaction that commits on success and rolls back on failure. Afterwards
 * the thread-local is cleared, the response flushed and any session invalidated.
 */
package com.oblavel.codebeamer.servlet.webdav.base;

import com.google.common.base.Throwables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.webdav.base.locking.AbstractCBResourceLocks;
import com.oblavel.codebeamer.utils.TeeWriter;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.util.URLEncoder;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Base WebDAV servlet.
 *
 * Each request is processed within a transaction; the request URI is decoded with the request encoding,
 * with ISO-8859-1 for user agents matching the "ISOEncodingUserAgent" init parameter, or with UTF-8 otherwise.
 */
public abstract class AbstractCBWebdavServlet<T extends AbstractCBWebResourceRoot> extends WebdavServlet {
	private static final Logger logger = Logger.getLogger(AbstractCBWebdavServlet.class);
	/**
	 * Holds the request being served on this thread; set and removed within service, so getRequest
	 * returns null outside a service call.
	 */
	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

	/** OPTIONS Method */
	public static final String METHOD_OPTIONS = "OPTIONS";

	/** MKCOL Method */
	public static final String METHOD_MKCOL = "MKCOL";

	/** COPY Method */
	public static final String METHOD_COPY = "COPY";

	/** MOVE Method */
	public static final String METHOD_MOVE = "MOVE";

	/** DELETE Method */
	public static final String METHOD_DELETE = "DELETE";

	/** GET Method */
	public static final String METHOD_GET = "GET";

	/** POST Method */
	public static final String METHOD_POST = "POST";

	/** PUT Method */
	public static final String METHOD_PUT = "PUT";

	/** HTTP multistatus return code */
	public static final int SC_MULTI_STATUS = 207;

	/**
	 * The servlet API matches header names case-insensitively, so this lowercase name also finds
	 * User-Agent.
	 */
	protected static final String USER_AGENT = "user-agent";

	/**
	 * Null until getCBResourceLocks first runs, which creates and autowires it.
	 */
	protected AbstractCBResourceLocks resourceLocks;

	public AbstractCBWebdavServlet() {

		super();
		/* additional characters that are not encoded in hrefs:
		 / : [space] - _ . , *
		 */

		for (char c: new char[] {
				'/', ':', ' ', '-', '_', '.', ',', '*'
			}) {
			// The hrefEncoder field initializer runs before this constructor body, so the encoder
			// already exists here. Afterwards encodeUrl leaves e.g. "/My Docs/a,b.txt" unchanged,
			// while a non-ASCII character such as é still becomes %C3%A9.
			hrefEncoder.addSafeCharacter(c);
		}
		// service checks this flag and calls init itself while it is false.
		initialized = false;
	}

	/**
	 * Called by each init run that gets past the installation check. Any exception other than
	 * ServletException is wrapped in one.
	 */
	protected abstract T createWebResourceRoot(WebApplicationContext applicationContext) throws Exception;

	/**
	 * Called once by getCBResourceLocks on first use; the result is autowired there.
	 */
	protected abstract AbstractCBResourceLocks createCBResourceLocks();

	/** URL encoder from org.apache.catalina.util (catalina jar file) */
	private URLEncoder hrefEncoder = new URLEncoder();

	/** Digest authentication configuration */
	@Autowired
	protected DigestAuthenticationEntryPoint digestAuthenticationEntryPoint;

	/** User Manager */
	@Autowired
	protected UserManager userManager;

	/** Project Manager */
	@Autowired
	protected ProjectManager projectManager;

	/** Security Realm */
	@Autowired
	protected Realm realm;

	/** Spring application context */
	@Autowired
	protected ApplicationContext applicationContext;

	/**
	 * Set by init and also installed as the parent's resources, so both serve the same root.
	 */
	protected T webResourceRoot;

	/** User agents with problematic ISO encoding for responses. */
	protected Pattern isoEncodingAgentPattern;

	protected boolean initialized;

	@SuppressWarnings("boxing")
	@Override
	public void init() throws ServletException {

		// During installation init returns before setting initialized. service then keeps retrying
		// on later requests and answers nothing meanwhile.
		if (Config.isInstallationRunning()) {
			logger.info("Cannot be initialized during setup state!");
			return;
		}
		final ServletContext servletContext = getServletContext();
		final WebApplicationContext appCtx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		// Autowiring comes first so createWebResourceRoot and the rest of init see the injected
		// managers and context.
		ControllerUtils.autoWire(this, appCtx);

		try {
			webResourceRoot = createWebResourceRoot(appCtx);
		} catch (Exception e) {
			// A ServletException passes through as is; anything else is wrapped, so init declares
			// only ServletException.
			Throwables.propagateIfInstanceOf(e, ServletException.class);
			throw new ServletException(e);
		}
		try {
			// Failing to publish the root is only logged and does not stop init.
			servletContext.setAttribute("org.apache.catalina.resources", webResourceRoot);
		} catch (Throwable ex) {
			logger.warn(ex.getMessage(), ex);
		}

		try {
			// Parent init failures are logged, not thrown, so the servlet still becomes
			// initialized with its own resource root.
			super.init();
		} catch (Exception ex) {
			logger.warn(ex.toString(), ex);
		}
		// Tomcat keeps the context's own resources under that attribute, which the parent init reads
		this.resources = webResourceRoot;

		// When listings is false, service answers every request with 405.
		if (!listings) {
			logger.info("WebDav access disabled. Set listings to true in configuration to enable WebDav");
		}

		// user agents with problematic ISO encoding for responses
		String isoEncodingUserAgent = StringUtils.lowerCase(getServletConfig().getInitParameter("ISOEncodingUserAgent"));
		// The pattern text is lowercased because getCharacterEncoding lowercases the user agent
		// before matching. An invalid pattern is logged and leaves the field null, which turns ISO
		// detection off.
		if (StringUtils.isNotBlank(isoEncodingUserAgent)) {
			try {
				isoEncodingAgentPattern = Pattern.compile(isoEncodingUserAgent);
			} catch (PatternSyntaxException ex) {
				logger.warn("Compiling pattern \"ISOEncodingUserAgent=" + isoEncodingUserAgent + "\" failed", ex);
			}
		}
		initialized = true;
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Lazy init covers a servlet first started during installation; if init still fails, the
		// request gets no response.
		if (!initialized) {
			if (Config.isInstallationRunning()) {
				logger.warn("Servlet cannot be used during installation!");
				return;
			}
			try {
				init();
			} catch (ServletException ex) {
				logger.error("Servlet cannot be initialized!", ex);
				return;
			}
		}
		if (!listings) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		// Computed before the try so every error log below can name the path.
		String rpath = getRelativePath(request);
		logRequestInfo(request);

		// DEBUG: save the response for logging after processing
		final StringWriter responseTrace = logger.isTraceEnabled() ? new StringWriter() : null;
		try {
			// set basic context info
			setRequest(request);
			// The wrapper is only added when tracing is on; otherwise the original response is
			// used.
			response = setupResponseTrace(response, responseTrace);

			// Locks are configured on every request, after the request is stored for this thread.
			AbstractCBResourceLocks locks = getCBResourceLocks();
			if (locks != null) {
				// update CB specific locks
				locks.configureCbCompatibleLocking(this);
			}
			// transaction
			final PlatformTransactionManager txManager = projectManager.getTransactionSupport().getTransactionManager();
			// A single transaction spans the whole request; the project manager's
			// TransactionSupport is passed as its definition.
			final TransactionStatus tx = txManager.getTransaction(projectManager.getTransactionSupport());

			try {
				doService(request, response);
			} catch (Throwable ex) {
				// Rolls back before handing the throwable to the TransactionSupport helpers, so
				// the catch clauses below decide the status code.
				txManager.rollback(tx);
				TransactionSupport.throwIfCheckedException(ex, Exception.class);
				TransactionSupport.reThrow(ex);
			}

			txManager.commit(tx);
		} catch (IllegalArgumentException e) {
			logger.warn(request.getMethod() + "(" + rpath + ") denied", e);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		} catch (GeneralSecurityException e) {
			logger.warn(request.getMethod() + "(" + rpath + ") denied", e);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		} catch (Exception e) {
			logger.error(request.getMethod() + "(" + rpath + ") failed", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		} finally {
			// Pooled threads must not carry a stale request into later calls of getRequest.
			currentRequest.remove();

			// DEBUG: print the response
			if (responseTrace != null) {
				logger.trace(request.getMethod() + "(" + rpath + "):" + responseTrace.toString());
			}

			response.flushBuffer();

			// Runs on every path, including errors.
			cleanupLicenseAndSession(request);
		}
	}

	/**
	 * Delegates unchanged to the parent's LOCK handling; declared public here.
	 */
	@Override
	public void doLock(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		super.doLock(req, resp);
	}

	/**
	 * Determines the character encoding of the request. Check "ISOEncodingUserAgent" init parameter for detailed explanation.
	 * @return request encoding, ISO-8859-1 for matching user agents, or UTF-8 if unknown
	 */
	@SuppressWarnings("boxing")
	protected String getCharacterEncoding(HttpServletRequest request) {
		// Only a blank request encoding triggers detection. With init parameter "client.*" and
		// user agent "Client/1.0", the lowercased agent matches, so the request is set to and
		// reports ISO-8859-1. A failed setCharacterEncoding is ignored.
		String encoding = request.getCharacterEncoding();
		// encoding is not specified
		if (StringUtils.isBlank(encoding) && isoEncodingAgentPattern != null) {
			// get user agent
			String userAgent = getUserAgent(request);
			// check user agent
			if (userAgent != null && isoEncodingAgentPattern.matcher(userAgent.toLowerCase()).matches()) {
				encoding = "ISO-8859-1";
				// set character encoding
				try {
					request.setCharacterEncoding(encoding);
				} catch (UnsupportedEncodingException ex) {
					// ignore
				}
			}
		}

		// if we could not determine the encoding, return default encoding
		return StringUtils.defaultIfEmpty(encoding, "UTF-8");
	}

	/**
	 * @return Request direct URI as relative path with character encoding specified in init parameter.
	 */
	protected String getRelativePath(HttpServletRequest request) {
		// The raw URI is decoded with the detected encoding before prefixes are stripped, so
		// matching works on decoded text.
		String charEncoding = getCharacterEncoding(request);
		String result = URLCoder.smartDecode(request.getRequestURI(), charEncoding);
		return getRelativePath(request, result);
	}

	/**
	 * @return true for root Folder path or false for repository subfolders or files.
	 */
	protected boolean isRootFolderRequest(HttpServletRequest request) {
		// With context /cb and servlet /dav, both /cb/dav and /cb/dav/ give "/" and count as root.
		String relativePath = getRelativePath(request);
		return StringUtils.isBlank(relativePath) || "/".equals(relativePath);
	}

	/**
	 * Removes contextPath and servletPath from relative path.
	 */
	private String getRelativePath(HttpServletRequest request, String requestURI) {
		String contextPath = request.getContextPath();
		String servletPath = request.getServletPath();

		String result = requestURI;
		if (StringUtils.isNotBlank(contextPath)) {
			result = StringUtils.removeStart(result, contextPath);
		}

		if (StringUtils.isNotBlank(servletPath)) {
			result = StringUtils.removeStart(result, servletPath);
		}
		return StringUtils.defaultIfEmpty(StringUtils.trimToNull(result), '/' + StringUtils.EMPTY);
	}

	/**
	 * Encodes a path as UTF-8 to be sent back to the user in an href.
	 */
	protected final String rewriteUrl(String path) {
		// Always encodes as UTF-8, regardless of the request encoding used when decoding.
		String result = path;
		String rewrittenUrl = encodeUrl(result);
		if (logger.isDebugEnabled())
			logger.debug("rewriteUrl result <" + rewrittenUrl + "> input <" + result + ">");
		return rewrittenUrl;
	}

	/**
	 * Returns null when called outside a service call on this thread.
	 */
	public static final HttpServletRequest getRequest() {
		return currentRequest.get();
	}

	public static final void setRequest(HttpServletRequest request) {
		currentRequest.set(request);
	}

	/**
	 * Subclass hook that runs inside the transaction with the request already stored; exceptions
	 * propagate to service for rollback and status mapping.
	 */
	protected void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.service(request, response);
	}

	public final void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public final void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public final void setDigestAuthenticationEntryPoint(DigestAuthenticationEntryPoint digestAuthenticationEntryPoint) {
		this.digestAuthenticationEntryPoint = digestAuthenticationEntryPoint;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	private String encodeUrl(String url) {
		return hrefEncoder.encode(url, StandardCharsets.UTF_8);
	}

	public static String getUserAgent(HttpServletRequest request) {
		return request.getHeader(USER_AGENT);
	}

	private void logRequestInfo(HttpServletRequest request) {
		final String uri = request.getRequestURI();
		final String rpath = getRelativePath(request);

		// DEBUG: input logging
		String method = request.getMethod();
		if (logger.isTraceEnabled()) {
			// Both decodings are logged so encoding mismatches can be compared in the trace.
			String utf8Decode = URLCoder.decode(uri, "UTF-8");
			String isoDecode = URLCoder.decode(uri, "ISO8859-1");
			StringBuilder buf = new StringBuilder(256);
			buf.append("Service <").append(uri).append(">, ");
			buf.append("destination: <").append(request.getHeader("Destination")).append(">, ");

			buf.append("path info <").append(request.getPathInfo()).append(">, ");
			buf.append("path uri <").append(uri).append(">, ");
			buf.append("path uri decoded utf8 <").append(utf8Decode).append("> iso: <").append(isoDecode).append(">, ");

			buf.append("path url <").append(request.getRequestURL()).append(">, ");
			buf.append("path context <").append(request.getContextPath()).append(">");
			logger.trace(buf);
		} else if (logger.isDebugEnabled()) {
			logger.debug(method + " " + rpath);
		}
	}

	private HttpServletResponse setupResponseTrace(HttpServletResponse response, StringWriter responseTrace) {
		if (responseTrace != null) {
			// Only text written through getWriter is captured; the output stream is not wrapped.
			response = new HttpServletResponseWrapper(response) {
				private PrintWriter writer = null;

				@Override
				public PrintWriter getWriter() throws IOException {
					// Created once so every write goes through the same tee into both the client
					// and the trace buffer.
					if (writer == null) {
						writer = new PrintWriter(new TeeWriter(super.getWriter(), responseTrace));
					}
					return writer;
				}
			};
		}
		return response;
	}

	public T getWebResourceRoot() {
		return webResourceRoot;
	}

	private void cleanupLicenseAndSession(HttpServletRequest request) {
		LicenseCodeImpl.activate(null);

		// getSession(false) never creates a session; an existing one is invalidated so no session
		// state outlives the request.
		HttpSession session = request.getSession(false);
		if (session != null) {
			try {
				session.invalidate();
			} catch (Throwable ex) {
				logger.warn("Exception upon invalidate unnecessary session", ex);
			}
		}
	}

	protected final AbstractCBResourceLocks getCBResourceLocks() {
		// Unsynchronized lazy creation, autowired with the servlet's Spring context.
		if (resourceLocks == null) {
			resourceLocks = createCBResourceLocks();
			ControllerUtils.autoWire(resourceLocks, applicationContext);
		}
		return resourceLocks;
	}

}
