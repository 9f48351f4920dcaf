package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Date;

/**
 * EntityLabelDto
 * 
 * Special DTO to support ASSOCIATIONS
 */
public class EntityLabelDto extends ReferenceDto {

	private LabelDto label;

	private UserDto createdBy;
	private Date createdAt;

	/**
	 * Links a label to an entity, keeping the entity's type and id in the inherited typeId and id
	 * fields.
	 */
	public EntityLabelDto() {
		super();
	}

	/**
	 * The label given to the entity by the user at the given time.
	 */
	public EntityLabelDto(UserDto createdBy, Date createdAt, LabelDto label, ReferenceDto<?> entity) {
		super(entity);
		this.createdBy = createdBy;
		this.createdAt = createdAt;
		this.label = label;
	}

	/**
	 * Helper function to return value of typeId
	 * 
	 * @return currentValue
	 */
	public Integer getEntityTypeId() {
		// Same value as getTypeId(); the two names cannot drift apart.
		return getTypeId();
	}

	/**
	 * Helper function to set value of typeId
	 * 
	 * @param entityTypeId
	 *            New value
	 */
	public void setEntityTypeId(Integer entityTypeId) {
		setTypeId(entityTypeId);
	}

	/**
	 * Helper function to return value of id
	 * 
	 * @return currentValue
	 */
	public Integer getEntityId() {
		// Same value as getId(), so setting the entity id also changes the id of this reference.
		return getId();
	}

	/**
	 * Helper function to set value of id
	 * 
	 * @param entityId
	 *            New value
	 */
	public void setEntityId(Integer entityId) {
		setId(entityId);
	}

	/**
	 * Function to return value of label
	 *
	 * @return currentValue
	 */
	public LabelDto getLabel() {
		return label;
	}

	/**
	 * Helper function to set value of label
	 *
	 * @param label
	 *            New value
	 */
	public void setLabel(LabelDto label) {
		this.label = label;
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

	public void setCreatedAt(Date submittedAt) {
		this.createdAt = submittedAt;
	}

	@Override
	public String toString() {
		// Appends the label to the reference text, printing "null" when no label is set.
		return super.toString() + " -> " + label;
	}
}
