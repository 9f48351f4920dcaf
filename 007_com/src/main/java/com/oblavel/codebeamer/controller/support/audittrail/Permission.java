package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * Access of a role to something: role id, field id (for field permissions) and access level.
 */
public class Permission {

	private Integer role;
	/**
	 * Null for permissions that are not tied to a field. Objects.equals treats two nulls as equal.
	 */
	private Integer field;
	private Integer access;

	public Integer getRole() {
		return role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}

	public Integer getField() {
		return field;
	}

	public void setField(Integer field) {
		this.field = field;
	}

	public Integer getAccess() {
		return access;
	}

	public void setAccess(Integer access) {
		this.access = access;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Permission other = (Permission) obj;
		// All three parts must match, so the same role with another access level is a different
		// permission.
		return Objects.equals(role, other.role)
				&& Objects.equals(field, other.field)
				&& Objects.equals(access, other.access);
	}

	@Override
	public int hashCode() {
		return Objects.hash(role, field, access);
	}
}
