package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * The field whose access settings a tracker field shares.
 */
public class AccessSameAs {

	private Integer id;
	private String name;
	private String label;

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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact class match, as in the other audit trail types.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AccessSameAs other = (AccessSameAs) obj;
		// Label takes part too, so the same field id with another label is not equal.
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name)
				&& Objects.equals(label, other.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, label);
	}
}
