package com.oblavel.codebeamer.controller.rest.v2.model.base;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Base of the REST models that have an id.
 */
public abstract class IdentifiableModel {

	@Schema(description = "ID of a object")
	private Integer id;

	/**
	 * There is no no-argument constructor, so every subclass must pass an id, which may be null.
	 */
	public IdentifiableModel(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
