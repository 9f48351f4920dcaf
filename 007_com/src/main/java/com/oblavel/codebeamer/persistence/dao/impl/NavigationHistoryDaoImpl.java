package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * The navigation history of users: the entities (projects, trackers, items, documents, ...) a
 * user visited, newest first. Visiting an entity again moves it to the top of the history.
 */
public class NavigationHistoryDaoImpl extends AbstractDao implements NavigationHistoryDao {
	private static final Logger logger = Logger.getLogger(NavigationHistoryDaoImpl.class);

	/** The number of entries a user's history is cut to, when not configured otherwise. */
	public static final int DEFAULT_HISTORY_SIZE = 50;

	private static final NavigationHistoryDaoImpl instance = new NavigationHistoryDaoImpl();

	private int historySize = DEFAULT_HISTORY_SIZE;

	public static NavigationHistoryDaoImpl getInstance() {
		return instance;
	}

	@Override
	public List<NavigationHistoryDto> findAll() {
		return findList("findNavigationHistory");
	}

	@Override
	public List<NavigationHistoryDto> findAll(UserDto user) {
		return findByUser(user);
	}

	@Override
	public List<NavigationHistoryDto> findByUser(UserDto user) {
		return findByUser(user, null, null);
	}

	/**
	 * @return the newest entries of the user's history (at most the history size), without the
	 * given entity (or without all entities of the type, if no id is given)
	 */
	@Override
	public List<NavigationHistoryDto> findByUser(UserDto user, Integer excludedTypeId, Integer excludedId) {
		List<NavigationHistoryDto> result = Collections.emptyList();
		if (user != null && user.getId() != null) {
			List<NavigationHistoryDto> found = findHistory(user, null, historySize + 1);
			result = new ArrayList<NavigationHistoryDto>(found.size());
			for (NavigationHistoryDto entry : found) {
				if (result.size() < historySize && !(excludedTypeId != null && excludedTypeId.equals(entry.getEntityTypeId())
						&& (excludedId == null || excludedId.equals(entry.getEntityId())))) {
					result.add(entry);
				}
			}
			EntityResolver.getInstance().resolveNavigationHistory(user, result);
		}
		return result;
	}

	/**
	 * The history tag shows the same list as {@link #findByUser(UserDto, Integer, Integer)}: the
	 * arguments are the entity (type and id) currently shown, which is left out.
	 */
	@Override
	public List<NavigationHistoryDto> findByUserForHistoryTag(UserDto user, Integer excludedTypeId, Integer excludedId) {
		return findByUser(user, excludedTypeId, excludedId);
	}

	@Override
	public NavigationHistoryDto findMostRecentByUser(UserDto user) {
		if (user != null && user.getId() != null) {
			List<NavigationHistoryDto> found = findHistory(user, null, 1);
			if (!found.isEmpty()) {
				EntityResolver.getInstance().resolveNavigationHistory(user, found);
				return found.get(0);
			}
		}
		return null;
	}

