/*
 * Resolves an address by scanning every user for an activated one whose address matches, comparing
 * normalised forms without regard to case. When none matches, the user whose id equals the
 * configured default id is returned instead, if that user is found.
 */
package com.oblavel.codebeamer.inbox.emailresolver;

import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** Checks all users for matching e-mail address, falls back to the default user if none matches. */
@SuppressWarnings("unchecked")
public class ScanAllUsersWithDefaultEmailResolver implements IUserEmailResolver {

	private static final Logger logger = Logger.getLogger(ScanAllUsersWithDefaultEmailResolver.class);

	private Integer defaultUserId;

	public ScanAllUsersWithDefaultEmailResolver(Integer defaultUserId) {
		this.defaultUserId = defaultUserId;
	}

	private String normaliseEmail(String email) {
		return ProjectMembersResolver.normaliseEmail(email);
	}

	public List<UserDto> resolveUserEmail(String targetEmail) {
		targetEmail = normaliseEmail(targetEmail);
		UserDto defaultUser = null;
		List<UserDto> allUsers = findAllUsers();
		List<UserDto> matchingUsers = new ArrayList<UserDto>();

		for (Iterator it = allUsers.iterator(); it.hasNext();) {
			UserDto user = (UserDto) it.next();

			// Checked before the activation test, so a deactivated default user still serves as
			// the fallback.
			if (defaultUserId != null && user.getId().equals(defaultUserId)) {
				defaultUser = user;
			}

			if (!user.isActivated()) {
				// do not match disabled users
				continue;
			}

			List<String> emails = user.getEmails();
			for (String email : emails) {
				email = normaliseEmail(email);
				// Both sides have been normalised, and the comparison ignores case.
				if (email.equalsIgnoreCase(targetEmail)) {
					matchingUsers.add(user);
				}
			}
		}

		// For example, if no activated user has the address and defaultUserId is 7, the result is
		// [user 7] when user 7 exists, and otherwise it stays empty.
		if (matchingUsers.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("User not found for <" + targetEmail + ">, using default:" + defaultUser);
			}
			if (defaultUser != null) {
				matchingUsers.add(defaultUser);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Found matching users for <" + targetEmail + "> as:" + matchingUsers);
		}

		return matchingUsers;
	}

	/**
	 * Overridable source of the users to scan, which by default is every user from the user DAO.
	 */
	protected List<UserDto> findAllUsers() {
		return UserDaoImpl.getInstance().findAll();
	}

	@Override
	public String toString() {
		return "ScanAllUsersWithDefaultEmailResolver[" + "defaultUserId=" + defaultUserId + "]";
	}

}
