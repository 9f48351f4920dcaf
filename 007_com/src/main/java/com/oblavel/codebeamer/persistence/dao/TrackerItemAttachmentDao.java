package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Access functions for attachments of Tracker item.
 *
 */
@Deprecated
public interface TrackerItemAttachmentDao extends BaseDao<TrackerItemAttachmentDto>, ReferableDao<TrackerItemAttachmentDto> {

	/**
	 * Gets the attachments.
	 *
	 * @param userDto who
	 * @return attachments (e.g. wiki attachments at root wiki level attachments)
	 */
	public List<TrackerItemAttachmentDto> findByItem(UserDto userDto, final Integer trackerItemId);

	/**
	 * Gets the attachments.
	 *
	 * @param userDto who
	 * @param itemIds items
	 * @param submittedSinceDate only attachments created since the date, or null
	 * @return item id to attachment
	 */
	public Map<Integer, List<TrackerItemAttachmentDto>> findByItems(UserDto userDto, Collection<?> itemIds, Date submittedSinceDate);

	/**
	 * Gets the maximum number of comments.
	 */
	public Integer getMaximumNumberOfComments();

	/**
	 * Gets the contents of attachment specified
	 *
	 * @param userDto who is asking
	 * @param attachmentId attachment
	 * @return input stream holder
	 */
	public BinaryStreamDto getBlob(UserDto userDto, Integer attachmentId);
}
