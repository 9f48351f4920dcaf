/*
 * Role persistence over iBATIS statements, backed by two caches: the base class, registered with
 * type id 13, a cache name and a read-only class, and the session role cache filled by cacheRoles.
 * Create and update trim the role's text fields in place before writing. Update and delete evict
 * from the session cache only when rows were affected. Most finders go through the
 * "findRoleByGroup" or "findRoleByProject" statements with different parameter maps. Their results
 * pass through cacheRoles, which stores read-only copies and returns the same list.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * iBatis implementation of the Role DAO.
 */
public class RoleDaoImpl extends AbstractReferableDaoImpl<RoleDto> implements RoleDao {
	private static final Logger logger = Logger.getLogger(RoleDaoImpl.class);

	/**
	 * Statement id.
	 */
	public static final String FIND_ROLE = "findRole";
	
	private static RoleDao instance = new RoleDaoImpl();

    public static RoleDao getInstance() {
		return instance;
	}

	protected RoleDaoImpl() {
		// Passes the type id 13, the DTO class, the cache name and the read-only wrapper class to
		// the base class.
		super(Integer.valueOf(13), RoleDto.class, "Acl.role-cache", ReadOnlyRoleDto.class);
	}
	
	/**
	 * Trims the caller's object in place and returns that same instance. Null fields stay null,
	 * because StringUtils.trim is null-safe.
	 */
	private RoleDto trim(RoleDto role) {
	    if (role != null) {
	        role.setName(StringUtils.trim(role.getName()));
	        role.setDescription(StringUtils.trim(role.getDescription()));
	        role.setDetails(StringUtils.trim(role.getDetails()));
	    }
        return role;
    }

	/**
	 * {@inheritDoc}
	 */
	public void create(RoleDto role) {
		create("createRole", trim(role));
	}

