/*
 * Manages a user's working sets of projects and the choice between showing only member projects or
 * using working sets. Create, update and delete reject null arguments through validate, and
 * changes to a set are allowed only to its owner, checked by comparing user ids. Lookups resolve
 * stored project ids through ProjectManager and sort the resulting projects by name. The
 * configuration is held in a member-type working set whose selected flag setConfiguration writes
 * and getConfiguration reads, and getSelectedWorkingsetProjects turns it into the project query.
 * The DAO and ProjectManager are supplied through setters.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class WorkingSetManager extends AbstractEntityManagerImpl {

	private static final Logger logger = Logger.getLogger(WorkingSetManager.class);
	/**
	 * Returned by getConfiguration when the user has an activated member-type working set; any
	 * other value passed to setConfiguration deselects that set.
	 */
	public static final int CONFIGURATION_MEMBER = 1;
    public static final int CONFIGURATION_WORKINGSET = 2;


	private static WorkingSetManager instance = new WorkingSetManager();

	private WorkingSetDao workingSetDao;
	private ProjectManager projectManager;

	protected WorkingSetManager() {
	}

	public static WorkingSetManager getInstance() {
		return instance;
	}

	public void create(UserDto user, WorkingSetDto workingSet) throws AccessRightsException {
		create(user, workingSet, (Collection<ProjectDto>)null);
	}

	/**
	 * The owner is always set to the caller, overwriting any user already on the DTO. A non-null
	 * items collection, even an empty one, goes to the DAO's create with items, while null creates
	 * the set alone.
	 */
	public void create(UserDto user, WorkingSetDto workingSet, Collection<ProjectDto> items) throws AccessRightsException {
		validate(user, workingSet);

		if (!hasCreatePermission(user)) {
			throw new AccessRightsException();
		}

		workingSet.setUser(user);
		if (items != null) {
			workingSetDao.create(workingSet, items );
		} else {
			workingSetDao.create(workingSet);
		}
	}

	public void update(UserDto user, WorkingSetDto workingSet) throws AccessRightsException {
		update(user, workingSet, (Collection<ProjectDto>)null);
	}

	/**
	 * Unlike create, an empty items collection is treated like null and routed to the DAO's update
	 * without items. The owner check reads the user on the passed DTO, so the DTO must carry one.
	 */
	public void update(UserDto user, WorkingSetDto workingSet, Collection<ProjectDto> items) throws AccessRightsException {
		validate(user, workingSet);

		checkUpdatePermission(user, workingSet);

		if (items != null && ! items.isEmpty()) {
			workingSetDao.update(workingSet, items );
		} else {
			workingSetDao.update(workingSet);
		}
	}

	public void delete(UserDto user, Integer workingSetId) throws AccessRightsException {
		// If the lookup yields null, validate rejects it with IllegalArgumentException before the
		// owner check runs.
		WorkingSetDto workingSet = workingSetDao.findById(workingSetId);
		validate(user, workingSet);

		checkDeletePermissions(user, workingSet);
		workingSetDao.delete(workingSetId);
	}

    protected void validate(UserDto user, WorkingSetDto workingSet) throws IllegalArgumentException {
        if (workingSet == null) {
            throw new IllegalArgumentException("WorkingSetDto must be passed");
        }
        if (user == null) {
            throw new IllegalArgumentException("Unknown user cannot access working sets");
        }
    }

	public List<WorkingSetDto> findAll(UserDto user) {
		return workingSetDao.findAll(user, WorkingSetDto.STATIC_TYPE);
	}

	/**
	 * A set owned by someone else raises AccessRightsException even though the DAO returned it;
	 * null is passed through when nothing is found.
	 */
	public WorkingSetDto findById(UserDto user, Integer workingSetId) throws AccessRightsException {
        WorkingSetDto dto = workingSetDao.findById(user, workingSetId);
        if (dto != null && !dto.getUser().getId().equals(user.getId())) {
            throw new AccessRightsException();
        }
        return dto;
	}

	public WorkingSetDto findByName(UserDto user, String name) {
		return workingSetDao.findByName(user, name, null);
	}

	public List<WorkingSetDto> findByUser(UserDto user, boolean onlyActivated) {
		return workingSetDao.findByUser(user, new Boolean(onlyActivated), WorkingSetDto.STATIC_TYPE);
	}

	/**
	 * The set's stored item ids are turned into projects for this user by ProjectManager and then
	 * ordered by name; lists of zero or one entry are returned as they are.
	 */
	public List<ProjectDto> findItemsByWorkingSet(UserDto user, Integer workingSetId) {
		List<ProjectDto> result = projectManager.findById(user, workingSetDao.getItemIds(workingSetId));
		if (result != null && result.size()>1) {
			Collections.sort(result, new NamedDto.NameComparator());
		}
		return result;
	}

    public List<ProjectDto> findItemsByWorkingSet(UserDto user, Collection<?> workingSets) {
        List<ProjectDto> result = projectManager.findById(user, workingSetDao.getItemIds(workingSets));
        if (result != null && result.size()>1) {
            Collections.sort(result, new NamedDto.NameComparator());
        }
        return result;
    }

	public List<ProjectDto> findActivatedItems(UserDto user) {
		List<ProjectDto> result = projectManager.findById(user, workingSetDao.getActivatedItemIds(user));
		if (result != null && result.size()>1) {
			Collections.sort(result, new NamedDto.NameComparator());
		}
		return result;
	}

	/** Get the user's projects sorted by name, only the member projects if that configuration is selected */
	public List<ProjectDto> getSelectedWorkingsetProjects(UserDto user) {
		// Immutable empty list returned when the user or its id is missing.
		List<ProjectDto> projects = Collections.emptyList();

		if (user != null && user.getId() != null) {
			boolean onlyMemberProjects = CONFIGURATION_MEMBER == getConfiguration(user);
			logger.debug("If only member projects are shown:" + onlyMemberProjects);

			// The Boolean passed is the negation of onlyMemberProjects: false under the member
			// configuration, true otherwise.
			projects = projectManager.findAll(user, Boolean.valueOf(!onlyMemberProjects));
			if (projects != null && projects.size() > 1) {
				Collections.sort(projects, new NamedDto.NameComparator());
			}
		}

		return projects;
	}

	public void setConfiguration(UserDto user, int configuration) {
        if (user == null) {
            return;
        }
        // When no member-type set exists, one is created for the user; otherwise only the first
        // one found is marked selected.
        if (configuration == CONFIGURATION_MEMBER) {
            List<WorkingSetDto> l = workingSetDao.findByUser(user, null, WorkingSetDto.MEMBER_TYPE);
            if (l == null || l.isEmpty()) {
                WorkingSetDto ws = new WorkingSetDto();
                ws.setType(WorkingSetDto.MEMBER_TYPE);
                ws.setUser(user);
                workingSetDao.create(ws);
            } else {
                WorkingSetDto ws = l.get(0);
                ws.setSelected(Boolean.TRUE);
                workingSetDao.update(ws);
            }
        } else {
            // Any other configuration deselects the first member-type set and does nothing if
            // there is none. With a single member-type set, getConfiguration then reports
            // CONFIGURATION_WORKINGSET.
            List<WorkingSetDto> l = workingSetDao.findAll(user, WorkingSetDto.MEMBER_TYPE);
            if (l == null || l.isEmpty()) {
                return;
            }
            WorkingSetDto ws = l.get(0);
            ws.setSelected(Boolean.FALSE);
            workingSetDao.update(ws);
        }
	}

	public int getConfiguration(UserDto user) {
        List<WorkingSetDto> l = workingSetDao.findByUser(user, true, WorkingSetDto.MEMBER_TYPE);
        if (l != null && !l.isEmpty()) {
            return CONFIGURATION_MEMBER;
        } else {
            return CONFIGURATION_WORKINGSET;
        }
	}

	public boolean hasCreatePermission(UserDto user) {
		return true;
	}

	/**
	 * Throws unless the set's owner id equals the caller's id; checkDeletePermissions applies the
	 * same rule.
	 */
	protected void checkUpdatePermission(UserDto user, WorkingSetDto dto) throws AccessRightsException {
		if (!dto.getUser().getId().equals(user.getId())) {
			throw new AccessRightsException();
		}
	}

	protected void checkDeletePermissions(UserDto user, WorkingSetDto dto) throws AccessRightsException {
		if (!dto.getUser().getId().equals(user.getId())) {
			throw new AccessRightsException();
		}
	}

    public void setSelected(UserDto user, Collection<?> workingSets) {
        if (user == null || user.getId() == null) {
            return;
        }

        // All of the user's sets are deactivated first, so the call replaces the selection. When
        // no ids are gathered none stays selected, and only sets the DAO finds for this user are
        // reactivated.
        workingSetDao.deactivateAll(user, null);

        final List<Integer> workingSetIds = PersistenceUtils.grabIds(new Collection[] {workingSets});
        if (workingSetIds != null && workingSetIds.size() > 0) {
            final List<WorkingSetDto> selectedList = workingSetDao.findById(user, workingSetIds);

            for (WorkingSetDto workingSet: selectedList) {
                workingSet.setSelected(Boolean.TRUE);
                workingSetDao.update(workingSet);
            }
        }
    }

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setWorkingSetDao(WorkingSetDao workingSetDao) {
		this.workingSetDao = workingSetDao;
	}

}
