/*
 * Manages pull requests, which are stored as tracker items of the pull-request tracker type, and
 * each project's tracker that holds them. findPullRequestTrackerByProject lazily creates that
 * tracker, and the assureRolesAccessToPullRequestTrackers overloads give project roles access to
 * it based on their SCM permissions. create and update derive the item's status choice from the
 * pull-request status before delegating to TrackerItemManager. The finders build Criteria from the
 * string filters, where repository direction and status names become disjunctions and choice
 * restrictions. The merge, reject and revoke actions take a tracker item lock, check who may act
 * and in what state, then write the new status through update and release the lock in a finally
 * block.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto.ScmPullRequestStatus;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemChoiceCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.scm.ScmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Singleton facade over TrackerItemManager and ScmRepositoryManager for pull-request items; all
 * state is the injected collaborators, so calls share nothing between them beyond what those
 * managers hold.
 */
public class ScmPullRequestManager extends AbstractEntityManagerImpl {

    private static final Logger log = Logger.getLogger(ScmPullRequestManager.class);

    /**
     * Single-element set holding the pull-request tracker type id, passed to the tracker finders
     * so they return only pull-request trackers.
     */
    public static final Set<Integer> PULL_REQUEST_TRACKER_TYPE = Collections.singleton(ScmPullRequestDto.TYPE.getId());

    /**
     * The one shared instance returned by getInstance; the private constructor keeps other code
     * from making more.
     */
    private static final ScmPullRequestManager instance = new ScmPullRequestManager();

    @Autowired
    private ArtifactDao artifactDao;
    @Autowired
    private ProjectManager projectManager;
    @Autowired
    private ScmRepositoryManager scmRepositoryManager;
    @Autowired
    private TrackerManager trackerManager;
    @Autowired
    private TrackerItemManager trackerItemManager;
    @Autowired
    private ObjectRatingManager objectRatingManager;

    /**
     * Names used in the Set<String> filters the finders accept. INCOMING and OUTGOING select by
     * repository direction and REQUESTED_BY and AWAITING_FOR select by user field. Any name that
     * also names a ScmPullRequestStatus constant becomes a status restriction in addFilters.
     */
    public enum ScmPullRequestFilter {
        INCOMING, OUTGOING, REQUESTED_BY, AWAITING_FOR, PENDING, REMOVED, REJECTED, COMPLETED
    }

    private ScmPullRequestManager() {
        super();
    }

    public static ScmPullRequestManager getInstance() {
        return instance;
    }

    /**
     * Returns the project's first pull-request tracker visible to the user, creating a default one
     * when the project has none. A null result means nothing was found or creation was skipped or
     * failed.
     */
    public TrackerDto findPullRequestTrackerByProject(UserDto user, Integer projectId) {
        TrackerDto result = null;
        // The lookup passes a null user, so it finds existing trackers regardless of the caller's
        // rights; visibility is applied later by findById.
        List<TrackerDto> found = trackerManager.findByProjectAndTypes(null, projectId, PULL_REQUEST_TRACKER_TYPE);
        if (found == null || found.isEmpty()) {
            ProjectDto project = projectManager.findById(user, projectId);
            // Creation only happens for an existing project while the "scm" licence code is
            // enabled; otherwise found stays empty and the method returns null.
            if (project != null && licenseCode.isEnabled("scm")) {
                try {
                    // The first administrator from the project's admin set becomes the creator. If
                    // the project has no admins, the resulting exception is caught below and only
                    // logged.
                    Set<UserDto> projAdmins = projectManager.findAdministratorUsers(Collections.singletonList(project)).get(projectId);
                    UserDto creator = projAdmins.iterator().next();
                    TrackerDto pullRequests = new TrackerDto();
                    pullRequests.setType(TrackerTypeDto.PULL);
                    pullRequests.setProject(project);
                    pullRequests.setName("Pull Requests");
                    pullRequests.setKeyName("PULL");
                    pullRequests.setDescription("Requests to pull and merge contributed changes into a repository");
                    pullRequests.setUsingWorkflow(false);
                    pullRequests.setCreatedBy(creator);
                    // The tracker is created as the admin rather than the caller, so a caller
                    // without project-admin rights still gets the default tracker made.
                    trackerManager.create(creator, pullRequests, null);
                    // Role access is granted right after creation so every role with SCM
                    // permissions can use the new tracker; without this step the tracker would
                    // have only default permissions.
                    assureRolesAccessToPullRequestTrackers(projectManager.getProjectRoles(creator, projectId), Collections.singletonList(pullRequests));
                    found = Collections.singletonList(pullRequests);
                } catch (Throwable ex) {
                    log.error("Creating the default pull request tracker for project " + project + " failed", ex);
                }
            }
        }
        // Re-reads the trackers as the calling user, which drops those the user may not see; the
        // first remaining one is the result.
        if ((found = trackerManager.findById(user, found)) != null && found.size() > 0) {
            result = found.get(0);
        }
        return result;
    }

