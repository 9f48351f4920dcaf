package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

/****************************************************************************
 * 
 * Description: Defines events related to projects
 * 
 ****************************************************************************/
public interface ProjectListener extends IdentifiableListener {

	/**
	 * Fired when a join request was registered on the specified project.
	 * @param event the event data
	 * @throws VetoException to veto the event
	 */
	void userJoinRequested(BaseEvent event) throws VetoException;

	/**
	 * Fired when the join request of a given user was accepted.
	 * @param event the event data
	 * @throws VetoException to veto the event
	 */
	void userJoinAccepted(BaseEvent event) throws VetoException;

	/**
	 * Fired when the join request of a given user was rejected.
	 * @param event the event data
	 * @throws VetoException to veto the event
	 */
	void userJoinRejected(BaseEvent event) throws VetoException;
}
