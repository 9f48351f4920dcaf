/*
 * Answers and stores group role permissions for groups that sit in registered group hierarchies,
 * and hands off to GroupRolePermissionDaoImpl whenever a group has no hierarchy node or its node
 * is at level 1 or lower. Hierarchy managers are registered per group type id, and they must be
 * set on the singleton together with the GroupDao before use. Reads query the entries on a node's
 * whole path, then mergeHierarchicalPermissions sorts them by node level and keeps one entry per
 * permission and role, translating roles across projects with RoleMapper. Object-wide lookups
 * instead expand their targets upward through ParameterIds, run one query, and push granted
 * entries down to descendant nodes through PermissionPropagator. Writes through update store a
 * child's submitted permissions relative to the permissions its parent grants.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.acl.AclCacheController;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.GroupHierarchyManager;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.RoleMapperPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.Predicate;

/**
 * Improved implementation of the GroupRolePermissionDao with GroupHierarchy support.
 * Falls back to the default implementation for node levels <= 1.
 */
public class GroupHierarchyRolePermissionDaoImpl extends GroupRolePermissionDaoImpl {


	/**
     * Comparator for sorting the {@link GroupRolePermissionDto}
	 * objects by the {@link GroupHierarchy.Node} levels of their {@link GroupDto}s.
	 */
	public static class GroupHierarchyLevelComparator extends GroupHierarchy.NodeLevelComparator {

		public GroupHierarchyLevelComparator(GroupHierarchy hierarchy) {
			super(hierarchy);
		}

		/**
		 * Bridge for extracting the {@link GroupDto} from the {@link GroupRolePermissionDto}.
		 */
		public GroupDto getGroup(Object obj) {
			// Casts to GroupRolePermissionDto, so a non-null argument of any other type raises
			// ClassCastException, while null maps to a null group.
			return (obj != null ? ((GroupRolePermissionDto) obj).getGroup() : null);
		}

		/**
		 * Comparison of the {@link GroupRolePermissionDto} objects.
		 */
		@Override
        public int compare(Object perm1, Object perm2) {
			// Sorting permission lists with this comparator orders them by the node level of each
			// entry's group, as decided by the inherited node comparison.
			return super.compare(getGroup(perm1), getGroup(perm2));
		}
	}

	/**
	 * The registered group hierarchies mapped by group type id.
	 */
	private Map<Integer, GroupHierarchyManager> hierarchies;


	/**
	 * The reference to the {@link GroupDao} for helping to translate some of
	 * the entries to the proper {@link GroupDto} by id.
	 */
	private GroupDao groupDao;

	/**
	 * The pseudo singleton instance
	 */
	private static GroupHierarchyRolePermissionDaoImpl instance = new GroupHierarchyRolePermissionDaoImpl();


	/**
	 * Protected constructor.
	 */
	protected GroupHierarchyRolePermissionDaoImpl() {

	}

	/**
	 * Obtain the singleton instance of the {@link GroupRolePermissionDao}.
	 */
	public static GroupRolePermissionDao getInstance() {
		// Returns the eagerly created static instance; groupDao and the hierarchy managers must be
		// injected into it before the DAO methods run.
		return instance;
	}

	/**
	 * If the {@link GroupDto} is not typed, attempts to obtain it by the id.
	 */
	public GroupDto checkGroup(GroupDto group) {
		// A group without a type id is reloaded by id so that its type id is available for the
		// hierarchy lookup; the reloaded value, possibly null, replaces the argument, and callers
		// treat null as nothing to do.
		if (group != null && group.getTypeId() == null) {
			group = groupDao.findById(group.getId());
		}
		return group;
	}

	/**
	 * Lookup the registered {@link GroupHierarchy} for the specified id.
	 */
	public GroupHierarchy getHierarchy(Integer groupType) {
		GroupHierarchyManager manager = getHierarchyManager(groupType);
		// Returns null when no manager is registered for the type; callers use that null to choose
		// the superclass path.
		return (manager != null ? manager.getGroupHierarchy() : null);
	}

	/**
	 * Group->GroupHierarchy bridge.
	 */
	public GroupHierarchy getHierarchy(GroupDto group) {
		// A null group gives a null hierarchy.
		return (group != null ? getHierarchy(group.getTypeId()) : null);
	}

	/**
	 * Group->GroupNode bridge.
	 */
	public GroupHierarchy.Node getNode(GroupDto group) {
		GroupHierarchy hierarchy = getHierarchy(group);
		return (hierarchy != null ? hierarchy.getNode(group) : null);
	}

