package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.Objects;

/**
 * An audited artifact: id, name and type id.
 */
public class Artifact {

	private Integer id;
	private String name;
	private Integer typeId;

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

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Exact classes rather than instanceof, so an Artifact never equals an ExtendedArtifact
		// with the same values. This keeps equals symmetric now that the subclass adds a field.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Artifact other = (Artifact) obj;
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name)
				&& Objects.equals(typeId, other.typeId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, typeId);
	}
}
