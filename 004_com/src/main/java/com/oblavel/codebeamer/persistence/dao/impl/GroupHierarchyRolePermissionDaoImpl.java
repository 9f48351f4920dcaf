/*
 * Extends the group role permission DAO so that groups whose type has a registered
 * GroupHierarchyManager inherit permissions from their ancestor groups. Each group query resolves
 * the group, reloading it when its type id is missing, and finds its hierarchy node. For nodes
 * below level 1 it reads the permissions of every group on the node's path and merges them;
 * top-level or non-hierarchic groups fall back to the superclass. User and object queries instead
 * expand the requested ids upward with ParameterIds collectors, query once, and push granted
 * permissions down to child nodes with PermissionPropagator before filtering. The shared
 * hierarchies map drives every lookup, and setGroupDao plus the hierarchy managers must be set
 * before queries run.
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
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.IdCollector;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.Node;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.NodeLevelComparator;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy.ProjectIdCollector;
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
 * Every override follows one pattern: take the hierarchic path when a hierarchy node below level 1
 * exists, otherwise delegate to the superclass with the same arguments.
 */
public class GroupHierarchyRolePermissionDaoImpl extends GroupRolePermissionDaoImpl {

    /**
     * Maps a group type id to its hierarchy manager; it stays null until managers are set or
     * added, and every lookup treats null as "no hierarchic types".
     */
    private Map<Integer, GroupHierarchyManager> hierarchies;
    private GroupDao                            groupDao;
    /**
     * Eagerly created singleton returned by getInstance; its groupDao and hierarchies are injected
     * afterwards through the setters, so those must run before any query that reaches groupDao.
     */
    private static GroupHierarchyRolePermissionDaoImpl instance = new GroupHierarchyRolePermissionDaoImpl();

    protected GroupHierarchyRolePermissionDaoImpl() {

    }

    public static GroupRolePermissionDao getInstance() {
        return instance;
    }

    /**
     * Returns the group unchanged when it is null or already carries a type id; otherwise reloads
     * it by id, because the type id selects the hierarchy manager. The reload result, possibly
     * null, is returned, and callers treat null as "nothing found".
     */
    public GroupDto checkGroup(GroupDto group) {
        if (group != null && group.getTypeId() == null) {
            group = groupDao.findById(group.getId());
        }
        return group;
    }

    /**
     * A null result means no manager is registered for the type, which callers use as the signal
     * to fall back to flat superclass behaviour.
     */
    public GroupHierarchy getHierarchy(Integer groupType) {
        GroupHierarchyManager manager = getHierarchyManager(groupType);
        return manager != null ? manager.getGroupHierarchy() : null;
    }

    public GroupHierarchy getHierarchy(GroupDto group) {
        return group != null ? getHierarchy(group.getTypeId()) : null;
    }

    /**
     * Resolves the hierarchy from the group's type id and looks the group up in it; null when the
     * type has no hierarchy or the group is not part of it.
     */
    @Override
    public Node getNode(GroupDto group) {
        GroupHierarchy hierarchy = getHierarchy(group);
        return hierarchy != null ? hierarchy.getNode(group) : null;
    }

