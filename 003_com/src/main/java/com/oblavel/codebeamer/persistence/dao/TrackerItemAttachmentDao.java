/*
 * Declares persistence for tracker item attachments: create and update, a user-scoped delete and
 * per-item lookup, and a copyAll between two tracker item ids, on top of the inherited base,
 * referable and indexed DAO contracts.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public interface TrackerItemAttachmentDao extends BaseDao<TrackerItemAttachmentDto>, ReferableDao<TrackerItemAttachmentDto>,
		IndexedDao<TrackerItemAttachmentDto> {

	public void create(TrackerItemAttachmentDto dto);

	public void update(TrackerItemAttachmentDto dto);

	public void delete(UserDto user, Integer id);

	public List<TrackerItemAttachmentDto> findByItem(UserDto user, TrackerItemDto item);

	public void copyAll(Integer fromTrackerItemId, Integer toTrackerItemId);
}
