package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.EventListener;

/**
 * A listener interface for workflow events.
 */
public interface WorkflowListener extends EventListener {
	/**
	 * A transition taken
	 * 
	 * @param event <b>source:</b> transition taken <br> <b>secondarySource:</b> tracker item that changed <br>
	 */
	void transitionTaken(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException;
}
