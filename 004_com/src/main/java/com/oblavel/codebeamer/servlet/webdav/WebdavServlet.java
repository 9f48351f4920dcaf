/*
 * Serves WebDAV access to users' project documents by extending the Tomcat WebDAV servlet over a
 * virtual directory context of the projects each user may see. On startup, init wires the Spring
 * beans, installs that context as the servlet's resources and swaps in a custom lock store. Each
 * request then passes through service. It authenticates the user, using a small shared cache of
 * per-user project maps, and checks the license. It checks project permissions for the target and,
 * for COPY and MOVE, also for the destination. It binds the user and request to the thread and
 * runs the inherited dispatch inside one SQL map transaction. Overridden handlers send copy, move,
 * delete and property updates to the context. The path helpers decode request URIs and Destination
 * headers into servlet-relative paths, and rewriteUrl turns paths back into absolute hrefs.
 */
package com.oblavel.codebeamer.servlet.webdav;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.CbResourceLocks;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.UserProjectContext;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.UserProjects;
import com.oblavel.codebeamer.utils.CookieUtils;
import com.oblavel.codebeamer.utils.TeeWriter;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.util.RequestUtil;
import org.apache.catalina.util.URLEncoder;
import org.apache.catalina.util.XMLWriter;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.naming.resources.ProxyDirContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebdavServlet extends org.apache.catalina.servlets.WebdavServlet {
	protected static final Logger logger = Logger.getLogger(WebdavServlet.class);

	protected static final String USER_AGENT = "user-agent";

	/**
	 * HTTP method names compared against request.getMethod() in service, checkPermissions and
	 * checkTopLevelActivity; the comparison is case-sensitive.
	 */
	protected static final String METHOD_OPTIONS = "OPTIONS";
	protected static final String METHOD_MKCOL = "MKCOL";
	protected static final String METHOD_COPY = "COPY";
	protected static final String METHOD_MOVE = "MOVE";
	protected static final String METHOD_DELETE = "DELETE";
	protected static final String METHOD_GET = "GET";
	protected static final String METHOD_POST = "POST";
	protected static final String METHOD_PUT = "PUT";

	/**
	 * Simple LRU for authorized user on this servlet.
	 */
	protected static final Map<String, UserProjects> authorizedUserProjects =
			Collections.synchronizedMap(new LRUMap(32));

	/**
	 * The custom digest authentication handler for Spring Security.
	 */
	private DigestAuthenticationEntryPoint digestAuthenticationEntryPoint;
	/**
	 * The virtual hierarchy of the user's document repository.
	 */
	private UserProjectContext cbContext;
	/**
	 * Spring injected user manager.
	 */
	private UserManager userManager;
	/**
	 * Spring injected project manager.
	 */
	private ProjectManager projectManager;
	/**
	 * Spring injected permission DAO.
	 */
	private PermissionDao permissionDao;
	/**
	 * Spring injected document manager.
	 */
	private DocumentManager documentManager;
	/**
	 * The data access support spring bean.
	 */
	private DataAccessSupport dataAccessSupport;
	/**
	 * Spring injected license code.
	 */
	private LicenseCode licenseCode;
	/**
	 * Pattern of user agents for which the default encoding is switched to
	 * ISO (ISO-8859-1).
	 */
	private Pattern isoEncodingAgentPattern;

	/**
	 * Special hrefEncoder which can handle space (' '), dash ('-'), underscore
	 * ('_'), dot ('.'), comma (',') and star ('*')
	 */
	private URLEncoder hrefEncoder;

	/**
	 * Initialize this servlet.
	 */
	@Override
	public void init() throws ServletException {
		// Fills the Spring-injected fields through the public setters below, so every later step
		// here depends on them, for example documentManager.
		ControllerUtils.autoWire(this, WebApplicationContextUtils.getWebApplicationContext(getServletContext()));

		// One context instance is shared by all requests. Per-request state reaches it through
		// UserProjectContext.setRequest in service, not through this object.
		cbContext = new UserProjectContext(null, new Hashtable(), documentManager);
		ProxyDirContext contextProxy = new ProxyDirContext(cbContext.getEnvironment(), cbContext);

		this.resources = contextProxy;
		try {
			// Publishes the proxy under the attribute name the Tomcat default servlet reads its
			// resources from, so super.init picks up this context instead of the web application's
			// files.
			getServletContext().setAttribute("org.apache.catalina.resources", resources);
		} catch (Throwable ex) {
			// ignore
		}

		try {
			// If the inherited init fails, the failure is only logged. The MD5 digest the
			// superclass needs is then created here, so it is not left null, and a missing MD5
			// provider makes the servlet unavailable.
			super.init();
		} catch (Exception ex) {
			logger.warn(ex.toString(), ex);
			if (md5Helper == null) {
				try {
					md5Helper = MessageDigest.getInstance("MD5");
				} catch (NoSuchAlgorithmException e) {
					throw new UnavailableException("No MD5");
				}
			}
		}
		// Assigned again because super.init may have replaced resources. This guarantees that the
		// virtual project context is what all handlers use.
		this.resources = contextProxy;

		if (!listings) {
			logger.info("WebDav access disabled. Set listings to true in configuration to enable WebDav");
		}

		// The init parameter is lowercased here, and getCharacterEncoding lowercases the user
		// agent too, so matching is effectively case-insensitive. If the parameter is blank or its
		// pattern fails to compile, the field stays null and the ISO switch is off.
		String isoEncodingUserAgent = StringUtils.lowerCase(getServletConfig().getInitParameter("ISOEncodingUserAgent"));
		if (StringUtils.isNotBlank(isoEncodingUserAgent)) {
			try {
				isoEncodingAgentPattern = Pattern.compile(isoEncodingUserAgent);
			} catch (PatternSyntaxException ex) {
				logger.warn("Compiling pattern \"ISOEncodingUserAgent=" + isoEncodingUserAgent + "\" failed", ex);
			}
		}

		try {
			// The inherited lock store is a private superclass field, so it is replaced by
			// reflection with a store backed by the artifact manager and the project context. Any
			// failure here, including the warm-up LOCK below, is logged and the inherited store
			// stays in place.
			Field resourceLocks = getClass().getSuperclass().getDeclaredField("resourceLocks");
			try {
				resourceLocks.setAccessible(true);
				resourceLocks.set(this, new CbResourceLocks<>(documentManager.getArtifactManager(), cbContext));

				/* Initialize resource locks */
				MockHttpServletRequest request = new MockHttpServletRequest();
				MockHttpServletResponse response = new MockHttpServletResponse();
				request.addHeader("Depth", "0");
				request.setContentType("text/xml");
				request.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lock/>".getBytes());
				// Runs one LOCK with depth 0 and a bare lock body through the inherited handler
				// against the new store, so lock handling is exercised once at startup. The mock
				// response is discarded.
				doLock(request, response);
			} finally {
				// Restores the field's accessibility even when the replacement or the LOCK throws.
				resourceLocks.setAccessible(false);
			}
		} catch (Throwable ex) {
			logger.warn("Could not replace resourceLocks", ex);
		}

		// Characters added as safe are written literally into hrefs by rewriteUrl. For example,
		// "My Project/a-b.txt" keeps its space and dash instead of becoming percent-escaped.
		hrefEncoder = new URLEncoder();
		hrefEncoder.addSafeCharacter('/');
		hrefEncoder.addSafeCharacter(':');
		hrefEncoder.addSafeCharacter(' ');
		hrefEncoder.addSafeCharacter('-');
		hrefEncoder.addSafeCharacter('_');
		hrefEncoder.addSafeCharacter('.');
		hrefEncoder.addSafeCharacter(',');
		hrefEncoder.addSafeCharacter('*');
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// With listings switched off, every method is refused with 405 before any authentication
		// or logging happens.
		if (!listings) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		final String uri = request.getRequestURI();
		final String rpath = getRelativePath(request);
		String method = request.getMethod();

		if (logger.isDebugEnabled()) {
			// debug contents of URI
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

			logger.debug(buf);
		} else if (logger.isInfoEnabled()) {
			logger.info(method + " " + rpath);
		}

		// The buffer is only created in debug mode. It then collects a copy of everything written
		// through the response writer and is logged in the finally block.
		StringWriter responseDebug = logger.isDebugEnabled() ? new StringWriter() : null;
		try {
			UserProjects userProjects = login(request, response);
			// No user means no credentials or failed authentication. A digest challenge is used
			// only when passwords are recoverable and a digest entry point was injected; otherwise
			// a Basic challenge with realm "user" is sent.
			if (userProjects == null || userProjects.getUser() == null) {
				if (Config.isRecoverablePasswords() && digestAuthenticationEntryPoint != null) {
					digestAuthenticationEntryPoint.commence(request, response, new InsufficientAuthenticationException("Authentication required"));
					return;
				}
				response.setHeader("WWW-Authenticate", "BASIC realm=\"user\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}

			// register user on the current thread
			Acl.setActiveUser(userProjects.getUser());

			// The thread-bound request is what rewriteUrl and the project context read during this
			// call, so it must be set before super.service and cleared in finally.
			request.setAttribute("userProjects", userProjects);
			UserProjectContext.setRequest(request);

			Name path = UserProjectContext.nameParser.parse(rpath);
			// A non-root path needs project permissions for the project that userProjects resolves
			// from the path. The root holds only the project list, so there only methods that pass
			// checkTopLevelActivity are accepted.
			if (path.size() > 0) {
				checkPermissions(userProjects.getUser(), method, userProjects.getId(path));
			} else if (!checkTopLevelActivity(method)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			// The source was checked above with the real method. The destination is checked as a
			// PUT, so COPY or MOVE into a project also needs document_add there.
			if (METHOD_COPY.equals(method) || METHOD_MOVE.equals(method)) {
				String destinationPath = getDestinationPath(request);
				if (destinationPath != null) {
					Name destination = UserProjectContext.nameParser.parse(destinationPath);
					if (destination.size() > 0) {
						checkPermissions(userProjects.getUser(), METHOD_PUT, userProjects.getId(destination));
					}
				}
			}

			
			if (logger.isDebugEnabled()) {
				// Wraps the writer lazily and only once, so the inherited handlers and the debug
				// buffer receive the same output.
				response = new HttpServletResponseWrapper(response) {
					private PrintWriter writer = null;

					@Override
					public PrintWriter getWriter() throws IOException {
						if (writer == null) {
							writer = new PrintWriter(new TeeWriter(super.getWriter(), responseDebug));
						}
						return writer;
					}
				};
			}

			SqlMapClient sqlMap = dataAccessSupport.getSqlMapInstance();
			// The inherited dispatch runs inside a single transaction. The commit is reached only
			// when dispatch returns normally; if it throws, endTransaction closes the transaction
			// without a commit.
			sqlMap.startTransaction();
			try {
				super.service(request, response);
				sqlMap.commitTransaction();
			} finally {
				sqlMap.endTransaction();
			}
			
		} catch (IllegalArgumentException e) {
			// Argument and security failures from login, checkPermissions or path resolution are
			// answered with 401. Any other exception yields 500.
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
			// Clears the thread-bound request and active user on every exit path, so a pooled
			// thread never carries them into the next request.
			UserProjectContext.setRequest(null);

			// unregister user on the current thread
			Acl.setActiveUser(null);

			if (logger.isDebugEnabled()) {
				logger.debug(request.getMethod() + "(" + rpath + "):" + responseDebug.toString());
			}
			
			// push out any unsent data
			response.flushBuffer();
		}
	}

	@Override
	protected void doCopy(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Copies go to the project context directly instead of the inherited copy logic, and their
		// permissions were already checked in service.
		if (readOnly) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		final String path = getRelativePath(req);
		String destinationPath = getDestinationPath(req);
		if (destinationPath != null) {
			try {
				cbContext.copy(path, destinationPath);
				resp.setStatus(HttpServletResponse.SC_CREATED);
			} catch (NoPermissionException ex) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (NamingException ex) {
				resp.sendError(HttpServletResponse.SC_CONFLICT);
			} catch (Throwable ex) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			// A missing Destination header is answered with 400.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	@Override
	protected void doMove(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (readOnly) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		final String path = getRelativePath(req);
		String destinationPath = getDestinationPath(req);
		if (destinationPath != null) {
			try {
				// Moves go through the proxy's rename; the exception-to-status mapping is the same
				// as in doCopy.
				resources.rename(path, destinationPath);
				resp.setStatus(HttpServletResponse.SC_CREATED);
			} catch (NoPermissionException ex) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			} catch (NamingException ex) {
				resp.sendError(HttpServletResponse.SC_CONFLICT);
			} catch (Throwable ex) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	@Override
	protected void doProppatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = getRelativePath(req);
		// A trailing slash is dropped so the path matches the context's names, for example
		// "/P/dir/" becomes "/P/dir".
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		Vector<String> properties = new Vector<String>();
		if (req.getContentLength() > 0) {
			try {
				DocumentBuilder documentBuilder = getDocumentBuilder();
				Document document = documentBuilder.parse(new InputSource(req.getInputStream()));
				Element rootElement = document.getDocumentElement();
				NodeList childList = rootElement.getChildNodes();
				for (int i = 0; i < childList.getLength(); i++) {
					Node node = childList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						// Matches element names by suffix, so prefixed names like "D:set" and
						// "D:prop" are found whatever namespace prefix the client uses.
						if (node.getNodeName().endsWith("set")) {
							NodeList propList = node.getChildNodes();
							for (int j = 0; j < propList.getLength(); j++) {
								node = propList.item(j);
								if (node.getNodeType() == Node.ELEMENT_NODE) {
									if (node.getNodeName().endsWith("prop")) {
										NodeList valList = node.getChildNodes();
										for (int v = 0; v < valList.getLength(); v++) {
											node = valList.item(v);
											String propertyName = node.getNodeName();
											// Only the local part of each property name is kept,
											// for example "Z:Win32FileAttributes" becomes
											// "Win32FileAttributes".
											if (propertyName.indexOf(':') != -1) {
												propertyName = propertyName.substring(propertyName.indexOf(':') + 1);
											}
											properties.addElement(propertyName);
										}
									}
								}
							}
						}
					}
				}
			} catch (SAXException e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} catch (IOException e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}

		try {
			// The target must exist in the project context. Otherwise 404 is sent with the path as
			// the message, and nothing else is written.
			resources.lookup(path);
		} catch (NamingException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
			return;
		}

		// 207 Multi-Status
		resp.setStatus(207);
		resp.setContentType("text/xml; charset=UTF-8");

		XMLWriter generatedXML = new XMLWriter(resp.getWriter());
		generatedXML.writeXMLHeader();

		generatedXML.writeElement("D", "DAV:", "multistatus", XMLWriter.OPENING);

		try {
			// parseProperties is private in the superclass, so it is called by reflection to write
			// the requested property names for this one resource. Any failure is swallowed so the
			// multistatus element is still closed and sent.
			Method writeProperties = getClass().getSuperclass().getDeclaredMethod("parseProperties",
					javax.servlet.http.HttpServletRequest.class, org.apache.catalina.util.XMLWriter.class, java.lang.String.class, int.class, java.util.Vector.class);

			writeProperties.setAccessible(true);
			// 0: find by property
			writeProperties.invoke(this, req, generatedXML, path, 0, properties);
		} catch (Throwable ex) {
			// ignore any error (very unlikely to happen)
		}

		generatedXML.writeElement("D", "multistatus", XMLWriter.CLOSING);

		generatedXML.sendData();
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (readOnly) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		try {
			// Deletes through the proxy's unbind. Success yields 204, a permission refusal 403,
			// other naming failures 409, and anything else 500.
			resources.unbind(getRelativePath(req));
			resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} catch (NoPermissionException ex) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		} catch (NamingException ex) {
			resp.sendError(HttpServletResponse.SC_CONFLICT);
		} catch (Throwable ex) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Derive character encoding independently from quality of user agent
	 * implementation.
	 *
	 * @param request
	 * @return character encoding which was actually set
	 */
	protected String getCharacterEncoding(HttpServletRequest request) {
		String encoding = request.getCharacterEncoding();

		// A charset declared by the request always wins. The ISO switch applies only when none is
		// declared and the lowercased user agent matches the whole configured pattern, in which
		// case ISO-8859-1 is also set on the request. Every other case falls back to "UTF-8".
		if (StringUtils.isBlank(encoding) && isoEncodingAgentPattern != null) {
			String userAgent = request.getHeader(USER_AGENT);
			if (userAgent != null && isoEncodingAgentPattern.matcher(userAgent.toLowerCase()).matches()) {
				encoding = "ISO-8859-1";
				try {
					request.setCharacterEncoding(encoding);
				} catch (UnsupportedEncodingException e) {
					// ignore it
				}
			}
		}
		return StringUtils.defaultIfEmpty(encoding, "UTF-8");
	}

	/**
	 * Return the relative path associated with this servlet.
	 *
	 * @param request
	 *            The servlet request we are processing
	 */
	protected String getRelativePath(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		String servletPath = request.getServletPath();
		String charEncoding = getCharacterEncoding(request);
		// Decodes the raw request URI with the request's encoding instead of using getPathInfo.
		// For example, with context "/cb" and servlet path "/webdav",
		// "/cb/webdav/My%20Project/a.doc" becomes "/My Project/a.doc".
		String result = URLCoder.decode(request.getRequestURI(), charEncoding);

		if (StringUtils.isNotBlank(contextPath)) {
			// The context prefix is cut by length without a prefix check, because the request URI
			// of this request always begins with its context path.
			result = result.substring(contextPath.length());
		}

		if (StringUtils.isNotBlank(servletPath) && result.startsWith(servletPath)) {
			result = result.substring(servletPath.length());
		}

		// An empty or blank remainder means the root, which is returned as "/".
		return StringUtils.defaultIfEmpty(StringUtils.trimToNull(result), "/");
	}

	/**
	 * Return the relative path contains request destination header.
	 *
	 * @param request
	 *            The servlet request we are processing
	 */
	protected String getDestinationPath(HttpServletRequest request) {
		String destinationPath = request.getHeader("Destination");

		if (destinationPath == null) {
			return null;
		}

		String charEncoding = getCharacterEncoding(request);
		destinationPath = URLCoder.decode(destinationPath, charEncoding);
		int protocolIndex = destinationPath.indexOf("://");

		if (protocolIndex >= 0) {
			int firstSeparator = destinationPath.indexOf("/", protocolIndex + 4);
			if (firstSeparator < 0) {
				destinationPath = "/";
			} else {
				destinationPath = destinationPath.substring(firstSeparator);
			}
		} else {
			// Without a scheme, a leading server name and a following ":port" are cut off. For
			// example, "h:8080/P/a.txt" becomes ":8080/P/a.txt" and then "/P/a.txt".
			String hostName = request.getServerName();
			if (hostName != null && destinationPath.startsWith(hostName)) {
				destinationPath = destinationPath.substring(hostName.length());
			}

			int portIndex = destinationPath.indexOf(":");
			if (portIndex >= 0) {
				destinationPath = destinationPath.substring(portIndex);
			}

			if (destinationPath.startsWith(":")) {
				int firstSeparator = destinationPath.indexOf("/");
				if (firstSeparator < 0) {
					destinationPath = "/";
				} else {
					destinationPath = destinationPath.substring(firstSeparator);
				}
			}
		}

		// Normalization resolves "." and ".." segments before the prefixes are compared.
		destinationPath = RequestUtil.normalize(destinationPath);

		String contextPath = request.getContextPath();
		if (contextPath != null && destinationPath.startsWith(contextPath)) {
			destinationPath = destinationPath.substring(contextPath.length());
		}

		String pathInfo = request.getPathInfo();
		// The servlet path is stripped only when this servlet is path-mapped, so the result can be
		// parsed like getRelativePath's. In the example above, "/cb/webdav/P/a.txt" ends as
		// "/P/a.txt".
		if (pathInfo != null) {
			String servletPath = request.getServletPath();
			if (servletPath != null && destinationPath.startsWith(servletPath)) {
				destinationPath = destinationPath.substring(servletPath.length());
			}
		}

		return destinationPath;
	}

	@Override
	protected String rewriteUrl(String path) {
		// The encoded path is used as is when no request is bound to the thread, that is, when the
		// call happens outside service.
		String result = hrefEncoder.encode(path);

		// construct the absolute URL from the current request's base URL
		HttpServletRequest request = UserProjectContext.getRequest();
		if (request != null) {
			String contextPath = request.getContextPath();
			String servletPath = request.getServletPath();
			StringBuilder buffer = new StringBuilder(100);
			buffer.append(ControllerUtils.getRequestBaseUrl(request));
			buffer.append(contextPath);
			buffer.append(servletPath);

			if (result.startsWith(contextPath)) {
				result = result.substring(contextPath.length());
			}
			if (StringUtils.isNotBlank(servletPath) && result.startsWith(servletPath)) {
				result = result.substring(servletPath.length());
			}

			buffer.append(result);
			result = buffer.toString();
		}

		if (logger.isDebugEnabled())
			logger.debug("rewriteUrl <" + result + ">");
		return result;
	}

	/**
	 * Builds a fresh parser on every call, so no builder is shared between request threads.
	 */
	protected DocumentBuilder getDocumentBuilder() throws ServletException {
		DocumentBuilder documentBuilder = null;
		DocumentBuilderFactory documentBuilderFactory = null;
		try {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setValidating(false);
			documentBuilderFactory.setNamespaceAware(true);
			documentBuilderFactory.setExpandEntityReferences(false);
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// never resolve external entities
			documentBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
		} catch (ParserConfigurationException e) {
			throw new ServletException("getDocumentBuilder() failed", e);
		}
		return documentBuilder;
	}

	protected UserProjects getUserProjects(UserDto user) {
		// Users without matching projects get an empty immutable map.
		Map<String, Integer> projectMap = Collections.emptyMap();
		// The permissions looked up by these two names are passed as the filter for which of the
		// user's projects are returned.
		List<ProjectDto> projects = projectManager.findByUserAndPermissions(user, permissionDao.findByNames("document_add", "document_view"));

		if (projects != null && projects.size() > 0) {
			projectMap = new TreeMap<String, Integer>();
			for (ProjectDto project : projects) {
				String projectName = project.getName();
				if (projectName != null) {
					// escape slashes and backslashes in project name, because
					// they are special character in path
					projectMap.put(projectName.replace('/', ' ').replace('\\', ' '), project.getId());
				}
			}
		}
		return new UserProjects(user, projectMap);
	}

	/**
	 * Extract authenticated user from request.
	 *
	 * @param request
	 *            HTTP request
	 * @return the user's projects or <code>null</code>
	 */
	protected UserProjects getUserFromRequest(HttpServletRequest request) {
		UserDto user = null;
		UserProjects userProjects = null;
		String userName = null;
		String userPwd = null;

		// A request to ".../webfolder", with or without a trailing slash, forces the cached
		// project list to be rebuilt. This lets newly granted projects appear without waiting for
		// eviction.
		boolean reload = StringUtils.trim(StringUtils.removeEnd(request.getRequestURI(), "/")).endsWith("/webfolder");

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			userName = authentication.getName();
			userPwd = String.valueOf(authentication.getCredentials());
			// Credentials are taken from the Spring security context and the authentication is
			// then cleared from it, so it does not linger for the rest of the request.
			SecurityContextHolder.getContext().setAuthentication(null);
		} else {
			// Without a Spring authentication, the name and password come from Basic authorization
			// or the login cookie, and a null name ends the lookup.
			String[] credentials = SecurityFilter.performBasicOrCookieAuthentication(request);
			userName = credentials[0];
			userPwd = credentials[1];
		}

		if (userName == null) {
			logger.info("getUserIdFromRequest: No authorization found and no user id in cookie");
			return null;
		}

		String authKey = userName + "-" + userPwd;
		// A cache hit skips both authentication and the project query. Only the webfolder reload
		// refreshes the entry, and it keeps the cached user object.
		if ((userProjects = authorizedUserProjects.get(authKey)) != null) {
			if (reload) {
				userProjects = getUserProjects(userProjects.getUser());
				authorizedUserProjects.put(authKey, userProjects);
			}
			return userProjects;
		}

		// A user already authenticated by Spring is only looked up by name. Otherwise the realm
		// from the servlet context verifies the name and password, and a failed check leaves user
		// null, so the method returns null and nothing is cached.
		if (authentication != null && authentication.isAuthenticated()) {
			user = userManager.findByName(null, userName);
		} else {
			Realm realm = (Realm) getServletContext().getAttribute("realm");
			user = realm.authenticate(userName, userPwd);
		}

		if (user != null) {
			// The password is set on a clone, not on the object returned by the lookup, and the
			// clone is what the cache and the rest of the request use.
			user = (UserDto) user.clone();
			user.setPassword(userPwd);
			userProjects = getUserProjects(user);
			authorizedUserProjects.put(authKey, userProjects);
		}
		return userProjects;
	}

	/**
	 * Authenticate user.
	 *
	 * @param request
	 *            HTTP servlet request from client
	 * @param response
	 *            HTTP servlet response to client
	 * @return projects of the user associated with the request or
	 *         <code>null</code> if user could not be logged in
	 * @throws IOException
	 *             in the event of I/O error sending login failure message to
	 *             client
	 * @throws GeneralSecurityException
	 *             if the license doesn't include document access
	 */
	protected UserProjects login(HttpServletRequest request, HttpServletResponse response) throws IOException, GeneralSecurityException {
		UserProjects userProjects = getUserFromRequest(request);
		UserDto user = userProjects != null ? userProjects.getUser() : null;

		// Called with a null user as well, before the null check, so the cookie state is updated
		// for failed logins too.
		CookieUtils.loginUser(request, response, user);
		if (user == null) {
			return null;
		}

		ProductLicense license = licenseCode.getProductLicense(user);
		// A license without "documents" throws GeneralSecurityException, which service turns into
		// 401.
		if (!license.isEnabled("documents")) {
			String message = license.getType() + " license doesn't include WebDAV document access";
			logger.debug(message);
			throw new GeneralSecurityException(message);
		}

		return userProjects;
	}

	/**
	 * Check user permissions
	 *
	 * @param user
	 * @param method
	 * @param projectId
	 * @throws GeneralSecurityException
	 *             if the user lacks the required permission
	 */
	protected void checkPermissions(UserDto user, String method, Integer projectId) throws GeneralSecurityException {
		// Paths that resolve to no project id pass without any check. For a project, document_view
		// is always required, and MKCOL, PUT, MOVE and DELETE also need document_add; COPY needs
		// only document_view on its source.
		if (projectId != null) {
			Set<String> perms = EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, projectId);
			if (!perms.contains("document_view")) {
				throw new GeneralSecurityException(user + " has no browse permission in project: " + projectId);
			}

			if ((method.equals(METHOD_MKCOL) || method.equals(METHOD_PUT) || method.equals(METHOD_MOVE) || method.equals(METHOD_DELETE)) && !perms.contains("document_add")) {
				throw new GeneralSecurityException(user + " has no create permission in project: " + projectId);
			}
		}
	}

	private boolean checkTopLevelActivity(String method) {
		// At the root, write methods and GET and POST are refused. Any other method, such as
		// OPTIONS, PROPFIND or LOCK, is allowed there so clients can list the projects.
		if (METHOD_MKCOL.equals(method) || METHOD_COPY.equals(method) || METHOD_MOVE.equals(method) || METHOD_DELETE.equals(method) || METHOD_GET.equals(method) || METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
			return false;
		}

		return true;
	}

	/**
	 * Spring injected document manager.
	 */
	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	/**
	 * Set the license code object.
	 *
	 * @param licenseCode
	 *            the license code object
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

	public void setDigestAuthenticationEntryPoint(DigestAuthenticationEntryPoint digestAuthenticationEntryPoint) {
		this.digestAuthenticationEntryPoint = digestAuthenticationEntryPoint;
	}
}
