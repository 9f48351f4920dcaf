package com.oblavel.codebeamer.controller.rest.v2.model.workingset;

import com.oblavel.codebeamer.controller.rest.v2.model.base.NamedModel;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A working set, by id and name only.
 */
@Schema(name = "WorkingSetMinimal", description = "Id and name of a working set")
public class WorkingSetMinimalModel extends NamedModel {

	public WorkingSetMinimalModel(Integer id, String name) {
		// Only id and name, passed straight to NamedModel.
		super(id, name);
	}
}
