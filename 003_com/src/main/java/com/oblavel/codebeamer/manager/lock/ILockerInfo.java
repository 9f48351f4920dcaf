package com.oblavel.codebeamer.manager.lock;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Identifies who holds a lock; managers compare lockers through equals.
 */
public interface ILockerInfo {

	/**
	 * If null, then this class represents anonymous users
	 * @return the locking user
	 */
	public UserDto getUser();

}
