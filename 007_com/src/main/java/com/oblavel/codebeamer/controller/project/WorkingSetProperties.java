/*
 * Pairs a working set with the display properties of its projects for JSON output. The
 * WorkingSetDto itself is ignored by Jackson, so only workingSetId and the projectProperties list
 * are written.
 */
package com.oblavel.codebeamer.controller.project;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the properties of a working Set.
 */
public class WorkingSetProperties {

	@JsonIgnore
	private WorkingSetDto workingSet;

	/**
	 * Kept equal to workingSet.getId() by the constructor and setWorkingSet, but setWorkingSetId
	 * can change it alone.
	 */
	private Integer workingSetId;

	/**
	 * Starts as an empty list for default-constructed instances. The constructor and setter store
	 * the given list itself, so later changes to that list show here.
	 */
	private List<ProjectProperties> projectProperties = new ArrayList<>();

	public WorkingSetProperties() {
	}

	/**
	 * workingSet must not be null, since its id is read here.
	 */
	public WorkingSetProperties(
			final WorkingSetDto workingSet,
			final List<ProjectProperties> projectProperties) {
		this.workingSet = workingSet;
		this.projectProperties = projectProperties;
		this.workingSetId = workingSet.getId();
	}

	public final WorkingSetDto getWorkingSet() {
		return workingSet;
	}

	public final Integer getWorkingSetId() {
		return workingSetId;
	}

	public final List<ProjectProperties> getProjectProperties() {
		return projectProperties;
	}

	public final void setWorkingSet(final WorkingSetDto workingSet) {
		this.workingSet = workingSet;
		this.workingSetId = workingSet.getId();
	}

	public final void setWorkingSetId(final Integer workingSetId) {
		this.workingSetId = workingSetId;
	}

	public final void setProjectProperties(final List<ProjectProperties> projectProperties) {
		this.projectProperties = projectProperties;
	}

	/**
	 * Shows only the id, not the project list.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WorkingSetProperties [workingSetId=");
		builder.append(this.workingSetId);
		builder.append("]");
		return builder.toString();
	}


}
