/*
 * Describes a role that can be referenced from wiki text as "[ROLE:id]" and adds details, a
 * template and a linked flag to its inherited id, name and description. Roles are ordered by
 * description, ignoring case, and hashed by id. Cloning marks the copy as linked.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import org.apache.commons.lang.StringUtils;

public class RoleDto extends DescribeableDto implements ReferableDto {
	public static final String SYSADMIN = "sysadmin";
	public static final String USER = "user";
	public static final String PROJECT_ADMIN = "Project Admin";
	public static final String DEVELOPER = "Developer";
	public static final String STAKEHOLDER = "Stakeholder";

	public static final String INTERWIKI_LINK_TYPE = "ROLE";

	private String details;
	private String template;
	private boolean linked = false;

	public RoleDto() {
		super();
	}

	public RoleDto(Integer id) {
		super( id, null, null, null);
	}

	public RoleDto(Integer id, String name) {
		super( id, name, null, null);
	}

	/**
	 * Accepts null; in that case the extra fields keep their defaults, with linked false.
	 */
	public RoleDto(RoleDto role) {
		super(role);
		if (role != null) {
			this.details = role.getDetails();
			this.template = role.getTemplate();
			this.linked = role.isLinked();
		}
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean v) {
		linked = v;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		// The template is trimmed, and a blank or whitespace-only value becomes null, so
		// getTemplate never returns an empty string.
		this.template = StringUtils.trimToNull(template);
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		// Only the copy is flagged as linked; the original keeps its own flag.
		RoleDto cr = (RoleDto) super.clone();
		cr.setLinked(true);
		return cr;
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object obj) {
		// Roles compare by description ignoring case. Other referables compare by short
		// description, which for a role is also its description. Anything else falls back to the
		// base ordering.
		int result = -1;

		if(obj == this) {
			result = 0;
		}
		else if(obj instanceof RoleDto) {
			RoleDto other = (RoleDto)obj;
			result = compareStringIgnoreCase(getDescription(), other.getDescription());
		}
		else if(obj instanceof ReferableDto) {
			ReferableDto other = (ReferableDto)obj;
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		}
		else {
			result = super.compareTo(obj);
		}

		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if(obj instanceof RoleDto) {
			return equals(this, (RoleDto)obj);
		}

		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the id feeds the hash, so every role without an id hashes to 0.
		return (getId() != null) ? getId().hashCode() : 0;
	}

	public String getIconUrl() {
		return "/images/entity/role.gif";
	}

	public String getInterwikiLink() {
		// For example, id 5 gives "[ROLE:5]".
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	public String getShortDescription() {
		return getDescription();
	}

	public String getUrlLink() {
		// Roles have no URL link.
		return null;
	}
}
