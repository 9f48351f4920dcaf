package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.security.web.firewall.FirewalledRequest;

/**
 * Wraps HttpServletRequest-s so that our code can easily handle the user-context
 * of the request.
 */
public class SecurityRequestWrapper extends FirewalledRequest {

	private static final Logger log = Logger.getLogger(SecurityRequestWrapper.class);

	public static final String ANY = "any";

	public static final String IS_LOGGED_OFF = "~";

	public static final String IS_LOGGED_ON = "#";

	public static final String DOCUMENT_ADD = "document_add";

	public static final String DOCUMENT_OPEN = "document_open";

	public static final String DOCUMENT_EDIT = "document_edit";

	public static final List<String> specialRolesOrPermissions = Collections.unmodifiableList(Arrays
			.asList(new String[] { IS_LOGGED_OFF, IS_LOGGED_ON, ANY, DOCUMENT_ADD, DOCUMENT_OPEN, DOCUMENT_EDIT }));

	/**
	 * The HTTP request attribute for the original servlet path
	 */
	public static final String ORIGINAL_SERVLET_PATH = "originalServletPath";

	/**
	 * The HTTP request attribute for the original path info
	 */
	public static final String ORIGINAL_PATH_INFO = "originalPathInfo";

	private static final String IS_ROBOT_REQUEST = "IS_ROBOT_REQUEST";

	/**
	 * The logged-in user of the request, null if not set.
	 */
	private UserDto user;

	/**
	 * The user locale, taken from the request.
	 */
	private Locale locale;

