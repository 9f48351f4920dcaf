package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetItemDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Manager layer implementation
 */
public class WorkingSetManager extends AbstractEntityManagerImpl {

	private static final Logger logger = Logger.getLogger(WorkingSetManager.class);

	/**
	 * Only the member projects of the user are shown
	 */
	public static final int CONFIGURATION_MEMBER = 1;

	/**
	 * The working sets of the user are used
	 */
	public static final int CONFIGURATION_WORKINGSET = 2;

	/**
	 * Eagerly created single instance; the DAO and manager fields stay null until the setters
	 * below are called, so every DAO-backed method fails before wiring.
	 */
	private static WorkingSetManager instance = new WorkingSetManager();

	private WorkingSetDao workingSetDao;
	private WorkingSetItemDao workingSetItemDao;
	private ProjectDao projectDao;
	private TrackerDao trackerDao;
	private ProjectManager projectManager;

	// WorkingSetManager based on a singleton pattern:
	/**
	 * Empty constructor
	 */
	protected WorkingSetManager() {
		// NOP
	}

	/**
	 * Returns the WorkingSetManager instance.
	 * 
	 * @return The instance of the WorkingSetManager.
	 */
	public static WorkingSetManager getInstance() {
		return instance;
	}
	
	/**
	 * Method for creating working set.
	 * 
	 * @param user
	 * @param workingSet
	 * @throws AccessRightsException 
	 */
	public void create(UserDto user, WorkingSetDto workingSet) throws AccessRightsException {
		// A null item list makes the three-argument create store the working set without items.
		this.create(user, workingSet, null);
	}

	/**
	 * Method for creating working set with items.
	 * 
	 * @param user
	 * @param workingSet
	 * @param items
	 * @throws AccessRightsException 
	 */
	public void create(UserDto user, WorkingSetDto workingSet, List<? extends IdentifiableDto> items) throws AccessRightsException {
		// Validation runs before the permission check, so a null user or working set gives
		// IllegalArgumentException rather than AccessRightsException.
		validate(user, workingSet);

		// check permission
		if (!hasCreatePermission(user)) {
			throw new AccessRightsException();
		}

		// set user
		workingSet.setUser(user);

		// Null selects the item-less DAO create; an empty list still goes to the create that takes
		// items.
		if (items != null) {
			workingSetDao.create(workingSet, items);
		} else {
			workingSetDao.create(workingSet);
		}
	}
	
	/**
	 * Method for updating working set.
	 * 
	 * @param user
	 * @param workingSet
	 * @throws AccessRightsException 
	 */
	public void update(UserDto user, WorkingSetDto workingSet) throws AccessRightsException {
		this.update(user, workingSet, null);
	}

	/**
	 * Method for updating working set with items.
	 * 
	 * @param user
	 * @param workingSet
	 * @param items
	 * @throws AccessRightsException 
	 */
	public void update(UserDto user, WorkingSetDto workingSet, List<? extends IdentifiableDto> items) throws AccessRightsException {
		// Runs before checkUpdatePermission, which dereferences both the user and the working
		// set's owner.
		validate(user, workingSet);

		// check permission
		checkUpdatePermission(user, workingSet);

		// Unlike create, an empty list is treated like null here, so an update can never pass an
		// empty item list to the DAO.
		if (items != null && !items.isEmpty()) {
			workingSetDao.update(workingSet, items);
		} else {
			workingSetDao.update(workingSet);
		}
	}

	/**
	 * Method for deleting working set.
	 * 
	 * @param user
	 * @param workingSetId
	 * @throws AccessRightsException 
	 */
	public void delete(UserDto user, Integer workingSetId) throws AccessRightsException {
		// Looked up without the user; ownership is checked afterwards by checkDeletePermissions.
		// If nothing is found, validate throws IllegalArgumentException.
		WorkingSetDto workingSet = workingSetDao.findById(workingSetId);

		validate(user, workingSet);

		// check permission
		checkDeletePermissions(user, workingSet);

		workingSetDao.delete(workingSetId);
	}
	
	protected void validate(UserDto user, WorkingSetDto workingSet) throws IllegalArgumentException {
		// validate
		if (workingSet == null) {
			throw new IllegalArgumentException("WorkingSetDto must be passed");
		}
		if (user == null) {
			throw new IllegalArgumentException("Unknown user cannot access working sets");
		}
	}

	/**
	 * Find all working set by user.
	 * 
	 * @param user
	 * @return
	 */
	public List<WorkingSetDto> findAll(final UserDto user) {
		// Only static-type working sets are returned; the member-type set used for the
		// configuration is excluded.
		return workingSetDao.findAll(user, WorkingSetDto.STATIC_TYPE);
	}

