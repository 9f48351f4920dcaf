/*
 * Maintains links from a parent role to a child role through the createLinkedRole,
 * deleteLinkedRole and findLinkedRole statements. Deletions pass a LinkedRoleDto whose child is
 * null, so they work from the parent role alone. After each write succeeds, SessionCache.reset()
 * is called. The single-link create silently drops a null parent, a null child or a self-link.
 * update(Integer, List) replaces all links for a project's roles inside one transaction.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.LinkedRoleDao;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinkedRoleDaoImpl extends AbstractDao implements LinkedRoleDao {
	private static final Logger logger = Logger.getLogger(LinkedRoleDaoImpl.class);

	private static LinkedRoleDao instance = new LinkedRoleDaoImpl();

	public static LinkedRoleDao getInstance() {
		return instance;
	}

	/**
	 * Ignores a null link and any link whose parent or child is missing. It also skips a link
	 * where IdentifiableDto.equals treats the parent and child as the same role, so nothing is
	 * written and the cache is not reset.
	 */
	public void create(LinkedRoleDto linkedRole) {
		if (linkedRole == null || linkedRole.getParentRole() == null || linkedRole.getChildRole() == null) {
			return;
		}

		if (IdentifiableDto.equals(linkedRole.getParentRole(), linkedRole.getChildRole())) {
			return;
		}

		super.create("createLinkedRole", linkedRole);
		SessionCache.reset();
	}

	/**
	 * Unlike the single create, the list goes to batch as given, with no null or self-link
	 * filtering.
	 */
	public void create(List<LinkedRoleDto> linkedRoles) {
		super.batch(1, "createLinkedRole", linkedRoles);
		SessionCache.reset();
	}

	/**
	 * Deletes the existing link first and then inserts the new one only if it has a child that
	 * differs from the parent. Passing a null child therefore just removes the link.
	 */
	public void update(LinkedRoleDto linkedRole) {
		if (linkedRole == null || linkedRole.getParentRole() == null) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			sqlMap.delete("deleteLinkedRole", linkedRole);
			if (linkedRole.getChildRole() != null && !IdentifiableDto.equals(linkedRole.getParentRole(), linkedRole.getChildRole())) {
				sqlMap.insert("createLinkedRole", linkedRole);
			}

			sqlMap.commitTransaction();

			// The cache is reset only after a successful commit; on an SQLException control never
			// reaches this line.
			SessionCache.reset();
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

	/**
	 * Example: the project has roles 4 and 5, and linkedRoles holds 4→6. Links for parents 4 and 5
	 * are deleted in one batch, then 4→6 is inserted, all in one transaction. When the project has
	 * no roles and the list is null or empty, it returns without starting a transaction.
	 */
	public void update(Integer projectId, List<LinkedRoleDto> linkedRoles) {
		List<RoleDto> projectRoles = RoleDaoImpl.getInstance().findByProjectId(projectId);
		if (projectRoles.isEmpty() && (linkedRoles == null || linkedRoles.isEmpty())) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			if (!projectRoles.isEmpty()) {
				List<LinkedRoleDto> toDelete = new ArrayList<LinkedRoleDto>(projectRoles.size());
				for (RoleDto role : projectRoles) {
					toDelete.add(new LinkedRoleDto(role, null));
				}

				batch(sqlMap, 3, 100, "deleteLinkedRole", toDelete);
			}

			if (linkedRoles != null && !linkedRoles.isEmpty()) {
				batch(sqlMap, 1, 100, "createLinkedRole", linkedRoles);
			}

			sqlMap.commitTransaction();

			SessionCache.reset();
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

	public void deleteByParentRoleId(Integer roleId) {
		if (roleId == null) {
			return;
		}

		// The cache is reset only when at least one row was actually deleted.
		if (delete("deleteLinkedRole", new LinkedRoleDto(new RoleDto(roleId), null)) > 0) {
			SessionCache.reset();
		}
	}

	/**
	 * The collection is reduced to ids with grabIds, and each id becomes a parent-only key for the
	 * batched delete. Null or no ids returns without resetting the cache.
	 */
	public void deleteByParentRoleId(Collection<?> projectRoles) {
		List<Integer> roleIds = PersistenceUtils.grabIds(projectRoles);
		if (roleIds == null || roleIds.isEmpty()) {
			return;
		}

		List<LinkedRoleDto> links = new ArrayList<LinkedRoleDto>(roleIds.size());
		for (Integer roleId : roleIds) {
			links.add(new LinkedRoleDto(new RoleDto(roleId), null));
		}

		batch(3, "deleteLinkedRole", links);
		SessionCache.reset();
	}

	@SuppressWarnings("unchecked")
	public List<LinkedRoleDto> findByProjectId(Integer projectId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);

		List<LinkedRoleDto> result = findList("findLinkedRole", params);

		return result;
	}

	public List<LinkedRoleDto> findByParentRoleId(Integer roleId) {
		return findByParentRoleId(PersistenceUtils.createSingleItemList(roleId));
	}

	@SuppressWarnings("unchecked")
	public List<LinkedRoleDto> findByParentRoleId(Collection<?> roleIds) {
		// A null or empty id collection returns an immutable empty list without running the query.
		roleIds = PersistenceUtils.grabIds(roleIds);
		if (roleIds == null || roleIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("parentRoleId", roleIds);

		List<LinkedRoleDto> result = findList("findLinkedRole", params);

		return result;
	}

	@SuppressWarnings("unchecked")
	public List<LinkedRoleDto> findAll() {
		// Passes null as the parameter object, so findLinkedRole runs with no filter.
		List<LinkedRoleDto> result = super.findList("findLinkedRole", null);

		return result;
	}

	public List<LinkedRoleDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
