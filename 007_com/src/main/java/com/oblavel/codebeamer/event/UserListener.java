package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Listens to changes to a user.
 */
public interface UserListener<T extends BaseEvent<UserDto, ?, ?>> extends EventListener<T> {

	/**
	 * A new user was created.
	 */
	void userCreated(T event) throws VetoException;

	/**
	 * A user was updated.
	 */
	void userUpdated(T event) throws VetoException;

	/**
	 * A user was deleted.
	 */
	void userDeleted(T event) throws VetoException;

}
