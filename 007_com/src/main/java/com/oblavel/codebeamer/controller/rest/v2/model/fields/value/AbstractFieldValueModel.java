package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.oblavel.codebeamer.controller.rest.DiscriminatorTypeUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Value of a field of a tracker item. The discriminator "type" property, derived from the concrete
 * class, selects the subtype when a value is read back (see AbstractReferenceDeserializer).
 */
@Schema(
		name = "AbstractFieldValue",
		description = "Value of a field",
		discriminatorProperty = "type",
		subTypes = {
				AbstractSingleFieldValueModel.class,
				AbstractChoiceFieldValueModel.class,
				AssigneeFieldValueModel.class,
				SingleOptionChoiceFieldValueModel.class,
				TrackerItemTableFieldValueModel.class
		})
public abstract class AbstractFieldValueModel {

	@Schema(description = "ID of a field", required = true)
	private Integer fieldId;

	@Schema(description = "Name of a field")
	private String name;

	@Schema(description = "Type of a field value", required = true)
	private String type;

	public AbstractFieldValueModel(Class<? extends AbstractFieldValueModel> clazz, Integer fieldId) {
		super();
		// Subclasses pass their own class here, because the discriminator is taken from it.
		// Passing another class writes a type that selects that other subtype when the value is
		// read back.
		this.type = DiscriminatorTypeUtil.getDiscriminatorType(clazz);
		this.fieldId = fieldId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		// Reflection covers every non-static, non-transient field, including subclass fields. A
		// field added to a subtype joins the hash and equality without further code.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
