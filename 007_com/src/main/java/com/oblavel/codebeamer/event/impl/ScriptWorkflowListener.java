/*
 * Deprecated listener that runs the configured script, through the inherited resolveScript and
 * execute, before and after a workflow transition. Only the before hook can stop the transition.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

/**
 * Executes a script before and after a workflow transition
 * @deprecated
 */
@Deprecated
public class ScriptWorkflowListener extends CustomScriptExecutor {

	/**
	 * A VetoException is rethrown so the script can block the transition; whether a script error
	 * vetoes depends on isVetoOnException, and any other exception is swallowed.
	 */
	public void beforeTransition(BaseEvent event, WorkflowTransitionDto transition, TrackerItemDto subject) throws VetoException {
		try {
			execute(event, event.getUser(), subject, getScriptType(), resolveScript(getScript(), getScriptPath(), false), isVetoOnException(), true);
		} catch (VetoException vex) {
			throw vex;
		} catch (Exception ex) {
			// ignored
		}
	}

	public void afterTransition(BaseEvent event, WorkflowTransitionDto transition, TrackerItemDto subject) {
		try {
			// Passes false where beforeTransition passes isVetoOnException() and true, and ignores
			// every exception, so this hook never interrupts the transition.
			execute(event, event.getUser(), subject, getScriptType(), resolveScript(getScript(), getScriptPath(), false), false, false);
		} catch (Exception ex) {
			// ignored
		}
	}

}
