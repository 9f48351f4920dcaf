package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Artifact which is used for group the members of the system, e.g. global roles.
 */
public interface UserGroup extends ReferableDto, Comparable<Principal>, Principal {

	/**
	 * Name of the global system administrator group.
	 */
	public static final String SYSADMIN = "sysadmin";

	/**
	 * Name of the group of ordinary users.
	 */
	public static final String USER = "user";

	Integer getId();

	ArtifactDto getAttributes();

	/**
	 * @see ArtifactDto#hasPermission(EntityPermission...)
	 */
	boolean hasPermission(EntityPermission<UserDto>... permissions);

	/**
	 * @see ArtifactDto#getPermissions()
	 */
	Set<UserPermission> getPermissions();

	/**
	 * Users belonging to this group.
	 */
	List<UserDto> getMembers();

	/*
	 * The membership methods of java.security.acl.Group, which the JDK no longer has.
	 */
	boolean addMember(Principal user);

	boolean removeMember(Principal user);

	boolean isMember(Principal member);

	Enumeration<? extends Principal> members();
}
