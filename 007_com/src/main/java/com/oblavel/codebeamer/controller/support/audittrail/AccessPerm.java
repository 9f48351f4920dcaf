package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.List;
import java.util.Objects;

/**
 * The permissions of a tracker field that apply in one status.
 */
public class AccessPerm {

	private Integer status;
	private List<Permission> permissions;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public List<Permission> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<Permission> permissions) {
		this.permissions = permissions;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares exact classes, so a subclass instance is never equal to an AccessPerm.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AccessPerm other = (AccessPerm) obj;
		// Lists compare in order, so the same permissions in another order are not equal.
		return Objects.equals(status, other.status)
				&& Objects.equals(permissions, other.permissions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, permissions);
	}
}
