/*
 * Wraps an incoming servlet request and works out which project-aware entity, or which project,
 * the request refers to. It stores the result as request and session attributes. The constructor
 * registers the wrapper on the request, reads the locale, then runs setProjectDataIntoRequest.
 * That method calls findProjectAwareByRequest, which tries the RESTful servlet path first, then
 * the ordered reference parameters through getReference, then an approval workflow id. An
 * unresolvable reference throws AccessRightsException out of the constructor. The wrapper also
 * rewrites listed id parameters to integer strings and passes multipart calls on to the wrapped
 * request when that request is multipart.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactApprovalDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.ui.view.ToolMenuRenderer;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * This security wrapper is also responsible for setting the project to use even when the
 * user has not selected this project via the UI.
 */
public class ProjectRequestWrapper extends SecurityRequestWrapper implements MultipartHttpServletRequest {
	/** Logger for this class */
	private static final Logger logger = Logger.getLogger(ProjectRequestWrapper.class);

	/** Session name for the current project */
	public static final String PROJECT_DTO = "PROJECT_DTO";

	/**
	 * Request attribute under which setProjectDataIntoRequest stores the entity resolved for this
	 * request; getCurrentProjectAware reads it back.
	 */
	public static final String PROJECT_AWARE_DTO = "PROJECT_AWARE_DTO";

	/**
	 * Request parameter names. Most appear in ReferenceParameters, in convertToIntParameters or in
	 * both, so getParameter returns their values as normalised integer strings.
	 */
	public static final String USER_ID = "user_id";
	public static final String PROJ_ID = "proj_id";
	public static final String GROUP_ID = "group_id";
	public static final String TASK_ID = "task_id";
	public static final String TRACKER_ID = "tracker_id";
	public static final String FORUM_ID = "forum_id";
	public static final String MSG_ID = "msg_id";
	public static final String THREAD_ID = "thread_id";
	public static final String DOC_ID = "doc_id";
	public static final String REVISION = "revision";
	public static final String FILE_ID = "file_id";
	public static final String CHAT_ID = "chat_id";
	public static final String BUILD_ID = "build_id";
	public static final String COMMIT_ID = "commit_id";
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	public static final String ENTITY_ID = "entityId";
	public static final String LABEL_ID = "labelId";
	public static final String PARENT_ID = "parent_id";
	public static final String REPO_ID = "repositoryId";

	public static final String USER_HOME_WIKIPAGE_RESOURCE_URL = "/user";
	/**
	 * Each resource URL drops its trailing slash, e.g. "/project/" becomes "/project", so that
	 * findProjectAwareByRestfulUrl can compare it with getServletPath() by equals.
	 */
	public static final String PROJECT_RESOURCE_URL = StringUtils.substringBeforeLast("/project/", "/");
	public static final String WIKIPAGE_RESOURCE_URL = StringUtils.substringBeforeLast("/wiki/", "/");
	public static final String DIRECTORY_RESOURCE_URL = StringUtils.substringBeforeLast("/dir/", "/");
	public static final String DOCUMENT_RESOURCE_URL = StringUtils.substringBeforeLast("/doc/", "/");
	public static final String TRACKER_RESOURCE_URL = StringUtils.substringBeforeLast("/tracker/", "/");
	public static final String CATEGORY_RESOURCE_URL = StringUtils.substringBeforeLast("/category/", "/");
	public static final String TRACKER_ITEM_RESOURCE_URL = StringUtils.substringBeforeLast("/issue/", "/");
	public static final String CONFIG_ITEM_RESOURCE_URL = StringUtils.substringBeforeLast("/item/", "/");
	public static final String REPOSITORY_RESOURCE_URL = StringUtils.substringBeforeLast("/repository/", "/");

	/**
	 * Same value that getParameter and getParameterValues substitute for an id parameter that does
	 * not parse as an integer.
	 */
	public static final Integer INVALID_ID = -1;

	/** The license code for the current system. */
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

	/** The project dao */
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

	/** Wiki page manager */
	private static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	/** Approval workflow finder */
	private static final ArtifactApprovalDao artifactApprovalDao = ArtifactApprovalDaoImpl.getInstance();

