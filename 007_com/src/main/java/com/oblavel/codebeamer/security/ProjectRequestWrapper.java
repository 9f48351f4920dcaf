/*
 * Wraps a servlet request so that, while it is built, the entity the request addresses is found,
 * checked and stored as request attributes. The constructor registers the wrapper on the request
 * and runs setProjectDataIntoRequest, which calls findProjectAwareByRequest. That method tries the
 * restful path first, then resolves the first id parameter in ReferenceParameters order through
 * the per-user EntityCache, then an approval workflow id. A found project that differs from the
 * session's current one becomes current. Denied or unlicensed targets raise AccessRightsException,
 * and overridden parameter getters force the listed id parameters to integer text.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.review.ReviewController;
import com.oblavel.codebeamer.controller.support.review.ReviewSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactApprovalDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.ReviewDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.ui.view.ToolMenuRenderer;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.springframework.web.util.WebUtils;

/**
 * Adds project resolution to SecurityRequestWrapper. MultipartHttpServletRequest is implemented
 * only by delegation, so code expecting a multipart request can take this wrapper whether or not
 * the underlying request is multipart.
 */
public class ProjectRequestWrapper extends SecurityRequestWrapper implements MultipartHttpServletRequest {

	private static final Logger logger = Logger.getLogger(ProjectRequestWrapper.class);

	/** Used to correct the integer parsing problem for URLs like /issue/123##. */
	private static final Pattern wrongIntegerPattern = Pattern.compile("^([0-9]+)#+");

	/**
	 * PROJECT_DTO serves both as a request attribute and as a session attribute. PROJECT_AWARE_DTO
	 * and DTO_BASELINE_ID are set only on the request.
	 */
	public static final String PROJECT_DTO = "PROJECT_DTO";
	public static final String PROJECT_AWARE_DTO = "PROJECT_AWARE_DTO";
	public static final String DTO_BASELINE_ID = "DTO_BASELINE_ID";
	/**
	 * These are request parameter names. Those also listed in convertToIntParameters reach every
	 * caller of getParameter as integer text.
	 */
	public static final String USER_ID = "user_id";
	public static final String PROJ_ID = "proj_id";
	public static final String ROLE_ID = "role_id";
	public static final String TASK_ID = "task_id";
	public static final String TRACKER_ID = "tracker_id";
	public static final String BRANCH_ID = "branchId";
	public static final String FORUM_ID = "forum_id";
	public static final String MSG_ID = "msg_id";
	public static final String THREAD_ID = "thread_id";
	public static final String DOC_ID = "doc_id";
	public static final String DIR_ID = "dir_id";
	public static final String REVISION = "revision";
	public static final String VERSION = "version";
	public static final String CHAT_ID = "chat_id";
	public static final String COMMIT_ID = "commit_id";
	public static final String ENTITY_TYPE_ID = "entityTypeId";
	public static final String ENTITY_ID = "entityId";
	public static final String LABEL_ID = "labelId";
	public static final String PARENT_ID = "parent_id";
	public static final String REPO_ID = "repositoryId";
	public static final String COMMENT_ID = "commentId";

	public static final String IGNORE_DELETED_FLAG = "ignoreDeletedFlag";
	public static final String ITEM_IDS = "itemIds";
	public static final String PARENT_ID_AMOUNT = "parentIdAmount";
	public static final String ARTIFACT_IDS = "artifactIds";
	public static final String BRANCH_GROUP_ID = "branchGroupId";

	/** The URL for the user homepage. */
	public static final String USER_HOME_WIKIPAGE_RESOURCE_URL = "/user";

	/** The resource URL used to access project information. */
	public static final String PROJECT_RESOURCE_URL = StringUtils.substringBeforeLast("/project/", "/");
	/** The resource URL used to access wiki pages and folders. */
	public static final String WIKIPAGE_RESOURCE_URL = StringUtils.substringBeforeLast("/wiki/", "/");
	/** The resource URL used to access queries. */
	public static final String QUERY_RESOURCE_URL = StringUtils.substringBeforeLast("/query/", "/");
	/** The resource URL used to access directories. */
	public static final String DIRECTORY_RESOURCE_URL = StringUtils.substringBeforeLast("/dir/", "/");
	/** The resource URL used to access documents. */
	public static final String DOCUMENT_RESOURCE_URL = StringUtils.substringBeforeLast("/doc/", "/");
	/** The resource URL used to access trackers. */
	public static final String TRACKER_RESOURCE_URL = StringUtils.substringBeforeLast("/tracker/", "/");
	/** The resource URL used to access categories. */
	public static final String CATEGORY_RESOURCE_URL = StringUtils.substringBeforeLast("/category/", "/");
	/** The resource URL used to access tracker items. */
	public static final String TRACKER_ITEM_RESOURCE_URL = StringUtils.substringBeforeLast("/issue/", "/");
	/** The resource URL used to access config items. */
	public static final String CONFIG_ITEM_RESOURCE_URL = StringUtils.substringBeforeLast("/item/", "/");
	/** The resource URL used to access repositories. */
	public static final String REPOSITORY_RESOURCE_URL = StringUtils.substringBeforeLast("/repository/", "/");
	/** The resource URL used to access reviews. */
	public static final String REVIEW_RESOURCE_URL = StringUtils.substringBeforeLast("/review/", "/");
	
