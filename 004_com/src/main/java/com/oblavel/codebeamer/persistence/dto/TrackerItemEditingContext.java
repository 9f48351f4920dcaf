/*
 * Bundles a tracker item with the workflow transition, layout and field permissions that apply
 * while it is edited; all four are set once and then only read.
 */
package com.oblavel.codebeamer.persistence.dto;

import java.io.Serializable;
import java.util.List;

public class TrackerItemEditingContext implements Serializable {

	private TrackerItemDto item;
	private WorkflowTransitionDto transition;
	private TrackerLayoutDto layout;
	private List<AccessPermissionDto> fieldPermissions;

	/**
	 * References are kept as given, not copied; serializing the context needs each of them to be
	 * serializable.
	 */
	public TrackerItemEditingContext(final TrackerItemDto item, final WorkflowTransitionDto transition, final TrackerLayoutDto layout, final List<AccessPermissionDto> fieldPermissions) {
		this.item = item;
		this.transition = transition;
		this.layout = layout;
		this.fieldPermissions = fieldPermissions;
	}

	public TrackerItemDto getItem() {
		return item;
	}

	public WorkflowTransitionDto getTransition() {
		return transition;
	}

	public TrackerLayoutDto getLayout() {
		return layout;
	}

	public List<AccessPermissionDto> getFieldPermissions() {
		return fieldPermissions;
	}
}
