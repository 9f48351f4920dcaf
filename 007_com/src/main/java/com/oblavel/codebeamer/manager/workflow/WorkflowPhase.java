package com.oblavel.codebeamer.manager.workflow;

/**
 * Phase of the workflow
 */
public enum WorkflowPhase {
	/**
	 * Only these two values exist, so any switch over the phase needs exactly a before case and an
	 * after case.
	 */
	Before, After;
}
