package com.oblavel.codebeamer.inbox.emailresolver;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/** given an e-mail address, find the users belonging to it.
 *
 */
public interface IUserEmailResolver {

	/**
	 * Must not return null: ResolvedEmailContext copies the result into a new list.
	 */
	public List<UserDto> resolveUserEmail(String email);

}
