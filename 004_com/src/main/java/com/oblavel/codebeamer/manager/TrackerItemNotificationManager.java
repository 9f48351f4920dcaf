/*
 * Works out which users get notified about a tracker item, and why, as a map from each user to the
 * set of reasons that reached them. The public collectTrackerItemNotifees overloads all delegate
 * to one protected method, passing an event, a reason filter, an escalation rule or a change set.
 * That method gathers users from five sources: explicit subscriptions, the submitter, the
 * assignees and supervisors, the project admin role and the escalation listeners. Each source is
 * gated by the reason filter. Overlapping reasons merge per user through the addNotificationReason
 * helpers. Finally, users who are inactive or cannot read the item are dropped. The shared
 * singleton needs both DAOs injected through the setters before any collection runs.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects notification listeners for tracker items/tasks on demand.
 */
public class TrackerItemNotificationManager {

    /** The reason an user get notification on a tracker item */
    public enum NotificationReason {
        /**
         * Most reasons come in ROLE/USER pairs: the ROLE variant marks users reached through
         * membership of a role, the USER variant marks users named directly.
         */
        SUBSCRIBED_BY_ROLE,
        SUBSCRIBED_BY_USER,
        ASSIGNED_TO_ROLE,
        ASSIGNED_TO_USER,
        OWNER_AS_ROLE,
        OWNER_AS_USER,
        PROJECT_ADMIN,
        /**
         * the issue/work item is created by this user
         */
        ISSUE_SUBMITTER,
        /**
         * Escalation reasons are never in the default filter; only the escalation overload or an
         * explicit filter brings them in.
         */
        ESCALATION_TO_ROLE,
        ESCALATION_TO_USER
        ;
    }

    /** an object that can be used to include/exclude notifications on tracker items */
    public static class NotificationReasonsMap extends TreeMap<UserDto, Set<NotificationReason>> {
        /**
         * Being a TreeMap, the map orders and deduplicates users by UserDto's natural ordering, so
         * UserDto keys must be mutually comparable.
         */
        public NotificationReasonsMap() {
            super();
        }

        /**
         * @return true if the given user is the only one notified as a directly assigned user,
         * false otherwise.
         */
        public boolean isAssignedToAnUserOnly(UserDto user) {
            // Works on a filtered copy, so removing the user below never changes this map.
            // Example: {A:{ASSIGNED_TO_USER}, B:{OWNER_AS_USER}} filters to {A}; removing A leaves
            // it empty, so A yields true. With B also assigned, the result is false.
            NotificationReasonsMap filtered = filterForReasons(EnumSet.of(NotificationReason.ASSIGNED_TO_USER));
            if (!filtered.containsKey(user)) {
                return false;
            }
            filtered.remove(user);
            return filtered.isEmpty();
        }

        /**
         * Return a new map without the items that are not in the given collection
         */
        @SuppressWarnings("unchecked")
        public NotificationReasonsMap filterForReasons(Collection<NotificationReason> filterForReasons) {
            // Builds a new map in which each user keeps only the intersection of their reasons
            // with the given collection. Users whose intersection is empty are dropped. A null
            // collection keeps every reason.
            NotificationReasonsMap filtered = new NotificationReasonsMap();
            if (filterForReasons == null) {
                filterForReasons = EnumSet.allOf(NotificationReason.class);
            }
            for (final Map.Entry<UserDto, Set<NotificationReason>> entry : entrySet()) {
                // Copies the reason set so that retainAll does not change the sets held by this
                // map.
                EnumSet<NotificationReason> reasonsFiltered = EnumSet.copyOf(entry.getValue());
                reasonsFiltered.retainAll(filterForReasons);
                if (!reasonsFiltered.isEmpty()) {
                    filtered.put(entry.getKey(), reasonsFiltered);
                }
            }
            return filtered;
        }
    }

    /**
     * Loads users by id and project members by role; it is injected via setUserDao and must be set
     * before collecting.
     */
    private UserDao userDao;
    /**
     * Supplies the item's subscription configuration; it is injected via setTrackerDao.
     */
    private TrackerDao trackerDao;
    /**
     * Created eagerly. Because callers share this one instance, DAOs set on it apply to every
     * caller.
     */
    private static TrackerItemNotificationManager instance = new TrackerItemNotificationManager();

