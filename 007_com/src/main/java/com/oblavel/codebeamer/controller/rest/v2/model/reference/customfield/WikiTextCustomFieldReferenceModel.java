/*
 * Carries a wiki text custom field reference holding one string value. Its single constructor
 * serves both Jackson and callers.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "WikiTextCustomFieldReference", description = "Reference to a wiki text field")
public class WikiTextCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

	@Schema(description = "Value of a custom field")
	private String value;

	/**
	 * The markup in value is kept verbatim; nothing here renders or validates it, and a null value
	 * stays null.
	 */
	@JsonCreator
	public WikiTextCustomFieldReferenceModel(
			@JsonProperty("trackerId") Integer trackerId, @JsonProperty("fieldId") Integer fieldId,
			@JsonProperty("name") String name, @JsonProperty("value") String value) {
		super(WikiTextCustomFieldReferenceModel.class, trackerId, fieldId, name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
