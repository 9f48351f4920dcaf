package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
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
 * DTO-handler: Utilities for extracting a field value from a TrackerItemDto,
 * doing ACL and other related queries, etc.
 */
public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	private static final UserDao userDao = UserDaoImpl.getInstance();


	/** ID of the standard, label-based member field: "Staff". */
	public static final Integer STAFF_LABEL_ID = 83;


	// Principal predicates (predicates for different types of members):
	/**
	 * Decides whether a given object is a user.
	 */
	public static final Predicate UserPredicate = new Predicate() {
		@Override
		public boolean evaluate(Object object) {
			return object instanceof UserDto;
		}
	};

	public static final Predicate RolePredicate = new Predicate() {
		@Override
		public boolean evaluate(Object object) {
			return object instanceof RoleDto;
		}
	};

	public static final Predicate GroupPredicate = new Predicate() {
		@Override
		public boolean evaluate(Object object) {
			return ((object instanceof ArtifactDto) && ((ArtifactDto)object).isA(18));
		}
	};

	protected EntityCache entityCache; // Reference to the entity cache to use.


	/**
	 * Filters the given item staff (role ID to user IDs) down to the roles having 'view'
	 * permission on the item's tracker and the users actually holding those roles in the
	 * item's project.
	 *
	 * @param item
	 * @param staff
	 * @return /
	 */
	public Map<Integer, Set<Integer>> checkItemStaff(TrackerItemDto item, Map<Integer, Set<Integer>> staff) {
		Map<Integer, Set<Integer>> result = Collections.emptyMap();

		if ((item != null) && (item.getTracker() != null) && (staff != null) && (staff.size() > 0)) {
			// Resolve standard, label-based member field as being a special field:
			TrackerLayoutLabelDto staffField = getTrackerField(getItemLayout(item), STAFF_LABEL_ID);

			// If there is a field with label ID 83 on the current tracker layout and its access
			// control applies, then (only) the members associated with the specific roles
			// being allowed to "View" the item are subject to be included in the resulting list of
			// members:
			if ((staffField != null) && (Integer.valueOf(0).equals(staffField.getAccessCtrl()) ||
					((staffField.getAccessPermissions() != null) && (staffField.getAccessPermissions().size() > 0)))) {
				Set<Integer> allowedRoleIds = entityCache.getAclCache().getRolesWithObjectPermission(
						item.getTracker(), TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);

				if (allowedRoleIds != null && allowedRoleIds.size() > 0) {
					result = new HashMap<Integer, Set<Integer>>(staff.size());
					for (Map.Entry<Integer, Set<Integer>> role : staff.entrySet()) {
						if (allowedRoleIds.contains(role.getKey()) && role.getValue() != null) {
							// The role has "View" permission on the current tracker -- now check if the members
							// designated within the current role are actual members of the project from which we
							// got the staff object, and if yes, then add them to the list to return:
							Set<Integer> userIds = new HashSet<Integer>(role.getValue().size());

							for (Integer userId : role.getValue()) {
								if (entityCache.getAclCache().isUserInRole(
										entityCache.getUser(userId), item.getProject().getId(), role.getKey())) {
									userIds.add(userId);
								}
							}
							if (userIds.size() > 0) {
								result.put(role.getKey(), userIds);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the set of all users having the given role in the project of the given tracker
	 * item -- either directly or indirectly.
	 *
	 * @param item /
	 * @param role /
	 * @return /
	 */
	public Set<UserDto> getItemRoleMembers(TrackerItemDto item, RoleDto role, boolean onlyDirect) {
		List<UserDto> members = null;

		if ((item != null) && (role != null) && (role.getId() != null)) {
			// Check whether "individually assigned (special)" staff members exist for the current role:
			Set<Integer> memberIds = getItemStaff(item).get(role.getId());

			// Only a non-empty staff entry overrides; an empty set falls through to the
			// project-level lookup, the same as no entry.
			if (memberIds != null && memberIds.size() > 0) {
				members = entityCache.get(UserDto.class, memberIds);
			} else if (item.getProject() != null) {
				// The last argument is the inverse of onlyDirect, so indirect (e.g. group-derived)
				// role holders are included unless onlyDirect is set.
				members = userDao.findByProjectIdAndRoles(
						getUser(), item.getProject().getId(),
						PersistenceUtils.createSingleItemList(role),
						!onlyDirect);
			}
		}
		// The empty result is immutable, so callers that remove from it
		// (filterUsersWithItemAccess) only work because that method skips empty sets.
		return ((members != null && members.size() > 0) ? new TreeSet<>(members) : Collections.emptySet());
	}

	/**
	 * Groups holding the role in the item's project, but only when the item has no individually
	 * assigned staff for that role; otherwise the result is empty, mirroring the precedence in
	 * getItemRoleMembers.
	 */
	public Set<ArtifactDto> getItemRoleGroups(TrackerItemDto item, RoleDto role) {
		Set<ArtifactDto> result = Collections.emptySet();

		if (item != null && item.getProject() != null && role != null && role.getId() != null) {
			// Step #1 -- groups are only looked up if no "individually assigned (special)" staff members
			// exist for the current role:
			Set<Integer> memberIds = getItemStaff(item).get(role.getId());
			if (memberIds == null || memberIds.isEmpty()) {
				// Step #2 -- check whether a group has been assigned to the searched role. Add it to the resulting set if so:
				Map<Integer, Set<ReferenceDto<?>>> projMembers = ProjectDaoImpl.getInstance().getProjectMembers(
						item.getProject().getId(), role.getId(), new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, null));
				Set<ReferenceDto<?>> groupRefs = projMembers.get(role.getId());

				if (groupRefs != null && groupRefs.size() > 0) {
					// Resolution may drop references that cannot be loaded, which is why the size
					// is checked again below.
					entityCache.resolve(groupRefs, true);

					if (groupRefs.size() > 0) {
						result = new TreeSet<>();
						for (ReferenceDto<?> groupRef : groupRefs) {
							// The ARTIFACT_TYPE filter can still return artifacts that are not
							// groups; only those passing GroupPredicate are kept.
							if (GroupPredicate.evaluate(groupRef.getDto())) {
								result.add((ArtifactDto)groupRef.getDto());
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Only the group's memberships are resolved; a non-group artifact, or null, yields an
	 * immutable empty set.
	 */
	public Set<UserDto> getGroupMembers(UserDto user, ArtifactDto group) {
		List<UserDto> members = null;

		if (GroupPredicate.evaluate(group)) {
			members = userDao.findById(user, userDao.getGroupMemberships(group.getId(), true).keySet());
		}
		return ((members != null && members.size() > 0) ? new TreeSet<>(members) : Collections.emptySet());
	}


	/**
	 * Process the given string containing either a single reference or a list of references
	 * into a list of entities pointed to: either users, roles, or groups or even tracker
	 * layout fields of type 'member field'
	 *
	 * @param user
	 * @param refs
	 * @return /
	 */
	public List<? extends NamedDto> decodePrincipals(UserDto user, String refs) {
		List<NamedDto> result = Collections.emptyList();
		List<ReferenceDto<?>> memberRefs = decodeFieldReferences(null, refs);

		if (memberRefs != null && memberRefs.size() > 0) {
			result = new ArrayList<>(memberRefs.size());

			for (ReferenceDto<?> memberRef : memberRefs) {
				if (memberRef != null && memberRef.getId() != null) {
					if (EntityCache.USER_TYPE.equals(memberRef.getTypeId())) {
						// A user ID of -1 stands for the current user, resolved via
						// getCurrentUser(user) instead of the cache.
						UserDto member = (memberRef.getId() == -1 ? getCurrentUser(user) : getEntityCache().getUser(memberRef.getId()));

						if (member != null) {
							result.add(member);
						}
					} else if (EntityCache.ROLE_TYPE.equals(memberRef.getTypeId())) {
						RoleDto role; // The role 'without' context:

						if ((role = getEntityCache().getRole(memberRef.getId())) != null) {
							result.add(role);
						}
					} else if (EntityCache.ARTIFACT_TYPE.equals(memberRef.getTypeId())) {
						ArtifactDto group = getEntityCache().getArtifact(memberRef.getId());

						if (GroupPredicate.evaluate(group)) {
							result.add(group);
						}
					} else if (EntityCache.TRACKER_TYPE.equals(memberRef.getTypeId()) && (memberRef instanceof VersionReferenceDto)) {
						VersionReferenceDto<?> tracker = (VersionReferenceDto<?>)memberRef;
						TrackerLayoutLabelDto field = getBasicLayout((Integer)tracker.getId()).getField((Integer)tracker.getVersion());

						if ((field != null) && isMemberField(field)) {
							result.add(field);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Resolves the given member reference (tracker item member predicate) into the set
	 * of users (class: {@link TreeSet}) actually referenced as members for the item.
	 *
	 * @param item Tracker item to resolve members for.
	 * @param user Current user on behalf of the querying is done.
	 * @param members Tracker item member predicate to resolve. The following types of
	 * 	 {@link UserDto users}, {@link RoleDto roles}, {@link ArtifactDto groups} (see
	 *   predicates {@link #UserPredicate},{@link #RolePredicate},{@link #GroupPredicate}),
	 *   {@link String}s or {@link Collection}s of the previous.
	 * @param onlyWithItemAccess TRUE to return not only the (active) users having
	 *	 some role in the item's project (resolving from the given members) but also only
	 * 	 those (active) users as members having 'view' permission on the item.
	 * @return /
	 */
	public Set<UserDto> resolveItemMembers(UserDto user, TrackerItemDto item,
			Object members, boolean onlyDirect, boolean onlyWithItemAccess) {
		// The dispatch order matters: a single user, role, group or member field is handled
		// directly, and only otherwise is a String decoded and a Collection expanded element by
		// element. Unsupported types yield an empty set.
		Set<UserDto> result = Collections.emptySet();

		if (UserPredicate.evaluate(members)) {
			// Wrapped in a new TreeSet so the access filter at the end can remove from it.
			result = new TreeSet<>(Collections.singleton((UserDto)members));
		} else if (RolePredicate.evaluate(members)) {
			result = getItemRoleMembers(item, (RoleDto)members, onlyDirect);
		} else if (GroupPredicate.evaluate(members)) {
			result = getGroupMembers(user, (ArtifactDto)members);
		} else if (((FilterPredicate)MemberFieldPredicate).evaluate(members)) {
			// A member field resolves to that field's current value on the item, which is fed back
			// into this method; a field whose value names itself would recurse.
			result = resolveItemMemberFieldUsers(user, item, ((TrackerLayoutLabelDto)members).getId(), (String)null, onlyDirect, onlyWithItemAccess);
		} else {
			if (members instanceof String) {
				members = decodePrincipals(user, (String)members);
			}
			if (members instanceof Collection<?>) {
				Collection<?> memberCollection = (Collection<?>)members;

				if (memberCollection.size() > 0) {
					result = new TreeSet<>();

					for (Object member : memberCollection) {
						if (UserPredicate.evaluate(member)) {
							result.add((UserDto)member);
						} else if (RolePredicate.evaluate(member)) {
							result.addAll(getItemRoleMembers(item, (RoleDto)member, onlyDirect));
						} else if (GroupPredicate.evaluate(member)) {
							result.addAll(getGroupMembers(user, (ArtifactDto)member));
						} else if (((FilterPredicate)MemberFieldPredicate).evaluate(member)) {
							result.addAll(resolveItemMemberFieldUsers(user, item, ((TrackerLayoutLabelDto)member).getId(),
									(String)null, onlyDirect, onlyWithItemAccess));
						}
					}
				}
			}
		}
		// The filter mutates the set in place. When the result is the immutable empty set this is
		// harmless because the filter skips empty sets.
		return onlyWithItemAccess ? filterUsersWithItemAccess(item, result) : result;
	}

	/**
	 * Do the necessary ACL queries and return only those users, which are activated and
	 * have 'view' permission on the item.
	 *
	 * @param item
	 * @param users
	 * @return /
	 */
	public Set<UserDto> filterUsersWithItemAccess(TrackerItemDto item, Set<UserDto> users) {
		if ((item != null) && (users != null) && (users.size() > 0)) {
			for (Iterator<UserDto> it = users.iterator(); it.hasNext(); ) {
				UserDto user = it.next();

				if ((! user.isActivated()) || (! isReadable(user, item))) {
					it.remove();
				}
			}
		}
		return users;
	}

	public Set<ArtifactDto> resolveItemGroups(UserDto user, TrackerItemDto item,
			Object members, boolean onlyWithItemAccess, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
		Set<ArtifactDto> result = Collections.emptySet();

		if (GroupPredicate.evaluate(members)) {
			result = new TreeSet<>(Collections.singleton((ArtifactDto)members));
		} else if (RolePredicate.evaluate(members)) {
			result = getItemRoleGroups(item, (RoleDto)members);
		} else if (((FilterPredicate)MemberFieldPredicate).evaluate(members)) {
			result = resolveItemMemberFieldGroups(user, item, ((TrackerLayoutLabelDto)members).getId(),
					(String)null, onlyWithItemAccess, projRoleMembers);
		} else {
			if (members instanceof String) {
				members = decodePrincipals(user, (String)members);
			}

			if (members instanceof Collection<?>) {
				Collection<?> memberCollection = (Collection<?>)members;

				if (memberCollection.size() > 0) {
					result = new TreeSet<>();

					for (Object member : memberCollection) {
						if (GroupPredicate.evaluate(member)) {
							result.add((ArtifactDto)member);
						} else if (RolePredicate.evaluate(member)) {
							result.addAll(getItemRoleGroups(item, (RoleDto)member));
						} else if (((FilterPredicate)MemberFieldPredicate).evaluate(member)) {
							result.addAll(resolveItemMemberFieldGroups(user, item, ((TrackerLayoutLabelDto)member).getId(),
									(String)null, onlyWithItemAccess, projRoleMembers));
						}
					}
				}
			}
		}
		// projRoleMembers is passed through to the ACL cache so repeated permission lookups can
		// reuse project role memberships.
		return onlyWithItemAccess ? filterGroupsWithItemAccess(item, result, projRoleMembers) : result;
	}

	/**
	 * Filters the set in place. If no group at all has 'view' on the tracker, every group is
	 * removed instead of none.
	 */
	public Set<ArtifactDto> filterGroupsWithItemAccess(TrackerItemDto item, Set<ArtifactDto> groups, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
		if (item != null && groups != null && groups.size() > 0) {
			// Get the set of group IDs having 'view' permission on the tracker:
			Set<Integer> allowedGroupIds = PersistenceUtils.grabIdSet(entityCache.getAclCache().getMembersWithObjectPermission(
					item.getTracker(), new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, null), projRoleMembers, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own));

			if (allowedGroupIds != null && allowedGroupIds.size() > 0) {
				// It is only the groups having 'view' permission (including the project-level permissions of course)
				// to be accepted as members, all others should be filtered out:
				for (Iterator<ArtifactDto> it = groups.iterator(); it.hasNext(); ) {
					ArtifactDto group = it.next();

					if (group == null || (! allowedGroupIds.contains(group.getId()))) {
						it.remove();
					}
				}
			} else {
				// No groups having 'view' permission on the tracker are found -- means no groups can
				// exist in the resulting set to return after all:
				groups.clear();
			}
		}
		return groups;
	}

	/**
	 * Resolves the given member reference (tracker item member predicate) into the set
	 * of user roles actually referenced as possible payload roles for the item.
	 *
	 * @param item Tracker item to resolve roles for.
	 * @param user Current user on behalf of the querying is done.
	 * @param members Tracker item member predicate to resolve: {@link RoleDto roles}
	 *   (see predicate {@link #RolePredicate}), member fields,
	 *   {@link String}s or {@link Collection}s of the previous.
	 * @param onlyWithItemAccess TRUE to return only those roles having 'view'
	 * 	 permission on the item's tracker.
	 * @return /
	 */
	public Set<RoleDto> resolveItemRoles(UserDto user, TrackerItemDto item,
			Object members, boolean onlyWithItemAccess) {
		Set<RoleDto> result = Collections.emptySet();

		if (RolePredicate.evaluate(members)) {
			result = new TreeSet<>(Collections.singleton((RoleDto)members));
		} else if (((FilterPredicate)MemberFieldPredicate).evaluate(members)) {
			result = resolveItemMemberFieldRoles(user, item, ((TrackerLayoutLabelDto)members).getId(), (String)null, onlyWithItemAccess);
		} else {
			if (members instanceof String) {
				members = decodePrincipals(user, (String)members);
			}
			if (members instanceof Collection<?>) {
				Collection<?> memberCollection = (Collection<?>)members;

				if (memberCollection.size() > 0) {
					result = new TreeSet<>();

					for (Object member : memberCollection) {
						if (RolePredicate.evaluate(member)) {
							result.add((RoleDto)member);
						} else if (((FilterPredicate)MemberFieldPredicate).evaluate(member)) {
							result.addAll(resolveItemMemberFieldRoles(user, item, ((TrackerLayoutLabelDto)member).getId(),
									(String)null, onlyWithItemAccess));
						}
					}
				}
			}
		}
		// As for users, the role filter mutates the result in place.
		return onlyWithItemAccess ? filterRolesWithItemAccess(item, result) : result;
	}

	/**
	 * Filters the set in place. An empty allowed-role set clears all roles rather than skipping
	 * the filter.
	 */
	public Set<RoleDto> filterRolesWithItemAccess(TrackerItemDto item, Set<RoleDto> roles) {
		if ((item != null) && (roles != null) && (roles.size() > 0)) {
			// Figure out the set of role IDs having 'view' permission on the tracker:
			Set<Integer> allowedRoleIds = entityCache.getAclCache().getRolesWithObjectPermission(
					item.getTracker(), TrackerPermission.issue_view, TrackerPermission.issue_view_not_own);

			if (allowedRoleIds != null && allowedRoleIds.size() > 0) {
				// It is only the roles having 'view' permission on the tracker, which should be accepted as possible
				// payload roles of the item, all others should be filtered out:
				for (Iterator<RoleDto> it = roles.iterator(); it.hasNext(); ) {
					RoleDto role = it.next();

					if (role == null || (! allowedRoleIds.contains(role.getId()))) {
						it.remove();
					}
				}
			} else {
				// No roles having 'view' permission on the tracker are found -- means no roles can
				// exist in the resulting set to return after all:
				roles.clear();
			}
		}
		return roles;
	}

	/**
	 * Returns the value itself if it is a member type the field accepts and, when requested, that
	 * member can read the item; otherwise null. The numbers 2, 4 and 8 are the member-type flags
	 * tested for users, groups and roles respectively.
	 */
	public NamedDto checkItemMemberFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field,
			Object value, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {
		NamedDto result = null;

		if ((field != null) && field.isUserReferenceField()) {
			if (UserPredicate.evaluate(value)) {
				UserDto member = (UserDto)value;

				if (field.allowsMemberType(2) &&
						(! onlyWithItemAccess || (member.isActivated() && isReadable(member, item)))) {
					result = member;
				}
			} else if (GroupPredicate.evaluate(value)) {
				ArtifactDto group = (ArtifactDto)value;

				if (field.allowsMemberType(4) &&
						(! onlyWithItemAccess || isReadable(group, item, projRoleMembers))) {
					result = group;
				}
			} else if (RolePredicate.evaluate(value)) {
				RoleDto role = (RoleDto)value;

				if (field.allowsMemberType(8) &&
						(! onlyWithItemAccess || isReadable(role, item))) {
					result = role;
				}
			}
		}
		return result;
	}

	/**
	 * Check the given member field value(s) and return only those members, which the field
	 * allows (and, if requested, which have 'view' permission on the item), or NULL.
	 *
	 * @param item
	 * @param field
	 * @param members
	 * @param projRoleMembers
	 * @param onlyWithItemAccess
	 * @return /
	 */
	public List<? extends NamedDto> checkItemMemberFieldValues(TrackerItemDto item, TrackerLayoutLabelDto field,
			Object members, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, boolean onlyWithItemAccess) {
		// Null (not an empty list) is returned when the input is null or the field is not a member
		// field; an empty collection also leaves the result null.
		List<NamedDto> result = null;

		if ((item != null) && (field != null) && field.isUserReferenceField() && (members != null)) {
			NamedDto member = null;

			if (members instanceof String) {
				members = decodeFieldValue(field, (String)members);
			}

			if (members instanceof Collection<?>) {
				Collection<?> values = (Collection<?>)members;

				if (values.size() > 0) {
					result = new ArrayList<>(values.size());

					for (Object value : values) {
						if ((member = checkItemMemberFieldValue(item, field, value, projRoleMembers, onlyWithItemAccess)) != null) {
							result.add(member);
						}
					}
				}
			} else if ((member = checkItemMemberFieldValue(item, field, members, projRoleMembers, onlyWithItemAccess)) != null) {
				// A single accepted value gives an immutable one-element list.
				result = Collections.singletonList(member);
			}
		}
		return result;
	}

	/**
	 * Resolves the members of the indicated tracker item field into the set of
	 * actual users (object type: {@link UserDto}) expected to be the users as
	 * members identified by the field's current value.
	 *
	 * @param item
	 * @param fieldId
	 * @param fieldName
	 * @param onlyDirect
	 * @param onlyWithItemAccess
	 * @return /
	 */
	public Set<UserDto> resolveItemMemberFieldUsers(UserDto user, TrackerItemDto item, Integer fieldId,
			String fieldName, boolean onlyDirect, boolean onlyWithItemAccess) {
		return resolveItemMembers(user, item, getItemFieldValueByFieldIdOrName(user, item, fieldId, fieldName),
				onlyDirect, onlyWithItemAccess);
	}
	public Set<UserDto> resolveItemMemberFieldUsers(UserDto user, TrackerItemDto item, String fieldName,
			boolean onlyDirect, boolean onlyWithItemAccess) {
		return resolveItemMembers(user, item, getItemFieldValueByFieldName(user, item, fieldName),
				onlyDirect, onlyWithItemAccess);
	}

	public Set<ArtifactDto> resolveItemMemberFieldGroups(UserDto user, TrackerItemDto item, Integer fieldId,
			String fieldName, boolean onlyWithItemAccess, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers) {
		return resolveItemGroups(user, item, getItemFieldValueByFieldIdOrName(user, item, fieldId, fieldName),
								 onlyWithItemAccess, projRoleMembers);
	}

	public Set<RoleDto> resolveItemMemberFieldRoles(UserDto user, TrackerItemDto item, Integer fieldId,
			String fieldName, boolean onlyWithItemAccess) {
		return resolveItemRoles(user, item, getItemFieldValueByFieldIdOrName(user, item, fieldId, fieldName), onlyWithItemAccess);
	}


	/**
	 * Get the possible item roles of the given user on the given tracker item,
	 * taking into account: The project-level roles of the user within the target
	 * project and other (e.g. item-level) assignments on the item as well.
	 *
	 * @param user /
	 * @param item /
	 * @return IDs of those roles held by the given user which belong to the item
	 * 	 either directly (item-level staff) or indirectly (project-level role).
	 */
	public Set<Integer> getUserItemRoles(UserDto user, TrackerItemDto item) {
		Set<Integer> roles = Collections.emptySet();

		if ((item != null) && (item.getId() != null) && (item.getProject() != null)) {
			roles = entityCache.getAclCache().getUserProjectRoles(
					user, item.getProject().getId());

			// Filter out the roles, which have no assigned user corresponding to the current user:
			if (roles != null && roles.size() > 0) {
				// Item staff narrows project roles: a role with a staff entry is kept only if the
				// user is listed there; roles without an entry stay as granted by the project.
				Map<Integer, Set<Integer>> special = getItemStaff(item);

				if (special != null && special.size() > 0) {
					// The user's set of project-roles is still changeable:
					roles = new HashSet<Integer>(roles);

					for (Iterator<Integer> it = roles.iterator(); it.hasNext(); ) {
						Integer role = it.next();
						Set<Integer> members = special.get(role);

						// An empty staff set for a role removes that role for every user, unlike
						// getItemRoleMembers, which treats an empty set as absent.
						if ((members != null) && (! members.contains(user.getId()))) {
							it.remove();
						}
					}
				}
			}
		}
		return roles;
	}  // getUserItemRoles()

	public Set<Integer> getUserItemRoles(TrackerItemDto item) {
		return getUserItemRoles(this.getUser(), item);
	} // getUserItemRoles()


	/**
	 * Get access type constants of the given user on the given tracker item.
	 *
	 * @param user /
	 * @param item /
	 * @return via {@link #getUserItemRoles}.
	 */
	public int getUserItemAccess(UserDto user, TrackerItemDto item) {
		int result = 0;

		if ((user != null) && (user.getId() != null) &&
				(item != null) && (item.getTracker() != null)) {
			if (item.getId() == null) {
				// No item ID -- means a virtual item (permission check from tracker):
				result = entityCache.getAclCache().getAccess(user, item.getTracker());
			} else {
				// Resolve project-roles of the user:
				Set<Integer> roles = getUserItemRoles(user, item);

				// Collect all access permissions available for the tracker associated with
				// the item (including access permissions came from an eventually present
				// project):
				if (roles != null && roles.size() > 0) {
					// The null second argument requests the tracker's permissions without
					// narrowing to a single role; project-inherited permissions are included.
					Collection<? extends AccessPermissionDto> perms =
							entityCache.getAclCache().getObjectAccessPermissions(
									item.getTracker().getId(), (Integer)null);

					if ((perms != null) && (perms.size() > 0)) {
						AccessPermissionDto granted = new AccessPermissionDto();

						for (AccessPermissionDto perm : perms) {
							Integer role;
							int delta = perm.getAccess();

							// Access bits accumulate as a union over all permission entries whose
							// role the user holds; entries already fully covered by granted bits
							// are skipped. Entries without a role ID never contribute.
							if ((! granted.hasAccess(delta)) &&
									((role = perm.getRoleId()) != null)) {
								if (roles.contains(role)) {
									granted.grant(delta);
								}
							}
						}
						// Stays 0 when no held role matches, meaning no access at all.
						result = granted.getAccess();
					}
				}
			}
		}
		return result;
	}  // getUserItemAccess()

	public int getUserItemAccess(TrackerItemDto item) {
		return getUserItemAccess(this.getUser(), item);
	} // getUserItemAccess()


	public boolean checkUserItemPermission(TrackerItemDto item, TrackerPermission...permissions) {
		return checkUserItemPermission(
				getUser(), item, permissions);
	} // checkUserItemPermission()

	/**
	 * Check if the given user has the permissions on the item indicated via the given
	 * set of permissions.
	 *
	 * @param user /
	 * @param item /
	 * @param permissions The set of required permissions.
	 * @return TRUE if the user has some access on the item and all of the given permissions.
	 * @see #getUserItemAccess(UserDto,TrackerItemDto)
	 */
	public boolean checkUserItemPermission(
			UserDto user, TrackerItemDto item, TrackerPermission...permissions) {
		if ((user != null) && (user.getId() != null) && (item != null) && (item.getTracker() != null)) {
			int access = getUserItemAccess(user, item);

			// Zero access fails the check even when no specific permissions are requested; with no
			// permissions, any non-zero access is enough.
			if (access != 0) {
				if (permissions != null && permissions.length > 0) {
					for (TrackerPermission permission : permissions) {
						// Null entries in the permission list are ignored rather than failing the
						// check.
						if ((permission != null) && (! permission.check(access))) {
							return false;
						}
					}
				}
				return true;
			}
		}
		return false;
	} // checkUserItemPermission()


	public <T extends TrackerItemDto> List<T> filterItemsWhereUserHasPermission(
			UserDto user, Collection<T> items, TrackerPermission...permissions) {
		// The returned list is immutable when nothing is checked; note that an empty permission
		// array returns no items at all rather than all of them.
		List<T> result = Collections.emptyList();

		if ((user != null) && (user.getId() != null) && (items != null) && (items.size() > 0) &&
				(permissions != null) && (permissions.length > 0)) {
			result = new ArrayList<>(items.size());

			for (T item : items) {
				if (checkUserItemPermission(user, item, permissions)) {
					result.add(item);
				}
			}
		}
		return result;
	}
}
