package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;

/****************************************************************************
 * 
 * Description: Defines events related to permissions
 * 
 ****************************************************************************/
public interface PermissionListener extends IdentifiableListener {

	/**
	 * Sent when the permissions of roles have been updated.
	 * @param event the event data
	 * @see com.oblavel.codebeamer.event.IdentifiableListener
	 */
	void permissionsOfRolesUpdated(BaseEvent event) throws VetoException;
}
