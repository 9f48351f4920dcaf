/*
 * Workflow action, run after a transition on a release item, that adds the tags configured on the
 * action to that item. It starts from the item's current tags, appends those action tags that
 * exist by name, and saves the combined list. Depending on two flags, it then either strips the
 * same tags from the tracker's other items and moves those items to a configured status, or only
 * strips the tags. findOtherTaggedSprints supplies the other items for both paths, and
 * removeTagFromEntity rewrites each one's tag list. The predicate limits the action to release
 * trackers.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.event.impl.AbstractWorkflowActionPlugin;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionAborted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.TruePredicate;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * Adds Tags for a tracker item.
 *
 */
@Component("addTagsAction")
@WorkflowAction(value = "addTagsAction", iconUrl = "/images/icon-add-tag.png")
public final class AddTagsAction extends AbstractWorkflowActionPlugin {

    private static final Logger log = Logger.getLogger(AddTagsAction.class);

    /**
     * Parameter name under which the unique-tags flag is bound in addTags.
     */
    private static final String UNIQUE_TAGS = "uniqueTags";

    /**
     * Parameter name under which the close-other-sprints flag is bound in addTags.
     */
    private static final String CLOSE_OTHER_TAGGED_SPRINTS = "closeOtherTaggedSprints";

    @Autowired
    private EntityLabelManager entityLabelManager;