    /**
     * Merges pull-request permissions into the tracker-wide (null scope) access entries of each
     * given tracker, per role. Roles that pass hasPermission(scm_admin, scm_view) get every
     * TrackerPermission, though non-scm_admin roles lose mass edit, delete and the two subscriber
     * permissions. Roles failing that check have their entries removed. Nothing happens when
     * either list is null or empty.
     */
    protected void assureRolesAccessToPullRequestTrackers(List<ProjectRole> projectRoles, List<TrackerDto> pullRequestTrackers) {
        if (projectRoles != null && projectRoles.size() > 0 && pullRequestTrackers != null && pullRequestTrackers.size() > 0) {
            Map<Integer, Map<Integer, List<AccessPermissionDto>>> oldPullRequestAccessPerms = artifactDao.getAccessPermissions(pullRequestTrackers);
            Map<Integer, Map<Integer, List<AccessPermissionDto>>> newPullRequestAccessPerms = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(pullRequestTrackers.size());
            // A null scope id addresses the permissions of the tracker as a whole, both when
            // reading the old map and when writing the new one.
            Integer scopeId = null;
            for (TrackerDto tracker : pullRequestTrackers) {
                Map<Integer, List<AccessPermissionDto>> trackerAccessPerms = oldPullRequestAccessPerms.get(tracker.getId());
                List<AccessPermissionDto> oldAccessPerms = trackerAccessPerms != null ? trackerAccessPerms.get(scopeId) : null;
                // Works on a copy of the stored list so the map read from artifactDao is not
                // modified before setAccessPermissions writes the new state.
                List<AccessPermissionDto> newAccessPerms = oldAccessPerms != null ? new ArrayList<AccessPermissionDto>(oldAccessPerms) : new ArrayList<AccessPermissionDto>(projectRoles.size());
                for (ProjectRole projectRole : projectRoles) {
                    RoleDto role = projectRole.getType();
                    if (projectRole.hasPermission(ProjectPermission.scm_admin, ProjectPermission.scm_view)) {
                        EnumSet<TrackerPermission> pullRequestPermissions = EnumSet.allOf(TrackerPermission.class);
                        if (!projectRole.hasPermission(ProjectPermission.scm_admin)) {
                            pullRequestPermissions.remove(TrackerPermission.issue_mass_edit);
                            pullRequestPermissions.remove(TrackerPermission.issue_delete);
                            pullRequestPermissions.remove(TrackerPermission.tracker_subscribe_others);
                            pullRequestPermissions.remove(TrackerPermission.tracker_subscribers_view);
                        }
                        // Encodes the enum set as a bit mask and lets checkDependencies adjust it
                        // for permissions that depend on each other, before it is merged into the
                        // role's entry.
                        int pullRequestAccess = TrackerPermission.checkDependencies((int) EnumSetHandler.encode(pullRequestPermissions));
                        AccessPermissionDto rolePerm = null;
                        // Only the first entry for the role is updated. It is cloned and put back
                        // in the list, so the DTO shared with the old permission list is not
                        // changed by grant.
                        for (ListIterator<AccessPermissionDto> it = newAccessPerms.listIterator(); it.hasNext();) {
                            AccessPermissionDto accessPerm = it.next();
                            if (role.getId().equals(accessPerm.getRoleId())) {
                                rolePerm = accessPerm.clone();
                                it.set(rolePerm);
                                break;
                            }
                        }
                        if (rolePerm != null) {
                            // grant adds bits to the existing entry, so permissions the role
                            // already had on the tracker are kept alongside the pull-request ones.
                            rolePerm.grant(pullRequestAccess);
                        } else {
                            rolePerm = new AccessPermissionDto(role, pullRequestAccess);
                            newAccessPerms.add(rolePerm);
                        }
                    } else if (newAccessPerms.size() > 0) {
                        // Removes every entry for a role without SCM permissions, including
                        // duplicates, which revokes its access to the pull-request tracker.
                        for (ListIterator<AccessPermissionDto> it = newAccessPerms.listIterator(); it.hasNext();) {
                            AccessPermissionDto accessPerm = it.next();
                            if (role.getId().equals(accessPerm.getRoleId())) {
                                it.remove();
                            }
                        }
                    }
                }
                // Each tracker gets a map holding only the null scope, so only the tracker-wide
                // entries are written for it.
                newPullRequestAccessPerms.put(tracker.getId(), Collections.singletonMap(scopeId, newAccessPerms));
            }
            artifactDao.setAccessPermissions(newPullRequestAccessPerms);
        }
    }

