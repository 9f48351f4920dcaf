/*
 * Declares persistence for tracker views: create and update with or without a layout list, delete
 * by id, user-scoped lookups by project, tracker and one or several names, and findLayout
 * returning integer ids. It also extends TrackerViewDto.PredicateFactory, so an implementation
 * serves as that factory too.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

public interface TrackerViewDao extends BaseDao<TrackerViewDto>, ReferableDao<TrackerViewDto>, TrackerViewDto.PredicateFactory {

	public void create(TrackerViewDto dto);

	public void create(TrackerViewDto dto, List<?> layout);

	public void delete(Integer id);

	public void update(TrackerViewDto dto);

	public void update(TrackerViewDto dto, List<?> layout);

	public TrackerViewDto findByName(UserDto user, Integer projectId, Integer trackerId, String name);

	public List<TrackerViewDto> findByNames(UserDto user, Integer projectId, Integer trackerId, Collection<String> names);

	public List<TrackerViewDto> findAll(UserDto user, Integer projectId, Integer trackerId);

	public List<Integer> findLayout(TrackerViewDto dto);
}
