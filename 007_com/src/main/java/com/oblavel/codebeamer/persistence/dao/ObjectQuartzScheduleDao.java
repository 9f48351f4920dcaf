/*
 * Data-access contract for ObjectQuartzScheduleDto records: lookups by object type and id for a
 * user, either whole or paged, by object id alone or by schedule id, a paged listing of all, plus
 * create-or-update and delete.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * DAO API for object Quartz Scheduled CRUD
 *
 */
public interface ObjectQuartzScheduleDao {

	List<ObjectQuartzScheduleDto> findByType(Integer objectTypeId, Integer objectId, UserDto user);

	PaginatedDtoList<ObjectQuartzScheduleDto> findByType(Integer objectTypeId, Integer objectId, UserDto user, int page, int pageSize);

	PaginatedDtoList<ObjectQuartzScheduleDto> findAll(int page, int pageSize);

	ObjectQuartzScheduleDto findById(Integer objectQuartzScheduleId);

	List<ObjectQuartzScheduleDto> findByObjectId(Integer objectId);

	void createOrUpdate(ObjectQuartzScheduleDto objectQuartzScheduleDto);

	void delete(ObjectQuartzScheduleDto jobToDelete);

}
