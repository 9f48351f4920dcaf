package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * A metadata value stored for an entity (given by type and ID), or a global one when no entity type is set.
 */
public class EntityMetadataDto extends IdentifiableDto {

	private EntityMetadataDefinitionDto definition;
	/**
	 * Together with entityId names the entity; when null the metadata is global.
	 */
	private Integer entityTypeId;
	private Integer entityId;
	/**
	 * Held as text whatever the kind of value; callers convert it.
	 */
	private String value;
	private UserDto createdBy;
	private Date createdAt;
	private UserDto modifiedBy;
	private Date modifiedAt;

	public EntityMetadataDefinitionDto getDefinition() {
		return definition;
	}

	public void setDefinition(EntityMetadataDefinitionDto definition) {
		this.definition = definition;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	/**
	 * @return true if this metadata belongs to no entity
	 */
	public boolean isGlobal() {
		// Only the type id decides this: metadata with an entityId but no type still counts as
		// global.
		return entityTypeId == null;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public UserDto getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserDto createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserDto getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(UserDto modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
}