	/** Mapping of request attributes to entry references */
	private static final Map<String, Object> ReferenceParameters = new LinkedHashMap<String, Object>();
	static {
		/* 
		 * References are checked in the order in which they are put here; the first one
		 * that resolves to an entity decides.
		 */
		Map<String, Object> TrackerMapping = new LinkedHashMap<String, Object>(4);
		// A null type makes getReference look the id up as a group and take the type and object id
		// from that group.
		ReferenceParameters.put(GROUP_ID, null);
		// A String type names another request parameter that holds the type id, e.g.
		// entityId=7&entityTypeId=T gives a reference of type T to object 7.
		ReferenceParameters.put(ENTITY_ID, ENTITY_TYPE_ID);
		ReferenceParameters.put(TASK_ID, EntityCache.TRACKER_ITEM_TYPE);
		// A Map type lets getReference try several sub-references in map order and return the
		// first one that resolves.
		ReferenceParameters.put(TRACKER_ID, TrackerMapping);
		{
			/* a tracker reference resolves to the item in PARENT_ID if given, otherwise to the tracker itself */
			TrackerMapping.put(PARENT_ID, EntityCache.TRACKER_ITEM_TYPE); 
			// The null key reuses the tracker_id value itself. It must come after PARENT_ID in
			// this LinkedHashMap, or the tracker reference would always win over the parent item.
			TrackerMapping.put(null, EntityCache.TRACKER_TYPE); 
		}
		ReferenceParameters.put(DOC_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put("dir_id", EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(CHAT_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(PARENT_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(FORUM_ID, EntityCache.FORUM_TYPE);
		ReferenceParameters.put(MSG_ID, EntityCache.FORUM_POST_TYPE);
		ReferenceParameters.put(THREAD_ID, EntityCache.FORUM_POST_TYPE);
		ReferenceParameters.put(FILE_ID, EntityCache.SOURCE_TYPE);
		ReferenceParameters.put(BUILD_ID, EntityCache.BUILD_TYPE);
		ReferenceParameters.put(PROJ_ID, EntityCache.PROJECT_TYPE);
		ReferenceParameters.put(REPO_ID, EntityCache.REPOSITORY_TYPE);
		ReferenceParameters.put(COMMIT_ID, 14);
	}

	/** Mapping of referenced types to the version specifier parameter */
	private static final Map<Integer, String> VersionedTypes = new LinkedHashMap<Integer, String>(4);
	static {
		// For these types getReference(String, Object) adds the revision parameter, when present,
		// as a version on the reference.
		VersionedTypes.put(EntityCache.ARTIFACT_TYPE, REVISION);
		VersionedTypes.put(EntityCache.TRACKER_ITEM_TYPE, REVISION);
	}
	/**
	* The user locale.
	*/
	private Locale locale;

	/**
	 * Throws AccessRightsException when the URL or a reference parameter names something the user
	 * cannot resolve, so the request never gets a wrapper.
	 */
	public ProjectRequestWrapper(final HttpServletRequest request) throws AccessRightsException {
		super(request);
		// Registered on the wrapped request before any resolution runs, so code that is handed the
		// raw request during construction can already reach this wrapper through getInstance.
		request.setAttribute(PROJECT_REQUEST_WRAPPER_INSTANCE, this);
		// The locale has to be set before setProjectDataIntoRequest, because the access-denied
		// messages built there are localised with it.
		this.locale = ControllerUtils.getLocale(request);
		setProjectDataIntoRequest();
	}

	/**
	 * Sets the project that user may use from the URL or just leaves it.
	 */
	protected void setProjectDataIntoRequest() throws AccessRightsException {
		// getSession(false) does not create a session. Without one, no lookup and no access check
		// takes place.
		final HttpSession session = getSession(false);

		if (session == null) {
			return;
		}

		// The principal can be null; findProjectAwareByRestfulUrl handles a null user by returning
		// null.
		final UserDto user = (UserDto)getUserPrincipal();
		final EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = null;

		// find a project aware object and a project, if a project aware object is present
		final ProjectAwareDto projectAware = findProjectAwareByRequest(user, cache);
		// With no entity found, the project falls back to the PROJECT_DTO request attribute, which
		// findProjectAwareByRequest sets when a reference resolves to a project itself.
		if (projectAware != null) {
			setAttribute(PROJECT_AWARE_DTO, projectAware);
			// An entity that belongs to no project clears the session's current project and ends
			// here, so PROJECT_DTO is not set on the request.
			if ((project = projectAware.getProject()) == null) {
				session.removeAttribute(PROJECT_DTO); // unset the project
				return; // no project context
			}
		}
		else {
			// previous project context
			project = (ProjectDto)getAttribute(PROJECT_DTO);
		}

		final ProjectDto currentProject = (ProjectDto)session.getAttribute(PROJECT_DTO);
		// Only a project that differs from the session's current one is handed to
		// ControllerUtils.setCurrentProject. Otherwise the session's project, possibly null, is
		// copied into the request so that getCurrentProject sees it.
		if (project != null && !IdentifiableDto.equals(project, currentProject)) {
			ControllerUtils.setCurrentProject(this, project);
		}
		else {
			setAttribute(PROJECT_DTO, currentProject);
		}
	}

	/**
	 * Get request parameter with @param name 
	 * and return it as an integer, or null.
	 */
	protected Integer getIntegerRequestParameter(final String name) {
		// Goes through the overridden getParameter, so listed id parameters arrive already
		// normalised. A missing parameter makes par null, and the resulting NullPointerException
		// is caught so the method returns null. Example: " 12 " gives 12, while a listed parameter
		// holding "abc" arrives as "-1" and gives -1.
		final String par = getParameter(name);
		try {
			return Integer.valueOf(par.trim());
		}
		catch (Throwable ex) {
			return null;
		}
	}

	/**
	 * Construct a reference upon an object 
	 * @param id The object id (> 0)
	 * @param type It could be
	 *   <ul>
	 *     <li>either null<code>type</code></li>
	 *     <li>or an integer <code>type</code></li>
	 *     <li>or a string <code>type</code> which is interpreted as a request parameter designating a type</li>
	 *     <li>or a map <code>type</code> mapping ids of subordinated objects and requesting their references</li>
	 *   </ul> 
	 * @return The reference
	 */
	protected ReferenceDto<?> getReference(Integer id, Object type) {
		// Zero, negative and missing ids yield null, which also filters out the -1 produced for
		// unparseable listed parameters.
		if (id != null && id.intValue() > 0) {
			Integer typeId = null;
			if (type == null) {
				// The account group is never looked up. For any other group, the group's own type
				// id and object id replace the incoming id.
				final GroupDto group = 
					GroupDto.ACCOUNT_GROUP.getId().equals(id) ? null : Acl.findGroup(id);
				if (group != null) {
					typeId = group.getTypeId();
					id = group.getObjectId();
				}
			}
			else if (type instanceof Integer) {
				typeId = (Integer) type;
			}
			else if (type instanceof String) {
				// The type id comes from another request parameter; when that parameter is missing
				// or not a number, typeId stays null and no reference is built.
				typeId = getIntegerRequestParameter((String)type);
			}
			else if (type instanceof Map<?,?>) {
				// Example with tracker_id=5: if parent_id=12 is present, the first entry returns a
				// tracker item reference to 12; otherwise parent_id yields null and the null-key
				// entry returns a tracker reference to 5. The outer id must still be positive
				// before any entry is tried.
				for (Map.Entry<String,Object> entry : ((Map<String,Object>)type).entrySet()) {
					final ReferenceDto<?> check = getReference(
						entry.getKey() != null ? getIntegerRequestParameter(entry.getKey()) : id,
						entry.getValue());
					if (check != null) {
						return check;
					}
				}
			}

			// In the Map case typeId is never set, so the method falls through to null when no
			// entry resolved.
			if (typeId != null) {
				return new ReferenceDto<Object>(typeId, id);
			}
		}
		return null;
	}

	/**
	 * Construct a reference upon an object 
	 * @param param The parameter (could be either undefined or null)
	 * @param type The type of reference which could be of type
	 *   <ul>
	 *     <li>either null<code>type</code></li>
	 *     <li>or a string <code>type</code> which is interpreted as a request parameter designating a type</li>
	 *     <li>or a map <code>type</code> mapping ids of subordinated objects and requesting their references</li>
	 *   </ul>
	 * @return The reference
	 */
	protected ReferenceDto<?> getReference(String param, Object type) {
		// Example: doc_id=118&revision=3 first yields an artifact reference to 118, and because
		// artifacts are versioned it becomes a VersionReferenceDto for version 3. A non-numeric
		// revision leaves the plain reference.
		ReferenceDto<?> result = getReference(getIntegerRequestParameter(param), type);
		if (result != null) {
			final String versionParam = VersionedTypes.get(result.getTypeId());
			if (versionParam != null) {
				Integer version = getIntegerRequestParameter(versionParam);
				if (version != null) {
					result = new VersionReferenceDto<Object>(result, version);
				}
			}
		}
		return result;
	}

 	/**
 	 * Find the project for the user and request.
 	 */
	protected ProjectAwareDto findProjectAwareByRequest(final UserDto user, final EntityCache cache) throws AccessRightsException {
		// A RESTful URL takes precedence; the reference parameters are only consulted when the
		// path resolves to nothing without raising an error.
		final ProjectAwareDto restfulUrlProjectAware = findProjectAwareByRestfulUrl(user, cache);
		if (restfulUrlProjectAware != null) {
			return restfulUrlProjectAware;
		}

		// will look for the project of the referenced objects.
		for (Iterator<Map.Entry<String, Object>> iterator = ReferenceParameters.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<String, Object> param = iterator.next();
			// Parameters are tried in ReferenceParameters order; absent or non-positive ones give
			// null and are skipped.
			final ReferenceDto<?> ref = getReference (param.getKey(), param.getValue());
			if (ref == null) {
				continue;
			}
			// A reference that the cache cannot resolve for this user is treated as denied access,
			// not as "no project".
			final NamedDto entity = cache.resolve(ref);
			if (entity == null) {
				final MessageSource messageSource = ControllerUtils.getMessageSource(this);
				final String typeClass = EntityReferenceManager.getReferencedObjectsGeneralType(ref.getTypeId());
				String typeName = EntityReferenceManager.getReferencedObjectsType(ref.getTypeId());
				// Turns the plural type name into a singular fallback label, e.g. "items" becomes
				// "item".
				if (typeName.endsWith("s")){
					typeName = typeName.substring(0, typeName.length() - 1);
				}
				// The label key is the general type plus ".label"; when no message exists, the
				// lowercased singular name is used.
				typeName = messageSource.getMessage(typeClass+".label", null, typeName.toLowerCase(), locale);
				final String errmsg = messageSource.getMessage("error.access.to.entity.denied",
					new Object[] { user.getName(), typeName, ref.getId() }, 
					"User {0} has no permission to access {1} with id = {2}", this.locale);
				throw new AccessRightsException(errmsg);
			}
			else if (entity instanceof ProjectAwareDto) {
				return (ProjectAwareDto)entity;
			}
			else if (entity instanceof ProjectDto) {
				setAttribute(PROJECT_DTO, entity);
				return null;
			}
			else {
				// The break only leaves the reference loop; the approval workflow check below
				// still runs.
				break; /* no need for running some referrers inappropriate for ProjectAware relations */
			}
		}

		// This parameter is not in convertToIntParameters, so it is parsed raw; a non-numeric
		// value gives null and skips the check.
		final Integer id = getIntegerRequestParameter("approvalworkflow_id");
		if (id != null) {
			// A workflow the DAO does not return for this user raises the access error instead of
			// falling through to null.
			final ProjectAwareDto result = artifactApprovalDao.findApprovalWorkflowById(user, id);
			if (result != null) {
				return result;
			}

			final MessageSource messageSource = ControllerUtils.getMessageSource(this);
			final String errmsg = messageSource.getMessage("artifact.approval.workflow.access.denied",
					new Object[] { user.getName(), id }, 
					"User {0} has no permission to access artifact approval workflow with id = {1}", this.locale);
			throw new AccessRightsException(errmsg);
		}

		return null;
	}

	/**
	 * Try to determine the current project from the servletPath and the pathInfo. 
	 * 
	 * @param user the User
	 * @param cache the EntityCache
	 */
	protected ProjectAwareDto findProjectAwareByRestfulUrl(UserDto user, final EntityCache cache) throws AccessRightsException {
		final String servletPath = getServletPath();
		final String pathInfo = getPathInfo();

		// Without a user, neither the path nor any error applies; the caller then tries the
		// reference parameters.
		if (user == null) {
			logger.warn("User isn't logged in, no ProjectAwareDto can be provided, servletPath <"+servletPath+"> pathInfo <"+pathInfo+">");
			return null;
		}

		final String resourceName = servletPath;
		String resourceIdString = null;
		Integer resourceId = null;

		boolean restfulUrl = false;
		try {
			// Takes the first path segment up to "/" or "&". Example: pathInfo "/655/index.spr"
			// gives "655" and resourceId 655. "/scott-tiger/" gives the string "scott-tiger" and
			// leaves resourceId null.
			resourceIdString = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substring(pathInfo, 1), "/"), "&");
			// A page name right after the user path, e.g. "/index.spr", names no user.
			if (resourceName.equals(USER_HOME_WIKIPAGE_RESOURCE_URL) && StringUtils.countMatches(pathInfo, "/") == 1 && pathInfo.endsWith(".spr")) {
				resourceIdString = null;
			}
			// Decoding a null string throws and is caught, so a null pathInfo or the user index
			// page leaves both resourceIdString and resourceId null.
			resourceIdString = StringUtils.trim(URLDecoder.decode(resourceIdString, "UTF-8"));
			resourceId = Integer.valueOf(resourceIdString);
		}
		catch (Exception e) {
			// indicates that the resourceIdString isn't a number
		}

		ProjectAwareDto resolved = null;

		// The current user's own home page. The user is reloaded from the cache, and a null reload
		// leaves wikiPage null, which ends in the access error.
		if (resourceName.equals(USER_HOME_WIKIPAGE_RESOURCE_URL) && resourceIdString == null) {
			// URL like http://localhost/cb/user/index.spr
			WikiPageDto wikiPage = null;
			if ((user = cache.getUser(user)) != null) {
				if (user.getWikiHomepageId() != null) {
					wikiPage = (WikiPageDto)cache.getArtifact(user.getWikiHomepageId());
				}
				else {
					// When no home page id is stored yet, one is found or created, and the session
					// user is replaced by a fresh copy from the cache so that it carries the new
					// home page id.
					wikiPage = wikiPageManager.findOrCreateUserHomePage(user, user, this);

					// We must modify the current user to update the Wiki Homepage id
					ControllerUtils.setCurrentUser(this, cache.getUser(user));
				}

				// Only accept the home page owned by the current user
				if (wikiPage != null && (!wikiPage.isUserHomePage() || !wikiPage.getOwner().getId().equals(user.getId()))) {
					wikiPage = null;
				}
			}

			// restfulUrl is set even when wikiPage is null, so a missing or foreign home page
			// raises the access error below.
			restfulUrl = true;
			resolved = wikiPage; // can be null
		}
		else if (resourceName.equals(USER_HOME_WIKIPAGE_RESOURCE_URL)) {
			// URL like http://localhost/cb/user/10343/index.spr
			UserDto otherUser = null;
			// A numeric id marks the URL as RESTful before the lookup, so an unknown user id ends
			// in the access error. A user name that finds nobody leaves restfulUrl false, and
			// resolution falls back to the reference parameters.
			if (resourceId != null) { // lookup by user id
				restfulUrl = true;
				otherUser = cache.getUser(resourceId);
			}
			else if (resourceIdString != null) { // lookup by user name
				otherUser = Acl.findUser(resourceIdString);
			}

			if (otherUser != null) {
				// Home page lookup or creation runs on behalf of the current user for the
				// requested user.
				WikiPageDto wikiPage = wikiPageManager.findOrCreateUserHomePage(user, otherUser, this);

				// Only accept the home page owned by the requested user
				if (wikiPage != null && (!wikiPage.isUserHomePage() || !wikiPage.getOwner().getId().equals(otherUser.getId()))) {
					wikiPage = null;
				}

				resolved = wikiPage;
				restfulUrl = true;
			}
		}
		else if (resourceName.equals(PROJECT_RESOURCE_URL) && !StringUtils.contains(pathInfo, "/scm/repositories")) {
			ProjectDto project = null;
			// URL like http://localhost/cb/project/655/
			if (resourceId != null) {
				restfulUrl = true;
				project = cache.getProject(resourceId);
			}
			// URL like http://localhost/cb/project/scott-tiger/
			else if (resourceIdString != null) {
				// A non-numeric segment is tried first as the project key name for this user, then
				// as the project name.
				project = projectDao.findByKeyName(user, resourceIdString);

				if (project == null) {
					project = projectDao.findByName(resourceIdString);
				}
			}
			if (project != null) {
				// Menu items disabled for the project are skipped when choosing the landing page.
				final Set<String> disabled = ToolMenuRenderer.getDisabledMenuItems(project);

				// check for trackers
				WikiPageDto wikiPage = null;

				// The wiki home page is preferred unless the path ends with "/tracker", the wiki
				// space is unlicensed, or it is disabled for the project; in those cases the
				// tracker home page is tried.
				if (!StringUtils.endsWith(pathInfo, "/tracker") && licenseCode.isEnabled("wikispace") && !disabled.contains("wikispace")) {
					if (project.getWikiHomepageId() != null) {
						wikiPage = (WikiPageDto)cache.getArtifact(project.getWikiHomepageId());

						// The tracker home page is only a fallback when a wiki home page id is
						// stored but its artifact cannot be loaded.
						if (wikiPage == null) {
							// fall back to the tracker homepage
							if (licenseCode.isEnabled("trackers")) {
								wikiPage = (WikiPageDto)cache.getArtifact(project.getTrackerHomepageId());
							}
						}
					}
					else {
						wikiPage = wikiPageManager.findOrCreateProjectHomePage(user, project, this);
					}
				}
				else if (licenseCode.isEnabled("trackers") && !disabled.contains("tracker")) {
					if (project.getTrackerHomepageId() != null) {
						wikiPage = (WikiPageDto)cache.getArtifact(project.getTrackerHomepageId());
					}
					else {
						wikiPage = wikiPageManager.findOrCreateTrackerHomePage(user, project, this);
					}
				}

				// Only a project or tracker home page is accepted as the landing entity; any other
				// page leads to the forwarder search.
				if (wikiPage != null && !wikiPage.isProjectHomePage() && !wikiPage.isTrackerHomePage()) {
					wikiPage = null;
				}

				// Once a project is found the URL counts as RESTful, so failing to find both a
				// home page and a forwarder gives the access error.
				restfulUrl = true;

				resolved = wikiPage;
				
				// Forwarders are tried in a fixed order: documents, CMDB, reports, forums, chats,
				// SCM, members, admin. Each needs the user's project permission and, where listed,
				// a license and an enabled menu item. The first match wins.
				if (resolved == null) {
					final Set<String> permissions =
						EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, project.getId());
					// With null permissions, or with no matching permission, resolved stays null
					// and the access error follows.
					if (permissions != null) {
						if (licenseCode.isEnabled("documents") && permissions.contains("document_view")
							&& !disabled.contains("docs")) {
								resolved = new ProjectForwarder(project, "/proj/doc.do?proj_id=" + project.getId());
						}
						else if (licenseCode.isEnabled("CMDB") && permissions.contains("cmdb_view")
							&& !disabled.contains("cmdb")) {
								resolved = new ProjectForwarder(project, "/proj/cmdb.do?proj_id=" + project.getId());
						}
						else if (licenseCode.isEnabled("reports") && permissions.contains("tracker_report")
							&& !disabled.contains("report")) {
								resolved = new ProjectForwarder(project, "/proj/report.do?proj_id=" + project.getId());
						}
						else if (licenseCode.isEnabled("forums") && permissions.contains("forum_view")
							&& !disabled.contains("forum")) {
								resolved = new ProjectForwarder(project, "/proj/forum.do?proj_id=" + project.getId());
						}
						else if (licenseCode.isEnabled("chats") && permissions.contains("chat_view")
							&& !disabled.contains("chat")) {
								resolved = new ProjectForwarder(project, "/proj/chat.do?proj_id=" + project.getId());
						}
						else if (licenseCode.isEnabled("scm") && permissions.contains("scm_view")
							&& !disabled.contains("sources")) {
								resolved = new ProjectForwarder(project, "/proj/" + project.getId() + "/scm/repositories");
						}
						else if (permissions.contains("members_view")) {
							resolved = new ProjectForwarder(project, "/proj/members.do?proj_id=" + project.getId());
						}
						else if (permissions.contains("project_admin")) {
							resolved = new ProjectForwarder(project, "/proj/admin.do?proj_id=" + project.getId());
						}
					}
				}
			}
		}
		else if (resourceName.equals(WIKIPAGE_RESOURCE_URL)) { // URL like http://localhost/cb/wiki/118/index.spr
			// Without a numeric id this branch resolves nothing and leaves restfulUrl false.
			if (resourceId != null) {
				final Integer version = getIntegerRequestParameter(REVISION);
				ArtifactDto artifact = null;
				if (version != null) {
					artifact = (ArtifactDto)cache.resolve(new VersionReferenceDto<Object>(EntityCache.ARTIFACT_TYPE, resourceId, version));
				}
				else {
					artifact = cache.getArtifact(resourceId);
				}

				// An artifact that is not a wiki page leaves resolved null, which gives the access
				// error.
				if (artifact instanceof WikiPageDto) {
					WikiPageDto wikiPage = (WikiPageDto)artifact;

					// A tracker page needs the trackers license and an own user page is always
					// accepted. Any other page, including another user's page, needs the wikispace
					// license.
					if (wikiPage.isTrackerPage()) {
						resolved = licenseCode.isEnabled("trackers") ? wikiPage : null;
					}
					else if (wikiPage.isUserPage() && IdentifiableDto.equals(wikiPage.getOwner(), user)) {
						resolved = wikiPage;
					}
					else if (licenseCode.isEnabled("wikispace")) {
						resolved = wikiPage;
					}
				}
				restfulUrl = true;
			}
		}
		else if (resourceName.equals(DIRECTORY_RESOURCE_URL) || resourceName.equals(DOCUMENT_RESOURCE_URL)) { // URL like http://localhost/cb/doc/118/index.spr or http://localhost/cb/dir/118/index.spr
			// A document or directory id requires the documents license; without it resolved stays
			// null and the access error follows.
			if (resourceId != null) {
				restfulUrl = true;
				if (licenseCode.isEnabled("documents")) {
					final Integer version = getIntegerRequestParameter(REVISION);
					if (version != null) {
						resolved = (ArtifactDto)cache.resolve(new VersionReferenceDto<Object>(EntityCache.ARTIFACT_TYPE, resourceId, version));
					}
					else {
						resolved = cache.getArtifact(resourceId);
					}
				}
			}
		}
		else if (resourceName.equals(TRACKER_RESOURCE_URL) || resourceName.equals(CATEGORY_RESOURCE_URL)) { // URL like http://localhost/cb/tracker/118/index.spr
			if (resourceId != null) {
				restfulUrl = true;
				// "/tracker" requires the trackers license and "/category" the CMDB license; both
				// load the entity as a tracker.
				if ((resourceName.equals(TRACKER_RESOURCE_URL) && licenseCode.isEnabled("trackers")) || (resourceName.equals(CATEGORY_RESOURCE_URL) && licenseCode.isEnabled("CMDB"))) {
					resolved = (TrackerDto)cache.get(EntityCache.TRACKER_TYPE, resourceId);
				}
			}
		}
		else if (resourceName.equals(TRACKER_ITEM_RESOURCE_URL) || resourceName.equals(CONFIG_ITEM_RESOURCE_URL)) { // URL like http://localhost/cb/issue/41/index.spr or http://localhost/cb/item/41/index.spr
			if (resourceId != null) {
				restfulUrl = true;
				// "/issue" requires the trackers license and "/item" the CMDB license; the
				// revision parameter selects a specific version of the item.
				if ((resourceName.equals(TRACKER_ITEM_RESOURCE_URL) && licenseCode.isEnabled("trackers")) || (resourceName.equals(CONFIG_ITEM_RESOURCE_URL) && licenseCode.isEnabled("CMDB"))) {
					final Integer version = getIntegerRequestParameter(REVISION);
					if (version != null) {
						resolved = (TrackerItemDto)cache.resolve(new VersionReferenceDto<Object>(EntityCache.TRACKER_ITEM_TYPE, resourceId, version));
					}
					else {
						resolved = cache.getTrackerItem(resourceId);
					}
				}
			}
		}
		else if (resourceName.equals(REPOSITORY_RESOURCE_URL) && resourceId != null) { // URL like http://localhost/cb/repository/2/changelist.spr
			// Repository URLs carry no license check here; only the cache lookup decides.
			restfulUrl = true;
			resolved = cache.getRepository(resourceId);
		}

		// Every branch that recognised its URL pattern but resolved nothing ends here with an
		// access-denied error naming the full path.
		if (restfulUrl && resolved == null) {
			final MessageSource messageSource = ControllerUtils.getMessageSource(this);
			final String errmsg = messageSource.getMessage("error.access.to.url.denied",
					new Object[] { user == null ? null : user.getName(), servletPath+pathInfo }, 
					"User {0} has no permission to access {1}", this.locale);
			throw new AccessRightsException(errmsg);
		}

		return resolved;
	}

	/**
	 * For parameters listed in convertRequestParameterToInt, blank values become null and other
	 * values a canonical integer string. Example: " 07 " becomes "7" and "abc" becomes "-1".
	 * Parameters not in the list are returned unchanged.
	 */
	@Override
	public String getParameter(String name) {
		String value = super.getParameter(name);

		if (convertRequestParameterToInt.contains(name)) {
			if ((value = StringUtils.trimToNull(value)) != null) {
				int i = -1;
				try {
					i = Integer.parseInt(value);
				}
				catch (NumberFormatException e) {
					logger.warn("Cannot parse request parameter <"+name+"> as an integer <"+value+">");
				}
				value = Integer.toString(i);
			}
		}

		return value;
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] pv = super.getParameterValues(name);

		// Applies the same per-element rule as getParameter to each value of a listed parameter;
		// blank elements become null.
		if (pv != null && pv.length > 0 && convertRequestParameterToInt.contains(name)) {
			for (int i = 0, len = pv.length; i < len; i++) {
				if ((pv[i] = StringUtils.trimToNull(pv[i])) != null) {
					int iv = -1;
					try {
						iv = Integer.parseInt(pv[i]);
					}
					catch (NumberFormatException e) {
						logger.warn("Cannot parse request parameter <"+name+"> as an integer <"+pv[i]+">");
					}
					pv[i] = Integer.toString(iv);
				}
			}
		}

		return pv;
	}

