/*
 * Adds a tracker id to the add-to-tracker action. Both constructors fix id 3 and the name, since
 * the one-argument form chains to the no-argument one.
 */
package com.oblavel.codebeamer.flow.importer.models;

public class WordImportTrackerStyleAction extends WordImportStyleAction {

	private Integer trackerId;
	
	public WordImportTrackerStyleAction() {
		super(3, "add_to_tracker");
	}
	
	public WordImportTrackerStyleAction(Integer trackerId) {
		this();
		this.trackerId = trackerId;
	}

	public Integer getTrackerId() {
		return trackerId;
	}
	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}
}
