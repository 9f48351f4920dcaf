/*
 * Describes a role for the REST API by adding a description and its format to the id and name that
 * RoleReferenceModel holds.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RoleReferenceModel;
import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Role")
public class RoleModel extends RoleReferenceModel {
	@Schema(description = "Description of a role")
	private String description;

	/**
	 * No default is set here, so the format stays null unless it is given.
	 */
	@Schema(description = "Format of a role's description")
	private Format descriptionFormat;

	/**
	 * Shortcut for a role with no description: both the description and its format stay null.
	 */
	public RoleModel(Integer id, String name) {
		this(id, name, null, null);
	}

	/**
	 * Jackson builds the object through this constructor, matching each argument to the JSON
	 * property of the same name. Any of these properties missing from the input arrives as null.
	 */
	@JsonCreator
	public RoleModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name,
			@JsonProperty("description") String description,
			@JsonProperty("descriptionFormat") Format descriptionFormat) {
		super(id, name);

		this.description = description;
		this.descriptionFormat = descriptionFormat;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Format getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(Format descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}
}
