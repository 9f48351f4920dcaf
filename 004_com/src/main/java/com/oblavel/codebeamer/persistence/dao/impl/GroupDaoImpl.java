/*
 * Reads and writes groups through named SQL map statements; each group is tied to an object by a
 * type ID and an object ID. Single-ID lookups wrap the ID in a one-item list, delegate to the
 * collection version and return the first row or null. Collection versions normalize their input
 * with grabIds and return an empty list without querying when nothing is left. For type 9, lookups
 * use findPseudoTaskGroup instead of the default statement. update and deleteByObjectId evict the
 * affected objects from the SessionCache, and creating a project group clears the project DAO's
 * cache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GroupDaoImpl extends AbstractDao implements GroupDao {

	private static final Logger logger = Logger.getLogger(GroupDaoImpl.class);

	/**
	 * Default query statement, shared by most lookups here.
	 */
	private static final String FIND_GROUP = "findGroup";

	/**
	 * The singleton instance.
	 */
	private static GroupDao instance = new GroupDaoImpl();

	/**
	 * Retrieves the singleton instance of this class.
	 *
	 * @return the singleton instance of this class.
	 */
	public static GroupDao getInstance() {
		return instance;
	}

	public List<GroupDto> findAll() {
		return super.findList(FIND_GROUP);
	}

	public List<GroupDto> findAll(UserDto user) {
		// Always throws; only the parameterless findAll is supported.
		throw new UnsupportedOperationException();
	}

	/**
	 * A blank name is replaced by a default for its type, for example "  " with type 4 becomes
	 * "Forum". A null type ID counts as -1, so a blank name with a null or unlisted type is logged
	 * and rejected with a RuntimeException. A non-blank name is accepted with any type.
	 */
	public void create(GroupDto group) {
		String name = StringUtils.trimToNull(group.getName());
		int typeId = group.getTypeId() == null ? -1 : group.getTypeId().intValue();

		if (name == null) {
			switch (typeId) {
			case 2 /* PROJECT */:
				name = "Project";
				break;
			case 3 /* TRACKER */:
				name = "Tracker";
				break;
			case 4 /* FORUM */:
				name = "Forum";
				break;
			case 5:
				name = "Object";
				break;
			case 9 /* TASK */:
				name = "Issue";
				break;
			default: {
				RuntimeException ex = new RuntimeException("Invalid type-id: " + group.getTypeId());
				getLogger().error(ex.getMessage(), ex);
				throw ex;
			}
			}
		}

		group.setName(name);

		// Project groups use the project ID as their object ID.
		if (typeId == 2 /* PROJECT */) {
			group.setObjectId(group.getProjectId());
		}

		super.create("createGroup", group);

		// Cleared after the insert so cached project data is reloaded with the new group.
		if (typeId == 2 /* PROJECT */) {
			ProjectDaoImpl.getInstance().clearCache();
		}
	}

	/**
	 * The cached object for the group's type and object ID is evicted only when at least one row
	 * changed.
	 */
	public void update(GroupDto group) {
		if (update("updateGroup", group) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(group.getTypeId(), group.getObjectId());
			}
		}
	}

	/**
	 * A null project ID is a no-op; otherwise groups are deleted through an IN clause on proj_id.
	 */
	public void deleteByProjectId(Integer projectId) {
		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("proj_id", PersistenceUtils.createSingleItemList(projectId)));
			super.delete("deleteGroup", params);
		}
	}

	public void delete(Integer id) {
		delete(PersistenceUtils.createSingleItemList(id));
	}

	/**
	 * Empty or null object IDs return early. The type ID is passed through as given, and every
	 * listed object ID is evicted only when some row was deleted.
	 */
	public void deleteByObjectId(Integer typeId, Collection<?> objectIds) {

		List<Integer> objIds = PersistenceUtils.grabIds(objectIds);
		if (objIds == null || objIds.isEmpty()) {
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("object_id", objIds));
		params.put("objectTypeId", typeId);
		if (delete("deleteGroup", params) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(typeId, objIds);
			}
		}
	}

	/**
	 * Deletes through an IN clause on id after grabIds normalization; empty input is a no-op.
	 */
	public void delete(Collection<?> ids) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids == null || ids.isEmpty()) {
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("groupIdInClause", DatabaseProviderFactory.getProvider().getInClause("id", ids));
		super.delete("deleteGroup", params);
	}

	public List<GroupDto> findById(Collection<?> ids) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("id", ids);
		return super.findList(FIND_GROUP, params);
	}

	public GroupDto findById(Integer id) {
		List<GroupDto> result = findById(PersistenceUtils.createSingleItemList(id));
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	public GroupDto findByTypeAndObjectId(Integer typeId, Integer objectId) {
		List<GroupDto> result = findByTypeAndObjectId(typeId, PersistenceUtils.createSingleItemList(objectId));
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	/**
	 * A null type ID returns an empty list.
	 */
	public List<GroupDto> findByTypeAndObjectId(Integer typeId, Collection<?> objectIds) {
		objectIds = PersistenceUtils.grabIds(objectIds);
		if (typeId == null || objectIds == null || objectIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("typeId", typeId);
		params.put("objectId", objectIds);

		return super.findList(typeId.intValue() == 9 ? "findPseudoTaskGroup" : FIND_GROUP, params);
	}

	/**
	 * The project filter is added only for a positive project ID; otherwise every group of the
	 * type is returned.
	 */
	@Override
	public List<GroupDto> findByTypeAndProjectId(Integer typeId, Integer projectId) {
		if (typeId == null) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("typeId", typeId);

		if (projectId != null && projectId > 0) {
			params.put("projectId", projectId);
		}

		return super.findList(typeId.intValue() == 9 ? "findPseudoTaskGroup" : FIND_GROUP, params);
	}

	/**
	 * The project ID is passed unchanged, even when null.
	 */
	public List<GroupDto> findAllByProjectId(Integer projectId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);
		return super.findList(FIND_GROUP, params);
	}

	public GroupDto findByProjectId(Integer projectId) {
		List<GroupDto> result = findByProjectId(PersistenceUtils.createSingleItemList(projectId));
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	/**
	 * Restricts the lookup to PROJECT_TYPE groups whose object IDs are the given project IDs.
	 */
	public List<GroupDto> findByProjectId(Collection<?> projectIds) {
		projectIds = PersistenceUtils.grabIds(projectIds);
		if (projectIds == null || projectIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("objectId", projectIds);
		params.put("typeId", PROJECT_TYPE);
		return super.findList(FIND_GROUP, params);
	}

	/**
	 * Defaults the type to PROJECT_TYPE.
	 */
	public GroupDto findByRoleId(Integer roleId) {
		return findByRoleId(roleId, PROJECT_TYPE);
	}

	public List<GroupDto> findByRoleId(Collection roleIds) {
		return findByRoleId(roleIds, PROJECT_TYPE);
	}

	public GroupDto findByRoleId(Integer roleId, Integer typeId) {
		List<GroupDto> groups = findByRoleId(PersistenceUtils.createSingleItemList(roleId), typeId);
		return groups.isEmpty() ? null : groups.get(0);
	}

	/**
	 * The type filter is optional; with a null type ID, groups of all types for the roles are
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public List<GroupDto> findByRoleId(Collection<?> roleIds, Integer typeId) {
		roleIds = PersistenceUtils.grabIds(roleIds);
		if (roleIds == null || roleIds.isEmpty()) {
			return Collections.EMPTY_LIST;
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("roleId", roleIds);
		if (typeId != null) {
			params.put("typeId", typeId);
		}
		return super.findList("findGroupByRole", params);
	}

	public GroupDto findProjectGroupById(Integer groupId) {
		List<GroupDto> result = findProjectGroupById(PersistenceUtils.createSingleItemList(groupId));
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	@SuppressWarnings("unchecked")
	public List<GroupDto> findProjectGroupById(Collection groupIds) {
		return findListByIds("findProjectGroupById", groupIds);
	}

	/**
	 * Null or empty input comes back unchanged; otherwise the list is replaced by the
	 * findObjectGroups query result.
	 */
	public List<GroupDto> findObjectGroups(List<GroupDto> groups) {
		if (groups != null && !groups.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("groups", groups);
			groups = findList("findObjectGroups", params);
		}
		return groups;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
