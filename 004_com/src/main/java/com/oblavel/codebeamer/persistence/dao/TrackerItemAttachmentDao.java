package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * {@link TrackerItemAttachment}
 */
public interface TrackerItemAttachmentDao extends BaseDao<TrackerItemAttachmentDto>, ReferableDao<TrackerItemAttachmentDto> {

    /**
     * Tracker item attachments for the specific item.
     *
     * @param loggedInUser
     *            can be null
     * @param trackerItemId
     *            not null
     */
    public List<TrackerItemAttachmentDto> findByItem(UserDto loggedInUser, Integer trackerItemId);

    /**
     * Tracker item attachments for the specific items.
     *
     * @param loggedInUser
     *            can be null
     * @param trackerItemIds
     *            not null
     * @param includeDeleted
     *            include deleted items if not null and newer than the given value
     */
    public Map<Integer, List<TrackerItemAttachmentDto>> findByItems(UserDto loggedInUser, Collection<?> trackerItemIds, Date includeDeleted);

    /**
     * Declared on the attachment DAO but returns a maximum number of comments.
     */
    public Integer getMaximumNumberOfComments();

    /**
     * Loads binary content by blob ID for the logged-in user.
     */
    public BinaryStreamDto getBlob(UserDto loggedInUser, Integer blobId);
}
