package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserGroupReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A user group with its description.
 */
@Schema(name = "UserGroup")
public class UserGroupModel extends UserGroupReferenceModel {

	@Schema(description = "Description of a user group")
	private String description;

	/**
	 * Jackson reads id, name and description through this creator. Only description is kept in
	 * this class; id and name go to the superclass constructor.
	 */
	@JsonCreator
	public UserGroupModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name, @JsonProperty("description") String description) {
		super(id, name);
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
