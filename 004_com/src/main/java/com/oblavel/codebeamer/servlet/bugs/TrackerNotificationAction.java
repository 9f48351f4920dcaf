/*
 * Struts action that shows and saves who is notified about changes to a tracker or to one of its
 * items. doExecute picks the path from the request: a cancel redirects back, a request without
 * SUBMIT (or a mapping with a "populate" forward) loads the current subscriptions into the form,
 * and a submit calls save. Item-level data comes from prepareTrackerItemData, and tracker-level
 * data from prepareTrackerData. Both display and save use getUsersAndRolesCanBeSubscibedBy to
 * decide which users and roles the current user may subscribe. The DAOs and the name customizer
 * are injected through the setters and must be set before doExecute runs.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.user.UserNameCustomizer;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class TrackerNotificationAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(TrackerNotificationAction.class);
	/**
	 * Collaborators injected through the setters at the end of the class; none of them is assigned
	 * anywhere else.
	 */
	private PermissionDao permissionDao;
	private UserNameCustomizer userNameCustomizer;
	private GroupDao groupDao;
	private TrackerDao trackerDao;


	@SuppressWarnings("boxing")
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) {
		final String tracker_id = request.getParameter("tracker_id");
		// A non-numeric parameter makes the Integer constructor throw NumberFormatException; a
		// missing parameter leaves the id null.
		Integer trackerId = tracker_id == null ? null : new Integer(tracker_id);
		final String task_id = request.getParameter("task_id");
		Integer taskId = task_id == null ? null : new Integer(task_id);

		// SUBMIT absent means the request only displays or filters the page, so nothing is saved.
		boolean isFilter = request.getParameter("SUBMIT") == null;

		DynaActionForm form = (DynaActionForm) actionForm;

		UserDto user = (UserDto) request.getUserPrincipal();

		ActionForward forw = null;
		if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
			if (forw == null) {
				forw = mapping.findForward("success");
			}
			forw = buildForward(forw, trackerId, taskId);
		} else {
			forw = mapping.findForward("populate");

			// A configured "populate" forward sends the request here even when SUBMIT is present,
			// so save runs only when there is no populate forward and SUBMIT was sent.
			if (forw != null || isFilter) {
				form.set("tracker_id", tracker_id);

				// A task id selects the per-item subscriber list; without one, the tracker-wide
				// configuration and its candidate users and roles are loaded.
				if (taskId != null) {
					Set<UserDto> subscribedUsers = prepareTrackerItemData(user, trackerId, taskId);
					String subscribedNames = userNameCustomizer.convertUsersNamesToString(subscribedUsers);
					form.set("subscribed", subscribedNames);

					final String subscribedUserReferences = ReferenceHandlerSupport.getReferenceIds(subscribedUsers, false);
					form.set("subscribedUserReferences", subscribedUserReferences);
					
					// Both arrays get the same ids, so an unchanged submit writes each user as
					// notified. In save, userIds are stored first as not notified and
					// subscribedUserIds then overwrite them as notified. For example, userIds
					// [3,5] with subscribedUserIds [5] ends with 3 off and 5 on.
					form.set("subscribedUserIds", PersistenceUtils.grabIds(subscribedUsers).toArray(new Integer[subscribedUsers.size()]));
					form.set("userIds", PersistenceUtils.grabIds(subscribedUsers).toArray(new Integer[subscribedUsers.size()]));
				} else {
					prepareTrackerData(request, user, form, trackerId);
				}
			} else {
				save(form, trackerId, taskId, user);
			}
		}

		// Reached after save, or when no populate forward exists. A filter request returns to the
		// input page; otherwise the success forward is rebuilt for the tracker or item.
		if (forw == null) {
			forw = isFilter ? mapping.getInputForward() : buildForward(mapping.findForward("success"), trackerId, taskId);
		}
		log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
		return forw;
	}

	/**
	 * With no task id, the tracker browse pages are replaced by the tracker's own URL link. Any
	 * other path gets the id appended, e.g. "/a.do" with tracker 5 gives "/a.do?tracker_id=5", and
	 * the base forward's redirect flag is kept. With a task id, the forward to the item is built
	 * without using base.
	 */
	private ActionForward buildForward(ActionForward base, Integer trackerId, Integer taskId) {
		if (taskId == null) {
			ActionForward fw = new ActionForward();
			String path = base.getPath();

			if (path.equals("/proj/tracker/browseTracker.do") || path.equals("/proj/cmdb/browseCategory.do")) {
				TrackerDto tracker = new TrackerDto();
				tracker.setId(trackerId);
				fw.setPath(tracker.getUrlLink());
			} else {
				fw.setPath(path + "?tracker_id=" + trackerId);
			}
			fw.setRedirect(base.getRedirect());
			return fw;
		} else {
			return TrackerItemDetailsAction.buildForwardToTrackerItem(new TrackerItemDto(taskId), null);
		}
	}

	@SuppressWarnings("boxing")
	private Set<UserDto> prepareTrackerItemData(UserDto user, Integer trackerId, Integer taskId) {
		// The empty set returned when the item has no notification config is immutable; callers
		// only read it.
		Set<UserDto> result = Collections.emptySet();

		if (taskId != null) {
			TrackerItemDto item = new TrackerItemDto();
			item.setId(taskId);
			List<TrackerNotificationDto> notifications = trackerDao.findItemNotificationConfig(item, null, false);
			if (notifications != null && !notifications.isEmpty()) {
				// Collecting into a set means a user with several config entries is listed once,
				// going by UserDto equality.
				result = new HashSet<UserDto>(notifications.size());
				for (TrackerNotificationDto dto : notifications) {
					result.add(dto.getUser());
				}
			}
		}
		return result;
	}

	@SuppressWarnings({ "rawtypes", "boxing" })
	private void prepareTrackerData(HttpServletRequest request, UserDto currentUser, DynaActionForm form, Integer trackerId) {

		String userFilter = (String) form.getString("userFilter");

		List<TrackerNotificationDto> data = trackerDao.findNotificationConfig(trackerId);

		List<Integer> subscribedUserIds = new ArrayList<Integer>(data.size());
		List<Integer> subscribedRoleIds = new ArrayList<Integer>(data.size());
		List<Integer> onlyMemberRoleIds = new ArrayList<Integer>(data.size());

		// An entry with a role id counts as a role subscription even if it also carries a user.
		// Entries with neither id are ignored. A role flagged only-members goes into both role
		// lists.
		for (TrackerNotificationDto notif : data) {
			if (notif.getRole() != null && notif.getRole().getId() != null) {
				subscribedRoleIds.add(notif.getRole().getId());

				if (notif.isOnlyMembers()) {
					onlyMemberRoleIds.add(notif.getRole().getId());
				}
			} else if (notif.getUser() != null && notif.getUser().getId() != null) {
				subscribedUserIds.add(notif.getUser().getId());
			}

		}

		// Empty lists leave the form's existing arrays untouched rather than setting empty ones.
		if (!subscribedUserIds.isEmpty()) {
			form.set("subscribedUserIds", subscribedUserIds.toArray(new Integer[subscribedUserIds.size()]));
		}
		if (!subscribedRoleIds.isEmpty()) {
			form.set("subscribedRoleIds", subscribedRoleIds.toArray(new Integer[subscribedRoleIds.size()]));
		}
		if (!onlyMemberRoleIds.isEmpty()) {
			form.set("onlyMemberRoleIds", onlyMemberRoleIds.toArray(new Integer[onlyMemberRoleIds.size()]));
		}

		UsersAndRoles usersAndRoles = getUsersAndRolesCanBeSubscibedBy(currentUser, trackerId);

		// The candidate list is copied before removing non-matching users, so the collection
		// returned by the lookup is not modified. An empty filter keeps everyone.
		if (userFilter != null && userFilter.length() != 0) {
			usersAndRoles.users = new ArrayList<UserDto>(usersAndRoles.users);
			for (Iterator<UserDto> it = usersAndRoles.users.iterator(); it.hasNext();) {
				UserDto user = it.next();
				if (!user.matches(userFilter)) {
					it.remove();
				}
			}
		}

		request.setAttribute("users", usersAndRoles.users);
		request.setAttribute("roles", usersAndRoles.roles);

	}

	/**
	 * Result holder for getUsersAndRolesCanBeSubscibedBy; callers read and replace the fields
	 * directly.
	 */
	static class UsersAndRoles {

		Collection<RoleDto> roles;
		Collection<UserDto> users;

		@Override
		public String toString() {
			return "UsersAndRoles[roles=" + roles + ", users=" + users + "]";
		}
	}

	/**
	 * With tracker_subscribe_others on the tracker's group, every role and user of that group is
	 * offered. Otherwise only roles granting tracker_subscribe and the users holding those roles
	 * are offered.
	 */
	private UsersAndRoles getUsersAndRolesCanBeSubscibedBy(UserDto currentUser, Integer trackerId) {

		// group type 3: the tracker's own group
		final GroupDto trackerGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(3), trackerId);
		final boolean canSubscribeOthers = Acl.hasUserPermission(currentUser, "tracker_subscribe_others", trackerGroup);

		UsersAndRoles usersAndRoles = new UsersAndRoles();

		if (canSubscribeOthers) {
			log.debug("Current user has TRACKER_SUBSCRIBE_OTHERS permission, so he's able to set notification for any users in project");
			usersAndRoles.roles = Acl.getGroupRoles(trackerGroup);
			usersAndRoles.users = (Collection<UserDto>) Acl.getGroupUsers(trackerGroup);
		} else {
			final PermissionDto subscribe = permissionDao.findByName("tracker_subscribe");

			usersAndRoles.roles = Acl.findRolesByGroupAndPermission(trackerGroup, subscribe).keySet();
			// No qualifying role means no user can be offered, so the user lookup is skipped.
			if (usersAndRoles.roles.isEmpty()) {
				usersAndRoles.users = Collections.emptySet();
			} else {
				usersAndRoles.users = Acl.findUsersByGroupAndRoles(trackerGroup, usersAndRoles.roles, false);
			}
		}

		return usersAndRoles;
	}

	/**
	 * Rebuilds the complete notification configuration from the submitted form arrays and writes
	 * it in a single call to trackerDao.setNotificationConfig.
	 */
	private void save(DynaActionForm form, Integer tracker_id, Integer itemId, UserDto user) {
		Integer[] subscribedUsers = getSubscribedUserIds(form.getString("subscribed"));

		Integer[] subscribedUserIds = (Integer[]) form.get("subscribedUserIds");
		Integer[] subscribedRoleIds = (Integer[]) form.get("subscribedRoleIds");
		Integer[] onlyMemberRoleIds = (Integer[]) form.get("onlyMemberRoleIds");

		Integer[] userIds = (Integer[]) form.get("userIds");
		Integer[] roleIds = (Integer[]) form.get("roleIds");

		/*
		 * handle the dynamic choices (referenceCB) field
		 */
		final String subscribedUserReferences = form.getString("subscribedUserReferences");
		// The reference-field string is resolved to named users or roles and reduced to their ids.
		// This result replaces the ids parsed from the "subscribed" text above.
		final List<NamedDto> usersOrRoles = TrackerItemFieldHandler.getInstance(user).resolveFieldValues(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, subscribedUserReferences);
		final List<Integer> selectedUserIds = PersistenceUtils.grabIds(usersOrRoles);
		subscribedUsers = selectedUserIds.toArray(new Integer[selectedUserIds.size()]);

		// group type 3: the tracker's own group
		final GroupDto trackerGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(3), tracker_id);
		// Without permission to subscribe others, every submitted user and role id is cut down to
		// the same candidates the page offered, so ids added to the request outside that list are
		// dropped.
		if (!Acl.hasUserPermission(user, "tracker_subscribe_others", trackerGroup)) {
			UsersAndRoles allowed = getUsersAndRolesCanBeSubscibedBy(user, tracker_id);
			Set<Integer> allowedUserIds = new HashSet<Integer>(PersistenceUtils.grabIds(allowed.users));
			Set<Integer> allowedRoleIds = new HashSet<Integer>(PersistenceUtils.grabIds(allowed.roles));
			subscribedUsers = retainAllowed(subscribedUsers, allowedUserIds);
			subscribedUserIds = retainAllowed(subscribedUserIds, allowedUserIds);
			userIds = retainAllowed(userIds, allowedUserIds);
			subscribedRoleIds = retainAllowed(subscribedRoleIds, allowedRoleIds);
			roleIds = retainAllowed(roleIds, allowedRoleIds);
		}

		TrackerDto tracker = new TrackerDto();
		tracker.setId(tracker_id);

		TrackerItemDto item = new TrackerItemDto();
		item.setId(itemId);
		item.setTracker(tracker);

		// The map is keyed by the user or role DTO, so a later fill for an equal key replaces the
		// earlier entry. The order of the calls below therefore decides the final notified flag.
		Map<IdentifiableDto, TrackerNotificationDto> data = new HashMap<IdentifiableDto, TrackerNotificationDto>();

		fillUserData(data, item, Boolean.FALSE, userIds);

		fillUserData(data, item, Boolean.TRUE, subscribedUserIds);
		fillUserData(data, item, Boolean.TRUE, subscribedUsers);

		fillRoleData(data, item, Boolean.FALSE, roleIds, null);

		// Only subscribed roles get the only-members flag; roles from roleIds are stored with it
		// false because null is passed.
		fillRoleData(data, item, Boolean.TRUE, subscribedRoleIds, onlyMemberRoleIds);

		trackerDao.setNotificationConfig(data.values());
	}

	/**
	 * Keeps allowed ids in their original order, including repeats, and passes null through
	 * unchanged. For example, [4,7,9] with allowed {7,9} gives [7,9].
	 */
	private static Integer[] retainAllowed(Integer[] ids, Set<Integer> allowed) {
		if (ids == null) {
			return null;
		}
		List<Integer> result = new ArrayList<Integer>(ids.length);
		for (Integer id : ids) {
			if (allowed.contains(id)) {
				result.add(id);
			}
		}
		return result.toArray(new Integer[result.size()]);
	}

	/**
	 * Parses the comma-style user list text through the name customizer and returns the ids of the
	 * users found.
	 */
	private Integer[] getSubscribedUserIds(String subscribed) {
		final List users = userNameCustomizer.parseUserListString(subscribed);

		return PersistenceUtils.grabIds(users).toArray(new Integer[users.size()]);
	}

	/**
	 * Builds one notification entry per id from a bare UserDto holding only the id, all tied to
	 * the same item and flag.
	 */
	private void fillUserData(Map<IdentifiableDto, TrackerNotificationDto> data, TrackerItemDto item, Boolean value, Integer[] userList) {
		for (int i = 0; i < userList.length; i++) {
			UserDto user = new UserDto(userList[i]);

			TrackerNotificationDto notif = new TrackerNotificationDto();
			notif.setTrackerItem(item);
			notif.setUser(user);
			notif.setNotified(value);

			data.put(user, notif);
		}
	}

	private void fillRoleData(Map<IdentifiableDto, TrackerNotificationDto> data, TrackerItemDto item, Boolean value, Integer[] roleList, Integer[] onlyMembers) {
		for (int i = 0; i < roleList.length; i++) {
			RoleDto role = new RoleDto(roleList[i]);

			TrackerNotificationDto notif = new TrackerNotificationDto();
			notif.setTrackerItem(item);
			notif.setRole(role);
			// ArrayUtils.contains returns false for a null array, so a null onlyMembers marks
			// every role as not only-members.
			notif.setOnlyMembers(ArrayUtils.contains(onlyMembers, roleList[i]));
			notif.setNotified(value);

			data.put(role, notif);
		}
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setUserNameCustomizer(UserNameCustomizer userNameCustomizer) {
		this.userNameCustomizer = userNameCustomizer;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

}
