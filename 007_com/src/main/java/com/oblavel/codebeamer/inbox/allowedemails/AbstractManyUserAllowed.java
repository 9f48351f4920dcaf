/*
 * Keeps a lower-cased set of addresses taken from the activated users that a subclass supplies
 * through findUsers. The set is filled once, when the object is built. An address is allowed only
 * if it is in that set.
 */
package com.oblavel.codebeamer.inbox.allowedemails;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractManyUserAllowed implements IAllowedEmailEvaluator {

	protected Set<String> allowedEmailAddresses = new HashSet<String>();

	public AbstractManyUserAllowed() {
		setUsers(findUsers());
	}

	protected void setUsers(Collection<UserDto> users) {
		allowedEmailAddresses.clear();
		if (users == null) {
			return;
		}
		for (UserDto u : users) {
			if (u.isActivated()) {
				List<String> emails = u.getEmails();
				for (String email : emails) {
					if (email.length() != 0) {
						allowedEmailAddresses.add(email.toLowerCase());
					}
				}
			}
		}
	}

	protected abstract List<UserDto> findUsers();

	public boolean isAllowedEmail(String email) {
		// A null address never matches, and case is ignored because both sides are lower-cased.
		return (email != null && allowedEmailAddresses.contains(email.toLowerCase()));
	}

}
