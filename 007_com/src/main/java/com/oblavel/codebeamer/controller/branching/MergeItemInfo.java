package com.oblavel.codebeamer.controller.branching;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * Helper class for Tracker diff/merge.
 */
public class MergeItemInfo {

	/**
	 * NO_CHANGE marks items present in the source tracker that are in neither the created nor the
	 * updated set.
	 */
	public enum ChangeType {
		UPDATED,
		DELETED,
		CREATED,
		NO_CHANGE;
	}

	private TrackerItemDto item;
	private ChangeType changeType;
	/**
	 * Stays null only through the two-argument constructor; the builder always sets it, to the
	 * item itself when no update exists.
	 */
	private TrackerItemDto updatedItem;

	public MergeItemInfo(TrackerItemDto item, ChangeType changeType, TrackerItemDto updatedItem) {
		super();
		this.item = item;
		this.changeType = changeType;
		this.updatedItem = updatedItem;
	}

	/**
	 * Leaves the updated item null, which is what deleted entries carry.
	 */
	public MergeItemInfo(TrackerItemDto item, ChangeType changeType) {
		this(item, changeType, null);
	}

	/**
	 * Returns the TrackerItemDto corresponding to this instance.
	 *
	 * @return TrackerItemDto
	 */
	public TrackerItemDto getItem() {
		return item;
	}

	/**
	 * Sets the TrackerItemDto corresponding to this instance.
	 *
	 * @param item TrackerItemDto
	 */
	public void setItem(TrackerItemDto item) {
		this.item = item;
	}

	/**
	 * Returns the ChangeType of this instance.
	 *
	 * @return ChangeType
	 */
	public ChangeType getChangeType() {
		return changeType;
	}

	/**
	 * Sets the ChangeType of this instance.
	 *
	 * @param changeType ChangeType
	 */
	public void setChangeType(ChangeType changeType) {
		this.changeType = changeType;
	}

	/**
	 * Returns the updated Item.
	 *
	 * @return TrackerItemDto the updated Item
	 */
	public TrackerItemDto getUpdatedItem() {
		return updatedItem;
	}

	/**
	 * Sets the updated Item.
	 *
	 * @param updatedItem TrackerItemDto the updated Item
	 */
	public void setUpdatedItem(TrackerItemDto updatedItem) {
		this.updatedItem = updatedItem;
	}

}
