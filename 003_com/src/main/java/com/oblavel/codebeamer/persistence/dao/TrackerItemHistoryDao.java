/*
 * Declares persistence for tracker item history entries: single and batch creation, a user-scoped
 * list for one item, a multi-item lookup grouping entries under Integer keys, and a map from
 * Integer to Date for the given field ids of one item.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TrackerItemHistoryDao extends BaseDao {

	public void create(TrackerItemHistoryEntryDto dto);

	public void create(List<TrackerItemHistoryEntryDto> dtos);

	public List<TrackerItemHistoryEntryDto> findByItemId(UserDto user, Integer itemId);

	public Map<Integer, List<TrackerItemHistoryEntryDto>> findByItemAndLabelIds(UserDto user, Map<Integer, TrackerItemDto> itemIdMap,
			Collection<?> fieldLabelIds, boolean excludeNulls);

	public Map<Integer, Date> findLastFieldModification(Integer itemId, Collection<?> fieldIds);
}
