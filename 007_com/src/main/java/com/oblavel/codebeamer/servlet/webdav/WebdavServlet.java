/*
 * Serves the application's documents over WebDAV by extending the container's WebDAV servlet and
 * swapping its file resources for a UserProjectContext wrapped in a ProxyDirContext, built once in
 * init(). Each request goes through service(), which authenticates the caller via login() and
 * getUserFromRequest(), checks project permissions for the target path (and for the Destination of
 * COPY or MOVE), then runs the inherited dispatch inside one transaction. COPY, MOVE, DELETE and
 * PROPPATCH are overridden to act on that context and map naming failures to HTTP status codes.
 * The request is also bound to a thread-wide slot, so rewriteUrl() can build hrefs while a
 * response is written, and service() clears that slot and the session and license state in its
 * finally block. Authenticated users and their visible projects are kept in a small shared LRU
 * cache keyed by name and password.
 */
package com.oblavel.codebeamer.servlet.webdav;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.SecurityFilter;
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
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.util.URLEncoder;
import org.apache.catalina.util.XMLWriter;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.naming.resources.ProxyDirContext;
import org.apache.tomcat.util.http.RequestUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.www.DigestAuthenticationEntryPoint;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Servlet which provides support for WebDAV level 2.
 */
@SuppressWarnings("serial")
public class WebdavServlet extends org.apache.catalina.servlets.WebdavServlet {
    /** Used for debugging. */
    protected static final Logger logger = Logger.getLogger(WebdavServlet.class);

    /**
     * User agent header.
     */
    protected static final String USER_AGENT = "user-agent";

    /**
     * @see javax.servlet.http.HttpServlet#doOptions(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_OPTIONS = "OPTIONS";

    /**
     * @see #doMkcol(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_MKCOL = "MKCOL";

    /**
     * @see #doCopy(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_COPY = "COPY";

    /**
     * @see #doMove(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_MOVE = "MOVE";

    /**
     * @see #doDelete(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_DELETE = "DELETE";

    /**
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_GET = "GET";

    /**
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_POST = "POST";

    /**
     * @see #doPut(HttpServletRequest, HttpServletResponse)
     */
    protected static final String METHOD_PUT = "PUT";

    /** Cache of authenticated users and their projects */
    protected static final Map<String, UserProjects> authorizedUserProjects = Collections.synchronizedMap(new LRUMap(32));

    // ----------------------------------------------------- Instance Variables
    private DigestAuthenticationEntryPoint digestAuthenticationEntryPoint;

    /**
     * The context for the request.
     */
    private UserProjectContext cbContext;

    /**
     * The user manager.
     */
    private UserManager userManager;

    /**
     * The project manager.
     */
    private ProjectManager projectManager;

    /**
     * The document manager.
     */
    private DocumentManager documentManager;

    /**
     * The license code.
     */
    private LicenseCode licenseCode;

    /**
     * Pattern with agents which send Latin-1 encoded characters instead of UTF-8
     */
    private Pattern isoEncodingAgentPattern;

    /**
     * Url encoder
     */
    private URLEncoder hrefEncoder = new URLEncoder();

    /**
     * Use full URL in XML response
     */
    private boolean useAbsoluteHrefUrl;

    /**
     * Authentication interface
     */
    @Autowired
    private Realm realm;

    /**
     * Decrypts the stored value that getUserFromRequest() uses as the password of a user already
     * bound to the request; it is set through setCrypter().
     */
    private Crypter crypter;

    /** MD5 digest (Tomcat 7's DefaultServlet held it; Tomcat 9's has none) */
    protected static MessageDigest md5Helper;

