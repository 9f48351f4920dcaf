package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto.ScmPullRequestStatus;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Specific layer for pull request tracker item manipulation.
 */
public class ScmPullRequestManager extends AbstractEntityManagerImpl {
    private static final Logger log = Logger.getLogger(ScmPullRequestManager.class);
    /**
     * This set is used by tracker lookups to select pull request trackers by their type id.
     */
    public static final Set<Integer> PULL_REQUEST_TRACKER_TYPE = Collections
                    .singleton(ScmPullRequestDto.TYPE.getId());
    /**
     * Created eagerly as the single shared instance. The autowired fields are filled only if the
     * container injects into this object.
     */
    private static final ScmPullRequestManager instance = new ScmPullRequestManager();

    @Autowired
    private ProjectManager projectManager;
    @Autowired
    private ScmRepositoryManager scmRepositoryManager;
    @Autowired
    private TrackerManager trackerManager;
    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * Enumeration of pull request filters to retrieve outgoing or incoming pull requests.
     */
    public static enum ScmPullRequestFilter {
        INCOMING, OUTGOING, REQUESTED_BY, AWAITING_FOR, PENDING, REMOVED, REJECTED, COMPLETED
    }

    private ScmPullRequestManager() {
        super();
    }

    public static ScmPullRequestManager getInstance() {
        return instance;
    }

    /**
     * Returns the pull request tracker of a project that is visible to the user. If the project
     * has no pull request tracker yet, a default one is created.
     *
     * @param user
     *            the user who explicitly asks for the tracker
     * @param projectId
     *            the ID of the project which contains the tracker
     * @return the tracker satisfying the parameters, or <code>null</code> if no such tracker can be
     *         found
     */
    public TrackerDto findPullRequestTrackerByProject(UserDto user, Integer projectId) {
        TrackerDto result = null;
        List<TrackerDto> found = trackerManager.findByProjectAndTypes(null, projectId, PULL_REQUEST_TRACKER_TYPE);

        // Only when the project has no pull request tracker at all is a default one created. The
        // lookup passes a null user, so trackers the caller cannot see still count as existing.
        if (found == null || found.isEmpty()) {
            // Create defaults automatically - if not limited by license
            ProjectDto project = projectManager.findById(user, projectId);
            if (project != null && licenseCode.isEnabled("scm")) {
                try {
                    Map<Integer, Set<UserDto>> projAdmins = projectManager.findAdministratorUsers(Collections.singletonList(project));
                    // The first administrator of the project becomes the creator. If the project
                    // has no administrators this throws, and the catch below logs it and leaves
                    // the result empty.
                    UserDto creator = projAdmins.get(projectId).iterator().next();

                    TrackerDto pullRequests = new TrackerDto();
                    pullRequests.setType(new TrackerTypeDto(TrackerTypeDto.DefaultTypes.PULL));
                    pullRequests.setProject(project);
                    pullRequests.setName("Pull Requests");
                    pullRequests.setKeyName("PULL");
                    pullRequests.setDescription("Requests to pull and merge contributed changes into a repository");
                    pullRequests.setUsingWorkflow(false);
                    pullRequests.setCreatedBy(creator);
                    trackerManager.create(creator, pullRequests, null);

                    found = Collections.singletonList(pullRequests);
                } catch (Throwable ex) {
                    log.error("Creating the default pull request tracker for project " + project + " failed", ex);
                }
            }
        }

        // Check if the requestor has permission
        found = this.trackerManager.findById(user, found);
        if (found != null && found.size() > 0) {
            result = found.get(0);
        }

        return result;
    }

