package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * A filter of a reference (association) type: the entities of the given type within the domain group,
 * narrowed by the optional qualifier (e.g. a role name).
 */
public class ObjectFilterDto extends IdentifiableDto {

	private AssociationTypeDto associationType;
	/**
	 * The type of the matched entities, held apart from the association type.
	 */
	private Integer type;
	private GroupDto domain;
	/**
	 * Optional; null leaves the filter narrowed only by type and domain.
	 */
	private String qualifier;

	public ObjectFilterDto() {
	}

	/**
	 * Keeps the given values as they are; none is checked for null.
	 */
	public ObjectFilterDto(AssociationTypeDto associationType, Integer type, GroupDto domain, String qualifier) {
		this.associationType = associationType;
		this.type = type;
		this.domain = domain;
		this.qualifier = qualifier;
	}

	public AssociationTypeDto getAssociationType() {
		return associationType;
	}

	public void setAssociationType(AssociationTypeDto associationType) {
		this.associationType = associationType;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public GroupDto getDomain() {
		return domain;
	}

	public void setDomain(GroupDto domain) {
		this.domain = domain;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}
}