	/**
	 * Inherits parent group permissions in case of hierarchy.
	 */
	@Override
	public void update(Integer groupId, Collection<GroupRolePermissionDto> permissions) {
		// The group is reloaded by id; when none is found nothing is written, not even through the
		// superclass.
		GroupDto group = groupDao.findById(groupId);
		if (group != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			// Only a node deeper than level 1 has a parent whose entries are inherited; every
			// other group goes straight to super.update with the permissions unchanged.
			if (node != null && node.getLevel() > 1) {
				GroupHierarchy.Node parent = node.getParent();
				// The parent is queried with filterGranted true, so parentPerms holds only the
				// pairs the parent actually grants, grouped as permission to roles.
				Map<PermissionDto, Set<RoleDto>> parentPerms = groupByPermission(
						findNodePermissions(hierarchy, parent, "findGroupRolePermission", null, true));
				if (!parentPerms.isEmpty()) {
					RoleMapper roleMapper = null;
					// When the node and its parent belong to different projects, parent roles are
					// translated into the node's project before they are compared or stored;
					// within the same project roles are used as they are.
					if (IdentifiableDto.compareInteger(node.getProjectId(), parent.getProjectId()) != 0) {
						roleMapper = new RoleMapper(node.getProjectId());
						roleMapper.preload(Collections.singletonList(parent.getProjectId()));
					}
					if (permissions != null && !permissions.isEmpty()) {
						// Each submitted entry whose permission and mapped role match an inherited
						// pair is removed from the caller's collection and from parentPerms, since
						// inheritance already supplies it; the break means one submitted entry
						// consumes at most one inherited role. Example: the parent grants
						// permission 7 to roles A and B and the caller submits 7/A; 7/A leaves
						// both collections and only 7/B stays in parentPerms.
						for (Iterator<GroupRolePermissionDto> it = permissions.iterator(); it.hasNext(); ) {
							GroupRolePermissionDto grp = it.next();
							PermissionDto perm = grp.getPermission();
							Set<RoleDto> roles = parentPerms.get(perm);
							if (roles != null) {
								for (Iterator<RoleDto> rit = roles.iterator(); rit.hasNext(); ) {
									RoleDto role = rit.next();
									if (roleMapper != null) {
										role = roleMapper.getRole(role);
									}
									if (IdentifiableDto.equals(role, grp.getRole())) {
										it.remove();
										rit.remove();
										if (roles.isEmpty()) {
											parentPerms.remove(perm);
										}
										break;
									}
								}
							}
						}
					}
					// Every inherited pair left over was not resubmitted, so it is added as an
					// entry for this node built with a false flag; in the example above that is
					// 7/B. Roles the mapper cannot translate are skipped, and a new list is
					// created when the caller passed null.
					if (!parentPerms.isEmpty()) {
						for (Map.Entry<PermissionDto, Set<RoleDto>> entry : parentPerms.entrySet()) {
							if (entry.getValue() != null && !entry.getValue().isEmpty()) {
								for (RoleDto role : entry.getValue()) {
									if (roleMapper != null) {
										role = roleMapper.getRole(role);
									}
									if (role != null) {
										if (permissions == null) {
											permissions = new ArrayList<>();
										}
										permissions.add(new GroupRolePermissionDto(
												node, role, entry.getKey(), false));
									}
								}
							}
						}
					}
				}
			}
			// Stores the adjusted collection through the superclass under the reloaded group's id;
			// the caller's collection has been edited in place by then.
			super.update(group.getId(), permissions);
		}
	}

	/**
	 * Gets all the object specific permissions which can be assigned to the {@link GroupDto}.
	 */
	@Override
    public Map<PermissionDto, Set<RoleDto>> findSupportedPermissions(GroupDto group) {
		// Level >1 nodes use the findSupportedPermission query over the node's path with
		// filterGranted false, so entries are merged but not filtered by isGranted; a null or
		// unresolvable group yields the empty map.
		Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();
		if ((group = checkGroup(group)) != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			if (node != null && node.getLevel() > 1) {
				Collection<GroupRolePermissionDto> found = findNodePermissions(
						hierarchy, node, "findSupportedPermission", null, false);
				result = groupByPermission(found);
			} else {
				result = super.findSupportedPermissions(group);
			}
		}
		return result;
	}

	/**
	 * Gets all the object specific permissions and roles which are assigned to the {@link GroupDto}.
	 */
	@Override
    public Map<PermissionDto, Set<RoleDto>> findGrantedPermissions(GroupDto group) {
		// Same path as findSupportedPermissions, but with the findGroupRolePermission query and
		// only granted entries kept.
		Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();
		if ((group = checkGroup(group)) != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			if (node != null && node.getLevel() > 1) {
				Collection<GroupRolePermissionDto> found = findNodePermissions(
						hierarchy, node, "findGroupRolePermission", null, true);
				result = groupByPermission(found);
			} else {
				result = super.findGrantedPermissions(group);
			}
		}
		return result;
	}

	/**
	 * Finds all the roles which have at least one permission assigned for the specific target object.
	 */
	@Override
    public List<RoleDto> findRolesByGroupAndPermissions(Integer groupId, Collection<?> permissions) {
		List<RoleDto> result = Collections.emptyList();
		GroupDto group = groupDao.findById(groupId);
		if (group != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			if (node != null && node.getLevel() > 1) {
				List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
				// When grabIds yields null, no permission filter is applied; an empty id list
				// cannot match anything, so the empty result is returned without a query.
				if (permissionIds == null || !permissionIds.isEmpty()) {
					Collection<GroupRolePermissionDto> found = findNodePermissions(
							hierarchy, node, "findGroupRolePermission", permissionIds, true);
					if (found != null && !found.isEmpty()) {
						// The roles are the keys of groupByRole over the merged, granted entries.
						result = new ArrayList<>(groupByRole(found).keySet());
					}
				}
			} else {
				result = super.findRolesByGroupAndPermissions(groupId, permissions);
			}
		}
		return result;
	}