	/**
	 * @param projectId only the entries of this project, or all if null
	 * @param limit the maximum number of entries, or no limit if not positive
	 * @return the entries of the user's history, newest first
	 */
	protected List<NavigationHistoryDto> findHistory(UserDto user, Integer projectId, int limit) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("userId", user.getId());
		params.put("projectId", projectId);
		List<NavigationHistoryDto> found = findList("findNavigationHistoryByUser", params, 0, limit);
		for (NavigationHistoryDto entry : found) {
			entry.setUser(user);
		}
		return found;
	}

	/**
	 * Adds the entity to the top of the user's history; an entry of the same entity is replaced.
	 */
	@Override
	public void create(final NavigationHistoryDto newHistory) {
		if (newHistory == null || newHistory.getUser() == null || newHistory.getUser().getId() == null
				|| newHistory.getEntityTypeId() == null || newHistory.getEntityId() == null) {
			return;
		}
		if (newHistory.getDate() == null) {
			newHistory.setDate(new Date());
		}
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				delete("deleteNavigationHistoryEntry", newHistory);
				create("createNavigationHistory", newHistory);
				return null;
			}
		});
	}

	@Override
	public void deleteByUser(UserDto user) {
		if (user != null && user.getId() != null) {
			delete("deleteNavigationHistoryByUser", user.getId());
		}
	}

	/**
	 * Removes the entries of the entities from the history of all users.
	 *
	 * @param entityTypeIds the entity types
	 * @param entityIds the ids of the entities
	 */
	@Override
	public void delete(Collection<?> entityTypeIds, Collection<?> entityIds) {
		if (entityTypeIds != null && !entityTypeIds.isEmpty() && entityIds != null && !entityIds.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("entityTypeIds", entityTypeIds);
			params.put("entityIds", PersistenceUtils.grabIds(entityIds));
			execute("deleteNavigationHistoryByEntities", params);
		}
	}

	/**
	 * Removes the entries of the user's history beyond the history size.
	 */
	@Override
	public void truncateByUser(UserDto user) {
		if (user != null && user.getId() != null) {
			List<NavigationHistoryDto> found = findHistory(user, null, -1);
			if (found.size() > historySize) {
				if (logger.isDebugEnabled()) {
					logger.debug("Truncating the navigation history of " + user + " from " + found.size() + " to " + historySize + " entries");
				}
				batch(DELETE, "deleteNavigationHistoryEntry", found.subList(historySize, found.size()));
			}
		}
	}

	@Override
	public void setHistorySize(int history) {
		this.historySize = history;
	}

	@Override
	public int getHistorySize() {
		return historySize;
	}

	@Override
	public List<ProjectDto> findRecentlyVisitedProjects(UserDto user, int maxResultSize) {
		return findRecentlyVisitedProjects(user, null, maxResultSize);
	}

	/**
	 * @return the projects the user visited something in, most recent first, that the user may
	 * still see
	 */
	@Override
	public List<ProjectDto> findRecentlyVisitedProjects(UserDto user, Integer excludedProjectId, int maxResultSize) {
		List<ProjectDto> result = Collections.emptyList();
		if (user != null && user.getId() != null && maxResultSize > 0) {
			Set<Integer> projectIds = new LinkedHashSet<Integer>();
			for (NavigationHistoryDto entry : findHistory(user, null, -1)) {
				if (entry.getProjectId() != null && !entry.getProjectId().equals(excludedProjectId)) {
					projectIds.add(entry.getProjectId());
				}
			}
			if (!projectIds.isEmpty()) {
				// the user's readable projects, in any order
				Map<Integer, ProjectDto> projects = new HashMap<Integer, ProjectDto>(projectIds.size());
				for (ReferableDto project : EntityResolver.getInstance().resolve(user, EntityCache.PROJECT_TYPE, projectIds)) {
					if (project instanceof ProjectDto) {
						projects.put(((ProjectDto) project).getId(), (ProjectDto) project);
					}
				}
				result = new ArrayList<ProjectDto>(Math.min(maxResultSize, projects.size()));
				for (Iterator<Integer> it = projectIds.iterator(); it.hasNext() && result.size() < maxResultSize;) {
					ProjectDto project = projects.get(it.next());
					if (project != null) {
						result.add(project);
					}
				}
			}
		}
		return result;
	}

	@Override
	public Map<Integer, List<NavigationHistoryDto>> findRecentlyVisitedEntities(UserDto user, Integer currentProjectId, int maxProjectSize) {
		return findRecentlyVisitedEntities(user, currentProjectId, null, maxProjectSize, null);
	}

	@Override
	public Map<Integer, List<NavigationHistoryDto>> findRecentlyVisitedEntities(UserDto user, Integer currentProjectId, ProjectAwareDto excludedEntity, int maxProjectSize) {
		return findRecentlyVisitedEntities(user, currentProjectId, excludedEntity, maxProjectSize, null);
	}

	/**
	 * @param currentProjectId only the entities of this project, or of all projects if null
	 * @param excludedEntity an entity to leave out, may be null
	 * @param maxProjectSize the maximum number of entities per entity type
	 * @param objectSize the maximum number of history entries to look at, or no limit if null
	 * @return the recently visited entities per entity type, most recent first
	 */
	@Override
	public Map<Integer, List<NavigationHistoryDto>> findRecentlyVisitedEntities(UserDto user, Integer currentProjectId, ProjectAwareDto excludedEntity,
			int maxProjectSize, Integer objectSize) {
		Map<Integer, List<NavigationHistoryDto>> result = new LinkedHashMap<Integer, List<NavigationHistoryDto>>();
		if (user != null && user.getId() != null && maxProjectSize > 0) {
			Integer excludedType = null;
			Integer excludedId = null;
			if (excludedEntity instanceof IdentifiableDto && ((IdentifiableDto) excludedEntity).getId() != null) {
				excludedType = GroupTypeClassUtils.objectToGroupType(excludedEntity);
				excludedId = ((IdentifiableDto) excludedEntity).getId();
			}

			List<NavigationHistoryDto> entries = new ArrayList<NavigationHistoryDto>();
			for (NavigationHistoryDto entry : findHistory(user, currentProjectId, objectSize != null ? objectSize.intValue() : -1)) {
				if (excludedId != null && excludedId.equals(entry.getEntityId()) && excludedType != null
						&& (excludedType.equals(entry.getTypeId()) || excludedType.equals(entry.getEntityTypeId()))) {
					continue;
				}
				List<NavigationHistoryDto> ofType = result.get(entry.getEntityTypeId());
				if (ofType == null) {
					result.put(entry.getEntityTypeId(), ofType = new ArrayList<NavigationHistoryDto>());
				}
				if (ofType.size() < maxProjectSize) {
					ofType.add(entry);
					entries.add(entry);
				}
			}
			EntityResolver.getInstance().resolveNavigationHistory(user, entries);
		}
		return result;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
