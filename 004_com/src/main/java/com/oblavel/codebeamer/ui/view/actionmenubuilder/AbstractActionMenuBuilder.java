/*
 * Base class for action menu builders. build() returns an empty map for robot requests and
 * anonymous users. Otherwise it serves the menu from a per-request cache, or calls the subclass's
 * doBuild() and stores the result. The cache is an ActionMenuBuilderCache bound to this builder
 * and can be switched off with setCacheEnabled(false), in which case doBuild() runs on every call.
 * Subclasses fill their maps through the helpers here: they add items under string keys, drop null
 * items, copy selected entries and insert uniquely keyed separators. The role and project-admin
 * checks delegate to Acl.
 */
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
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public abstract class AbstractActionMenuBuilder<Subject> implements ActionMenuBuilder<Subject> {

	private static final Logger logger = Logger.getLogger(AbstractActionMenuBuilder.class);
	/**
	 * Set through setLicenseCode and left for subclasses to read; nothing in this class reads it.
	 */
	protected LicenseCode licenseCode;

	/**
	 * When false, build() neither reads nor writes the cache, so every call runs doBuild().
	 */
	protected boolean cacheEnabled = true;

	/**
	 * @return the cacheEnabled
	 */
	public boolean isCacheEnabled() {
		return this.cacheEnabled;
	}

	/**
	 * @param cacheEnabled the cacheEnabled to set
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	/**
	 * Created with this builder so the cache can name its request attribute after the concrete
	 * builder class.
	 */
	private ActionMenuBuilderCache cache = new ActionMenuBuilderCache(this);

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder#build(javax.servlet.http.HttpServletRequest, com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Object)
	 */
	@Override
	public Map<String, ActionItem> build(HttpServletRequest request, UserDto user, Subject subject) throws Exception {
		// The empty map returned here is immutable, so callers must not add items to it, and it is
		// never cached.
		if (isRobotRequest(request) || Acl.isAnonymousUser(user)) {
			return Collections.emptyMap();
		}

		SafeStopWatch stopWatch = null;
		// Timing and the before and after trace lines are produced only while trace logging is
		// enabled.
		if (logger.isTraceEnabled()) {
			stopWatch = new SafeStopWatch();
			logger.trace("----> building actions for " + getClass().getName());
			stopWatch.start(getClass().getName() + ".build()");
		}

		Map<String, ActionItem> result = null;
		if (this.cacheEnabled) {
			result = this.cache.getCachedValue(request, subject);
		}

		// A cache miss or a cached null falls through to doBuild(). The store call returns a copy,
		// so the caller can change the map it gets without touching the cached one.
		if (result == null) {
			result = doBuild(request, user, subject);
			if (this.cacheEnabled) {
				result = this.cache.storeCachedValue(request, subject, result);
			}
		}

		if (logger.isTraceEnabled()) {
			stopWatch.stop();
			logger.trace(stopWatch.prettyPrint());
			logger.trace("----> built actions for " + getClass().getName() + ", actions:" + result);
		}

		return result;
	}

	/**
	 * Build the action menu.
	 *
	 * @param request the current request
	 * @param user the user
	 * @param subject the subject item for which the menu is built
	 * @return the action items
	 * @throws Exception on error
	 */
	protected abstract Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Subject subject) throws Exception;


	/**
	 * @return true if the request is made by a robot
	 */
	protected boolean isRobotRequest(final HttpServletRequest request) {
		// Only a ProjectRequestWrapper reports its own robot flag. A MockHttpServletRequest counts
		// as not a robot, and every other request type counts as a robot, so build() returns an
		// empty map for it.
		if (request instanceof ProjectRequestWrapper) {
			return ((ProjectRequestWrapper) request).isRobotRequest();
		}

		return !(request instanceof MockHttpServletRequest);
	}

	protected boolean isUserInRole(final HttpServletRequest request, final UserDto user, final String roleOrPermissionName) {
		return Acl.isUserInRole(user, roleOrPermissionName, request);
	}

	/**
	 * Needs both the current user and the current project from the request, and answers false if
	 * either is missing. The permission is checked against a group built from the project's group
	 * id and project id.
	 */
	protected boolean isProjectAdmin(final HttpServletRequest request) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = ControllerUtils.getCurrentProject(request);

		if (user != null && project != null) {
			final GroupDto group = new GroupDto<>(project.getGroupId(), 2, project.getId());
			boolean isProjectAdmin = Acl.hasUserPermission(user, "project_admin", group);

			return isProjectAdmin;
		} else {
			return false;
		}
	}

	protected boolean isUserInRole(final HttpServletRequest request, final String roleOrPermissionName) {
		return isUserInRole(request, getUser(request), roleOrPermissionName);
	}

	/**
	 * Obtains the current user object.
	 *
	 * @param request the current request
	 * @return the current user object
	 */
	protected UserDto getUser(final HttpServletRequest request) {
		// Casts the request principal, so the principal must be a UserDto or null.
		return (UserDto) request.getUserPrincipal();
	}

	public static void addAction(final Map<String, ActionItem> actions, final String key,
			final ActionItem action) {
		// Null items are dropped, so factory methods can return null and the key is then simply
		// absent.
		if (action != null) {
			actions.put(key, action);
		}
	}

	public void addAllActionsInOrder(final Map<String, ActionItem> result, final Map<String, ActionItem> actions) {
		// Entries are copied in the iteration order of actions, and a key already in result is
		// overwritten with the value from actions.
		for (Map.Entry<String, ActionItem> entry : actions.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
	}

	public void addFewActions(final Map<String, ActionItem> result, final Map<String, ActionItem> actions,
			final String[] keys) {
		// Keys absent from actions give null and are skipped by addAction, so result gets only
		// keys that are both listed and present, in the order of keys.
		for (String key : keys) {
			addAction(result, key, actions.get(key));
		}
	}

	protected static ActionItem createAddLabelAction(int groupType, Integer entityId, String forwardURL, String contextPath) {
		// The query separators are already written as "&amp;" because the URL is placed inside an
		// onclick attribute.
		String url = contextPath + "/proj/label/openEntityLabelPopup.do?entityTypeId=" + groupType +
				"&amp;entityId=" + entityId +
				"&amp;forwardUrl=" + URLCoder.encode(forwardURL);
		// The href is only '#'; the onclick script opens the popup and returns false so the
		// browser does not follow the link. Only forwardURL is URL-encoded, and a null entityId is
		// written as the text 'null'.
		ActionItem action = new ActionItem("tag.add.label", "#");

		action.setOnClick("javascript:launch_url('" + url + "','half_half',null);return false;");
		action.setToolTip("tag.add.tooltip");

		return action;
	}

	/**
	 * @param licenseCode the licenseCode to set
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	public ActionItem addSeparator(final Map<String, ActionItem> actions) {
		ActionItem action = new ActionItem("", true);

		// Separators need distinct keys in the same map. If '---' and '----' are taken, the loop
		// settles on '-----'. Any other key made only of dashes is stepped over the same way.
		String key = "---";
		while (actions.containsKey(key)) {
			key = key + "-";
		}

		actions.put(key, action);

		return action;
	}
}
