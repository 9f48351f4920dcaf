package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

/**
 * Not an EventListener, so the multicaster never dispatches to it.
 */
public interface StateTransitionPredicate {
	
	/**
	 * Evaluate this test, given the item+user+state-transition triplet
	 * @param user
	 * @param currentTransition
	 * @param item
	 * @return the result of the test
	 */
	boolean evaluate(UserDto user, WorkflowTransitionDto currentTransition, TrackerItemDto item);
}
