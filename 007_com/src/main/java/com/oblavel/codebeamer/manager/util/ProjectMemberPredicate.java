package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Predicate to filter the users who are directly or indirectly members of a project, in some roles
 * or with some permissions.
 */
public class ProjectMemberPredicate implements FilterPredicate<UserDto> {
	private Integer projectId;
	private Set<Integer> roleIds;
	private int permissions;

	/**
	 * roleIds is kept as given, so later changes to that set change the matching.
	 */
	public ProjectMemberPredicate(Integer projectId, Set<Integer> roleIds, EnumSet<ProjectPermission> permissions) {
		this.projectId = projectId;
		this.roleIds = roleIds;
		// The permission set is narrowed to an int bitmask, as in GroupMemberPredicate.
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
		// A user without an id never matches.
		if (user != null && user.getId() != null) {
			// A null membership means no match; otherwise e.g. mask 0b0110 matches a member with
			// 0b0100.
			Membership member = getAcl().getUserProjectMembership(user, projectId);
			// An empty or null role set matches any role, and a zero mask matches any permission;
			// otherwise the user needs at least one listed role and one of the permission bits.
			return member != null && ((roleIds == null || roleIds.isEmpty() || CollectionUtils.containsAny(member.getRoleIds(), roleIds)) &&
					(permissions == 0 || (member.getPermissions() & permissions) > 0));
		}
		return false;
	}

	protected AclCache getAcl() {
		AclCache acl = SessionCache.getInstance();
		// Without a session cache, a fresh AclCache is built for each call.
		return acl != null ? acl : new AclCache();
	}
}
