/*
 * Gives the wiki engine a group database with no groups: groups() returns a new zero-length array
 * rather than null, so callers can loop over it directly, and every other call accepts its input
 * and does nothing.
 */
package com.oblavel.codebeamer.wiki;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.auth.NoSuchPrincipalException;
import com.calsanix.jspwiki.auth.WikiSecurityException;
import com.calsanix.jspwiki.auth.authorize.Group;
import com.calsanix.jspwiki.auth.authorize.GroupDatabase;

import java.security.Principal;
import java.util.Properties;

/**
 * Group database stub: holds no groups and ignores all changes.
 */
public class CodeBeamerGroupDatabase implements GroupDatabase {

	public void commit() throws WikiSecurityException {
	}

	public void delete(Group group) throws NoSuchPrincipalException, WikiSecurityException {
	}

	public Group[] groups() throws WikiSecurityException {
		return new Group[0];
	}

	public void initialize(WikiEngine engine, Properties props) throws NoRequiredPropertyException,
			WikiSecurityException {
	}

	/**
	 * The group is dropped, so groups() still reports none afterwards.
	 */
	public void save(Group group, Principal saver) throws WikiSecurityException {
	}

}
