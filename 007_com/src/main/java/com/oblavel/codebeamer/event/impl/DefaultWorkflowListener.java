/*
 * Adapter that routes a workflow transition event to beforeTransition for pre-events and to
 * afterTransition for post-events, passing the transition and tracker item already unpacked.
 * Subclasses supply the logger and override either hook; the default hooks only write a debug
 * line.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import org.apache.log4j.Logger;

/**
 * Default workflow listener that dispatches transition events to before/after methods
 *
 * @deprecated please implement {@link WorkflowListener}
 */
@Deprecated
public abstract class DefaultWorkflowListener implements WorkflowListener {

	/**
	 * Dispatches the event to {@link #beforeTransition} or {@link #afterTransition}.
	 */
	@Override
	public final void transitionTaken(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException {
		// A null event, transition or tracker item reaches neither hook and is dropped without
		// logging.
		if (event != null) {
			WorkflowTransitionDto transtion = event.getSource();
			TrackerItemDto subject = event.getSecondarySource();
			if (transtion != null && subject != null) {
				// Only the pre-event hook declares VetoException; afterTransition has no throws
				// clause.
				if (event.isPreEvent()) {
					beforeTransition(event, transtion, subject);
				} else {
					afterTransition(event, transtion, subject);
				}
			}
		}
	}

	/**
	 * Both default hooks call this on every dispatched event, so it must not return null.
	 */
	protected abstract Logger getLogger();

	public void beforeTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto transition, TrackerItemDto subject) throws VetoException {
		getLogger().debug("Before " + transition + " on " + subject);
	}

	public void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto transition, TrackerItemDto subject) {
		getLogger().debug("After " + transition + " on " + subject);
	}

}
