/*
 * Workflow listener that only logs each transition with the item it was taken on, at debug level,
 * for pre-events and post-events alike.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Default Workflow listener class implementation.
 *
 */
public class DefaultWorkflowListener extends Properties implements WorkflowListener {

	/** Logger. */
	protected static final Logger log = Logger.getLogger(DefaultWorkflowListener.class);

	@Override
	public void transitionTaken(BaseEvent event) {
		// Source must be the transition and secondary source the tracker item, or the casts throw
		// ClassCastException.
		WorkflowTransitionDto workflowTransition = (WorkflowTransitionDto)event.getSource();
		TrackerItemDto trackerItem = (TrackerItemDto)event.getSecondarySource();
		log.debug("Transition taken... " + workflowTransition + " on " + trackerItem);
	}
}