    // --------------------------------------------------------- Public Methods
    /**
     * Initialize this servlet.
     */
    @Override
    public void init() throws ServletException {
        // Autowiring must come first, because the document manager it injects is passed to the
        // UserProjectContext built next and is used again for the lock manager below.
        final ServletContext context = getServletContext();
        ControllerUtils.autoWire(this, WebApplicationContextUtils.getWebApplicationContext(context));

        // The context starts with no name and an empty environment table, which the next two lines
        // fill before the proxy reads it.
        cbContext = new UserProjectContext(null, new Hashtable<String, Object>(), documentManager);

        cbContext.addToEnvironment("host", "localhost");
        cbContext.addToEnvironment("context", context.getContextPath());

        // The ProxyDirContext wraps the project context and takes its environment, so the
        // inherited servlet code reads and writes documents through it.
        final ProxyDirContext contextProxy = new ProxyDirContext(cbContext.getEnvironment(), cbContext);
        this.resources = contextProxy;

        // publish the resources in the servlet context
        try {
            // Publishes the proxy under the container's resources attribute; any failure here is
            // ignored, and the servlet still keeps the proxy in its own field.
            getServletContext().setAttribute("org.apache.catalina.resources", this.resources);
        } catch (Throwable ex) {
            // ok
        }

        // call super
        try {
            // The inherited init may throw; the error is logged and startup goes on, and if the
            // digest helper is still unset it is created here so digest work has one.
            super.init();
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
            if (md5Helper == null) {
                try {
                    // If the platform has no MD5 algorithm the servlet is marked unavailable,
                    // which stops initialization.
                    md5Helper = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    throw new UnavailableException("No MD5");
                }
            }
        }

        // Reset the resource to our special context
        this.resources = contextProxy;

        // With listings off, init still finishes, but service() answers every request with 405, so
        // this flag switches WebDAV on or off as a whole.
        if (!this.listings) {
            logger.info("WebDav access disabled. " + "Set listings to true in configuration to enable WebDav");
        }

        // get User-Agent pattern for ISO encoding
        String isoEncodingUserAgent = StringUtils.lowerCase(getServletConfig().getInitParameter("ISOEncodingUserAgent"));
        // A blank or missing ISOEncodingUserAgent leaves the pattern null, so
        // getCharacterEncoding() never assumes Latin-1. The value is lowercased before compiling,
        // and it is matched against the lowercased User-Agent.
        if (StringUtils.isNotBlank(isoEncodingUserAgent))
            try {
                // A pattern that fails to compile is logged and ignored, again leaving the pattern
                // null.
                this.isoEncodingAgentPattern = Pattern.compile(isoEncodingUserAgent);
            } catch (PatternSyntaxException ex) {
                logger.warn("Compiling pattern \"ISOEncodingUserAgent=" + isoEncodingUserAgent + "\" failed", ex);
            }

        // read flag about URL being fully qualified or not
        useAbsoluteHrefUrl = Boolean.parseBoolean(getServletConfig().getInitParameter("useAbsoluteHrefUrl"));

        // replace the active resourceLocks instance
        try {
            // Reads the private resourceLocks field of the parent servlet by reflection, so that
            // all inherited LOCK and UNLOCK handling goes through a CbResourceLocks bound to the
            // artifact manager and the project context.
            final Field resourceLocks = getClass().getSuperclass().getDeclaredField("resourceLocks");
            try {
                resourceLocks.setAccessible(true);
                // From here on, every lock request the parent servlet handles is served by this
                // instance.
                resourceLocks.set(this, new CbResourceLocks(documentManager.getArtifactManager(), cbContext));

                // issue an initial lock request against the new lock manager
                final MockHttpServletRequest request = new MockHttpServletRequest();
                final MockHttpServletResponse response = new MockHttpServletResponse();

                // The mock request carries Depth 0 and a body that asks for an exclusive write
                // lock, the same shape a client LOCK request would have.
                request.addHeader("Depth", "0");
                request.setContentType("text/xml");
                request.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype></D:lockinfo>".getBytes());
                // Sends that lock request through the inherited doLock once, right after the swap,
                // so the new lock manager is exercised before any real request. The mock response
                // is not inspected.
                doLock(request, response);
            } finally {
                // Access to the field is reset in the finally block, so it is restored even when
                // setting the field or the lock request fails.
                resourceLocks.setAccessible(false);
            }
        } catch (Throwable ex) {
            // If the field is missing or the lock request throws, the parent's own lock manager
            // stays in place, and only a warning is logged.
            logger.warn("Could not replace resourceLocks", ex);
        }

        // Builds the href encoder that rewriteUrl() uses. The characters added below pass through
        // unencoded, so a path such as "/Proj/My Doc-1.txt" keeps its slashes, space and hyphen.
        this.hrefEncoder = new URLEncoder();
        hrefEncoder.addSafeCharacter('/');
        hrefEncoder.addSafeCharacter(':');
        hrefEncoder.addSafeCharacter(' ');
        hrefEncoder.addSafeCharacter('-');
        hrefEncoder.addSafeCharacter('_');
        hrefEncoder.addSafeCharacter('.');
        hrefEncoder.addSafeCharacter(',');
        hrefEncoder.addSafeCharacter('*');
    }