    /**
     * Variant for a single role, applying its access to every pull-request tracker of the role's
     * project.
     */
    protected void assureRolesAccessToPullRequestTrackers(ProjectRole projectRole) {
        if (projectRole != null) {
            List<TrackerDto> pullRequestTrackers = trackerManager.findByProjectAndTypes(null, projectRole.getProject().getId(), PULL_REQUEST_TRACKER_TYPE);
            assureRolesAccessToPullRequestTrackers(Collections.singletonList(projectRole), pullRequestTrackers);
        }
    }

    /**
     * Variant for a whole project, applying all its roles to all its pull-request trackers. Both
     * lookups pass a null user, so they are not limited by the caller's visibility.
     */
    public void assureRolesAccessToPullRequestTrackers(ProjectDto project) {
        if (project != null) {
            List<ProjectRole> projectRoles = projectManager.getProjectRoles(null, project.getId());
            List<TrackerDto> pullRequestTrackers = trackerManager.findByProjectAndTypes(null, project.getId(), PULL_REQUEST_TRACKER_TYPE);
            assureRolesAccessToPullRequestTrackers(projectRoles, pullRequestTrackers);
        }
    }

    /**
     * Stores a new pull request. The status choice is set from the pull-request status first, with
     * null meaning pending. It throws IllegalArgumentException when a pending request already
     * joins the same source and target repository and branch. When either repository is null, the
     * duplicate lookup returns null and no check is made.
     */
    public void create(UserDto user, ScmPullRequestDto pullRequest, ActionData data) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        if (pullRequest != null) {
            pullRequest.setStatus(getInternalStatus(user, pullRequest));
            if (findPendingPullRequestByEndPoints(user, getId(pullRequest.getSourceRepository()), pullRequest.getSourceBranch(), getId(pullRequest.getTargetRepository()), pullRequest.getTargetBranch()) != null) {
                throw new IllegalArgumentException("Pending pull request with the same end points already exists");
            }
            trackerItemManager.create(user, pullRequest, data);
        }
    }

    /**
     * Re-derives the status choice before saving, so changing the pull-request status on the DTO
     * is enough to move the item's status; items without an id are ignored.
     */
    public void update(UserDto user, ScmPullRequestDto pullRequest, ActionData data) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        if (pullRequest != null && pullRequest.getId() != null) {
            pullRequest.setStatus(getInternalStatus(user, pullRequest));
            trackerItemManager.update(user, pullRequest, data);
        }
    }

    /**
     * Reads the item through TrackerItemManager with the user's rights and narrows it to a
     * ScmPullRequestDto.
     */
    public ScmPullRequestDto findPullRequestById(UserDto user, Integer pullRequestId) {
        return ScmPullRequestDto.cast(trackerItemManager.findById(user, pullRequestId));
    }

    /**
     * Returns the single pending pull request from source repository and branch to target
     * repository and branch, or null when there is none or either repository id is null. Choice
     * field 0 holds the source repository and choice field 1 the target; custom fields 0 and 1
     * hold the source and target branch. It throws IllegalStateException if more than one matches.
     */
    public ScmPullRequestDto findPendingPullRequestByEndPoints(UserDto user, Integer sourceScmRepositoryId, String sourceBranch, Integer targetScmRepositoryId, String targetBranch) {
        ScmPullRequestDto result = null;
        if (sourceScmRepositoryId != null && targetScmRepositoryId != null) {
            TrackerLayoutLabelDto sourceRepository = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
            TrackerItemChoiceCriterion sourceRepositoryRef = new TrackerItemChoiceCriterion(user, false);
            sourceRepositoryRef.addLabelReferenceValue(sourceRepository, EntityCache.REPOSITORY_TYPE, sourceScmRepositoryId);

            TrackerLayoutLabelDto targetRepository = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
            TrackerItemChoiceCriterion targetRepositoryRef = new TrackerItemChoiceCriterion(user, false);
            targetRepositoryRef.addLabelReferenceValue(targetRepository, EntityCache.REPOSITORY_TYPE, targetScmRepositoryId);

            Criteria criteria = new Criteria();
            criteria.add(Restrictions.eq("TRACKER.desc_id", TrackerTypeDto.PULL.getId()));
            criteria.add(sourceRepositoryRef);
            criteria.add(targetRepositoryRef);
            criteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0)), "=", sourceBranch));
            criteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1)), "=", targetBranch));
            // Reuses the status filter so only items whose status choice matches PENDING are
            // counted; completed or rejected requests between the same end points do not block a
            // new one.
            addFilters(criteria, Collections.singleton("PENDING"));
            List<ScmPullRequestDto> found = ScmPullRequestDto.cast(trackerItemManager.getTrackerItemDao().findByCriteria(user, criteria, null));
            if (found != null && found.size() > 0) {
                if (found.size() != 1) {
                    throw new IllegalStateException("There can't be multiple pending pull requests between the same repos");
                }
                result = found.get(0);
            }
        }
        return result;
    }

    /**
     * Lists pull requests tied to the subject user. REQUESTED_BY matches the submitter field and
     * AWAITING_FOR the assignee field, and the user matches if either chosen field names them. Any
     * status names in the same filter set further restrict the result. The result is an empty list
     * when the subject, its id or filters is null, or when neither user filter is present.
     */
    public List<ScmPullRequestDto> findPullRequestsByUser(UserDto user, UserDto subject, Set<String> filters) {
        List<ScmPullRequestDto> result = Collections.emptyList();
        if (subject != null && subject.getId() != null && filters != null) {
            List<Integer> fields = new ArrayList<Integer>(2);
            if (filters.contains("REQUESTED_BY")) {
                fields.add(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
            }
            if (filters.contains("AWAITING_FOR")) {
                fields.add(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
            }
            if (fields.size() > 0) {
                // Passed to findByUser so that only items naming the subject directly in the
                // chosen fields are matched.
                boolean onlyDirectUserItems = true;
                Criteria criteria = new Criteria();
                criteria.add(Restrictions.eq("TRACKER.desc_id", ScmPullRequestDto.TYPE.getId()));
                criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(2), false));
                addFilters(criteria, filters);
                List<TrackerItemDto> found = trackerItemManager.getTrackerItemDao().findByUser(user, fields, subject, onlyDirectUserItems, null, null, null, null, criteria, 0);
                result = ScmPullRequestDto.cast(found);
            }
        }
        return result;
    }

    /**
     * Lists the items of every pull-request tracker the user can see in the given projects,
     * limited by any status names in filters. A null filter set gives no status restriction, and
     * the result is an empty list when no such tracker is found.
     */
    public List<ScmPullRequestDto> findPullRequestsByProject(UserDto user, Collection<?> projects, Set<String> filters) {
        List<ScmPullRequestDto> result = Collections.emptyList();
        List<TrackerDto> trackers = trackerManager.findByProjectsAndTypes(user, projects, PULL_REQUEST_TRACKER_TYPE);
        if (trackers != null && trackers.size() > 0) {
            Criteria criteria = new Criteria();
            criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(2), false));
            addFilters(criteria, filters);
            List<TrackerItemDto> found = trackerItemManager.getTrackerItemDao().findByTrackers(user, trackers, null, 0, criteria, true, true, null);
            result = ScmPullRequestDto.cast(found);
        }
        return result;
    }

    /**
     * Unpaged search by repository. It needs at least one repository id and INCOMING or OUTGOING
     * in filters, otherwise it returns an empty list. createCriteria turns the direction and
     * status filters into the query.
     */
    public List<ScmPullRequestDto> findPullRequestsByRepository(UserDto user, Collection<?> repositories, Set<String> filters) {
        List<ScmPullRequestDto> found = Collections.emptyList();
        List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
        if (repositoryIds != null && repositoryIds.size() > 0 && filters != null && (filters.contains("INCOMING") || filters.contains("OUTGOING"))) {
            Criteria criteria = createCriteria(user, filters, repositoryIds);
            found = ScmPullRequestDto.cast(trackerItemManager.getTrackerItemDao().findByCriteria(user, criteria, null));
        }
        return found;
    }

    /**
     * Paged variant of the repository search. It returns null instead of an empty page when the
     * repository or direction preconditions fail or when page or pageSize is negative.
     */
    public PaginatedDtoList<TrackerItemDto> findPullRequestsByRepository(UserDto user, Collection<?> repositories, Set<String> filters, int page, int pageSize) {
        PaginatedDtoList<TrackerItemDto> result = null;
        List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
        if (repositoryIds != null && repositoryIds.size() > 0 && filters != null && (filters.contains("INCOMING") || filters.contains("OUTGOING"))) {
            Criteria criteria = createCriteria(user, filters, repositoryIds);
            if (page >= 0 && pageSize >= 0) {
                result = trackerItemManager.getTrackerItemDao().findByCriteria(user, null, criteria, null, page, pageSize);
            }
        }
        return result;
    }

    /**
     * Merges a pending pull request through the SCM layer and marks it COMPLETED. It returns true
     * only when the lock was taken, the merge checks passed and the repository merge reported
     * success. A missing request, a failed lock or a failed check returns false without throwing.
     */
    public boolean mergePullRequest(UserDto user, Integer pullRequestId, String comment) throws IllegalArgumentException, ScmException, AccessRightsException, ChangeVetoedException, TimeoutException {
        ScmPullRequestDto pullRequest = findPullRequestById(user, pullRequestId);
        boolean successfullyMerged = false;
        // Read-only instances are cloned so setPullRequestStatus below acts on a modifiable copy.
        if (pullRequest != null && (pullRequest instanceof ReadOnlyPullRequestDto)) {
            pullRequest = pullRequest.clone();
        }
        boolean lock = false;
        try {
            // The tracker item lock keeps a concurrent merge, reject or revoke of the same request
            // from running between the check and the status update.
            lock = trackerItemManager.lock(user, pullRequestId);
            if (lock && canMergePullRequest(user, pullRequest)) {
                if (scmRepositoryManager.mergePullRequest(user, pullRequest)) {
                    pullRequest.setPullRequestStatus(ScmPullRequestStatus.COMPLETED);
                    // The status change is saved through update, which also maps COMPLETED onto
                    // the item's status choice and records the comment.
                    update(user, pullRequest, new ActionData(comment, "W", null));
                    successfullyMerged = true;
                }
            }
        } finally {
            // Unlocks only when the lock was actually obtained, so a failed lock attempt never
            // releases a lock held by someone else.
            if (lock) {
                trackerItemManager.unlock(user, pullRequestId);
            }
        }
        return successfullyMerged;
    }

    /**
     * Sets the status to REJECTED; updatePullRequestStatus enforces that the request is pending
     * and the user can integrate into its target.
     */
    public void rejectPullRequest(UserDto user, Integer pullRequestId, String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        updatePullRequestStatus(user, pullRequestId, comment, ScmPullRequestStatus.REJECTED);
    }

    /**
     * Sets the status to REVOKED; updatePullRequestStatus enforces that the request is pending and
     * the user is its submitter.
     */
    public void revokePullRequest(UserDto user, Integer pullRequestId, String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        updatePullRequestStatus(user, pullRequestId, comment, ScmPullRequestStatus.REVOKED);
    }

    /**
     * Shared body of reject and revoke. It reads the request, takes the item lock and checks the
     * transition. When the lock is not obtained nothing is changed and no exception is thrown.
     */
    private void updatePullRequestStatus(UserDto user, Integer pullRequestId, String comment, ScmPullRequestStatus newStatus) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        ScmPullRequestDto pullRequest = findPullRequestById(user, pullRequestId);
        boolean lock = false;
        try {
            lock = trackerItemManager.lock(user, pullRequestId);
            if (lock) {
                // Allowed only from PENDING. REJECTED also needs push rights on the target
                // (default branch or the named branch), and REVOKED needs the caller to equal the
                // submitter. Any other combination, including another target status, fails the
                // check.
                boolean canUpdatePullRequestStatus = ScmPullRequestStatus.PENDING.equals(pullRequest.getPullRequestStatus())
                        && ((newStatus.equals(ScmPullRequestStatus.REJECTED)
                        && (canIntegrateInRepository(user, pullRequest) || canIntegrateInRepositoryOnBranch(user, pullRequest)))
                        || (newStatus.equals(ScmPullRequestStatus.REVOKED)
                        && pullRequest.getSubmitter().equals(user)));
                if (!canUpdatePullRequestStatus) {
                    throw new IllegalStateException("Only an integrator can reject or the requestor can revoke a pull request");
                }
                // Clones before changing the status so the DTO returned by the finder is not
                // modified in place.
                pullRequest = pullRequest.clone();
                pullRequest.setPullRequestStatus(newStatus);
                update(user, pullRequest, new ActionData(comment, "W", null));
            }
        } finally {
            if (lock) {
                trackerItemManager.unlock(user, pullRequestId);
            }
        }
    }

    /**
     * The submitter may edit or resend a request while it is pending or after it was rejected;
     * every other status returns false.
     */
    public boolean canUpdateOrResendPullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        if (pullRequest.isPending() || ScmPullRequestDto.ScmPullRequestStatus.REJECTED == pullRequest.getPullRequestStatus()) {
            return user.equals(pullRequest.getSubmitter());
        }
        return false;
    }

    /**
     * Merging needs the same rights as rejecting and, in addition, no outstanding vote requirement
     * on the target repository.
     */
    public boolean canMergePullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        boolean canMerge = _canMergeOrRejectPullRequest(user, pullRequest) && isMergeRequiresMoreVotes(pullRequest) == 0;
        return canMerge;
    }

    /**
     * Checks whether a specific pull request can be merged now or not.
     * @param pullRequest the pull request
     * @return number of votes required to be merged, 0 if no need for extra votes
     */
    public int isMergeRequiresMoreVotes(ScmPullRequestDto pullRequest) {
        if (pullRequest == null) return 0;

        // The vote requirement is a property of the target repository, so every pull request into
        // that repository shares the same threshold.
        final ScmRepositoryDto targetRepo = pullRequest.getTargetRepository();

        int votesRequired = targetRepo.getVotesRequired();
        if (votesRequired <= 0) {
            return 0;
        }

        if(log.isDebugEnabled()) {
            log.debug("Repository requires " + targetRepo.getVotesRequired() + " votes for merge, checking if that is available?");
        }

        final ObjectRatingStatsDto votesOnPR = objectRatingManager.findRatingStatsForEntity(pullRequest);
        final long votesTotal = votesOnPR.getRatingTotal();
        // Compares the summed rating score, not the number of voters. For example, with 3 votes
        // required a total of 3 or more returns 0, while a total of 1 returns 3, the full
        // requirement rather than the 2 still missing.
        if(votesTotal >= votesRequired) {
            return 0;
        }

        log.info("Pull-request " + pullRequest + " requires "+votesRequired+" votes, and it has only "+votesTotal+"total vote score.");
        return votesRequired;
    }

    /**
     * Same check as the first part of canMergePullRequest, without the vote requirement.
     */
    public boolean canRejectPullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        return _canMergeOrRejectPullRequest(user, pullRequest);
    }

    /**
     * Requires a non-null pending request and the issue_close permission on its tracker from the
     * user's EntityCache. The user must also be able to push to the target, through whichever of
     * the two integrate checks applies to the target branch.
     */
    private boolean _canMergeOrRejectPullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        return pullRequest != null
                && ScmPullRequestStatus.PENDING.equals(pullRequest.getPullRequestStatus())
                && EntityCache.getInstance(user).hasPermission(pullRequest.getTracker(), TrackerPermission.issue_close)
                && (canIntegrateInRepository(user, pullRequest) || canIntegrateInRepositoryOnBranch(user, pullRequest));
    }

    /**
     * Only the submitter can revoke, and only while the request is pending.
     */
    public boolean canRevokePullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        return pullRequest.getPullRequestStatus().equals(ScmPullRequestDto.ScmPullRequestStatus.PENDING) && pullRequest.getSubmitter().equals(user);
    }

    /**
     * Applies only when the target branch is empty or equals the repository's default branch or
     * tag. The answer is then the user's push permission on the whole repository, and any other
     * branch returns false here.
     */
    protected boolean canIntegrateInRepository(UserDto user, ScmPullRequestDto pullRequest) {
        boolean canIntegrateInRepository = false;
        String targetBranch = pullRequest.getTargetBranch();
        String defaultBranch = scmRepositoryManager.getDefaultBranchOrTag(pullRequest.getTargetRepository(), true);
        if (StringUtils.isEmpty(targetBranch) || targetBranch.equals(defaultBranch)) {
            canIntegrateInRepository = scmRepositoryManager.hasUserPermission(user, pullRequest.getTargetRepository(), ScmRepositoryPermission.scm_repository_push);
        }
        return canIntegrateInRepository;
    }

    /**
     * Counterpart of canIntegrateInRepository for a non-empty target branch that differs from the
     * default. It returns true only when the collection that hasUserPermission returns for that
     * single branch is null or empty. For example, with default "master" a target "dev" is decided
     * here, while "" or "master" returns false.
     */
    protected boolean canIntegrateInRepositoryOnBranch(UserDto user, ScmPullRequestDto pullRequest) {
        boolean canIntegrateInRepositoryOnBranch = false;
        String targetBranch = pullRequest.getTargetBranch();
        String defaultBranch = scmRepositoryManager.getDefaultBranchOrTag(pullRequest.getTargetRepository(), true);
        if (StringUtils.isNotEmpty(targetBranch) && !targetBranch.equals(defaultBranch)) {
            canIntegrateInRepositoryOnBranch = CollectionUtils.isEmpty(scmRepositoryManager.hasUserPermission(user, pullRequest.getTargetRepository(), Collections.singletonList(targetBranch), ScmRepositoryPermission.scm_repository_push));
        }
        return canIntegrateInRepositoryOnBranch;
    }

    /**
     * Maps the pull-request status onto the status choice option of the item's tracker, using the
     * lowercased enum name and "pending" when the status is null. It returns null when the tracker
     * has no status options or no option has that name.
     */
    private TrackerChoiceOptionDto getInternalStatus(UserDto user, ScmPullRequestDto pullRequest) {
        if (pullRequest != null) {
            Map<Object, TrackerChoiceOptionDto> statusOptions = TrackerItemFieldHandler.getInstance(user).getChoiceOptions(pullRequest.getTracker()).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
            if (statusOptions != null) {
                String statusName = "pending";
                if (pullRequest.getPullRequestStatus() != null) {
                    statusName = pullRequest.getPullRequestStatus().name().toLowerCase();
                }
                return statusOptions.get(statusName);
            }
        }
        return null;
    }

    /**
     * Adds one status restriction built from every filter string that names a ScmPullRequestStatus
     * constant; the statuses are alternatives within that one criterion. Other names, such as
     * INCOMING or REQUESTED_BY, make valueOf throw and are skipped. With no status names nothing
     * is added, so all statuses match.
     */
    private void addFilters(Criteria criteria, Set<String> filters) {
        if (filters != null) {
            TrackerItemChoiceCriterion statusCriterion = new TrackerItemChoiceCriterion(false);
            for (String filter : filters) {
                try {
                    ScmPullRequestDto.ScmPullRequestStatus statusFilter = ScmPullRequestDto.ScmPullRequestStatus.valueOf(filter);
                    // The choice value is the ordinal plus one, so the constant declared first
                    // maps to choice id "1". Reordering ScmPullRequestStatus would therefore
                    // change which stored statuses a filter matches.
                    statusCriterion.addLabelChoiceValue(TrackerItemFieldHandler.STATUS_LABEL_ID, String.valueOf(statusFilter.ordinal() + 1));
                } catch (Throwable ignored) {
                }
            }
            if (!statusCriterion.isEmpty()) {
                criteria.add(statusCriterion);
            }
        }
    }

    /**
     * Null-tolerant id lookup, used so a pull request without a source or target repository
     * reaches the end-point search as a null id instead of throwing.
     */
    private Integer getId(IdentifiableDto dto) {
        return dto != null ? dto.getId() : null;
    }

    /**
     * Replaces the autowired repository manager used for default-branch lookups, push-permission
     * checks and the actual merge.
     */
    public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }

    /**
     * Builds the repository search. OUTGOING matches the repository ids in the source field
     * (choice 0) and INCOMING matches them in the target field (choice 1). With both present, the
     * two criteria are joined as a disjunction so a request in either direction matches. The
     * result is restricted to the pull-request tracker type and to any status names in filters.
     */
    private Criteria createCriteria(UserDto user, Set<String> filters, List<Integer> repositoryIds) {
        List<Criterion> repositoryRefs = new ArrayList<Criterion>(2);
        if (filters.contains("OUTGOING")) {
            TrackerLayoutLabelDto sourceRepository = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
            TrackerItemChoiceCriterion repositoryRef = new TrackerItemChoiceCriterion(user, false);
            for (Integer repositoryId : repositoryIds) {
                repositoryRef.addLabelReferenceValue(sourceRepository, EntityCache.REPOSITORY_TYPE, repositoryId);
            }
            repositoryRefs.add(repositoryRef);
        }
        if (filters.contains("INCOMING")) {
            TrackerLayoutLabelDto targetRepository = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
            TrackerItemChoiceCriterion repositoryRef = new TrackerItemChoiceCriterion(user, false);
            for (Integer repositoryId : repositoryIds) {
                repositoryRef.addLabelReferenceValue(targetRepository, EntityCache.REPOSITORY_TYPE, repositoryId);
            }
            repositoryRefs.add(repositoryRef);
        }
        Criteria criteria = new Criteria();
        criteria.add(Restrictions.eq("TRACKER.desc_id", ScmPullRequestDto.TYPE.getId()));
        criteria.addDisjunction(repositoryRefs);
        // Pending searches sort on a different column than all others; the index passed to
        // getSqlOrderByName is the only difference between the two branches.
        if (filters.contains("PENDING")) {
            criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(2), false));
        } else {
            criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(74), false));
        }
        addFilters(criteria, filters);
        return criteria;
    }
}
