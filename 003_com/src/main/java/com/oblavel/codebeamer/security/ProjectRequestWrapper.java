package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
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
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * HTTP request to wrap Project related data.
 *
 * It stores itself in a request attribute with a name based on
 * the canonical name of the class.
 *
 */
public class ProjectRequestWrapper extends SecurityRequestWrapper implements MultipartHttpServletRequest {

	/** the logger for this class */
    private static final Logger logger = Logger.getLogger(ProjectRequestWrapper.class);

    public static final String PROJECT_DTO = "PROJECT_DTO";
    public static final String PROJECT_AWARE_DTO = "PROJECT_AWARE_DTO";

    public static final String USER_ID = "user_id";
    public static final String PROJ_ID = "proj_id";
    public static final String GROUP_ID = "group_id";
    public static final String TASK_ID = "task_id";
    public static final String TRACKER_ID = "tracker_id";
    public static final String FORUM_ID = "forum_id";
    public static final String MSG_ID = "msg_id";
    public static final String THREAD_ID = "thread_id";
    public static final String DOC_ID = "doc_id";
    public static final String FILE_ID = "file_id";
    public static final String CHAT_ID = "chat_id";
    public static final String BUILD_ID = "build_id";
    public static final String ENTITY_TYPE_ID = "entityTypeId";
    public static final String ENTITY_ID = "entityId";
    public static final String LABEL_ID = "labelId";
	public static final String PARENT_ID = "parent_id";

    public static final String USER_WIKIPAGE_RESOURCE_URL  = "/user";
    public static final String WIKIPAGE_RESOURCE_URL = "/wiki";
    public static final String PROJECT_RESOURCE_URL  = "/project";
    /**
     * substringBeforeLast drops the trailing slash, giving "/issue" to match the servlet path
     * exactly.
     */
    public static final String TRACKER_ITEM_RESOURCE_URL = StringUtils.substringBeforeLast("/issue/", "/");
    public static final String CONFIG_ITEM_RESOURCE_URL = StringUtils.substringBeforeLast("/item/", "/");

    public static final Integer INVALID_ID = -1;

    private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();
    private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();
    private static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();
    private static final ArtifactApprovalDao artifactApprovalDao = ArtifactApprovalDaoImpl.getInstance();

    private static final Map<String, Object> ReferenceParameters;
    private boolean isGotoLicensePage = false;
    private boolean isTooManyUsers = false;
    private static Date oldestProjectCreationDate = null;

    static {
        // TrackerMapping is filled after being put into ReferenceParameters; only the reference is
        // stored, so the later puts still show up when the map is walked.
        Map<String, Object> TrackerMapping = new LinkedHashMap<String, Object>(4);

        // Insertion order matters: findProjectAwareByRequest walks these entries in order and
        // stops at the first parameter that yields a reference, so earlier keys take priority over
        // later ones.
        ReferenceParameters = new LinkedHashMap<String, Object>();
        // A null type means the id is resolved as a group through Acl.findGroup, which supplies
        // both the type and the object id.
        ReferenceParameters.put(GROUP_ID, null);
        // A String value names another request parameter that holds the type id, so entityId is
        // typed by the entityTypeId parameter.
        ReferenceParameters.put(ENTITY_ID, ENTITY_TYPE_ID);
        ReferenceParameters.put(TASK_ID, EntityCache.TRACKER_ITEM_TYPE);
        // A Map value is tried entry by entry: a parent_id parameter wins as a tracker item,
        // otherwise the tracker_id itself is used as a tracker.
        ReferenceParameters.put(TRACKER_ID, TrackerMapping);

        TrackerMapping.put(PARENT_ID, EntityCache.TRACKER_ITEM_TYPE);
        // The null key means "use the outer object id", here the tracker_id value.
        TrackerMapping.put(null, EntityCache.TRACKER_TYPE);

        ReferenceParameters.put(DOC_ID, EntityCache.ARTIFACT_TYPE);
        ReferenceParameters.put("dir_id", EntityCache.ARTIFACT_TYPE);

        ReferenceParameters.put(CHAT_ID, EntityCache.ARTIFACT_TYPE);
        // PARENT_ID is already a key inside TrackerMapping; this top-level entry is only reached
        // when no earlier parameter produced a reference.
        ReferenceParameters.put(PARENT_ID, EntityCache.ARTIFACT_TYPE);

        ReferenceParameters.put(FORUM_ID, EntityCache.FORUM_TYPE);
        ReferenceParameters.put(MSG_ID, EntityCache.FORUM_POST_TYPE);
        ReferenceParameters.put(THREAD_ID, EntityCache.FORUM_POST_TYPE);

        ReferenceParameters.put(FILE_ID, EntityCache.SOURCE_TYPE);

        ReferenceParameters.put(BUILD_ID, EntityCache.BUILD_TYPE);

        ReferenceParameters.put(PROJ_ID, EntityCache.PROJECT_TYPE);
    }

