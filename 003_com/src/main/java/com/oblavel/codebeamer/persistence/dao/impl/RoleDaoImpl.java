/*
 * Creates, updates, deletes and looks up roles through named iBATIS statements, and stores
 * read-only copies of the roles that most finders return in the session's role cache. Creating
 * from a template role inserts the role and copies its permissions, and optionally its members, in
 * one transaction. Update and delete evict the session cache entry only when rows were affected.
 * Group-based lookups fall back to the account group when no group is given. Most group lookups go
 * through findByGroupAndRoleAndUserId, which normalizes the ids and decides whether linked roles
 * are included.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RoleDaoImpl extends AbstractReferableDaoImpl<RoleDto> implements RoleDao {

    private static final Logger logger = Logger.getLogger(RoleDaoImpl.class);

    public static final String FIND_ROLE = "findRole";

    private static RoleDao instance = new RoleDaoImpl();

    public static RoleDao getInstance() {
        return instance;
    }

    protected RoleDaoImpl() {
        super(RoleDto.class, "Acl.role-cache", ReadOnlyRoleDto.class);
    }

	/**
	 * Trims name, description and details in place on the passed role, so the caller's object is
	 * changed; null fields stay null and a null role is returned as is.
	 */
	private RoleDto trim(RoleDto role) {
		if (role != null) {
			role.setName(StringUtils.trim(role.getName()));
			role.setDescription(StringUtils.trim(role.getDescription()));
			role.setDetails(StringUtils.trim(role.getDetails()));
		}
		return role;
	}

    @Override
    public void create(RoleDto role) {
        create("createRole", trim(role));
    }

    @Override
    public void create(RoleDto role, Integer templateRoleId, boolean copyUsers) {
        SqlMapClient sqlMap = getSqlMapInstance();
        try {
            sqlMap.startTransaction();
            String sqlId = "createRole";
            getLogger().info(sqlId);
            sqlMap.insert(sqlId, trim(role));

            // The copy steps read role.getId() after the insert, so they rely on the insert having
            // set the new id on the role.
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("roleId", role.getId());
            params.put("templateRoleId", templateRoleId);

            /* Copy role permissions */
            sqlId = "copyRolePermissions";
            getLogger().debug(sqlId + " params: " + params);
            sqlMap.insert(sqlId, params);

            // With copyUsers false, only the template's permissions are copied and the new role
            // has no members.
            if (copyUsers) {
                /* Copy role member assignments */
                sqlId = "copyGroupRoleUsers";
                getLogger().debug(sqlId + " params: " + params);
                sqlMap.insert(sqlId, params);
            }
            // Any SQL error before this commit ends the transaction without a commit, so a role is
            // never left stored without its copied permissions.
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

    @Override
    public void update(RoleDto role) {
        // The cached copy of this role is evicted only when the update changed at least one row.
        if (update("updateRole", trim(role)) > 0) {
            SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.ROLE_TYPE, role.getId());
            }
        }
    }

    @Override
    public void delete(Integer roleId) {
        delete(PersistenceUtils.createSingleItemList(roleId));
    }

    @Override
    public void delete(Collection<?> roles) {
    	// The collection is reduced to ids first; a null or empty result skips the delete, and the
    	// cache is evicted only when rows were deleted.
    	final List<Integer> roleIds = PersistenceUtils.grabIds(roles);
    	if (roleIds != null && !roleIds.isEmpty()) {
    		if (delete("deleteRole", roleIds) > 0) {
    			SessionCache session = SessionCache.getInstance();
    			if (session != null) {
    				session.remove(EntityCache.ROLE_TYPE, roleIds);
    			}
    		}
    	}
    }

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

    @Override
    public RoleDto findByNameAndGroupId(String name, Integer groupId) {
        // A blank name returns null without a query, and a null groupId searches the account
        // group.
        if (StringUtils.isBlank(name)) {
            return null;
        }

        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("groupId", PersistenceUtils.createSingleItemList(groupId != null ? groupId : GroupDto.ACCOUNT_GROUP.getId()));
        params.put("name", name);
        return (RoleDto) findObject("findRoleByGroup", params);
    }

    @Override
    public RoleDto findByName(String name) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("name", name);
        // Not limited to a group, and the result is not cached.
        return (RoleDto) super.findObject(FIND_ROLE, params);
    }

    @Override
    public List<RoleDto> findByProjectId(Integer projectId) {
        return findByProjectId(PersistenceUtils.createSingleItemList(projectId));
    }

    @Override
    public List<RoleDto> findByProjectId(Collection<?> projectIds) {
        List<RoleDto> found = findListByIds("findRoleByProject", projectIds);
        return cacheRoles(found);
    }

    @Override
	public List<RoleDto> findByProjectIdAndNames(Integer projectId, Collection<?> names) {
		List<RoleDto> result = Collections.emptyList();
		// Continues only with a project id and with names either null, meaning no name filter, or
		// non-empty after grabNames replaces them; an empty names collection returns an empty
		// list.
		if (projectId != null && (names == null || !(names = PersistenceUtils.grabNames(names)).isEmpty())) {
			result = findListByIds("findRoleByProject", PersistenceUtils.createSingleItemList(projectId));
			result = cacheRoles(result);

			// Example: names [Developer] keeps only roles whose name equals Developer exactly; the
			// others are dropped from the cached result.
			if (result != null && !result.isEmpty() && names != null) {
				final List<RoleDto> filtered = new ArrayList<RoleDto>(Math.min(result.size(), names.size()));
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

	@Override
    public List<RoleDto> findByGroupId(Integer groupId) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("groupId", PersistenceUtils.createSingleItemList(groupId != null ? groupId : GroupDto.ACCOUNT_GROUP.getId()));
        return cacheRoles(findList("findRoleByGroup", params));
    }

    @Override
    public List<RoleDto> findByProjectAndUserId(Integer projId, Integer userId) {
        return findByProjectAndUserId(projId, userId, true);
    }

    @Override
    public List<RoleDto> findByProjectAndUserId(Integer projId, Integer userId, boolean includeLinkedRoles) {
        List<RoleDto> roles = null;
        // A null project id returns an empty list without a query; a null user id sends no user
        // filter and no linked-roles flag.
        if (projId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("projId", projId);
            if (userId != null) {
                params.put("userId", PersistenceUtils.createSingleItemList(userId));
                params.put("includeLinkedRoles", includeLinkedRoles);
            }
            roles = findList("findRoleByGroup", params);
        }
        return roles != null ? cacheRoles(roles) : Collections.EMPTY_LIST;
    }

    @Override
    public List<RoleDto> findByGroupAndUserId(Integer groupId, Integer userId) {
        return findByGroupAndUserId(groupId, userId, true);
    }

    @Override
    public List<RoleDto> findByGroupAndUserId(Collection<?> groupIds, Integer userId) {
        return findByGroupAndRoleAndUserId(groupIds, null, userId, true);
    }

    @Override
    public List<RoleDto> findByGroupAndUserId(Integer groupId, Integer userId, boolean includeLinkedRoles) {
		return findByGroupAndRoleAndUserId(PersistenceUtils.createSingleItemList(groupId), null, userId, includeLinkedRoles);
    }

    @Override
	public List<RoleDto> findByGroupAndRoleAndUserId(Collection<?> groupIds, Collection<?> roleIds, Integer userId) {
        return findByGroupAndRoleAndUserId(groupIds, roleIds, userId, true);
    }

    @Override
	public List<RoleDto> findByGroupAndRoleAndUserId(Collection<?> groupIds, Collection<?> roleIds, Integer userId, boolean includeLinkedRoles) {
        // The ids are normalized first; no groups gives an empty list, null roleIds means no role
        // filter, but an empty role collection also gives an empty list.
        groupIds = PersistenceUtils.grabIds(groupIds);
        roleIds = PersistenceUtils.grabIds(roleIds);

		if (groupIds == null || groupIds.isEmpty() || (roleIds != null && roleIds.isEmpty())) {
			return Collections.emptyList();
		}

        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("groupId", groupIds);
		if (roleIds != null) {
			params.put("roleId", roleIds);
		}

        // Linked roles only apply to a specific user, so they are turned off when userId is null.
        if (userId != null) {
            params.put("userId", PersistenceUtils.createSingleItemList(userId));
        } else {
            includeLinkedRoles = false;
        }

        // Example: groups [account group] with user 5 and includeLinkedRoles true still sends
        // false, because the account group alone never includes linked roles.
        if (groupIds.size() == 1 && groupIds.contains(GroupDto.ACCOUNT_GROUP.getId())) {
            includeLinkedRoles = false;
        }
        params.put("includeLinkedRoles", includeLinkedRoles);
        List<RoleDto> roles = findList("findRoleByGroup", params);
        return cacheRoles(roles);
    }

    @Override
    public RoleDto createCacheEntry(EntityCache cache, RoleDto role) {
        return new ReadOnlyRoleDto(role);
    }

    /**
     * Each role with an id is stored as a new read-only copy, replacing any earlier entry for that
     * id; the caller gets back the same list, not the copies, and nothing is cached without a
     * session.
     */
    protected List<RoleDto> cacheRoles(List<RoleDto> roles) {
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

    @Override
    protected Logger getLogger() {
        return logger;
    }
}
