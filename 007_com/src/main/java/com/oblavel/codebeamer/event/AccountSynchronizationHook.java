package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * The multicaster never looks up this type, since it only matches listeners by the listener type
 * of the event being fired.
 */
public interface AccountSynchronizationHook extends EventListener {

	/**
	 * Called when user account is created during LDAP synchronization
	 * @param event
	 */
	public void accountCreated(BaseEvent<UserDto, LdapDao, Void> event);
	
	/**
	 * Called when user account is synchronized during LDAP synchronization
	 * @param event
	 */
	public void accountSynchronized(BaseEvent<UserDto, LdapDao, Void> event);
}
