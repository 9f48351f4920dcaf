/*
 * Carries a URL custom field reference with one string value. Jackson and callers both build it
 * from trackerId, fieldId, name and value.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "UrlCustomFieldReferenceModel", description = "Reference to a url field")
public class UrlCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

	@Schema(description = "Value of a custom field")
	private String value;

	/**
	 * The value is stored as received, with no URL format check, so any string is accepted,
	 * including an empty one or null.
	 */
	@JsonCreator
	public UrlCustomFieldReferenceModel(
			@JsonProperty("trackerId") Integer trackerId, @JsonProperty("fieldId") Integer fieldId,
			@JsonProperty("name") String name,
			@JsonProperty("value") String value) {
		super(UrlCustomFieldReferenceModel.class, trackerId, fieldId, name);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
