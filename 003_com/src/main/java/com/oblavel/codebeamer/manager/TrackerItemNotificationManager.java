/*
 * Works out which users should be told about a tracker item, and why, as a map from each user to a
 * set of reasons. The public overloads choose a reason filter: the default leaves out project
 * admins, the submitter and escalation recipients, while an escalation rule builds the filter from
 * its audience flags. All overloads then delegate to the protected collector. That collector
 * gathers subscriptions, the submitter, assignees, supervisors, project admins and escalation
 * listeners. It expands each role to its project users through the user DAO and reloads every user
 * by id. It then drops users who are inactive or cannot see the item, and rewrites the item's
 * assignee and supervisor lists as a side effect. filterNotifeesByVisibility separately narrows a
 * user collection to those who may see a given comment.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;

public class TrackerItemNotificationManager {

	/**
	 * Both DAOs default to their shared instances and can be replaced through the setters.
	 */
	private UserDao userDao = UserDaoImpl.getInstance();
	private TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	private static TrackerItemNotificationManager instance = new TrackerItemNotificationManager();

	protected TrackerItemNotificationManager() {

	}

	/**
	 * get singleton instance
	 */
	public static final TrackerItemNotificationManager getInstance() {
		return instance;
	}

	/**
	 * The _ROLE and _USER pairs tell whether a user qualified through a role or was named
	 * directly.
	 */
	public static enum NotificationReason {
		/**
		 * Subscriber for changes of the Tracker Item
		 */
		SUBSCRIBED_BY_ROLE,
		SUBSCRIBED_BY_USER,

		/**
		 * Assignee of the tracker item
		 */
		ASSIGNED_TO_ROLE, ASSIGNED_TO_USER,

		/**
		 * Owner (supervisor) of the tracker item
		 */
		OWNER_AS_ROLE, OWNER_AS_USER,

		/**
		 * Project administrator
		 */
		PROJECT_ADMIN,

		/**
		 * Original creator of this tracker item
		 */
		ISSUE_SUBMITTER,

		/**
		 * Escalation recipient
		 */
		ESCALATION_TO_ROLE, ESCALATION_TO_USER;

	}

	/**
	 * @see #collectTrackerItemNotifees(TrackerItemDto)
	 */
	@SuppressWarnings("serial")
	public static class NotificationReasonsMap extends TreeMap<UserDto, Set<NotificationReason>> {

		/**
		 * Example: with {A:[ASSIGNED_TO_USER], B:[SUBSCRIBED_BY_USER]}, A gives true and B gives
		 * false. If B were also directly assigned, A would give false, because A is no longer the
		 * only direct assignee.
		 */
		public boolean isAssignedToAnUserOnly(UserDto user) {
			final NotificationReasonsMap filtered = filterForReasons(EnumSet.of(NotificationReason.ASSIGNED_TO_USER));
			if (!filtered.containsKey(user)) {
				return false;
			}

			filtered.remove(user);
			return filtered.isEmpty();
		}

		/**
		 * Builds a new map from copied reason sets, so the receiver is not changed. A null filter
		 * keeps every reason, and users with no matching reason are dropped.
		 */
		public NotificationReasonsMap filterForReasons(Collection<NotificationReason> filterForReasons) {
			final NotificationReasonsMap filtered = new NotificationReasonsMap();
			if (filterForReasons == null) {
				filterForReasons = EnumSet.allOf(NotificationReason.class);
			}

			for (Map.Entry<UserDto, Set<NotificationReason>> entry : entrySet()) {
				final EnumSet<NotificationReason> reasonsFiltered = EnumSet.copyOf(entry.getValue());
				reasonsFiltered.retainAll(filterForReasons);
				if (!reasonsFiltered.isEmpty()) {
					filtered.put(entry.getKey(), reasonsFiltered);
				}
			}
			return filtered;
		}

	}

	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem) {
		// A null filter selects the default audience in the protected collector.
		return collectTrackerItemNotifees(trackerItem, null, null);
	}

	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			final Set<NotificationReason> filterForReasons) {
		return collectTrackerItemNotifees(trackerItem, filterForReasons, (TrackerItemEscalationRuleDto) null);
	}

	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			TrackerItemEscalationRuleDto escalation) {
		// Audience flags map to reasons: 2 to the submitter, 4 to assignees, 8 to owners and 16 to
		// escalation listeners. With no rule the set stays empty rather than null, so the default
		// does not apply and the result is an empty map.
		Set<NotificationReason> escalationAudience = EnumSet.noneOf(NotificationReason.class);

		if (escalation != null) {
			if (escalation.isAudience(2)) {
				escalationAudience.add(NotificationReason.ISSUE_SUBMITTER);
			}
			if (escalation.isAudience(4)) {
				escalationAudience.add(NotificationReason.ASSIGNED_TO_ROLE);
				escalationAudience.add(NotificationReason.ASSIGNED_TO_USER);
			}
			if (escalation.isAudience(8)) {
				escalationAudience.add(NotificationReason.OWNER_AS_ROLE);
				escalationAudience.add(NotificationReason.OWNER_AS_USER);
			}
			if (escalation.isAudience(16)) {
				escalationAudience.add(NotificationReason.ESCALATION_TO_ROLE);
				escalationAudience.add(NotificationReason.ESCALATION_TO_USER);
			}
		}
		return collectTrackerItemNotifees(trackerItem, escalationAudience, escalation);
	}

	/**
	 * @return a map containing a user and every reason why he wants to be notified, ready for sorting
	 */
	protected NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			Set<NotificationReason> filterForReasons, TrackerItemEscalationRuleDto escalation) {
		// A fresh EnumSet is built each time, so removing the default exclusions never touches a
		// shared set.
		if (filterForReasons == null) {
			// by default project admins, the submitter and escalation recipients are not notified
			filterForReasons = EnumSet.allOf(NotificationReason.class);

			filterForReasons.remove(NotificationReason.PROJECT_ADMIN);
			filterForReasons.remove(NotificationReason.ISSUE_SUBMITTER);
			filterForReasons.remove(NotificationReason.ESCALATION_TO_ROLE);
			filterForReasons.remove(NotificationReason.ESCALATION_TO_USER);
		}

		final TrackerItemNotificationManager.NotificationReasonsMap subscribers = new TrackerItemNotificationManager.NotificationReasonsMap();
		// An unsaved item, or a null one, yields an empty map.
		if (trackerItem != null && trackerItem.getId() != null) {
			// This setting forces member-only role expansion on every path. A subscription or
			// escalation can only tighten it further.
			final boolean onlyMembers = Config.isNotificationMailsOnlyToProjectMembers();

			if (filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_ROLE)
					|| filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_USER)) {
				final List<TrackerNotificationDto> subscriptions = trackerDao.findItemNotificationConfig(trackerItem,
						true);
				if (subscriptions != null && !subscriptions.isEmpty()) {
					// group the subscriptions by their filter, so that each filter is evaluated only once
					final Map<TrackerViewDto, List<TrackerNotificationDto>> grouped = new HashMap<TrackerViewDto, List<TrackerNotificationDto>>();
					for (TrackerNotificationDto subscription : subscriptions) {
						List<TrackerNotificationDto> group = grouped.get(subscription.getFilter());
						if (group == null) {
							grouped.put(subscription.getFilter(), group = new ArrayList<TrackerNotificationDto>());
						}
						group.add(subscription);
					}

					for (Map.Entry<TrackerViewDto, List<TrackerNotificationDto>> group : grouped.entrySet()) {
						// A subscription with no filter view matches every item, because the null
						// key groups those subscriptions together.
						if (group.getKey() == null || group.getKey().evaluate(trackerItem)) {
							for (TrackerNotificationDto subscription : group.getValue()) {
								// A subscription that carries both a role and a user counts only
								// through its role.
								if (subscription.getRole() != null) {
									if (filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_ROLE)) {
										addNotificationReason(subscribers, trackerItem.getProject(),
												subscription.getRole(), onlyMembers || subscription.isOnlyMembers(),
												NotificationReason.SUBSCRIBED_BY_ROLE);
									}

								} else if (subscription.getUser() != null) {
									if (filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_USER)) {
										addNotificationReason(subscribers, subscription.getUser(),
												NotificationReason.SUBSCRIBED_BY_USER);
									}
								}
							}
						}
					}
				}
			}

			if (filterForReasons.contains(NotificationReason.ISSUE_SUBMITTER)) {
				addNotificationReason(subscribers, trackerItem.getSubmitter(), NotificationReason.ISSUE_SUBMITTER);
			}

			// As a side effect, when either reason is in the filter, the item's assignees are replaced
			// by the expanded, reloaded user list. If ASSIGNED_TO_ROLE is filtered out, role entries
			// are dropped from the item.
			// The same happens to supervisors below.
			final Set<UserDto> assignees = addNotificationReason(subscribers, trackerItem.getProject(),
					trackerItem.getAssignedTo(), onlyMembers, //
					NotificationReason.ASSIGNED_TO_ROLE, NotificationReason.ASSIGNED_TO_USER, filterForReasons);
			if (filterForReasons.contains(NotificationReason.ASSIGNED_TO_ROLE)
					|| filterForReasons.contains(NotificationReason.ASSIGNED_TO_USER)) {
				// Example: with the full filter, an item assigned to role R (users U1, U2) and
				// user U3 ends up with assignees [U1, U2, U3] and no role entry.
				trackerItem.setAssignedTo(new ArrayList<UserDto>(assignees));
			}

			final Set<UserDto> supervisors = addNotificationReason(subscribers, trackerItem.getProject(),
					trackerItem.getSupervisors(), onlyMembers, //
					NotificationReason.OWNER_AS_ROLE, NotificationReason.OWNER_AS_USER, filterForReasons);
			if (filterForReasons.contains(NotificationReason.OWNER_AS_ROLE)
					|| filterForReasons.contains(NotificationReason.OWNER_AS_USER)) {
				trackerItem.setSupervisors(new ArrayList<UserDto>(supervisors));
			}

			if (filterForReasons.contains(NotificationReason.PROJECT_ADMIN)) {
				// Project admins are found by the fixed role name "Project Admin" in the project's
				// group.
				GroupDto group = Acl.findGroup(trackerItem.getProject().getGroupId());
				RoleDto role = Acl.findRole("Project Admin", group);
				addNotificationReason(subscribers, trackerItem.getProject(), role, onlyMembers,
						NotificationReason.PROJECT_ADMIN);
			}

			if ((filterForReasons.contains(NotificationReason.ESCALATION_TO_ROLE) || filterForReasons
					.contains(NotificationReason.ESCALATION_TO_USER)) && escalation != null
					&& escalation.getListeners() != null && escalation.getListeners().size() > 0) {
				addNotificationReason(subscribers, trackerItem.getProject(), escalation.getListeners(), //
						onlyMembers || Boolean.TRUE.equals(escalation.getOnlyMembers()),
						NotificationReason.ESCALATION_TO_ROLE, NotificationReason.ESCALATION_TO_USER, filterForReasons);
			}

			// Removing from the key set also removes those users' entries from the map.
			aclNotificationFilter(subscribers.keySet(), trackerItem); // removes the un-notifiables
		}
		return subscribers;
	}

	/**
	 * Returns the union of users reached through every role and user in the list. A null list
	 * gives an empty set, and entries of other types are skipped.
	 */
	private Set<UserDto> addNotificationReason(final Map<UserDto, Set<NotificationReason>> subscribers,
			final ProjectDto project, final List<? extends IdentifiableDto> userOrRole, final boolean onlyMembers,
			NotificationReason reasonForRole, NotificationReason reasonForUser,
			final Set<NotificationReason> filterForReasonsSet) {
		Set<UserDto> users = new HashSet<UserDto>();

		if (userOrRole == null) {
			return users;
		}

		for (IdentifiableDto identifiableDto : userOrRole) {
			if (identifiableDto instanceof RoleDto) {
				if (filterForReasonsSet.contains(reasonForRole)) {
					RoleDto role = (RoleDto) identifiableDto;
					users.addAll(addNotificationReason(subscribers, project, role, onlyMembers, reasonForRole));
				}
			}
			if (identifiableDto instanceof UserDto) {
				if (filterForReasonsSet.contains(reasonForUser)) {
					UserDto user = (UserDto) identifiableDto;
					users.add(addNotificationReason(subscribers, user, reasonForUser));
				}
			}
		}

		return users;
	}

	private Set<UserDto> addNotificationReason(final Map<UserDto, Set<NotificationReason>> subscribers,
			final ProjectDto project, final RoleDto role, final boolean onlyMembers, NotificationReason reason) {
		// The returned set holds users as the DAO returned them, while the map keys are the copies
		// reloaded by id.
		final List<UserDto> usersWithRole = userDao.findByProjectIdAndRoles(null, project.getId(),
				PersistenceUtils.createSingleItemList(role), !onlyMembers);

		for (final UserDto userDto : usersWithRole) {
			addNotificationReason(subscribers, userDto, reason);
		}

		return new HashSet<UserDto>(usersWithRole);
	}

	private UserDto addNotificationReason(Map<UserDto, Set<NotificationReason>> subscribers, UserDto user,
			NotificationReason reason) {
		// Keying by the reloaded user lets a user reached through several paths collect all their
		// reasons in one entry.
		final UserDto userLoaded = userDao.findById(user.getId()); // reload the full user
		Set<NotificationReason> notificationReasons = subscribers.get(userLoaded);
		if (notificationReasons == null) {
			notificationReasons = EnumSet.noneOf(NotificationReason.class);
			subscribers.put(userLoaded, notificationReasons);
		}
		notificationReasons.add(reason);

		return userLoaded;

	}

	/**
	 * Removes the users who are not activated or have no permission to see the item.
	 */
	protected Set<UserDto> aclNotificationFilter(Set<UserDto> users, TrackerItemDto item) {
		// Null or empty input is returned unchanged; otherwise the given set is pruned in place
		// and returned.
		if (users == null || users.isEmpty()) {
			return users;
		}

		TrackerItemFieldHandler checker = TrackerItemFieldHandler.getInstance();

		// the permission check may alter the writable flag, so restore it afterwards
		boolean origWritable = item.isWritable();
		try {
			for (final Iterator<UserDto> it = users.iterator(); it.hasNext();) {
				UserDto user = it.next();
				if (!user.isActivated() || !checker.checkItemPermissions(user, item)) {
					it.remove();
				}
			}
		} finally {
			// The flag is restored even when a permission check throws.
			item.setWritable(origWritable);
		}

		return users;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void filterNotifeesByVisibility(TrackerItemDto trackerItem, TrackerItemCommentDto comment,
			Collection<UserDto> users, String permission) {
		// An empty collection is left as it is, without building the predicate. Otherwise
		// CollectionUtils.filter removes, in place, every user the predicate rejects.
		if (!users.isEmpty()) {
			final TrackerItemNotificationManager.PredicateForUsersCanSeeAComment predicate = //
					new TrackerItemNotificationManager.PredicateForUsersCanSeeAComment(trackerItem, comment, permission);
			CollectionUtils.filter(users, predicate);
		}
	}

	public static class PredicateForUsersCanSeeAComment extends
			TrackerItemCommentDaoImpl.AbstractPredicateForUsersCanSeeAComment {

		private AclCache acl;

		public PredicateForUsersCanSeeAComment(TrackerItemDto trackerItem, TrackerItemCommentDto comment,
				String permission) {
			super(trackerItem, comment, permission);

			SessionCache session = SessionCache.getInstance();
			// Uses the session's ACL cache when one is available; otherwise the predicate gets its
			// own AclCache.
			this.acl = (session != null) ? session : new AclCache();
		}

		@Override
		protected AclCache getAclCache() {
			return acl;
		}

	}
}