	/**
	 * Threshold for query ids in findProjectAwareByRestfulUrl: ids above it are looked up as
	 * stored queries, and ids at or below it become predefined query placeholders.
	 */
	public static final Integer INVALID_ID = -1;

	/**
	 * These singletons are fetched once when the class loads and are shared by every wrapper
	 * instance and thread.
	 */
	private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();
	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
	private static final CbQLManager cbqLManager = CbQLManager.getInstance();
	private static final TrackerManager trackerManager = TrackerManager.getInstance();
	private static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();
	private static final ArtifactApprovalDao artifactApprovalDao = ArtifactApprovalDaoImpl.getInstance();
	private static final ReviewSupport reviewSupport = ReviewSupport.getInstance();

	/*
	 * Defines mappings between request parameters and object types.
	 * Mapping consists of pairs. 1st element is request parameter name, second is reference to entity type
	 * specified as map, string parameter name for type id, or integer constant.
	 */
	private static final Map<String, Object> ReferenceParameters = new LinkedHashMap<String, Object>();
	/**
	 * Maps an entity type to the parameter holding its version. getReference(String, Object) wraps
	 * a reference of one of these types in a VersionReferenceDto when that parameter is an
	 * integer.
	 */
	private static final Map<Integer, String> VersionedTypes;