	/**
	 * @param request the original <code>HttpServletRequest</code>
	 */
	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);

		// Stored as attributes at wrap time, so they keep the values from before any forward
		// changes the path.
		setAttribute(ORIGINAL_SERVLET_PATH, request.getServletPath());
		setAttribute(ORIGINAL_PATH_INFO, request.getPathInfo());
		locale = ControllerUtils.getLocale(request);
	}

	/**
	 * Resets the wrapped request if it is a firewalled request too
	 */
	@Override
	public void reset() {
		// Only passes reset() on to the wrapped request; this wrapper itself keeps no firewall
		// state to clear.
		HttpServletRequest inner = (HttpServletRequest) getRequest();
		if (inner instanceof FirewalledRequest) {
			((FirewalledRequest) inner).reset();
		}
	}

	public void setUser(UserDto user) {
		this.user=user;
	}

	public UserDto getUser() {
		// An explicitly set user takes priority. Otherwise the user comes from an existing session
		// only, because getSession(false) never creates a session.
		return user!=null ? user : ControllerUtils.getCurrentUser(getSession(false));
	}

	@Override
	public Locale getLocale() {
		return locale != null ? locale : super.getLocale();
	}

	/**
	 * Returns a boolean indicating whether the user of this request is included
	 * in the specified logical "role" or has the specified permission.
	 * The user is looked up on every call.
	 */
	@Override
	public boolean isUserInRole(String roleOrPermissionName) {
		return isUserInRole(getUser(), this, roleOrPermissionName);
	}

	@Override
	public String getRemoteUser() {
		// Null when there is no user, as the servlet API expects for unauthenticated requests.
		Principal principal = getUserPrincipal();
		String username = principal != null ? principal.getName() : null;
		return username;
	}

	/**
	 * Returns the user of this request as principal.
	 */
	@Override
	public Principal getUserPrincipal() {
		return getUser();
	}

	/**
	 * Falls back to the path info when the servlet path is empty.
	 */
    @Override
	public String getServletPath() {
    	String path=super.getServletPath();
    	if (path==null || path.length()==0) {
    		path=super.getPathInfo();
    	}
    	if (path==null) {
    		path="";
    	}
        return path;
    }

    /**
     * Marks the current HTTP request to be invoked from a robot (e.g. webcrawler).
     *
     * Multiple <code>setRobotRequest()</code> invocation does nothing, calling it as <code>setRobotRequest(false)</code> resets
     * the robot flag.
     *
     * @param robotRequest true to mark the request as robot request, false to reset the flag
     */
    public void setRobotRequest(boolean robotRequest) {
    	if (robotRequest) {
    		setAttribute(IS_ROBOT_REQUEST, Boolean.TRUE);
    	}
    	else {
    		removeAttribute(IS_ROBOT_REQUEST);
    	}
    }

    /**
     * Return true if the current HTTP request is seen as robot request (invoked by a web-crawler/webbot...)
     */
    public boolean isRobotRequest() {
    	return getAttribute(IS_ROBOT_REQUEST)!=null;
    }

    @Override
    public String toString() {
		return getServletPath();
    }

	/**
	 * Returns a boolean indicating whether the given user is included
	 * in the specified logical "role" or has the specified permission
	 * in the context of the request.
	 */
	public static boolean isUserInRole(UserDto user, HttpServletRequest request, String roleOrPermissionName) {
		if (StringUtils.isBlank(roleOrPermissionName)) {
			final String msg="Permission musn't be empty!";
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}

		if (roleOrPermissionName.equals(IS_LOGGED_OFF)) {
			return (user==null || Config.isAnonymousUser(user));
		}
		if (user==null) {
			return false;
		}

		// Project context comes from request attributes that were set earlier; without them only
		// global permissions can match.
		ProjectDto project=(ProjectDto) request.getAttribute("PROJECT_DTO");
		ProjectAwareDto projectAwareDto=(ProjectAwareDto) request.getAttribute("PROJECT_AWARE_DTO");

		boolean result=false;
		if (roleOrPermissionName.startsWith(IS_LOGGED_ON)) {
			if (Config.isAnonymousUser(user) || StringUtils.isBlank(user.getName())) {
				log.debug("isUserInRole(): Anonymous access denied");
				return false;
			}

			// cut off the initial '#,'-s :-)
			do {
				roleOrPermissionName=roleOrPermissionName.substring(1).trim();
			} while (roleOrPermissionName.startsWith(","));
		}

		if (StringUtils.isBlank(roleOrPermissionName)) {
			result=true;
		}
		else if (roleOrPermissionName.equals(ANY)) {
			result=projectAwareDto!=null;
		}
		else {
			// The same string is decoded against each permission enum in turn, so one list may mix
			// global, project and tracker names.
			EntityCache cache = EntityCache.getInstance(user);
			// check if the user has global permission
			Set<UserPermission> userPermissions = EnumSetHandler.decode(UserPermission.class, roleOrPermissionName);
			if (cache.hasPermission(userPermissions)) {
				return true;
			}

			// check if the user has project specific permission
			if (project!=null) {
				Set<ProjectPermission> projectPermissions = EnumSetHandler.decode(ProjectPermission.class, roleOrPermissionName);
				if (cache.hasPermission(project, projectPermissions)) {
					return true;
				}
			}

			if (projectAwareDto!=null) {
				if (projectAwareDto instanceof ScmRepositoryDto || projectAwareDto instanceof ScmChangeSetDto) {
					Set<ScmRepositoryPermission> repositoryPermissions=EnumSetHandler.decode(ScmRepositoryPermission.class, roleOrPermissionName);
					ScmRepositoryDto repository=null;
					if (projectAwareDto instanceof ScmChangeSetDto) {
						repository=((ScmChangeSetDto) projectAwareDto).getRepository();
					}
					else {
						repository=(ScmRepositoryDto)projectAwareDto;
					}
					if (ScmRepositoryManager.getInstance().hasUserPermission(user, repository, repositoryPermissions)) {
						return true;
					}
				}

				if (projectAwareDto instanceof TrackerDto || projectAwareDto instanceof TrackerItemDto) {
					Set<TrackerPermission> trackerPermissions=EnumSetHandler.decode(TrackerPermission.class, roleOrPermissionName);
					// When the string names real tracker permissions, the document_* rules below
					// are not used, even if they also appear in the string.
					if (trackerPermissions!=null && trackerPermissions.size()>0) {
						int access=0;
						if (projectAwareDto instanceof TrackerItemDto) {
							access=TrackerItemFieldHandler.getInstance(cache).getUserItemAccess((TrackerItemDto)projectAwareDto);
						} else {
							access=cache.getAccess((TrackerDto)projectAwareDto);
						}
						for(TrackerPermission trackerPermission: trackerPermissions) {
							if (trackerPermission.check(access)) {
								if (log.isDebugEnabled()) {
									log.debug("isUserInRole user: <" + user.getName() + "> role/permission: <" + roleOrPermissionName + "> true");
								}
								return true;
							}
						}
					}
					else if (StringUtils.contains(roleOrPermissionName, DOCUMENT_OPEN)) {
						// Opening is allowed on a tracker itself but refused on a tracker item.
						return (projectAwareDto instanceof TrackerDto);
					}
					else if (StringUtils.contains(roleOrPermissionName, DOCUMENT_EDIT) || StringUtils.contains(roleOrPermissionName, DOCUMENT_ADD)) {
						if (projectAwareDto instanceof TrackerDto) {
							int access=cache.getAccess((TrackerDto) projectAwareDto);
							if (StringUtils.contains(roleOrPermissionName, DOCUMENT_EDIT)) {
								return TrackerPermission.issue_edit.check(access) || TrackerPermission.issue_edit_not_own.check(access);
							}
							else {
								return TrackerPermission.issue_add.check(access);
							}
						}
						else {
							return false;
						}
					}
				}
				else if (projectAwareDto instanceof ArtifactDto) {
					ArtifactDto artifact=(ArtifactDto)projectAwareDto;
					// if artifact is a user/personal page then we check if the artifact is under the user
					if (artifact instanceof WikiPageDto && hasUserWikiPagePermission(user, (WikiPageDto)artifact, roleOrPermissionName)) {
						if (log.isDebugEnabled()) {
							log.debug("User "+user.getName()+" has permission <"+roleOrPermissionName+"> on wiki page: "+artifact);
						}
						return true;
					}

					if (StringUtils.contains(roleOrPermissionName, DOCUMENT_EDIT) || StringUtils.contains(roleOrPermissionName, DOCUMENT_ADD)) {
						return artifact.isWritable();
					}
					else if (StringUtils.contains(roleOrPermissionName, DOCUMENT_OPEN)) {
						return artifact.isReadable();
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("isUserInRole user: <" + user.getName() + "> role/permission: <" + roleOrPermissionName + "> "+result);
		}
		return result;
	}

	/**
	 * Checks whether the wikiPage is a writable user page and any of the
	 * whitespace separated permissions is a 'document_' permission or 'any'.
	 *
	 * @param user the user to check
	 * @param wikiPage page to check the access for
	 * @param roleOrPermissionName the roles or permission being checked
	 * @return true if the user may have permission on the parameter page
	 */

	public static boolean hasUserWikiPagePermission(UserDto user, WikiPageDto wikiPage, String roleOrPermissionName) {
		boolean hasPermission = false;
		if (wikiPage.isUserPage() && wikiPage.isWritable()) {
			StringTokenizer st=new StringTokenizer(roleOrPermissionName);
			while (!hasPermission && st.hasMoreTokens()) {
				String permission=st.nextToken().trim();
				hasPermission |= permission.startsWith("document_");
				hasPermission |= ANY.equals(permission);
			}
		}
		return hasPermission;
	}

}
