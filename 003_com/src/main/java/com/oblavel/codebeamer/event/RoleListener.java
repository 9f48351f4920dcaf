package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

/****************************************************************************
 * 
 * Description: Defines events related to roles
 * 
 ****************************************************************************/
public interface RoleListener extends IdentifiableListener {

	/**
	 * Fires an event when a collection of users' role memberships have been updated.
	 * @param event the event data
	 * @see com.oblavel.codebeamer.event.IdentifiableListener
	 */
	void rolesOfUsersUpdated(BaseEvent event) throws VetoException;
	
	/**
	 * Fires an event when a collection of groups' role memberships have been updated.
	 * @param event the event data
	 * @see com.oblavel.codebeamer.event.IdentifiableListener
	 */
	void rolesOfGroupsUpdated(BaseEvent event) throws VetoException;

}