    /**
     * Hidden constructor
     */
    protected TrackerItemNotificationManager() {
    }

    /**
     * Return an 'instance'
     */
    public static final TrackerItemNotificationManager getInstance() {
        return instance;
    }


    /**
    * Finds the notifees of the specified tracker item or task in the specified event (creation,deletion, ageing..)
    */
    public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem, Integer event) {
        // Uses the default reason filter, with no escalation rule and no change set.
        return collectTrackerItemNotifees(trackerItem, event, null, null, null);
    }

    /**
    * Finds the notifees of the specified tracker item or task in the specified event (creation,deletion, ageing..)
    */
    public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem, Integer event, TrackerItemUpdateDto changes) {
        // Passes the change set so that subscriptions carrying a change filter are matched against
        // what actually changed.
        return collectTrackerItemNotifees(trackerItem, event, null, null, changes);
    }

    /**
    * Finds the notifees of the specified tracker item or task in the specified event (creation,deletion, ageing..),
    * only finds the subscribers for the specified reasons
    */
    public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem, Integer event, Set<NotificationReason> filterForReasons) {
        // A null filter here still means the default filter of the full method, not every reason.
        return collectTrackerItemNotifees(trackerItem, event, filterForReasons, null, null);
    }

    /**
    * Finds the notifees of the specified tracker item or task based on the escalation rule
    */
    public NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem, TrackerItemEscalationRuleDto escalation) {
        // Starts empty, so with a null escalation rule no reason passes the filter and the result
        // is an empty map.
        Set<NotificationReason> escalationAudience = EnumSet.noneOf(NotificationReason.class);

        if (escalation != null) {
            // audience flags: 2 = submitter, 4 = assignee, 8 = owner, 16 = escalation listeners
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
        // Passes a null event and no change set. The reasons built above become the filter, so
        // only the selected audiences are collected; for example, audience 4 alone yields just the
        // ASSIGNED_TO_ROLE and ASSIGNED_TO_USER entries.
        return collectTrackerItemNotifees(
            trackerItem,
            null,
            escalationAudience,
            escalation,
            null);
    }

    /**
    * Finds the notifees of the specified tracker item or task in the specified event (creation,deletion, ageing..)
    */
    @SuppressWarnings("unchecked")
    protected NotificationReasonsMap collectTrackerItemNotifees(TrackerItemDto trackerItem,
                                                                       Integer event,
                                                                       Set<NotificationReason> filterForReasons,
                                                                       TrackerItemEscalationRuleDto escalation,
                                                                       TrackerItemUpdateDto changes) {

        // The default filter covers the subscription, assignee and owner reasons. Project admins,
        // the submitter and escalation listeners are only included when a caller asks for them.
        if (filterForReasons == null) {
            filterForReasons = EnumSet.allOf(NotificationReason.class);
            filterForReasons.remove(NotificationReason.PROJECT_ADMIN);
            filterForReasons.remove(NotificationReason.ISSUE_SUBMITTER);
            filterForReasons.remove(NotificationReason.ESCALATION_TO_ROLE);
            filterForReasons.remove(NotificationReason.ESCALATION_TO_USER);
        }

        NotificationReasonsMap subscribers = new NotificationReasonsMap();
        // An item without an id yields an empty map, and no DAO is consulted.
        if (trackerItem != null && trackerItem.getId() != null) {
            // The global members-only setting is ORed with each per-subscription or per-escalation
            // flag below, so it can narrow the audience but never widen it.
            boolean onlyMembers = Config.isNotificationMailsOnlyToProjectMembers();

            // explicitly subscribed roles and users
            if (filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_ROLE) ||
                filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_USER) ) {
                // The subscription lookup only runs when a subscription reason is wanted, which
                // avoids a DAO call for escalation-only or submitter-only requests.
                List<TrackerNotificationDto> subscriptions = trackerDao.findItemNotificationConfig(
                    trackerItem,
                    event,
                    true);
                if (subscriptions != null && subscriptions.size() > 0) {
                    // Subscriptions are grouped first by their item filter view, then by their
                    // change filter view. Each view is then evaluated once per group rather than
                    // once per subscription. HashMap accepts the null keys used for subscriptions
                    // without a filter.
                    Map<TrackerViewDto, Map<TrackerViewDto, List<TrackerNotificationDto>>> grouped = new HashMap<TrackerViewDto, Map<TrackerViewDto, List<TrackerNotificationDto>>>();

                    // let's prepare for filtering!
                    for (final TrackerNotificationDto subscription : subscriptions) {
                        List<TrackerNotificationDto> list = null;
                        Map<TrackerViewDto, List<TrackerNotificationDto>> group = grouped.get(subscription.getFilter());
                        if (group == null) {
                            grouped.put(subscription.getFilter(), group = new HashMap<TrackerViewDto, List<TrackerNotificationDto>>());
                        } else {
                            list = group.get(subscription.getChangeFilter());
                        }
                        if (list == null) {
                            group.put(subscription.getChangeFilter(), list = new ArrayList<TrackerNotificationDto>());
                        }
                        list.add(subscription);
                    }

                    for (final Map.Entry<TrackerViewDto, Map<TrackerViewDto, List<TrackerNotificationDto>>> group : grouped.entrySet()) {
                        // first: apply standard filter
                        if (group.getKey() != null) {
                            // A group whose item filter rejects the item is skipped whole,
                            // including all its change-filter subgroups.
                            if (!group.getKey().evaluate(trackerItem)) {
                                continue;
                            }
                        }

                        for (Map.Entry<TrackerViewDto, List<TrackerNotificationDto>> subgrp : group.getValue().entrySet()) {
                            // post-filter for changes
                            if (subgrp.getKey() != null) {
                                // A change filter only excludes when a change set is given; with
                                // null changes, such as on creation or escalation, every subgroup
                                // passes.
                                if (changes != null && !subgrp.getKey().evaluate(changes)) {
                                    continue;
                                }
                            }

                            // collect the listeners
                            for (final TrackerNotificationDto subscription : subgrp.getValue()) {
                                // Each subscription is handled through the first of role, user or
                                // field that is non-null, so a subscription naming both a role and
                                // a user counts only as a role subscription.
                                if (subscription.getRole() != null) {
                                    if (filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_ROLE)) {
                                        addNotificationReason(
                                            subscribers,
                                            trackerItem,
                                            subscription.getRole(),
                                            onlyMembers || subscription.isOnlyMembers(),
                                            NotificationReason.SUBSCRIBED_BY_ROLE);
                                    }
                                } else if (subscription.getUser() != null) {
                                    if (filterForReasons.contains(NotificationReason.SUBSCRIBED_BY_USER)) {
                                        addNotificationReason(
                                            subscribers,
                                            subscription.getUser(),
                                            NotificationReason.SUBSCRIBED_BY_USER);
                                    }
                                } else if (subscription.getFieldId() != null) {
                                    // The field is looked up in the tracker's basic layout. Only
                                    // user reference fields are used; other field types add
                                    // nobody.
                                    TrackerLayoutLabelDto field = TrackerItemFieldHandler.getInstance().getBasicLayout(trackerItem.getTracker().getId())
                                        .getField(subscription.getFieldId());
                                    if (field != null && field.isUserReferenceField()) {
                                        // reason[0] applies to roles held in the field and
                                        // reason[1] to users, so a subscription on the assignee
                                        // field records ASSIGNED_TO_* rather than SUBSCRIBED_BY_*.
                                        NotificationReason[] reason = getNotificationReasons(field);
                                        Object value = field.getValue(trackerItem);
                                        if (value instanceof UserDto) {
                                            // A single user value is gated on reason[1] here; list
                                            // values are gated per principal inside the list
                                            // helper.
                                            if (filterForReasons.contains(reason[1])) {
                                                addNotificationReason(subscribers, (UserDto)value, reason[1]);
                                            }
                                        } else if (value instanceof List) {
                                            addNotificationReason(
                                                subscribers,
                                                trackerItem,
                                                (List) value,
                                                onlyMembers || subscription.isOnlyMembers(),
                                                reason[0], reason[1], filterForReasons);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only reached when the caller's filter names ISSUE_SUBMITTER, since the default
            // filter leaves it out.
            if (filterForReasons.contains(NotificationReason.ISSUE_SUBMITTER)) {
                addNotificationReason(subscribers, trackerItem.getSubmitter(), NotificationReason.ISSUE_SUBMITTER);
            }

            // With the experimental advanced notification setting on, assignees, supervisors and
            // project admins are not added here at all, whatever the filter says.
            if (!Config.isExperimentalAdvancedTrackerNotificationSupport()) {
                addNotificationReason(
                    subscribers,
                    trackerItem,
                    trackerItem.getAssignedTo(),
                    onlyMembers,
                    NotificationReason.ASSIGNED_TO_ROLE,
                    NotificationReason.ASSIGNED_TO_USER,
                    filterForReasons);

                addNotificationReason(
                    subscribers,
                    trackerItem,
                    trackerItem.getSupervisors(),
                    onlyMembers,
                    NotificationReason.OWNER_AS_ROLE,
                    NotificationReason.OWNER_AS_USER,
                    filterForReasons);

                if (filterForReasons.contains(NotificationReason.PROJECT_ADMIN)) {
                    // Project admins are found as the members of the role named "Project Admin"
                    // within the group of the item's project.
                    GroupDto group = Acl.findGroup(trackerItem.getProject().getGroupId());
                    RoleDto role = Acl.findRole("Project Admin", group);

                    addNotificationReason(
                        subscribers,
                        trackerItem,
                        role,
                        onlyMembers,
                        NotificationReason.PROJECT_ADMIN);
                }
            }

            if (filterForReasons.contains(NotificationReason.ESCALATION_TO_ROLE) || filterForReasons.contains(NotificationReason.ESCALATION_TO_USER)) {
                // Skipped when the rule is null or has no listeners, so the escalation reasons may
                // stay in the filter without adding anyone.
                if (escalation != null && escalation.getListeners() != null && escalation.getListeners().size()>0) {
                    addNotificationReason(
                        subscribers,
                        trackerItem,
                        escalation.getListeners(),
                        onlyMembers || Boolean.TRUE.equals(escalation.getOnlyMembers()),
                        NotificationReason.ESCALATION_TO_ROLE,
                        NotificationReason.ESCALATION_TO_USER,
                        filterForReasons);
                }
            }

            // Removing through the key set view also removes the map entries, so unreadable or
            // inactive users leave the returned map itself.
            aclNotificationFilter(subscribers.keySet(), trackerItem);
        }
        return subscribers;
    }

    /**
     * Maps a user reference field to its {role reason, user reason} pair. Unknown ids, a null
     * field or a null id keep the SUBSCRIBED_BY pair.
     */
    private NotificationReason[] getNotificationReasons(TrackerLayoutLabelDto field) {
        NotificationReason []reason = new NotificationReason[] {NotificationReason.SUBSCRIBED_BY_ROLE, NotificationReason.SUBSCRIBED_BY_USER};
        if (field != null && field.getId() != null) {
            switch(field.getId().intValue()) {
            case 6://submittedBy
                // Only the user slot changes for the submitter field, so a role held in that field
                // still counts as SUBSCRIBED_BY_ROLE.
                reason[1] = NotificationReason.ISSUE_SUBMITTER;
                break;
            case 5://assignedTo
                reason[0] = NotificationReason.ASSIGNED_TO_ROLE;
                reason[1] = NotificationReason.ASSIGNED_TO_USER;
                break;
            case 32://supervisor
                reason[0] = NotificationReason.OWNER_AS_ROLE;
                reason[1] = NotificationReason.OWNER_AS_USER;
                break;
            }
        }
        return reason;
    }

    /**
     * Adds one reason for one user and merges it into any reasons the user already has.
     */
    private UserDto addNotificationReason(
        Map<UserDto, Set<NotificationReason>> subscribers,
        UserDto user,
        NotificationReason reason) {
        // Reloads the user by id through the DAO, so map keys are the loaded instances rather than
        // the caller's objects. The return value is this loaded user, which is what the list
        // helper collects.
        user = userDao.findById(user != null ? user.getId() : null);
        if (user != null) {
            Set<NotificationReason> notification = subscribers.get(user);
            if (notification == null) {
                // A new EnumSet is created per user on first sight; later reasons accumulate in
                // the same set.
                subscribers.put(user, notification = EnumSet.noneOf(NotificationReason.class));
            }
            notification.add(reason);
        }
        return user;
    }

    /**
     * Adds a reason for every member of a role and returns those members as a set.
     */
    @SuppressWarnings("unchecked")
    private Set<UserDto> addNotificationReason(
        Map<UserDto, Set<NotificationReason>> subscribers,
        TrackerItemDto trackerItem,
        RoleDto role,
        boolean onlyMembers,
        NotificationReason reason) {
        // Members assigned to the role on this item take precedence. Only when the item's staff
        // map has no entry for the role does the lookup fall back to the role's users in the
        // item's project.
        Collection<UserDto> members = (Collection) TrackerItemFieldHandler.getInstance().getItemStaff(trackerItem.getId()).get(role);
        if (members == null && trackerItem.getProject() != null) {
            members = userDao.findByProjectIdAndRoles(
                null,
                trackerItem.getProject().getId(),
                PersistenceUtils.createSingleItemList(role),
                !onlyMembers);
        }
        if (members != null && members.size() > 0) {
            for (final UserDto member : members) {
                addNotificationReason(subscribers, member, reason);
            }
            // Returns the collection itself when it is already a Set, and otherwise a HashSet
            // copy; an empty or missing member list gives an immutable empty set.
            return members instanceof Set ? (Set)members : new HashSet<UserDto>(members);
        }
        return Collections.emptySet();
    }

    @SuppressWarnings("unchecked")
    private Set<UserDto> addNotificationReason(
        Map<UserDto, Set<NotificationReason>> subscribers,
        TrackerItemDto trackerItem,
        List<? extends IdentifiableDto> principals,
        boolean onlyMembers,
        NotificationReason reasonForRole,
        NotificationReason reasonForUser,
        Set<NotificationReason> filterForReasonsSet) {
        // Starts from the immutable empty set, which is only replaced when there are principals to
        // process.
        Set<UserDto> users = Collections.emptySet();
        if (principals != null && principals.size() > 0) {
            users = new HashSet<UserDto>(principals.size());
            for (final IdentifiableDto principal : principals) {
                // Principals may mix roles and users. Each kind is added only if its own reason is
                // in the filter, and principals of any other type are ignored.
                if (principal instanceof RoleDto && filterForReasonsSet.contains(reasonForRole)) {
                    // A role expands to its members, all of which are added to the returned set of
                    // users reached.
                    users.addAll(addNotificationReason(subscribers, trackerItem, (RoleDto)principal, onlyMembers, reasonForRole));
                } else if (principal instanceof UserDto && filterForReasonsSet.contains(reasonForUser)) {
                    users.add(addNotificationReason(subscribers, (UserDto)principal, reasonForUser));
                }
            }
        }
        return users;
    }


    /**
     * Removes the users from the set that are not activated or do not have READ permissions to the tracker item
     */
    protected Set<UserDto> aclNotificationFilter(Set<UserDto> users, TrackerItemDto item) {
        // Null or empty input is returned unchanged. Otherwise the given set is changed in place
        // and the same set is returned.
        if (users != null && users.size() > 0) {
            TrackerItemFieldHandler checker  = TrackerItemFieldHandler.getInstance();

            for (final Iterator<UserDto> it = users.iterator(); it.hasNext(); ) {
                UserDto user = it.next();
                // A user is kept only if activated and able to read the item; failing either check
                // removes them through the iterator, which avoids a
                // ConcurrentModificationException.
                if (user.isActivated()) {
                    if (checker.isReadable(user, item)) {
                        continue;
                    }
                }
                it.remove();
            }
        }
        return users;
    }

    /**
     * Must be called before any subscription-based collection, since the collect method reads this
     * field directly.
     */
    public void setTrackerDao(TrackerDao trackerDao) {
        this.trackerDao = trackerDao;
    }

    /**
     * Must be called before collecting: every user or role reason added goes through this DAO.
     */
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

}
