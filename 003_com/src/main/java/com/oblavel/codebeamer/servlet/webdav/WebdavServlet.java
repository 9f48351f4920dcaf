/*
 * Serves WebDAV access to project documents by extending Tomcat's WebdavServlet and running
 * authentication, license and permission checks before the superclass handles each request.
 * service logs the user in from the Authorization header or from cookies, with results cached in
 * authorizedUsersTable, and makes sure a per-user JNDI directory context with a project-name
 * mapping exists. It then parses the relative path and applies top-level and per-project checks.
 * The first path component names a project, the last names a document, and the components between
 * them form the scope. fillProjectList rebuilds the shared CbProjectMapping while holding that
 * mapping's lock, and getProjectId takes the same lock to read it.
 */
package com.oblavel.codebeamer.servlet.webdav;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.realm.RealmBase;
import com.oblavel.codebeamer.servlet.CBFilter;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.CbJndiManager;
import com.oblavel.codebeamer.servlet.webdav.cbprovider.CbProjectMapping;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CookieUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.catalina.util.RequestUtil;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class WebdavServlet extends org.apache.catalina.servlets.WebdavServlet {

	private static final Logger log = Logger.getLogger(WebdavServlet.class);

	/**
	 * Set once in init from the "log_xml_response" init parameter; when true, service wraps every
	 * response in a DebugResponseWrapper.
	 */
	private boolean logXML;

	private ArtifactManager artifactManager;
	private LicenseCode licenseCode;
	private GroupRolePermissionDao groupRolePermissionDao;
	private ProjectDao projectDao;
	private DocumentManager documentManager;
	private UserDao userDao;
	private CBPaths cbPaths;
	
	
	/**
	 * Maps a raw Authorization value, or a value rebuilt from cookie credentials, to the user it
	 * authenticated, with the password set on that user. Holding at most 200 entries and evicting
	 * the least recently used, it spares the realm a call on repeated requests; the synchronized
	 * wrapper is needed because concurrent requests share it.
	 */
	private Map<String, UserDto> authorizedUsersTable = Collections.synchronizedMap(new LRUMap(200));

	protected static final String AUTHORIZATION_HEADER = "Authorization";
	protected static final String METHOD_MKCOL = "MKCOL";
	protected static final String METHOD_COPY = "COPY";
	protected static final String METHOD_MOVE = "MOVE";
	protected static final String METHOD_DELETE = "DELETE";
	protected static final String METHOD_GET = "GET";
	protected static final String METHOD_POST = "POST";
	protected static final String METHOD_PUT = "PUT";
	private static final String BASIC = "Basic ";

	
    @Override
	public void init() {
        super.init();
        // Collaborators must be in place before any request, because login, permission checks and
        // project listing all read the injected fields.
        autoWire();
		String logXmlConf = getServletConfig().getInitParameter("log_xml_response");
		logXML = "true".equalsIgnoreCase(logXmlConf);
		// listings comes from the superclass configuration; when false, service answers every
		// request with 405 instead of serving WebDAV.
		if (!this.listings) {
			log.info("WebDav access disabled. Set listings to true in configuration to enable WebDav");
		}
	}

		
	/**
	 * Passes this servlet and the Spring application context found in the servlet context to
	 * ControllerUtils.autoWire. If ArtifactManager.ViewAdd is still null afterwards, it calls
	 * artifactManager.init, because the permission queries in fillProjectList and checkPermissions
	 * pass ViewAdd.
	 */
	protected void autoWire() {
		ServletContext context = getServletContext();
		WebApplicationContext applicationContext = WebApplicationContextUtils.getWebApplicationContext(context);

		ControllerUtils.autoWire(this, applicationContext);

		if (ArtifactManager.ViewAdd==null) {
			artifactManager.init();
		}
	}
	
    @Override
    protected InputSource getInputSource(InputStream inputStream) {
    	// At debug level the whole request body is copied into memory and logged. The stream is
    	// then replaced by a buffer over those bytes so the XML parser still reads the full body.
    	if (log.isDebugEnabled()) {
    		ByteArrayOutputStream request = new ByteArrayOutputStream();
			try {
				Common.copyStream(inputStream, request);
				log.info(request);
				inputStream=new ByteArrayInputStream(request.toByteArray());
			} catch (IOException ex) {
				log.error(ex.toString(), ex);
			}
    	}
    		
        InputSource inputSource = new InputSource(inputStream);
        return inputSource;
    }

	@Override
	protected DocumentBuilder getDocumentBuilder() throws ServletException {
        DocumentBuilder documentBuilder = null;
        DocumentBuilderFactory documentBuilderFactory = null;
        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Non-validating with entity references left unexpanded; together with the resolver
            // below, a DOCTYPE in a request body cannot pull in outside content.
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // never resolve external entities of request bodies
            documentBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to an empty document.
                    return new InputSource(new StringReader(""));
                }
            });
            return documentBuilder;
        } catch(ParserConfigurationException pce) {
            // The message is looked up through the superclass string manager under its own key.
            throw new ServletException(sm.getString("webdavservlet.jaxpfailed"));
        }	
	}

	protected String[] decodeCredentials(String encodedCredentials) {
		String passencode = encodedCredentials.substring(
				BASIC.length()); // Strip off "Basic " from net string
		String decodeCred=EnDecrypt.decrypt(passencode);
		
		int pos = decodeCred.indexOf(':');
		String userName;
		String userPassword;
		if (pos == -1) {
			userName = decodeCred;
			userPassword = "";
		} else {
			userName = decodeCred.substring(0, pos);
			userPassword = decodeCred.substring(pos + 1);
		}
		pos = userName.indexOf('\\');
		if (pos != -1) {
			userName = userName.substring(pos + 1).trim();
		}
		if (log.isTraceEnabled()) {
			log.trace("user: <" + userName + ">");
		}
		return new String[] { userName, userPassword };
	}
	
	/**
	 * Builds the same shape that decodeCredentials takes apart; getUserFromRequest uses it to make
	 * a cache key from cookie credentials.
	 */
	protected String encodeCredentials(String userName,String pwd) {
		return BASIC+EnDecrypt.encrypt(userName+':'+pwd);
	}

	/**
	 * Builds or fetches the user's top directory context, then fills its project mapping so that
	 * later path lookups can resolve project names.
	 */
	protected void createNewUserData(Integer userId,HttpServletRequest request) {
		DirContext topDirectoryContext = CbJndiManager.getTopDirectoryContext(userId,request);
		CbProjectMapping projectMapping = CbJndiManager.getProjectMapping(topDirectoryContext);
		fillProjectList(userId, projectMapping);
	}

	/**
	 * Returns the user id on success. If the user already has a directory context, it returns at
	 * once. Otherwise this is a first login, allowed only at the URI ending in "/webfolder", after
	 * a trailing slash is removed, and only if the user's license has "documents" enabled; it then
	 * builds the user's context and project list.
	 */
	protected Integer login(HttpServletRequest request,HttpServletResponse response) throws GeneralSecurityException {
		try {
			UserDto user = getUserFromRequest(request);

			// Runs before the null check, so a failed authentication stores null credentials in
			// the cookie.
			CookieUtils.setUserPassword(request, response, user==null?null:user.getName(), user==null?null:user.getPassword());
			
			if (user==null) {
				throw new GeneralSecurityException("Authorization is empty");
			}
	
			
			Integer userId = user.getId();
			
			if (CbJndiManager.existsContext(userId)) {
				return userId;
			}
			
			String uri=StringUtils.trim(StringUtils.removeEnd(request.getRequestURI(), "/"));
			if (!uri.endsWith("/webfolder")) {
				// Not a GeneralSecurityException, so the catch below does not add
				// WWW-Authenticate; service still maps this to 401.
				throw new IllegalArgumentException("WebDAV logins are allowed only in the root dir (WebDAV login URL must not end with project name)"); 		
			}
		
			
			ProductLicense license = licenseCode.getProductLicense(user);
			
			if (!license.isEnabled("documents")) {
				String message = license.getType() + " license doesn't include WebDAV document access"; 
				log.debug(message);
				throw new GeneralSecurityException(message);
			}
			
			
			createNewUserData(userId,request);
			return userId;
		}
		catch (GeneralSecurityException e) {
			// Sends the Basic challenge so WebDAV clients prompt for credentials, then rethrows
			// for service to answer 401.
			response.setHeader("WWW-Authenticate", "BASIC realm=\"user\"");
			throw e;
		}
	}

	/**
	 * Variant for a context that already exists, used when the root is listed; passing a null
	 * request to getTopDirectoryContext relies on the context having been made at login.
	 */
	protected void fillProjectList(Integer userId) {
		DirContext topDirectoryContext = CbJndiManager.getTopDirectoryContext(userId,null);
		CbProjectMapping projectMapping = CbJndiManager.getProjectMapping(topDirectoryContext);
		fillProjectList(userId, projectMapping);
	}
	
	/**
	 * Finds the project groups where the user has ViewAdd permissions and loads those projects. It
	 * then replaces every entry in the mapping with project name, document directory and id. When
	 * no group is found, the project list stays empty and the mapping is simply cleared.
	 */
	protected void fillProjectList(Integer userId,	CbProjectMapping projectMapping) {
		
		UserDto user=new UserDto(userId);
		List<ProjectDto> projects=Collections.EMPTY_LIST;
		
		Collection<GroupDto> projectGroups = groupRolePermissionDao.findObjectsWhereUserHasPermission(user, ArtifactManager.PROJECT, null, ArtifactManager.ViewAdd, true);
		
		if (!projectGroups.isEmpty()) {
			projects = projectDao.findById(new GroupHierarchy.ProjectIdCollector(projectGroups));
		}

		// Clear and refill happen under the mapping's lock, the same lock getProjectId takes, so a
		// concurrent lookup never sees the mapping half rebuilt.
		synchronized (projectMapping) {
			// Backslashes are turned into forward slashes so each directory reads like
			// "<projectsDir>/42/doc" on any platform.
			String rootDir = cbPaths.getProjectsDir().replace('\\', '/') + "/";

			projectMapping.clear();
			
			for (ProjectDto project : projects)  {
	
				String topDir = rootDir + project.getId() + "/doc";
				String projectName = project.getName();
	
				if (projectName != null) {
					// Slashes in a name would split it into several path components, so they
					// become spaces. A project named "A/B" is therefore mapped and reached as "A
					// B". Projects with a null name are left out of the mapping.
					projectName=project.getName().replace('/', ' ').replace('\\', ' ');
					projectMapping.addMapping(projectName,topDir,project.getId());
					
					if (log.isDebugEnabled()) {
						log.debug("Project list: "+projectName+" proj_id: "+project.getId()+" top dir: <" + topDir + ">");
					}
				}
			}
		}
	}


	protected String getProjectName(Name npath) {
		// The first path component is the project; an empty path, the WebDAV root, has none.
		String projectName = (npath.size() == 0) ? null : npath.get(0);

		if (log.isDebugEnabled()) {
			log.debug("getProjectName returns: <" + projectName+"> "+ npath.size());
		}

		return projectName;
	}

	protected String getDocumentName(Name npath) {
		int size = npath.size();
		if (size == 0) {
			return null;
		}

		// For a one-component path this is the project name itself.
		return npath.get(size - 1);
	}

	protected String getScopeName(Name npath) {
		int size = npath.size();
		// Only paths with at least one folder between project and document have a scope:
		// "Proj/doc.txt" gives null.
		if (size <= 2) {
			return null;
		}
		// Drops the first component and then the last. For "Proj/a/b/doc.txt", size 4,
		// getSuffix(1) gives "a/b/doc.txt" and getPrefix(2) gives "a/b".
		String scope = npath.getSuffix(1).getPrefix(size - 2).toString();

		if (log.isDebugEnabled()) {
			log.debug("Scope: <"+scope+">");
		}

		return scope;
	}

	/**
	 * Reads the user's permissions on the project, noting VIEW as browse and ADD as insert. Browse
	 * is required for every method. MKCOL and PUT also need insert and a writable existing
	 * document, MOVE and DELETE need a writable document, and GET, POST and COPY need a readable
	 * one. Any other method, such as PROPFIND, needs only browse.
	 */
	protected void checkPermissions(String method, int projectId,
			Integer userId, Name path) throws GeneralSecurityException {

		UserDto user = new UserDto();
		GroupDto project = new GroupDto(null, 2,
				projectId);

		
		boolean browse = false;
		boolean insert = false;

		user.setId(userId);
		Collection<GroupRolePermissionDto> perms=groupRolePermissionDao.findUserGroupPermissions(user,project,ArtifactManager.ViewAdd,true);
		for (GroupRolePermissionDto allowed : perms) {
			if (ArtifactManager.VIEW_PERMISSION.equals(allowed.getPermission())) {
				browse = true;
			} else if (ArtifactManager.ADD_PERMISSION.equals(allowed.getPermission())) {
				insert = true;
			}
		}

		if (!browse) {
			throw new GeneralSecurityException("no browse permission");
		}

		if (method.equals(METHOD_MKCOL) || method.equals(METHOD_PUT)) {
			// check create permission
			if (!insert) {
				throw new GeneralSecurityException("no create permission");
			}

			checkDocumentPermisson(1, projectId, userId, path, "no write permission");
		}  else if (method.equals(METHOD_MOVE)) {
			checkDocumentPermisson(1, projectId, userId, path, "no write permission");
		} else if (method.equals(METHOD_DELETE)) {
			checkDocumentPermisson(4, projectId, userId, path, "no delete permission");
		} else if (method.equals(METHOD_GET) || method.equals(METHOD_POST) || method.equals(METHOD_COPY)) {
			checkDocumentPermisson(2, projectId, userId, path, "no read permission");
		}
	}

	/**
	 * Looks up the document by project, scope and name for this user. An accessType of 2 requires
	 * it to be readable; any other value requires it to be writable. When no existing document is
	 * found, nothing is checked here, so creating a new document depends only on the project-level
	 * checks.
	 */
	private void checkDocumentPermisson(int accessType,
		int projectId, Integer userId, Name path, String message)
		throws GeneralSecurityException {
		
		String name = getDocumentName(path);

		String scopeName = getScopeName(path);

		ArtifactDto doc = documentManager.getObjectStatusByPath(projectId,scopeName, name,userId);

		if ((doc != null) && doc.isExists()) {
			if (accessType == 2) {
				if (!doc.isReadable()) {
					throw new GeneralSecurityException(message);
				}
			} else {
				if (!doc.isWritable()) {
					throw new GeneralSecurityException(message);
				}
			}
		}
	}


	@Override
	public void service(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		
		// With listings off the servlet refuses every method, matching the message logged in init.
		if (!this.listings) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		String uri=request.getRequestURI();

		if (log.isDebugEnabled()) {
			log.debug("Service <"+uri+">");
		}
		
		String rpath=null;	
		rpath = getRelativePath(request);

		String method = request.getMethod();

		if (log.isInfoEnabled()) {
			log.info("method: ["+method+"]");
			log.info("rel. path: <"+rpath+">");
		}

		if (log.isDebugEnabled()) {
			log.debug("destination: <" + request.getHeader("Destination") + ">");
			log.debug("path info <" + request.getPathInfo() + ">");
			log.debug("path uri <" + request.getRequestURI() + ">");

			String utf8Decode = RequestUtil.URLDecode(request.getRequestURI(), "UTF-8");
			String isoDecode = RequestUtil.URLDecode(request.getRequestURI(), "ISO8859-1");

			log.debug("path uri decoded utf8 <" + utf8Decode + "> iso: <" + isoDecode + ">");

			log.debug("path url <" + request.getRequestURL() + ">");
			log.debug("path context <" + request.getContextPath() + ">");
		}
		
		
		
		// Replacing the local response means the superclass and the finally block both write
		// through the debug wrapper.
		if (logXML) {
			response=wrapResponse(request,response);
		}
	  
		try {
			// Must come before getResources, which expects the per-user directory context that
			// login creates on first use.
			Integer userId = login(request, response);

			DirContext topDirectoryContext = getResources(request);

			NameParser parser = topDirectoryContext.getNameParser("");
			Name npath = parser.parse(rpath);


			// Blocks changes and reads on the root and on a project folder itself; deeper paths,
			// and other methods such as PROPFIND, pass.
			if (!checkTopLevelActivity(method, npath)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}

			
			// Gives the ACL layer the current user for the rest of this request; the finally block
			// clears it so the value does not carry over.
			Acl.setActiveUser(userDao.findById(userId));
			
			// Listing the root refreshes the project mapping, so projects the user has gained or
			// lost appear without a new login.
			if (npath.size() == 0) {
				fillProjectList(userId);
			}
			
			String projectName = getProjectName(npath);
			if (projectName != null) {

				int projectId = getProjectId(topDirectoryContext, projectName);
				
				// An unknown project name is handed to the superclass without any permission
				// check.
				if (projectId == -1) {
					log.warn("project does not exist: " + projectName);
					super.service(request, response);
					return;
				}
				
				String docpath = RequestUtil.URLDecode(npath.toString(),getCharacterEncoding(request));

				if (log.isDebugEnabled()) {
					log.debug("Docpath: <" + docpath+"> orig: <"+npath+">");
				}

				
				checkPermissions(method, projectId, userId, npath);

				// COPY and MOVE also write to the destination, so it is checked as if for PUT there
				if (method.equals(METHOD_COPY) || method.equals(METHOD_MOVE)) {
					String destinationPath = getDestinationPath(request);
					if (destinationPath != null) {
						Name destination = parser.parse(destinationPath);
						if (destination.size() > 0) {
							// The destination's first component picks its project, and the
							// destination path is checked as a PUT there.
							checkPermissions(METHOD_PUT, getProjectId(topDirectoryContext, getProjectName(destination)), userId, destination);
						}
					}
				}
			}

			super.service(request, response);
			
		} catch (IllegalArgumentException e) {
			log.warn("IllegalArgumentException: " + e);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		
		} catch (GeneralSecurityException e) {
			log.warn("service security exception: " + e);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
			
		}  catch (NamingException e) {
			log.error("NamingException path: "+rpath, e);
		    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		    return;
			
		}  catch (Exception e) {
			log.error("Unknown exception", e);
		    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		    return;
			
        } finally {
        	// Runs on every path, including early returns, so the buffered response is sent and
        	// the active ACL user is always reset.
        	response.flushBuffer();
        	Acl.setActiveUser(null);
        	if (log.isDebugEnabled()) {
        		log.debug("leave service. method ["+method+"] relPath  <"+rpath+"> encoding: "+response.getCharacterEncoding());
        	}
        }
	}


	/**
	 * Reads under the same lock fillProjectList holds while rebuilding; service treats a result of
	 * -1 as an unknown project.
	 */
	private int getProjectId(DirContext topDirectoryContext, String projectName) {
		int projectId;
		CbProjectMapping projectMapping = CbJndiManager.getProjectMapping(topDirectoryContext);
		
		synchronized(projectMapping) {
			projectId = projectMapping.getProjectIdForProject(projectName);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("project id: "+projectId);
		}
		return projectId;
	}


    
	/**
	 * Paths of more than one component always pass. At the root or a project folder, MKCOL, COPY,
	 * MOVE, DELETE, GET, POST and PUT are refused, and every other method is allowed.
	 */
	private boolean checkTopLevelActivity(String method, Name npath) {
		if (npath.size() > 1) {
			return true;
		}
		if (METHOD_MKCOL.equals(method)
				|| METHOD_COPY.equals(method)
				|| METHOD_MOVE.equals(method)
				|| METHOD_DELETE.equals(method)
				|| METHOD_GET.equals(method)
				|| METHOD_POST.equals(method)
				|| METHOD_PUT.equals(method)
				) {
			return false;
		}
		return true;
	}


	/**
	 * Return the relative path of the request's Destination header, as the COPY and MOVE of the
	 * superclass read it, or null if there is none.
	 */
	protected String getDestinationPath(HttpServletRequest request) {
		String destinationPath = request.getHeader("Destination");
		if (destinationPath == null) {
			return null;
		}

		destinationPath = RequestUtil.URLDecode(destinationPath, getCharacterEncoding(request));
		int protocolIndex = destinationPath.indexOf("://");
		if (protocolIndex >= 0) {
			int firstSeparator = destinationPath.indexOf("/", protocolIndex + 4);
			destinationPath = firstSeparator < 0 ? "/" : destinationPath.substring(firstSeparator);
		} else {
			// Without a scheme, a leading server name and then a port are removed up to the first
			// slash; with no slash left, the path becomes "/".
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
				destinationPath = firstSeparator < 0 ? "/" : destinationPath.substring(firstSeparator);
			}
		}

		destinationPath = RequestUtil.normalize(destinationPath);

		String contextPath = request.getContextPath();
		if (contextPath != null && destinationPath.startsWith(contextPath)) {
			destinationPath = destinationPath.substring(contextPath.length());
		}
		if (request.getPathInfo() != null) {
			String servletPath = request.getServletPath();
			if (servletPath != null && destinationPath.startsWith(servletPath)) {
				destinationPath = destinationPath.substring(servletPath.length());
			}
		}
		return destinationPath;
	}

    @Override
	protected String rewriteUrl(String path, HttpServletRequest request) {
       	String rew=super.rewriteUrl(path, request); 
        String contextPath=request.getContextPath();
        String servletPath=CBFilter.getRequestPathInfo(request);
        StringBuffer buffer=new StringBuffer(100);
        buffer.append(request.getScheme());
        buffer.append("://");
        buffer.append(request.getServerName());
        int port=request.getServerPort();
        if ((request.isSecure() && (port!=443)) || (!request.isSecure() && (port!=80))) {
        	buffer.append(':');
        	buffer.append(port);	
        }
       
        buffer.append(contextPath);

        buffer.append(servletPath);     
        
        if (rew.startsWith(contextPath)) {
        	buffer.append(rew.substring(contextPath.length()));
        } else {
        	buffer.append(rew);
        }
            
        String rewritten=buffer.toString();
        if (log.isDebugEnabled()) {
    		log.debug("rewriteUrl <"+rewritten+">");	
        }
        
		return rewritten;
    }


	@Override
	protected DirContext getResources(HttpServletRequest request) {
		UserDto user = getUserFromRequest(request);
		if (user==null) {
			log.error("getResources: No user id for authorization");
			return null;
		}
		
		Integer userId=user.getId();
		if (!CbJndiManager.existsContext(userId)) {
			log.error("getResources: no topDirectoryContext created by the login method for user "+userId);
		}

		DirContext topDirectoryContext = CbJndiManager.getTopDirectoryContext(userId,request);
		return topDirectoryContext;
	}

	/**
	 * Tries the Authorization header first and then the cookie credentials, with a cache lookup at
	 * each step. On a miss it authenticates against the realm stored in the servlet context under
	 * "realm". The principal is used directly when it is a UserDto; otherwise the user is loaded
	 * by name.
	 */
	protected UserDto getUserFromRequest(HttpServletRequest request) {
		UserDto user = null;
		String userName = null;
		String userPwd = null;
		String auth = request.getHeader(AUTHORIZATION_HEADER);
		
		if (auth != null) {
			// first, lookup the username+password if available
			user = authorizedUsersTable.get(auth);
			if (user!=null) {
				return user;
			}
			
			String[]  usernamePassword= decodeCredentials(auth);
			userName=usernamePassword[0];
			userPwd=usernamePassword[1];
		}

		if (userName == null) {
			// in case we don't have the auth info, but we have cookies
			CookieUtils.UserPassword userPassword = CookieUtils.getUserPassword(request);
			if (userPassword==null) {
				log.warn("getUserIdFromRequest: No authorization found and no user id in cookie");
				return null;
			}
			userName = userPassword.getUser();
			userPwd = userPassword.getPassword();
			// Cookie credentials are turned back into header form so that they find, or later
			// create, the same kind of cache key as header logins.
			auth = encodeCredentials(userName, userPwd);
			user = authorizedUsersTable.get(auth);
			if (user!=null) {	
				return user;
			}
		} 

		//verify login info
		RealmBase realm=(RealmBase) (getServletContext().getAttribute("realm"));
		Principal principal = realm.authenticate(userName, userPwd);
		if (principal == null) {
			log.warn("getUserIdFromRequest: wrong user/password");
			return null;
		}
		
		if (principal instanceof UserDto) {
			user=(UserDto) principal;
		} else {
			user = userDao.findByName(userName);   	
		}
		if (user!=null) {
			// Works on a copy so the password set next is not written into the object returned by
			// the realm or the DAO.
			user=(UserDto) user.clone();
    		user.setPassword(userPwd);
		}
		
		if (auth != null) {
			// insert values into table
			if (user != null) {
				authorizedUsersTable.put(auth, user);
			}
		}
		
		return user;
	}

	/**
	 * Each call creates a new temp file named "cbdav*.xml" for the wrapper to write into.
	 */
	private HttpServletResponse wrapResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File responseFile = File.createTempFile("cbdav", ".xml");
		DebugResponseWrapper headerWrapper = new DebugResponseWrapper(request, response, responseFile);
		return headerWrapper;
	}


	/**
	 * Plain setters for the collaborators that the rest of the class reads; none checks for null,
	 * so an unset one fails only when first used.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}


	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}


	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}


	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}


	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}


	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}


	public void setCbPaths(CBPaths cbPaths) {
		this.cbPaths = cbPaths;
	}
	
}
