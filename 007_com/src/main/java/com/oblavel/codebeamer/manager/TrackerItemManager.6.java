package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.user.SystemUserResolverManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowEvent;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * A manager for subjects (issue, task, bug etc.)
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
    implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemManager.class);

    private static List<TrackerTypeDto> TYPES_INVALIDATING_COVERAGE = Arrays.asList(
            TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTRUN,
            TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC
    );
    /**
     * Tells which tasks to perform inside the update() while calling it.
     * The name should be self explanatory.
     */
    public enum ActionOptions {
        /**
         * Don't check whether the user is allowed to modify the task or not.
         */
        NO_PERMISSION_CHECK,
        /**
         * Don't check whether the status transition is possible.
         */
        IGNORE_INVALID_TRANSITION,
        /**
         * Don't lock branch of the task.
         */
        DONT_LOCK,
        /**
         * Don't aggregate.
         */
        DONT_AGGREGATE,
        /**
         * Don't distribute the fields to the child tasks.
         */
        DONT_DISTRIBUTE,
        /**
         * Don't make the task searchable.
         */
        DONT_INDEX,
        /**
         * Don't notify about the change.
         */
        NO_NOTIFICATION,
        /**
         * Don't validate references
         */
        NO_REFERENCE_VALIDATION,
        /**
         * Ignores the missing values in hidden fields.
         */
        IGNORE_MISSING_HIDDEN_FIELD_VALUES,
        /**
		 * Don't send email messages about the change.
		 */
        DONT_SEND_EMAIL,
        /**
         * Allow editing read only items for users with issue_suspected_merge permission.
         */
        ALLOW_EDIT_VIA_MERGE,
        /**
         * Does not run the Workflow transition attached to the Update.
         */
        DONT_RUN_TRANSITION,
        /**
         * Mass edit / grid edit
         */
        MASS_EDIT
    }

    protected UserManager userManager;
    protected ArtifactDaoImpl artifactDao;
    protected ArtifactManager artifactManager;
    protected TrackerManager trackerManager;
    protected TrackerItemDaoImpl trackerItemDao;
    protected TrackerItemHistoryDao trackerItemHistoryDao;
    protected RuleEngine ruleEngine;
    protected EscalationLoader escalationLoader;

    @Autowired
    private TestRunManager testRunManager;

    @Autowired
    private SystemUserResolverManager systemUserResolverManager;

    @Autowired
    private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

    /**
     * Modifies an item by user.
     * @param user
     *            a user required to complete the task
     * @param item
     *            the task to modify
     * @param actionData
     *            additional data to describe the targeted action, including an optional comment (may be null)
     * @param params
     *            additional parameters of the update
     * @throws IllegalArgumentException
     *            if any of the input parameters does not make sense
     * @throws AccessRightsException
     *            if the user may not edit the item
     * @throws ChangeVetoedException
     *            if any changer vetoes this operation
     */
    public void update(UserDto user, TrackerItemDto item, ActionData actionData, Map<TrackerItemDaoImpl.Param, Object> params)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // actionData may be null; then the request is null and the options come from getOptions
        // alone.
        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        EnumSet<ActionOptions> options = getOptions(actionData);
        boolean skipPermissionCheck = options.contains(ActionOptions.NO_PERMISSION_CHECK);
        boolean validateReferences = !options.contains(ActionOptions.NO_REFERENCE_VALIDATION);

        // An update that fails validation is dropped with a warning and no exception, so callers
        // cannot tell it from a successful one.
        if (!validate(user, item, false)) {
            log.warn("Ignoring update() by anonymous user");
            return;
        }
        // Pending escalations of the item are cancelled before the update; schedule() after saving
        // sets them up again.
        if (escalationLoader != null) {
            escalationLoader.cancelAll(Collections.singleton(item.getId()));
        }
        trackerItemDao.checkParent(item);

        // lock the branch of the item unless told otherwise
        Integer root = options.contains(ActionOptions.DONT_LOCK) ? null : lockBranch(item);
        try {
            // the system user does all operations without permission restrictions
            Integer systemUserId = systemUserResolverManager.getSystemUserId();

            // load the stored state of the item
            TrackerItemDto prev = trackerItemDao.findById(item.getId());
            // An id with no stored item is rejected before any locking checks run.
            if (prev == null) {
                log.warn(item + " to update not found");
                throw new IllegalArgumentException(getText(request, "issue.to.update.not.found", "{0} to update not found", item));
            }
            // A null accessor makes the field handler work without permission restrictions, which
            // happens for the system user or when NO_PERMISSION_CHECK is given.
            UserDto accessor = skipPermissionCheck || (systemUserId != null && systemUserId.equals(user.getId()))
                ? null : user;
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(accessor);
            if (!skipPermissionCheck && !resolver.isReadable(prev)) {
                log.warn(item + " not editable by user " + user);
                throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", item, user));
            }
            // sets the tracker-dto to item
            TrackerDto tracker = (item.getTracker() != null && item.getTracker().getId() != null)
                ? trackerManager.findById(accessor, item.getTracker().getId())
                : prev.getTracker();
            if (tracker == null) {
                throw new IllegalArgumentException(getText(request, "issue.illegal.tracker", "Illegal tracker {0} for {1}", item.getTracker(), item));
            }
            item.setTracker(tracker);
            if (!skipPermissionCheck) {
                // License, document lock and item lock are checked only when permission checks are
                // on.
                trackerManager.checkUserLicense(request, user, tracker, 2);
                int access = resolver.getUserItemAccess(user, prev);
                // Editing is allowed if any one holds: edit-not-own access, merge editing via
                // ALLOW_EDIT_VIA_MERGE, edit access on the user's own item, or an extension
                // granting it.
                if (!TrackerPermission.issue_edit_not_own.check(access)
                    && !allowMerge(tracker, user, options)
                    && !(TrackerPermission.issue_edit.check(access) && resolver.isUserItem(user, prev))
                    && !resolver.isEditableByExtension(user, prev)) {
                    throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", prev, user));
                }
                if (artifactManager.isLockedByAnotherUser(user, tracker.getId())) {
                    throw new AccessRightsException(getText(request, "document.lockedBy.info", "{0} currently locked by {1}", tracker, artifactManager.getLocker(user, tracker.getId())));
                }
                checkLockedByAnotherUser(request, user, prev);
            }
            if (validateReferences) {
                resolver.checkItemChoiceLists(item, prev);
            }
            // prepare item for serialization
            item.setModifiedAt(new Date());
            item.setModifier(user);
            // The Aggregated flag is copied from the stored item so a caller's copy cannot change
            // it, unless DONT_DISTRIBUTE is given.
            if (!options.contains(ActionOptions.DONT_DISTRIBUTE)) {
                TrackerItemFlagHandler.setFlag(item, TrackerItemDto.Flag.Aggregated, prev.isAggregated());
            }
            // Holds the stored item in a thread-bound slot while filters run; the finally block
            // resets it to null so later work on the same thread does not see this item.
            TrackerItemFilterEL.FieldValueResolver.origItem.set(prev);
            // list of comment attachments
            List<ArtifactDto> commentAndAttachments = new ArrayList<ArtifactDto>();
            // Kept so the description can be put back if the transaction fails, since later steps
            // may rewrite links inside it.
            final String unmodifiedDescription = item.getDescription();
            try { 
                this.doInTransaction(new TransactionCallback<Void>() {
                    @Override
                    public Void doInTransaction(TransactionStatus transaction) throws Exception {
                        TrackerLayoutDto layout = null;
                        List<TrackerItemHistoryEntryDto> changes = null;
                        TrackerItemUpdateDto update = null;
                        List<WorkflowActionCall> actions = null;
                        // With a transition, the transition's layout decides which fields are
                        // compared; without one, the user must be able to edit the fields of the
                        // plain layout.
                        WorkflowTransitionDto transition = getTransitionToExecute(request, user, tracker, item, prev, resolver, options);
                        // collect the transition's actions
                        if (transition != null) {
                            layout = resolver.getTransitionLayout(tracker.getId(), transition);
                            // detect what has changed
                            changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                            update = new TrackerItemUpdateDto(layout, prev, item, transition, changes);
                            actions = getActionCalls(user, update, resolver);
                            TrackerItemDto initiator = item;
                            // An INITIATOR in params replaces the item as the initiator of every
                            // transition action, so the actions see the item that started a chain
                            // of updates.
                            if (MapUtils.isNotEmpty(params) && params.containsKey(TrackerItemDaoImpl.Param.INITIATOR)) {
                                initiator = (TrackerItemDto) params.get(TrackerItemDaoImpl.Param.INITIATOR);
                            }
                            for (WorkflowActionCall action : actions) {
                                action.getAction().setInitiator(initiator);
                            }
                        } else {
                            // allow changing field values which are editable by the user
                            layout = getLayoutToCheck(tracker, item, prev, resolver);
                            if (!skipPermissionCheck && !allowMerge(tracker, resolver.getUser(), options) && !isEditable(request, resolver.getUser(), prev, layout, resolver)) {
                                log.warn(item + " not editable by user " + user);
                                throw new AccessRightsException(getText(request, "issue.not.editable.by.user", "{0} not editable by user {1}", prev, user));
                            }
                        }
                        List<ArtifactDto> attachments = addAttachments(user, item, actionData);
                        commentAndAttachments.addAll(attachments);
                        updateNonImageLinksWithIDs(item, attachments, user);
                        // notify the TrackerItemListeners before change.
                        String message = eventMulticaster.fire(Updated, new BaseEvent<>(true, item, prev, user, request));
                        if (message != null) {
                            log.warn("Update of [" + item + "] denied: " + message);
                            throw new ChangeVetoedException(message);
                        }
                        // change status if valid
                        if (transition != null) {
                            if ((message = beforeTransition(new WorkflowEvent<>(
                                    true, transition, item, user, request, actionData, layout, resolver), actions)) != null) {
                                log.warn("Transition [" + transition + "] of [" + item + "] denied: " + message);
                                throw new ChangeVetoedException(message);
                            }
                            // Status is set only after beforeTransition accepts, so vetoed
                            // transitions never change the status.
                            item.setStatus(transition.getToStatus());
                        }

                        // clear sensitive transient fields
                        clearSensitiveTransientFields(request, layout.getFields(), item);

                        // again detect what has changed
                        changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                        // check all modifications
                        changes = verifyModifications(request, user, changes, resolver, item, prev,
                                layout, transition, skipPermissionCheck, validateReferences, options);

                        // delete the comment attachments that were not added to the item
                        if (attachments.size() > 0 && (item.getAttachments() == null || !item.getAttachments().containsAll(attachments))) {
                            artifactDao.delete(user, attachments);
                        }

                        // run the update actions if anything has changed
                        if (changes.size() > 0) {
                            ActionData<TrackerItemUpdateDto> updData = null;
                            List<WorkflowActionCall> updActions = null;
                            // IGNORE_INVALID_TRANSITION also skips the update actions and, further
                            // down, the transition guard.
                            if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
                                update = new TrackerItemUpdateDto(layout, prev, item, transition, changes);
                                updActions = getUpdateActions(user, update, resolver);
                                if (updActions != null && updActions.size() > 0) {
                                    if (actionData != null) {
                                        updData = new ActionData<TrackerItemUpdateDto>(actionData.getComment(), actionData.getCommentFormat(), request);
                                    } else {
                                        updData = new ActionData<TrackerItemUpdateDto>(request);
                                    }
                                    updData.setData(update);
                                    if ((message = executeBefore(new WorkflowEvent<>(
                                            true, transition, item, user, request, updData, layout, resolver), updActions)) != null) {
                                        log.warn("Update [" + update + "] of [" + item + "] denied: " + message);
                                        throw new ChangeVetoedException(message);
                                    }
                                    // reset status once again if set previously
                                    if (transition != null) {
                                        item.setStatus(transition.getToStatus());
                                    }
                                    // again detect what has changed after update execution
                                    changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                                }
                            }
                            // do we have any modification at last?
                            if (changes.size() > 0) {
                                // prepare/set some field values before update
                                List<TrackerLayoutLabelDto> changedFields = new ArrayList<TrackerLayoutLabelDto>(changes.size());
                                for (TrackerItemHistoryEntryDto change : changes) {
                                    TrackerLayoutLabelDto field = change.getField();
                                    if (field != null) {
                                        changedFields.add(field);
                                        // assignedAt follows the assignee: cleared when the
                                        // assignee list is empty, otherwise set to this update's
                                        // modifiedAt.
                                        if (TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID.equals(field.getId())) {
                                            if (item.getAssignedTo() == null || item.getAssignedTo().isEmpty()) {
                                                item.setAssignedAt(null);
                                            } else {
                                                item.setAssignedAt(item.getModifiedAt());
                                            }
                                        }
                                    }
                                }
                                if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION)) {
                                    checkTransitionGuard(request, transition, item);
                                }
                                // distribute fields to child items conditionally
                                if (prev.getChildren() != null && !prev.getChildren().isEmpty() && !options.contains(ActionOptions.DONT_DISTRIBUTE)) {
                                    distribute(user, item, changedFields, request);
                                }
                                // process the item before saving, after the distribution
                                CodeBeamerWikiContext wikiContext = processBeforeSaving(request, user, item, layout.getFields());

                                // The save, history, references and after-save processing are
                                // skipped inside a proxy transaction; scheduling and events below
                                // still run.
                                if (!Common.isProxyTransaction()) {
                                    // check changes
                                    checkChangesForSuspectedUpdate(item, changes, params);
                                    // modify
                                    trackerItemDao.update(item, params);
									// recalculate changes to get the stored old/new values
                                    changes = TrackerItemPropertyComparator.compare(layout.getFields(), item, prev);
                                    // store the history and update the status based references of this item
                                    trackerItemHistoryDao.create(changes);
                                    trackerItemStatusBasedReferenceDao.updateUnresolvedReferenceHierarchy(user, item, prev);
                                    processAfterSaving(item, layout.getFields(), wikiContext);
                                }

                                schedule(user, tracker, Collections.singleton(item), true);
                                // notify after update action executors
                                if (updData != null) {
                                    executeAfter(new WorkflowEvent<>(
                                            false, transition, item, user, request, updData, layout, resolver), updActions);
                                } else {
                                    if (actionData != null) {
                                        updData = new ActionData<TrackerItemUpdateDto>(actionData.getComment(), actionData.getCommentFormat(), request);
                                    } else {
                                        updData = new ActionData<TrackerItemUpdateDto>(request);
                                    }
                                }
                                updData.setData(update = new TrackerItemUpdateDto(layout, prev, item, transition, changes));
                                update.setOptions(options);
                                eventMulticaster.fire(Updated, new BaseEvent<>(false, item, prev, user, request, updData));
                                // when the status has changed, pending reviews are closed
                                if (update.modified(TrackerItemFieldHandler.STATUS_LABEL_ID)) {
                                    update("closePendingTrackerItemReviews", item.getId());
                                }
                                // invoke the transition's after methods
                                if (transition != null) {
                                    afterTransition(new WorkflowEvent<>(
                                            false, transition, item, user, request, updData, layout, resolver), actions);
                                }

                                if (item.getParent() != null && !options.contains(ActionOptions.DONT_AGGREGATE)) {
                                    // worklog items only aggregate the spent hours to the parent
                                    if (TrackerTypeDto.WORKLOG.isInstance(tracker)) {
                                        TrackerLayoutLabelDto spentHrs = layout.getField(TrackerItemFieldHandler.SPENT_H_LABEL_ID);
                                        // aggregate only if the SPENT_H field is modified
                                        if (spentHrs != null && changedFields.contains(spentHrs)) {
                                            aggregate(user, item.getParent().getId(), Collections.singletonList(spentHrs), false, request);
                                        }
                                    } else {
                                        aggregate(user, item.getParent().getId(), changedFields, false, request);
                                    }
                                }
                            } else {
                                log.info("No more modification (after changer handler execution) on " + item);
                            }
                        } else {
                            log.info("No modification (after security checkup) on " + item);
                        }
                        return null;
                    }
                });
                //Update description for all attachments
                if (!CollectionUtils.isEmpty(commentAndAttachments)) {
                    for (ArtifactDto artifact : commentAndAttachments) {
                        String updatedDescription = artifactManager.updateNonImageLinksWithIDs(item, commentAndAttachments, artifact.getDescription(), "?task_id=%d&artifact_id=%d]");
                        artifact.setDescription(updatedDescription);
                        artifactManager.update(user, artifact, null, request);
                    }
                }
            } catch (Exception ex) {
                // Any failure puts the original description back, then rethrows the declared
                // checked exceptions as they are and wraps or rethrows anything else.
                item.setDescription(unmodifiedDescription);
                TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
                TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
                TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);
                TransactionSupport.throwIfCheckedException(ex, TimeoutException.class);
                TransactionSupport.reThrow(ex);
            }
        } finally {
            TrackerItemFilterEL.FieldValueResolver.origItem.set(null);
            unlockBranch(root);
        }
        // Changes to test and requirement type items clear the test run cache; this runs only
        // after a successful update and unlock.
        if (item.isA(TYPES_INVALIDATING_COVERAGE)) {
            testRunManager.clearCache();
        }
    }

    /**
     * Adds the item id to the EXCLUDE_FROM_SUSPECTED_UPDATE set in params only when every changed
     * field with a layout entry is marked to omit suspected changes; params must be non-null and
     * mutable for that case.
     */
    private void checkChangesForSuspectedUpdate(TrackerItemDto item, List<TrackerItemHistoryEntryDto> changes, Map<TrackerItemDaoImpl.Param, Object> params) {
        boolean omitSuspected = false;
        // check the omitSuspectedChange attribute
        if (changes != null && changes.size() > 0) {
            boolean hasNotOmitSuspectedField = false;
            TrackerDto tracker = item.getTracker();
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();
            BasicLayoutDto layout = fieldHandler.getBasicLayout(tracker.getId());
            for (TrackerItemHistoryEntryDto change : changes) {
                if (change.getField() == null) continue;
                TrackerLayoutLabelDto field = null;
                // Table cell changes are looked up by their column's id, so the column's omit
                // setting applies to every cell in it.
                if (change.getField().isTableCell()) {
                    field = layout.getField(TrackerLayoutLabelDto.getTableColumnId(change.getField().getId()));
                } else {
                    field = layout.getField(change.getField().getId());
                }
                // Because && binds tighter than ||, this reads as (field != null && flag == null)
                // || !flag, so a null field reaches getOmitSuspectedChange(); any field without
                // the omit flag set to true stops the scan.
                if (field != null && field.getOmitSuspectedChange() == null || !field.getOmitSuspectedChange()) {
                    hasNotOmitSuspectedField = true;
                    break;
                }
            }
            // An empty or null change list leaves omitSuspected false, so nothing is excluded.
            if (!hasNotOmitSuspectedField) {
                omitSuspected = true;
            }
        }
        if (omitSuspected) {
            // The set is created on first use and stored back into params, so later entries for
            // other items land in the same collection.
            Collection<Integer> excludeIds = (Collection<Integer>) params.get(TrackerItemDaoImpl.Param.EXCLUDE_FROM_SUSPECTED_UPDATE);
            if (excludeIds == null) {
                params.put(TrackerItemDaoImpl.Param.EXCLUDE_FROM_SUSPECTED_UPDATE, excludeIds = new HashSet<Integer>());
            }
            excludeIds.add(item.getId());
        }
    }

    /**
     * Without ALLOW_EDIT_VIA_MERGE in options, or with null options, this is always false,
     * whatever the user's permissions.
     */
    public boolean allowMerge(TrackerDto tracker, UserDto user, EnumSet<ActionOptions> options) {
		boolean result = false;
		if (options != null && options.contains(ActionOptions.ALLOW_EDIT_VIA_MERGE)) {
			result = EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_suspected_merge);
		}
		return result;
	}

    /**
     * Children are loaded again and cloned so the distribution rules change copies, then each copy
     * goes through the full update path with DISTRIBUTE_OPTIONS; the recursion continues down the
     * hierarchy.
     */
    protected void distribute(UserDto user, TrackerItemDto parent, Collection<TrackerLayoutLabelDto> fields,
            HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        if (parent != null) {
            Map<TrackerLayoutLabelDto, DistributionRule> distributed = this.ruleEngine.collectRuleFields(DistributionRule.class, fields);
            // Nothing is loaded when none of the changed fields has a distribution rule.
            if (!distributed.isEmpty()) {
                // load the children of the parent item
                List<TrackerItemDto> children = this.trackerItemDao.findSubItems(null, parent);
                if (children != null && !children.isEmpty()) {
                    ActionData action = new ActionData<TrackerItemManager.ActionOptions>(request);
                    action.setData(DISTRIBUTE_OPTIONS);
                    // clone all children, in order to distribute the changes
                    for (ListIterator<TrackerItemDto> child = children.listIterator(); child.hasNext(); ) {
                        child.set(child.next().clone());
                    }
                    // apply each distribution rule to the children
                    for (Map.Entry<TrackerLayoutLabelDto, DistributionRule> field : distributed.entrySet()) {
                        field.getValue().distribute(parent, field.getKey(), children);
                    }
                    for (final TrackerItemDto child : children) {
                        update(user, child, action);
                    }
                }
            }
        }
    }

    /**
     * Stores the new modifiedAt date of the given item into the database without any update logic.
     *
     * @param user current user
     * @param item with the new modifiedAt date
     * @param actionData additional data of the action
     */
    public void updateAsModified(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException {
        // An invalid user or item is ignored with only a warning.
        if (!validate(user, item, false)) {
            log.warn("Ignoring updateAsModified() by anonymous user");
            return;
        }

        //Only sysadmin can change the modification date
        if (!userManager.isSystemAdministrator(user)) {
            String msg = "Modification date can't modified by non-sysadmin user (id: " + user.getId() + ") on tracker item (id: " + item.getTracker().getId() + ")";
            log.error(msg);
            throw new AccessRightsException(msg);
        }
        trackerItemDao.updateAsModified(item);
    }

}
