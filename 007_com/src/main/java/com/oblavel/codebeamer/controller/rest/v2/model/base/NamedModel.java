package com.oblavel.codebeamer.controller.rest.v2.model.base;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Base of the REST models that have an id and a name.
 */
public abstract class NamedModel extends IdentifiableModel {

	@Schema(description = "Name of a object")
	private String name;

	/**
	 * The id goes to IdentifiableModel. The name may be null, and nothing here checks it.
	 */
	public NamedModel(Integer id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