    /**
     * Service method for the Servlet contract.
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // When WebDAV is disabled, every method is refused with 405 before any authentication is
        // tried.
        if (!this.listings) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }

        // The raw URI is used only for logging; all access checks and dispatching use the decoded
        // relative path.
        String uri = request.getRequestURI();
        final String rpath = getRelativePath(request);
        final String method = request.getMethod();

        if (logger.isDebugEnabled()) {
            // Both decodings are logged side by side, which shows whether a client sent the path
            // in UTF-8 or in Latin-1.
            final String utf8Decode = URLCoder.decode(uri, "UTF-8");
            final String isoDecode = URLCoder.decode(uri, "ISO8859-1");
            final StringBuilder buf = new StringBuilder(256);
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

        // A capture buffer exists only at debug level; the finally block logs it, and it is filled
        // by the response wrapper set up further down.
        final StringWriter responseDebug = logger.isDebugEnabled() ? new StringWriter() : null;

        try {
            // login() may throw GeneralSecurityException when the license lacks document access,
            // which is handled as a 401 by the catch below.
            UserProjects userProjects = login(request, response);

            // Unauthenticated callers get a challenge. Digest is used only when passwords are
            // recoverable and a digest entry point was injected; otherwise a Basic challenge with
            // a 401 is sent.
            if (userProjects == null || userProjects.getUser() == null) {
                if (Config.isRecoverablePasswords() && digestAuthenticationEntryPoint != null) {
                    digestAuthenticationEntryPoint.commence(request, response, new InsufficientAuthenticationException("Authentication required"));
                    return;
                }
                response.setHeader("WWW-Authenticate", "BASIC realm=\"user\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            // Sets up a per-thread session cache for this user; the finally block resets it to
            // null.
            SessionCache.setInstance(new SessionCache(userProjects.getUser()));

            // Makes the user's project map available under the request attribute "userProjects".
            request.setAttribute("userProjects", userProjects);

            // Binds the request to the current thread so that rewriteUrl() and the project context
            // can see it during the inherited dispatch; the finally block clears it.
            UserProjectContext.setRequest(request);
            // An empty name means the root that lists the projects. A non-empty name is mapped to
            // a project id by the UserProjects map, and checkPermissions() does nothing if that id
            // is null.
            Name path = UserProjectContext.nameParser.parse(rpath);
            if (path.size() > 0)
                checkPermissions(userProjects.getUser(), method, userProjects.getId(path));
            else {
                // At the root only methods outside the list in checkTopLevelActivity() may run,
                // such as OPTIONS, PROPFIND or LOCK; GET, PUT, DELETE and the rest get 403.
                if (!checkTopLevelActivity(method)) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }

            }

            // A COPY or MOVE also changes its destination, so the destination project is checked
            // as if it were a PUT, which needs document_add. A missing Destination header skips
            // this check, and doCopy() and doMove() then answer 400.
            if (METHOD_COPY.equals(method) || METHOD_MOVE.equals(method)) {
                final String destination = getDestinationPath(request);
                if (destination != null) {
                    Name destinationName = UserProjectContext.nameParser.parse(destination);
                    if (destinationName.size() > 0) {
                        checkPermissions(userProjects.getUser(), METHOD_PUT, userProjects.getId(destinationName));
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                // At debug level the response is wrapped, so that text written through getWriter()
                // is also copied into responseDebug for the log.
                response = new HttpServletResponseWrapper(response) {
                    private PrintWriter writer = null;

                    @Override
                    public PrintWriter getWriter() throws IOException {
                        if (writer == null) {
                            // The tee writer is created lazily, once per response, and the same
                            // PrintWriter is returned on every call, so the output is never split
                            // over two writers.
                            writer = new PrintWriter(new TeeWriter(super.getWriter(), responseDebug));
                        }
                        return writer;
                    }
                };
            }

            // get the transaction manager
            PlatformTransactionManager txManager = projectManager.getTransactionSupport().getTransactionManager();

            // start transaction by calling the transaction manager
            TransactionStatus tx = txManager.getTransaction(projectManager.getTransactionSupport());

            // The whole inherited dispatch, including the overridden do* methods, runs inside the
            // transaction opened above. It is committed only when nothing is thrown.
            try {
                super.service(request, response);
            } catch (Throwable ex) {
                // Any failure rolls the transaction back before the exception is passed on through
                // the TransactionSupport helpers, so the commit below is skipped.
                txManager.rollback(tx);
                TransactionSupport.throwIfCheckedException(ex, Exception.class);
                TransactionSupport.reThrow(ex);
            }

            // commit transaction by calling the transaction manager
            txManager.commit(tx);
        } catch (java.lang.IllegalArgumentException e) {
            // An IllegalArgumentException raised anywhere in the block is answered as a denial
            // with 401, not as a server error.
            logger.warn(request.getMethod() + "(" + rpath + ") denied", e);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        } catch (GeneralSecurityException e) {
            // Permission and license failures from checkPermissions() and login() end here as 401.
            logger.warn(request.getMethod() + "(" + rpath + ") denied", e);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        } catch (Exception e) {
            // Any other exception ends as 500. The error is logged with the method and the
            // relative path.
            logger.error(request.getMethod() + "(" + rpath + ") failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            // These three resets run on every exit path, so the request, license activation and
            // session cache of one request never stay on the thread for the next one.
            UserProjectContext.setRequest(null);
            LicenseCodeImpl.activate(null);
            SessionCache.setInstance(null);

            if (logger.isDebugEnabled()) {
                // Logs the captured response text. responseDebug is non-null here only because
                // debug logging was already enabled when it was created.
                logger.debug(request.getMethod() + "(" + rpath + "):" + responseDebug.toString());
            }

            // The buffer is flushed in the finally block, also after sendError or an early return.
            response.flushBuffer();
        }
    }

    /**
     * COPY Method.
     * @param req The Servlet request
     * @param resp The Servlet response
     * @throws ServletException If an error occurs
     * @throws IOException If an IO error occurs
     */
    @Override
    protected void doCopy(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // In read-only mode COPY is refused with 403 before the Destination header is even read.
        if (readOnly) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Both paths are relative to the servlet, because getDestinationPath() removes the scheme,
        // host, port, context and servlet prefixes.
        String path = getRelativePath(req);
        String destinationPath = getDestinationPath(req);
        if (destinationPath != null) {
            try {
                // The copy runs in the project context directly, not through the proxy. Success
                // always answers 201, whether or not the target already existed.
                cbContext.copy(path, destinationPath);
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (NoPermissionException ex) {
                // NoPermissionException is a subclass of NamingException, so it has to be caught
                // first to give 403 instead of 409.
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            } catch (NamingException ex) {
                resp.sendError(HttpServletResponse.SC_CONFLICT);
            } catch (Throwable ex) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            // With no Destination header there is nothing to copy to, so the answer is 400.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * MOVE Method.
     * @param req The Servlet request
     * @param resp The Servlet response
     * @throws ServletException If an error occurs
     * @throws IOException If an IO error occurs
     */
    @Override
    protected void doMove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // In read-only mode MOVE is refused with 403.
        if (readOnly) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // MOVE is carried out as a rename through the proxy context. The errors map to the same
        // codes as in doCopy(): 403 for no permission, 409 for other naming errors, 500 for
        // anything else.
        String path = getRelativePath(req);
        String destinationPath = getDestinationPath(req);
        if (destinationPath != null) {
            try {
                ((ProxyDirContext) resources).rename(path, destinationPath);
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

    /**
     * PROPPATCH Method.
     * @param req The Servlet request
     * @param resp The Servlet response
     * @throws ServletException If an error occurs
     * @throws IOException If an IO error occurs
     */
    @Override
    protected void doProppatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A trailing slash is removed so that the lookup and the property listing use the same
        // name for a folder with or without it.
        String path = getRelativePath(req);

        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        // Collects only the local names of the properties the client asked to set. For a body with
        // D:set/D:prop/D:displayname the list gets "displayname", with the prefix before the first
        // colon dropped.
        Vector<String> properties = new Vector<String>();
        // With no body the list stays empty, and the response lists no requested properties.
        if (req.getContentLength() > 0) {
            try {
                DocumentBuilder documentBuilder = getDocumentBuilder();

                // Parses the body with the builder from getDocumentBuilder(), so external entities
                // and DTDs are not loaded.
                Document document = documentBuilder.parse(new InputSource(req.getInputStream()));

                // Get the root element of the document
                Element rootElement = document.getDocumentElement();

                String propertyName;

                NodeList childList = rootElement.getChildNodes();

                for (int i = 0; i < childList.getLength(); i++) {
                    Node node = childList.item(i);

                    // Matching on the end of the node name accepts any prefix, such as "D:set" or
                    // "set"; other children of the root are skipped.
                    if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().endsWith("set"))) {
                        NodeList propList = node.getChildNodes();

                        for (int j = 0; j < propList.getLength(); j++) {
                            node = propList.item(j);

                            if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().endsWith("prop"))) {
                                NodeList valList = node.getChildNodes();

                                for (int v = 0; v < valList.getLength(); v++) {
                                    node = valList.item(v);

                                    // Every child of the prop element is recorded, whatever its
                                    // node type, with no check that it is an element.
                                    propertyName = node.getNodeName();

                                    // Remove the namespace
                                    if (propertyName.indexOf(':') != -1) {
                                        propertyName = propertyName.substring(propertyName.indexOf(':') + 1);
                                    }
                                    properties.addElement(propertyName);

                                }

                            }

                        }

                    }

                }
            } catch (SAXException e) {
                // Something went wrong - bad request
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                // A body that cannot be parsed or read is answered with 400 before any lookup.
                return;
            } catch (IOException e) {
                // Something went wrong - bad request
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }

        // A path that the proxy cannot resolve is answered with 404, which carries the path as its
        // message.
        try {
            ((ProxyDirContext) resources).lookup(path);
        } catch (NamingException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }

        // 207 Multi-Status
        resp.setStatus(207);

        // The multistatus body is always UTF-8 XML, written through the response writer (captured
        // too when debug logging is on).
        resp.setContentType("text/xml; charset=UTF-8");

        // Create multistatus object
        XMLWriter generatedXML = new XMLWriter(resp.getWriter());
        generatedXML.writeXMLHeader();

        generatedXML.writeElement("D", "DAV:", "multistatus", XMLWriter.OPENING);
        try {
            // Calls the parent's private parseProperties by reflection to write the property
            // response for this path and the collected names.
            Method m = getClass().getSuperclass().getDeclaredMethod("parseProperties", new Class[] { HttpServletRequest.class, XMLWriter.class, String.class,
                    Integer.TYPE, Vector.class });
            m.setAccessible(true);
            // Any reflection or property failure is ignored, which leaves an empty multistatus
            // element with status 207.
            m.invoke(this, new Object[] { req, generatedXML, path, 0, properties });
        } catch (Throwable ex) {
            // ignore
        }
        generatedXML.writeElement("D", "multistatus", XMLWriter.CLOSING);
        generatedXML.sendData();
    }

    /**
     * DELETE Method.
     * @param req The Servlet request
     * @param resp The Servlet response
     * @throws ServletException If an error occurs
     * @throws IOException If an IO error occurs
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // In read-only mode DELETE is refused with 403. Otherwise the path is unbound through the
        // proxy, and success answers 204 with no body.
        if (readOnly) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try {
            ((ProxyDirContext) resources).unbind(getRelativePath(req));

            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (NoPermissionException ex) {
            // As in doCopy(), the narrower NoPermissionException is caught before NamingException,
            // so a denial gives 403 and other naming errors 409.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (NamingException ex) {
            resp.sendError(HttpServletResponse.SC_CONFLICT);
        } catch (Throwable ex) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Return the character encoding for the given request. If the request
     * has no character encoding and the user agent matches the configured
     * ISO encoding pattern, Latin-1 is assumed; otherwise UTF-8 is the default.
     * @param request the request
     * @return the assumed character encoding
     */
    protected String getCharacterEncoding(final HttpServletRequest request) {
        // An encoding declared on the request always wins; the Latin-1 guess is tried only when it
        // is blank and a pattern was configured.
        String encoding = request.getCharacterEncoding();

        if (StringUtils.isBlank(encoding) && isoEncodingAgentPattern != null) {
            final String userAgent = request.getHeader(USER_AGENT);
            // The pattern must match the whole lowercased User-Agent. With a pattern ".*mydav.*",
            // the agent "MyDAV/1.0" becomes "mydav/1.0" and matches.
            if (userAgent != null && isoEncodingAgentPattern.matcher(userAgent.toLowerCase()).matches()) {
                encoding = "ISO-8859-1"; // set default to Latin1
                try {
                    // The guessed encoding is also set on the request, so later reads of the body
                    // and parameters use Latin-1 as well.
                    request.setCharacterEncoding(encoding);
                } catch (UnsupportedEncodingException ex) {
                    // do nothing!
                }
            }
        }

        // Any request without a declared or guessed encoding is decoded as UTF-8.
        return StringUtils.defaultIfEmpty(encoding, "UTF-8");
    }

    /**
     * Gets the relative path.
     * @param request Servlet request
     * @return the relative path
     */
    @Override
    protected String getRelativePath(HttpServletRequest request) {

        // Get the path

        final String contextPath = request.getContextPath();
        final String servletPath = request.getServletPath();

        // The URI is decoded with the encoding chosen above, so a client that sends Latin-1 bytes
        // still gets the right path.
        final String charEncoding = getCharacterEncoding(request);
        String result = URLCoder.smartDecode(request.getRequestURI(), charEncoding);

        // Drops as many leading characters as the context path has, without checking the prefix.
        // Example: "/cb/webdav/Proj/a.txt" with context "/cb" becomes "/webdav/Proj/a.txt".
        if (StringUtils.isNotBlank(contextPath)) {
            result = result.substring(contextPath.length());
        }
        // The servlet path is removed only when it really is a prefix. With servlet "/webdav" the
        // example becomes "/Proj/a.txt".
        if (StringUtils.isNotBlank(servletPath) && result.startsWith(servletPath)) {
            result = result.substring(servletPath.length());
        }

        // A result that is empty or only whitespace becomes "/", so the root of the servlet is
        // never an empty path.
        return StringUtils.defaultIfEmpty(StringUtils.trimToNull(result), "/");
    }

    /**
     * Gets the destination path.
     * @param request Servlet request
     * @return the destination path
     */
    protected String getDestinationPath(HttpServletRequest request) {
        // Returns null when the header is missing; callers treat that as "no destination".
        String result = request.getHeader("Destination");

        if (result != null) {

            final String charEncoding = getCharacterEncoding(request);
            result = URLCoder.smartDecode(result, charEncoding);

            int protocolIndex = result.indexOf("://");
            if (protocolIndex >= 0) {
                // if the Destination URL contains the protocol, we can safely
                // trim everything upto the first "/" character after "://"
                int firstSeparator = result.indexOf("/", protocolIndex + 4);
                if (firstSeparator < 0) {
                    result = "/";
                } else {
                    result = result.substring(firstSeparator);
                }
            } else {
                // Without a scheme, a leading server name is removed first. "host:8080/cb/x"
                // becomes ":8080/cb/x", and the colon branch below then cuts it to "/cb/x".
                String hostName = request.getServerName();
                if ((hostName != null) && (result.startsWith(hostName))) {
                    result = result.substring(hostName.length());
                }
                int portIndex = result.indexOf(":");
                if (portIndex >= 0) {
                    result = result.substring(portIndex);
                }
                if (result.startsWith(":")) {
                    int firstSeparator = result.indexOf("/");
                    if (firstSeparator < 0) {
                        result = "/";
                    } else {
                        result = result.substring(firstSeparator);
                    }
                }
            }

            // Normalize the destination path
            result = RequestUtil.normalize(result);

            // The context prefix, and the servlet prefix when the request has path info, are
            // removed only when present, so the result lines up with getRelativePath(). Example:
            // "/cb/webdav/P/a.txt" becomes "/P/a.txt".
            String contextPath = request.getContextPath();
            if ((contextPath != null) && (result.startsWith(contextPath)))
                result = result.substring(contextPath.length());

            String pathInfo = request.getPathInfo();
            if (pathInfo != null) {
                String servletPath = request.getServletPath();
                if ((servletPath != null) && (result.startsWith(servletPath)))
                    result = result.substring(servletPath.length());
            }

        }

        return result;

    }

    /**
     * Rewrite the URL according to the servlet parameters. This method
     * implements the rewritting of the URLs, as desired by the WebDAV protocol.
     * @param path Path of the resource
     * @return the rewritten string
     */
    @Override
    protected String rewriteUrl(String path) {
        // Builds the href for a resource in a PROPFIND or similar response from the request bound
        // to the thread by service().
        String result = null;

        // the actual request
        final HttpServletRequest request = UserProjectContext.getRequest();

        // Outside a request nothing is bound, and the path is only encoded, without any prefix.
        if (request != null) {
            final String contextPath = request.getContextPath();
            final String servletPath = request.getServletPath();

            // construct full URL using servlet base path
            final StringBuilder buffer = new StringBuilder(100);

            // set the base URL if absolute URLs are used
            if (useAbsoluteHrefUrl)
                buffer.append(ControllerUtils.getRequestBaseUrl(request));

            buffer.append(contextPath);
            buffer.append(servletPath);

            // The prefixes are removed before the resource path is appended, so a path that
            // already holds them does not get them twice.
            if (path.startsWith(contextPath)) {
                path = path.substring(contextPath.length());
            }

            if (StringUtils.isNotBlank(servletPath) && path.startsWith(servletPath)) {
                path = path.substring(servletPath.length());
            }

            // remove folder suffix
            path = StringUtils.stripEnd(path, "/");

            buffer.append(path);
            result = buffer.toString();
        }

        if (result == null) {
            result = path;
        }

        // encode the result
        final String rewrittenUrl = this.hrefEncoder.encode(result, StandardCharsets.UTF_8);

        if (logger.isDebugEnabled()) {
            logger.debug("rewriteUrl result <" + rewrittenUrl + "> input <" + result + ">");
        }

        return rewrittenUrl;
    }

    /**
     * Return JAXP document builder instance.
     */
    @Override
    protected DocumentBuilder getDocumentBuilder() throws ServletException {
        // A new builder is made on each call, not validating but namespace-aware, and it backs
        // every request body parsed here and in doProppatch().
        DocumentBuilder documentBuilder = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = null;
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setNamespaceAware(true);
            // Turns off entity expansion, external general and parameter entities and external DTD
            // loading, so request XML never makes the parser fetch outside content.
            documentBuilderFactory.setExpandEntityReferences(false);
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            return documentBuilder;
        } catch (ParserConfigurationException e) {
            // A factory that cannot take these settings fails the request with a ServletException,
            // not with a builder that ignores them.
            throw new ServletException("getDocumentBuilder() failed", e);
        }
    }

