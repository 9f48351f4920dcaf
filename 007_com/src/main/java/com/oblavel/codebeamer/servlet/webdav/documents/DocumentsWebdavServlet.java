/*
 * Serves WebDAV access to project documents, where the first path segment names a project the
 * caller may use. doService answers OPTIONS at once; for other methods it authenticates the caller
 * from the Spring security context, checks the "documents" license, stores the caller's project
 * map on the request and checks project permissions, including the destination project for COPY
 * and MOVE, before passing the request to the base servlet's dispatch. The COPY, MOVE, DELETE and
 * PROPPATCH handlers work through the document resource root and turn its exceptions into HTTP
 * status codes. Two Guava caches hold each user's project map for two minutes after loading and
 * their license types for ten minutes after last access.
 */
package com.oblavel.codebeamer.servlet.webdav.documents;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebdavServlet;
import com.oblavel.codebeamer.servlet.webdav.base.locking.AbstractCBResourceLocks;
import com.oblavel.codebeamer.utils.URLCoder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.util.XMLWriter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.http.RequestUtil;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** implementation of the DocumentsWebdavServlet.
 * Based on: {@link org.apache.catalina.servlets.WebdavServlet}.
 */
public class DocumentsWebdavServlet extends AbstractCBWebdavServlet<DocumentManagementWebResourceRoot> {
    protected static final Logger logger = Logger.getLogger(DocumentsWebdavServlet.class);

    /**
     * Injected through setLicenseCode; checkLicense dereferences it on every non-OPTIONS request,
     * so it must be set before the servlet serves one.
     */
    private LicenseCode licenseCode;

    /**
     * Return the document management resource root of this servlet.
     */
    private DocumentManagementWebResourceRoot getRoot() {
        return getWebResourceRoot();
    }

    /**
     * Supplies the document-management root as this servlet's resource root, which getRoot reads
     * back for every file operation.
     */
    @Override
    protected DocumentManagementWebResourceRoot createWebResourceRoot(WebApplicationContext appCtx) throws Exception {
        return new DocumentManagementWebResourceRoot(appCtx);
    }

    /**
     * Builds the lock manager over the same root that getRoot returns, so lock bookkeeping and
     * document operations work on one root.
     */
    @Override
    protected AbstractCBResourceLocks createCBResourceLocks() {
        return new DocumentManagementResourceLocks<DocumentManagementWebResourceRoot>(applicationContext, getRoot());
    }


