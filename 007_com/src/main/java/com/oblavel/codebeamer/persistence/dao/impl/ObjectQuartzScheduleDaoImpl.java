package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ObjectQuartzScheduleDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ObjectQuartzScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scheduled jobs of objects (the report subscriptions of queries), table object_quartz_schedule.
 * Single shared instance, reached through getInstance().
 */
public class ObjectQuartzScheduleDaoImpl extends AbstractDao implements ObjectQuartzScheduleDao {

	/**
	 * Single instance; the constructor is protected, so getInstance() is the way in.
	 */
	private static final ObjectQuartzScheduleDaoImpl instance = new ObjectQuartzScheduleDaoImpl();

	public static ObjectQuartzScheduleDao getInstance() {
		return instance;
	}

	protected ObjectQuartzScheduleDaoImpl() {
	}

	/**
	 * @param objectTypeId the group of the scheduled objects (e.g. artifacts)
	 * @param objectId the type of the scheduled objects within the group (e.g. 29, queries)
	 * @param user the owner of the jobs, null for all
	 */
	@Override
	public List<ObjectQuartzScheduleDto> findByType(Integer objectTypeId, Integer objectId, UserDto user) {
		return findList("findObjectQuartzSchedules", getParams(objectTypeId, objectId, user));
	}

	/**
	 * @param page the page number, from 1
	 */
	@Override
	public PaginatedDtoList<ObjectQuartzScheduleDto> findByType(Integer objectTypeId, Integer objectId, UserDto user, int page, int pageSize) {
		Map<String, Object> params = getParams(objectTypeId, objectId, user);
		// The count runs first; when it is null or zero the list query is skipped and an empty
		// page is returned.
		Integer total = findObject("countObjectQuartzSchedules", params);
		List<ObjectQuartzScheduleDto> found = Collections.emptyList();
		if (total != null && total.intValue() > 0) {
			// Pages 0 and 1 both give 0 here, so a page below 1 reads like the first.
			found = findList("findObjectQuartzSchedules", params, Math.max(0, page - 1), pageSize);
		}
		// A null count becomes a total of 0.
		return new PaginatedDtoList<ObjectQuartzScheduleDto>(page, pageSize, found, total == null ? 0 : total.intValue());
	}

	@Override
	public PaginatedDtoList<ObjectQuartzScheduleDto> findAll(int page, int pageSize) {
		// All filters are null, so every schedule is counted and listed.
		return findByType(null, null, null, page, pageSize);
	}

	@Override
	public ObjectQuartzScheduleDto findById(Integer objectQuartzScheduleId) {
		return objectQuartzScheduleId == null ? null : (ObjectQuartzScheduleDto) findObject("findObjectQuartzScheduleById", objectQuartzScheduleId);
	}

	@Override
	public List<ObjectQuartzScheduleDto> findByObjectId(Integer objectId) {
		// Only objectId is put into this map, so the groupId, typeId and userId keys that
		// getParams sets are absent.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("objectId", objectId);
		return findList("findObjectQuartzSchedules", params);
	}

	/**
	 * A job without id is created (and gets its id), else updated.
	 */
	@Override
	public void createOrUpdate(ObjectQuartzScheduleDto job) {
		// A null job throws a NullPointerException here.
		if (job.getId() == null) {
			create("createObjectQuartzSchedule", job);
		} else {
			update("updateObjectQuartzSchedule", job);
		}
	}

	@Override
	public void delete(ObjectQuartzScheduleDto jobToDelete) {
		// Only the id is used, and a null job throws.
		delete("deleteObjectQuartzSchedule", jobToDelete.getId());
	}

	private Map<String, Object> getParams(Integer groupId, Integer typeId, UserDto user) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groupId", groupId);
		params.put("typeId", typeId);
		params.put("userId", user != null ? user.getId() : null);
		return params;
	}
}