    /**
     * Asks the project manager for the user's projects, passing the permissions document_view and
     * document_add, and builds a name-to-id map in a TreeMap so the names stay sorted. With no
     * projects, an immutable empty map is used.
     */
    protected UserProjects getUserProjects(final UserDto user) {
        Map<String, Integer> projectMap = Collections.emptyMap();
        final List<ProjectDto> projects = projectManager.findByUserAndPermissions(user, ProjectPermission.document_view, ProjectPermission.document_add);
        if (projects != null && projects.size() > 0) {
            projectMap = new TreeMap<String, Integer>();
            for (ProjectDto project : projects) {
                final String projectName = project.getName();
                if (projectName != null) {
                    // Slashes and backslashes in a project name become spaces, so "R&D/QA" appears
                    // as the folder "R&D QA". Two names that become equal keep the id of the one
                    // seen last, and projects with a null name are left out.
                    projectMap.put(projectName.replace('/', ' ').replace('\\', ' '), project.getId());
                }
            }
        }
        // The result also carries the user's license types, which login() later uses as the set of
        // products to activate.
        return new UserProjects(user, userManager.getUserLicenseTypes(user), projectMap);
    }

    /**
     * Works out who is calling and their projects. A user already bound to the request comes
     * first, then a Spring Security authentication, then Basic or cookie credentials. Successful
     * lookups are cached by name and password.
     */
    protected UserProjects getUserFromRequest(final HttpServletRequest request) {
        UserDto user;
        UserProjects userProjects = null;

        String userName = null;
        String userPwd = null;

        Authentication authentication = null;

        // A user already on the request supplies the name, and its getUnused1 value, decrypted
        // with the configured key, is used as the password.
        user = ControllerUtils.getCurrentUser(request);
        if (user != null) {
            userName = user.getName();
            userPwd = user.getUnused1();

            userPwd = crypter.decrypt(userPwd, Config.getCryptographyKey());
        } else {
            String authorizationHeader = request.getHeader("Authorization");
            if (authorizationHeader != null) {
                logger.info("Authorization header received");
            }

            // A Spring Security authentication gives the name and credentials; it is then removed
            // from the security context, so it is read only once on this thread.
            authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null) {

                userName = authentication.getName();
                userPwd = String.valueOf(authentication.getCredentials());
                if (userName != null) {
                    logger.info("User <" + userName + "> is authenticated: " + authentication.isAuthenticated() + ", details: "
                            + authentication.getDetails());
                }
                SecurityContextHolder.getContext().setAuthentication(null);
            } else {
                // Otherwise the security filter reads Basic or cookie credentials. A null name at
                // index 0 ends the call with null, which service() answers with an authentication
                // challenge.
                final String[] credentials = SecurityFilter.performBasicOrCookieAuthentication(request);
                userName = credentials[0];
                userPwd = credentials[1];
                if (userName != null) {
                    logger.info("User <" + userName + "> is authenticated via cookie or basic authentication, IP: " + request.getRemoteAddr());
                }
            }

            if (userName == null) {
                logger.info("Authentication was not successful");
                return null;
            }
        }

