package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Access permission bean.
 */
public class AccessPermissionDto implements Cloneable, Comparable, BaseDto {

	/**
	 * No permissions.
	 */
	public static final int NONE             = 0x0;
	
	/**
	 * Read permission.
	 */
	public static final int READ             = 0x1;
	
	/**
	 * Write permission.
	 */
	public static final int WRITE            = 0x2;
	
	/**
	 * Execute permission.
	 */
	public static final int EXECUTE          = 0x4;
	
	/**
	 * Read only permission.
	 */
	public static final int READ_ONLY        = 0x1;
	
	/**
	 * Write access implies read access.
	 */
	public static final int READ_WRITE       = READ | WRITE;
	
	/**
	 * Read + execute permissions.
	 */
	public static final int READ_EXECUTE     = READ | EXECUTE;
	
	/**
	 * Read + write + execute permissions.
	 */
	public static final int READ_WRITE_EXECUTE = READ | WRITE | EXECUTE;                                                    
    
	private Integer roleId;
	
	private Integer fieldId;
	
	/**
	 * Bit mask built from READ (1), WRITE (2) and EXECUTE (4); for example READ_WRITE is 3 and
	 * READ_WRITE_EXECUTE is 7.
	 */
	private int access;

	public AccessPermissionDto() {
	}
	
	public AccessPermissionDto(Integer roleId, Integer fieldId, int access) {
		this.roleId = roleId;
		this.fieldId = fieldId;
		this.access = access;
	}
	
	public AccessPermissionDto(RoleDto role, int access) {
		this(role!=null ? role.getId() : null, null, access);
	}
	
	/**
	 * A null source leaves all fields unset and access at NONE.
	 */
	public AccessPermissionDto(AccessPermissionDto permission) {
		if (permission != null) {
			this.roleId = permission.getRoleId();
			this.fieldId = permission.getFieldId();
			this.access = permission.getAccess();
		}
	}

	/**
	 * Creates a copy of this permission.
	 * 
	 * @see java.lang.Object#clone()
	 */
	public AccessPermissionDto clone() {
		AccessPermissionDto copy = null;
		try {
			copy = (AccessPermissionDto) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Fallback copy through the copy constructor. Both paths copy field values only.
			copy = new AccessPermissionDto(this);
		}
		return copy;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	
	/**
	 * Permission mask.
	 * 
	 * @return the permission mask that structured from several
	 * permission bits: <i>READ</i>, <i>WRITE</i>, <i>EXECUTE</i>.
	 */
	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	/**
	 * Access permission test.
	 * @param mask  mask of permission
	 * @return true if the <i>mask</i> granted permissions, false otherwise
	 */
	public boolean hasAccess(int mask) {
		// All bits of mask must be set, so hasAccess(READ_WRITE) is false for access 1. A mask of
		// 0 is always granted.
		return ((access & mask) == mask);
	}
	
	/**
	 * Grant one or more permission.
	 * 
	 * @param mask  mask of permission(s)
	 */
	public void grant(int mask) {
		access |= mask;
	}
	
	/**
	 * Revoke one or more permissions.
	 * 
	 * @param mask  mask of permission(s)
	 */
	public void revoke(int mask) {
		// For example, access 7 with revoke(WRITE) gives 5.
		access &= ~mask;
	}
	
	/**
	 * Uses only roleId and fieldId, matching equals; access is not part of identity.
	 */
	public int hashCode() {
		return (((roleId != null) ? roleId.hashCode() : 0) ^
				((fieldId != null) ? fieldId.hashCode() : 0));
	}
	
	public boolean equals(Object obj) {
		// Two permissions with the same role and field but different access are equal.
		return (compareTo(obj) == 0);
	}

	public int compareTo(Object obj) {
		// A non-AccessPermissionDto argument compares as -1, so the ordering is not symmetric for
		// mixed types.
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof AccessPermissionDto) {
			AccessPermissionDto other = (AccessPermissionDto) obj;
			if ((result = IdentifiableDto.compareInteger(getRoleId(), other.getRoleId())) == 0) {
				result = IdentifiableDto.compareInteger(getFieldId(), other.getFieldId());
			}
		}
		return result;
	}

}
