package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * API for maintaining unresolved references that are made obsolete by status updates.
 */
public interface TrackerItemStatusBasedReferenceDao {

	/**
	 * updated unresolved references hierarchy when the issue status which has status-type
	 * role with the same type id updated.
	 *
	 * @param user
	 *            the dedicated logged-in editor user
	 * @param item
	 *            the tracker item which has the updated status
	 * @param old_item
	 *            the old value item whose status role should be compared the updated
	 *            tracker item
	 */
	void updateUnresolvedReferenceHierarchy(UserDto user, TrackerItemDto item, TrackerItemDto old_item);
	/**
	 * Gets a page of open tasks that depend on resolved tasks
	 *
	 * @param user
	 * @param itemId
	 * @param page
	 * @param pageSize
	 * @return
	 */
	PaginatedDtoList<TrackerItemDto> findUnresolvedReverences(UserDto user, Integer itemId, int page, int pageSize);

	/**
	 * Adds the "association.sourceItem" status ids to the "unresolved_status_based_reference" table if the
	 * status of the "association.targetItem" status is marked with the "association.type" status Role 
	 *
	 * @param association
	 */
	void createAssociation(AssociationDto<?, ?> association);

	/**
	 * Based on the status update the status marker should be added or removed from the 
	 * "unresolved_status_based_reference" table
	 * if the status type role has changed on the "association.type" status.
	 *
	 * Adds the "association.sourceItem" status ids to the "unresolved_status_based_reference" table
	 * if the status of the "association.targetItem" status contains the "association.type" status Role before the update
	 * but after it does not.
	 * Remove the mark if this status contains the "association.type" after the update and not before the update.
	 *
	 * @param association
	 * @param oldAssociation
	 */
	void updateAssociation(AssociationDto<?, ?> association, AssociationDto<?, ?> oldAssociation);

	/**
	 * Removes the association.source.id status from the "unresolved_status_based_reference" table
	 *
	 * @param user
	 * @param association
	 */
	void deleteAssociation(UserDto user, AssociationDto<?, ?> association);

	/**
	 * Deletes the unresolved-references which contains any of the parameter items
	 *
	 * @param user user which wants to delete the item
	 * @param items tracker items who should not remain unresolved references in the database
	 */
	void removeItems(UserDto user, List<?> items);
	    
	/**
	 * Restore the references of a restored item
	 * 
	 * @param loggedInUser
	 * @param trackerItems
	 */
	void restoreItems(UserDto loggedInUser, Collection<?> trackerItems);

	/**
	 * Bulk form of removeItems for whole trackers, for example when a tracker is deleted; it takes
	 * no user, so no per-user check is made here.
	 */
	void removeItemsByTracker(final List<Integer> trackerIds);

	/**
	 * Counterpart of removeItemsByTracker; it should be called after the trackers themselves are
	 * restored.
	 */
	void restoreItemsByTracker(final List<Integer> trackerIds);

}