    @Override
    public void doService(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String method = request.getMethod();

        // OPTIONS is answered before authentication, so it needs no credentials, no license and no
        // project permission.
        if (method.equals("OPTIONS")) {
            super.doOptions(request, response);
            return;
        }

        UserProjects userProjects = authenticateUser(request, response);
        // A null result means the digest entry point has already written the authentication
        // challenge to the response.
        if (userProjects == null) {
            return; // error was set and handled above
        }
        // A missing license throws GeneralSecurityException out of doService, so no WebDAV handler
        // runs.
        checkLicense(userProjects.getUser());

        // This must run before parsePath below, because ParsedPath.getProjectId resolves project
        // names through UserProjects.get, which looks up the instance stored on the current
        // request.
        userProjects.remember(request); // cache for further use
        String rpath = getRelativePath(request);
        // Example: "/Alpha/specs/a.doc" gives project "Alpha" and parts [specs, a.doc], so
        // getPathAndName is "specs/a.doc" and the project branch runs; "/" and "/Alpha" both leave
        // parts empty and fall to the top-level check.
        ParsedPath pp = DocumentManagementWebResourceRoot.parsePath(rpath);
        if (pp.getPathAndName().length() > 0) { // something is specified, must be project
            Integer projectId = pp.getProjectId();
            // The id is null when the first segment is not a key in the caller's project map, for
            // example an unknown project name, and the request is refused with 403.
            if (projectId == null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            // Browse permission is required for every method here; MKCOL and PUT also need create
            // permission.
            checkPermissions(userProjects.getUser(), method, projectId);
            // The destination project must also be in the caller's map and grant create
            // permission; a missing Destination header skips this check, and doCopy or doMove then
            // answer 400.
            if (method.equals("COPY") || method.equals("MOVE")) {
                String destinationPath = getDestinationPath(request);
                if (destinationPath != null) {
                    Integer destinationProjectId = DocumentManagementWebResourceRoot.parsePath(destinationPath).getProjectId();
                    if (destinationProjectId == null) {
                        response.sendError(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    checkDestinationPermissions(userProjects.getUser(), destinationProjectId);
                }
            }
        } else if (!isMethodAllowedOnTopLevel(method)) {
            logger.warn("Method not allowed on top level:" + method + ": path:" + rpath + " pp: " + pp);
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Hands over to the base servlet, which dispatches to the handlers overridden below.
        super.doService(request, response);
    }

    /**
     * DigestAuthentication
     *
     * @param request  The servlet request we are processing
     * @param response The servlet request we are creating
     * @return UserProjects if authenticated, otherwise redirects and returns null
     */
    private UserProjects authenticateUser(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        UserProjects userProjects = getUserInfoFromRequest(request);
        // A result without a user is treated like no result, so both lead to the digest challenge.
        if (userProjects == null || userProjects.getUser() == null) {
            // let authentication handle the problem:
            digestAuthenticationEntryPoint.commence(request, response, new InsufficientAuthenticationException("Authentication required"));
            return null;
        }
        return userProjects;
    }

    private void checkLicense(UserDto user) throws GeneralSecurityException {
        // The license is checked as one feature flag, not per user; the user's own license types
        // only feed the log and exception message.
        if (!licenseCode.isEnabled("documents")) {
            // try to activate, if changed
            LicenseCodeImpl.activate(null);

            String message = "User '" + user + "' licenses '" + userLicenseTypesCache.getUnchecked(user)
                 + "' don't include WebDAV document access";
            logger.info(message);
            // The exception is thrown whether or not the activation call above changes anything,
            // so the current request always fails here.
            throw new GeneralSecurityException(message);
        }
    }

    /**
     * DigestAuthentication: the user is taken from the Spring security context
     */
    protected UserProjects getUserInfoFromRequest(HttpServletRequest request) {
        // The header is only logged; the user is resolved from the Spring security context below,
        // never by parsing this header.
        String authorizationHeader = request.getHeader("Authorization");
        if (authorizationHeader != null && logger.isDebugEnabled()) {
            logger.debug("Authorization header present");
        }

        UserProjects projects = null;
        logger.info("Authenticate user from remote address: " + request.getRemoteAddr());

        // determine if we can retrieve the user directly from the request
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Without an authentication object the method returns null and the caller gets the digest
        // challenge.
        if (authentication != null) {
            String userName = authentication.getName();
            String userPwd = String.valueOf(authentication.getCredentials());
            logger.info("User <" + userName + "> is authenticated: " + authentication.isAuthenticated() + ", details: "
                    + authentication.getDetails() + " remote address: " + request.getRemoteAddr());

            UserDto user = null;
            // An already-authenticated token is resolved by name only; otherwise the realm checks
            // the name and credentials, and with no realm configured the user stays null.
            if (authentication.isAuthenticated()) {
                user = userManager.findByName(null, userName);
                logger.info("User <" + userName + "> is already authenticated!");
            } else if (realm != null) {
                try {
                    // access via password
                    user = realm.authenticate(userName, userPwd, false);
                } catch (LoginException ex) {
                    user = null;
                    logger.warn("Error during authenticate userUser <" + userName + "> ", ex);
                }
            }

            if (user != null) {
                // work on a copy of the user and keep the password with it
                user = (UserDto) user.clone();
                user.setPassword(userPwd);
                // The cache is keyed by the cloned user, so reuse across requests depends on
                // UserDto equality; an entry is reloaded two minutes after it was written, so
                // project membership changes show up within that time.
                projects = userProjectsCache.getUnchecked(user);
            } else {
                logger.warn("User <" + userName + "> cannot be authenticated! Password length: " + StringUtils
                    .length(userPwd));
            }
        }
        return projects;
    } // getUserInfoFromRequest

    /**
     * A way to copy things...
     *
     * @param req  - request
     * @param resp - response
     * @throws IOException - in case of read/write i/o error
     */
    protected void doCopy(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // readOnly is the base servlet's configuration flag; when set, COPY is refused before any
        // path is parsed.
        if (readOnly) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String path = getRelativePath(req);
        // Already stripped of scheme, host, context path and servlet path, so it has the same form
        // as the source path.
        String destinationPath = getDestinationPath(req);

        if (destinationPath != null) {
            try {
                getRoot().copy(path, destinationPath);
                // 201 is sent after every copy call that returns; any Throwable from the root,
                // including errors, is mapped by handleExceptionAsResponseError.
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (Throwable ex) {
                handleExceptionAsResponseError(resp, ex);
            }
        } else {
            // no destination header - bad request
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    } // doCopy


    /**
     * A way to rename things...
     *
     * @param req  - request
     * @param resp - response
     * @throws IOException - in case of read/write i/o error
     */
    protected void doMove(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (readOnly) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String path = getRelativePath(req);
        String destinationPath = getDestinationPath(req);

        if (destinationPath != null) {
            try {
                // MOVE is carried out as a rename on the root; only Exception is caught here, so
                // Errors propagate, unlike in doCopy and doDelete.
                getRoot().rename(path, destinationPath);
                resp.setStatus(HttpServletResponse.SC_CREATED);
            } catch (Exception ex) {
                handleExceptionAsResponseError(resp, ex);
            }
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    } // doMove



    /**
     * Process PROPPATCH Webdav request.
     *
     * @param req  Servlet request
     * @param resp Servlet response
     */
    protected void doProppatch(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {

        String path = getRelativePath(req);
        // A trailing slash is dropped so a folder path such as "Alpha/docs/" is looked up as
        // "Alpha/docs".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        final Vector<String> properties = new Vector<String>();
        // The body is parsed only when Content-Length is positive; with no length header
        // getContentLength returns -1 and the property list stays empty.
        if (req.getContentLength() > 0) {
            try {
                DocumentBuilder documentBuilder = getDocumentBuilder();
                Document document = documentBuilder.parse(new InputSource(req.getInputStream()));
                // Get the root element of the document
                Element rootElement = document.getDocumentElement();
                NodeList childList = rootElement.getChildNodes();

                for (int i = 0; i < childList.getLength(); i++) {
                    Node node = childList.item(i);

                    // Names are matched by suffix because the namespace-aware parser keeps the
                    // prefix, so both "D:set" and "set" match, while remove blocks are skipped.
                    if (node.getNodeType() == Node.ELEMENT_NODE
                        && node.getNodeName().endsWith("set")
                    ) {
                        NodeList propList = node.getChildNodes();
                        for (int j = 0; j < propList.getLength(); j++) {
                            node = propList.item(j);

                            if (node.getNodeType() == Node.ELEMENT_NODE
                                && node.getNodeName().endsWith("prop")
                            ) {
                                NodeList valList = node.getChildNodes();
                                for (int v = 0; v < valList.getLength(); v++) {
                                    node = valList.item(v);
                                    String propertyName = node.getNodeName();
                                    // Example: "D:displayname" becomes "displayname", the bare
                                    // name that the base property writer compares against.
                                    if (propertyName.indexOf(':') != -1) {
                                        propertyName = propertyName.substring(propertyName.indexOf(':') + 1);
                                    }
                                    properties.addElement(propertyName);
                                }
                            }
                        }
                    }
                }
            } catch (final SAXException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            } catch (final IOException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }


        // Any failure of the lookup, not only a missing resource, is answered with 404 carrying
        // the path as the message.
        try {
            // check whether the resource is available
            getRoot().find(path, true /* acceptFolder */);

        } catch (Exception e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
            return;
        }

        // A final copy is needed because path was reassigned above and the anonymous class can
        // only capture effectively final variables.
        final String pathToSend = path;
        // return properties
        sendMultiStatus(resp, new Function<XMLWriter, Void>() {
            @Override
            public Void apply(XMLWriter generatedXML) {
                // The names collected above are written back for this resource through the base
                // servlet's property writer, with type 0.
                callParseProperties(req, generatedXML, pathToSend, 0, properties);
                return null;
            }
        });
    } // doProppatch



    /**
     * Type value 0, the one doProppatch passes to callParseProperties to request the listed
     * properties.
     */
    private static final int FIND_BY_PROPERTY = 0;

    private void callParseProperties(final HttpServletRequest req, final XMLWriter generatedXML, final String path,
        final int type, final Vector<String> properties) {
        // If the method cannot be found, made accessible or invoked, a warning is logged and the
        // multistatus element is closed with whatever had been written.
        try {
            // WebdavServlet.parseProperties() is private, so it is called via reflection
            Method writeProperties = WebdavServlet.class.getDeclaredMethod("parseProperties", HttpServletRequest.class, XMLWriter.class, String.class, int.class, Vector.class);
            writeProperties.setAccessible(true);
            writeProperties.invoke(this, req, generatedXML, path, type, properties);
        } catch (Throwable ex) {
            logger.warn("Ignored exception:", ex);
        }
    }

    protected static void sendMultiStatus(final HttpServletResponse resp,
        final Function<XMLWriter, Void> fillMultiStatus) throws IOException {
        // Status and content type are set before getWriter, because the charset given after the
        // writer is obtained would not take effect.
        resp.setStatus(207); // Multi-Status
        resp.setContentType("text/xml; charset=UTF-8");

        final XMLWriter generatedXML = new XMLWriter(resp.getWriter());
        generatedXML.writeXMLHeader();
        // The callback writes its response elements between this opening tag in the DAV: namespace
        // and the closing tag below; sendData then writes the whole buffer.
        generatedXML.writeElement("D", "DAV:", "multistatus", XMLWriter.OPENING);

        fillMultiStatus.apply(generatedXML);

        generatedXML.writeElement("D", "multistatus", XMLWriter.CLOSING);

        generatedXML.sendData();
    }

    /**
     * A way to delete things...
     *
     * @param req  - request
     * @param resp - response
     * @throws ServletException - in case of servlet errors
     * @throws IOException      - in case of read/write io errors
     */
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (readOnly) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        try {
            // 204 No Content signals a successful delete; root failures are mapped to 403, 409 or
            // 500.
            getRoot().delete(getRelativePath(req));
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } catch (Throwable th) {
            handleExceptionAsResponseError(resp, th);
        }
    }

    private void handleExceptionAsResponseError(HttpServletResponse resp, Throwable ex) throws IOException {
        int err = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        // NoPermissionException is a subclass of NamingException, so it must be tested first or
        // permission failures would become 409.
        if (ex instanceof NoPermissionException) {
            err = HttpServletResponse.SC_FORBIDDEN;
        } else if (ex instanceof NamingException) {
            err = HttpServletResponse.SC_CONFLICT;
        }

        // The exception is logged before sendError so the cause survives the generic error page.
        logger.info("Sending error code " + err + " for exception ", ex);
        resp.sendError(err);


    }

    /**
     * Get the destination path from this request.
     *
     * @param request The servlet request we are processing
     */
    protected String getDestinationPath(HttpServletRequest request) {
        String destinationPath = request.getHeader("Destination");

        if (destinationPath != null) {
            String charEncoding = getCharacterEncoding(request);
            destinationPath = URLCoder.smartDecode(destinationPath, charEncoding);

            int protocolIndex = destinationPath.indexOf("://");
            if (protocolIndex >= 0) {
                // if the Destination URL contains the protocol, we can safely
                // trim everything upto the first "/" character after "://"
                int firstSeparator = destinationPath.indexOf("/", protocolIndex + 4);
                if (firstSeparator < 0)
                    destinationPath = "/";
                else
                    destinationPath = destinationPath.substring(firstSeparator);
            } else {
                // Without a scheme, "host:8080/ctx/a" loses the host to give ":8080/ctx/a", and
                // the port is cut up to the first slash, leaving "/ctx/a".
                String hostName = request.getServerName();
                if ((hostName != null) && (destinationPath.startsWith(hostName)))
                    destinationPath = destinationPath.substring(hostName.length());

                int portIndex = destinationPath.indexOf(":");
                if (portIndex >= 0)
                    destinationPath = destinationPath.substring(portIndex);

                if (destinationPath.startsWith(":")) {
                    int firstSeparator = destinationPath.indexOf("/");
                    if (firstSeparator < 0)
                        destinationPath = "/";
                    else
                        destinationPath = destinationPath.substring(firstSeparator);
                }
            }

            // Normalize the path by removing the servlet path and
            // path information
            destinationPath = RequestUtil.normalize(destinationPath);

            String contextPath = request.getContextPath();
            if (contextPath != null && destinationPath.startsWith(contextPath)) {
                destinationPath = destinationPath.substring(contextPath.length());
            }

            // The servlet path is removed only when path info exists, that is for prefix mappings;
            // for exact or extension mappings it stays in the result.
            String pathInfo = request.getPathInfo();
            if (pathInfo != null) {
                String servletPath = request.getServletPath();
                if (servletPath != null && destinationPath.startsWith(servletPath)) {
                    destinationPath = destinationPath.substring(servletPath.length());
                }
            }
        }

        return destinationPath;
    }


    /**
     * Return JAXP document builder instance.
     */
    protected DocumentBuilder getDocumentBuilder() {
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory documentBuilderFactory = null;
        try {
            // A new factory and builder are made for every call, so no parser state is shared
            // between requests.
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setValidating(false);

            // Namespace awareness keeps prefixes in getNodeName, which is why doProppatch matches
            // names by suffix and strips prefixes.
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setExpandEntityReferences(false);
            // do not resolve external entities
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // An unsupported feature also raises ParserConfigurationException, so a parser lacking
            // these settings fails here instead of parsing.
            throw new CodebeamerRuntimeException("getDocumentBuilder() failed", e);
        }
        return documentBuilder;
    } // getDocumentBuilder


    /**
     * getUnchecked wraps a loader exception in Guava's UncheckedExecutionException, which then
     * propagates out of getUserInfoFromRequest.
     */
    private LoadingCache<UserDto, UserProjects> userProjectsCache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build(new CacheLoader<UserDto, UserProjects>() {
        @Override
        public UserProjects load(UserDto user) throws Exception {
            return getUserProjects(user);
        }
    });

    /**
     * Caches the license types of the users.
     */
    private LoadingCache<UserDto, Map<String, UserLicenseType>> userLicenseTypesCache = CacheBuilder.newBuilder().expireAfterAccess(10, TimeUnit.MINUTES).build(new CacheLoader<UserDto, Map<String, UserLicenseType>>() {
        @Override
        public Map<String, UserLicenseType> load(UserDto user) throws Exception {
            return userManager.getUserLicenseTypes(user);
        }
    });

    private final UserProjects getUserProjects(UserDto user) {
        Map<String, Integer> projectMap = findUserProjects(user);

        return new UserProjects(user, projectMap);
    }

    private Map<String, Integer> findUserProjects(UserDto user) {
        Map<String, Integer> projectMap = Collections.emptyMap();
        // Only projects returned for the document view and add permissions appear in the map, so
        // every other project name resolves to no id.
        List<ProjectDto> projects = projectManager.findByUserAndPermissions(user, ProjectPermission.document_view, ProjectPermission.document_add);
        if (projects != null && projects.size() > 0) {
            projectMap = new TreeMap<String, Integer>();
            for (ProjectDto project : projects) {
                String projectName = project.getName();
                if (projectName != null) {
                    // Slashes and backslashes become spaces so each project is one path segment,
                    // e.g. "A/B" is listed as "A B"; names colliding after this, such as "A/B" and
                    // "A\B", keep the id of the later project in the list.
                    projectMap.put(projectName.replace('/', ' ').replace('\\', ' '), project.getId());
                }
            }
        }
        return projectMap;
    }


    protected void checkPermissions(UserDto user, String method, Integer projectId) throws GeneralSecurityException {
        // A null project id skips every check, so callers must resolve the id first.
        if (projectId != null) {
            EntityCache cache = EntityCache.getInstance(user);
            ProjectDto project = cache.getProject(projectId);
            if (!cache.hasPermission(project, ProjectPermission.document_view)) {
                throw new GeneralSecurityException(user + " has no browse permission in project: " + projectId);
            }

            // DELETE, COPY and MOVE need only browse permission on the source project here; the
            // destination is checked separately.
            if (      // MKCOL creates a folder
                (method.equals("MKCOL") )
                || // PUT uploads a file
                (method.equals("PUT"))
            ) {
                if (!cache.hasPermission(project, ProjectPermission.document_add)) {
                    throw new GeneralSecurityException(user + " has no create permission in project: " + projectId);
                }
            }
        }
    }

    private void checkDestinationPermissions(UserDto user, Integer projectId) throws GeneralSecurityException {
        // Only create permission is checked for the destination project, not browse permission.
        EntityCache cache = EntityCache.getInstance(user);
        ProjectDto project = cache.getProject(projectId);
        if (!cache.hasPermission(project, ProjectPermission.document_add)) {
            throw new GeneralSecurityException(user + " has no create permission in project: " + projectId);
        }
    }

    /**
     * Write methods refused at the root and on bare project folders, where no document path is
     * given.
     */
    private static final List<String> methodsNotAllowedOnTopLevel = Arrays.asList(
        "MKCOL", // cannot add top level folder
        "COPY", "MOVE", "DELETE", // cannot operate
        "POST", "PUT" // cannot create file
    );

    private boolean isMethodAllowedOnTopLevel(String method) {
        if (methodsNotAllowedOnTopLevel.contains(method)) {
            return false;
        }
        return true;
    }


    public void setLicenseCode(LicenseCode licenseCode) {
        this.licenseCode = licenseCode;
    }
}
