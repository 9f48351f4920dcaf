package com.oblavel.codebeamer.inbox.allowedemails;

import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Allows the email addresses of all activated users.
 */
public class AllCbUsersEmailAllowed extends AbstractManyUserAllowed {

	@Override
	protected List<UserDto> findUsers() {
		// Queried through the DAO on each call, with no project filter.
		return UserDaoImpl.getInstance().findAll();
	}

	@Override
	public String toString() {
		return "AllCbUsersEmailAllowed";
	}
}