	static {
		// Nested mapping for tracker_id, tried in insertion order. A positive parent_id turns the
		// reference into a tracker item with that id, and only without one does the null key map
		// tracker_id itself to a tracker. For example, tracker_id=5&parent_id=9 gives tracker item
		// 9, while tracker_id=5 alone gives tracker 5.
		Map<String,Object> TrackerMapping = new LinkedHashMap<String, Object>(4);
		// Insertion order is the lookup priority, because findProjectAwareByRequest stops at the
		// first parameter that yields a reference. entityId takes its type id from the
		// entityTypeId parameter rather than from a constant.
		ReferenceParameters.put(ENTITY_ID,ENTITY_TYPE_ID);
		ReferenceParameters.put(TASK_ID, EntityCache.TRACKER_ITEM_TYPE);
		ReferenceParameters.put(TRACKER_ID, TrackerMapping);
			TrackerMapping.put(PARENT_ID, EntityCache.TRACKER_ITEM_TYPE);
			TrackerMapping.put(null, EntityCache.TRACKER_TYPE);
		ReferenceParameters.put(BRANCH_ID, EntityCache.TRACKER_TYPE);
		ReferenceParameters.put(DOC_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(DIR_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(CHAT_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(PARENT_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(COMMENT_ID, EntityCache.ARTIFACT_TYPE);
		ReferenceParameters.put(PROJ_ID, EntityCache.PROJECT_TYPE);
		ReferenceParameters.put(REPO_ID, EntityCache.REPOSITORY_TYPE);
		ReferenceParameters.put(COMMIT_ID, EntityCache.TRACKER_ITEM_TYPE);
		ReferenceParameters.put(THREAD_ID, EntityCache.TRACKER_ITEM_TYPE);
		ReferenceParameters.put(FORUM_ID, EntityCache.TRACKER_TYPE);
		ReferenceParameters.put(MSG_ID, EntityCache.ARTIFACT_TYPE);

		VersionedTypes = new LinkedHashMap<Integer, String>(4);
		VersionedTypes.put(EntityCache.ARTIFACT_TYPE, REVISION);
		VersionedTypes.put(EntityCache.TRACKER_TYPE, REVISION);
		VersionedTypes.put(EntityCache.TRACKER_ITEM_TYPE, REVISION);
	}

	/**
	 * getParameter and getParameterValues force the values of these names to integer text. The
	 * list includes the paging parameters page and pagesize, which are not entity ids.
	 */
	final static String[] convertToIntParameters = new String[] { USER_ID, ROLE_ID, "permission_id", PROJ_ID,
		TRACKER_ID, TASK_ID, "comment_id", "attachment_id", FORUM_ID, THREAD_ID, MSG_ID, "inbox_id", DOC_ID,
		"document_id", DIR_ID, "object_id", PARENT_ID, REPO_ID, "repo_id", CHAT_ID, ENTITY_ID, ENTITY_TYPE_ID, LABEL_ID,
		"page", "pagesize" };

	/**
	 * Set form of the list, used for the membership test on each parameter read.
	 */
	final static Set convertRequestParameterToInt = new HashSet(Arrays.asList(convertToIntParameters));

	/**
	 * The wrapper is stored on the wrapped request before resolution runs, so getInstance on that
	 * request returns it even when resolution then throws AccessRightsException.
	 */
	public ProjectRequestWrapper(final HttpServletRequest request) throws AccessRightsException {
		super(request);
		request.setAttribute(PROJECT_REQUEST_WRAPPER_INSTANCE, this);
		setProjectDataIntoRequest();
	}

	/**
	 * Resolves the currently selected project and project aware entity from the request and stores them as request attributes.<br/>
	 * If the requested object's project differs from the current project, it becomes the current project.
	 *  
	 * @throws AccessRightsException if accessing the requested object is not allowed for the user
	 */
	protected void setProjectDataIntoRequest() throws AccessRightsException {
		// Without an existing session, nothing is resolved or checked and no attribute is set.
		// getSession(false) does not create a session.
		final HttpSession session = this.getSession(false);
		if (session == null) {
			return;
		}

		// The user may be null. In that case findProjectAwareByRestfulUrl returns null at once,
		// while the parameter-based lookup still runs.
		UserDto user = getUser();
		EntityCache cache = EntityCache.getInstance(user);
		// find the requested object by request parameters or restful based url
		ProjectAwareDto projectAware = findProjectAwareByRequest(user, cache);
		ProjectDto project = null;

		if (projectAware != null) {
			setAttribute(PROJECT_AWARE_DTO, projectAware);

			// An entity outside any project clears the session's current project and leaves
			// PROJECT_DTO unset on the request.
			project = projectAware.getProject();
			if (project == null) {
				session.removeAttribute(PROJECT_DTO);
				return;
			}
		} else {
			// Without a project-aware entity, the project can only come from a parameter reference
			// that findProjectAwareByRequest resolved to a ProjectDto and stored under
			// PROJECT_DTO.
			project = (ProjectDto) getAttribute(PROJECT_DTO);
		}

		final ProjectDto currentProject = (ProjectDto) session.getAttribute(PROJECT_DTO);

		if (project == null || IdentifiableDto.equals(project, currentProject)) {
			/* Switching to the project which is associated with the newly requested object
			 * is not needed for the following cases:
			 * 1) The newly requested object is not associated with a project => project == null
			 * 2) The requested object's project is same with the current project
			 */
			setAttribute(PROJECT_DTO, currentProject);
			return;
		}

		// Only here does the requested project replace the session's current one. This method does
		// not itself set PROJECT_DTO on the request in this case.
		ControllerUtils.setCurrentProject(this, project);
	}

	/**
	 * Gets a request parameter as Integer value.
	 *
	 * @param name the parameter name
	 * @return the Integer value of the request parameter
	 */
	protected Integer getIntegerRequestParameter(final String name) {
		// The value goes through the overridden getParameter, so for names in
		// convertToIntParameters non-numeric text already arrives as -1. For other names any parse
		// failure, such as 12x, yields null, and " 42 " yields 42 after trimming.
		final String par = getParameter(name);
		if (par == null) {
			return null;
		}
		try {
			return Integer.valueOf(par.trim());
		} catch (final Throwable ex) {
			return null;
		}
	}

	/*
	 * Get entity reference by using the request parameter name from ReferenceParameters map
	 */
	protected ReferenceDto<?> getReference(Integer id, Object type) {
		// Ids of zero or below are rejected, which also drops the -1 that forceParameterAsInteger
		// produces for non-numeric input.
		if (id == null || id <= 0 || type == null) {
			return null;
		}

		Integer typeId = null;

		if (type instanceof Integer) {
			typeId = (Integer) type;
		} else if (type instanceof String) {
			// A String type names another parameter that holds the type id, as entityId does with
			// entityTypeId.
			typeId = getIntegerRequestParameter((String) type);
		} else if (type instanceof Map) {
			// Each entry recurses: a non-null key supplies a different id parameter, and the null
			// key reuses this id. The first non-null reference wins; if none matches, typeId stays
			// null and null is returned.
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) type).entrySet()) {
				ReferenceDto check = getReference((entry.getKey() != null) ? getIntegerRequestParameter(entry.getKey()) : id, entry.getValue());
				if (check != null) {
					return check;
				}
			}
		}

		if (typeId != null) {
			return new ReferenceDto(typeId, id);
		}

		return null;
	}

	/*
	 * Converts request param with numeric value into entity reference
	 */
	protected ReferenceDto<?> getReference(String param, Object type) {
		// For example, doc_id=10&revision=3 gives a VersionReferenceDto for artifact 10, version
		// 3. A missing or non-integer revision leaves the plain reference.
		ReferenceDto<?> result = getReference(getIntegerRequestParameter(param), type);
		if (result != null) {
			String versionParam = VersionedTypes.get(result.getTypeId());
			if (versionParam != null) {
				Integer version = getIntegerRequestParameter(versionParam);
				if (version != null) {
					result = new VersionReferenceDto<>(result, version);
				}
			}
		}
		return result;
	}

	/**
	 * Find the entity that is associated with the currently requested URL.
	 * First, the URL is checked whether it is a restful one.
	 * If no entity dto is found successfully, the http request parameters are checked.
	 * 
	 * @param user
	 * @param cache
	 * @return the entity that should be associated with the currently requested page 
	 * @throws AccessRightsException 
	 */
	protected ProjectAwareDto findProjectAwareByRequest(UserDto user, EntityCache cache) throws AccessRightsException {
		// Options are decoded from the options parameter and applied to the cache only for the
		// duration of each lookup.
		EnumSet<EntityCache.Option> options = EnumSetHandler.decode(EntityCache.Option.class, getParameter("options"));

		// 1. check the restful url's
		ProjectAwareDto projectAware = findProjectAwareByRestfulUrl(user, cache, options);

		if (projectAware != null) {
			return projectAware;
		}

		// 2. check the basic http request parameters
		for (Map.Entry<String, Object> param : ReferenceParameters.entrySet()) {
			ReferenceDto ref = getReference(param.getKey(), param.getValue());
			if (ref == null) {
				continue;
			}
			// setOptions returns the previous options, which the finally block restores even when
			// resolution throws AccessRightsException.
			EnumSet<EntityCache.Option> orig = cache.setOptions(ref.getTypeId(), options);
			try {
				NamedDto entity = cache.resolve(ref);
				
				// A read-only tracker without a license is treated as not found, which leads to
				// the access-denied exception below.
				if(entity!=null && entity instanceof ReadOnlyTrackerDto){
					TrackerDto trackerDto=(TrackerDto)entity;
					boolean hasLicense=trackerManager.hasLicenseToTracker(trackerDto);
					
					if(!hasLicense){
						entity=null;
					}
				}

				if (entity == null) {
					MessageSource messageSource = ControllerUtils.getMessageSource(this);
					String typeClass = EntityReferenceManager.getReferencedObjectsGeneralType(ref.getTypeId());
					String typeName = EntityReferenceManager.getReferencedObjectsType(ref.getTypeId());
					// The default label strips one trailing s and lowercases the rest. A type name
					// Trackers would give tracker when no typeClass.label message exists.
					if (typeName.endsWith("s")) {
						typeName = typeName.substring(0, typeName.length() - 1);
					}
					typeName = messageSource.getMessage(typeClass + ".label", null, typeName.toLowerCase(), getLocale());
					String errmsg = messageSource.getMessage("error.access.to.entity.denied", new Object[] { (user == null) ? null : user.getName(), typeName, ref.getId() },
							"User {0} has no permission to access {1} with id = {2}", getLocale());

					throw new AccessRightsException(errmsg);
				}
				if (entity instanceof ProjectAwareDto) {
					// A versioned reference whose version is a baseline records that version under
					// DTO_BASELINE_ID before the license check below.
					if (ref instanceof VersionReferenceDto) {
						VersionReferenceDto<?> vref = (VersionReferenceDto<?>) ref;
						if (ArtifactDaoImpl.getInstance().isBaseline(vref.getVersion())) {
							setAttribute(DTO_BASELINE_ID, vref.getVersion());
						}
					}
					
					// A read-only tracker item whose tracker is missing or unlicensed is not
					// returned. The break skips the remaining parameters and falls through to the
					// approval workflow step instead of throwing.
					if(entity instanceof ReadOnlyTrackerItemDto) {
						ReadOnlyTrackerItemDto trackerItemDto = (ReadOnlyTrackerItemDto) entity;

						boolean hasLicense = (trackerItemDto.getTracker()!=null) ? trackerManager.hasLicenseToTracker(trackerItemDto.getTracker()) : false;
						
						if(hasLicense) {
							return (ProjectAwareDto) entity;							
						} else {
							break;
						}					
					} else {
						return (ProjectAwareDto) entity;						
					}
					
				} else if (entity instanceof ProjectDto) {
					// A project is not itself project-aware. It is stored for
					// setProjectDataIntoRequest, and returning null skips the approval workflow
					// step.
					setAttribute(PROJECT_DTO, entity);
					return null;
				} else {
					// Any other resolved type ends the parameter scan without a result.
					break;
				}
			} finally {
				cache.setOptions(ref.getTypeId(), orig);
			}
		}

		// 3. check the current approval
		Integer id = getIntegerRequestParameter("approvalworkflow_id");
		if (id == null) {
			return null;
		} else if ((projectAware = artifactApprovalDao.findApprovalWorkflowById(user, id)) != null) {
			return projectAware;
		} else {
			MessageSource messageSource = ControllerUtils.getMessageSource(this);
			String errmsg = messageSource.getMessage("artifact.approval.workflow.access.denied", new Object[] { (user == null) ? null : user.getName(), id },
					"User {0} has no permission to access artifact approval workflow with id = {1}", getLocale());

			throw new AccessRightsException(errmsg);
		}
	}

	/**
	 * Resolves a new review, or existing tracker item, wiki page, folder, document, tracker, repository or CBQL query
	 * as project aware using a restful URL.
	 * Also creates the home wiki page of the user or project if it is missing.
	 * Returns null if the logged in user is null.
	 *  
	 * @return the resolved object, or null if no object is resolved.
	 * @throws AccessRightsException when the logged in user has no permission to access the
	 *         requested object
	 */
	protected ProjectAwareDto findProjectAwareByRestfulUrl(UserDto user, EntityCache cache, EnumSet<EntityCache.Option> options) throws AccessRightsException {
		
		final String servletPath = this.getServletPath();
		final String pathInfo = this.getPathInfo();

		// Without a user no restful URL is honoured, so this method cannot throw an access
		// exception in that case.
		if (user == null) {
			logger.warn("User isn't logged in, no ProjectAwareDto can be provided, servletPath <" + servletPath + "> pathInfo <" + pathInfo + ">");
			return null;
		}

		String resourceName = servletPath;
		String resourceIdString = null;
		Integer resourceId = null;
		Integer version = null;
		boolean restfulUrl = false;

		try {
			// Takes the first path segment after the leading slash and cuts it at &. So
			// /12534471&foo=bar gives 12534471 and /12/history gives 12. A null pathInfo leaves
			// resourceIdString null.
			resourceIdString = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substring(pathInfo, 1), "/"), "&");
			// special case, example /issue/12534471&foo=bar, we need to omit the parameters
			resourceIdString = StringUtils.trim(URLDecoder.decode(resourceIdString, "UTF-8"));

			// matches() needs the whole string to fit, so 123## becomes 123 while 123#x stays
			// unchanged and then fails to parse.
			Matcher m = wrongIntegerPattern.matcher(resourceIdString);
			if (m.matches()) {
				resourceIdString = m.group(1);
			}

			// A non-numeric segment leaves resourceId null but keeps resourceIdString. The user
			// and project branches use that string as a name, and the query branch compares it
			// with new.
			resourceId = Integer.valueOf(resourceIdString);
		} catch (final Exception e) {
			// there is no resourceId specified in the pathinfo
		}

