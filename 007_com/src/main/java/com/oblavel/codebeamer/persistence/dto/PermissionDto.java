/*
 * Describes a user or group permission as a describable DTO that adds a group type id, a longer
 * details text and an in-use flag, and holds string keys for forum and message permissions plus
 * the id -1 used for "any". Instances are built empty, from an id and an optional name, or copied
 * from another permission. Equality and ordering call inherited helpers, while the hash uses only
 * the id.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

/**
 * User or group permission
 */
@Deprecated
public class PermissionDto extends DescribeableDto {
	// permissions for "group" 'any' (has id -1)
	public static final String ANY = "any";

	/** special permission id FOR ANY USER */
	public static final Integer ANY_ID = new Integer(-1);

	// forum
	public static final String FORUM_SUBSCRIBE = "forum_subscribe";
	public static final String FORUM_SUBSCRIBE_OTHERS = "forum_subscribe_others";
	/**
	 * The forum post keys reuse "message_" strings, so FORUM_POST_DELETE and MESSAGE_DELETE have
	 * the same value, as do FORUM_POST_EDIT and MESSAGE_EDIT; a check by either name tests the
	 * same key.
	 */
	public static final String FORUM_POST_ADD = "message_add";
	public static final String FORUM_POST_DELETE = "message_delete";
	public static final String FORUM_POST_EDIT = "message_edit";
	public static final String FORUM_POST_EDIT_NOT_OWN = "message_edit_not_own";

	// message
	public static final String MESSAGE_VIEW = "message_view";
	public static final String MESSAGE_VIEW_NOT_OWN = "message_view_not_own";
	public static final String MESSAGE_EDIT = "message_edit";
	public static final String MESSAGE_EDIT_NOT_OWN = "message_edit_not_own";
	public static final String MESSAGE_DELETE = "message_delete";

	/**
	 * Group (role) id for this permission
	 */
	private Integer groupTypeId;

	/**
	 * Longer description (for printouts)
	 */
	private String details;

	/**
	 * Is this permission in use
	 */
	private Boolean inUse;

	public PermissionDto() {
	}

	public PermissionDto(Integer id) {
		// Passes a null name on; the base constructor also gets null for its last two arguments.
		this(id, null);
	}

	public PermissionDto(Integer id, String name) {
		super(id, name, null, null);
	}

	/**
	 * Copy constructor.
	 *
	 * @param permission
	 */
	public PermissionDto(PermissionDto permission) {
		super(permission);
		// The base copy runs first; with a null source the three fields here stay null.
		if (permission != null) {
			groupTypeId = permission.getGroupTypeId();
			details = permission.getDetails();
			inUse = permission.getInUse();
		}
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public Boolean getInUse() {
		// A null flag, whether never set or set to null, is read as FALSE, so this getter never
		// returns null.
		return (inUse == null ? Boolean.FALSE : inUse);
	}

	public void setInUse(Boolean inUse) {
		this.inUse = inUse;
	}

	public Integer getGroupTypeId() {
		return groupTypeId;
	}

	public void setGroupTypeId(Integer groupTypeId) {
		this.groupTypeId = groupTypeId;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof PermissionDto)) {
			return false;
		}

		// Subclass instances also pass the instanceof test; the comparison itself is the inherited
		// two-argument equals.
		return equals(this, (PermissionDto) obj);
	}

	public int compareTo(Object obj) {
		if (obj instanceof PermissionDto) {
			// Two permissions are ordered by the inherited description comparison; any other
			// object falls back to the base compareTo.
			return compareByDescription(this, (PermissionDto) obj);
		}

		return super.compareTo(obj);
	}

	public int hashCode() {
		// Only the id feeds the hash, and a null id gives 0.
		return ((getId() != null) ? getId().hashCode() : 0);
	}
}
