/*
 * Removes the action's configured tags from a release item after a transition, then can move the
 * release's items through the item manager. Tags are matched by name against the release's labels
 * found for the user, and the remaining labels are stored back. The action tags that were not
 * found on the release are what is passed to the move step. The action is offered only for
 * trackers of the release type.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.event.impl.AbstractWorkflowActionPlugin;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("removeTagsAction")
@WorkflowAction(value = "removeTagsAction",
		iconUrl = "/images/icon-delete-tag.png")
public final class RemoveTagsAction extends AbstractWorkflowActionPlugin {

	/**
	 * Allowed values of both move parameters; DO_NOT_MOVE switches a move off.
	 */
	public static final String DO_NOT_MOVE = "doNotMove";
	public static final String CURRENT_SPRINT = "currentSprint";
	public static final String RELEASE_BACKLOG = "releaseBacklog";
	public static final String PRODUCT_BACKLOG = "productBacklog";

	/**
	 * Names of the two required action parameters.
	 */
	private static final String INPROGRESS_ITEMS_MOVE = "inprogressItemsMove";
	private static final String OPEN_ITEMS_MOVE = "openItemsMove";
	@Autowired
	private EntityLabelManager entityLabelManager;
	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Does nothing when the action has no tags.
	 */
	@ActionCall(value = WorkflowPhase.After)
	public void removeTags(final HttpServletRequest request,
			final UserDto user,
			final TrackerItemDto release,
			final WorkflowActionDto action,
			@ActionParam(value = INPROGRESS_ITEMS_MOVE, options = { DO_NOT_MOVE, CURRENT_SPRINT, RELEASE_BACKLOG, PRODUCT_BACKLOG }, required = true) final String inprogressItemsMove,
			@ActionParam(value = OPEN_ITEMS_MOVE, options = { DO_NOT_MOVE, CURRENT_SPRINT, RELEASE_BACKLOG, PRODUCT_BACKLOG }, required = true) final String openItemsMove
			) throws AccessRightsException {

		Collection<LabelDto> tagsByAction = action.getTags();
		if(tagsByAction != null && !tagsByAction.isEmpty()) {
			// Copied into a set so matched tags can be dropped without changing the action's own
			// collection.
			tagsByAction = new HashSet<>(tagsByAction);

			final List<EntityLabelDto> labelsBefore = new ArrayList<EntityLabelDto>(entityLabelManager.findEntityLabelsByEntityAndUser(user, EntityCache.TRACKER_ITEM_TYPE, release.getId()));
			final List<LabelDto> labels = new ArrayList<LabelDto>(EntityLabelManager.entityLabelListToLabelList(labelsBefore));

			// Each action tag removes at most one label, because once matched it leaves the set;
			// with release labels "a", "a" and tag "a", only the first "a" goes. The removal from
			// the set inside the for-each is followed at once by break, so that loop does not
			// continue after it.
			for(Iterator<LabelDto> it = labels.iterator(); it.hasNext(); ) {
				final LabelDto currentLabel = it.next();

				boolean found = false;
				for(LabelDto tagByAction : tagsByAction) {
					if(tagByAction.getName().equals(currentLabel.getName())) {
						found = true;
						tagsByAction.remove(tagByAction);
						break;
					}
				}

				if(found) {
					it.remove();
				}
			}

			// Stores the reduced list; labels not named by any action tag are kept.
			entityLabelManager.setEntityLabels(user, EntityCache.TRACKER_ITEM_TYPE, release.getId(), labels);

			// A move runs unless both parameters are DO_NOT_MOVE; the tags passed are those still
			// in the set, i.e. action tags absent from the release.
			if(!DO_NOT_MOVE.equals(inprogressItemsMove) || !DO_NOT_MOVE.equals(openItemsMove)) {
				this.trackerItemManager.moveItemsOnSprintClose(request, release, tagsByAction, inprogressItemsMove, openItemsMove, user);
			}
		}
	}

	/**
	 * Offered only for release trackers.
	 */
	@ActionPredicate
	public boolean isApplicable(final TrackerTypeDto type) {
		return TrackerTypeDto.RELEASE.equals(type);
	}
}
