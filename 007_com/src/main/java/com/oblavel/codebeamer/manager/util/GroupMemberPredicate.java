/*
 * Tests whether a user belongs to any of a set of roles and holds any of a set of permissions,
 * reading the user's membership from the session ACL cache or from a fresh cache when the session
 * has none.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Predicate to filter the users who are directly or indirectly members of the roles.
 *
 */
public class GroupMemberPredicate implements FilterPredicate<UserDto> {
	private Set<Integer> groupIds;
	private int permissions;

	public GroupMemberPredicate(Set<Integer> groupIds, EnumSet<UserPermission> permissions) {
		this.groupIds = groupIds;
		// Stored as the encoded bitmask narrowed to int; a value of 0 turns the permission test
		// off in apply.
		this.permissions = (int) EnumSetHandler.encode(permissions);
	}

	/**
	 * Only {@link UserDto} instances can match this predicate.
	 */
	@Override
	public boolean evaluate(Object object) {
		return (object instanceof UserDto) && apply((UserDto) object);
	}

	@Override
	public boolean apply(UserDto user) {
		if (user != null && user.getId() != null) {
			Membership member = getAcl().getUserGroupMembership(user);
				// A null or empty group set accepts any role, and the permission test needs only
				// one shared bit: required bits 6 and member bits 4 give 6 & 4 = 4, a match.
				return member != null && ((groupIds == null || groupIds.isEmpty() || CollectionUtils.containsAny(member.getRoleIds(), groupIds)) &&
						(permissions == 0 || (member.getPermissions() & permissions) > 0));
		}
		return false;
	}
	
	protected AclCache getAcl() {
		AclCache acl = SessionCache.getInstance();
		return acl != null ? acl : new AclCache();
	}
}
