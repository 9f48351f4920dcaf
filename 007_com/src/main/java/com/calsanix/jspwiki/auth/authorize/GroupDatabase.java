package com.calsanix.jspwiki.auth.authorize;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import com.calsanix.jspwiki.NoRequiredPropertyException;
import com.calsanix.jspwiki.WikiEngine;
import com.calsanix.jspwiki.auth.NoSuchPrincipalException;
import com.calsanix.jspwiki.auth.WikiSecurityException;

/**
 * Stores the wiki's user groups ("jspwiki.groupdatabase").
 */
public interface GroupDatabase {

	/**
	 * Throws NoRequiredPropertyException when the properties lack a value the database needs.
	 */
	void initialize(WikiEngine engine, Properties props) throws NoRequiredPropertyException, WikiSecurityException;

	Group[] groups() throws WikiSecurityException;

	void save(Group group, Principal saver) throws WikiSecurityException;

	void delete(Group group) throws NoSuchPrincipalException, WikiSecurityException;

	/**
	 * Declared apart from save and delete, so callers commit after their changes.
	 */
	void commit() throws WikiSecurityException;
}
