package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

import java.util.EventListener;

/**
 * Event listener interface for workflow status changes.
 * 
 */
public interface WorkflowListener extends EventListener {

	/**
	 * Fired when a workflow transition to the target status was taken.
	 * 
	 * @param event
	 */
	public void transitionTaken(BaseEvent event) throws VetoException;
}