        // The cache key joins name and password with a hyphen. A different password for the same
        // name misses the cache and is authenticated again below.
        final String authKey = userName + "-" + userPwd;
        userProjects = authorizedUserProjects.get(authKey);
        if (userProjects != null) {
            // A request to a URI ending in "/webfolder", with or without a trailing slash,
            // rebuilds the cached project list, so projects the user gained or lost since the last
            // load appear.
            final boolean reload = StringUtils.trim(StringUtils.removeEnd(request.getRequestURI(), "/")).endsWith("/webfolder");
            if (reload) {
                userProjects = getUserProjects(userProjects.getUser());
                authorizedUserProjects.put(authKey, userProjects);
            }

            // On a cache hit with no user bound to the request, the user is looked up by name and
            // bound, so later code in this request sees the current user.
            if (user == null) {
                user = userManager.findByName(null, userName);
                if (user != null) {
                    ControllerUtils.setCurrentUser(request, user);
                }
            }

            return userProjects;
        }

        if (user == null) {
            // A Spring authentication that is already marked as authenticated only needs the user
            // looked up by name. Otherwise the realm checks the password, and a LoginException
            // means the user is not authenticated.
            if (authentication != null && authentication.isAuthenticated()) {
                user = userManager.findByName(null, userName);
            } else if (realm != null) {
                try {
                    user = realm.authenticate(userName, userPwd, false);
                } catch (LoginException ex) {
                    user = null;
                }
            }

            // Only when a user was found is it bound to the request, which the next request can
            // then read at the start of this method.
            if (user != null) {
                ControllerUtils.setCurrentUser(request, user);
            }

        }