	/**
	 * Find working set by working set id
	 * 
	 * @param user
	 * @param workingSetId
	 * @return
	 * @throws AccessRightsException 
	 */
	public WorkingSetDto findById(UserDto user, Integer workingSetId) throws AccessRightsException {
		// The DAO result is checked again here: a set owned by another user raises
		// AccessRightsException, while a missing set returns null.
		WorkingSetDto dto = workingSetDao.findById(user, workingSetId);

		if (dto != null && !(dto.getUser().getId().equals(user.getId()))) {
			throw new AccessRightsException();
		}

		return dto;
	}

	/**
	 * Find working set by name
	 * 
	 * @param user
	 * @param name
	 * @return
	 */
	public WorkingSetDto findByName(UserDto user, String name) {
		return workingSetDao.findByName(user, name, null);
	}

	/**
	 * Find a user's working set.
	 * 
	 * @param user
	 * @param onlyActivated
	 * @return
	 */
	public List<WorkingSetDto> findByUser(final UserDto user, boolean onlyActivated) {
		return workingSetDao.findByUser(user, new Boolean(onlyActivated), WorkingSetDto.STATIC_TYPE);
	}

	/**
	 * Find all activated items by working set type.
	 * 
	 * @param user
	 * @param typeId
	 * @return
	 */
	public List<IdentifiableDto> findActivatedItemsByType(final UserDto user, final Integer typeId) {
		// Each item is a project or tracker id tagged with its type. Items of any other type, or
		// with a null id or type, are skipped.
		final List<WorkingSetItemDto> wsItems = workingSetItemDao.findActivatedItems(user, typeId);
		final List<Integer> projects = new ArrayList<Integer>();
		final List<Integer> trackers = new ArrayList<Integer>();

		for (WorkingSetItemDto wsi : wsItems) {
			if (wsi != null && wsi.getItemId() != null && wsi.getItemType() != null) {
				// item type 2 is a project, 3 is a tracker
				switch (wsi.getItemType()) {
				case 2:
					projects.add(wsi.getItemId());
					break;
				case 3:
					trackers.add(wsi.getItemId());
					break;
				}
			}
		}

		// Projects come first, then trackers, in whatever order each DAO returns them.
		List<IdentifiableDto> items = new ArrayList<IdentifiableDto>(projects.size() + trackers.size());

		// The DAO lookups are skipped for empty id lists.
		if (!projects.isEmpty()) {
			items.addAll(projectDao.findById(projects));
		}

		if (!trackers.isEmpty()) {
			items.addAll(trackerDao.findById(trackers));
		}

		return items;
	}

	/**
	 * Find items by working set id.
	 * 
	 * @param user
	 * @param workingSetId
	 * @return
	 */
	public List<ProjectDto> findItemsByWorkingSet(final UserDto user, Integer workingSetId) {
		return findItemsByWorkingSet(user, PersistenceUtils.createSingleItemList(workingSetId));
	}

	/**
	 * Find items by working set ids.
	 * 
	 * @param user
	 * @param workingSetIds
	 * @return
	 */
	public List<ProjectDto> findItemsByWorkingSet(final UserDto user, Collection<?> workingSetIds) {
		// Only a null collection is short-circuited; an empty one is still passed to the DAO.
		if (workingSetIds == null) {
			return Collections.emptyList();
		}

		List<WorkingSetItemDto> wsItems = workingSetItemDao.findByWorkingSetId(workingSetIds);

		// transform result
		Set<Integer> ids = new HashSet<Integer>();
		for (WorkingSetItemDto wsItem : wsItems) {
			ids.add(wsItem.getItemId());
		}
		List<ProjectDto> result = projectManager.findById(user, ids);
		// Sorted by name with the default-locale Collator rather than plain String order, so
		// accents and case follow the locale's rules.
		Collections.sort(result, new Comparator<ProjectDto>() {
			@Override
			public int compare(ProjectDto prj1, ProjectDto prj2) {
				return Collator.getInstance().compare(prj1.getName(), prj2.getName());
			}
		});

		return result;
	}

