/*
 * Persists users' working sets, and the project references they contain, through named statements
 * of the AbstractDao base, handed out as a shared instance. create fills defaults and skips the
 * insert of a member-type set when the user already has one. The item-aware create and update
 * refuse member-type sets and empty item lists. They then save the set and replace its items
 * through setItems. Lookups by id, name or user build parameter maps that keep null filters as
 * explicit entries, and item queries return project ids.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class WorkingSetDaoImpl extends AbstractDao implements WorkingSetDao {

    protected static final Logger logger = Logger.getLogger(WorkingSetDaoImpl.class);

    private static WorkingSetDaoImpl instance = new WorkingSetDaoImpl();

    public static WorkingSetDao getInstance() {
        return instance;
    }

    @Override
    public void create(WorkingSetDto workingSet) {

        // workingSet must not be null, since its getters are called unguarded. A missing created
        // time, selection flag or type defaults to now, FALSE or STATIC_TYPE.
        if (workingSet.getCreatedAt() == null) {
            workingSet.setCreatedAt(new Date());
        }
        if (workingSet.getSelected() == null) {
            workingSet.setSelected(Boolean.FALSE);
        }
        if (workingSet.getType() == null) {
            workingSet.setType(WorkingSetDto.STATIC_TYPE);
        } else if (workingSet.getType().equals(WorkingSetDto.MEMBER_TYPE)) {
            // If the user already has any member-type set, selected or not, the call returns
            // without inserting. Otherwise the set is forced to selected, and its name and
            // description are both set to member, overriding the caller's values.
            List<WorkingSetDto> existingSets = findByUser(workingSet.getUser(), null, WorkingSetDto.MEMBER_TYPE);

            if (existingSets != null && ! existingSets.isEmpty()) {
                return;
            }
            workingSet.setSelected(Boolean.TRUE);
            workingSet.setName("member");
            workingSet.setDescription("member");
        }

        super.create("createWorkingSet", workingSet);
    }


	@Override
	public void create(WorkingSetDto workingSet, Collection<ProjectDto> items) {
		 // Member-type sets, and null or empty item lists, fail with IllegalArgumentException
		 // before anything is written.
		 if (workingSet.getType() != null && workingSet.getType().equals(WorkingSetDto.MEMBER_TYPE)) {
			 throw new IllegalArgumentException("Use create(WorkingSetDto) method for this type of WS.");
		 }
		 if (items == null || items.isEmpty()) {
			 throw new IllegalArgumentException("Empty working set items list not allowed.");
		 }

		 // setItems writes items only if the set has an id once create returns.
		 this.create(workingSet);

		 setItems(workingSet, items);
	}


    @Override
    public void delete(final Integer workingSetId) {
        // Items are deleted before the set row, and both deletes run inside one doInTransaction
        // callback.
        doInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                WorkingSetDaoImpl.this.delete("deleteWorkingSetItems", workingSetId);
                WorkingSetDaoImpl.this.delete("deleteWorkingSet", workingSetId);
                return null;
            }
        });

    }

	@Override
	public void update(WorkingSetDto workingSet) {
		 super.update("updateWorkingSet", workingSet);
	}

	@Override
	public void update(WorkingSetDto workingSet, Collection<ProjectDto> items) {
		 if (workingSet.getType() != null && workingSet.getType().equals(WorkingSetDto.MEMBER_TYPE)) {
			 throw new IllegalArgumentException("Use update(WorkingSetDto) method for this type of WS.");
		 }
		 if (items == null || items.isEmpty()) {
			 throw new IllegalArgumentException("Empty working set items list not allowed.");
		 }

		 this.update(workingSet);

		 setItems(workingSet, items);
	}

	/**
	 * Replaces rather than adds: all existing items of the set are deleted first, so a null or
	 * empty collection just clears them. A set without an id is ignored.
	 */
	public void setItems(WorkingSetDto workingSet, Collection<ProjectDto> items) {
		if (workingSet != null && workingSet.getId() != null) {
			delete("deleteWorkingSetItems", workingSet.getId());
			if (items != null && items.size() > 0) {
				// Each project becomes a reference from set id to project id. For set 5 and
				// projects 10 and 11, the batch inserts (5, 10) and (5, 11). Duplicate projects
				// are not filtered out.
				List<ReferenceDto<ProjectDto>> workingSetItems = new ArrayList<ReferenceDto<ProjectDto>>(items.size());
				for (ProjectDto item : items) {
					workingSetItems.add(new ReferenceDto<ProjectDto>(workingSet.getId(), item.getId()));
				}
				batch(1, "createWorkingSetItem", workingSetItems);
			}
		}
	}

	@Override
	public WorkingSetDto findById(Integer workingSetId) {
		// Wraps the id in a single-item list and returns the first match, or null when nothing is
		// found.
		List<WorkingSetDto> result = findById(PersistenceUtils.createSingleItemList(workingSetId));
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}

	@Override
	public WorkingSetDto findById(UserDto user, Integer workingSetId) {
		List<WorkingSetDto> result = findById(user, PersistenceUtils.createSingleItemList(workingSetId));
		if (result != null && !result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}

	@Override
	public List<WorkingSetDto> findById(Collection<?> workingSetIds) {
		 return findById(null, workingSetIds);
	}

	@Override
    public List<WorkingSetDto> findById(UserDto user, Collection<?> workingSetIds) {
        // Ids pass through PersistenceUtils.grabIds first. When none remain, an immutable empty
        // list is returned without querying.
        workingSetIds = PersistenceUtils.grabIds(workingSetIds);

        if (workingSetIds != null && !workingSetIds.isEmpty()) {
            Map param = new HashMap();
            param.put("ids", workingSetIds);

            // userId is added only for a non-null user, though its id may still be null.
            if (user != null) {
                param.put("userId", user.getId());
            }

            return super.findList("findWorkingSetByIds", param);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public WorkingSetDto findByName(UserDto user, String name, Integer type) {
        // Both user and name are required, otherwise null is returned. type is put even when it is
        // null.
        if (user != null && name != null) {
            HashMap params = new HashMap();
            params.put("name", name);
            params.put("userId", user.getId());
            params.put("type", type);
            return (WorkingSetDto) super.findObject("findAllWorkingSet", params);
        }

        return null;
    }

    @Override
    public List<WorkingSetDto> findAll() {
		// Listing every working set is not supported and always throws.
		throw new UnsupportedOperationException();
    }

    @Override
	public List<WorkingSetDto> findAll(UserDto user) {
		return findAll(user, null);
	}

    @Override
	public List<WorkingSetDto> findAll(UserDto user, Integer type) {
		return findByUser(user, null, type);
	}

    @Override
    public List<WorkingSetDto> findByUser(UserDto user, Boolean onlyActivated) {
        return findByUser(user, onlyActivated, null);
    }

    @Override
    public List<WorkingSetDto> findByUser(UserDto user, Boolean onlyActivated, Integer type) {
        List<WorkingSetDto> result = Collections.emptyList();

        // Without a user id, an immutable empty list comes back. onlyActivated and type are stored
        // even when null, under the keys selected and type.
        if (user != null && user.getId() != null) {
            Map<String, Object> param = new HashMap<String, Object>(4);
            param.put("userId", user.getId());
            param.put("selected", onlyActivated);
            param.put("type", type);

            result = findList("findAllWorkingSet", param);
        }

        return result;
    }

    @Override
    public void deactivateAll(UserDto user, Integer type) {
    	// Nothing is updated when the user has no id.
    	if (user != null && user.getId() != null) {
    		Map<String, Object> param = new HashMap<String, Object>(4);
    		param.put("userId", user.getId());
    		param.put("type", type);
    		update("deactivateAllWorkingSet", param);
    	}
    }

    @Override
    public List<Integer> getItemIds(Integer workingSetId) {
        return findListById("findWorkingSetItems", workingSetId);
    }

    @Override
    public List<Integer> getItemIds(Collection<?> workingSets) {
        return findListByIds("findItemsFromMultipleWorkingSets", workingSets);
    }


	@Override
	public List<Integer> getActivatedItemIds(UserDto user) {
		 // Returns an immutable empty list, without querying, when the user or its id is null.
		 return user != null && user.getId() != null ? findListById("findActivatedWorkingSetItems", user.getId()) : Collections.<Integer>emptyList();
	}

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
