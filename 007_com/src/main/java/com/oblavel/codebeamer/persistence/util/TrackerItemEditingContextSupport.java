package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.List;

public class TrackerItemEditingContextSupport {

	/** Builds and returns an {@link TrackerItemEditingContext}, which contains the filtered fields and field access specification suitable to display item for editing. */
	public static TrackerItemEditingContext createTrackerItemEditingContext(UserDto appUser, TrackerItemDto issueForEditing, WorkflowTransitionDto workflowTransition) {

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(appUser);

		// find the originalFields of the layout/workflow action it will appear in
		final TrackerLayoutDto originalFields;
		if (workflowTransition == null) {
			// Without a transition, the item's own layout is used. With a transition, the
			// transition's layout for the item's tracker is used.
			originalFields = resolver.getItemLayout(issueForEditing);
		}
		else {
			originalFields = resolver.getTransitionLayout(issueForEditing.getTracker().getId(), workflowTransition);
		}

		// select displayed editableFields fields
		final TrackerLayoutDto editableFields = resolver.filterFields(originalFields, issueForEditing, 1);

		// compute effective permissions
		final List<AccessPermissionDto> permissions = resolver.getFieldAccessPermissions(appUser, issueForEditing, editableFields);

		return new TrackerItemEditingContext(issueForEditing, workflowTransition, editableFields, permissions);
	}
}
