package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;

public class TrackerManager extends AbstractEntityManagerImpl implements EntityPermissionManager<TrackerDto>, FilterHandler<TrackerDto>,
        ArtifactManager.Extension<TrackerDto> {

    private static final Logger log = Logger.getLogger(TrackerManager.class);

    private TrackerDaoImpl trackerDao;

    private TrackerLayoutDaoImpl trackerLayoutDao;

    private WorkflowTransitionDao workflowTransitionDao;

    private TrackerItemStatisticsDao trackerItemStatisticsDao;

    private TrackerItemManager trackerItemManager;

    /**
     * @param tracker
     *            the tracker to query
     * @return new modifiable list of status options for the given tracker
     */
    public List<TrackerStatusOptionDto> getFlaggedStatusOptions(final TrackerDto tracker, final TrackerItemDto.Flag flag) {
        return getStatusOptions(tracker, new org.apache.commons.collections.Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return flag.check(((TrackerStatusOptionDto) object).getFlags());
            }
        });
    }

    /**
     * @param tracker
     *            the tracker containing the options
     * @return map of values to choice-options for each Choice-type field. The returned Map and the
     *         inner Maps are all unmodifiable, but the choice options are not really protected
     *         against modifcation.
     */
    public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(final TrackerDto tracker) {
        return trackerLayoutDao.getTrackerChoiceOptions(tracker);
    }

    public List<TrackerChoiceOptionDto> findTrackerChoiceOptionsByTrackerAndLabel(TrackerDto tracker, Integer labelId) {
        return trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker.getId(), labelId);
    }

    public List<TrackerChoiceOptionDto> findTrackerRevisionFieldChoiceOptions(ArtifactRevision<TrackerDto> tracker, Integer fieldId) {
        return trackerLayoutDao.findChoiceOptionsByTrackerAndLabel(tracker, fieldId);
    }

    /**
     * @param trackerChoiceOptions
     *            the options to set
     * @throws AccessRightsException
     */
    public void setTrackerChoiceOptions(UserDto user, Collection<? extends TrackerChoiceOptionDto> trackerChoiceOptions)
            throws AccessRightsException {

        // A null or empty collection is a no-op: no permission check is made and nothing is
        // written.
        if (trackerChoiceOptions != null && trackerChoiceOptions.size() > 0) {
            Map<TrackerDto, Set<Integer>> modifiedTrackerChoiceFields = new HashMap<TrackerDto, Set<Integer>>();
            Map<TrackerDto, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> oldTrackerChoiceOptionMap
                    = new HashMap<TrackerDto, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>();

            for (TrackerChoiceOptionDto trackerChoiceOption : trackerChoiceOptions) {
                // prevent NPE if no options are defined, or no need to update, if the fieldId is
                // missing
                if (trackerChoiceOption != null && trackerChoiceOption.getTracker() != null
                        && trackerChoiceOption.getLabelId() != null) {
                    Set<Integer> fields = modifiedTrackerChoiceFields.get(trackerChoiceOption.getTracker());
                    if (fields == null) {
                        // The key is the tracker returned by the admin check, not the one on the
                        // option. The lookup above uses the option's tracker, so this relies on
                        // TrackerDto equality matching on identity; otherwise each option of the
                        // same tracker would trigger a fresh check and reload.
                        TrackerDto tracker = isUserAdministrator(user, trackerChoiceOption.getTracker());
                        modifiedTrackerChoiceFields.put(tracker, fields = new HashSet<Integer>());
                        oldTrackerChoiceOptionMap.put(tracker, trackerLayoutDao.getTrackerChoiceOptions(tracker));
                    }

                    fields.add(trackerChoiceOption.getLabelId());
                }
            }

            // Choice options are written only after every tracker in the batch has passed the
            // admin check, so one failing tracker throws AccessRightsException before anything is
            // stored. The old option maps are read first, because item updates below need the
            // values as they were before this write.
            trackerLayoutDao.setChoiceOptions(user, null, trackerChoiceOptions);

            for (Map.Entry<TrackerDto, Set<Integer>> entry : modifiedTrackerChoiceFields.entrySet()) {
                TrackerDto tracker = entry.getKey();
                Set<Integer> fields = entry.getValue();
                Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues = oldTrackerChoiceOptionMap.get(tracker);

                // A failure while updating items is logged and swallowed per tracker, so the
                // options stay saved and the other trackers are still processed; the items of the
                // failing tracker may then keep values from the old options.
                try {
                    trackerItemManager.updateTrackerItemsAfterChoiceOptionChange(user, tracker, fields, oldValues);
                } catch (Throwable ex) {
                    log.error("Updating items of " + tracker + " after choice option update failed", ex);
                }
            }
        }
    }

    /**
     * Return the IDs of the trackers visible to both <code>user</code> and <code>subject</code>, where
     * the <code>user</code> lacks permission to view items not owned by him.
     * Set the <code>trackerIds</code> parameter with the IDs of the trackers visible to both.
     *
     * @param user the user to check for tracker view access
     * @param subject the user who the access rights are checked for
     * @param trackerIds (OUT) on return contains the tracker IDs visible to both users,
     *        do not modify.
     */
    @SuppressWarnings("unchecked")
    protected List<Integer> getViewRestrictions(UserDto user, UserDto subject, List<Integer> trackerIds) {
        // Null means no restriction was computed, as opposed to an empty list, which means every
        // shared tracker allows viewing items not owned by the user.
        List<Integer> restricted = null;
        if (user != null && subject != null &&
            !IdentifiableDto.equals(user, subject) && trackerIds != null && trackerIds.size() > 0) {
            // The inner lookup keeps the ids visible to subject, and the outer one keeps the
            // trackers of those that user can also see. Example: subject sees 1,2,3 and user sees
            // 2,3,4, so trackerIds becomes 2,3.
            List<TrackerDto> trackers = trackerDao.findById(user, trackerDao.findById(subject, trackerIds));
            // trackerIds is an out parameter and is cleared before refilling, so callers see an
            // empty list when no tracker is visible to both. It is left untouched when either user
            // is null, both are the same, or the list is empty.
            trackerIds.clear();
            if (trackers != null && trackers.size() > 0) {
                trackerIds.addAll(PersistenceUtils.grabIdSet(trackers));

                restricted = new ArrayList<Integer>(trackers.size());
                EntityCache cache = EntityCache.getInstance(user);
                for (TrackerDto tracker : trackers) {
                    if (!cache.hasAccess(tracker, TrackerPermission.issue_view_not_own.bit())) {
                        restricted.add(tracker.getId());
                    }
                }
            }
        }
        return restricted;
    }

    /**
     * Return the work items under trackers sttatistics.
     * @param user as the user works in the tracker
     * @param project As the project for the tracker
     * @param trackerIds As the collection of tracker ids, passing <code>null</code> value means returning
     * all accessible trackers statistical information but passing an empty list will get empty statistical
     * information list;
     * @param groupByProject Set true to get statistical information by project, false means only by
     * tracker.
     * @param includingAssignedTo Set true to include assignedTo information
     * @param includingSubscribers Set true to include subscribers information
     * @return The aggregated statistics data by tracker
     */
    public List<TrackerStatsDto> getTrackerItemStatsByTracker(
            UserDto user, ProjectDto project, Collection<?> trackerIds,
            boolean groupByProject, boolean includingAssignedTo, boolean includingSubscribers, boolean loadOnlyTotalAndOpened) {
        return getTrackerItemStatsByTracker(user, project, trackerIds, groupByProject, includingAssignedTo
                , includingSubscribers, null, Boolean.TRUE, loadOnlyTotalAndOpened);
    }

    /**
     * Return the work items under trackers sttatistics.
     * @param user as the user works in the tracker
     * @param project As the project for the tracker
     * @param trackerIds As the collection of tracker ids, passing <code>null</code> value means returning
     * all accessible trackers statistical information but passing an empty list will get empty statistical
     * information list;
     * @param groupByProject Set true to get statistical information by project, false means only by
     * tracker.
     * @param includingAssignedTo Set true to include assignedTo information
     * @param includingSubscribers Set true to include subscribers information
     * @return The aggregated statistics data by tracker
     */
    public List<TrackerStatsDto> getTrackerItemStatsByTracker(
            UserDto user, ProjectDto project, Collection<?> trackerIds,
            boolean groupByProject, boolean includingAssignedTo,
            boolean includingSubscribers, Collection<?> types, Boolean visible,
            boolean loadOnlyTotalAndOpened) {
        return getTrackerItemStatsByTracker(user, false, project, trackerIds, groupByProject, includingAssignedTo
                ,includingSubscribers, types, visible, loadOnlyTotalAndOpened);
    }

    /**
     * Return the work items under trackers sttatistics.
     * @param user as the user works in the tracker
     * @param project As the project for the tracker
     * @param trackerIds As the collection of tracker ids, passing <code>null</code> value means returning
     * all accessible trackers statistical information but passing an empty list will get empty statistical
     * information list;
     * @param groupByProject Set true to get statistical information by project, false means only by
     * tracker.
     * @param includingAssignedTo Set true to include assignedTo information
     * @param includingSubscribers Set true to include subscribers information
     * @return The aggregated statistics data by tracker
     */
    public List<TrackerStatsDto> getTrackerItemStatsByTracker(
            UserDto user, boolean skipIssueNotOwnPermission, ProjectDto project, Collection<?> trackerIds,
            boolean groupByProject, boolean includingAssignedTo,
            boolean includingSubscribers, Collection<?> types, Boolean visible,
            boolean loadOnlyTotalAndOpened) {
        validateUser(user);

        List<Integer> trackerIdList = PersistenceUtils.grabIds(trackerIds);
        List<TrackerDto> trackers = null;

        // A null id collection selects every tracker of the project that matches types and
        // visible. An empty one leaves trackers null and trackerIdList empty, so the result is an
        // empty list.
        if (trackerIdList == null) {
            trackers = findByProject(user, project, types, visible,null);
        }
        else if (trackerIdList.size() > 0) {
            trackers = TrackerDto.select(findById(user, trackerIdList), types);
        }

        if (trackers != null) {
            // The ids are taken again from the found trackers, so ids the user cannot access, or
            // whose type is filtered out, drop out before the statistics query.
            trackerIdList = PersistenceUtils.grabIds(trackers);
        }

        return getTrackerItemStatsByTracker(user, skipIssueNotOwnPermission, trackerIdList, groupByProject,
                includingAssignedTo, includingSubscribers, loadOnlyTotalAndOpened);
    }

    /**
     * Return the work items under trackers sttatistics.
     * @param user as the user works in the tracker
     * @param trackerIds As the list of tracker ids, passing <code>null</code> value means returning
     * all accessible trackers statistical information but passing an empty list will get empty statistical
     * information list;
     * @param groupByProject Set true to get statistical information by project, false means only by
     * tracker.
     * @param includingAssignedTo Set true to include assignedTo information
     * @param includingSubscribers Set true to include subscribers information
     * @return The aggregated statistics data by tracker
     */
    public List<TrackerStatsDto> getTrackerItemStatsByTracker(
            UserDto user, List<Integer> trackerIds,
            boolean groupByProject, boolean includingAssignedTo,
            boolean includingSubscribers, boolean loadOnlyTotalAndOpened
            ) {
        return getTrackerItemStatsByTracker(user, false, trackerIds, groupByProject, includingAssignedTo
                , includingSubscribers, loadOnlyTotalAndOpened);
    }

    /**
     * Return the work items under trackers sttatistics.
     * @param user as the user works in the tracker
     * @param trackerIds As the list of tracker ids, passing <code>null</code> value means returning
     * all accessible trackers statistical information but passing an empty list will get empty statistical
     * information list;
     * @param groupByProject Set true to get statistical information by project, false means only by
     * tracker.
     * @param includingAssignedTo Set true to include assignedTo information
     * @param includingSubscribers Set true to include subscribers information
     * @return The aggregated statistics data by tracker
     */
    public List<TrackerStatsDto> getTrackerItemStatsByTracker(
            UserDto user, boolean skipIssueNotOwnPermission, List<Integer> trackerIds,
            boolean groupByProject, boolean includingAssignedTo,
            boolean includingSubscribers,
            boolean loadOnlyTotalAndOpened
            ) {
        // Empty when the cache returns no accessible trackers, so callers never receive null.
        List<TrackerStatsDto> result = Collections.emptyList();

        // filter the trackers....
        EntityCache cache = EntityCache.getInstance(user);
        List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerIds);

        if (trackers != null && trackers.size() > 0) {

            // Holds trackers where the user may only see items he owns; the statistics DAO
            // receives these ids separately from the full tracker list. With
            // skipIssueNotOwnPermission it stays empty, so no tracker is restricted.
            List<Integer> restricted = new ArrayList<Integer>(trackers.size());
            if (!skipIssueNotOwnPermission) {
                for (TrackerDto tracker : trackers) {
                    if (!cache.hasAccess(tracker, TrackerPermission.issue_view_not_own.bit())) {
                        restricted.add(tracker.getId());
                    }
                }
            }

            result = trackerItemStatisticsDao.getItemsStats(user, trackers, restricted,
                    groupByProject, includingAssignedTo, includingSubscribers,
                    loadOnlyTotalAndOpened);
        }

        return result;
    }

    /**
     * Check if the given user is the administrator of the given tracker.
     * 
     * @param user
     *            the user to check
     * @param tracker
     *            the tracker to check for
     * @throws AccessRightsException
     *             thrown if the user doesn't have administrator permission on the tracker
     */
    public TrackerDto isUserAdministrator(UserDto user, TrackerDto tracker) throws AccessRightsException {
        validateUser(user);

        if (Config.isAnonymousUser(user)) {
            final String msg = "anonymous can never be project admin";
            log.warn(msg);
            throw new AccessRightsException(msg);
        }

        if (tracker == null) {
            final String msg = "Tracker must be provided";
            final IllegalArgumentException ex = new IllegalArgumentException(msg);
            log.warn("IllegalArgumentException",ex);
            throw ex;
        }

        if (tracker.getId() != null) {
            EntityCache cache = EntityCache.getInstance(user);
            // Deleted trackers are found too while checking admin rights. The previous options are
            // restored in finally, so the cache setting does not leak even when the check throws.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
            try {
                TrackerDto check = findById(user, tracker.getId());
                // A null here means the tracker is missing or not visible to the user; both are
                // reported as missing permission.
                if (check == null) {
                    final String msg = "No permission on tracker (id: " + tracker.getId() + ")";
                    final AccessRightsException ex = new AccessRightsException(msg);
                    log.warn("AccessRightsException",ex);
                    throw ex;
                }
                // Later checks use the stored tracker, not the caller's copy, so the project and
                // type cannot be taken from unsaved input. A tracker without id is checked as
                // passed in.
                tracker = check;
            } finally {
                cache.setOptions(EntityCache.TRACKER_TYPE, options, false);
            }
        }

        // Trackers without a project, or whose project has no id, are rejected as an illegal
        // argument instead of an access error.
        if (tracker.getProject() != null && tracker.getProject().getId() != null) {
            ProjectPermission permission = null;
            if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
                // A repository created from a template needs only scm_view for its own creator;
                // everyone else needs scm_admin.
                if (tracker.getTemplateId() != null && IdentifiableDto.equals(user, tracker.getCreatedBy())) {
                    permission = ProjectPermission.scm_view;
                } else {
                    permission = ProjectPermission.scm_admin;
                }
            } else if (tracker.isBranch()) {
                permission = ProjectPermission.branch_admin;
            } else if (TrackerTypeDto.isCategoryType(tracker.getType())) {
                permission = ProjectPermission.cmdb_admin;
            } else {
                permission = ProjectPermission.tracker_admin;
            }

            if (!EntityCache.getInstance(user).hasPermission(tracker.getProject(), permission)) {
                final String msg = "User " + user + " doesn't have permission " + permission + " on project " + tracker.getProject();
                throw new AccessRightsException(msg);
            }
            return tracker;
        } else {
            final String msg = "Project must be provided";
            final IllegalArgumentException ex = new IllegalArgumentException(msg);
            log.warn("IllegalArgumentException",ex);
            throw ex;
        }

    }

    /**
     * Get the set of transition "target" states for a tracker.
     *
     * @param tracker tracker
     * @return a set of ids, never a <code>null</code> value.
     */
    public Set<Integer> getTransitionTargetStates(TrackerDto tracker) {
        // The shared empty set is immutable; a modifiable TreeSet is created only when transitions
        // exist. The TreeSet keeps ids sorted with no duplicates.
        Set<Integer> targetStates = Collections.<Integer> emptySet();
        if (tracker != null && tracker.isUsingWorkflow()) {
            List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
            if (transitions != null && !transitions.isEmpty()) {
                targetStates = new TreeSet<Integer>();
                for (WorkflowTransitionDto trans : transitions) {
                    if (trans != null && trans.getToStatusId() != null) {
                        targetStates.add(trans.getToStatusId());
                    }
                }
            }
        }
        return targetStates;
    }

    protected List<TrackerStatusOptionDto> getStatusList(TrackerDto tracker) {
        List<TrackerStatusOptionDto> statusList = new ArrayList<TrackerStatusOptionDto>();

        // add --
        statusList.add(new TrackerStatusOptionDto(tracker, null, "--", Integer.valueOf(0), 0));

        if (tracker != null) {
            Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
            if (statusMap != null && !statusMap.isEmpty()) {
                // With a workflow only statuses some transition leads to are listed, and these
                // show even when not visible. Without a workflow all statuses are candidates but
                // invisible ones are skipped.
                Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;

                for (Map.Entry<Object, TrackerChoiceOptionDto> e : statusMap.entrySet()) {
                    // Only Integer keys are status ids; other key types in the map are ignored.
                    if (e.getKey() instanceof Integer) {
                        if (usedStates == null || usedStates.contains(e.getKey())) {
                            TrackerStatusOptionDto status = (TrackerStatusOptionDto) e.getValue();
                            if (usedStates != null || status.isVisible()) {
                                statusList.add(status);
                            }
                        }
                    }
                }
            }
        }

        return statusList;
    }

    public List<TrackerStatusOptionDto> getStatusChoiceList(Integer trackerId) {
        List<TrackerStatusOptionDto> statusList = new ArrayList<TrackerStatusOptionDto>();
        // The lookup is done without a user. Unlike getStatusList, there is no "--" entry and
        // invisible statuses are kept.
        TrackerDto tracker = findById(null, trackerId);
        if (tracker != null) {
            Map<Object, TrackerChoiceOptionDto> statusMap = getTrackerChoiceOptions(tracker).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
            if (statusMap != null && !statusMap.isEmpty()) {
                Set<Integer> usedStates = tracker.isUsingWorkflow() ? getTransitionTargetStates(tracker) : null;

                for (Map.Entry<Object, TrackerChoiceOptionDto> e : statusMap.entrySet()) {
                    if (e.getKey() instanceof Integer) {
                        if (usedStates == null || usedStates.contains(e.getKey())) {
                            TrackerStatusOptionDto status = (TrackerStatusOptionDto) e.getValue();
                            statusList.add(status);
                        }
                    }
                }
            }
        }

        return statusList;
    }

    /**
     * Find the tracker types supported by the server, except the first entry of the type list.
     *
     * @param category if not <code>null</code>, only the types whose category flag matches it are returned;
     * if <code>null</code>, the tracker and category types are returned.
     *
     * @return The <code>List</code> of TrackerTypeDto
     */
    public List<TrackerTypeDto> findTrackerTypes(Boolean category) {
        // The first entry of TYPES is always left out, which is also why the list starts at index
        // 1.
        List<TrackerTypeDto> allTypes = TrackerTypeDto.TYPES.subList(1, TrackerTypeDto.TYPES.size());
        List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>(allTypes.size());

        for (TrackerTypeDto type : allTypes) {
            // With a category flag only types matching it are returned; with null both tracker and
            // category types are returned, and other kinds such as repositories are left out.
            if ((category != null && TrackerTypeDto.isA(type, category.booleanValue()))
                    || (category == null && (TrackerTypeDto.isTrackerType(type)
                            || TrackerTypeDto.isCategoryType(type)))) {
                result.add(type);
            }
        }

        return result;
    }

    public void checkUserLicense(HttpServletRequest request, UserDto user, TrackerDto tracker, int action) throws ChangeVetoedException {
        if (tracker != null) {
            // With only a reviewer license, only work log trackers may be changed.
            if (!licenseCode.hasProductLicenseOtherThan("RH")
                    && !tracker.isA(TrackerTypeDto.WORKLOG)) {
                TrackerTypeDto type = tracker.getType();
                throw new ChangeVetoedException(
                        getText(request, "issue.modification.insufficient.license",
                                "Sorry, you cannot {0} {1} with only a {2} license",
                                getLocalActionName(request, action),
                                getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
                                getText(request, "sysadmin.license.product.DR.tooltip", "Reviewer"))
                );
            }
            // With only a Service Desk license, only bug, change and work log trackers may be
            // changed.
            if (!licenseCode.hasProductLicenseOtherThan("SD")                   // no Service Desk license
                    && !tracker.isA(TrackerTypeDto.BUG, TrackerTypeDto.CHANGE, TrackerTypeDto.WORKLOG)) {
                TrackerTypeDto type = tracker.getType();
                throw new ChangeVetoedException(
                        getText(request, "issue.modification.insufficient.license",
                                "Sorry, you cannot {0} {1} with only a {2} license",
                                getLocalActionName(request, action),
                                getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
                                getText(request, "sysadmin.license.product.SD.tooltip", "Service Desk"))
                );
            }
            // By operator precedence this reads: issue trackers, or bug trackers when there is no
            // SD license, are refused when nothing beyond RM, RH or SD is licensed.
            if (!licenseCode.hasProductLicenseOtherThan("RM", "RH", "SD")       // no license other than RM, RH or SD
                    && (tracker.isA(TrackerTypeDto.ISSUE)
                            || tracker.isA(TrackerTypeDto.BUG)                  // and no SD license
                                    && !licenseCode.hasProductLicense("SD"))) {
                throw new ChangeVetoedException("Insufficient license");
            }
            // Requirement-like and risk trackers only need the RM feature, in the else branch
            // below; every other type is checked by its own feature.
            if (!tracker.isRequirementLike()
                    && !tracker.isA(TrackerTypeDto.RISK)) {
                // Team trackers need an ALM or AG product license, checked separately from the
                // feature chain below, so a team tracker that is also a test type is checked
                // twice.
                if (tracker.isA(TrackerTypeDto.TEAM)
                        && !licenseCode.hasProductLicense("ALM", "AG")) {
                    throw new ChangeVetoedException("Insufficient license");
                }
                if (tracker.isA(TrackerTypeDto.TESTCASE)) {
                    if (!licenseCode.isEnabled("TM")) {
                        throw new ChangeVetoedException(
                                getText(request, "issue.modification.requires.license",
                                        "Sorry, to {0} {1} you need a license that includes {2}",
                                        getLocalActionName(request, action),
                                        getText(request, "tracker.type.Testcase.plural", "Test cases"),
                                        getText(request, "cb.feature.TM", "Test Management"))
                        );
                    }
                } else if (tracker.isA(TrackerTypeDto.TESTCONF)
                                || tracker.isA(TrackerTypeDto.TESTSET)
                                || tracker.isA(TrackerTypeDto.TESTRUN)) {
                    if (!licenseCode.isEnabled("TM")) {
                        TrackerTypeDto type = tracker.getType();
                        throw new ChangeVetoedException(
                                getText(request, "issue.modification.requires.license",
                                        "Sorry, to {0} {1} you need a license that includes {2}",
                                        getLocalActionName(request, action),
                                        getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
                                        getText(request, "cb.feature.TM", "Test Management"))
                        );
                    }
                } else if (TrackerTypeDto.isCategoryType(tracker.getType())) {
                    if (!licenseCode.isEnabled("CMDB")) {
                        TrackerTypeDto type = tracker.getType();
                        throw new ChangeVetoedException(
                                getText(request, "issue.modification.requires.license",
                                        "Sorry, to {0} {1} you need a license that includes {2}",
                                        getLocalActionName(request, action),
                                        getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
                                        getText(request, "cb.feature.CMDB", "Configuration Item"))
                        );
                    }
                } else if (tracker.isA(TrackerTypeDto.USERSTORY)) {
                    if (!licenseCode.isEnabled("Agile")) {
                        TrackerTypeDto type = tracker.getType();
                        throw new ChangeVetoedException(
                                getText(request, "issue.modification.requires.license",
                                        "Sorry, to {0} {1} you need a license that includes {2}",
                                        getLocalActionName(request, action),
                                        getText(request, "tracker.type." + type.getName() + ".plural", type.getName() + "s"),
                                        getText(request, "cb.feature.CMDB", "Configuration Item"))
                        );
                    }
                }
            } else if (!licenseCode.isEnabled("RM")) {
                throw new ChangeVetoedException(
                        getText(request, "issue.modification.requires.license",
                                "Sorry, to {0} {1} you need a license that includes {2}",
                                getLocalActionName(request, action),
                                getText(request, "tracker.type.Requirement.plural", "Requirements"),
                                getText(request, "cb.feature.RM", "Requirement Management"))
                );
            }
        }
    }

    public TrackerDto findDefaultRequirementTracker(UserDto user, ProjectDto project) {
        return findDefaultTrackerOfType(user, project.getId(), TrackerTypeDto.REQUIREMENT);
    }

    public TrackerDto findDefaultTestPlanTracker(UserDto user, TrackerDto requirementTracker) {
        return findDefaultRelatedTrackerForATracker(user, requirementTracker, Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC, TrackerTypeDto.RISK), TrackerTypeDto.TESTCASE);
    }

    public TrackerDto findDefaultReleaseTracker(UserDto user, TrackerDto requirementTracker) {
        // The meaning of 31 is not given here; it goes unchanged to the finder with the
        // requirement and release types.
        return findDefaultRelatedTrackerForATracker(user, requirementTracker, 31, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RELEASE);
    }

    public TrackerDto findDefaultTestPlanTrackerForTestSetTracker(UserDto user, TrackerDto testSetTracker) {
        return findDefaultRelatedTrackerForATracker(user, testSetTracker, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTCASE);
    }
}
