package com.oblavel.codebeamer.controller.rest.v2.model.workingset;

import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Reference to a tracker of a project in a working set.
 */
@Schema(name = "WorkingSetTracker", description = "Reference to a tracker of a working set")
public class WorkingSetTrackerModel extends TrackerReferenceModel {

	public WorkingSetTrackerModel(Integer id, String name) {
		// Passes only id and name; this class adds no data of its own.
		super(id, name);
	}
}
