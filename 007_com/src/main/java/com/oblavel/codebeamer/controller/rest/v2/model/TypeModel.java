package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.base.NamedModel;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Id and name of a tracker type.
 */
@Schema(name = "Type")
public class TypeModel extends NamedModel {

	/**
	 * Jackson needs this creator because NamedModel has no no-argument constructor.
	 */
	@JsonCreator
	public TypeModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
		super(id, name);
	}
}