    /**
     * Every parameter named here is normalised by getParameter and getParameterValues: a blank
     * value stays null and text that does not parse becomes "-1".
     */
    static final String[] convertToIntParameters = new String[] {
            USER_ID, "role_id", GROUP_ID, "permission_id", PROJ_ID,
            TRACKER_ID, TASK_ID, "comment_id", "attachment_id", FORUM_ID, THREAD_ID, MSG_ID, "inbox_id",
            DOC_ID, "document_id", "dir_id", "object_id", FILE_ID,
            PARENT_ID, BUILD_ID, "log_id", CHAT_ID,
            ENTITY_ID, ENTITY_TYPE_ID, LABEL_ID};

    static final Set convertRequestParameterToInt = new HashSet(Arrays.asList(convertToIntParameters));

    /**
     * The attribute name for the request's instance
     */
    private static final String PROJECT_REQUEST_WRAPPER_INSTANCE = ProjectRequestWrapper.class.getCanonicalName() + ".this";

    /**
	 * Setup the wrapped request
	 * its project information
	 *
	 * @param request the HttpServletRequest to wrap
	 *
	 * @throws AccessRightsException if user cannot have access to project aware DTO
	 */
	public ProjectRequestWrapper(HttpServletRequest request) throws AccessRightsException {
		super(request);
		// Stored before the project data is loaded, so getInstance returns this wrapper even if
		// setProjectDataIntoRequest throws AccessRightsException.
		request.setAttribute(PROJECT_REQUEST_WRAPPER_INSTANCE, this);
		setProjectDataIntoRequest();
	}

