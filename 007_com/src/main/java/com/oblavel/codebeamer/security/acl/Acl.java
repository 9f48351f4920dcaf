/*
 * Static user lookups that all delegate to one UserDao obtained when the class loads.
 * findUser(String) tries an id lookup first and then a name lookup.
 */
package com.oblavel.codebeamer.security.acl;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/*
 * Static helpers to look up users.
 */
@Deprecated
public final class Acl {
	private static final Logger log = Logger.getLogger(Acl.class);

	private static final UserDao userDao = UserDaoImpl.getInstance();

	/**
	 * Returns the activated users with a positive id.
	 */
	public static Set<UserDto> getActivatedUsers() {
		// A natural-order TreeSet, so UserDto must be Comparable, and users that compare equal are
		// kept only once.
		TreeSet<UserDto> users = new TreeSet<UserDto>(); 

		for (UserDto user : getUsers()) {
			if (user.isActivated() && user.getId() > 0) {
				users.add(user);
			}
		}

		return users;
	}

	public static List<UserDto> getUsers() {
		return userDao.findAll();
	}

	public static UserDto findUser(Integer userId) {
		return userDao.findById(userId);
	}

	public static UserDto findUser(int userId) {
		return findUser(Integer.valueOf(userId));
	}

	public static UserDto findUser(String nameOrId) {
		UserDto user = null;

		if (nameOrId != null) {
			try {
				// Any exception, such as a NumberFormatException, is swallowed: "abc" skips
				// straight to a name lookup, while "42" is tried as id 42 and, if no user has that
				// id, as the name "42".
				user = findUser(Integer.valueOf(nameOrId));
			} catch (Exception e) {
			}

			if (user == null) {
				user = userDao.findByName(nameOrId);
			}
		} else {
			log.error("findUser cannot search for a null value", new Exception());
		}

		return user;
	}

	public static UserDto findUserByEauthid(String eauthid) {
		return userDao.findByEauthid(eauthid);
	}
}