    /**
     * Stores a group's own permissions so that what the parent already supplies is not saved
     * twice. After filterDependencies, nodes below level 1 compare the selection with the parent's
     * granted permissions, read along the parent's whole path; top-level or unknown groups are
     * stored as given.
     */
    @Override
    public void update(Integer groupId, Collection<GroupRolePermissionDto> permissions) {
        GroupDto group = groupDao.findById(groupId);
        if (group != null) {
            permissions = filterDependencies(group, permissions);
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
            if (node != null && node.getLevel() > 1) {
            	GroupHierarchy.Node parent = node.getParent();
            	Map<PermissionDto, Set<RoleDto>> parentPerms = groupByPermission(
            			findNodePermissions(hierarchy, parent, "findGroupRolePermission", null, true));
            	if (!parentPerms.isEmpty()) {
            		RoleMapper roleMapper = null;
            		// When node and parent belong to different projects, parent roles are
            		// translated into the node's project by a RoleMapper preloaded for the parent
            		// project; within one project roles are compared as they are.
            		if (IdentifiableDto.compareInteger(node.getProjectId(), parent.getProjectId()) != 0) {
            			// Setup role map between different projects
            			roleMapper = new RoleMapper(node.getProjectId());
            			roleMapper.preload(Collections.singletonList(parent.getProjectId()));
            		}
            		// Removing permissions that inherited from the parent already from the user selection
            		if (permissions != null && permissions.size() > 0) {
            			for (Iterator<GroupRolePermissionDto> it = permissions.iterator(); it.hasNext();) {
            				GroupRolePermissionDto grp = it.next();
            				PermissionDto perm = grp.getPermission();
            				Set<RoleDto> roles = parentPerms.get(perm);
            				if (roles != null) {
            					for (Iterator<RoleDto> rit = roles.iterator(); rit.hasNext();) {
            						RoleDto role = rit.next();
                                    if (roleMapper != null) {
                                        role = roleMapper.getRole(role);
                                    }
                                    if (IdentifiableDto.equals(role, grp.getRole())) {
                                        it.remove();
                                        rit.remove();
                                        if (roles.isEmpty()) parentPerms.remove(perm);
                                        break;
                                    }								
            					}
            				}
            			}
            		}
            		// Each parent permission and role pair the selection did not match is added
            		// for this node with a false flag, after mapping the role; roles that map to
            		// null are skipped.
            		if (!parentPerms.isEmpty()) {
            			// Inheriting the parent permissions
            			// Simply adding the parent permissions as the inheritable permissions
            			for (Map.Entry<PermissionDto, Set<RoleDto>> entry : parentPerms.entrySet()) {
            				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
            					for (RoleDto role : entry.getValue()) {
            						if (roleMapper != null) {
            							role = roleMapper.getRole(role);
            						}
            						if (role != null) {
            							// A null selection list is created lazily here so the
            							// inherited pairs have a list to go into.
            							if (permissions == null) {
            								permissions = new ArrayList<GroupRolePermissionDto>();
            							}
            							permissions.add(new GroupRolePermissionDto(node, role, entry.getKey(), false));
            						}
            					}
            				}
            			}
            		}
            	}
            }
            // Both branches end here, so top-level groups and nodes without parent permissions are
            // stored with only the filterDependencies result.
            super.update(group.getId(), permissions);
        }
    }

    @Override
    public Collection<GroupRolePermissionDto> findSupportedGroupPermissions(GroupDto group) {
        Collection<GroupRolePermissionDto> result = Collections.emptyList();
        if ((group = checkGroup(group)) != null) {
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
            if (node != null && node.getLevel() > 1) {
                // Uses the "findSupportedPermission" query over the node's path and merges without
                // dropping ungranted entries.
                result = findNodePermissions(hierarchy, node, "findSupportedPermission", null, false);
            } else {
                result = super.findSupportedGroupPermissions(group);
            }
        }
        return result;
    }

    @Override
    public Map<PermissionDto, Set<RoleDto>> findGrantedPermissions(GroupDto group) {
        Map<PermissionDto, Set<RoleDto>> result = Collections.emptyMap();
        if ((group = checkGroup(group)) != null) {
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
            // Only granted entries survive the merge; they are grouped into permission to roles,
            // and a null or unknown group yields an immutable empty map.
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

    @Override
    public List<RoleDto> findRolesByGroupAndPermissions(Integer groupId, Collection<?> permissions) {
        List<RoleDto> result = Collections.emptyList();
        GroupDto group = groupDao.findById(groupId);
        if (group != null) {
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
            if (node != null && node.getLevel() > 1) {
                List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
                // A null id list means no permission restriction; an empty one means nothing can
                // match, so the empty result is kept without querying.
                if (permissionIds == null || !permissionIds.isEmpty()) {		
                    Collection<GroupRolePermissionDto> found = findNodePermissions(
                            hierarchy, node, "findGroupRolePermission", permissionIds, true);
                    if (found != null && !found.isEmpty()) {
                        // The distinct roles are the keys of the role to permissions grouping of
                        // the merged, granted entries.
                        result = new ArrayList<RoleDto>(groupByRole(found).keySet());
                    }
                }
            } else {
                result = super.findRolesByGroupAndPermissions(groupId, permissions);
            }
        }
        return result;
    }

    @Override
    public Map<RoleDto, List<PermissionDto>> getGroupRolesWithPermissions(GroupDto group, Collection<?> permissions) {
        Map<RoleDto, List<PermissionDto>> result = Collections.emptyMap();
        if ((group = checkGroup(group)) != null) {
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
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

    @Override
    public Map<GroupDto, Map<RoleDto, List<PermissionDto>>> getGroupRolePermissions(
            Integer typeId, Collection<?> objectIds) {
        Map<GroupDto, Map<RoleDto, List<PermissionDto>>> result = Collections.emptyMap();
        // For hierarchic types each group of the requested objects is resolved separately through
        // getGroupRolesWithPermissions with no permission filter, so every map includes inherited
        // permissions; other types go to the superclass in one call.
        if (getHierarchyManager(typeId) != null) {
            List<GroupDto> groups = groupDao.findByTypeAndObjectId(typeId, objectIds);
            if (groups != null && groups.size() > 0) {
                result = new HashMap<GroupDto, Map<RoleDto,List<PermissionDto>>>(groups.size());
                for (GroupDto group : groups) {
                    result.put(group, getGroupRolesWithPermissions(group, null));
                }
            }
        } else {
            result = super.getGroupRolePermissions(typeId, objectIds);
        }
        return result;
    }

    @Override
    public List<GroupRolePermissionDto> findGroupRolePermissions(GroupDto group, Collection<?> roles) {
        List<GroupRolePermissionDto> result = Collections.emptyList();
        if ((group = checkGroup(group)) != null) {
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
            if (node != null && node.getLevel() > 1) {
                List<Integer> roleIds = PersistenceUtils.grabIds(roles);
                if (roleIds == null || !roleIds.isEmpty()) {		
                    // The role restriction is applied after merging, so inheritance along the path
                    // is settled before roles are filtered; an empty role id list skips the query.
                    result = filterByRoles(findNodePermissions(
                            hierarchy, node, "findGroupRolePermission", null, true), roleIds);
                }
            } else {
                result = super.findGroupRolePermissions(group, roles);
            }
        }
        return result;
    }

    @Override
    public Collection<GroupRolePermissionDto> findUserGroupPermissions(
            UserDto user, GroupDto group, Collection<?> permissions, boolean includeLinkedRoles) {
        Collection<GroupRolePermissionDto> result = Collections.emptyList();
        // A user without an id, or a group that cannot be resolved, yields the immutable empty
        // list.
        if (user != null && user.getId() != null && (group = checkGroup(group)) != null) {
            GroupHierarchy hierarchy = getHierarchy(group);
            GroupHierarchy.Node node = hierarchy != null ? hierarchy.getNode(group) : null;
            if (node != null && node.getLevel() > 1) {
                // Same path query as findNodePermissions, but the user id goes to
                // mergeHierarchicalPermissions, which then always builds a user-aware RoleMapper,
                // even when the path stays in one project.
                List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
                if (permissionIds == null || !permissionIds.isEmpty()) {
                	Map<String, Object> params = new HashMap<String, Object>(4);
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

    @Override
    public Collection<GroupRolePermissionDto> findUserObjectPermissions(
            UserDto user, Integer typeId, Collection<?> objects, Collection<?> permissions, boolean includeLinkedRoles) {
        Collection<GroupRolePermissionDto> result = Collections.emptyList();
        List<Integer> permissionIds = PersistenceUtils.grabIds(permissions);
        // Answers which permissions a user holds on several objects or groups at once; no objects,
        // no user id or an empty permission id list give the empty result.
        if (user != null && user.getId() != null && objects != null && !objects.isEmpty() && (permissionIds == null || !permissionIds.isEmpty())) {
            // The collector adds each requested id's ancestor ids so that one query covers every
            // level that can pass permissions down.
            ParameterIds paramIds = collectParameterIds(typeId, objects);
            if (paramIds != null && !paramIds.isEmpty()) {
                List<Integer> paramIdList = new ArrayList<Integer>(paramIds.getMergedIds());
                Map<String, Object> params = new HashMap<String, Object>(8);
                // With a positive type id the merged ids are object ids of that type, otherwise
                // group ids. From 1000 ids on, the list is replaced by an IN clause string from
                // the database provider, e.g. 999 ids go as a list and 1000 as a clause.
                if (typeId != null && typeId > 0) {
                    params.put("type_id", typeId);
                    if (paramIdList.size() < 1000)
                        params.put("objectIds", paramIdList);
                    else
                        params.put("objectIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("OBJ.object_id", paramIdList));
                } else {
                    if (paramIdList.size() < 1000)
                        params.put("groups", paramIdList);
                    else
                        params.put("groupIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("OBJ.id", paramIdList));
                }
                // No visited node ids means no requested item sits below level 1, so nothing is
                // inherited and the user-specific query answers directly.
                if (paramIds.getNodeIds().isEmpty()) {
                    params.put("user_id", user.getId());
                    params.put("includeLinkedRoles", includeLinkedRoles);
                    if (permissionIds != null) {
                        params.put("permissions", permissionIds);
                    }
                    result = findList("findUserGroupPermissions", params);
                } else {
                    if (permissionIds != null) {
                        params.put("permissionId", permissionIds);
                    }
                	// Otherwise all role permissions on the expanded ids are read and pushed down
                	// to child nodes; the propagator accepts only the collected node ids, paramIds
                	// then drops groups that were not requested, and flattening keeps granted
                	// entries.
                	result = findList("findGroupRolePermission", params);
                	if (!result.isEmpty()) {
                		PermissionPropagator propagator = new PermissionPropagator(
                				new GroupHierarchy.IdPredicate(paramIds.getNodeIds()), user.getId(), includeLinkedRoles);
                		// The propagator is set up and frozen before propagation, in that order.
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
     * Runs the named query while holding the lock object AclCacheController shares for this query
     * name and parameters, so concurrent identical queries run one at a time.
     */
    protected List findCachedList(String queryName, Map<String, Object> params) {
    	synchronized (AclCacheController.getSharedQuerySync(queryName, params)) {
    		return findList(queryName, params);
    	}
    }

    @Override
    public Collection<GroupDto> findObjectsWhereUserHasPermission(
            UserDto user, Integer typeId, Integer projectId, Collection<?> permissions, boolean includeLinkedRoles) {
        Collection<GroupDto> result = Collections.emptyList();
        // Collects the groups of a hierarchic type where the user holds the given permissions, or
        // any permission when null, after inheritance; types without a non-empty hierarchy go to
        // the superclass.
        if (user != null && user.getId() != null && typeId != null) {
            GroupHierarchy hierarchy = getHierarchy(typeId);
            if (hierarchy != null && !hierarchy.isEmpty()) {
                // Here `permissions` is replaced by its id list; an empty id list skips the query
                // and returns the empty result.
                if (permissions == null || !(permissions = PersistenceUtils.grabIds(permissions)).isEmpty()) {
                    Map<String, Object> params = new HashMap<String, Object>(4);
                    params.put("typeId", typeId);
                    if (permissions != null) {
                        params.put("permissionId", permissions);
                    }
                    Collection<GroupRolePermissionDto> found = findCachedList("findTypedGroupRolePermissions", params);
                    if (!found.isEmpty()) {
                    	// A positive project id limits propagation and the result to groups of
                    	// that project; without one the propagator is set up and frozen first, a
                    	// step skipped when filtering by project.
                    	Predicate projectFilter = null;
                    	if (projectId != null && projectId.intValue() > 0) {
                    		projectFilter =  new GroupHierarchy.ProjectIdPredicate(Collections.singletonList(projectId));
                    	}
                    	PermissionPropagator propagator = new PermissionPropagator(projectFilter, user.getId(), includeLinkedRoles);
                    	if (projectFilter == null) {
                    		propagator.setup(null);
                    		propagator.setFrozen(true);
                    	}
                    	Map<GroupDto, List<GroupRolePermissionDto>> grouped = propagatePermissions(found, projectFilter, null, propagator);
                        // The keys are the groups that kept at least one granted, role-resolvable
                        // permission after propagatePermissions removed the rest.
                        result = grouped.keySet();
                    }
                }
            } else {
                result = super.findObjectsWhereUserHasPermission(user, typeId, projectId, permissions, includeLinkedRoles);
            }
        }
        return result;
    }

    @Override
    protected Map<Integer, Map<Integer, List<PermissionDto>>> findProjectObjectPermissions(UserDto user, Integer projectId,
            List<Integer> objectTypes, Map<String, Object> params) {
        // Splits the requested object types: those with a registered hierarchy are handled here,
        // the rest by the superclass. With a null type list every registered hierarchic type is
        // handled here while the superclass still receives null. Example: types [3, 7, 9] with
        // managers for 7 and 9 give hierarchicTypes {7, 9}, and the superclass gets [3].
        Set<Integer> hierarchicTypes;
        if (objectTypes == null) {
            hierarchicTypes = hierarchies != null ? hierarchies.keySet() : Collections.<Integer>emptySet();
        } else {
            hierarchicTypes = new TreeSet<Integer>(objectTypes);
            hierarchicTypes.retainAll(hierarchies != null ? hierarchies.keySet() : Collections.<Integer>emptySet());
            if (!hierarchicTypes.isEmpty()) {
                // The caller's list is copied before removal so it is left unchanged.
                objectTypes = new ArrayList<Integer>(objectTypes);
                objectTypes.removeAll(hierarchicTypes);
            }
        }
        Map<Integer, Map<Integer, List<PermissionDto>>> result = super.findProjectObjectPermissions(user, projectId, objectTypes, params);
        // Handle special object types with group hierarchy
        if (!hierarchicTypes.isEmpty()) {
            Predicate projectFilter = new GroupHierarchy.ProjectIdPredicate(Collections.singletonList(projectId));
            PermissionPropagator propagator = new PermissionPropagator(
                    projectFilter, (Integer) params.get("user_id"), Boolean.TRUE.equals(params.get("includeLinkedRoles")));
            // The role restriction is a list of role names in the project: the single role named
            // by "role_id", or every String key of the project's RoleMapper. When no name is
            // found, nothing is added for hierarchic types.
            RoleMapper roleMapper = propagator.get(projectId);
            List<String> roleNames = null;
            Integer roleId = (Integer) params.get("role_id");
            if (roleId != null) {
                RoleDto role = roleMapper.getRole(roleId);
                if (role != null) {
                    roleNames = Collections.singletonList(role.getName());
                }
            } else if (roleMapper.size() > 0) {
                roleNames = new ArrayList<String>(roleMapper.size() / 2);
                for (Object roleKey : roleMapper.keySet()) {
                    if (roleKey instanceof String) {
                        roleNames.add((String) roleKey);
                    }
                }
            }
            if (roleNames != null && !roleNames.isEmpty()) {
                // The superclass result may be an empty map that cannot take entries, so an empty
                // one is replaced by a new HashMap before anything is put.
                if (result.isEmpty()) {
                    result = new HashMap<Integer, Map<Integer,List<PermissionDto>>>(hierarchicTypes.size());
                }
                for (Integer typeId : hierarchicTypes) {
                    GroupHierarchy hierarchy = getHierarchy(typeId);
                    if (hierarchy != null && !hierarchy.isEmpty()) {
                        // Remove possible additional wrong entries for the special object type
                        result.remove(typeId);
                        // Object ids of this type in the project are read and expanded upward
                        // through ObjectIdParams; the project id is then swapped for these object
                        // ids and the role names to fetch every permission that can reach them.
                        Map<String, Object> query = new HashMap<String, Object>(4);
                        query.put("typeId", typeId);
                        query.put("projectId", projectId);
                        ObjectIdParams queryIds = new ObjectIdParams(
                                typeId, findList("findObjectIdsViaGroupCondition", query));
                        if (!queryIds.isEmpty()) {
                            query.remove("projectId");
                            query.put("objectIds", new ArrayList<Integer>(queryIds.getMergedIds()));
                            query.put("roleNames", roleNames);
                            Collection<GroupRolePermissionDto> found = findList(
                                    "findGroupRolePermission", query);
                            // Propagated groups are collapsed to object id to distinct
                            // permissions; the contains check keeps a permission once even when
                            // several roles grant it.
                            if (!found.isEmpty()) {
                                Map<GroupDto, List<GroupRolePermissionDto>> grouped =
                                        propagatePermissions(found, projectFilter, null, propagator);
                                Map<Integer, List<PermissionDto>> objectPermissions = new HashMap<Integer, List<PermissionDto>>(grouped.size());
                                for (Map.Entry<GroupDto, List<GroupRolePermissionDto>> entry : grouped.entrySet()) {
                                    List<PermissionDto> perms = new ArrayList<PermissionDto>(entry.getValue().size());
                                    for (GroupRolePermissionDto groupPerm : entry.getValue()) {
                                        if (!perms.contains(groupPerm.getPermission()))
                                            perms.add(groupPerm.getPermission());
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


    // Tools

    protected Collection<GroupRolePermissionDto> findNodePermissions(
    		GroupHierarchy hierarchy, Node node, String queryName, List<Integer> permissions, boolean filterGranted) {
        // Reads the permissions of every group on the node's path with the named query, optionally
        // restricted to permission ids, and merges them without a user, so roles are mapped only
        // when the path spans several projects.
        Map<String, Object> params = new HashMap<String, Object>(4);
        // Convert the node path from Node collection to Integer collection
        params.put("groups", PersistenceUtils.grabIds(node.getPath()));
        if (permissions != null) {
            params.put("permissionId", permissions);
        }
        List<GroupRolePermissionDto> found = findList(queryName, params);
        return mergeHierarchicalPermissions(hierarchy, node, null, false, found, filterGranted);
    }

    public static void sortPermissionsByNodeLevel(GroupHierarchy hierarchy, List<GroupRolePermissionDto> permissions) {
    	// Sorts in place, so the caller's list order changes; a null hierarchy, or a list of zero
    	// or one element, is left alone.
    	if (hierarchy != null && permissions != null && permissions.size() > 1) {
    		// Sort list by the level of the permission's group node
    		Collections.sort(permissions, new GroupHierarchyLevelComparator(hierarchy));
    	}
    }

    /**
     * Collapses the permissions gathered along a node's path into one entry per permission and
     * role. A null node or a null or empty list is returned as given.
     */
    public static Collection<GroupRolePermissionDto> mergeHierarchicalPermissions(GroupHierarchy hierarchy, GroupHierarchy.Node node,
            Integer userId, boolean includeLinkedRoles, List<GroupRolePermissionDto> permissions, boolean filterGranted) {
        Collection<GroupRolePermissionDto> result = permissions;
        if (node != null && permissions != null && !permissions.isEmpty()) {
        	// Merging only runs below the top level; otherwise the
        	// input list itself is returned, still subject to the granted filter.
        	if (node.getLevel() > 1) {
        		// Setup roles between projects
        		ProjectIdCollector projIds = new ProjectIdCollector();
        		node.traverseUp(projIds);
        		RoleMapper roleMapper = null;
        		// A RoleMapper is needed when a user is given or the path covers more than one
        		// project; the node's own project is removed from the collected ids before
        		// preloading, since roles are mapped into it.
        		if (userId != null || projIds.size() > 1) {
        			roleMapper = new RoleMapper(node.getProjectId(), userId, includeLinkedRoles);
        			projIds.remove(node.getProjectId());
        			roleMapper.preload(projIds);
        		}
        		// Sort list by node level before merging
        		sortPermissionsByNodeLevel(hierarchy, permissions);
        		// Organize permissions by identity
        		Map<Integer, GroupRolePermissionDto> mergedPermissions = new HashMap<Integer, GroupRolePermissionDto>(permissions.size());
        		for (GroupRolePermissionDto perm : permissions) {
        			if (perm != null && perm.getPermission() != null && perm.getPermission().getId() != null) {
        				RoleDto roleData = perm.getRole();
        				// Mapping rewrites the role on the input DTO itself, and a permission
        				// whose role has no counterpart in the node's project is dropped.
        				if (roleData != null && roleMapper != null) {
        					roleData = roleMapper.getRole(roleData);
        					if (roleData == null) {
        						// The role could not be mapped, skip the permission
        						continue;
        					} else {
        						perm.setRole(roleData);
        					}
        				}
        				// The key combines permission and role ids: permission 5 with role 12
        				// gives 5000012, and with no role 5000000. Entries later in the
        				// level-sorted list replace earlier ones with the same key.
        				Integer key = new Integer(perm.getPermission().getId() * 1000000 +
        						(roleData != null && roleData.getId() != null ? roleData.getId() : 0));
        				GroupRolePermissionDto prev = mergedPermissions.put(key, perm);
        				// An entry without a role id never replaces one that has a role id; the
        				// earlier entry is put back.
        				if (prev != null && prev.getRole() != null && prev.getRole().getId() != null && (roleData == null || roleData.getId() == null)) {
        					mergedPermissions.put(key, prev);
        				}
        			}
        		}
        		// The result is a view of the map's values, so the granted filter below removes
        		// from the map.
        		result = mergedPermissions.values();
        	}
        	// When merging was skipped, the removal works on the caller's list itself.
        	if (filterGranted) {
        		// Removing revoked permissions
        		for (Iterator<GroupRolePermissionDto> it = result.iterator(); it.hasNext();) {
        			GroupRolePermissionDto perm = it.next();
        			if (!perm.isGranted()) it.remove();
        		}
        	}
        }
        return result;
    }

    /**
     * Creates the parameter collector holding the input and output groupIds or objectIds
     * for the specified parameter list and group type
     */
    public ParameterIds collectParameterIds(Integer type, Collection<?> objects) {
        // A non-zero type means the items are objects of that type; null or 0 means they are
        // groups or group ids.
        if (type != null && type.intValue() != 0) {
            // Handle the type specific object identifiers
            return new ObjectIdParams(type, objects);
        } else {
            // Handle the group identifiers directly
            return new GroupIdParams(objects);
        }
    }

    /**
     * Propagates the downward permissions to sub-groups (groups with lower priority)
     * to be able to filter out redundant group Id list and permission list later
     */
    protected Map<GroupDto, List<GroupRolePermissionDto>> propagatePermissions(Collection<GroupRolePermissionDto> found, 
            Predicate groups, Predicate permissions, PermissionPropagator propagator) {
        // Organize the found permissions by groups to get fast access to every group and relationship between permission and role
        Map<GroupDto, List<GroupRolePermissionDto>> result = groupByObjectPermission(found, permissions, true);
        // Nothing is propagated when no permission passed groupByObjectPermission, and the empty
        // map is returned.
        if (result != null && !result.isEmpty()) {
            // Cache the hierarchy nodes of the found groups
            Map<Integer, Node> nodeCache = new HashMap<Integer, Node>(result.keySet().size());
            // Each group's node is looked up once here, since the loop over found may meet the
            // same group many times.
            for (GroupDto group : result.keySet()) {
                // Cache nodes by id to reduce lookup time
                nodeCache.put(group.getId(), getNode(group));
            }
            // Setup the child permission propagator to map the current permission into every child recursively
            propagator.setGroupPermissions(result);
            for (GroupRolePermissionDto perm : found) {
                // Only granted permissions that pass the permission filter are pushed down, and
                // only from groups whose node has children.
                if (perm.isGranted() && (permissions == null || permissions.evaluate(perm.getPermission().getId())) ) {
                    Node node = nodeCache.get(perm.getGroup().getId());
                    if (node != null && node.hasChildren()) {
                        // Set the actual permission to propagate to all the child nodes (with lower priority)
                        propagator.setPermission(perm);
                        // Visit all the child nodes to propagate all parent permissions with lower priority
                        node.traverseDown(propagator, false);
                    }
                }
            }
            // Remove processed nodes from cache to release unused objects
            nodeCache.clear();
            // Filter out redundant permissions or groups without permission from the propagator result
            for (Iterator<Map.Entry<GroupDto, List<GroupRolePermissionDto>>> it = result.entrySet().iterator(); it.hasNext();) {
                // Revoked entries were kept until now so that visit could see them as existing
                // entries; they are removed here together with entries whose role does not resolve
                // for their group.
                Map.Entry<GroupDto, List<GroupRolePermissionDto>> group = it.next();
                // If groups parameter is specified then filter out the unspecified groups
                if (groups != null && !groups.evaluate(group.getKey())) {
                    it.remove();
                    continue;
                }
                // Iterate over the permissions in the groups to filter out revoked or inapplicable permissions
                List<GroupRolePermissionDto> perms = group.getValue();
                for (Iterator<GroupRolePermissionDto> pit = perms.iterator(); pit.hasNext();) {
                    GroupRolePermissionDto perm = pit.next();
                    if (!perm.isGranted() || propagator.getRole(perm.getGroup(), perm.getRole()) == null) {
                        pit.remove();
                    }
                }
                // If no permission remained then remove the empty group
                if (perms.isEmpty()) {
                    it.remove();
                }
            }
        }
        return result;
    }

    /**
     * Groups permissions by their group, keeping revoked ones only when keepRevoke is set and
     * skipping entries without a permission or rejected by the permission id filter; null or empty
     * input gives an immutable empty map.
     */
    public static Map<GroupDto, List<GroupRolePermissionDto>> groupByObjectPermission(
            Collection<GroupRolePermissionDto> found, Predicate permissions, boolean keepRevoke) {
        Map<GroupDto, List<GroupRolePermissionDto>> result = Collections.emptyMap();
        if (found != null && !found.isEmpty()) {
            result = new HashMap<GroupDto, List<GroupRolePermissionDto>>(found.size());
            for (GroupRolePermissionDto grp : found) {
                PermissionDto perm = grp.getPermission();
                if (perm != null && (grp.isGranted() || keepRevoke) &&
                        (permissions == null || permissions.evaluate(perm.getId()))) {
                    List<GroupRolePermissionDto> permRoles = result.get(grp.getGroup());
                    if (permRoles == null)
                        result.put(grp.getGroup(), permRoles = new ArrayList<GroupRolePermissionDto>());
                    permRoles.add(grp);
                }
            }
        }
        return result;
    }

    /**
     * Flattens grouped permissions into one list of granted entries, optionally only for groups
     * the predicate accepts; the capacity guess is two entries per group.
     */
    protected static Collection<GroupRolePermissionDto> flattenGroupPermissions(
            Map<GroupDto, List<GroupRolePermissionDto>> grouped, Predicate groups) {
        List<GroupRolePermissionDto> result = Collections.emptyList();
        if (grouped != null && !grouped.isEmpty()) {
            result = new ArrayList<GroupRolePermissionDto>(grouped.size() * 2);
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


    // Setup

    public void setGroupDao(GroupDao groupDao) {
        this.groupDao = groupDao;
    }

    public Collection<? extends GroupHierarchyManager> getHierarchyManagers() {
        // Returns an immutable empty list when no managers are registered.
        return hierarchies != null ? hierarchies.values() : Collections.EMPTY_LIST;
    }
    
    /**
     * Replaces the whole registry: null managers and managers without a group type are skipped, a
     * later manager with the same type replaces an earlier one, and a null or empty collection
     * clears the registry to null.
     */
    public void setHierarchyManagers(Collection<? extends GroupHierarchyManager> managers) {
        if (managers != null && managers.size() > 0) {
            this.hierarchies = new HashMap<Integer, GroupHierarchyManager>(managers.size());
            for (GroupHierarchyManager manager : managers) {
                if (manager != null && manager.getGroupType() != null) {
                    hierarchies.put(manager.getGroupType(), manager);
                }
            }
        } else {
            this.hierarchies = null;
        }
    }

    /**
     * Adds the GroupHierarchyManager for the specific object type identifier
     * @param groupType applicable group type filter
     * @param manager group hierarchy manager for the specified group type identifier
     * @return previous GroupHierarchyManager for the groupType if already set
     */
    public GroupHierarchyManager addHierarchyManager(Integer groupType, GroupHierarchyManager manager) {
        GroupHierarchyManager previous = null;
        if (groupType != null && manager != null) {
            // Map creation and insertion happen under the lock on this instance, while
            // getHierarchyManager reads the map without it.
            synchronized (this) {
                if (hierarchies == null) {
                    hierarchies = new HashMap<Integer, GroupHierarchyManager>(4);
                }
                previous = hierarchies.put(groupType, manager);
            }
        }
        return previous;
    }

    /**
     * Getes the GroupHierarchyManager for the specific object type identifier
     * @param groupType applicable group type filter
     * @return GroupHierarchyManager for the groupType if already set
     */
    public GroupHierarchyManager getHierarchyManager(Integer groupType) {
        return groupType != null && hierarchies != null ? hierarchies.get(groupType) : null;
    }

    /**
     * Removes the GroupHierarchyManager for the specific object type identifier
     * @param groupType applicable group type filter
     * @return removed GroupHierarchyManager for the groupType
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
     * Collect the group / object identifiers for the input meta data
     * filtered by the specified group hierarchy.
     */
    public abstract class ParameterIds extends IdCollector {
        /**
         * mergedIds holds the ids the query must cover and nodeIds the ids of nodes reached while
         * walking up; both start empty and get sized sets in the constructor.
         */
        protected Set<Integer> mergedIds = Collections.emptySet();
        protected Set<Integer> nodeIds   = Collections.emptySet();

        protected ParameterIds(int size) {
            super(size);
            // Capacity guesses: twice the input size for merged ids, one and a half times for node
            // ids, e.g. 10 inputs give 20 and 15.
            this.mergedIds = new HashSet<Integer>(size * 2);
            this.nodeIds   = new HashSet<Integer>(size * 3 / 2);
        }

        @Override
        public int visit(Node node) {
            // Records each visited node's id and returns 0 for every node.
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
            // Both local sets are emptied before the inherited collector state.
            nodeIds.clear();
            mergedIds.clear();
            super.clear();
        }
    }


    /**
     * GroupId collector for the parent / child group id list stuff regarding
     * the group hierarchy.
     */
    public class GroupIdParams extends ParameterIds {

        public GroupIdParams(Collection<?> params) {
            super(params != null ? params.size() : 0);
            addAll(params);
        }

        /**
         * Accepts a GroupDto, reloaded when it lacks a type, or an Integer group id. A group below
         * level 1 adds the ids of the nodes traverseUp visits, each through visit into both sets;
         * any other group adds only its own id to mergedIds.
         */
        @Override
        public boolean addId(Object obj) {
            GroupDto group = null;
            if (obj instanceof GroupDto) {
                group = checkGroup((GroupDto) obj);
            } else if (obj instanceof Integer) {
                group = groupDao.findById((Integer) obj);
            }
            if (group != null) {
                Node node = getNode(group);
                if (node != null && node.getLevel() > 1) {
                    node.traverseUp(this);                
                } else {
                    mergedIds.add(group.getId());
                }
            }
            // The resolved group, possibly null, is handed to the collector itself, which keeps
            // the requested items apart from the expanded ids.
            return super.addId(group);
        }

        @Override
        public int visit(Node node) {
            mergedIds.add(node.getId());
            return super.visit(node);
        }
    }


    /**
     * Object identifiers collector for the parent / child object id list stuff regarding
     * to the group hierarchy tree spawns under the specified object type groups.
     */
    public class ObjectIdParams extends ParameterIds {
        /**
         * Probe group whose type is fixed and whose object id is overwritten on each addId, so
         * each lookup uses the latest object id.
         */
        private GroupDto group = new GroupDto();
        private GroupHierarchy hierarchy;

        public ObjectIdParams(Integer type, Collection<?> params) {
            super(params != null ? params.size() : 0);
            group.setTypeId(type);
            // The hierarchy must be set before addAll, since addId reads it for every item.
            hierarchy = getHierarchy(type);
            addAll(params);
        }

        @Override
        public boolean addId(Object obj) {
            // Items without a resolvable id are not looked up, and the id, possibly null, is still
            // passed to add.
            Integer objId = getId(obj);
            if (objId != null) {
                group.setObjectId(objId);
                Node node = hierarchy != null ? hierarchy.getNode(group) : null;
                if (node != null && node.getLevel() > 1) {
                    node.traverseUp(this);
                } else {
                    mergedIds.add(objId);
                }
            }
            return super.add(objId);
        }

        @Override
        public int visit(Node node) {
            // Adds the node's object id rather than its group id, so mergedIds holds object ids of
            // the type.
            mergedIds.add(node.getObjectId());
            return super.visit(node);
        }

        @Override
        public boolean evaluate(Object object) {
            // Accepts only a GroupDto whose object id was added to this collector, which is how
            // propagatePermissions keeps just the requested objects.
            return object instanceof GroupDto && contains(((GroupDto) object).getObjectId());
        }
    }


    /**
     * Inherit the permissions from parent to child nodes from the input GroupPermission list
     * to allow the next steps decide which of them is redundant or excluded to be subject for query
     */
    public static class PermissionPropagator extends RoleMapperPool implements Predicate, GroupHierarchy.Visitor {
        /**
         * Optional node filter; when null, evaluate accepts every node.
         */
        private Predicate filter;
        /**
         * The permission currently pushed down; it is set before each traverseDown and replaced by
         * the next.
         */
        private GroupRolePermissionDto permission;
        /**
         * Group to permission lists being filled; visit adds inherited entries into these same
         * lists, using the visited node as the key.
         */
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

        // Implements Predicate

        @Override
        public boolean evaluate(Object object) {
            return filter != null ? filter.evaluate(object) : true;
        }

        // Implements Visitor

        @Override
        public int visit(Node node) {
            // Returns 1 when no permission or map is set, 2 when the node already has the same
            // permission for a role of the same name, and 0 otherwise.
            int result = 1;
            if (permission != null && groupPermissions != null) {
                // Distribute the selected permission with all (project and user role applicable) inherited roles to the currently visited node from the overriden parent level
                RoleDto role = permission.getRole();
                PermissionDto perm = permission.getPermission();
                List<GroupRolePermissionDto> permRoles = groupPermissions.get(node);
                if (permRoles != null) {
                    // Check for the same permission with the same role name on this node
                    for (GroupRolePermissionDto grp : permRoles) {
                        if (IdentifiableDto.equals(perm, grp.getPermission()) &&
                                NamedDto.compareNames(role, grp.getRole()) == 0) {
                            // The existing entry may be revoked, since revoked entries are kept
                            // during propagation, so an explicit entry at this level is never
                            // duplicated by an inherited one.
                            return 2;
                        }
                    }
                }
                // Check if node is in input filter and permission role is applicable in object context
                if (evaluate(node) && (role = getRole(node, role)) != null) {
                    if (permRoles == null) {
                        groupPermissions.put(node, permRoles = new ArrayList<GroupRolePermissionDto>(8));
                    }
                    // Inherited entries carry a true flag, so they pass the granted checks that
                    // follow.
                    permRoles.add(new GroupRolePermissionDto(node, role, perm, true));
                }
                result = 0;
            }
            return result;
        }
    }


    /**
     * Comparator instance to compare the lower level permission instance
     * with the higher level permission instance by level
     */
    public static class GroupHierarchyLevelComparator extends NodeLevelComparator {

        public GroupHierarchyLevelComparator(GroupHierarchy hierarchy) {
            super(hierarchy);
        }

        public GroupDto getGroup(Object obj) {
            return obj != null ? ((GroupRolePermissionDto) obj).getGroup() : null;
        }

        /**
         * Orders permissions by the level of their group's node by taking each group and
         * delegating to NodeLevelComparator; a null element compares as a null group.
         */
        @Override
        public int compare(Object perm1, Object perm2) {
            return super.compare(getGroup(perm1), getGroup(perm2));
        }
    }

}
