/*
 * Holds an unmodifiable set of tracker item ids, the owning tracker id and an optional revision,
 * as transferable content for tracker items. The constructors reject a null or non-positive
 * tracker id, and an item collection that yields no ids. Because of this, and because itemIds has
 * no setter, isEmpty is false for any instance they build. contains matches a TrackerItemDto by
 * its id or an Integer directly; any other type returns false.
 */
package com.oblavel.codebeamer.datatransfer;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Transferable selection of items of a tracker.
 */
public class TrackerSelection extends Transferable<TrackerSelection> {
	private Integer trackerId;
	
	/** Set of selected ItemId. */
	private Set<Integer> itemIds;
	
	private Integer revision;

	public TrackerSelection(Integer trackerId, Collection<?> items) {
		this(trackerId, items, null);
	}
	
	public TrackerSelection(Integer trackerId, Collection<?> items, Integer revision) {
		this.trackerId = trackerId;
		this.revision = revision;

		if (trackerId == null || trackerId.intValue() <= 0) {
			throw new IllegalArgumentException("TrackerSelection: trackerId is null or invalid");
		}
		
		itemIds = PersistenceUtils.grabIdSet(items);
		
		// An empty input collection, or one from which no ids can be grabbed, is rejected here.
		if (itemIds == null || itemIds.isEmpty()) {
			throw new IllegalArgumentException("TrackerSelection: itemIds must not be null or empty");
		}

		// make immutable
		itemIds = Collections.unmodifiableSet(itemIds);
	}
	
	public boolean contains(Object object) {
		// check business object types
		if ((itemIds != null) && (itemIds.size() > 0) && (object != null)) {
			// A TrackerItemDto with a null id leaves itemId null and falls through to false; e.g.
			// contains(7) is true only when 7 was among the grabbed ids.
			Integer itemId = null;

			if (object instanceof TrackerItemDto) {
				itemId = ((TrackerItemDto) object).getId();
			} else if (object instanceof Integer) {
				itemId = (Integer) object;
			}

			if (itemId != null) {
				return itemIds.contains(itemId);  
			}
		}
		
		return false;
	}
	
	public Integer getTrackerId() {
		return trackerId;
	}

	public Set<Integer> getItemIds() {
		return itemIds;
	}

	public Integer getRevision() {
		return revision;
	}

	public boolean isEmpty() {
		return itemIds == null || itemIds.isEmpty();
	}

	/**
	 * Returns this selection itself rather than a copy, or null when it holds no ids.
	 */
	public TrackerSelection getTransferData() {
		return isEmpty() ? null : this;
	}

	public String toString() {
		return new StringBuilder(64)
			.append("TrackerSelection: trackerId=").append(trackerId)
			.append(", itemIds=")	.append(itemIds)
			.append(", revision=").append(revision)
			.toString();
	}
}