		// restfulUrl marks that the URL addressed a specific resource. When it is set and nothing
		// resolves, the method throws instead of letting the parameter scan run.
		ProjectAwareDto resolved = null;

		// A bare /user opens the logged-in user's own home page. It is created when the user has
		// none, and the user reloaded from the cache is then stored as current user.
		if (resourceName.equals(USER_HOME_WIKIPAGE_RESOURCE_URL) && resourceIdString == null) {
			WikiPageDto wikiPage = null;
			if ((user = cache.getUser(user)) != null) {
				if (user.getWikiHomepageId() != null) {
					wikiPage = (WikiPageDto) cache.getArtifact(user.getWikiHomepageId());
				} else {
					wikiPage = wikiPageManager.findOrCreateUserHomePage(user, user, this);
					ControllerUtils.setCurrentUser(this, cache.getUser(user));
				}
				// By operator precedence this reads (neither home page nor dashboard) or (not
				// owned by the user), and either case rejects the page.
				if (wikiPage != null && (!wikiPage.isUserHomePage() && !wikiPage.isUserDashboard() || !wikiPage.getOwner().getId().equals(user.getId()))) {
					wikiPage = null;
				}
			}

			restfulUrl = true;
			resolved = wikiPage;
		} else if (resourceName.equals(USER_HOME_WIKIPAGE_RESOURCE_URL)) {
			UserDto otherUser = null;
			if (resourceId != null) {
				restfulUrl = true;
				otherUser = cache.getUser(resourceId);
			} else if (resourceIdString != null) {
				otherUser = UserDaoImpl.getInstance().findByName(resourceIdString);
			}
			if (otherUser != null) {
				WikiPageDto wikiPage = wikiPageManager.findOrCreateUserHomePage(user, otherUser, this);
				if (wikiPage != null && (!wikiPage.isUserHomePage() && !wikiPage.isUserDashboard() || !wikiPage.getOwner().getId().equals(otherUser.getId()))) {
					wikiPage = null;
				}
				resolved = wikiPage;
				restfulUrl = true;
			}
		} else if (resourceName.equals(PROJECT_RESOURCE_URL) && !StringUtils.contains(pathInfo, "/scm/repositories")) {
			ProjectDto project = null;

			if (resourceId != null) {
				restfulUrl = true;
				// Applies the request's options to project lookups. options now holds the previous
				// set, which the finally block puts back.
				options = cache.setOptions(EntityCache.PROJECT_TYPE, options);
				try {
					project = cache.getProject(resourceId);
				} finally {
					cache.setOptions(EntityCache.PROJECT_TYPE, options);
				}
			} else if (resourceIdString != null) {
				// A non-numeric segment is tried first as a key name for the user, then as a plain
				// name. When neither matches, the URL is not treated as restful.
				project = projectDao.findByKeyName(user, resourceIdString);
				if (project == null) {
					project = projectDao.findByName(resourceIdString);
				}
			}

			if (project != null) {
				Set<String> disabled = ToolMenuRenderer.getDisabledMenuItems(project);
				WikiPageDto wikiPage = null;
				// The wiki home page is preferred unless the path ends with /tracker or wikispace
				// is unlicensed or disabled. A stored wiki id that no longer loads falls back to
				// the tracker home page, and a missing home page id leads to creation.
				if (!StringUtils.endsWith(pathInfo, "/tracker") && licenseCode.isEnabled("wikispace") && !disabled.contains("wikispace")) {
					if (project.getWikiHomepageId() != null) {
						wikiPage = (WikiPageDto) cache.getArtifact(project.getWikiHomepageId());
						if (wikiPage == null && licenseCode.isEnabled("trackers")) {
							wikiPage = (WikiPageDto) cache.getArtifact(project.getTrackerHomepageId());
						}
					} else {
						wikiPage = wikiPageManager.findOrCreateProjectHomePage(user, project, this);
					}
				} else if (licenseCode.isEnabled("trackers") && !disabled.contains("tracker")) {
					if (project.getTrackerHomepageId() != null) {
						wikiPage = (WikiPageDto) cache.getArtifact(project.getTrackerHomepageId());
					} else {
						wikiPage = wikiPageManager.findOrCreateTrackerHomePage(user, project, this);
					}
				}

				// A page that is neither a project home page nor a tracker home page is discarded.
				if (wikiPage != null && !wikiPage.isProjectHomePage() && !wikiPage.isTrackerHomePage()) {
					wikiPage = null;
				}

				// Else if there is no available wiki page in the project for forwarding to the user, we are forwarding
				// to the first available tool
				restfulUrl = true;
				resolved = wikiPage;
				// Without a usable home page, the first tool that is licensed, permitted and not
				// disabled gets a ProjectForwarder, in this order: documents, CMDB, reports, SCM,
				// members, admin. If none applies, resolved stays null and, since restfulUrl is
				// set, access is denied.
				if (resolved == null) {
					if (licenseCode.isEnabled("documents") && cache.hasPermission(project, ProjectPermission.document_view) && !disabled.contains("docs")) {
						resolved = new ProjectForwarder(project, "/proj/doc.do?proj_id=" + project.getId());
					} else if (licenseCode.isEnabled("CMDB") && cache.hasPermission(project, ProjectPermission.cmdb_view) && !disabled.contains("cmdb")) {
						resolved = new ProjectForwarder(project, "/proj/cmdb.do?proj_id=" + project.getId());
					} else if (licenseCode.isEnabled("reports") && cache.hasPermission(project, ProjectPermission.tracker_report) && !disabled.contains("report")) {
						resolved = new ProjectForwarder(project, "/proj/report.do?proj_id=" + project.getId());
					} else if (licenseCode.isEnabled("scm") && cache.hasPermission(project, ProjectPermission.scm_view) && !disabled.contains("sources")) {
						resolved = new ProjectForwarder(project, "/proj/" + project.getId() + "/scm/repositories");
					} else if (cache.hasPermission(project, ProjectPermission.members_view)) {
						resolved = new ProjectForwarder(project, "/proj/members.spr?proj_id=" + project.getId());
					} else if (cache.hasPermission(project, ProjectPermission.project_admin)) {
						resolved = new ProjectForwarder(project, "/proj/admin.spr?proj_id=" + project.getId());
					}
				}
			}
		} else if (resourceName.equals(WIKIPAGE_RESOURCE_URL)) {
			if (resourceId != null) {
				ArtifactDto artifact = null;
				// The revision parameter selects a versioned artifact, and otherwise the current
				// one is loaded. Anything that is not a wiki page leaves resolved null.
				if ((version = getIntegerRequestParameter(REVISION)) != null) {
					artifact = (ArtifactDto) cache.resolve(new VersionReferenceDto(EntityCache.ARTIFACT_TYPE, resourceId, version));
				} else {
					artifact = cache.getArtifact(resourceId);
				}

				if (artifact instanceof WikiPageDto) {
					WikiPageDto wikiPage = (WikiPageDto) artifact;
					// Tracker pages need the trackers license. A user page owned by the current
					// user resolves without the wikispace license, and all other pages need
					// wikispace.
					if (wikiPage.isTrackerPage()) {
						resolved = licenseCode.isEnabled("trackers") ? wikiPage : null;
					} else if (wikiPage.isUserPage() && IdentifiableDto.equals(wikiPage.getOwner(), user)) {
						// a wiki page belonging to a user is only accessible by that user
						resolved = wikiPage;
					} else if (licenseCode.isEnabled("wikispace")) {
						resolved = wikiPage;
					}
				}
				restfulUrl = true;
			}
		} else if (resourceName.equals(DIRECTORY_RESOURCE_URL) || resourceName.equals(DOCUMENT_RESOURCE_URL)) {
			// Directories and documents share this branch, and both need the documents license.
			if (resourceId != null) {
				restfulUrl = true;
				if (licenseCode.isEnabled("documents")) {
					if ((version = getIntegerRequestParameter(REVISION)) != null) {
						resolved = (ArtifactDto) cache.resolve(new VersionReferenceDto(EntityCache.ARTIFACT_TYPE, resourceId, version));
					}else {
						resolved = cache.getArtifact(resourceId);
					}
				}
			}
		} else if (resourceName.equals(TRACKER_RESOURCE_URL) || resourceName.equals(CATEGORY_RESOURCE_URL)) {
			if (resourceId != null) {
				restfulUrl = true;
				// Categories skip the trackers license check but still pass through
				// hasLicenseToTracker for the tracker itself.
				if ((resourceName.equals(TRACKER_RESOURCE_URL) && licenseCode.isEnabled("trackers")) || resourceName.equals(CATEGORY_RESOURCE_URL)) {
					TrackerDto tracker=((TrackerDto) cache.get(EntityCache.TRACKER_TYPE, resourceId));
					boolean hasLicense=(tracker!=null)? trackerManager.hasLicenseToTracker(tracker) : false;
						
					if(hasLicense) {
						resolved = (TrackerDto) cache.get(EntityCache.TRACKER_TYPE, resourceId);
					}
				}
			}
		} else if (resourceName.equals(TRACKER_ITEM_RESOURCE_URL) || resourceName.equals(CONFIG_ITEM_RESOURCE_URL) || resourceName.equals(REVIEW_RESOURCE_URL)) {
			if (resourceId != null) {
				restfulUrl = true;
				// Tracker items need the trackers license, config items need CMDB, and reviews
				// need either one.
				if ((resourceName.equals(TRACKER_ITEM_RESOURCE_URL) && licenseCode.isEnabled("trackers")) || (resourceName.equals(CONFIG_ITEM_RESOURCE_URL) && licenseCode.isEnabled("CMDB")) || (resourceName.equals(REVIEW_RESOURCE_URL) && licenseCode.isEnabled("trackers"))
						|| (resourceName.equals(REVIEW_RESOURCE_URL) && licenseCode.isEnabled("CMDB"))) {
					
					// revision takes precedence over version when both are present.
					version = getIntegerRequestParameter(REVISION);
					if (version == null) {
						// support both revision & version as request parameter
						version = getIntegerRequestParameter(VERSION);
					}

					if (version != null) {
						resolved = (TrackerItemDto) cache.resolve(new VersionReferenceDto(EntityCache.TRACKER_ITEM_TYPE, resourceId, version));
					} else {
						resolved = cache.getTrackerItem(resourceId);
					}

					// The item is also rejected when its own tracker is not licensed.
					if (resolved != null) {
						TrackerItemDto trackerItem = (TrackerItemDto) resolved;
						
						// Check license for the tracker
						if(!trackerManager.hasLicenseToTracker(trackerItem.getTracker())) {
							resolved = null;
						}
					}
				}
			} else if (REVIEW_RESOURCE_URL.equals(resourceName)) {
				// accessing a new review
				ReviewDto reviewDto = new ReviewDto();
				// Without an id, /review builds an unsaved review placeholder with the fixed
				// review id and the review tracker. restfulUrl stays false here, but resolved is
				// non-null.
				reviewDto.setId(ReviewController.REVIEWS_REVIEW_ID);
				reviewDto.setTracker(reviewSupport.getReviewTracker());
				resolved = reviewDto;
			}
		} else if (resourceName.equals(REPOSITORY_RESOURCE_URL)) {
			if (resourceId != null) {
				restfulUrl = true;
				// Repositories get no license check in this method.
				resolved = cache.getRepository(resourceId);
			}
		} else if (resourceName.equals(QUERY_RESOURCE_URL)) {
			// Every query URL is restful, so a segment that is not numeric, not blank and not new
			// ends in an access error.
			restfulUrl = true;
			if (resourceId != null) {
				// Ids from 0 upward are looked up for the user and accepted only when the artifact
				// type id is 29. Ids of -1 and below become a CbQLDto placeholder carrying that
				// negative id.
				if (resourceId > INVALID_ID) {
					ArtifactDto candidate = cbqLManager.findById(user, resourceId);
					if (candidate != null && candidate.getTypeId()!= null && (candidate.getTypeId().intValue() == 29)) {
						resolved = candidate;
					}
				} else {
					// a predefined cbql query should be used instead of a query id
					CbQLDto predefinedQuery = new CbQLDto();
					predefinedQuery.setId(resourceId);
					resolved = predefinedQuery;
				}
			}else {
				// A blank segment yields a placeholder with id 0, while new yields one with no id
				// set.
				if(StringUtils.isBlank(resourceIdString)) {
					CbQLDto newCbQlDto = new CbQLDto();
					newCbQlDto.setId(0);
					resolved = newCbQlDto;					
				} else if(resourceIdString.equals("new")){
					CbQLDto emptyCbQlDto = new CbQLDto();
					resolved = emptyCbQlDto;
				}
			}
		}

