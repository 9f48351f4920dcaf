/*
 * Holds a project role whose id, description, project, template and permission bits are packed
 * into one ArtifactDto, while the optional RoleDto type supplies the name and a fallback id. The
 * getters read those values back from the artifact. The permission bits travel as the id of the
 * artifact status and are decoded into ProjectPermission sets or tested against EntityPermission
 * arguments. Membership calls act on the list given to the constructor.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;

import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Read-only Role configuration.
 * This is a simple configuration object for non-pre-loaded roles.
 * These roles may not have @RoleDto type yet.
 *
 */
public class RoleConfiguration implements ProjectRole {

	private RoleDto type;

	private ArtifactDto attributes;

	private List<Principal> members;

	/** template identifier */
	public static final String ROLE_TEMPLATE = "template";

	public RoleConfiguration(ProjectDto project, Integer id, RoleDto type, String description, String template, int permissions, List<Principal> members) {
		super();
		this.type = type;
		// The artifact takes the explicit id and the type's name, or a null name when there is no
		// type.
		this.attributes = new ArtifactDto(id, type != null ? type.getName() : null);
		// The type's id is kept as the generic reference id even when an explicit id is given.
		this.attributes.setGenericReferenceId(type != null ? type.getId() : null);
		this.attributes.setDescription(description);
		this.attributes.setProject(project);
		// The template is stored as a string attribute under ROLE_TEMPLATE so that getTemplate can
		// read it back by the same key.
		this.attributes.setString(ROLE_TEMPLATE, template);
		// The permission bits become the id of the status object, which is where getBitmask looks
		// for them.
		this.attributes.setStatus(new ArtifactStatusDto(permissions, null));
		// The list reference itself is stored, so addMember and removeMember change the caller's
		// list.
		this.members = members;
	}

	/**
	 * @see ProjectRole#getProject()
	 */
	@Override
	public ProjectDto getProject() {
		return attributes.getProject();
	}

	/**
	 * @see ProjectRole#getType()
	 */
	@Override
	public RoleDto getType() {
		return type;
	}

	/**
	 * @see ProjectRole#getId()
	 */
	@Override
	public Integer getId() {
		// An explicit id wins over the type's id: with id null and a type id of 5 the result is 5,
		// and with both missing it is null.
		return attributes.getId() != null ? attributes.getId() : type != null ? type.getId() : null;
	}

	/**
	 * @see ProjectRole#getName()
	 */
	@Override
	public String getName() {
		return type != null ? type.getName() : null;
	}

	/**
	 * @see ProjectRole#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		return attributes.getDescription();
	}

	@Override
	public ArtifactDto getAttributes() {
		return attributes;
	}

	/* (non-Javadoc)
	 * @see ProjectRole#getTemplate()
	 */
	@Override
	public String getTemplate() {
		return attributes.getString(ROLE_TEMPLATE);
	}

	/**
	 * @return permission flags
	 */
	@Override
	public int getBitmask() {
		// A missing status or status id gives 0, which means no permission bits are set.
		return attributes.getStatus() != null && attributes.getStatus().getId() != null ? attributes.getStatus().getId().intValue() : 0;
	}

	/**
	 * @return permission bitset
	 */
	@Override
	public Set<ProjectPermission> getPermissions() {
		// Each set bit of the mask is turned into its ProjectPermission constant.
		return EnumSetHandler.decode(ProjectPermission.class, getBitmask());
	}

	/**
	 * @see ProjectRole#hasPermission(EntityPermission)
	 */
	@Override
	public boolean hasPermission(EntityPermission<ProjectDto> ... permissions) {
		// A null or empty argument list grants nothing, so the method returns false.
		if (permissions != null && permissions.length > 0) {
			int bits = getBitmask();
			for (EntityPermission<?> any: permissions) {
				// One passing permission is enough, and null entries are skipped.
				if (any != null && any.check(bits)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @see ProjectRole#getMembers()
	 */
	@Override
	public List<? extends Principal> getMembers() {
		return members;
	}

	/**
	 * @see RoleDto#members()
	 */
	@Override
	public Enumeration<? extends Principal> members() {
		return null;
	}

	/**
	 * @see RoleDto#addMember(Principal)
	 */
	@Override
	public boolean addMember(Principal member) {
		// The method returns false for a null member, a null list or a member already present, so
		// no duplicates are added.
		return member != null && members != null && !members.contains(member) ? members.add(member) : false;
	}

	/**
	 * @see RoleDto#removeMember(Principal)
	 */
	@Override
	public boolean removeMember(Principal member) {
		return member != null && members != null ? members.remove(member) : false;
	}

	/**
	 * @see RoleDto#isMember(Principal)
	 */
	@Override
	public boolean isMember(Principal member) {
		return member != null && members != null ? members.contains(member) : false;
	}

	/**
	 * @see ProjectRole#getUsers()
	 */
	@Override
	public List<UserDto> getUsers() {
		return null;
	}

	/**
	 * @see DisplayName#getUrlLink()
	 */
	@Override
	public String getUrlLink() {
		return null;
	}

	/**
	 * @see DisplayName#getInterwikiLink()
	 */
	@Override
	public String getInterwikiLink() {
		return null;
	}

	/**
	 * @see DisplayName#getIconUrl()
	 */
	@Override
	public String getIconUrl() {
		return null;
	}

}
