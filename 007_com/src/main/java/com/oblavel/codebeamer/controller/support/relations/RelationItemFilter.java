package com.oblavel.codebeamer.controller.support.relations;

import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.List;

/**
 * Filters relation items by direction and by the accepted tracker types of the related items,
 * leaving out the parent item itself.
 */
public class RelationItemFilter {

	/**
	 * Filters relation items by direction, by the tracker type of the related item, and by
	 * excluding the parent item.
	 */
	private final RelationDirection direction;
	private final List<TrackerTypeDto> acceptedTypes;
	private final String parentId;

	/**
	 * Creates a filter
	 *
	 * @param direction the accepted relation direction
	 * @param acceptedTypes the accepted tracker types of the related items
	 * @param parentId id of the item whose relations are filtered
	 */
	public RelationItemFilter(RelationDirection direction, List<TrackerTypeDto> acceptedTypes, String parentId) {
		this.direction = direction;
		this.acceptedTypes = acceptedTypes;
		this.parentId = parentId;
	}

	/**
	 * @return true if the item should be added, false otherwise
	 */
	public boolean test(RelationItem relationItem) {
		boolean result = false;

		// Any direction other than INCOMING or OUTGOING, such as BOTH_WAY or null, accepts both
		// sides.
		boolean isSelectedDirection = true;
		if (this.direction == RelationDirection.INCOMING) {
			isSelectedDirection = relationItem.isIncoming();
		} else if (direction == RelationDirection.OUTGOING) {
			isSelectedDirection = !relationItem.isIncoming();
		}

		TrackerItemDto trackerItem = null;
		// For an incoming relation the related item is the origin; for an outgoing relation it is
		// the item itself. Any side that is not a TrackerItemDto is rejected.
		if (relationItem.isIncoming()) {
			if (relationItem.getOrigin() != null && relationItem.getOrigin() instanceof TrackerItemDto) {
				trackerItem = (TrackerItemDto) relationItem.getOrigin();
			}

		} else {
			if (relationItem.getItem() != null && relationItem.getItem() instanceof TrackerItemDto) {
				trackerItem = (TrackerItemDto) relationItem.getItem();
			}
		}
		if (isSelectedDirection) {
			// acceptedTypes must not be null, and the related item must have a tracker, or this
			// line throws.
			if (trackerItem != null && acceptedTypes.contains(trackerItem.getTracker().getType())) {
				// The comparison is on the id's string form, so parentId has to be given as a
				// decimal string.
				if (!trackerItem.getId().toString().equals(parentId)) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "RelationItemFilter [direction=" + direction + ", acceptedTypes=" + acceptedTypes + ", parentId=" + parentId + "]";
	}

	public List<TrackerTypeDto> getAcceptedTypes() {
		return acceptedTypes;
	}

	public RelationDirection getDirection() {
		return direction;
	}

}
