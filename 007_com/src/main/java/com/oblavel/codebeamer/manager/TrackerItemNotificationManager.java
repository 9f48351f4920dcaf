package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manager for tracker item notifications in tracker item email notifications
 */
public class TrackerItemNotificationManager {

	private UserDao userDao;

	private TrackerDao trackerDao;

	private static TrackerItemNotificationManager instance = new TrackerItemNotificationManager();

	/**
	 * Default constructor, call getInstance() to acquire the singleton instance.
	 */
	protected TrackerItemNotificationManager() {
		// Intentionally left blank.
	}

	public static final TrackerItemNotificationManager getInstance() {
		return instance;
	}

	/**
	 * Possible reason why a user receives a notification email.
	 */
	public static enum NotificationReason {
		/**
		 * The user has an email subscription for a role (which he/she is in of) or the "All"
		 * subscription with the same logic.
		 */
		SUBSCRIBED_BY_ROLE,

		/**
		 * The user has an email subscription for himself (email group).
		 */
		SUBSCRIBED_BY_USER,

		/**
		 * The user is assigned to the tracker item using a role (which he/she is in of).
		 */
		ASSIGNED_TO_ROLE,

		/**
		 * The user is assigned to the tracker item.
		 */
		ASSIGNED_TO_USER,

		/**
		 * The user is the owner of the tracker item (user group which he/she is one of its
		 * members).
		 */
		OWNER_AS_ROLE,

		/**
		 * The user is the owner of the tracker item (the owner itself).
		 */
		OWNER_AS_USER,

		/**
		 * The user is an admin of the project of the tracker item.
		 */
		PROJECT_ADMIN,

		/**
		 * The user is the submitter of the tracker item.
		 */
		ISSUE_SUBMITTER,

		/**
		 * The user should receive an escalation email to a role (which he/she is in of).
		 */
		ESCALATION_TO_ROLE,

		/**
		 * The user should receive an escalation email himself (email group).
		 */
		ESCALATION_TO_USER,

		/**
		 * Reason for users who are mentioned; no path in this class adds it, so it reaches the
		 * result only if a caller filters for it explicitly.
		 */
		MENTIONED_THE_USER,
		;
	}

	/**
	 * Map of the notifees as the key of the map, and a set of {@link NotificationReason} as values.
	 * The map is ordered by users.
	 */
	@SuppressWarnings("serial")
	public static class NotificationReasonsMap extends TreeMap<UserDto, Set<NotificationReason>> {

		/**
		 * Tells whether the given user is the only notifee assigned directly as a user.
		 */
		public boolean isAssignedToAnUserOnly(UserDto user) {
			// The filtered map is a fresh copy, so removing the user below leaves this map
			// unchanged.
			NotificationReasonsMap filtered = filterForReasons(EnumSet.of(NotificationReason.ASSIGNED_TO_USER));
			if (!filtered.containsKey(user)) { // check, if he is assigned
				return false;
			}
			// After removing the given user, an empty map means no other notifee is assigned
			// directly as a user.
			filtered.remove(user);
			return filtered.isEmpty();
		}

		/**
		 * Returns a new map that contains only those notifees are got the specified reasons and none
		 * else.
		 * 
		 * @param filterForReasons
		 *            the reasons for filtering
		 * @return a new map containing only those notifees that got the specified reasons. All
		 *         reasons are used when <code>filterForReasons</code> is <code>null</code>.
		 */
		public NotificationReasonsMap filterForReasons(Collection<TrackerItemNotificationManager.NotificationReason> filterForReasons) {
			NotificationReasonsMap filtered = new NotificationReasonsMap();
			if (filterForReasons == null) {
				filterForReasons = EnumSet.allOf(NotificationReason.class);
			}
			for (Map.Entry<UserDto, Set<NotificationReason>> entry : entrySet()) {
				// EnumSet.copyOf throws on an empty non-EnumSet collection; values here are always
				// created as EnumSets by addNotificationReason, so copying works even when a set
				// is empty.
				EnumSet<NotificationReason> reasonsFiltered = EnumSet.copyOf(entry.getValue());
				reasonsFiltered.retainAll(filterForReasons);
				// Notifees whose reasons all fall outside the filter are dropped entirely rather
				// than kept with an empty set.
				if (!reasonsFiltered.isEmpty()) {
					filtered.put(entry.getKey(), reasonsFiltered);
				}
			}
			return filtered;
		}

	}

