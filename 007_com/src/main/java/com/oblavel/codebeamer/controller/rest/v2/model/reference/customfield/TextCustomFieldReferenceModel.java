/*
 * Carries a text custom field reference with a single string value. Unlike the member and table
 * variants, its JSON constructor reads trackerId and fieldId instead of a uri.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "TextCustomFieldReference", description = "Reference to a text field")
public class TextCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

	@Schema(description = "Value of a custom field")
	private String value;

	/**
	 * With Jackson's default settings, a property missing from the JSON arrives here as null and
	 * is passed on unchanged.
	 */
	@JsonCreator
	public TextCustomFieldReferenceModel(
			@JsonProperty("trackerId") Integer trackerId,
			@JsonProperty("fieldId") Integer fieldId,
			@JsonProperty("name") String name,
			@JsonProperty("value") String value) {
		super(TextCustomFieldReferenceModel.class, trackerId, fieldId, name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