    /**
     * Creates a new pull request within a tracker.
     *
     * @param user
     *            the user who creates the pull request
     * @param pullRequest
     *            the pull request to save into a tracker item
     * @param data
     *            optional extra data for the operation, may be <code>null</code>
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public void create(UserDto user, ScmPullRequestDto pullRequest, ActionData data) throws IllegalArgumentException,
            AccessRightsException, ChangeVetoedException, TimeoutException {
        if (pullRequest != null) {
            // The status option is resolved before the duplicate check and the save, so the
            // tracker item always carries the option matching the pull request's enum status.
            pullRequest.setStatus(getInternalStatus(user, pullRequest));

            // Only one pending pull request may exist per source repository and branch to target
            // repository and branch. If either repository is missing, getId yields null and the
            // lookup returns null, so the check passes.
            if (findPendingPullRequestByEndPoints(user, getId(pullRequest.getSourceRepository()), pullRequest.getSourceBranch(),
                    getId(pullRequest.getTargetRepository()), pullRequest.getTargetBranch()) != null) {
                throw new IllegalArgumentException("Pending pull request with the same end points already exists");
            }

            trackerItemManager.create(user, pullRequest, data);
        }
    }

    /**
     * Updates the specified pull request within its tracker if the user has enough access rights.
     *
     * @param user
     *            the user who updates the pull request
     * @param pullRequest
     *            the pull request to save into a tracker item
     * @param data
     *            optional extra data for the operation, may be <code>null</code>
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public void update(UserDto user, ScmPullRequestDto pullRequest, ActionData data) throws IllegalArgumentException,
            AccessRightsException, ChangeVetoedException, TimeoutException {
        if (pullRequest != null && pullRequest.getId() != null) {
            // The status option is resolved again on every update, because callers change only the
            // enum status (for example merge and reject). A missing id makes the whole call do
            // nothing.
            pullRequest.setStatus(getInternalStatus(user, pullRequest));
            trackerItemManager.update(user, pullRequest, data);
        }
    }

    /**
     * Finds a pull request by ID if the user has enough access rights.
     *
     * @param user
     *            the user who queries the pull request
     * @param pullRequestId
     *            the ID of the pull request to find
     * @return the pull request with the specified ID, or <code>null</code> if not found
     */
    public ScmPullRequestDto findPullRequestById(UserDto user, Integer pullRequestId) {
        return ScmPullRequestDto.cast(trackerItemManager.findById(user, pullRequestId));
    }

    /**
     * Finds a pending pull request between two data sources if the user has enough access rights.
     *
     * @param user
     *            the user who queries the pull request
     * @param sourceScmRepositoryId
     *            the ID of the pull request's the data source
     * @param sourceBranch
     *            the branch or revision of the pull request's the data source
     * @param targetScmRepositoryId
     *            the ID of the pull request's the data target
     * @param targetBranch
     *            the branch or revision of the pull request's the data target
     * @return pending pull request, or <code>null</code> if not found
     */
    public ScmPullRequestDto findPendingPullRequestByEndPoints(UserDto user, Integer sourceScmRepositoryId, String sourceBranch,
            Integer targetScmRepositoryId, String targetBranch) {
        ScmPullRequestDto result = null;
        if (sourceScmRepositoryId != null && targetScmRepositoryId != null) {
            // create a labelKey = repoType:scm_repository_id restriction
            TrackerLayoutLabelDto sourceRepository =
                    new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
            TrackerItemChoiceCriterion sourceRepositoryRef = new TrackerItemChoiceCriterion(user, false);
            sourceRepositoryRef.addLabelReferenceValue(sourceRepository, EntityCache.REPOSITORY_TYPE, sourceScmRepositoryId);

            // create a labelKey = repoType:scm_repository_id restriction
            TrackerLayoutLabelDto targetRepository =
                    new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
            TrackerItemChoiceCriterion targetRepositoryRef = new TrackerItemChoiceCriterion(user, false);
            targetRepositoryRef.addLabelReferenceValue(targetRepository, EntityCache.REPOSITORY_TYPE, targetScmRepositoryId);

            Criteria criteria = new Criteria();
            criteria.add(sourceRepositoryRef);
            criteria.add(targetRepositoryRef);

            // create a labelKey = sourceBranch restriction
            criteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(
                    TrackerLayoutLabelDto.getCustomFieldId(0)), "=", sourceBranch));