	/**
	 * Gets All the roles for a group along with the permissions for it.
	 */
	@Override
    public Map<RoleDto, List<PermissionDto>> getGroupRolesWithPermissions(GroupDto group, Collection<?> permissions) {
		Map<RoleDto, List<PermissionDto>> result = Collections.emptyMap();
		if ((group = checkGroup(group)) != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			if (node != null && node.getLevel() > 1) {
				List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
				if (permissionIds == null || !permissionIds.isEmpty()) {
					Collection<GroupRolePermissionDto> found = findNodePermissions(
							hierarchy, node, "findGroupRolePermission", permissionIds, true);
					result = groupByRole(found);
				}
			} else {
				result = super.getGroupRolesWithPermissions(group, permissions);
			}
		}
		return result;
	}

	/**
	 * Get all grouproles for a group and roles.
	 */
	@Override
    public List<GroupRolePermissionDto> findGroupRolePermissions(GroupDto group, Collection<?> roles) {
		List<GroupRolePermissionDto> result = Collections.emptyList();
		if ((group = checkGroup(group)) != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			if (node != null && node.getLevel() > 1) {
				List<Integer> roleIds = PersistenceUtils.grabIds(roles);
				// Role filtering is done in memory by filterByRoles after the full path query; an
				// empty role id list returns the empty list without a query.
				if (roleIds == null || !roleIds.isEmpty()) {
					result = filterByRoles(findNodePermissions(
								hierarchy, node, "findGroupRolePermission", null, true), roleIds);
				}
			} else {
				result = super.findGroupRolePermissions(group, roles);
			}
		}
		return result;
	}

	/**
	 * Allows to find the group, user, role and permission mapping for a given user.
	 */
	@Override
    public Collection<GroupRolePermissionDto> findUserGroupPermissions(
			UserDto user, GroupDto group, Collection<?> permissions, boolean includeLinkedRoles) {
		Collection<GroupRolePermissionDto> result = Collections.emptyList();
		// Requires a user with an id and a group that resolves; otherwise the empty list is
		// returned.
		if (user != null && user.getId() != null && (group = checkGroup(group)) != null) {
			GroupHierarchy hierarchy = getHierarchy(group);
			GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
			if (node != null && node.getLevel() > 1) {
				List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
				if (permissionIds == null || !permissionIds.isEmpty()) {
					Map<String, Object> params = new HashMap<>(4);
					// Runs the same path query as findNodePermissions, but passes the user id and
					// includeLinkedRoles to the RoleMapper used during the merge.
					params.put("groups", PersistenceUtils.grabIds(node.getPath()));
					if (permissionIds != null) {
						params.put("permissionId", permissionIds);
					}
					result = findList("findGroupRolePermission", params);
					result = mergeHierarchicalPermissions(hierarchy, node, user.getId(), includeLinkedRoles, (List) result, true);
				}
			} else {
				result = super.findUserGroupPermissions(user, group, permissions, includeLinkedRoles);
			}
		}
		return result;
	}

