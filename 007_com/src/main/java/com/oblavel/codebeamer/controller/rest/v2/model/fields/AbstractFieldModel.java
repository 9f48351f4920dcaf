package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.oblavel.codebeamer.controller.rest.DiscriminatorTypeUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Definition of a field of a tracker. The discriminator "type" property is derived from the
 * concrete class, so e.g. TextFieldModel gives "textField".
 */
@Schema(
		name = "AbstractField",
		description = "Field of a tracker",
		discriminatorProperty = "type",
		subTypes = {
				AbstractChoiceFieldModel.class,
				BoolFieldModel.class,
				ColorFieldModel.class,
				CountryFieldModel.class,
				DateFieldModel.class,
				DecimalFieldModel.class,
				DurationFieldModel.class,
				IntegerFieldModel.class,
				LanguageFieldModel.class,
				MemberFieldModel.class,
				TableFieldModel.class,
				TextFieldModel.class,
				UrlFieldModel.class,
				UserFieldModel.class,
				WikiTextFieldModel.class
		})
public abstract class AbstractFieldModel {

	@Schema(description = "ID of a field")
	private Integer id;

	@Schema(description = "Title of a field")
	private String title;

	@Schema(description = "Name of a field")
	private String name;

	@Schema(description = "Description of a field")
	private String description;

	@Schema(description = "Hidden state of a field")
	private Boolean hidden;

	@Schema(description = "Type of a field")
	private String type;

	public AbstractFieldModel(Class<? extends AbstractFieldModel> clazz, Integer id, String title, String name, String description, Boolean hidden) {
		super();
		// The discriminator comes from the class argument, not from getClass(). Each subclass must
		// pass its own class literal; passing another class makes the JSON type name the wrong
		// subtype.
		this.type = DiscriminatorTypeUtil.getDiscriminatorType(clazz);
		this.id = id;
		this.title = title;
		this.name = name;
		this.description = description;
		this.hidden = hidden;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public String getType() {
		return type;
	}

	// Overwriting type breaks the match between the discriminator and the class.
	public void setType(String type) {
		this.type = type;
	}

	// Reflective hash and equality cover every non-static, non-transient field of the runtime
	// class, including subclass fields such as formula. Changing any of them while the object sits
	// in a hash set loses it there.
	@Override
	public int hashCode() {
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
