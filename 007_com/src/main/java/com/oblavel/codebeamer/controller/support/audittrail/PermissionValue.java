package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * One value of a permission enum: its ordinal (id) and name.
 */
public class PermissionValue {

	/**
	 * Id and name both take part in equality, so the same id under another name counts as a
	 * different value.
	 */
	private Integer id;
	private String name;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		PermissionValue other = (PermissionValue) obj;
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals; either field may be null and still hashes
		// consistently.
		return Objects.hash(id, name);
	}
}