	/**
	 * {@inheritDoc}
	 */
	public void create(final RoleDto role, final Integer templateRoleId, final boolean copyUsers) {
		// A role with a null name is ignored silently. If templateRoleId finds no role, this falls
		// back to a plain create with no permissions or users copied.
		if (role != null && role.getName() != null) {
			final RoleDto template = findById(templateRoleId);
			if (template != null) {
				// The new role points at the template's own template when it has one, otherwise at
				// the template's name. Example: copying "Developer", which has an empty template,
				// gives "Developer"; copying that copy again still gives "Developer".
				role.setTemplate(StringUtils.defaultIfEmpty(template.getTemplate(), template.getName()));
				doInTransaction(new TransactionCallback<RoleDto>() {
					@Override
					public RoleDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
						// The insert runs before the copies because the parameters read
						// role.getId() after it.
						sqlMap.insert("createRole", trim(role));
						final Map<String, Object> params = new HashMap<String, Object>(4);
						params.put("roleId", role.getId());
						params.put("templateRoleId", template.getId());
						// Permissions are always copied from the template. Group role users are
						// copied only when copyUsers is true, in the same transaction callback.
						sqlMap.insert("copyRolePermissions", params);
						if (copyUsers) {
							sqlMap.insert("copyGroupRoleUsers", params);
						}
						return role;
					}
				});
			} else {
				create(role);
			}
		}
	}
	
	/**
	 * Updates the given role and removes it from the session cache.
	 */
	public void update(RoleDto role) {
		// The session cache may be null outside a session, and it is touched only when the update
		// changed at least one row.
		if (update("updateRole", trim(role)) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.ROLE_TYPE, role.getId());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(Integer roleId) {
		delete(PersistenceUtils.createSingleItemList(roleId));
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(Collection<?> roles) {
		// Ids are taken from the given collection by PersistenceUtils.grabIds. A null or empty
		// result skips the statement and the cache eviction.
		List<Integer> roleIds = PersistenceUtils.grabIds(roles);
		if (roleIds != null && !roleIds.isEmpty() && delete("deleteRole", roleIds) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.ROLE_TYPE, roleIds);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RoleDto> findAll() {
		List<RoleDto> found = findList(FIND_ROLE);
		return cacheRoles(found);
	}

	@Override
	protected List<RoleDto> findListByIds(UserDto user, Collection<Integer> roleIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("id", new ArrayList<Integer>(roleIds));
		return findList(FIND_ROLE, params);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public RoleDto findByNameAndGroupId(String name, Integer groupId) {
		// A blank name returns null without a query. A null groupId falls back to the account
		// group's id, wrapped in a single-item list.
		if (StringUtils.isBlank(name)) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("groupId", PersistenceUtils.createSingleItemList((groupId != null ? groupId : GroupDto.ACCOUNT_GROUP.getId())));
		params.put("name", name);
		return findObject("findRoleByGroup", params);
	}

	/**
	 * {@inheritDoc}
	 */
	public RoleDto findByName(String name) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("name", name);
		return super.findObject(FIND_ROLE, params);
	}

    /**
	 * @see com.oblavel.codebeamer.persistence.dao.RoleDao#findByProjectId(java.lang.Integer)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RoleDto> findByProjectId(Integer projectId) {
		return findByProjectId(PersistenceUtils.createSingleItemList(projectId));
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.dao.RoleDao#findByProjectId(java.util.Collection)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<RoleDto> findByProjectId(Collection<?> projectIds) {
		List<RoleDto> found = findListByIds("findRoleByProject", projectIds);
		return cacheRoles(found);
	}
    
	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByProjectIdAndNames(Integer projectId, Collection<?> names) {
		List<RoleDto> result = Collections.emptyList();
		// Needs a project id, and names must be either null, meaning no filtering, or non-empty
		// after grabNames reassigns them. A non-null empty names collection yields an empty list
		// without a query.
		if (projectId != null && (names == null || !(names = PersistenceUtils.grabNames(names)).isEmpty())) {
			result = findListByIds("findRoleByProject", PersistenceUtils.createSingleItemList(projectId));
			result = cacheRoles(result);
			// All of the project's roles are cached before filtering, not only the matching ones.
			// Example: names ["Developer"] with project roles Developer and Tester returns only
			// Developer, but caches both.
			if (result != null && !result.isEmpty() && names != null) {
				List<RoleDto> filtered = new ArrayList<RoleDto>(Math.min(result.size(), names.size()));
				for (RoleDto role : result) {
					if (names.contains(role.getName())) {
						filtered.add(role);
					}
				}
				result = filtered;
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByGroupId(Integer groupId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("groupId", PersistenceUtils.createSingleItemList(groupId != null ? groupId : GroupDto.ACCOUNT_GROUP.getId()));
		return cacheRoles(findList("findRoleByGroup", params));
	}
	
	/**
	 * Finds roles assigned to a user in the given project.
	 */
	@SuppressWarnings("unchecked")
	public List<RoleDto> findByProjectAndUserId(Integer projId, Integer userId) {
		return findByProjectAndUserId(projId, userId, true);
	}
	
	/**
	 * Finds roles assigned to a user in the given project.
	 */
	@SuppressWarnings("unchecked")
	public List<RoleDto> findByProjectAndUserId(Integer projId, Integer userId, boolean includeLinkedRoles) {
		// A null projId returns an empty list without a query. Without a userId, neither userId
		// nor includeLinkedRoles is sent, so the flag has no effect.
		List<RoleDto> roles = null;
		if (projId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("projId", projId);
			if (userId != null) {
				params.put("userId", PersistenceUtils.createSingleItemList(userId));
				params.put("includeLinkedRoles", includeLinkedRoles);
			}
			roles = findList("findRoleByGroup", params);
		}
		return (roles != null ? cacheRoles(roles) : Collections.<RoleDto>emptyList());
	}

	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByGroupAndUserId(Integer groupId, Integer userId) {
		return findByGroupAndUserId(groupId, userId, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByGroupAndUserId(Collection<?> groupIds, Integer userId) {
		return findByGroupAndRoleAndUserId(groupIds, null, userId, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByGroupAndUserId(Integer groupId, Integer userId, boolean includeLinkedRoles) {
		return findByGroupAndRoleAndUserId(PersistenceUtils.createSingleItemList(groupId), null, userId, includeLinkedRoles);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByGroupAndRoleAndUserId(Collection<?> groupIds, Collection<?> roleIds, Integer userId) {
		return findByGroupAndRoleAndUserId(groupIds, roleIds, userId, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<RoleDto> findByGroupAndRoleAndUserId(Collection<?> groupIds, Collection<?> roleIds, Integer userId, boolean includeLinkedRoles) {
		// A null roleIds means no role filter, while a non-null empty one matches nothing and
		// returns an empty list. Null or empty groupIds also return an empty list.
		groupIds = PersistenceUtils.grabIds(groupIds);
		roleIds = PersistenceUtils.grabIds(roleIds);
		if (groupIds != null && !groupIds.isEmpty() && (roleIds == null || !roleIds.isEmpty())) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("groupId", groupIds);
			if (roleIds != null) {
				params.put("roleId", roleIds);
			}
			if (userId != null) {
				params.put("userId", PersistenceUtils.createSingleItemList(userId));			
			} else {
				// don't include linked roles if userId is not provided
				includeLinkedRoles = false;
			}
			// Example: groupIds [account group id], userId 5 and includeLinkedRoles true is sent
			// with includeLinkedRoles false.
			if (groupIds.size() == 1 && groupIds.contains(GroupDto.ACCOUNT_GROUP.getId())) {
				// don't include linked roles if the only group is the ACCOUNT group
				includeLinkedRoles = false;
			}
			params.put("includeLinkedRoles", includeLinkedRoles);
			List<RoleDto> roles = findList("findRoleByGroup", params);
			return cacheRoles(roles);
		}
		return Collections.emptyList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RoleDto createCacheEntry(EntityCache cache, RoleDto role) {
		// Cache entries are read-only wrappers of the role.
		return new ReadOnlyRoleDto(role);
	}

	/**
	 * Stores the given <code>roles</code> in role-cache.
	 * @param roles may be null.
	 * @return roles as it is (assumes it is easier for the caller to cache and return with the result
	 * at the same time)
	 */
	protected List<RoleDto> cacheRoles(final List<RoleDto> roles) {
		// Skips null roles and roles without an id. An existing entry with the same id is
		// overwritten. The list is returned unchanged, so callers can cache and return in one
		// expression.
		SessionCache session = SessionCache.getInstance();
		if (session != null && roles != null && !roles.isEmpty()) {
			Map<Integer, NamedDto> roleCache = session.getRoleCache();
			for (RoleDto role : roles) {
				if (role != null && role.getId() != null) {
					roleCache.put(role.getId(), new ReadOnlyRoleDto(role));
				}
			}
		}
		return roles;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
}