	/**
	 * Loads the current Project data into the request
	 * if the request contains any info to load
	 *
	 * @throws AccessRightsException if user cannot have access to project aware DTO
	 */
	protected void setProjectDataIntoRequest() throws AccessRightsException {
		// Without an existing session there is no current project to compare against, so nothing
		// is resolved; false avoids creating a session here.
		HttpSession session = getSession(false);
		if (session == null) {
			return;
		}

		ProjectDto project = null;
		UserDto user = (UserDto) getUserPrincipal();
		EntityCache cache = EntityCache.getInstance(user);

		ProjectAwareDto projectAware = findProjectAwareByRequest(user, cache);

		if (projectAware != null) {
			setAttribute(PROJECT_AWARE_DTO, projectAware);
			project = projectAware.getProject();
			// An entity without a project clears the session's current project, so later requests
			// do not keep showing a stale project.
			if (project == null) {
				session.removeAttribute(PROJECT_DTO);
				return;
			}
		} else {
			// findProjectAwareByRequest may have set PROJECT_DTO when the reference resolved
			// directly to a project.
			project = (ProjectDto) getAttribute(PROJECT_DTO);
		}

		ProjectDto currentProject = (ProjectDto) session.getAttribute(PROJECT_DTO);

		// The license checks below run only when the project differs from the session's current
		// one, so a user who stays inside one project is not checked again on every request.
		if (project != null && !IdentifiableDto.equals(project, currentProject)) {
			ControllerUtils.setCurrentProject(this, project);

			//check the license
			if (licenseCode.isExpired()) {
				isGotoLicensePage = true;
				return;
			} else if (licenseCode.isEval() && !"codeBeamer FREE Edition".equals(licenseCode.getType())) {
				// Cached in a static field for the whole JVM and never refreshed, so it is read
				// from the database at most once while it is non-null.
				if (oldestProjectCreationDate == null) {
					oldestProjectCreationDate = getOldestProjectCreationDate();
				}

				if (oldestProjectCreationDate != null) {
					Calendar now = Calendar.getInstance();
					// Moves back by the eval period plus one day; for example, with 30 days left
					// the cut-off is 31 days ago, and the eval is treated as over if the oldest
					// project was created before that.
					now.add(Calendar.DAY_OF_YEAR, -(licenseCode.getExpireDateInDays() + 1));
					Date demoBeginDate = now.getTime();
					if (demoBeginDate.after(oldestProjectCreationDate)) {
						isGotoLicensePage = true;
						logger.warn("request processed");
						ActionMessages errors = new ActionMessages();
						errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.eval.expired"));
						saveErrors(errors);
						return;
					}
				}
			}

			UserLicense userLicense = licenseCode.getUserLicense();
			if (userLicense != null && userLicense.kindOf(LicenseKind.NAMED)) {
				LicenseUsers activeUsers = licenseCode.getLicensedUsers(licenseCode.getType());
	            // A negative count means more named users are active than the license allows.
	            if (activeUsers.getAvailable(userLicense.getType()) < 0) {
	                ActionMessages errors = new ActionMessages();
	                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.named.license.exceeds",
	                        activeUsers.getType(), userLicense.getUserType().toString(),
	                        activeUsers.getUsedLicenses(userLicense.getType()), userLicense.getLicenses()));
	                saveErrors(errors);
	                setAttribute("HOSTID", licenseCode.getPhysicalHostId());
	                isTooManyUsers = true;
	                return;
	            }
			}
		} else {
			//remember the current project dto
			setAttribute(PROJECT_DTO, currentProject);
		}
	}

	/**
	 * Returns the request parameter if exists and can be
	 * converted to an integer. Otherwise NULL is returned
	 *
	 * @param name the request parameter name
	 * @return the integer request parameter
	 */
    protected Integer getIntegerRequestParameter(String name) {
        // The value is already normalised by the overridden getParameter; a missing parameter is
        // null, and the resulting NullPointerException is swallowed below so null is returned.
        String value = (String) getParameter(name);

        try {
            return Integer.valueOf(value.trim());
        } catch (Throwable ex) {
            //cannot convert to an Integer, ignore
        }

        return null;
    }

    /**
     * Returns a "passive" referenced object if the referenced id is not null
     * and the referenced entity type id can be recognized by the provided object.
     *
     * @param objectId returned referenced id
     * @param entityTypeId the entity Type , possible values:
     *	1. NULL, 2. {@link Integer} integer value, 3. {@link String} parameter name, 4. {@link Map} entity based on object id
     *
     * @return referenced {@link ReferenceDto} or NULL if no information to return
     */
    protected ReferenceDto getReference(Integer objectId, Object entityTypeId) {
        // Ids of zero or less, including the -1 that getParameter gives for unparseable input,
        // never produce a reference.
        if (objectId != null && objectId.intValue() > 0) {
            Integer typeid = null;

            if (entityTypeId == null) {
                // The account group id is excluded so that it does not resolve to a group
                // reference.
                GroupDto group = GroupDto.ACCOUNT_GROUP.getId().equals(objectId) ? null : Acl.findGroup(objectId);
                if (group != null) {
                    typeid = group.getTypeId();
                    // The group lookup replaces the request id with the group's own object id.
                    objectId = group.getObjectId();
                }
            } else if (entityTypeId instanceof Integer) {
                //the value from request is an integer value
                typeid = (Integer) entityTypeId;
            } else if (entityTypeId instanceof String) {
                //the value from request is a string parameter name as reference to the integer value
                typeid = getIntegerRequestParameter((String) entityTypeId);
            } else if (entityTypeId instanceof Map){
            	for (Map.Entry<String,Object> entry : ((Map<String,Object>)entityTypeId).entrySet()) {
        			// A null key reuses the outer object id, while any other key reads that
        			// parameter's id; the first entry that resolves wins.
        			ReferenceDto check = getReference((entry.getKey() != null) ? getIntegerRequestParameter(entry.getKey()) : objectId, entry.getValue());
        			if (check != null) {
        				return check;
        			}
				}
            }

            if (typeid != null) {
                return new ReferenceDto(typeid, objectId);
            }
        }

        return null;
    }

    /**
     * Returns a "passive" referenced object if the referenced id is not null
     * and the referenced entity type id can be recognized by the provided object.
     *
     *
     * @param objectId parameter name contains the returned referenced id
     * @param entityTypeId parameter name contains the entityTypeId
     *	1. NULL, 2. {@link Integer} integer value, 3. {@link String} parameter name, 4. {@link Map} entity based on object id
     *
     * @return ReferenceDto "passive" referenced object or NULL
     */
    protected ReferenceDto getReference(String objectId, Object entityTypeId) {
        return getReference(getIntegerRequestParameter(objectId), entityTypeId);
    }

    /**
     * Search for a project aware referenced dto based on the request parameters.
     *
     * @param cache EntityCache to get project relevant data with the logged in user
     * @param user logged in user
     *
     * @return ProjectAwareDto referenced dto, or NULL if none found
     * @throws AccessRightsException if user cannot have access to project aware DTO
     */
    protected ProjectAwareDto findProjectAwareByRequest(UserDto user, EntityCache cache) throws AccessRightsException {
    	ProjectAwareDto projectAware = findProjectAwareByRestfulUrl(user, cache);
    	if (projectAware != null) {
    		return projectAware;
    	}

        for (Map.Entry<String,Object> param : ReferenceParameters.entrySet()) {
        	ReferenceDto ref = getReference(param.getKey(), param.getValue());
            if (ref == null) {
                continue;
            }

            // Only the first parameter that gives a reference is resolved; the break below ends
            // the loop even when the entity is neither project aware nor a project.
            NamedDto entity = cache.resolve(ref);
            if (entity == null) {
                //Entity has been deleted or missing permissions
                String typeName = EntityReferenceManager.getReferencedObjectsType(ref.getTypeId());
                // Turns the plural type name into a singular for the message, for example
                // "Trackers" to "Tracker".
                if (typeName.endsWith("s")) {
                    typeName = typeName.substring(0, typeName.length() - 1);
                }

                throw new AccessRightsException("User '" + (user != null ? user.getName() : null) + "' has no permission to access " + typeName.toLowerCase() + " with id=" + ref.getId());
            } else if (entity instanceof ProjectAwareDto) {
                return (ProjectAwareDto) entity;
            } else if (entity instanceof ProjectDto) {
            	setAttribute(PROJECT_DTO, entity);
            }

            break;
        }

        // Checked last, only when no referenced entity was project aware.
        Integer id = getIntegerRequestParameter("approvalworkflow_id");
        if (id != null) {
            projectAware = artifactApprovalDao.findApprovalWorkflowById(id);
        }
        return projectAware;
    }

    /**
     * Find a project aware referenced dto based on the RESTful resource URL
     *
     * @param user logged in user
     * @param cache EntityCache to get project relevant data with the logged in user
     * @return ProjectAwareDto referenced dto, or NULL if none found
     * @throws AccessRightsException if user cannot have access to project aware DTO
     */
    protected ProjectAwareDto findProjectAwareByRestfulUrl(UserDto user, EntityCache cache) throws AccessRightsException {
    	HttpServletRequest request = this;
    	String servletPath = request.getServletPath();
    	String pathInfo = request.getPathInfo();

    	if (user == null) {
    		logger.warn("User isn't logged in, no ProjectAwareDto can be provided, servletPath <" + servletPath + "> pathInfo <" + pathInfo + ">");
    		return null;
    	}

		boolean restfulUrl = false;
		String resourceName = servletPath;
		String resourceIdString = null;
		Integer resourceId = null;
    	try {
    		// Takes the first path segment after the leading slash and cuts at "&"; for example
    		// "/42/tracker" gives "42". A null pathInfo leaves the id string null.
    		resourceIdString = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.substring(pathInfo, 1), "/"), "&");
    		resourceIdString = StringUtils.trim(URLDecoder.decode(resourceIdString, "UTF-8"));
    		// When the segment is not numeric, resourceId stays null but resourceIdString keeps
    		// the text, so it can be looked up as a name or key.
    		resourceId = Integer.valueOf(resourceIdString);
    	} catch (Exception e) {
    		// e.g. if it's not a RESTful URL but something else, containing parameters, we can ignore this
		}

    	ProjectAwareDto resolved = null;

		// A bare "/user" with no path segment means the logged-in user's own home page.
		if (resourceName.equals(USER_WIKIPAGE_RESOURCE_URL) && resourceIdString == null) {
			WikiPageDto wikiPage = null;
			// logged-in user's page - in this case resourceIdString might be null
			if (user.getWikiHomepageId() != null) {
				wikiPage = (WikiPageDto) cache.getArtifact(user.getWikiHomepageId());
			} else {
				wikiPage = wikiPageManager.findOrCreateUserHomePage(user, user, this);
			}
			// Only a user home page owned by the requester is accepted; anything else is dropped
			// and triggers the access exception below.
			if (wikiPage != null && (!wikiPage.isUserHomePage() || !wikiPage.getOwner().getId().equals(user.getId()))) {
				wikiPage = null;
			}
			restfulUrl = true;
			resolved = wikiPage;
		} else if (resourceName.equals(USER_WIKIPAGE_RESOURCE_URL)) {
			UserDto otherUser = null;
			// A numeric segment marks the URL as RESTful even if the user is not found, so an
			// unknown id leads to AccessRightsException.
			if (resourceId != null) {
				// 1. /user/{userId}
				restfulUrl = true;
				otherUser = cache.getUser(resourceId);
			} else if (resourceIdString != null){
				// 2. /user/{userName}
				otherUser = Acl.findUser(resourceIdString);
			}
			if (otherUser != null) {
				WikiPageDto wikiPage = wikiPageManager.findOrCreateUserHomePage(user, otherUser, this);
				if (wikiPage != null && (!wikiPage.isUserHomePage() || !wikiPage.getOwner().getId().equals(otherUser.getId()))) {
					wikiPage = null;
				}
				resolved = wikiPage;
				restfulUrl = true;
			}
		} else if (resourceName.equals(WIKIPAGE_RESOURCE_URL)) {
			if (resourceId != null) {
				// /wiki/{wikiPageId}
				ArtifactDto found = cache.getArtifact(resourceId);
				if (found instanceof WikiPageDto) {
					WikiPageDto wikiPage = (WikiPageDto) found;
					if (wikiPage.isTrackerPage()) {
						// tracker wiki page
						resolved = licenseCode.isEnabled("trackers") ? wikiPage : null;
					} else if (wikiPage.isUserPage() && IdentifiableDto.equals(wikiPage.getOwner(), user)) {
						// user's wiki page
						resolved = wikiPage;
					} else if (licenseCode.isEnabled("wikispace")) {
						// project wiki page
						resolved = wikiPage;
					}
				}
				// Set whether or not a page was resolved, so an unknown, non-wiki or unlicensed id
				// leads to AccessRightsException.
				restfulUrl = true;
			}
		} else if (resourceName.equals(PROJECT_RESOURCE_URL)) {
			ProjectDto project = null;
			if (resourceId != null) {
				// 1. /project/{projectId}
				restfulUrl = true;
				project = cache.getProject(resourceId);
			} else if (resourceIdString != null){
				// 2. /project/{projectKey}
				project = projectDao.findByKeyName(user, resourceIdString);
				if (project == null) {
					project = projectDao.findByName(resourceIdString);
				}
			}
			if (project != null) {
				WikiPageDto wikiPage = null;
				// A "/tracker" suffix selects the tracker home page instead of the wiki home page.
				if (!pathInfo.endsWith("/tracker") && licenseCode.isEnabled("wikispace")) {
					if (project.getWikiHomepageId() != null) {
						wikiPage = (WikiPageDto) cache.getArtifact(project.getWikiHomepageId());
						if (wikiPage == null && licenseCode.isEnabled("trackers")) {
							// the Wiki homepage is not accessible, fall back to the Tracker homepage
							wikiPage = (WikiPageDto) cache.getArtifact(project.getTrackerHomepageId());
						}
					} else {
						wikiPage = wikiPageManager.findOrCreateProjectHomePage(user, project, this);
					}
				} else if (licenseCode.isEnabled("trackers")) { // Trackers tab URL will be without any resourceId, e.g. /project/{projectId}/tracker
					if (project.getTrackerHomepageId() != null) {
						wikiPage = (WikiPageDto) cache.getArtifact(project.getTrackerHomepageId());
					} else {
						wikiPage = wikiPageManager.findOrCreateTrackerHomePage(user, project, this);
					}
				}
				// Only project or tracker home pages are accepted at this URL.
				if (wikiPage != null && !wikiPage.isProjectHomePage() && !wikiPage.isTrackerHomePage()) {
					wikiPage = null;
				}
				restfulUrl = true;
				resolved = wikiPage;
			}
		} else if (resourceName.equals(CONFIG_ITEM_RESOURCE_URL) || resourceName.equals(TRACKER_ITEM_RESOURCE_URL)) {
			// /item/{itemId} or /issue/{issueId}
			if (resourceId != null) {
				restfulUrl = true;
				if (licenseCode.isEnabled("trackers")) {
					resolved = (ProjectAwareDto) cache.get(EntityCache.TRACKER_ITEM_TYPE, resourceId);
				}
			}
    	} else if (resourceName.equals("/comment") && resourceId != null) {
			// /comment/{commentId}
			restfulUrl = true;
			if (licenseCode.isEnabled("trackers")) {
				resolved = (TrackerItemCommentDto) cache.get(EntityCache.TRACKER_ITEM_COMMENT_TYPE, resourceId);
			}
		}

		// Any URL that matched a RESTful pattern but resolved nothing is refused, rather than
		// falling back to the request parameters.
		if (restfulUrl && resolved == null) {
			//entity has been deleted or missing permissions
			throw new AccessRightsException("User '" + user.getName() + "' has no permission to access '" + servletPath + pathInfo + "'");
		}

		return resolved;
	}

    /**
	 * Return a request Parameter value from the underlying request object.
	 */
	@Override
	public String getParameter(String name) {
	    String value = super.getParameter(name);
	    if (convertRequestParameterToInt.contains(name)) {
	    	// Blank values become null, not -1; only non-blank text that fails to parse becomes
	    	// "-1".
	    	if ((value = StringUtils.trimToNull(value)) != null) {
                int number = - 1;
                try {
                    number = Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                    logger.warn("Cannot parse request parameter <" + name + "> as an integer <" + value+ ">");
                }
                value = Integer.toString(number);
	        }
	    }

		return value;
	}

	/**
	 * Return an array of request parameter values from the underlying request object.
	 */
	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);

		// The values are normalised in place in the array returned by the wrapped request.
		if (values != null && values.length > 0 && convertRequestParameterToInt.contains(name)) {
			for (int ix = 0, len = values.length; ix < len; ix++) {
				if ((values[ix] = StringUtils.trimToNull(values[ix])) != null) {
					int number = - 1;
                    try {
                        number = Integer.parseInt(values[ix]);
                    } catch (NumberFormatException ex) {
                        logger.warn("Cannot parse request parameter <" + name + "> as an integer <" + values[ix]+ ">");
                    }
					values[ix] = Integer.toString(number);
				}
			}
		}

		return values;
	}
    /** @return the current project stored in the request */
    public ProjectDto getCurrentProject() {
        return (ProjectDto) getAttribute(PROJECT_DTO);
    }

    /** @return the current project aware dto stored in the request */
	public ProjectAwareDto getCurrentProjectAware() {
		return (ProjectAwareDto) getAttribute(ProjectRequestWrapper.PROJECT_AWARE_DTO);
	}

    /**
     * License expired, user should be redirected to license menu page.
     * @return license expired
     */
    public boolean isGotoLicensePage() {
        return isGotoLicensePage;
    }

    /**
     * Too many users set, user should be redirected to the error page
     * @return too many users
     */
    public boolean isTooManyUsers() {
        return isTooManyUsers;
    }

    /**
     * @return the oldest creation date studied between all the existing Projects.
     */
    private Date getOldestProjectCreationDate() {
        Date date = projectDao.findOldestCreatedAt();
        return date;
    }

    /**
     * Save previously stored error messages
     *
     * @param errors the messages to store in the request
     */
    protected void saveErrors(ActionMessages errors) {
        setAttribute(Globals.ERROR_KEY, errors);
    }
    
    /**
	 * 
	 * @return the wrapped multipart request or null
	 */
	private MultipartHttpServletRequest getWrappedMultipartHttpServletRequest() {
		if (getRequest() instanceof MultipartHttpServletRequest) {
			return (MultipartHttpServletRequest)getRequest();
		}

		// multipart requests are optional
		return null;
	}

	/**
	 * @return multipart data or null
	 */
	public MultipartFile getFile(final String name) {
		
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
			
		if (wrappedRequest == null) {
			return null;
		}

		return wrappedRequest.getFile(name);
	}
	
	/**
	 * @return multipart data or an empty map
	 */
	@SuppressWarnings("unchecked")
	public Map getFileMap() {

		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();

		if (wrappedRequest == null) {
			// An empty map is returned instead of null so that callers can iterate without a null
			// check.
			return Collections.EMPTY_MAP;
		}

		return wrappedRequest.getFileMap();
	}
	
	/**
	 * @return multipart data or an empty iterator
	 */
	@SuppressWarnings("unchecked")
	public Iterator getFileNames() {
		
		MultipartHttpServletRequest wrappedRequest = getWrappedMultipartHttpServletRequest();
		
		if (wrappedRequest == null) {
			return Collections.EMPTY_LIST.iterator();
		}

		return wrappedRequest.getFileNames();
	}

	/**
	 * Get the instance of the ProjectRequestWrapper from the request.
	 *
	 * @param request
	 *            the HttpServletRequest to be analyzed.
	 * @return the request's instance, null if none was stored.
	 */
	public static ProjectRequestWrapper getInstance(HttpServletRequest request) {
		ProjectRequestWrapper instance = (ProjectRequestWrapper) request.getAttribute(PROJECT_REQUEST_WRAPPER_INSTANCE);

		return instance;
	}

}