    @Autowired
    private EntityLabelDao entityLabelDao;

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * Runs in the After phase. When the action carries no tags, nothing is read or written.
     */
    @ActionCall(WorkflowPhase.After)
    public void addTags(HttpServletRequest request, UserDto user, TrackerItemDto release, WorkflowActionDto action,
            @ActionParam(value = UNIQUE_TAGS, required=false) boolean uniqueTags,
            @ActionParam(value = CLOSE_OTHER_TAGGED_SPRINTS, required=false) boolean closeOtherTaggedSprints) throws AccessRightsException, VetoException {

        Collection<LabelDto> tagsByAction = action.getTags();
        String newStatusForTaggedSprints = action.getStatusForTaggedSprints();

        if (tagsByAction != null && !tagsByAction.isEmpty()) {
            // create shallow copy of the original collection
            tagsByAction = new HashSet<>(tagsByAction);

            // The release's current tags, as found for this user, form the starting list, so
            // saving the new list does not drop them.
            List<EntityLabelDto> labelsBefore = new ArrayList<>(this.entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, release.getId()));
            List<LabelDto> labels = new ArrayList<>(EntityLabelManager.entityLabelListToLabelList(labelsBefore));

            if (!tagsByAction.isEmpty()) {
                // accepting only the tags which exist by name
                List<LabelDto> remainingNewTags = entityLabelManager.findTagsByName(null, PersistenceUtils.grabNames(tagsByAction));
                if (remainingNewTags != null) {
                    labels.addAll(remainingNewTags);
                }

                // save the new tags
                entityLabelManager.setEntityLabels(user, EntityCache.TRACKER_ITEM_TYPE, release.getId(), labels);

                // handle other tagged sprints
                if (closeOtherTaggedSprints && StringUtils.isNotBlank(newStatusForTaggedSprints)) {
                    try {
                        closeOtherTaggedSprints(user, remainingNewTags, release, newStatusForTaggedSprints, request);
                    } catch (IllegalArgumentException ex) {
                        // The new tags stay saved when closing other items fails this way.
                        log.warn(ex.getMessage()); // continue
                    } catch (TransactionAborted ex) {
                        // A veto wrapped in an aborted transaction is rethrown as the original
                        // VetoException, so the workflow sees the veto itself. Other aborts
                        // propagate unchanged.
                        if (ex.getCause() != null && ex.getCause() instanceof VetoException) {
                            throw (VetoException) ex.getCause();
                        } else {
                            throw ex;
                        }
                    } catch (Exception ex) {
                        // Any other failure, such as an AccessRightsException or TimeoutException
                        // from an update, becomes a veto with a localized permission message.
                        throw new VetoException(
                                trackerItemManager.getText(user.getLocale(), "tracker.action.removeTagsAction.moveItems.permission.failed",
                                        "You do not have permission to move items to the current sprint!"));
                    }
                } else if (uniqueTags) {
                    // Strips the tags from the other items only; their statuses are left
                    // unchanged.
                    makeTagsUnique(user, remainingNewTags, release);
                }
            }
        }
    }

    // remove the tags from the other sprints of the tracker and set those sprints to the given status
    private void closeOtherTaggedSprints(UserDto user, List<LabelDto> tags, TrackerItemDto release, String newStatusForTaggedSprints, HttpServletRequest request)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // For each tag, every removal is done before any status change, so each other item has
        // already lost the tag when it is updated.
        for (LabelDto tag : tags) {
            List<TrackerItemDto> otherSprints = findOtherTaggedSprints(release, tag);

            // first remove the tags
            for (TrackerItemDto sprint : otherSprints) {
                removeTagFromEntity(user, tag, sprint);
            }
            // then close the entity if it isn't closed
            for (TrackerItemDto sprint : otherSprints) {
                // An item is updated when it is in progress, or when its status name differs from
                // the target (ignoring case). An item already in the target status and not in
                // progress is left alone.
                if (sprint.isInProgress() || !newStatusForTaggedSprints.equalsIgnoreCase(sprint.getStatus().getName())) {
                    // close the sprint
                    TrackerStatusOptionDto targetStatus = null;
                    // The target status is found by name, ignoring case, among the release
                    // tracker's status options. If no option matches, no item is changed.
                    for (TrackerStatusOptionDto status : trackerManager.getStatusOptions(release.getTracker(), TruePredicate.getInstance())) {
                        if (newStatusForTaggedSprints.equalsIgnoreCase(status.getName())) {
                            targetStatus = status;
                            break;
                        }
                    }

                    if (targetStatus != null) {
                        // The item is reloaded by id for this user, and skipped if it is not
                        // found.
                        TrackerItemDto item = trackerItemManager.findById(user, sprint.getId());
                        if (item == null) {
                            continue;
                        }

                        // The status is set on a clone, which is then passed to the update, so the
                        // reloaded instance itself is not modified.
                        TrackerItemDto mutableItem = item.clone();
                        mutableItem.setStatus(targetStatus);
                        trackerItemManager.update(user, mutableItem, new ActionData(request));

                    }
                }
            }
        }
    }

    /**
     * Removes each given tag from every other item of the release's tracker that carries it,
     * without touching statuses.
     */
    private void makeTagsUnique(UserDto user, Collection<LabelDto> tags, TrackerItemDto release) {
        for (LabelDto tag : tags) {
            List<TrackerItemDto> entitiesWithLabelInTheSameTracker = findOtherTaggedSprints(release, tag);

            for (TrackerItemDto item : entitiesWithLabelInTheSameTracker) {
                removeTagFromEntity(user, tag, item);
            }
        }
    }

    private void removeTagFromEntity(UserDto user, final LabelDto tag, TrackerItemDto item) {
        // The current labels are read with a null user, and the filtered list is saved directly
        // through the DAO.
        List<EntityLabelDto> labelsBefore = new ArrayList<>(this.entityLabelManager.findEntityLabelsByEntityAndUser(null, EntityCache.TRACKER_ITEM_TYPE, item.getId()));
        List<LabelDto> labels = new ArrayList<>(EntityLabelManager.entityLabelListToLabelList(labelsBefore));
        // Keeps every label whose id differs from the tag's id. The ids are compared as int
        // values, so equal ids held in distinct Integer objects still match.
        List<LabelDto> labelsAfter = Lists.newArrayList(Iterables.filter(labels, new Predicate<LabelDto>() {
            @Override
            public boolean apply(LabelDto label) {
                return label.getId().intValue() != tag.getId().intValue();
            }
        }));

        entityLabelDao.setEntityLabels(user, new ReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, item.getId()), labelsAfter);
    }

    private List<TrackerItemDto> findOtherTaggedSprints(TrackerItemDto release, LabelDto tag) {
        List<TrackerItemDto> entitiesWithLabelInTheSameTracker = new ArrayList<>();

        // Looks up the items of the release's tracker that carry the tag. Entries whose resolved
        // object is not a TrackerItemDto are skipped, and the release itself is excluded by id.
        // The result is an empty list rather than null when nothing matches.
        List<EntityLabelDto> entityLabels = this.entityLabelManager.findAndResolveTrackerItemEntitiesByLabelAndTracker(tag.getId(), release.getTracker().getId());
        if (CollectionUtils.isNotEmpty(entityLabels)) {
            for (EntityLabelDto entityLabel : entityLabels) {
                if (entityLabel.getDto() instanceof TrackerItemDto) {
                    TrackerItemDto entity = (TrackerItemDto) entityLabel.getDto();
                    if (!entity.getId().equals(release.getId())) {
                        entitiesWithLabelInTheSameTracker.add(entity);
                    }
                }
            }
        }
        return entitiesWithLabelInTheSameTracker;
    }

    @ActionPredicate
    public boolean isApplicable(TrackerTypeDto type) {
        // Limits the action to trackers of the release type.
        return TrackerTypeDto.RELEASE.equals(type);
    }

}
