/*
 * Declares persistence for tracker item comments on top of CommentDao, ReferableDao and
 * IndexedDao. It adds batch creation, user-scoped lookup for one item or a collection of items,
 * and a copyAll from one tracker item id to another.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

public interface TrackerItemCommentDao extends CommentDao<TrackerItemCommentDto>, ReferableDao<TrackerItemCommentDto>,
		IndexedDao<TrackerItemCommentDto> {

	public void create(Collection<TrackerItemCommentDto> items);

	public List<TrackerItemCommentDto> findByItem(UserDto user, TrackerItemDto item);

	public List<TrackerItemCommentDto> findByItems(UserDto user, Collection<TrackerItemDto> items);

	public void copyAll(Integer fromTrackerItemId, Integer toTrackerItemId);
}