	/**
	 * Change configuration of a user.
	 * 
	 * @param user
	 * @param configuration
	 */
	public void setConfiguration(final UserDto user, int configuration) {
		// A null user is ignored silently.
		if (user == null) {
			return;

		} else if (configuration == CONFIGURATION_MEMBER) {
			// All projects for member tab
			List<WorkingSetDto> l = workingSetDao.findByUser(user, null, WorkingSetDto.MEMBER_TYPE);
			// The first member-type set found is created or reselected; a newly created one is
			// left at the DTO's default selected value.
			if (l == null || l.isEmpty()) {
				// not existing yet, need to create
				WorkingSetDto ws = new WorkingSetDto();
				ws.setType(WorkingSetDto.MEMBER_TYPE);
				ws.setUser(user);
				workingSetDao.create(ws);
			} else {
				// it is already existing
				WorkingSetDto ws = l.get(0);
				ws.setSelected(Boolean.TRUE);
				workingSetDao.update(ws);
			}

		} else {
			// Working-set tab
			// update 'selected' flag of 'all projects' to false
			List<WorkingSetDto> l = workingSetDao.findAll(user, WorkingSetDto.MEMBER_TYPE);
			if (l != null && !l.isEmpty()) {
				WorkingSetDto ws = l.get(0);
				ws.setSelected(Boolean.FALSE);
				workingSetDao.update(ws);
			}
		}
	}

	/**
	 * Get configuration of the user.
	 * 
	 * @param user
	 * @return
	 */
	public int getConfiguration(final UserDto user) {
		// The user counts as in member mode only while a selected member-type set exists.
		final List<WorkingSetDto> l = workingSetDao.findByUser(user, Boolean.TRUE, WorkingSetDto.MEMBER_TYPE);
		if (l != null && !l.isEmpty()) {
			return CONFIGURATION_MEMBER;
		}
		return CONFIGURATION_WORKINGSET;
	}

	/**
	 * Check if user has permission to create working set or not.
	 * 
	 * @param user
	 * @return true if user has creation permission for WorkingSetDto otherwise false
	 */
	public boolean hasCreatePermission(final UserDto user) {
		return true;
	}

	/**
	 * Check if the user has proper rights to update the given WorkingSetDto or not.
	 * 
	 * @param user
	 * @param dto
	 * @throws AccessRightsException 
	 */
	protected void checkUpdatePermission(final UserDto user, final WorkingSetDto dto) throws AccessRightsException {
		// current impl.
		if (!(dto.getUser().getId().equals(user.getId()))) {
			throw new AccessRightsException();
		}
	}

	/**
	 * Check if the user has proper rights to delete the given WorkingSetDto or not.
	 * 
	 * @param user
	 * @param dto
	 * @throws AccessRightsException 
	 */
	protected void checkDeletePermissions(final UserDto user, final WorkingSetDto dto) throws AccessRightsException {
		// current impl.
		if (!(dto.getUser().getId().equals(user.getId()))) {
			throw new AccessRightsException();
		}
	}

	/**
	 * Change on which working set is selected for a user.
	 * 
	 * @param user
	 * @param workingSetIds
	 */
	public void setSelected(final UserDto user, List workingSetIds) {
		// Everything is deselected first, so a null or empty list leaves the user with no selected
		// sets.
		workingSetDao.deactivateAll(user, null);

		if (workingSetIds == null || workingSetIds.isEmpty()) {
			return;
		}
		
		// The list is converted to plain ids before lookup, and the lookup is scoped to this user.
		workingSetIds = PersistenceUtils.grabIds(workingSetIds);

		//safe to select the workingsets
		final List<WorkingSetDto> selectedList = workingSetDao.findById(user, workingSetIds);
		for (final WorkingSetDto ws : selectedList) {
			ws.setSelected(Boolean.TRUE);
			workingSetDao.update(ws);
		}
	}

	/**
	 * Returns the sorted projects shown for the user according to the user's configuration.
	 * 
	 * @param user
	 * @return empty list if the user is null
	 */
	public List<ProjectDto> getSelectedWorkingsetProjects(final UserDto user) {
		// getConfiguration is consulted only for a non-null user.
		final boolean onlyMemberProjects = user != null && CONFIGURATION_MEMBER == getConfiguration(user);
		
		logger.debug("If only member projects are shown:" + onlyMemberProjects);
		
		// The Boolean passed is the inverse of onlyMemberProjects. The shared empty list is
		// immutable, but sorting an empty list does not modify it.
		final List<ProjectDto> myProjects = user != null ? projectManager.findAll(user, new Boolean(!onlyMemberProjects)) : Collections.EMPTY_LIST;

		Collections.sort(myProjects);

		return myProjects;
	}

	public void setProjectDao(final ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setWorkingSetDao(WorkingSetDao workingSetDao) {
		this.workingSetDao = workingSetDao;
	}

	public void setWorkingSetItemDao(final WorkingSetItemDao workingSetItemDao) {
		this.workingSetItemDao = workingSetItemDao;
	}
}
