/*
 * Allows addresses from a space- or semicolon-separated list given at construction, and resolves
 * each of them to one fixed default user looked up by id. With no default user, nothing is allowed
 * or resolved.
 */
package com.oblavel.codebeamer.inbox.allowedemails;

import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class DelimiterSeparatedEmailListAllowed implements IAllowedEmailEvaluator, IUserEmailResolver {

	private UserDao userDao = UserDaoImpl.getInstance();

	Set allowedEmailAddresses = new HashSet();

	private UserDto defaultUser = null;

	private final static String DELIMITERS = " ;";

	public DelimiterSeparatedEmailListAllowed(String extra_allowed_emails, Integer defaultUserId) {
		if (defaultUserId != null) {
			defaultUser = userDao.findById(defaultUserId);
		}

		if (allowedEmailAddresses != null && extra_allowed_emails != null) {
			StringTokenizer st = new StringTokenizer(extra_allowed_emails, DELIMITERS);
			while (st.hasMoreElements()) {
				String email = st.nextToken().trim();
				if (email.length() == 0) {
					continue;
				}
				allowedEmailAddresses.add(email.toLowerCase());
			}
		}
	}

	public boolean isAllowedEmail(String email) {
		// Without a default user the whole list is disabled, since a match would have no user to
		// resolve to.
		if (defaultUser == null) {
			return false;
		}
		return allowedEmailAddresses.contains(email.toLowerCase());
	}

	public List<UserDto> resolveUserEmail(String email) {
		if (defaultUser == null || !isAllowedEmail(email)) {
			return Collections.EMPTY_LIST;
		}
		// Every allowed address maps to the same single-element list holding the default user.
		return Arrays.asList(defaultUser);
	}

	@Override
	public String toString() {
		return "SpaceSeparatedEmailListAllowed[" + "defaultUser:'" + defaultUser + "', allowedEmailAddresses='"
				+ allowedEmailAddresses + "']";
	}

}
