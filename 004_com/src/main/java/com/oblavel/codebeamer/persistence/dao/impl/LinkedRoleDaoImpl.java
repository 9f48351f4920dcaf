/*
 * Maintains links from a parent role to a child role. Each write path drops or rewrites link rows
 * and then calls SessionCache.reset, so session data built from the old links is discarded. Every
 * implemented lookup runs the "findLinkedRole" statement with a filter map, and results from the
 * paged findList are rehydrated so each link carries full role objects from the entity cache. A
 * delete is expressed as a link with a null child, keyed by the parent role alone. The DAO is
 * shared through getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.LinkedRoleDao;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class LinkedRoleDaoImpl extends AbstractDao implements LinkedRoleDao {
	
	private static final Logger logger = Logger.getLogger(LinkedRoleDaoImpl.class);
	
	private static LinkedRoleDao instance = new LinkedRoleDaoImpl();
	
	public static LinkedRoleDao getInstance() {
		return instance;
	}
	
	public void create(LinkedRoleDto linkedRole) {
		// A link is stored only when both roles are present and differ, so a role is not linked to
		// itself here. Otherwise nothing is written and the cache is not reset.
		if (linkedRole != null && linkedRole.getParentRole() != null
				&& linkedRole.getChildRole() != null
				&& !IdentifiableDto.equals(linkedRole.getParentRole(), linkedRole.getChildRole())) {
			create("createLinkedRole", linkedRole);
			SessionCache.reset();
		}
	}
	
	@Override
	public void create(List<LinkedRoleDto> linkedRoles) {
		// Unlike the single create, the list goes to the batch statement as given, without the
		// null or self-link checks.
		batch(1, "createLinkedRole", linkedRoles);		
		SessionCache.reset();
	}

	public void update(final LinkedRoleDto linkedRole) {
		if (linkedRole != null && linkedRole.getParentRole() != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					// Update is delete-then-create within one transaction. The delete runs with
					// the given link, and a row is written again only if a distinct child is set,
					// so passing a null child leaves the link deleted.
					delete("deleteLinkedRole", linkedRole);
					if (linkedRole.getChildRole() != null &&
							!IdentifiableDto.equals(linkedRole.getParentRole(), linkedRole.getChildRole())) {
						create("createLinkedRole", linkedRole);
					}
					return null;
				}
			});
			SessionCache.reset();
		}
	}
	
	@Override
	public void update(Integer projectId, final List<LinkedRoleDto> linkedRoles) {
		// The project's current roles, not the incoming list, decide which old links are deleted.
		final List<RoleDto> projectRoles = RoleDaoImpl.getInstance().findByProjectId(projectId);
		// With no project roles and nothing to create, no transaction is opened and the cache is
		// not reset.
		if (projectRoles.isEmpty() && (linkedRoles == null || linkedRoles.isEmpty())) {
			return;
		}
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				if (!projectRoles.isEmpty()) {
					// delete existing links between Role-s
					List<LinkedRoleDto> oldLinkedRoles = new ArrayList<LinkedRoleDto>(projectRoles.size());
					for (RoleDto role: projectRoles) {
						oldLinkedRoles.add(new LinkedRoleDto(role, null));
					}
					batch(transaction, 3, 100, "deleteLinkedRole", oldLinkedRoles);
				}
				if (linkedRoles != null && !linkedRoles.isEmpty()) {
					batch(transaction, 1, 100, "createLinkedRole", linkedRoles);
				}
				return null;
			}
		});
		SessionCache.reset();
	}

	public void deleteByParentRoleId(Integer roleId) {
		if (roleId != null) {
			int n = delete("deleteLinkedRole", new LinkedRoleDto(new RoleDto(roleId), null));
			// The cache is reset only when at least one row was deleted.
			if (n > 0) {
				SessionCache.reset();
			}
		}
	}
	
	@Override
	public void deleteByParentRoleId(Collection<?> roleObjs) {
		// Null or empty input, or input yielding no ids, returns before any statement runs or the
		// cache is reset.
		List<Integer> roleIds = PersistenceUtils.grabIds(roleObjs);
		if (roleIds == null || roleIds.isEmpty()) {
			return;
		}
		List<LinkedRoleDto> links = new ArrayList<LinkedRoleDto>(roleIds.size());
		for (Integer roleId: roleIds) {
			links.add(new LinkedRoleDto(new RoleDto(roleId), null));
		}
		batch(3, "deleteLinkedRole", links);
		SessionCache.reset();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<LinkedRoleDto> findByProjectId(Integer projectId) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("projectId", projectId);
		return findList("findLinkedRole", parameters);
	}

	@Override
	public List<LinkedRoleDto> findByParentRoleId(Integer roleId) {
		return findByParentRoleId(PersistenceUtils.createSingleItemList(roleId));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<LinkedRoleDto> findByParentRoleId(Collection<?> roleObjs) {
		List<Integer> roleIds = PersistenceUtils.grabIds(roleObjs);
		if (roleIds == null || roleIds.isEmpty()) {
			return Collections.emptyList();
		}
		
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("parentRoleId", roleIds);
		return findList("findLinkedRole", parameters);
	}

	@Override
	public List<LinkedRoleDto> findAll() {
		return super.findList("findLinkedRole", null);
	}

	@Override
	public List<LinkedRoleDto> findAll(UserDto currentUser) {
		throw new UnsupportedOperationException();
	}   
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<LinkedRoleDto> findList(String sqlId, Map parameters, int page, int pageSize) {
		List<LinkedRoleDto> result = super.findList(sqlId, parameters, page, pageSize);
		if (result != null && result.size() > 0) {
			EntityCache cache = EntityCache.getInstance(null);
			// load Roles into entity cache
			Set<Integer> roleIds = new HashSet<Integer>();
			for (LinkedRoleDto entry: result) {
				roleIds.add(entry.getParentRole().getId());
				roleIds.add(entry.getChildRole().getId());
			}
			cache.load(EntityCache.ROLE_TYPE, roleIds);
			RoleDto role;
			for (LinkedRoleDto entry: result) {
				role = cache.getRole(entry.getParentRole());
				if (role != null) {
					entry.setParentRole(role);
				}
				role = cache.getRole(entry.getChildRole());
				if (role != null) {
					entry.setChildRole(role);
				}
			}
		}
		return result;
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}
		
}
