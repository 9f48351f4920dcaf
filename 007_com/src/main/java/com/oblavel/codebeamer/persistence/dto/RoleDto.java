/*
 * Role value object carrying predefined system and project role names, plus a details text shown
 * as a tooltip. Identity rests on the id: hashCode uses only the id, 0 when it is null. equals
 * accepts only other RoleDto instances and then delegates to the inherited two-argument equals.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

/**
 * Contains predefined role names.
 */
public class RoleDto extends DescribeableDto implements ReferableDto {

	/**
	 * Role's all over the system.
	 */
	@Deprecated
	public static final String SYSADMIN = "sysadmin";

	@Deprecated
	public static final String USER = "user";

	/**
	 * Role's on a per-project basis.
	 */
	public static final String PROJECT_ADMIN = "Project Admin";

	public static final String DEVELOPER = "Developer";

	public static final String STAKEHOLDER = "Stakeholder";

	public static final String REVIEW = "codeBeamer Review Project Review Role";

	public static final String INTERWIKI_LINK_TYPE = "ROLE";

	/** The details (tooltip) of the role. */
	private String details;

	public RoleDto() {
		super ();
	}

	public RoleDto(final Integer id) {
		super (id, null, null, null);
	}

	public RoleDto(final Integer id, final String name) {
		super (id, name, null, null);
	}

	public RoleDto(final RoleDto role) {
		super (role);
		// A null source leaves details unset; the superclass constructor receives the null
		// unchanged.
		if (role != null) {
			this.details = role.getDetails();
		}
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj instanceof RoleDto) {
			return equals (this, (RoleDto) obj);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getId () != null ? getId().hashCode() : 0;
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/role.gif";
	}

	@Override
	public String getInterwikiLink() {
		// Wiki reference built from the id, so id 5 gives [ROLE:5].
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	@Override
	public String getShortDescription() {
		return getName();
	}

	@Override
	public String getUrlLink() {
		return null;
	}
}