		if (restfulUrl && resolved == null) {
			MessageSource messageSource = ControllerUtils.getMessageSource(this);
			// The URL argument joins servletPath and pathInfo, so /issue and /123 are reported as
			// /issue/123.
			String errmsg = messageSource.getMessage("error.access.to.url.denied", new Object[] { (user == null) ? null : user.getName(), servletPath + pathInfo },
					"User {0} has no permission to access {1}", getLocale());
			throw new AccessRightsException(errmsg);
		}

		// version holds a value only after the wiki, document or item branches read a revision or
		// version parameter.
		if (resolved != null && ArtifactDaoImpl.getInstance().isBaseline(version)) {
			setAttribute(DTO_BASELINE_ID, version);
		}

		return resolved;
	}

	@Override
	public String getParameter(final String p) {
		String v = super.getParameter(p);
		// This applies to every caller, including the resolution code above, whenever the name is
		// in convertRequestParameterToInt.
		if (convertRequestParameterToInt.contains(p)) {
			v = forceParameterAsInteger(p, v);
		}
		return v;
	}

	private String forceParameterAsInteger(final String param, String value) {
		// Blank input becomes null, numeric text is normalised, and any other text becomes -1. For
		// example, " 42 " gives 42, while abc and the overflowing 99999999999 both give -1.
		if ((value = StringUtils.trimToNull(value)) != null) {
			int i = -1;
			try {
				i = Integer.parseInt(value);
			} catch (final NumberFormatException e) {
			}
			value = Integer.toString(i);
		}
		return value;
	}

	@Override
	public String[] getParameterValues(final String p) {
		final String[] pv = super.getParameterValues(p);
		// Each value in the array returned by the wrapped request is rewritten in place, by the
		// same rules as getParameter.
		if ((pv != null) && (pv.length > 0) && (convertRequestParameterToInt.contains(p))) {
			for (int i = 0; i < pv.length; i++) {
				pv[i] = forceParameterAsInteger(p, pv[i]);
			}
		}
		return pv;
	}

	public ProjectDto getCurrentProject() {
		// Reads the request attribute filled during construction. Nothing in this class sets it
		// when the request had no session.
		return (ProjectDto) this.getAttribute(PROJECT_DTO);
	}

	public ProjectAwareDto getCurrentProjectAware() {
		// This attribute is set only when resolution found a project-aware entity.
		return (ProjectAwareDto) this.getAttribute(PROJECT_AWARE_DTO);
	}
	
	/**
	 * Multipart methods delegate to the wrapped request when it is multipart, or wraps a multipart one (e.g. the
	 * security filter chain's firewall wrapper). Otherwise they return null or an empty value.
	 */
	private MultipartHttpServletRequest getWrappedMultipartHttpServletRequest() {
		// WebUtils.getNativeRequest walks the wrapper chain and returns null when no multipart
		// request is inside it, so each delegate below has a fallback.
		return WebUtils.getNativeRequest(getRequest(), MultipartHttpServletRequest.class);
	}

	//+++++++ MultipartHttpServletRequest methods
	@Override
	public MultipartFile getFile(String name) {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		// A request that is not multipart has no files, so the result is null.
		if (wrappedRequest == null) {
			return null;
		}
		return wrappedRequest.getFile(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map getFileMap() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			// A request that is not multipart sees an empty, immutable map.
			return Collections.EMPTY_MAP;
		}
		return wrappedRequest.getFileMap();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterator getFileNames() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			// Returns an iterator over an empty list, so callers can loop without a null check.
			return Collections.EMPTY_LIST.iterator();
		}
		return wrappedRequest.getFileNames();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<MultipartFile> getFiles(String name) {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			return Collections.EMPTY_LIST;
		}
		return wrappedRequest.getFiles(name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public MultiValueMap<String, MultipartFile> getMultiFileMap() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			// A fresh empty map is returned on each call.
			return new LinkedMultiValueMap();
		}
		return wrappedRequest.getMultiFileMap();
	}

	@Override
	public String getMultipartContentType(String paramOrFileName) {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			return null;
		}
		return wrappedRequest.getMultipartContentType(paramOrFileName);
	}

	@Override
	public HttpMethod getRequestMethod() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		// Here, as in the header getters, a request that is not multipart yields null rather than
		// the plain request's method or headers.
		if (wrappedRequest == null) {
			return null;
		}
		return wrappedRequest.getRequestMethod();
	}

	@Override
	public HttpHeaders getRequestHeaders() {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			return null;
		}
		return wrappedRequest.getRequestHeaders();
	}

	@Override
	public HttpHeaders getMultipartHeaders(String paramOrFileName) {
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		if (wrappedRequest == null) {
			return null;
		}
		return wrappedRequest.getMultipartHeaders(paramOrFileName);
	}

	
	/**
	 * Attribute key derived from the class name. The constructor stores the wrapper under it on
	 * the wrapped request.
	 */
	private static final String PROJECT_REQUEST_WRAPPER_INSTANCE = ProjectRequestWrapper.class.getCanonicalName() + ".this";

	public static ProjectRequestWrapper getInstance(final HttpServletRequest request) {
		// Returns null when no wrapper was constructed for this request.
		return (ProjectRequestWrapper) request.getAttribute(PROJECT_REQUEST_WRAPPER_INSTANCE);
	}
	
}
