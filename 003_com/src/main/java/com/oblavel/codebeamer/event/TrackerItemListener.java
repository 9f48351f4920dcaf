package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

/**
 * Event listener interface for tracker item status changes.
 * 
 */
public interface TrackerItemListener extends IdentifiableListener {

	/**
	 * Fired when a tracker item is removed.
	 * 
	 * @param event
	 */
	public void trackerItemRemoved(BaseEvent event) throws VetoException;

	/**
	 * Fired when the escalation status of a tracker item is changed to true or false.
	 */
	public void trackerItemEscalated(BaseEvent event) throws VetoException;
}
