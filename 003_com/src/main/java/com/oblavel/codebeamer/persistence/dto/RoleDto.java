/*
 * Holds a role's id, name, description and details, and marks copies made by clone() as linked.
 * Ordering uses case-insensitive description text, while hashing uses only the id.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

/**
 * A Role data object.
 * 
 */
public class RoleDto extends DescribeableDto implements ReferableDto {

	public static final String SYSADMIN = "sysadmin";
	
	public static final String USER = "user";
	
	public static final String PROJECT_ADMIN = "Project Admin";
	
	public static final String DEVELOPER_INTERN = "Developer - Intern";
	
	public static final String DEVELOPER_EXTERN = "Developer - Extern";
	
	public static final String STAKEHOLDER = "Stakeholder";
	
	public static final String CUSTOMER = "Customer";
	
	public static final String INTERWIKI_LINK_TYPE = "ROLE";
	
	/**
	 * Detailed description about the role.
	 */
	private String details;

	/**
	 * Whether this object is a linked copy (clones are marked linked)
	 * rather than the original data object.
	 */
	private boolean linked = false;
	
	public RoleDto() {
	}
	
	public RoleDto(Integer id) {
		super(id, null, null, null);
	}

	public RoleDto(Integer id, String name) {
		super(id, name, null, null);
	}

	/**
	 * The null check guards only details and linked. A copy keeps the source's linked flag, so
	 * copying a clone yields a linked role.
	 */
	public RoleDto(RoleDto role) {
		super(role);
		if (role != null) {
			this.details = role.getDetails();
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
		this.linked = v;
	}
	
	/**
	 * Marks the result linked, so a clone can be told apart from the object it came from.
	 */
	public Object clone() {
		RoleDto cr = (RoleDto) super.clone();
		cr.setLinked(true);
		return cr;
	}

	/**
	 * Two roles compare by description, ignoring case. Any other ReferableDto compares by short
	 * description, which for a role is its description. Other objects fall back to the parent
	 * comparison.
	 */
	public int compareTo(final Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		}
		else if (obj instanceof RoleDto) {
			RoleDto other = (RoleDto) obj;
			result = compareStringIgnoreCase(getDescription(), other.getDescription()); 
		}
		else if (obj instanceof ReferableDto) {
			ReferableDto other = (ReferableDto) obj;
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		}
		else {
			result = super.compareTo(obj);
		}
		return result;
	}
	
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj instanceof RoleDto) {
			return equals(this, (RoleDto) obj);
		}
		else {
			return false;
		}
	}

	/**
	 * All roles with a null id hash to 0.
	 */
	public int hashCode() {
		return getId() != null ? getId().hashCode() : 0;
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/role.gif";
	}

	@Override
	public String getInterwikiLink() {
		// For id 5 this gives "[ROLE:5]"; a null id yields "[ROLE:null]".
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	@Override
	public String getShortDescription() {
		return getDescription();
	}

	@Override
	public String getUrlLink() {
		return null;
	}
}