	/**
	 * Returns a map of the possible notifees to their notification reasons
	 */
	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem, Integer event) {
		return collectTrackerItemNotifees(trackerItem, event, null, null, null);
	}

	/**
	 * Returns a map of the possible notifees to their notification reasons
	 */
	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			Integer event,
			TrackerItemUpdateDto changes) {
		return collectTrackerItemNotifees(trackerItem, event, null, null, changes);
	}

	/**
	 * Returns a map of the possible notifees for the specified set of reasons.
	 * 
	 * @param filterForNotificationReasons
	 *            the reasons for filtering
	 * @return a map of the possible notifees for the specified reasons. If the argument is
	 *         <code>null</code> then the default reasons are used (which is equivalent to
	 *         {@link #collectTrackerItemNotifees(TrackerItemDto, Integer)}).
	 */
	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			Integer event,
			Set<NotificationReason> filterForNotificationReasons) {
		return collectTrackerItemNotifees(trackerItem, event, filterForNotificationReasons, null, null);
	}

	/**
	 * Calculates the notification email audience of an escalation rule. <br>
	 * 
	 * @param trackerItem
	 *            the tracker item from which the escalation email is sent after a recently added
	 *            comment
	 * @param escalation
	 *            the escalation rule that defines the users to be notified by an escalation mail
	 */
	public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			TrackerItemEscalationRuleDto escalation) {
		// Only escalation reasons are requested, so subscription processing is skipped unless the
		// main method widens the filter.
		Set<NotificationReason> escalationAudience = EnumSet.of(
				NotificationReason.ESCALATION_TO_ROLE,
				NotificationReason.ESCALATION_TO_USER);
		return collectTrackerItemNotifees(trackerItem, null, escalationAudience, escalation, null);
	}

	protected NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
			Integer event,
			Set<NotificationReason> filterForNotificationReasons,
			TrackerItemEscalationRuleDto escalation,
			TrackerItemUpdateDto changes) {
		// Becomes true only when a change set is passed; used to suppress "Status changed"
		// subscriptions when the status field did not change.
		boolean wasModificationEvent = false;

		// With no filter, the default audience excludes project admins, submitters and escalation
		// targets; those are returned only when a caller requests them.
		if (filterForNotificationReasons == null) {
			filterForNotificationReasons = EnumSet.allOf(NotificationReason.class);
			// do not return notifees for NotificationReason.ISSUE_SUBMITTER and
			// NotificationReason.PROJECT_ADMIN when filtering not requested
			filterForNotificationReasons.remove(NotificationReason.PROJECT_ADMIN);
			filterForNotificationReasons.remove(NotificationReason.ISSUE_SUBMITTER);
			// do not return notifees for
			// NotificationReason.ESCALATION_TO_ROLE/NotificationReason.ESCALATION_TO_USER when
			// filtering not requested
			filterForNotificationReasons.remove(NotificationReason.ESCALATION_TO_ROLE);
			filterForNotificationReasons.remove(NotificationReason.ESCALATION_TO_USER);
		}

		NotificationReasonsMap subscribers = new NotificationReasonsMap();
		// An item that is not yet persisted has no subscriptions, so an empty map is returned
		// instead of querying.
		if (trackerItem == null || trackerItem.getId() == null) {
			return subscribers;
		}

		if (changes != null) {
			wasModificationEvent = true;
		}

		// A null status matches only subscriptions that have no status restriction.
		Integer statusId = trackerItem.getStatus() != null ? trackerItem.getStatus().getId() : null;
		boolean onlyMembers = Config.isNotificationMailsOnlyToProjectMembers();
		// Subscriptions are loaded only when at least one reason they can produce is wanted; an
		// escalation-only filter skips this query.
		if (filterForNotificationReasons.contains(NotificationReason.SUBSCRIBED_BY_ROLE) ||
				filterForNotificationReasons.contains(NotificationReason.SUBSCRIBED_BY_USER) ||
				filterForNotificationReasons.contains(NotificationReason.ASSIGNED_TO_ROLE) ||
				filterForNotificationReasons.contains(NotificationReason.ASSIGNED_TO_USER) ||
				filterForNotificationReasons.contains(NotificationReason.OWNER_AS_ROLE) ||
				filterForNotificationReasons.contains(NotificationReason.OWNER_AS_USER) ||
				filterForNotificationReasons.contains(NotificationReason.ISSUE_SUBMITTER)) {

			Collection<TrackerNotificationDto> subscriptions = trackerDao
					.getItemNotificationConfig(trackerItem, null, event, true);
			if (subscriptions != null && subscriptions.size() > 0) {
				for (TrackerNotificationDto subscription : subscriptions) {
					// filter all non-matching status subscriptions
					if (subscription.getStatusId() != null && !subscription.getStatusId().equals(statusId)) {
						continue;
					}

					// filter "Status changed" listeners if the status was really not changed
					if (subscription.isSubscribed(32)) {
						if (wasModificationEvent &&
								!changes.getChangedFieldIds().contains(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
							continue;
						}
					}

					// A subscription targets exactly one of role, user or field, checked in that
					// order.
					if (subscription.getRole() != null) {
						if (filterForNotificationReasons.contains(NotificationReason.SUBSCRIBED_BY_ROLE)) {
							addNotificationReason(subscribers, trackerItem,
									subscription.getRole(),
									(onlyMembers || subscription.isOnlyMembers()),
									NotificationReason.SUBSCRIBED_BY_ROLE);
						}
					} else if (subscription.getUser() != null) {
						if (filterForNotificationReasons.contains(NotificationReason.SUBSCRIBED_BY_USER)) {
							addNotificationReason(subscribers,
									subscription.getUser(), NotificationReason.SUBSCRIBED_BY_USER);
						}
					} else if (subscription.getFieldId() != null) {
						TrackerLayoutLabelDto field = TrackerItemFieldHandler.getInstance()
								.getBasicLayout(trackerItem.getTracker().getId())
								.getField(subscription.getFieldId());
						// Only fields that reference users can yield notifees; other field
						// subscriptions are ignored.
						if (field != null && field.isUserReferenceField()) {
							NotificationReason[] reason = getNotificationReasons(field,
									NotificationReason.SUBSCRIBED_BY_ROLE,
									NotificationReason.SUBSCRIBED_BY_USER);
							Object value = field.getValue(trackerItem);
							if (value instanceof UserDto) {
								// Field 6 maps to ISSUE_SUBMITTER, which the default filter
								// removes; this clause still lets a subscription on that field
								// notify the submitter.
								if (filterForNotificationReasons.contains(reason[1])
										|| (field.getId() != null
												&& 6 == field.getId().intValue()
												&& NotificationReason.ISSUE_SUBMITTER.equals(reason[1]))) {
									addNotificationReason(subscribers,
											(UserDto) value,
											reason[1]);
								}
							} else if (value instanceof List) {
								addNotificationReason(subscribers,
										trackerItem,
										(List<? extends IdentifiableDto>) value,
										(onlyMembers || subscription.isOnlyMembers()),
										reason[0], reason[1], filterForNotificationReasons);
							}
						}
					}
				}
			}
		}

		// The submitter is added directly, independently of any subscription on the submitter
		// field.
		if (filterForNotificationReasons.contains(NotificationReason.ISSUE_SUBMITTER)) {
			addNotificationReason(subscribers, trackerItem.getSubmitter(), NotificationReason.ISSUE_SUBMITTER);
		}
		if ((filterForNotificationReasons.contains(NotificationReason.ESCALATION_TO_ROLE) ||
				filterForNotificationReasons.contains(NotificationReason.ESCALATION_TO_USER)) && escalation != null
				&& escalation.getListeners() != null
				&& escalation.getListeners().size() > 0) {

			// Escalation listeners may name fields such as assignee, owner or submitter; these
			// reasons are added so such fields resolve. This mutates the caller's set, and the
			// added reasons also apply to the listeners processed below.
			filterForNotificationReasons.add(NotificationReason.ASSIGNED_TO_ROLE);
			filterForNotificationReasons.add(NotificationReason.ASSIGNED_TO_USER);
			filterForNotificationReasons.add(NotificationReason.OWNER_AS_ROLE);
			filterForNotificationReasons.add(NotificationReason.OWNER_AS_USER);
			filterForNotificationReasons.add(NotificationReason.PROJECT_ADMIN);
			filterForNotificationReasons.add(NotificationReason.ISSUE_SUBMITTER);
			addNotificationReason(subscribers, trackerItem, escalation.getListeners(),
					onlyMembers,
					NotificationReason.ESCALATION_TO_ROLE,
					NotificationReason.ESCALATION_TO_USER,
					filterForNotificationReasons);
		}

		// filtering for not allowed users
		aclNotificationFilter(subscribers.keySet(), trackerItem);

		return subscribers;
	}

	/**
	 * Gives back the reasons for the specified reference field.
	 * 
	 * @param field
	 *            a reference field, potentially the owner field
	 * @param reasonForRole
	 *            the assume notification reason if the value of the field is a group of users
	 * @param reasonForUser
	 *            the assume notification reason if the value of the field is a single user
	 * @return an array [reasonForRole, reasonForUser]
	 */
	private NotificationReason[] getNotificationReasons(TrackerLayoutLabelDto field,
			NotificationReason reasonForRole,
			NotificationReason reasonForUser) {
		// Defaults apply to any field except 5, 6 and 32, which map to assignee, submitter and
		// owner reasons.
		NotificationReason[] reason = new NotificationReason[] { reasonForRole, reasonForUser };
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 5:
					reason[0] = NotificationReason.ASSIGNED_TO_ROLE;
					reason[1] = NotificationReason.ASSIGNED_TO_USER;
					break;
				case 6:
					// Only the user reason changes; a group value of this field keeps the caller's
					// role reason.
					reason[1] = NotificationReason.ISSUE_SUBMITTER;
					break;
				case 32:
					reason[0] = NotificationReason.OWNER_AS_ROLE;
					reason[1] = NotificationReason.OWNER_AS_USER;
					break;
			}
		}
		return reason;
	}

	private UserDto addNotificationReason(Map<UserDto, Set<NotificationReason>> subscribers,
			UserDto user,
			NotificationReason reason) {
		// Reloads the user by id so map keys are the persisted instances; an unknown or null user
		// is skipped and null is returned.
		user = userDao.findById(user != null ? user.getId() : null);
		if (user != null) {
			Set<NotificationReason> notification = subscribers.get(user);
			if (notification == null) {
				// Reasons are kept in an EnumSet so filterForReasons can copy them.
				subscribers.put(user, notification = EnumSet.noneOf(NotificationReason.class));
			}
			notification.add(reason);
		}
		return user;
	}

	private List<UserDto> addNotificationReason(Map<UserDto, Set<NotificationReason>> subscribers,
			TrackerItemDto trackerItem,
			RoleDto role,
			boolean onlyMembers,
			NotificationReason reason) {
		List<UserDto> members = Collections.emptyList();
		if (role != null) {
			@SuppressWarnings("unchecked")
			Set<Integer> memberIds = TrackerItemFieldHandler.getInstance().getItemStaff(trackerItem)
					.get(role.getId());
			// Role members set on the item take precedence; otherwise all project members in the
			// role are used.
			if (memberIds != null && memberIds.size() > 0) {
				// catch the role from the tracker item first - it might differ from the project
				members = userDao.findById(memberIds);
			} else {
				// catch all users from that project
				if (trackerItem.getProject() != null) {
					// The last argument is the negation of onlyMembers, so when membership is
					// required, users reached only through that flag are excluded.
					members = userDao.findByProjectIdAndRoles(null, trackerItem.getProject().getId(),
							PersistenceUtils.createSingleItemList(role), !onlyMembers);
				}
			}
		}

		if (members != null && members.size() > 0) {
			for (UserDto member : members) {
				addNotificationReason(subscribers, member, reason);
			}
		}
		return members;
	}

	private List<UserDto> addNotificationReason(Map<UserDto, Set<NotificationReason>> subscribers,
			ArtifactDto group,
			NotificationReason reason) {
		List<UserDto> members = Collections.emptyList();
		// Only artifacts of type 18 with an id are expanded into their group members; anything
		// else yields an empty list.
		if (group != null && group.isA(18) && group.getId() != null) {
			members = userDao.findById(null,
					userDao.getGroupMembers(Collections.singleton(group.getId())).get(group.getId()));
		}
		if (members != null && members.size() > 0) {
			for (UserDto member : members) {
				addNotificationReason(subscribers, member, reason);
			}
		}

		return members;
	}

	private Set<UserDto> addNotificationReason(Map<UserDto, Set<NotificationReason>> subscribers,
			TrackerItemDto trackerItem,
			List<? extends IdentifiableDto> principals,
			boolean onlyMembers,
			NotificationReason reasonForRole,
			NotificationReason reasonForUser,
			Set<NotificationReason> filterForNotificationReasons) {
		Set<UserDto> users = Collections.emptySet();
		if (principals != null && principals.size() > 0) {
			users = new HashSet<UserDto>(principals.size());
			for (IdentifiableDto principal : principals) {
				// A principal whose reason is filtered out is skipped silently; ArtifactDto groups
				// are also skipped when onlyMembers is set.
				if (principal instanceof RoleDto && filterForNotificationReasons.contains(reasonForRole)) {
					users.addAll(addNotificationReason(subscribers, trackerItem, (RoleDto) principal,
							onlyMembers, reasonForRole));
				} else if (principal instanceof UserDto && filterForNotificationReasons.contains(reasonForUser)) {
					// May add null when the user no longer exists; callers receive that null in
					// the returned set.
					users.add(addNotificationReason(subscribers, (UserDto) principal, reasonForUser));
				} else if (principal instanceof ArtifactDto && filterForNotificationReasons.contains(reasonForUser)
						&& !onlyMembers) {
					users.addAll(addNotificationReason(subscribers, (ArtifactDto) principal, reasonForUser));
				} else if (principal instanceof TrackerLayoutLabelDto) {
					// resolve user group stored in fields
					TrackerLayoutLabelDto field = TrackerItemFieldHandler.getInstance()
							.getBasicLayout(trackerItem.getTracker().getId())
							.getField(principal.getId());
					if (field != null && field.isUserReferenceField()) {
						NotificationReason[] reason = getNotificationReasons(field,
								reasonForRole, reasonForUser);

						Object value = field.getValue(trackerItem);
						if (value instanceof UserDto) {
							if (filterForNotificationReasons.contains(reason[1])
									|| (field.getId() != null
											&& 6 == field.getId().intValue()
											&& NotificationReason.ISSUE_SUBMITTER.equals(reason[1]))) {
								users.add(addNotificationReason(subscribers,
										(UserDto) value, reason[1]));
							}
						} else if (value instanceof List) {
							// Field values that are lists recurse with the field's own reasons, so
							// nested user groups in fields are resolved.
							users.addAll(addNotificationReason(subscribers, trackerItem,
									(List<? extends IdentifiableDto>) value, onlyMembers,
									reason[0], reason[1], filterForNotificationReasons));
						}
					}
				}
			}
		}
		return users;
	}

	/**
	 * Filters the given collection for those users who have at least READ permission on the item.
	 * 
	 * @param users
	 *            a collection of users
	 * @param item
	 *            a tracker item
	 * @return <code>users</code> after the invalid elements are removed.
	 */
	protected Set<UserDto> aclNotificationFilter(Set<UserDto> users, TrackerItemDto item) {
		// filtering for not allowed users
		if (users != null && users.size() > 0) {
			TrackerItemFieldHandler checker = TrackerItemFieldHandler.getInstance();
			for (Iterator<UserDto> it = users.iterator(); it.hasNext();) {
				UserDto user = it.next();
				// Iterator removal is required here because the set is the live key view of the
				// notifee map, so removing a key also drops its reasons.
				if (!user.isActivated() || !checker.isReadable(user, item)) {
					it.remove();
				}
			}
		}
		return users;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}
}
