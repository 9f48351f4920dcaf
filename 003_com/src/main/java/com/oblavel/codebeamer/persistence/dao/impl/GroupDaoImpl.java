/*
 * Reads and writes group records through named SQL statements of the base DAO, using one eagerly
 * created instance. A group carries a type id and an object id. Create fills a default name from
 * the type, and for type 2 it copies the project id into the object id and clears the project DAO
 * cache. Several collection methods reduce their input with grabIds and return early when nothing
 * remains. Single-id finders wrap the id in a one-element list, call the collection form and
 * return the first element or null. Update and deleteByObjectId also evict session cache entries
 * when rows changed.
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

/**
 * JDBC based GroupDao.
 */
public class GroupDaoImpl extends AbstractDao implements GroupDao {

	/** Logger instance. */
	private static final Logger logger = Logger.getLogger(GroupDaoImpl.class);

	/**
	 * Select shared by many finders; type 9 lookups switch to findPseudoTaskGroup instead.
	 */
	private static final String FIND_GROUP = "findGroup";

	private static GroupDao instance = new GroupDaoImpl();

	public static GroupDao getInstance() {
		return instance;
	}

	public GroupDaoImpl() {
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findAll() {
		List<GroupDto> items = super.findList(FIND_GROUP);
		return items;
	}

	/**
	 * The per-user variant is not supported and throws on every call.
	 */
	public List<GroupDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	public void create(GroupDto group) {
		String name = StringUtils.trimToNull(group.getName());
		// A missing type id maps to -1, which has no default name, so a blank name with no type
		// throws below.
		int typeId = (group.getTypeId() == null) ? -1 : group.getTypeId().intValue();

		// A blank name gets a default from the type: typeId 4 with name "  " becomes "Forum".
		// Other types with a blank name throw before anything is written. A non-blank name is
		// kept, trimmed, for any type.
		if (name == null) {
			switch (typeId) {
				case 2 :
					name = "Project";
					break;
				case 3 :
					name = "Tracker";
					break;
				case 4 :
					name = "Forum";
					break;
				case 5 :
				    name = "Object";
					break;
				default:
					String msg = "Invalid type-id: " + group.getTypeId();
					RuntimeException ex = new RuntimeException(msg);
					getLogger().error(ex.getMessage(), ex);
					throw ex;
			}
		}

		group.setName(name);
		
		if (typeId == 2) {
			// also set objectId to projectId
			group.setObjectId(group.getProjectId());
		}

		super.create("createGroup", group);

		// Runs only after the insert succeeded.
		if (typeId == 2) {
			// since we created a new project group we have to clear ProjectDto cache
			ProjectDaoImpl.getInstance().clearCache();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void update(GroupDto group) {
		if (update("updateGroup", group) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				// Eviction is keyed by the group's type id and object id, not by the group's own
				// id.
				session.remove(group.getTypeId(), group.getObjectId());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteByProjectId(Integer projectId) {
		if (projectId != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			// Deletes by proj_id; a null project id does nothing.
			params.put( "projectIdInClause",
						DatabaseProviderFactory.getProvider().getInClause("proj_id", PersistenceUtils.createSingleItemList(projectId)));

			super.delete("deleteGroup", params);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(Integer id) {
		delete(PersistenceUtils.createSingleItemList(id));
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteByObjectId(Integer typeId, Collection<?> objectIds) {		
		List<Integer> objIds = PersistenceUtils.grabIds(objectIds);
		if (objIds == null || objIds.isEmpty()) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put( "objectIdInClause",
					DatabaseProviderFactory.getProvider().getInClause("object_id", objIds) );
		params.put("objectTypeId", typeId);

		// The object id IN clause and the object type together restrict the delete. The whole id
		// list is evicted under the type only when at least one row was deleted.
		if (delete("deleteGroup", params) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(typeId, objIds);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(Collection<?> ids) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids == null || ids.isEmpty()) {
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put( "groupIdInClause",
				    DatabaseProviderFactory.getProvider().getInClause("id", ids));

		// Shares deleteGroup with the other deletes; each call sets only its own IN clause key,
		// and this one does not evict from the session cache.
		super.delete("deleteGroup", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findById(Collection<?> ids) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		// The id list goes in under "id" as a list, not as a prebuilt IN clause string.
		params.put("id", ids);
		return super.findList(FIND_GROUP, params);
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupDto findById(Integer id) {
		List<GroupDto> result = findById(PersistenceUtils.createSingleItemList(id));
		if (result.isEmpty()) {
			return null;
		}

		return result.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupDto findByTypeAndObjectId(Integer typeId, Integer objectId) {
		List<GroupDto> result = findByTypeAndObjectId(typeId, PersistenceUtils.createSingleItemList(objectId));
		if (result.isEmpty()) {
			return null;
		}

		return result.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findByTypeAndObjectId(Integer typeId, Collection<?> objectIds) {
		objectIds = PersistenceUtils.grabIds(objectIds);
		// A null type id returns an empty list without a query.
		if (typeId == null || objectIds == null || objectIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("typeId", typeId);
		params.put("objectId", objectIds);

		// use the correct select for pseudo task groups
		return super.findList(typeId.intValue() == 9 ? "findPseudoTaskGroup" : FIND_GROUP, params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findByTypeAndProjectId(Integer typeId, Integer projectId) {
		if (typeId == null) {
			// typeId is mandatory!
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("typeId", typeId);
		// A null, zero or negative project id leaves out the project filter.
		if (projectId != null && projectId.intValue() > 0) {
			params.put("projectId", projectId);
		}

		// use the correct select for pseudo task groups
		return super.findList((typeId.intValue() == 9 ? "findPseudoTaskGroup" : FIND_GROUP), params);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findAllByProjectId(Integer projectId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);

		return super.findList(FIND_GROUP, params);
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupDto findByProjectId(Integer projectId) {
		List<GroupDto> result = findByProjectId(PersistenceUtils.createSingleItemList(projectId));
		if (result.isEmpty()) {
			return null;
		}

		return result.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findByProjectId(Collection<?> projectIds) {
		projectIds = PersistenceUtils.grabIds(projectIds);
		if (projectIds == null || projectIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("objectId", projectIds);
		// Project ids are matched against the object id, which create copies from projectId for
		// type 2 groups.
		params.put("typeId",PROJECT_TYPE);

		return super.findList(FIND_GROUP, params);
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupDto findByRoleId(Integer roleId) {
		// Defaults the type to PROJECT_TYPE; the two-argument collection form accepts a null type,
		// which skips the type filter.
		return findByRoleId(roleId, PROJECT_TYPE);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findByRoleId(Collection roleIds) {
		return findByRoleId(roleIds, PROJECT_TYPE);
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupDto findByRoleId(Integer roleId, Integer typeId) {
		List<GroupDto> groups = findByRoleId(PersistenceUtils.createSingleItemList(roleId), typeId);
		return groups.isEmpty() ? null : groups.get(0);
	}

	public List<GroupDto> findByRoleId(Collection<?> roleIds, Integer typeId) {
		roleIds = PersistenceUtils.grabIds(roleIds);
		if (roleIds == null || roleIds.isEmpty()) {
			return Collections.<GroupDto> emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("roleId", roleIds);
		if (typeId != null) {
			params.put("typeId", typeId);
		}

		return super.findList("findGroupByRole", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public GroupDto findProjectGroupById(Integer groupId) {
		List<GroupDto> result = findProjectGroupById(PersistenceUtils.createSingleItemList(groupId));
		if (result.isEmpty()) {
			return null;
		}

		return result.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findProjectGroupById(Collection groupIds) {
		// Goes straight to the base findListByIds, without the grabIds step used elsewhere.
		return findListByIds("findProjectGroupById", groupIds);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GroupDto> findObjectGroups(List<GroupDto> groups) {
		// Null or empty input is returned unchanged with no query. Otherwise the query result
		// replaces the input list.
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
