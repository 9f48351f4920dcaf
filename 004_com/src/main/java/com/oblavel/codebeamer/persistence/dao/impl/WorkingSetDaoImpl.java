/*
 * Stores working sets and the projects they contain through named iBATIS statements, using the
 * create, update, delete, find and batch helpers inherited from AbstractDao, and hands out one
 * shared instance via getInstance. The create and update variants that take projects write the
 * working set row first and then call setItems, which wipes the set's item rows and inserts the
 * new ones. delete removes the item rows and then the set row inside one transaction. Finders put
 * userId, ids, name, type or selected into a parameter map and return an empty list instead of
 * querying when the user id or the ids are missing.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WorkingSetDaoImpl extends AbstractDao implements WorkingSetDao {

	protected static final Logger logger = Logger.getLogger(WorkingSetDaoImpl.class);

	private static WorkingSetDaoImpl instance = new WorkingSetDaoImpl();

	public static WorkingSetDao getInstance() {
		return WorkingSetDaoImpl.instance;
	}

	/**
	 * Fills in defaults: createdAt becomes now, selected becomes false and a missing type becomes
	 * STATIC_TYPE. For MEMBER_TYPE the user's existing member sets are looked up first; if one
	 * exists the method returns without inserting, otherwise the new set is forced to selected
	 * with name and description "member". The method returns normally in both cases, so callers
	 * get no signal of which one happened.
	 */
	public void create(final WorkingSetDto workingSet) {
		if (workingSet.getCreatedAt() == null) {
			workingSet.setCreatedAt(new Date());
		}
		
		if (workingSet.getSelected() == null) {
			workingSet.setSelected(Boolean.FALSE);
		}
		
		if (workingSet.getType() == null) {
			workingSet.setType(WorkingSetDto.STATIC_TYPE);
		} else if(workingSet.getType().equals(WorkingSetDto.MEMBER_TYPE)) {
			// Passing null for onlyActivated counts both selected and unselected member sets.
			List<WorkingSetDto> l = findByUser(workingSet.getUser(), null, WorkingSetDto.MEMBER_TYPE);
			if (l!=null && !l.isEmpty()) {
				return;
			} else {
				workingSet.setSelected(true);
				workingSet.setName("member");
				workingSet.setDescription("member");
			}
		}
		
		super.create("createWorkingSet", workingSet);
	}
	
	/**
	 * The set row is created before setItems runs, because setItems does nothing while the working
	 * set has no id.
	 */
	public void create(final WorkingSetDto workingSet, final Collection<ProjectDto> items) {
		if(workingSet.getType()!=null && workingSet.getType().equals(WorkingSetDto.MEMBER_TYPE)) {
			throw new IllegalArgumentException("Use create(WorkingSetDto) method for this type of WS.");
		}
		if (items == null || items.isEmpty()) {
			throw new IllegalArgumentException("Empty working set items list not allowed.");
		}
			
		create(workingSet);
		setItems(workingSet, items);
	}

	/**
	 * Item rows are deleted before the set row, inside one transaction. An SQLException is logged
	 * and rethrown as PersistenceException, while a failure in endTransaction is only logged at
	 * fatal level.
	 */
	public void delete(final Integer workingSetId) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			sqlMap.delete("deleteWorkingSetItems", workingSetId);
			sqlMap.delete("deleteWorkingSet", workingSetId);
			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			getLogger().error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				getLogger().fatal("iBATIS exception", ex);
			}
		}
	}

	public void update(final WorkingSetDto workingSet) {
		super.update("updateWorkingSet", workingSet);
	}

	/**
	 * Same preconditions as the matching create variant: MEMBER_TYPE sets and a null or empty
	 * project list are rejected before anything is written.
	 */
	public void update(final WorkingSetDto workingSet, final Collection<ProjectDto> items) {
		if(workingSet.getType()!=null && workingSet.getType().equals(WorkingSetDto.MEMBER_TYPE)) {
			throw new IllegalArgumentException("Use update(WorkingSetDto) method for this type of WS.");
		}
		if (items == null || items.isEmpty()) {
			throw new IllegalArgumentException("Empty working set items list not allowed.");
		}
		update(workingSet);
		setItems(workingSet, items);
	}

	/**
	 * Replaces the set's contents rather than adding to them: existing item rows are always
	 * deleted first, so a null or empty collection leaves the set with no items. Nothing happens
	 * when the set or its id is null.
	 */
	public void setItems(final WorkingSetDto workingSet, final Collection<ProjectDto> items) {
		if (workingSet != null && workingSet.getId() != null) {
			delete("deleteWorkingSetItems", workingSet.getId());
			if (items != null && items.size() > 0) {
				List<ReferenceDto<ProjectDto>> workingSetItems = new ArrayList<ReferenceDto<ProjectDto>>(items.size());
				for (ProjectDto item : items) {
					workingSetItems.add(new ReferenceDto<ProjectDto>(workingSet.getId(), item.getId()));
				}
				batch(1, "createWorkingSetItem", workingSetItems);
			}
		}
	}
	
	/**
	 * Single-id lookup that returns the first match, or null when nothing matches.
	 */
	public WorkingSetDto findById(final Integer workingSetId) {
		List<WorkingSetDto> result = findById(PersistenceUtils.createSingleItemList(workingSetId));
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	public WorkingSetDto findById(final UserDto user, final Integer workingSetId) {
		List<WorkingSetDto> result = findById(user, PersistenceUtils.createSingleItemList(workingSetId));
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	public List<WorkingSetDto> findById(final Collection<?> workingSetIds) {
		return findById(null, workingSetIds);
	}
	
	/**
	 * Returns an empty list without querying when grabIds yields nothing. When a user is given,
	 * the userId parameter is also passed to the query.
	 */
	public List<WorkingSetDto> findById(final UserDto user, final Collection<?> workingSetIds) {
		final Collection<?> ids = PersistenceUtils.grabIds(workingSetIds);
		if (ids != null && !ids.isEmpty()) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ids", ids);
			if (user != null) {
				param.put("userId", user.getId());
			}
			return super.findList("findWorkingSetByIds", param);
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Reuses the findAllWorkingSet statement with an extra name parameter and expects at most one
	 * row. Returns null when the user or the name is null.
	 */
	public WorkingSetDto findByName(final UserDto user, final String name, Integer type) {
		if (user != null && name != null) {
			HashMap params = new HashMap();
			params.put("name", name);
			params.put("userId", user.getId());
			params.put("type", type);
			return (WorkingSetDto) super.findObject("findAllWorkingSet", params);
		} else {
			return null;
		}
	}
	
	public List<WorkingSetDto> findAll() {
		throw new UnsupportedOperationException();
	}
	
	public List<WorkingSetDto> findAll(UserDto user) {
		return findAll(user, null);
	}

	public List<WorkingSetDto> findAll(UserDto user, Integer type) {
		return findByUser(user, null, type);
	}
	
	public List<WorkingSetDto> findByUser(final UserDto user, final Boolean onlyActivated) {
		return findByUser(user, onlyActivated, null);
	}
	
	/**
	 * Null onlyActivated and null type are still put into the map as null values. For example,
	 * findAll(user) arrives here as findByUser(user, null, null). Without a user id the result is
	 * an empty list.
	 */
	public List<WorkingSetDto> findByUser(final UserDto user, final Boolean onlyActivated, final Integer type) {
		List<WorkingSetDto> result = Collections.emptyList();
		if (user != null && user.getId() != null) {
			Map<String, Object> param = new HashMap<String, Object>(4);
			param.put("userId", user.getId());
			param.put("selected", onlyActivated);
			param.put("type", type);
			
			result = super.findList("findAllWorkingSet", param);
		}
		return result;
	}
	
	/**
	 * Runs one update across the user's working sets, passing type as a parameter. Nothing happens
	 * without a user id.
	 */
	public void deactivateAll(final UserDto user, Integer type) {
		if (user != null && user.getId() != null) {
			Map<String, Object> param = new HashMap<String, Object>(4);
			param.put("userId", user.getId());		
			param.put("type", type);
			super.update("deactivateAllWorkingSet", param);
		}
	}
	
	public List<Integer> getItemIds(final Integer workingSetId) {
		return findListById("findWorkingSetItems", workingSetId);
	}
	
	public List<Integer> getItemIds(final Collection<?> workingSets) {
		return findListByIds("findItemsFromMultipleWorkingSets", workingSets);
	}
	
	/**
	 * Returns an empty list instead of querying when there is no user id.
	 */
	public List<Integer> getActivatedItemIds(final UserDto user) {
		return (user != null && user.getId() != null) ?
			findListById("findActivatedWorkingSetItems", user.getId()) : Collections.<Integer>emptyList();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

}
