/*
 * Presents a stored group definition artifact as a user group: the artifact supplies id, name,
 * description and permissions, and a separate list holds the member users. The artifact's status
 * id serves as the permission bitmask, which hasPermission tests against each requested permission
 * and getPermissions decodes into a set of enum values. Membership methods accept only UserDto
 * principals and change the member list in place, and equality goes by id against other groups or
 * group definition artifacts.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.iterators.IteratorEnumeration;

/**
 * This class stores the configuration of a role/group. A virtual group that corresponds to a role.
 *
 */
public class GroupConfiguration implements UserGroup {
	private ArtifactDto attributes;
	private List<UserDto> members;
	
	/**
	 * The definition must not be null, since id, name, description, hash code and string form all
	 * read from it; the members list is kept by reference.
	 */
	public GroupConfiguration(ArtifactDto definition, List<UserDto> members) {
		this.attributes = definition;
		this.members = members;
	}

	@Override
	public Integer getId() {
		return attributes.getId();
	}

	@Override
	public String getName() {
		return attributes.getName();
	}

	@Override
	public String getShortDescription() {
		return attributes.getDescription();
	}

	@Override
	public ArtifactDto getAttributes() {
		return attributes;
	}

	@Override
	public boolean hasPermission(EntityPermission<UserDto> ... permissions) {
		if (permissions != null && permissions.length > 0) {
			// A missing status or status id gives bitmask 0, which is still passed to each
			// permission's check.
			int bitmask = attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId().intValue() : 0;
			for (EntityPermission<UserDto> permission : permissions) {
				if (permission != null && permission.check(bitmask)) {
					return true;
				}
			}
		}
		// Reached for a null or empty argument, or when no given permission passes its check.
		return false;
	}

	@Override
	public Set<UserPermission> getPermissions() {
		return EnumSetHandler.decode(UserPermission.class, attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId().longValue() : 0);
	}

	@Override
	public String getUrlLink() {
		return "/sysadmin/editGroup.spr?groupId=" + getId();
	}

	@Override
	public String getInterwikiLink() {
		return "[GROUP:" + getId() + "]";
	}
	
	@Override
	public String getIconUrl() {
		return "/images/entity/role.gif";
	}

	@Override
	public boolean addMember(Principal user) {
		if (user instanceof UserDto && !isMember(user)) {
			// An empty list is replaced rather than appended to, so the constructor's list only
			// changes once it already holds a member; a non-empty list grows in place.
			if (members == null || members.isEmpty()) {
				members = new ArrayList<UserDto>();
			}
			return members.add((UserDto) user);
		}
		return false;
	}

	@Override
	public boolean removeMember(Principal user) {
		if (user instanceof UserDto && members != null) {
			// Removal goes by the list's equals test, so only the first matching entry is dropped.
			return members.remove(user);
		}
		return false;
	}

	@Override
	public boolean isMember(Principal user) {
		if (user instanceof UserDto && members != null) {
			return members.contains(user);
		}
		return false;
	}

	@Override
	public List<UserDto> getMembers() {
		return members;
	}

	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Enumeration<? extends Principal> members() {
		// Yields no members if the group was built with null members and no member was ever added.
		return new IteratorEnumeration(members != null ? members.iterator() : Collections.emptyList().iterator());
	}

	@Override
	public int hashCode() {
		return attributes.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof UserGroup) {
			UserGroup other = (UserGroup) obj;
			// Groups match by id alone, whatever their names or members.
			return getId().equals(other.getId());
		}
		if (obj instanceof ArtifactDto) {
			ArtifactDto other = (ArtifactDto) obj;
			// 18 is the artifact type id of group definitions
			return other.isA(18) && getId().equals(other.getId());
		}
		return false;
	}

	@Override
	public int compareTo(Principal other) {
		if (other == this) {
			return 0;
		}
		if (other != null) {
			// Orders groups and other principals by name; a null principal yields -1, so this
			// group sorts before it.
			return NamedDto.compareString(getName(), other.getName());
		}
		return -1;
	}

	@Override
	public String toString() {
		return attributes.toString();
	}
}
