package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ChatOpsThreadDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collection;
import java.util.List;

/**
 * DAO for ChatOps channels
 */
public interface ChatOpsDao extends BaseDao<ChatOpsChannelDto>, ReferableDao<ChatOpsChannelDto> {

	/**
	 * Gets a single channel by its external id
	 *
	 * @param creatorUser
	 * @param externalId
	 * @return
	 */
	public ChatOpsChannelDto findChannelByExternalId(UserDto creatorUser, String externalId);

	/**
	 * Finds all channels for an item or a subscribable entity
	 *
	 * @param user of the current user
	 * @param associatedObject
	 * @return a list of channels
	 */
	public List<ChatOpsChannelDto> findChannelsByAssociatedObject(UserDto user, ReferenceDto associatedObject);

    /**
     * Finds all channels with a name
     *
     * @param name of the channel
     * @return a list of channels
     */
    public List<ChatOpsChannelDto> findChannelsByName(String name);
	/**
	 * Create a link between Chat threads and tracker items
	 *
	 * @param thread with id of tracker and id of tracker item set.
	 * @throws RuntimeException if ids are not set
	 */
	public void saveThreadIdToTrackerItem(ChatOpsThreadDto thread);

	/**
	 * Find the thread for selected tracker item.
	 *
	 * @param trackerItemId
	 * @return the thread found null otherwise
	 */
	public ChatOpsThreadDto findThreadByItem(Integer trackerItemId);

	/**
	 * Removes thread ids associated with the tracker items from the given tracker.
	 *
	 * @param trackerId
	 */
	public void deleteThreadIdByTracker(Integer trackerId);

	/**
	 * Removes thread ids associated with given tracker items.
	 *
	 * @param trackerItemId
	 */
	public void deleteThreadIdByItems(Collection<Integer> trackerItemId);
}