            // create a labelKey = targetBranch restriction
            criteria.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(
                    TrackerLayoutLabelDto.getCustomFieldId(1)), "=", targetBranch));
            // Only pull requests with pending status count. Completed or rejected requests between
            // the same end points do not block a new one.
            addFilters(criteria, EnumSet.of(ScmPullRequestFilter.PENDING));

            List<ScmPullRequestDto> found =
                    ScmPullRequestDto.cast(trackerItemManager.getTrackerItemDao().findByCriteria(user, criteria, null));
            if (found != null && found.size() > 0) {
                // More than one match breaks the one-pending-per-end-points rule kept by create,
                // so it is treated as corrupted state and not resolved silently.
                if (found.size() != 1) {
                    throw new IllegalStateException("There can't be multiple pending pull requests between the same repos");
                }
                result = found.get(0);
            }
        }
        return result;
    }

    /**
     * Finds pull requests related to a user: which are requested by, assigned to, or both.
     *
     * @param user
     *            the user who accesses the pull requests
     * @param subject
     *            the user who tracker items are requested by, assigned to, or both
     * @param filters
     *            the condition for the search {REQUESTED_BY, AWAITING_FOR} used as constraints to
     *            filter the result
     * @return the list of found pull requests, or an empty list if none is found
     */
    public List<ScmPullRequestDto> findPullRequestsByUser(UserDto user, UserDto subject, Set<ScmPullRequestFilter> filters) {
        List<ScmPullRequestDto> result = Collections.emptyList();
        if (subject != null && subject.getId() != null && filters != null) {
            // When both user filters are given, both fields are searched, so items the subject
            // submitted or is assigned to are returned.
            List<Integer> fields = new ArrayList<Integer>(2);
            if (filters.contains(ScmPullRequestFilter.REQUESTED_BY)) {
                fields.add(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
            }
            if (filters.contains(ScmPullRequestFilter.AWAITING_FOR)) {
                fields.add(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);
            }

            // Without REQUESTED_BY or AWAITING_FOR there is no user field to match, so an empty
            // list is returned and other filters are ignored.
            if (fields.size() > 0) {
                // True restricts matches to items where the subject is directly the submitter or
                // assignee.
                boolean onlyDirectUserItems = true;
                Criteria criteria = new Criteria();
                // Restricting by the pull request tracker type keeps other trackers' items of this
                // user out of the result.
                criteria.add(Restrictions.eq("TRACKER.desc_id", ScmPullRequestDto.TYPE.getId()));
                criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(2), false));

                addFilters(criteria, filters);
                List<TrackerItemDto> found = trackerItemManager.getTrackerItemDao().findByUser(user,
                        fields, subject, onlyDirectUserItems, null, null, null, null, criteria, 0);
                result = ScmPullRequestDto.cast(found);
            }
        }
        return result;
    }

    /**
     * Finds pull requests in a project within the pull request trackers.
     *
     * @param user
     *            the user who accesses the pull requests
     * @param projects
     *            the projects that contains the pull requests to be found
     * @param filters
     *            the filters {INCOMING, OUTGOING, PENDING} used as constraints to filter the result
     * @return the list of found pull requests, or an empty list if none is found
     */
    public List<ScmPullRequestDto> findPullRequestsByProject(UserDto user, Collection<?> projects, Set<ScmPullRequestFilter> filters) {
        List<ScmPullRequestDto> result = Collections.emptyList();
        // Only pull request trackers the user can see are searched. If the user sees none, the
        // result is an empty list.
        List<TrackerDto> trackers = this.trackerManager.findByProjectsAndTypes(user, projects, PULL_REQUEST_TRACKER_TYPE);
        if (trackers != null && trackers.size() > 0) {
            Criteria criteria = new Criteria();
            criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(2), false));

            addFilters(criteria, filters);

            List<TrackerItemDto> found = trackerItemManager.getTrackerItemDao().findByTrackers(user, trackers, null, 0, criteria,
                    true, true, null);
            result = ScmPullRequestDto.cast(found);
        }
        return result;
    }

    /**
     * Finds pull requests within the pull request trackers with the given filter condition: INCOMING, OUTGOING, PENDING.
     *
     * @param user
     *            the user who wants to retrieve the pull requests
     * @param repositories
     *            the repositories used to filter the result
     * @param filters
     *            the filters {INCOMING, OUTGOING} used as constraints to
     *            filter the result
     * @return the list of found pull requests, or an empty list if none is found
     */
    public List<ScmPullRequestDto> findPullRequestsByRepository(UserDto user, Collection<?> repositories, Set<ScmPullRequestFilter> filters) {
        List<ScmPullRequestDto> found = Collections.emptyList();
        List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);

        // At least one of INCOMING or OUTGOING is required. Otherwise there is no repository
        // restriction, and an empty list is returned.
        if (repositoryIds != null && repositoryIds.size() > 0 && filters != null && (filters.contains(ScmPullRequestFilter.INCOMING)
                || filters.contains(ScmPullRequestFilter.OUTGOING))) {

            List<Criterion> repositoryRefs = new ArrayList<Criterion>(2);
            if (filters.contains(ScmPullRequestFilter.OUTGOING)) {
                // create a labelKey = repoType:scm_repository_id restriction
                TrackerLayoutLabelDto sourceRepository =
                        new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
                TrackerItemChoiceCriterion repositoryRef = new TrackerItemChoiceCriterion(user, false);
                for (Integer repositoryId : repositoryIds) {
                    repositoryRef.addLabelReferenceValue(sourceRepository, EntityCache.REPOSITORY_TYPE, repositoryId);
                }
                repositoryRefs.add(repositoryRef);
            }
            if (filters.contains(ScmPullRequestFilter.INCOMING)) {
                // create a labelKey = repoType:scm_repository_id restriction
                TrackerLayoutLabelDto targetRepository =
                        new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(1));
                TrackerItemChoiceCriterion repositoryRef = new TrackerItemChoiceCriterion(user, false);
                for (Integer repositoryId : repositoryIds) {
                    repositoryRef.addLabelReferenceValue(targetRepository, EntityCache.REPOSITORY_TYPE, repositoryId);
                }
                repositoryRefs.add(repositoryRef);
            }

            Criteria criteria = new Criteria();
            criteria.add(Restrictions.eq("TRACKER.desc_id", ScmPullRequestDto.TYPE.getId()));
            // Outgoing (source in the given repositories) and incoming (target in them) references
            // are ORed. Asking for both returns requests in either direction. Within each
            // reference, the repository ids are also alternatives.
            criteria.addDisjunction(repositoryRefs);
            // Pending listings use the same order as the other finders. Other listings use a
            // different sort column.
            if (filters.contains(ScmPullRequestFilter.PENDING)) {
                criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(2), false));
            } else {
                criteria.addOrder(new Order(TrackerItemRestrictions.getSqlOrderByName(74), false));
            }

            addFilters(criteria, filters);
            found = ScmPullRequestDto.cast(trackerItemManager.getTrackerItemDao().findByCriteria(user, criteria, null));
        }
        return found;
    }

    /**
     * Merges a pull request and sets it to a complete state if the merge succeeds.
     *
     * @param user
     *            the user who resolves the pull request
     * @param pullRequestId
     *            the ID of the pull request to merge
     * @param comment
     *            optional comment attached to the pull request
     * @return <code>true</code> if the merge succeeds
     * @throws IllegalArgumentException
     * @throws ScmException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public boolean mergePullRequest(UserDto user, Integer pullRequestId, String comment)
            throws IllegalArgumentException, ScmException, AccessRightsException, ChangeVetoedException, TimeoutException {
        ScmPullRequestDto pullRequest = findPullRequestById(user, pullRequestId);
        boolean successfullyMerged = false;
        // The merge in the repository is attempted only for pending pull requests and only for
        // integrators of the target repository. The status is set to COMPLETED only when that
        // merge reports success. A null or unknown id makes the status check throw.
        if (pullRequest.isPending() && canMergeOrRejectPullRequest(user, pullRequest)
                && scmRepositoryManager.mergePullRequest(user, pullRequest)) {
            pullRequest.setPullRequestStatus(ScmPullRequestStatus.COMPLETED);
            update(user, pullRequest, new ActionData(comment, "W", null));
            successfullyMerged = true;
        }
        return successfullyMerged;
    }

    /**
     * Sets a pull request to rejected state.
     *
     * @param user
     *            the user who resolves the pull request
     * @param pullRequestId
     *            the ID of the pull request to reject
     * @param comment
     *            optional comment attached to the pull request
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public void rejectPullRequest(UserDto user, Integer pullRequestId, String comment)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        updatePullRequestStatus(user, pullRequestId, comment, ScmPullRequestStatus.REJECTED);
    }

    /**
     * Sets a pull request to revoked state.
     *
     * @param user
     *            the user who resolves the pull request
     * @param pullRequestId
     *            the ID of the pull request to revoke
     * @param comment
     *            optional comment attached to the pull request
     * @throws IllegalArgumentException
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     */
    public void revokePullRequest(UserDto user, Integer pullRequestId, String comment)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        updatePullRequestStatus(user, pullRequestId, comment, ScmPullRequestStatus.REVOKED);
    }

    private void updatePullRequestStatus(UserDto user, Integer pullRequestId, String comment, ScmPullRequestStatus newStatus)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // A missing or unreadable pull request gives null here, and the status check below then
        // throws a NullPointerException.
        ScmPullRequestDto pullRequest = findPullRequestById(user, pullRequestId);

        // A status change is allowed only from PENDING. REJECTED requires the user to be among the
        // assignees, and REVOKED requires the user to be the submitter. Any other combination,
        // including other target statuses, fails.
        boolean canUpdatePullRequestStatus =
                ScmPullRequestStatus.PENDING.equals(pullRequest.getPullRequestStatus()) && (newStatus.equals(ScmPullRequestStatus.REJECTED)
                        && pullRequest.getAssignedTo().contains(user) || newStatus.equals(ScmPullRequestStatus.REVOKED) && pullRequest
                                .getSubmitter().equals(user));
        // An IllegalStateException is thrown for a denied change and not an AccessRightsException.
        // Callers that catch only access errors will not handle it.
        if (!canUpdatePullRequestStatus) {
            throw new IllegalStateException("Only an integrator can reject or the requestor can revoke a pull request");
        }
        pullRequest.setPullRequestStatus(newStatus);
        update(user, pullRequest, new ActionData(comment, "W", null));
    }

    /**
     * Checks if the specified pull request can be updated.
     *
     * @param user
     *            the user who wants to update the pull request
     * @param pullRequest
     *            the pull request which is allowed to be updated withe the user's access behalf
     * @return true if the update is allowed
     */
    public boolean canUpdateOrResendPullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        // Rejected pull requests can still be edited and resent, but only by their submitter.
        if (pullRequest.isPending() || pullRequest.getPullRequestStatus() == ScmPullRequestStatus.REJECTED) {
            return user.equals(pullRequest.getSubmitter());
        }
        return false;
    }

    /**
     * Checks if the user is an integrator in the target repository of a pull request.
     *
     * @param user
     *            the user who wants to update a pull request and check if can merge or reject the pull request
     * @param pullRequest
     *            the pull request which can be merged or rejected with the user's access behalf
     * @return true if the update is allowed
     */
    public boolean canMergeOrRejectPullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        // This checks only integrator rights in the target repository. Unlike the reject path, it
        // ignores status and assignment.
        return canIntegrateInRepository(user, pullRequest.getTargetRepository());
    }

    /**
     * Checks if the user is a submitter of a pull request and its status is pending.
     *
     * @param user
     *            the user who wants to update a pull request
     * @param pullRequest
     *            the pull request which can be revoked by the user
     * @return true if the update is allowed
     */
    public boolean canRevokePullRequest(UserDto user, ScmPullRequestDto pullRequest) {
        return pullRequest.getPullRequestStatus().equals(ScmPullRequestStatus.PENDING)
                && pullRequest.getSubmitter().equals(user);
    }

    /**
     * Checks if the user has integrating access in the given repository.
     *
     * @param user
     *            the user who is checked for the access right
     * @param scmRepository
     *            the repository;
     * @return <code>true</code> if the user is an integrator of the repository
     */
    protected boolean canIntegrateInRepository(UserDto user, ScmRepositoryDto scmRepository) {
        Set<UserDto> integrators = scmRepositoryManager.findIntegratorsByRepository(user, scmRepository.getId());
        return integrators.contains(user);
    }

    /**
     * Returns the internal status option to be associated to a pull request before saving.
     *
     * @param user
     *            the user who creates the query
     * @param pullRequest
     *            the pull request which status is queried
     * @return the status value saved in the repository
     */
    private TrackerChoiceOptionDto getInternalStatus(UserDto user, ScmPullRequestDto pullRequest) {
        if (pullRequest != null) {
            // The raw Map cast is needed because the choice-option map is returned without these
            // type arguments. Options are looked up by the lowercase enum name, for example
            // COMPLETED is looked up as "completed".
            Map<Object, TrackerChoiceOptionDto> statusOptions = (Map) TrackerItemFieldHandler.getInstance(user)
                    .getChoiceOptions(pullRequest.getTracker()).get(TrackerItemFieldHandler.STATUS_LABEL_ID);
            if (statusOptions != null) {
                // A pull request with no status yet is saved as "pending". If the tracker has no
                // option with the derived name, null is returned and stored as the status.
                String statusName = "pending";
                if (pullRequest.getPullRequestStatus() != null) {
                    statusName = pullRequest.getPullRequestStatus().name().toLowerCase();
                }
                return statusOptions.get(statusName);
            }
        }
        return null;
    }

    private void addFilters(Criteria criteria, Set<ScmPullRequestFilter> filters) {
        if (filters != null) {
            // All matched statuses go into one criterion, so PENDING plus COMPLETED selects items
            // in either status.
            TrackerItemChoiceCriterion statusCriterion = new TrackerItemChoiceCriterion(false);
            for (ScmPullRequestFilter filter : filters) {
                try {
                    // valueOf throws for filters with no status of the same name, such as
                    // INCOMING, OUTGOING, REQUESTED_BY or AWAITING_FOR. Those filters are skipped,
                    // so they never narrow the status restriction.
                    ScmPullRequestStatus statusFilter = ScmPullRequestStatus.valueOf(filter.name());
                    // Filter enum constants whose names match a ScmPullRequestStatus constant
                    // become a status restriction. The stored choice value is the status ordinal
                    // plus one, so the first status constant maps to "1", the second to "2", and
                    // so on. Reordering ScmPullRequestStatus changes which stored status each
                    // filter matches.
                    statusCriterion.addLabelChoiceValue(TrackerItemFieldHandler.STATUS_LABEL_ID, String.valueOf(statusFilter.ordinal() + 1));
                } catch (Throwable ex) {
                    // Non-status filters ignored
                }
            }
            // With no status-named filter the criteria get no status restriction at all, so every
            // status is returned, not none.
            if (!statusCriterion.isEmpty()) {
                criteria.add(statusCriterion);
            }
        }
    }

    private Integer getId(IdentifiableDto dto) {
        return dto != null ? dto.getId() : null;
    }

    /**
     * This lets the repository manager be replaced from outside, for example in tests.
     */
    public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }
}