	/**
	 * Get the current project or null.
	 */
	public ProjectDto getCurrentProject() {
		// Filled by setProjectDataIntoRequest, either with the newly chosen project or with the
		// session's current one.
		return (ProjectDto) getAttribute(PROJECT_DTO);
	}

	/**
	 * Get the current project aware DTO or null.
	 */
	public ProjectAwareDto getCurrentProjectAware() {
		return (ProjectAwareDto) getAttribute(PROJECT_AWARE_DTO);
	}

	/**
	 * Returns null when the wrapped request is not multipart; each multipart method below then
	 * returns an empty or null default instead of delegating.
	 */
	private MultipartHttpServletRequest getWrappedMultipartHttpServletRequest(){
		if(getRequest() instanceof MultipartHttpServletRequest) return (MultipartHttpServletRequest) getRequest();

		return null;
	}

	public MultipartFile getFile(String paramOrFileName) {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return null;

		return wrappedRequest.getFile(paramOrFileName);
	}

	/**
	 * Non-multipart requests get an empty map, so callers can iterate the result without a null
	 * check.
	 */
	public Map getFileMap() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return Collections.EMPTY_MAP;

		return wrappedRequest.getFileMap();
	}

	public Iterator getFileNames() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return Collections.EMPTY_LIST.iterator();

		return wrappedRequest.getFileNames();
	}

	public List<MultipartFile> getFiles(String paramOrFileName) {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return Collections.EMPTY_LIST;

		return wrappedRequest.getFiles(paramOrFileName);
	}

	public MultiValueMap<String, MultipartFile> getMultiFileMap(){
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		// A new empty map is returned on each call for non-multipart requests.
		if(wrappedRequest == null) return new LinkedMultiValueMap();

		return wrappedRequest.getMultiFileMap();
	}

	public String getMultipartContentType(String paramOrFileName){
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return null;

		return wrappedRequest.getMultipartContentType(paramOrFileName);
	}

	/**
	 * Null for non-multipart requests, even though the request itself has an HTTP method.
	 */
	public HttpMethod getRequestMethod() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return null;

		return wrappedRequest.getRequestMethod();
	}

	public HttpHeaders getRequestHeaders(){
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return null;

		return wrappedRequest.getRequestHeaders();
	}

	public HttpHeaders getMultipartHeaders(String paramOrFileName){
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if(wrappedRequest == null) return null;

		return wrappedRequest.getMultipartHeaders(paramOrFileName);
	}

	@Override
	public Locale getLocale() {
		// Prefers the locale chosen by ControllerUtils at construction and falls back to the
		// container's locale when that is null.
		return locale != null ? locale : super.getLocale();
	}

	/**
	 * Get the instance of the wrapper from the request.
	 * @param request the HttpServletRequest
	 */
	public static ProjectRequestWrapper getInstance(HttpServletRequest request) {
		// Returns null for a request that was never wrapped, because the attribute is only set by
		// the constructor.
		final ProjectRequestWrapper me = (ProjectRequestWrapper)request.getAttribute(PROJECT_REQUEST_WRAPPER_INSTANCE);
		return me;
	}

	/** Request parameters to be converted to integer */ 
	static final String[] convertToIntParameters = new String[] {USER_ID, "role_id",
		GROUP_ID, "permission_id", PROJ_ID, TRACKER_ID, TASK_ID, "comment_id", "attachment_id",
		FORUM_ID, THREAD_ID, MSG_ID, "inbox_id", DOC_ID, "document_id", "dir_id", "object_id", FILE_ID,
		PARENT_ID, REPO_ID, "repo_id", BUILD_ID, "log_id", CHAT_ID, ENTITY_ID, ENTITY_TYPE_ID, LABEL_ID,
		"page", "pagesize" };
	/** The instance variable name to get this instance from request instance variables. */
	static final String PROJECT_REQUEST_WRAPPER_INSTANCE =  ProjectRequestWrapper.class.getCanonicalName()+".this";

	/**
	 * Built from convertToIntParameters, which is declared above it, so the array is initialised
	 * before this set; getParameter and getParameterValues test names against it.
	 */
	static final Set convertRequestParameterToInt = new HashSet(Arrays.asList(convertToIntParameters));
}
