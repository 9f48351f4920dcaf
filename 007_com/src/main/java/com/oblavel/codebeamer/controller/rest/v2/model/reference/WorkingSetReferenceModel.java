package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import com.oblavel.codebeamer.controller.rest.v2.model.base.NamedModel;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Reference to a working set: its id and name, set after creation.
 */
@Schema(name = "WorkingSetReference", description = "Reference to a working set")
public class WorkingSetReferenceModel extends NamedModel {

	public WorkingSetReferenceModel() {
		// Starts with no id and name; both are set once the working set exists.
		super(null, null);
	}
}
