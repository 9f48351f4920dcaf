/*
 * Hooks run before and after a workflow transition on a tracker item; it does not extend
 * EventListener and receives the transition and item as explicit arguments beside the event.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

public interface StateTransitionAction {
	
	void beforeTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto workflowTransition, TrackerItemDto trackerItem) throws VetoException;
	/**
	 * Only beforeTransition declares VetoException; afterTransition declares no checked exception.
	 */
	void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto workflowTransition, TrackerItemDto trackerItem);
}
