/*
 * Implements a Tomcat realm that checks a username and password by handing them to the UserDaoImpl
 * singleton after trimming the username. On success it returns the user that Acl holds for the
 * same id, flagged as authenticated, as the Principal. On failure it logs and returns null. Lookup
 * by name and password retrieval both return null.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

import java.security.Principal;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JDBCRealmBase extends org.apache.catalina.realm.RealmBase {

    private static final Logger log = Logger.getLogger(JDBCRealmBase.class);


	public Principal authenticate(String username, String passwd) {
		// Surrounding whitespace is stripped so that " bob " is checked as "bob"; a null username
		// stays null.
		username=StringUtils.trim(username);
		
		UserDto user = null;
		try {
			user = UserDaoImpl.getInstance().authenticate(username, passwd);
		} catch (LoginException ex) {
			log.warn("Login of <" + username + "> failed: " + ex.getMessage());
		}
		
		if(user == null) {
			log.warn("User <" +username + "> not authenticated");
		} else {
			log.info("Username " + username + " successfully authenticated");
			// The DAO's object is swapped for the one Acl returns for that id, so the caller gets
			// that instance with its authentication flag set.
			UserDto usr = Acl.findUser(user.getId());
			usr.setAuthentication(true);
			user = usr;
		}

		return user;
	}

	@Override
	public Principal getPrincipal(String username) {
		return null;
	}
	
	public String getName() {
		return "CodeBeamerRealmBase";
	}

	@Override
	public String getPassword(String username) {
		return null;
	}
	
}
