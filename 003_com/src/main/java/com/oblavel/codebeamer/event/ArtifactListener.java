package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

/****************************************************************************
 * 
 * Description: Defines events related to artifacts
 * 
 ****************************************************************************/
public interface ArtifactListener extends IdentifiableListener {
	/**
	 * Called when an artifact is opened.
	 * 
	 * @param event
	 *            the event data
	 * @throws VetoException
	 *             to veto the event
	 */
	void artifactOpened(BaseEvent event) throws VetoException;

	/**
	 * Called when an artifact is approved.
	 * 
	 * @param event
	 *            the event data
	 * @throws VetoException
	 *             to veto the event
	 */
	void artifactApproved(BaseEvent event) throws VetoException;
}