	/**
	 * Allows to find the object/project/group, user, role and permission mapping for a given user.
	 */
	@Override
    @SuppressWarnings("unchecked")
	public Collection<GroupRolePermissionDto> findUserObjectPermissions(UserDto user,
			Integer typeId, Collection<?> objects, Collection<?> permissions, boolean includeLinkedRoles) {
		Collection<GroupRolePermissionDto> result = Collections.emptyList();
		// Requires a user id, at least one target object, and either no permission filter or a
		// non-empty one.
		List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
		if (user != null && user.getId() != null && objects != null && !objects.isEmpty()
				&& (permissionIds == null || !permissionIds.isEmpty())) {
			// A null or 0 type treats the objects as groups or group ids, any other type as object
			// ids of that type; either way mergedIds also holds the ids reached by walking up from
			// targets below level 1.
			ParameterIds paramIds = this.collectParameterIds(typeId, objects);
			if (paramIds != null && !paramIds.isEmpty()) {
				final List<Integer> paramIdList = new ArrayList(paramIds.getMergedIds());
				Map<String, Object> params = new HashMap<>(8);
				// A positive type queries by type and object ids, otherwise by group ids.
				if (typeId != null && typeId > 0) {
					params.put("type_id", typeId);
					params.put("objectIds", paramIdList);
				} else {
					params.put("groups", paramIdList);
				}
				// nodeIds stays empty when no target lies below level 1, so no inheritance is
				// involved and one user-specific query gives the answer directly.
				if (paramIds.getNodeIds().isEmpty()) {
					params.put("user_id", user.getId());
					params.put("includeLinkedRoles", includeLinkedRoles);
					if (permissionIds != null) {
						params.put("permissions", permissionIds);
					}
					result = findList("findUserGroupPermissions", params);
				} else {
					// Otherwise all entries for the merged ids are fetched without a user
					// restriction, granted ones are pushed down by the propagator limited to the
					// nodes visited while collecting, and the grouped result is flattened back to
					// granted entries.
					if (permissionIds != null) {
						params.put("permissionId", permissionIds);
					}
					result = findList("findGroupRolePermission", params);
					if (!result.isEmpty()) {
						PermissionPropagator propagator = new PermissionPropagator(
								new GroupHierarchy.IdPredicate(paramIds.getNodeIds()), user.getId(), includeLinkedRoles);
						propagator.setup(null);
						propagator.setFrozen(true);
						Map<GroupDto, List<GroupRolePermissionDto>> grouped = propagatePermissions(
								result, paramIds, new GroupHierarchy.IdPredicate(permissionIds), propagator);
						result = flattenGroupPermissions(grouped, null);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs the query synchronized on the shared query lock of the ACL cache.
	 */
	protected List findCachedList(String query, Map<String, Object> params) {
		// Callers that receive the same lock object from getSharedQuerySync for this query and
		// these parameters run the query one at a time.
		synchronized (AclCacheController.getSharedQuerySync(query, params)) {
			return findList(query, params);
		}
	}

	/**
	 * Finds all the objects where the {@link UserDto} has certain privileges.
	 */
	@Override
    public Collection<GroupDto> findObjectsWhereUserHasPermission(UserDto user, Integer typeId,
			Integer projectId, Collection<?> permissions, boolean includeLinkedRoles) {
		Collection<GroupDto> result = Collections.emptyList();
		// Needs a user id and a type id; types with a non-empty registered hierarchy are handled
		// here and all others by the superclass.
		if (user != null && user.getId() != null && typeId != null) {
			GroupHierarchy hierarchy = getHierarchy(typeId);
			if (hierarchy != null && !hierarchy.isEmpty()) {
				// permissions is replaced by its id list; an empty list returns the empty result
				// without a query.
				if (permissions == null || !(permissions = PersistenceUtils.grabIds(permissions)).isEmpty()) {
					Map<String, Object> params = new HashMap<>(4);
					params.put("typeId", typeId);
					if (permissions != null) {
						params.put("permissionId", permissions);
					}
					// All entries of the type are fetched once through the lock-guarded query, and
					// the inherited entries are derived in memory.
					Collection<GroupRolePermissionDto> found = findCachedList("findTypedGroupRolePermissions", params);
					if (!found.isEmpty()) {
						Predicate projectFilter = null;
						// Only a positive project id restricts the result to groups of that
						// project.
						if (projectId != null && projectId > 0) {
							projectFilter = new GroupHierarchy.ProjectIdPredicate(Collections.singletonList(projectId));
						}
						PermissionPropagator propagator = new PermissionPropagator(projectFilter, user.getId(), includeLinkedRoles);
						// The propagator is set up with null and frozen only when no project
						// filter is given.
						if (projectFilter == null) {
							propagator.setup(null);
							propagator.setFrozen(true);
						}
						Map<GroupDto, List<GroupRolePermissionDto>> grouped =
								propagatePermissions(found, projectFilter, null, propagator);
						// The result is the set of groups that keep at least one granted entry
						// whose role the propagator can resolve for that group.
						result = grouped.keySet();
					}
				}
			} else {
				result = super.findObjectsWhereUserHasPermission(user, typeId, projectId, permissions, includeLinkedRoles);
			}
		}
		return result;
	}

	/**
	 * Finds all the object ids and the assigned permissions where the {@link UserDto}
	 * has certain privileges in the target project.
	 */
	@Override
    @SuppressWarnings("unchecked")
	protected Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissions(
			UserDto user, Integer projectId, List<Integer> objectTypes, Map<String, Object> params) {
		Set<Integer> hierarchicTypes;
		// Splits the requested types: those with a registered hierarchy manager are handled below
		// and the rest by the superclass. Example: objectTypes [3, 5, 9] with managers for 5 and 7
		// gives hierarchicTypes {5} while the superclass receives [3, 9]; a null objectTypes makes
		// every registered type hierarchic and passes null on.
		if (objectTypes == null) {
			hierarchicTypes = getHierarchyManagers().keySet();
		} else {
			hierarchicTypes = new TreeSet<>(objectTypes);
			hierarchicTypes.retainAll(getHierarchyManagers().keySet());
			if (!hierarchicTypes.isEmpty()) {
				// A copy is made so that removing the hierarchic types leaves the caller's list
				// untouched.
				objectTypes = new ArrayList<>(objectTypes);
				objectTypes.removeAll(hierarchicTypes);
			}
		}
		Map<Integer, Map<Integer, List<PermissionDto>>> result = super.findProjectObjectPermissions(user, projectId, objectTypes, params);
		if (!hierarchicTypes.isEmpty()) {
			Predicate projectFilter = new GroupHierarchy.ProjectIdPredicate(Collections.singletonList(projectId));
			// The user id and the linked role flag are read from params, not from the user
			// argument.
			PermissionPropagator propagator = new PermissionPropagator(projectFilter, (Integer) params.get("user_id"), Boolean.TRUE.equals(params.get("includeLinkedRoles")));
			RoleMapper roleMapper = propagator.get(projectId);
			List<String> roleNames = null;
			// A role_id parameter narrows the query to that role's name; without it every String
			// key of the project's RoleMapper is taken as a role name, and other key kinds are
			// skipped.
			Integer roleId = (Integer) params.get("role_id");
			if (roleId != null) {
				RoleDto role = roleMapper.getRole(roleId);
				if (role != null) {
					roleNames = Collections.singletonList(role.getName());
				}
			} else if (roleMapper.size() > 0) {
				roleNames = new ArrayList<>(roleMapper.size() / 2);
				for (Object roleKey : roleMapper.keySet()) {
					if (roleKey instanceof String) {
						roleNames.add((String) roleKey);
					}
				}
			}
			// Without any role name no results are added for hierarchic types.
			if (roleNames != null && !roleNames.isEmpty()) {
				// An empty result is replaced by a new HashMap so that entries can be put into it.
				if (result.isEmpty()) {
					result = new HashMap<>(hierarchicTypes.size());
				}
				for (Integer typeId : hierarchicTypes) {
					GroupHierarchy hierarchy = getHierarchy(typeId);
					if (hierarchy != null && !hierarchy.isEmpty()) {
						// Any superclass entry for this type is discarded first, so a type for
						// which nothing is found below is absent from the result.
						result.remove(typeId);
						Map<String, Object> query = new HashMap<>(4);
						query.put("typeId", typeId);
						query.put("projectId", projectId);
						// Object ids of the type inside the project are expanded upward through
						// ObjectIdParams so ancestor objects are queried too; the project filter
						// is applied again after propagation.
						ObjectIdParams queryIds = new ObjectIdParams(typeId, findList("findObjectIdsViaGroupCondition", query));
						if (!queryIds.isEmpty()) {
							query.remove("projectId");
							query.put("objectIds", new ArrayList<>(queryIds.getMergedIds()));
							query.put("roleNames", roleNames);
							Collection<GroupRolePermissionDto> found = findList("findGroupRolePermission", query);
							if (!found.isEmpty()) {
								Map<GroupDto, List<GroupRolePermissionDto>> grouped =
										propagatePermissions(found, projectFilter, null, propagator);
								// Each surviving group becomes its object id mapped to its
								// distinct permissions, in the order they were first seen.
								Map<Integer, List<PermissionDto>> objectPermissions = new HashMap<>(grouped.size());
								for (Map.Entry<GroupDto, List<GroupRolePermissionDto>> entry : grouped.entrySet()) {
									List<PermissionDto> perms = new ArrayList<>(entry.getValue().size());
									for (GroupRolePermissionDto groupPerm : entry.getValue()) {
										if (!perms.contains(groupPerm.getPermission())) {
											perms.add(groupPerm.getPermission());
										}
									}
									objectPermissions.put(entry.getKey().getObjectId(), perms);
								}
								result.put(typeId, objectPermissions);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Helper for simplifying/optimizing querying {@link GroupRolePermissionDto}s.
	 */
	protected Collection<GroupRolePermissionDto> findNodePermissions(
			GroupHierarchy hierarchy, GroupHierarchy.Node node, String query,
			List<Integer> permissions, boolean filterGranted) {
		Map<String, Object> params = new HashMap<>(4);
		// groups receives the ids of every node on node.getPath(), so a single query returns the
		// entries stored along that whole path.
		params.put("groups", PersistenceUtils.grabIds(node.getPath()));
		if (permissions != null) {
			params.put("permissionId", permissions);
		}
		List<GroupRolePermissionDto> found = findList(query, params);
		// Merged without a user and with linked roles off.
		return mergeHierarchicalPermissions(hierarchy, node, null, false, found, filterGranted);
	}

	/**
	 * Helper for sorting the list of {@link GroupRolePermissionDto}s.
	 */
	@SuppressWarnings("unchecked")
	public static void sortPermissionsByNodeLevel(GroupHierarchy hierarchy, List<GroupRolePermissionDto> permissions) {
		// A null hierarchy or a list of fewer than two entries is left as it is.
		if (hierarchy != null && permissions != null && permissions.size() > 1) {
			Collections.sort((List) permissions, new GroupHierarchyLevelComparator(hierarchy));
		}
	}

	/**
	 * Merges the group hierarchy permissions.
	 */
	public static Collection<GroupRolePermissionDto> mergeHierarchicalPermissions(
			GroupHierarchy hierarchy, GroupHierarchy.Node node, Integer userId, boolean includeLinkedRoles,
			List<GroupRolePermissionDto> permissions, boolean filterGranted) {
		Collection<GroupRolePermissionDto> result = permissions;
		// A null node or a null or empty list is returned unchanged, without the granted filter.
		if (node != null && permissions != null && !permissions.isEmpty()) {
			// Merging happens only for nodes deeper than level 1 with at least two entries;
			// otherwise the list goes straight to the granted filter.
			if (node.getLevel() > 1 && permissions.size() > 1) {
				GroupHierarchy.ProjectIdCollector projIds = new GroupHierarchy.ProjectIdCollector();
				node.traverseUp(projIds);
				RoleMapper roleMapper = null;
				// A RoleMapper is built only when the node and its ancestors span more than one
				// project; it maps into the node's project and preloads the other projects.
				if (projIds.size() > 1) {
					roleMapper = new RoleMapper(node.getProjectId(), userId, includeLinkedRoles);
					projIds.remove(node.getProjectId());
					roleMapper.preload(projIds);
				}
				// Sorting by node level fixes which entry wins for each key below.
				sortPermissionsByNodeLevel(hierarchy, permissions);
				Map<Integer, GroupRolePermissionDto> mergedPermissions = new HashMap<>(permissions.size());
				for (GroupRolePermissionDto perm : permissions) {
					if (perm != null && perm.getPermission() != null && perm.getPermission().getId() != null) {
						RoleDto role = perm.getRole();
						if (role != null && roleMapper != null) {
							// Entries whose role has no counterpart in the node's project are
							// dropped, and mapped roles are written back onto the entry, so the
							// caller's objects change.
							if ((role = roleMapper.getRole(role)) == null) {
								continue;
							} else {
								perm.setRole(role);
							}
						}
						// The key is permission id × 1000000 plus the role id, or plus 0 without a
						// role id. Example: permission 5 with role 12 gives 5000012, and
						// permission 5 without a role gives 5000000.
						Integer key = new Integer(perm.getPermission().getId() * 1000000
								+ (role != null && role.getId() != null ? role.getId() : 0));
						// A later entry in sort order replaces an earlier one with the same key,
						// except that an earlier entry with a role id is put back when the later
						// one has none.
						GroupRolePermissionDto prev = mergedPermissions.put(key, perm);
						if (prev != null && prev.getRole() != null && prev.getRole().getId() != null
								&& (role == null || role.getId() == null)) {
							mergedPermissions.put(key, prev);
						}
					}
				}
				// The result is a view of the map's values, so the iterator removal below works on
				// it.
				result = mergedPermissions.values();
			}
			// With filterGranted, entries whose isGranted is false are removed through the
			// iterator; for unmerged input this edits the caller's list.
			if (filterGranted) {
				for (Iterator<GroupRolePermissionDto> it = result.iterator(); it.hasNext(); ) {
					GroupRolePermissionDto perm = it.next();
					if (!perm.isGranted()) {
						it.remove();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Extracts the specifically targeted ids.
	 */
	public ParameterIds collectParameterIds(Integer type, Collection<?> objects) {
		// A null or 0 type selects group-id parsing; any other type selects object-id parsing for
		// that type.
		if (type == null || type == 0) {
			return new GroupIdParams(objects);
		}
		return new ObjectIdParams(type, objects);
	}

	/**
	 * Propagate group permissions and filter and organize the return groups map.
	 */
	protected Map<GroupDto, List<GroupRolePermissionDto>> propagatePermissions(
			Collection<GroupRolePermissionDto> found, Predicate groups, Predicate permissions, PermissionPropagator propagator) {
		// Groups the entries per group while keeping non-granted ones, so the propagator can see
		// them on descendant nodes.
		Map<GroupDto, List<GroupRolePermissionDto>> result = groupByObjectPermission(found, permissions, true);
		if (result != null && !result.isEmpty()) {
			// Nodes are looked up once per group and cached by group id before propagation starts
			// adding to the map.
			Map<Integer, GroupHierarchy.Node> nodeCache = new HashMap<>(result.keySet().size());
			for (GroupDto group : result.keySet()) {
				nodeCache.put(group.getId(), getNode(group));
			}
			propagator.setGroupPermissions(result);
			for (GroupRolePermissionDto perm : found) {
				// Each granted entry that passes the permission predicate and whose node has
				// children is pushed down with traverseDown, and the propagator adds inherited
				// entries to the map.
				if (perm.isGranted() && (permissions == null || permissions.evaluate(perm.getPermission().getId()))) {
					GroupHierarchy.Node node = nodeCache.get(perm.getGroup().getId());
					if (node != null && node.hasChildren()) {
						propagator.setPermission(perm);
						node.traverseDown(propagator, false);
					}
				}
			}
			nodeCache.clear();
			// Drops groups rejected by the groups predicate, then removes non-granted entries and
			// entries whose role the propagator cannot resolve for the group, and finally drops
			// groups left empty.
			for (Iterator<Map.Entry<GroupDto, List<GroupRolePermissionDto>>> it = result.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<GroupDto, List<GroupRolePermissionDto>> group = it.next();
				if (groups != null && !groups.evaluate(group.getKey())) {
					it.remove();
				} else {
					List<GroupRolePermissionDto> perms = group.getValue();
					for (Iterator<GroupRolePermissionDto> pit = perms.iterator(); pit.hasNext(); ) {
						GroupRolePermissionDto perm = pit.next();
						if (!perm.isGranted() || propagator.getRole(perm.getGroup(), perm.getRole()) == null) {
							pit.remove();
						}
					}
					if (perms.isEmpty()) {
						it.remove();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Groups the {@link GroupRolePermissionDto} objects by target {@link GroupDto} for the
	 * object specific permission and granted status.
	 */
	public static Map<GroupDto, List<GroupRolePermissionDto>> groupByObjectPermission(
			Collection<GroupRolePermissionDto> found, Predicate permissions, boolean keepRevoke) {
		Map<GroupDto, List<GroupRolePermissionDto>> result = Collections.emptyMap();
		if (found != null && !found.isEmpty()) {
			result = new HashMap<>(found.size());
			for (GroupRolePermissionDto grp : found) {
				PermissionDto perm = grp.getPermission();
				// keepRevoke false keeps only granted entries, a null permissions predicate
				// accepts every permission id, and entries without a permission are skipped.
				if (perm != null && (grp.isGranted() || keepRevoke)
						&& (permissions == null || permissions.evaluate(perm.getId()))) {
					List<GroupRolePermissionDto> permRoles = result.get(grp.getGroup());
					if (permRoles == null) {
						result.put(grp.getGroup(), permRoles = new ArrayList<>());
					}
					permRoles.add(grp);
				}
			}
		}
		return result;
	}

	/**
	 * Brings back the flat list from already filtered, optionally group filtered, grouped list.
	 */
	protected static Collection<GroupRolePermissionDto> flattenGroupPermissions(
			Map<GroupDto, List<GroupRolePermissionDto>> grouped, Predicate groups) {
		List<GroupRolePermissionDto> result = Collections.emptyList();
		if (grouped != null && !grouped.isEmpty()) {
			// Only granted entries of groups that pass the predicate are returned; a null
			// predicate passes every group.
			result = new ArrayList<>(grouped.size() * 2);
			for (Map.Entry<GroupDto, List<GroupRolePermissionDto>> group : grouped.entrySet()) {
				if (groups == null || groups.evaluate(group.getKey())) {
					for (GroupRolePermissionDto perm : group.getValue()) {
						if (perm.isGranted()) {
							result.add(perm);
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Setter injection for the {@link GroupDao}.
	 */
	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	/**
	 * Gets all registered {@link GroupHierarchyManager} instances mapped by {@link GroupDto} type id.
	 */
	public Map<Integer, GroupHierarchyManager> getHierarchyManagers() {
		// Returns an empty map rather than null when nothing is registered.
		return (hierarchies != null ? hierarchies :  Collections.EMPTY_MAP);
	}

	/**
	 * Setter injection for the target {@link GroupHierarchyManager}s mapped by group type id.
	 */
	@SuppressWarnings("unchecked")
	public void setHierarchyManagers(Map<Object, GroupHierarchyManager> map) {
		// Replaces the whole registry. Keys may be Integers or strings parsed by Integer.decode,
		// for example "12" gives 12 and "0x1F" gives 31, and a non-numeric key throws
		// NumberFormatException. Entries with a null key or value are skipped, and a null or empty
		// map clears the registry.
		if (map != null && !map.isEmpty()) {
			hierarchies = new HashMap<>(map.size());
			for (Map.Entry<Object, GroupHierarchyManager> entry : map.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					Integer typeId = null;
					if (entry.getKey() instanceof Integer) {
						typeId = (Integer) entry.getKey();
					} else {
						typeId = Integer.decode(entry.getKey().toString());
					}
					hierarchies.put(typeId, entry.getValue());
				}
			}
		} else {
			hierarchies = null;
		}
	}

	/**
	 * Registers a {@link GroupHierarchyManager} instance.
	 */
	public GroupHierarchyManager addHierarchyManager(Integer groupType, GroupHierarchyManager manager) {
		GroupHierarchyManager previous = null;
		if (groupType != null && manager != null) {
			// Creation and insertion run under the instance lock; the manager previously
			// registered for that type, or null, is returned.
			synchronized (this) {
				if (hierarchies == null) {
					hierarchies = new HashMap<>(4);
				}
				previous = hierarchies.put(groupType, manager);
			}
		}
		return previous;
	}

	/**
	 * @return registered {@link GroupHierarchyManager} for the specific type id.
	 */
	public GroupHierarchyManager getHierarchyManager(Integer groupType) {
		// A null type or an empty registry gives null, which callers treat as no hierarchy.
		return (groupType != null && hierarchies != null ? hierarchies.get(groupType) : null);
	}

	/**
	 * Removes the {@link GroupHierarchyManager} from the registered instances.
	 */
	public GroupHierarchyManager removeHierarchyManager(Integer groupType) {
		GroupHierarchyManager removed = null;
		if (groupType != null && hierarchies != null) {
			synchronized (this) {
				removed = hierarchies.remove(groupType);
			}
		}
		return removed;
	}


	/**
	 * {@link GroupHierarchy.Visitor} implementation sourcing the {@link GroupRolePermissionDto} entries
	 * inherited from the {@link GroupHierarchy.Node} parents.
	 */
	public static class PermissionPropagator extends RoleMapperPool implements Predicate, GroupHierarchy.Visitor {

		/**
		 * Optional node filter; when it is null, every node is accepted.
		 */
		private Predicate filter;

		/**
		 * The entry currently being pushed down and the grouped map it is added to; both must be
		 * set before a traversal.
		 */
		private GroupRolePermissionDto permission;
		private Map<GroupDto, List<GroupRolePermissionDto>> groupPermissions;

		public PermissionPropagator(Predicate filter, Integer userId, boolean includeLinkedRoles) {
			super(userId, includeLinkedRoles);
			this.filter = filter;
		}

		public void setGroupPermissions(Map<GroupDto, List<GroupRolePermissionDto>> groupPermissions) {
			this.groupPermissions = groupPermissions;
		}

		public void setPermission(GroupRolePermissionDto permission) {
			this.permission = permission;
		}

		public boolean evaluate(Object object) {
			return (filter != null ? filter.evaluate(object) : true);
		}

		/**
		 * Returns 1 without doing anything when no entry or no map is set.
		 */
		public int visit(GroupHierarchy.Node node) {
			if (permission != null && groupPermissions != null) {
				RoleDto role = permission.getRole();
				PermissionDto perm = permission.getPermission();
				List<GroupRolePermissionDto> permRoles = groupPermissions.get(node);
				if (permRoles != null) {
					for (GroupRolePermissionDto grp : permRoles) {
						// If the node already holds an entry with the same permission and a role
						// of the same name, granted or not, it returns 2 instead of adding; roles
						// are matched by name, not by id.
						if (IdentifiableDto.equals(perm, grp.getPermission())
								&& NamedDto.compareNames(role, grp.getRole()) == 0) {
							return 2;
						}
					}
				}
				// Otherwise, if the node passes the filter and the role can be resolved for the
				// node, a true-flag entry for the node is added, creating its list when absent,
				// and 0 is returned.
				if (evaluate(node) && (role = getRole(node, role)) != null) {
					if (permRoles == null) {
						groupPermissions.put(node, permRoles = new ArrayList<>(8));
					}
					permRoles.add(new GroupRolePermissionDto(node, role, perm, true));
				}
			} else {
				return 1;
			}
			return 0;
		}
	}


	/**
	 * Extends the {@link GroupHierarchy.IdCollector} with the additional functionality and reference collection.
	 */
	public abstract class ParameterIds extends GroupHierarchy.IdCollector {

		/**
		 * mergedIds collects every id that goes into the query; nodeIds collects the ids of the
		 * nodes visited while walking up, and it stays empty when no target lies below level 1.
		 */
		protected Set<Integer> mergedIds = Collections.emptySet();
		protected Set<Integer> nodeIds = Collections.emptySet();

		/**
		 * The set sizes are estimates from the number of targets.
		 */
		protected ParameterIds(int size) {
			super(size);
			mergedIds = new HashSet<>(size * 2);
			nodeIds = new HashSet<>((size * 3) / 2);
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			if (node != null) {
				nodeIds.add(node.getId());
			}
			return 0;
		}

		public Set<Integer> getNodeIds() {
			return nodeIds;
		}

		public Set<Integer> getMergedIds() {
			return mergedIds;
		}

		@Override
		public void clear() {
			nodeIds.clear();
			mergedIds.clear();
			super.clear();
		}
	}

	/**
	 * Lazy parameter parsing from "{@link Integer} objectId"->"objectId"
	 * to all inherited "{@link GroupDto} objectId".
	 */
	public class ObjectIdParams extends ParameterIds {

		private GroupDto group;
		private GroupHierarchy hierarchy;

		public ObjectIdParams(Integer type, Collection<?> params) {
			super(params != null ? params.size() : 0);
			// A single probe GroupDto with this type is reused for every lookup; it and the
			// hierarchy must be set before addAll, which calls addId.
			this.group = new GroupDto();
			group.setTypeId(type);
			hierarchy = getHierarchy(type);
			addAll(params);
		}

		@Override
		public boolean addId(Object obj) {
			// For a target below level 1 the upward walk merges the object ids of the visited
			// nodes; otherwise only the given id is merged. The given id is added to the collector
			// itself in every case.
			Integer objId = getId(obj);
			if (objId != null) {
				group.setObjectId(objId);
				GroupHierarchy.Node node = (hierarchy != null ? hierarchy.getNode(group) : null);
				if (node != null && node.getLevel() > 1) {
					node.traverseUp(this);
				} else {
					mergedIds.add(objId);
				}
			}
			return add(objId);
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			mergedIds.add(node.getObjectId());
			return super.visit(node);
		}

		@Override
		public boolean evaluate(Object object) {
			// Accepts GroupDto objects whose object id the collector contains.
			return (object instanceof GroupDto && contains(((GroupDto) object).getObjectId()));
		}
	}

	/**
	 * Lazy parameter parsing from the mixture of {@link GroupDto} and {@link Integer} ids
	 * to all inherited {@link GroupDto} ids.
	 */
	public class GroupIdParams extends ParameterIds {

		public GroupIdParams(Collection<?> params) {
			super(params != null ? params.size() : 0);
			addAll(params);
		}

		@Override
		public boolean addId(Object obj) {
			// GroupDto targets are typed through checkGroup and Integer targets are loaded through
			// groupDao; any other type resolves to null.
			GroupDto group = null;
			if (obj instanceof GroupDto) {
				group = checkGroup((GroupDto) obj);
			} else if (obj instanceof Integer) {
				group = groupDao.findById((Integer) obj);
			}
			if (group != null) {
				GroupHierarchy.Node node = getNode(group);
				// A node below level 1 contributes every visited group id; any other group
				// contributes only its own id.
				if (node != null && node.getLevel() > 1) {
					node.traverseUp(this);
				} else {
					mergedIds.add(group.getId());
				}
			}
			// The resolved group, possibly null, is passed to the inherited addId.
			return super.addId(group);
		}

		@Override
		public int visit(GroupHierarchy.Node node) {
			mergedIds.add(node.getId());
			return super.visit(node);
		}
	}
}