        if (user != null) {
            // set password for login on a copy of the user
            user = (UserDto) user.clone();
            user.setPassword(userPwd);

            userProjects = getUserProjects(user);
            // Only successful logins are cached. On failure null is returned and nothing is
            // stored, so a bad password is checked again on every request.
            authorizedUserProjects.put(authKey, userProjects);
        }

        return userProjects;
    }

    /**
     * Login the user, activate product and return the set of accessible projects.
     * @param request the request
     * @param resp the response
     * @return the user's accessible projects, or null if not authenticated
     * @throws GeneralSecurityException if the license doesn't include WebDAV document access
     * @throws IOException
     */
    protected UserProjects login(final HttpServletRequest request, final HttpServletResponse resp) throws GeneralSecurityException, IOException {
        // Resolves the caller through getUserFromRequest(); a null result or a null user ends with
        // null after the cookie step.
        final UserProjects userProjects = getUserFromRequest(request);
        final UserDto user = userProjects != null ? userProjects.getUser() : null;

        // set the login cookie
        CookieUtils.loginUser(request, resp, user);

        if (user == null) {
            return null;
        }

        // Activates the license products named by the user's license types for this thread;
        // service() clears the activation in its finally block.
        final Set<String> products = userProjects.getLicenses().keySet();
        LicenseCodeImpl.activate(products);
        // Without the "documents" feature, activation is undone at once and the exception is
        // thrown, which service() answers with 401.
        if (!licenseCode.isEnabled("documents")) {
            LicenseCodeImpl.activate(null);
            final String message = products + " license doesn't include WebDAV document access";
            logger.debug(message);
            throw new GeneralSecurityException(message);
        }

        return userProjects;
    }

    /**
     * Check if access to a project is allowed.
     * @param user current user
     * @param method HTTP method
     * @param projectId project
     * @throws GeneralSecurityException
     */
    protected void checkPermissions(final UserDto user, final String method, final Integer projectId) throws GeneralSecurityException {

        // A null project id, as for a path outside the mapped projects, passes without any check.
        if (projectId != null) {
            // Permissions are read through the per-user entity cache. document_view is needed for
            // any method, and document_add in addition for MKCOL, PUT, DELETE and MOVE.
            final EntityCache cache = EntityCache.getInstance(user);
            final ProjectDto project = cache.getProject(projectId);
            if (!cache.hasPermission(project, ProjectPermission.document_view)) {
                // A missing view permission is reported first; for writing methods the add
                // permission is then checked, and either failure throws GeneralSecurityException,
                // which service() maps to 401.
                throw new GeneralSecurityException(user + " has no browse permission in project: " + projectId);
            } else if ((method.equals(METHOD_MKCOL) || method.equals(METHOD_PUT) || method.equals(METHOD_DELETE) || method.equals(METHOD_MOVE))
                    && !cache.hasPermission(project, ProjectPermission.document_add)) {
                throw new GeneralSecurityException(user + " has no create permission in project: " + projectId);
            }

        }
    }

    /**
     * Returns false for the methods that would create, change, fetch or remove something directly
     * under the project list. Every other method, including unknown ones, returns true.
     */
    private boolean checkTopLevelActivity(final String method) {
        if (METHOD_MKCOL.equals(method) || METHOD_COPY.equals(method) || METHOD_MOVE.equals(method) || METHOD_DELETE.equals(method)
                || METHOD_GET.equals(method) || METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
            return false;
        }
        return true;
    }

    /**
     * Setters used by autowiring in init(); each one must have run before its field is used, as
     * documentManager in init() and the others in the first request.
     */
    public void setDocumentManager(final DocumentManager documentManager) {
        this.documentManager = documentManager;
    }

    public void setLicenseCode(final LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }

    public void setProjectManager(final ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setUserManager(final UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * When this entry point is left null, service() always falls back to a Basic challenge.
     */
    public void setDigestAuthenticationEntryPoint(final DigestAuthenticationEntryPoint digestAuthenticationEntryPoint) {
        this.digestAuthenticationEntryPoint = digestAuthenticationEntryPoint;
    }

    public void setCrypter(Crypter crypter) {
        this.crypter = crypter;
    }

}
