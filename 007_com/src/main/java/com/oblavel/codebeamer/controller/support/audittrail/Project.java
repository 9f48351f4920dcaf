package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * Project of an audited entity (id and name), as stored in the audit trail details.
 */
public class Project {

	/**
	 * Equality uses both id and name, so a renamed project is not equal to a snapshot taken under
	 * its earlier name.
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
		Project other = (Project) obj;
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		// Same two fields as equals; keep them in step when adding a field.
		return Objects.hash(id, name);
	}
}
