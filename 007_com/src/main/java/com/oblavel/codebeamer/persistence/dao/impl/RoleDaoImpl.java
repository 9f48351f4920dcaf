/*
 * Persists roles and serves role lookups through the inherited MyBatis cache. On a cache miss,
 * getCached loads every role with the findRole query. It stores each role under its id, plus two
 * extra entries under negative keys: the set of all role ids and a map from lowercase name to id.
 * findAll and findByName read those extra entries and resolve roles through findById; without a
 * cache they query directly. Writes trim names and descriptions, and update and delete evict the
 * role from the SessionCache bound to the current thread. getOldToNewRoleIdMap loads its mapping
 * once and shares it.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.TransactionStatus;

public class RoleDaoImpl extends AbstractReferableDaoImpl<RoleDto> implements RoleDao {
	
	private static final Logger logger = Logger.getLogger(RoleDaoImpl.class);
	
	/**
	 * This statement serves three uses: with no parameters it returns every role, with "id" it
	 * filters by an id list, and with "name" it filters by name.
	 */
	public static final String FIND_ROLE = "findRole";

	private static final Integer ALL_ROLE_IDS_SET = Integer.valueOf(-1);	// use negative number, as positive numbers are reserved for real role ids
	
	private static final Integer ROLE_ID_PER_NAME = Integer.valueOf(-2);	// use negative number, as positive numbers are reserved for real role ids
	
	private static final RoleDaoImpl instance = new RoleDaoImpl();

	/**
	 * Marked volatile so that the double-checked locking in getOldToNewRoleIdMap hands other
	 * threads a completely built map; null means not loaded yet.
	 */
	private volatile Map<Integer, Integer> oldToNewRoleIdMap = null;
	
	public static RoleDaoImpl getInstance() {
		return instance;
	}

	protected RoleDaoImpl() {
		super(EntityCache.ROLE_TYPE, RoleDto.class, ReadOnlyRoleDto.class);
	}

	/**
	 * Mutates the given object and returns it, and null passes through. For example, a name of "
	 * Dev " becomes "Dev", and a blank description becomes null.
	 */
	private RoleDto trim(RoleDto role) {
		if (role != null) {
			role.setName(StringUtils.trim(role.getName()));
			role.setDescription(StringUtils.trimToNull(role.getDescription()));
		}

		return role;
	}

	public void create(RoleDto role) {
		create("createRole", trim(role));
	}

	public void create(final RoleDto role, final Integer templateRoleId, final boolean copyUsers) {
		// The role insert and the copying of permissions and users run in one transaction.
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// The copy statements below read role.getId() after this insert and use it as
				// roleId, so they depend on the id being set on the object.
				create("createRole", trim(role));

				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("roleId", role.getId());
				params.put("templateRoleId", templateRoleId);
				// Permissions are always copied from the template role; group users are copied
				// only when copyUsers is true.
				create("copyRolePermissions", params);
				if (copyUsers) {
					create("copyGroupRoleUsers", params);
				}
				return null;
			}
		});
	}

	public void update(RoleDto role) {
		// Eviction happens only when a row was updated and a SessionCache is bound to this thread.
		if (update("updateRole", trim(role)) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.ROLE_TYPE, role.getId());
			}
		}
	}

	public List<RoleDto> findByProjectId(Integer projectId) {
		// The role ids are the keys of the project's role map.
		return findById(ProjectDaoImpl.getInstance().getProjectRoles(projectId).keySet());
	}

	public void delete(Integer roleId) {
		delete(PersistenceUtils.createSingleItemList(roleId));
	}

	public void delete(Collection<?> roles) {
		List<Integer> roleIds = PersistenceUtils.grabIds(roles);

		// A null or empty id list skips the delete, and the eviction as well.
		if (roleIds != null && !roleIds.isEmpty() && delete("deleteRole", roleIds) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.ROLE_TYPE, roleIds);
			}
		}
	}

	/**
	 * Returns null when there is no cache. A miss on any key reloads all roles and then reads the
	 * requested key again, so an id with no role still returns null, and every later miss repeats
	 * the full load.
	 */
	protected <T> T getCached(Integer entryId) {
		T result = null;
		Cache cache = getCache();
		if (cache != null) {
			CacheKey key = getCacheKey((UserDto) null, entryId);
			result = (T) cache.getObject(key);
			if (result == null) {
				Set<Integer> allRoleIds = Collections.emptySet();
				Map<String, Integer> roleIdsPerName = Collections.emptyMap();
				List<RoleDto> roles = findList(FIND_ROLE);

				if (roles != null && roles.size() > 0) {
					allRoleIds = new HashSet<Integer>(roles.size());
					roleIdsPerName = new HashMap<String, Integer>(roles.size());
					for (RoleDto role : roles) {
						allRoleIds.add(role.getId());
						// Names are stored in lowercase so that name lookups ignore case; if two
						// names match after lowercasing, the later role's id wins.
						roleIdsPerName.put(role.getName().toLowerCase(), role.getId());
						cache.putObject(getCacheKey((UserDto) null, role.getId()), createIbatisCacheEntry(role));
					}
				}

				// Both extra entries are written even when there are no roles, as empty
				// unmodifiable collections, so the next read of them is a hit.
				cache.putObject(getCacheKey((UserDto) null, ALL_ROLE_IDS_SET), Collections.unmodifiableSet(allRoleIds));
				cache.putObject(getCacheKey((UserDto) null, ROLE_ID_PER_NAME), Collections.unmodifiableMap(roleIdsPerName));
				
				result = (T) cache.getObject(key);
			}
		}
		return result;
	}
	
	@Override
	protected List<RoleDto> findListByIds(UserDto user, Collection<Integer> roleIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("id", new ArrayList<Integer>(roleIds));
		return findList(FIND_ROLE, params);
	}

	@Override
	public List<RoleDto> findAll() {
		// With a cache, the ids come from the cached set and each role is resolved through
		// findById; without one, all roles are queried directly.
		Set<Integer> allRoleIds = (Set<Integer>) getCached(ALL_ROLE_IDS_SET);
		if (allRoleIds != null) {
			return findById(allRoleIds);
		}

		return findList(FIND_ROLE);
	}

	@Override
	public RoleDto findByName(String name) {
		RoleDto result = null;

		// A null or empty name returns null.
		if (name != null && name.length() > 0) {
			Map<String, Integer> roleIdsPerName = (Map<String, Integer>) getCached(ROLE_ID_PER_NAME);
			if (roleIdsPerName != null) {
				return findById(roleIdsPerName.get(name.toLowerCase()));
			}
			
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("name", name);
			result = (RoleDto) findObject(FIND_ROLE, params);
		}

		return result;
	}

	@Override
	public RoleDto getRole(String name, String description) {
		RoleDto role = null;

		// Trims the name in place. A blank name returns null, an existing role with that name is
		// returned as found, and otherwise a new role is created.
		if ((name = StringUtils.trimToNull(name)) != null && (role = findByName(name)) == null) {
			role = new RoleDto();
			role.setName(name);
			role.setDescription(StringUtils.trimToNull(description));
			try {
				create(role);
			} catch (DuplicateKeyException ex) {
				// role already exists
				Cache cache = getCache();
				// Clearing the whole cache forces findByName to reload the role list, so the row
				// that caused the duplicate key is found.
				if (cache != null) {
					cache.clear();
				}
				role = findByName(name);
			}
		}

		return role;
	}

	@Override
	public RoleDto getRole(Integer id, String name) {
		RoleDto role = findById(id);

		// Falls back to the name lookup when the id finds nothing, or when a non-null name differs
		// from the found role's name (a case-sensitive comparison).
		if (role == null || (name != null && !StringUtils.equals(role.getName(), name))) {
			role = findByName(name);
		}

		return role;
	}
	
	/**
	 * Maps each row's id to its typeId; for example, a row with id 5 and typeId 12 gives the entry
	 * 5 to 12. The mapping is built at most once. If loading throws, an empty map is published and
	 * loading is never tried again.
	 */
	public Map<Integer, Integer> getOldToNewRoleIdMap() {
		if (this.oldToNewRoleIdMap == null) {
			synchronized (this) {
				if (this.oldToNewRoleIdMap == null) {
					Map<Integer, Integer> roleIdMap = Collections.emptyMap();
					try {
						List<ReferenceDto<?>> found = findList("getOldToNewRoleIds");
						if (found != null && found.size() > 0) {
							roleIdMap = new HashMap<Integer, Integer>(found.size());
							for (ReferenceDto<?> roleMapping : found) {
								roleIdMap.put(roleMapping.getId(), roleMapping.getTypeId());
							}
							roleIdMap = Collections.unmodifiableMap(roleIdMap);
						}
					} catch (Throwable ign) {
						// ignored
					}
					// publish only the fully built map
					this.oldToNewRoleIdMap = roleIdMap;
				}
			}
		}
		return this.oldToNewRoleIdMap;
	}

	@Override
	public RoleDto createCacheEntry(EntityCache cache, RoleDto role) {
		// The cached copies are wrapped in ReadOnlyRoleDto.
		return new ReadOnlyRoleDto(role);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
