package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.ldap.LdapDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.EventListener;

/**
 * A listener for account creation/synchronization on external accounts. Note that this SPI
 * is called for any accounts synchronized against an external account source,
 * and not only for newly created accounts.
 */
public interface AccountSynchronizationHook extends EventListener {
    /**
     * This method is called for newly created external accounts.
     */
    public void accountCreated(BaseEvent<UserDto, LdapDao, Void> accountCreated);

    /**
     * This method is called for existing accounts that change some property due to account synchronization.
     */
	public void accountSynchronized(BaseEvent<UserDto, LdapDao, Void> accountSynchronized);
}
