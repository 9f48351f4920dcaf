package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Base for menu builders: build() screens out robot requests and the subclass fills the menu in
 * doBuild(). licenseCode is only stored here, for subclasses to read.
 */
public abstract class AbstractActionMenuBuilder<Subject> implements ActionMenuBuilder<Subject> {
	protected LicenseCode licenseCode;

	@Override
	public Map<String, ActionItem> build(HttpServletRequest request, UserDto user, Subject subject) throws Exception {
		// Robots get an empty, immutable map, so callers must not add entries to the result of
		// build().
		if (isRobotRequest(request)) { // ignore all robots
			return Collections.EMPTY_MAP;
		}

		return doBuild(request, user, subject);
	}

	protected abstract Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Subject subject) throws Exception;

	/**
	 * Is this robot request or not?
	 *
	 * @param request the request to check
	 * @return true if the request was made by a robot
	 */
	protected boolean isRobotRequest(HttpServletRequest request) {
		// Only the wrapper knows if the request came from a robot; any other request type counts
		// as a robot unless it is a Spring mock request.
		if (request instanceof ProjectRequestWrapper) {
			return ((ProjectRequestWrapper) request).isRobotRequest();
		}
		// request filters are not active - check if the request was made by a test-mock request or not
		return !(request instanceof MockHttpServletRequest);
	}

	/**
	 * This kind of <tt>isUserInRole</tt> handles both permissions and roles
	 *
	 * @param request
	 * @param user the user to check
	 * @param roleOrPermissionName can be role or permissions name
	 * @return true if the given user in a role or granted the permission
	 */
	protected boolean isUserInRole(HttpServletRequest request, UserDto user, String roleOrPermissionName) {
		return Acl.isUserInRole(user, roleOrPermissionName, request);
	}

	/**
	 * Checks whether the current user has the project admin permission in the current project
	 *
	 * @param request
	 * @return true if the current user is admin of the current project
	 */
	protected boolean isProjectAdmin(HttpServletRequest request) {
		// Without both a current user and a current project the answer is false, not an exception.
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		if (user != null && project != null) {
			// 2 is the project group type
			GroupDto group = new GroupDto(project.getGroupId(), 2, project.getId());
			boolean isProjectAdmin = Acl.hasUserPermission(user, "project_admin", group);
			return isProjectAdmin;
		}
		return false;
	}

	/**
	 * This kind of <tt>isUserInRole</tt> handles both permissions and roles
	 *
	 * @param request
	 * @param roleOrPermissionName can be role or permissions name
	 * @return true if the given user in a role or granted the permission
	 */
	protected boolean isUserInRole(HttpServletRequest request, String roleOrPermissionName) {
		return isUserInRole(request, getUser(request), roleOrPermissionName);
	}

	protected UserDto getUser(HttpServletRequest request) {
		// Throws ClassCastException if the container principal is not a UserDto; a missing
		// principal gives null.
		return (UserDto) request.getUserPrincipal();
	}

	/**
	 * Add action to the resulted Map using the Action label
	 *
	 * @param result
	 * @param action
	 */
	public static void addAction(Map<String, ActionItem> result, ActionItem action) {
		// A null action is skipped silently, so builders can pass optional actions straight in.
		// The label becomes the key, so two actions with the same label keep only the later one.
		if (action != null) {
			addAction(result, action.getLabel(), action);
		}
	}

	/**
	 * Add action to the resulted Map using the key parameter as the key
	 *
	 * @param actions
	 * @param key
	 * @param action
	 */
	public static void addAction(Map<String, ActionItem> actions, String key, ActionItem action) {
		if (action != null) {
			actions.put(key, action);
		}
	}

	/**
	 * Add all actions to the result Map in the order that they are in the actions map.
	 *
	 * @param result
	 * @param actions
	 */
	public void addAllActionsInOrder(Map<String, ActionItem> result, Map<String, ActionItem> actions) {
		// Existing keys keep their place in a LinkedHashMap but take the new value, so actions
		// from the second map win on key clashes.
		for (Map.Entry<String, ActionItem> entry : actions.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Add selected actions to the result Map
	 *
	 * @param result
	 * @param actions
	 * @param keys
	 */
	public void addFewActions(Map<String, ActionItem> result, Map<String, ActionItem> actions,
		String[] keys) {

		// Keys missing from the source map are skipped, because get() returns null and addAction
		// drops nulls.
		for (String key : keys) {
			addAction(result, key, actions.get(key));
		}
	}

	/**
	 * Create the Add Label action
	 *
	 * @param groupType   - GroupType constants
	 * @param entityId
	 * @param forwardURL
	 * @param contextPath
	 * @return the action opening the tag popup
	 */
	protected static ActionItem createAddLabelAction(int groupType, Integer entityId, String forwardURL, String contextPath) {
		// The query string uses "&amp;" because the URL is written into an HTML onclick attribute,
		// where the browser decodes it back to "&".
		String url = contextPath + "/proj/label/openEntityLabelPopup.do?entityTypeId=" + groupType + "&amp;entityId=" + entityId + "&amp;forwardUrl="+URLCoder.encode(forwardURL);
		ActionItem action = new ActionItem("Add Tag", "#");
		action.setOnClick("javascript:launch_url('" + url + "','half_half',null);return false;");
		action.setToolTip("Manage tags");
		return action;
	}

	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

}
