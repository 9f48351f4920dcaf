package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

import java.util.EventListener;

/****************************************************************************
 * 
 * Description: Defines events related to identifiable objects
 * 
 ****************************************************************************/
public interface IdentifiableListener extends EventListener {
	/**
	 * Sent before and after a general identifiable object has been created.
	 * The event always has a null secondary source.
	 * 
	 * @param event
	 *            the event data
	 * @throws VetoException
	 *             when the create operation is vetoed
	 */
	void identifiableCreated(BaseEvent event) throws VetoException;

	/**
	 * Sent before and after a general identifiable object has been updated.
	 * The event always has a secondary source which is the previous state of
	 * the object.
	 * 
	 * @param event
	 *            the event data
	 * @throws VetoException
	 *             when the update operation is vetoed
	 */
	void identifiableUpdated(BaseEvent event) throws VetoException;

	/**
	 * Sent before and after a general identifiable object has been deleted.
	 * The event always has a null secondary source.
	 * 
	 * @param event
	 *            the event data
	 * @throws VetoException
	 *             when the delete operation is vetoed
	 */
	void identifiableDeleted(BaseEvent event) throws VetoException;
}
